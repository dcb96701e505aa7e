/*
 * Keyframe container that picks its content type from the first keyframe, and unlike BaseValues
 * treats an empty list as not static.
 */
package app.animatable;

import app.animation.Content;
import app.animation.EmptyContent;
import app.animation.HoldContent;
import keyframe.Keyframe;

import java.util.List;

public final class SingleOrKeyframes implements Animatable2 {
  public final List keyframes;

  public SingleOrKeyframes(List keyframes) {
    this.keyframes = keyframes;
  }

  @Override
  public Content createContent() {
    // Reads index 0 unguarded, so the list must hold at least one keyframe; a static first
    // keyframe gives HoldContent, otherwise EmptyContent.
    return (((Keyframe)this.keyframes.get(0)).isStatic()) ? 
        new HoldContent(this.keyframes) : 
        new EmptyContent(this.keyframes);
  }

  @Override
  public List getKeyframes() {
    return this.keyframes;
  }

  @Override
  public boolean isStatic() {
    return this.keyframes.size() == 1 && ((Keyframe)this.keyframes.get(0)).isStatic();
  }
}
