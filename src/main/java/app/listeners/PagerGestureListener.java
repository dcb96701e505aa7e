/*
 * Turns fling gestures into swipe callbacks on an EditGroupViewPager. Each fling is classed as
 * horizontal or vertical by its larger displacement.
 */
package app.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelvera.android.framework.views.EditGroupViewPager;

public final class PagerGestureListener extends GestureDetector.SimpleOnGestureListener {
  public final EditGroupViewPager pager;

  public PagerGestureListener(EditGroupViewPager pager) {
    this.pager = pager;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                         float velocityY) {
    try {
      float diffY = e2.getY() - e1.getY();
      float diffX = e2.getX() - e1.getX();

      // Example: dx -180, dy 40, vx -400 counts as a horizontal fling to the left, so onSwipeEnd
      // runs; a fling to the right calls onSwipeCancel.
      if (Math.abs(diffX) > Math.abs(diffY)) {
        // Both distance and velocity must exceed 100. A weaker horizontal fling is still consumed,
        // without any callback.
        if (Math.abs(diffX) > 100.0F
            && Math.abs(velocityX) > 100.0F) {
          if (diffX > 0) {
            pager.onSwipeCancel();
          } else {
            pager.onSwipeEnd();
          }
        }

        return true;
      }

      if (Math.abs(diffY) > 100.0F
          && Math.abs(velocityY) > 100.0F) {
        if (diffY > 0) {
          pager.onSwipeStart();
        } else {
          pager.onSwipeSettled();
        }
      }

      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
}
