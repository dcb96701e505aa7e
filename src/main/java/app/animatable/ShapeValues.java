/*
 * Keyframe container whose createContent returns a ShapeContent typed as such for callers.
 */
package app.animatable;

import app.animation.ShapeContent;

import java.util.List;

public final class ShapeValues extends BaseValues {
  public ShapeValues(List keyframes) {
    super(keyframes);
  }

  @Override
  public ShapeContent createContent() {
    return new ShapeContent(this.keyframes);
  }
}
