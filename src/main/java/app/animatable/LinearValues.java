/*
 * Keyframe container whose createContent builds a StaticContent over the shared keyframe list.
 */
package app.animatable;

import app.animation.Content;
import app.animation.StaticContent;

import java.util.List;

public final class LinearValues extends BaseValues {
  public LinearValues(List keyframes) {
    super(keyframes);
  }

  @Override
  public Content createContent() {
    return new StaticContent(this.keyframes);
  }
}
