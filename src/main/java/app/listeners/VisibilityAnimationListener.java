/*
 * Applies a stored visibility value to a target view when an animation ends, so the final
 * visibility is set only after the animation finishes; a null target is ignored.
 */
package app.listeners;

import android.view.View;
import android.view.animation.Animation;

public final class VisibilityAnimationListener implements Animation.AnimationListener {
  public final View target;
  public final int visibility;

  public VisibilityAnimationListener(View target, int visibility) {
    this.target = target;
    this.visibility = visibility;
  }
  
  @Override
  public void onAnimationStart(Animation animation) {
  }
  
  @Override
  public void onAnimationEnd(Animation animation) {
    if (target == null) {
      return;
    }
    target.setVisibility(visibility);
  }
  
  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
