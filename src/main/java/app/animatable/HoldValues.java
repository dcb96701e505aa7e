/*
 * Keyframe container whose createContent builds a HoldContent over the shared keyframe list.
 */
package app.animatable;

import app.animation.Content;
import app.animation.HoldContent;

import java.util.List;

public final class HoldValues extends BaseValues {
  public HoldValues(List keyframes) {
    super(keyframes);
  }

  @Override
  public Content createContent() {
    return new HoldContent(this.keyframes);
  }
}
