/*
 * Keyframe container whose createContent returns a TextContent typed as such for callers.
 */
package app.animatable;

import app.animation.TextContent;

import java.util.List;

public final class TextValues extends BaseValues {
  public TextValues(List keyframes) {
    super(keyframes);
  }

  @Override
  public TextContent createContent() {
    return new TextContent(this.keyframes);
  }
}
