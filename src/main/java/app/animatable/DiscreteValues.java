/*
 * Keyframe container whose createContent builds a LinearContent over the shared keyframe list.
 */
package app.animatable;

import app.animation.Content;
import app.animation.LinearContent;

import java.util.List;

public final class DiscreteValues extends BaseValues {
  public DiscreteValues(List keyframes) {
    super(keyframes);
  }

  @Override
  public Content createContent() {
    return new LinearContent(this.keyframes);
  }
}
