/*
 * Pairs separate x and y value series as one animatable; its content combines the content of each
 * dimension, and it is static only when both are.
 */
package app.animatable;

import app.animation.Content;
import app.animation.SplitDimensionContent;

import java.util.List;

public final class SplitDimensionValue implements Animatable2 {
  public final LinearValues xDimension;
  public final LinearValues yDimension;

  public SplitDimensionValue(LinearValues xDimension, LinearValues yDimension) {
    this.xDimension = xDimension;
    this.yDimension = yDimension;
  }

  @Override
  public Content createContent() {
    return new SplitDimensionContent(xDimension.createContent(), yDimension.createContent());
  }

  @Override
  public List getKeyframes() {
    // There is no single keyframe list to return; callers must use xDimension and yDimension
    // instead.
    throw new UnsupportedOperationException(
        "Cannot call getKeyframes on AnimatableSplitDimensionPathValue.");
  }

  @Override
  public boolean isStatic() {
    return xDimension.isStatic() && yDimension.isStatic();
  }
}
