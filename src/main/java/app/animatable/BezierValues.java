/*
 * Keyframe container whose createContent builds a BezierContent over the shared keyframe list.
 */
package app.animatable;

import app.animation.BezierContent;
import app.animation.Content;

import java.util.List;

public final class BezierValues extends BaseValues {
  public BezierValues(List keyframes) {
    super(keyframes);
  }

  @Override
  public Content createContent() {
    return new BezierContent(this.keyframes);
  }
}
