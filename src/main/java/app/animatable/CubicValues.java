/*
 * Keyframe container whose createContent builds a CubicContent over the shared keyframe list.
 */
package app.animatable;

import app.animation.Content;
import app.animation.CubicContent;

import java.util.List;

public final class CubicValues extends BaseValues {
  public CubicValues(List keyframes) {
    super(keyframes);
  }

  @Override
  public Content createContent() {
    return new CubicContent(this.keyframes);
  }
}
