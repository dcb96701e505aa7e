/*
 * Groups the nine animatable properties of a layer transform (anchor point, position, scale,
 * rotation, opacity, skew, skew axis, start and end opacity), each a different keyframe container
 * type. createContent wraps this whole object in a TransformContent, which reads the public fields
 * directly. The fields are final and set only by the constructors, so a transform never changes
 * after it is built.
 */
package app.animatable;

import app.animation.TransformContent;
import app.content.Animation2;
import app.core.AnimationOptions;
import app.core.Composition;
import app.layer.PropertyUpdater;
import app.model.AnimatableValue;

public final class AnimatableTransform implements AnimatableValue {
  public final SingleOrKeyframes anchorPoint;
  public final LinearValues skewAxis;
  public final BezierValues opacity;
  public final Animatable2 position;
  public final LinearValues rotation;
  public final CubicValues scale;
  public final LinearValues startOpacity;
  public final LinearValues endOpacity;
  public final LinearValues skew;

  public SingleOrKeyframes getAnchorPoint() {
    return this.anchorPoint;
  }

  public LinearValues getSkewAxis() {
    return this.skewAxis;
  }

  public BezierValues getOpacity() {
    return this.opacity;
  }

  public Animatable2 getPosition() {
    return this.position;
  }

  public LinearValues getRotation() {
    return this.rotation;
  }

  public CubicValues getScale() {
    return this.scale;
  }

  public LinearValues getStartOpacity() {
    return this.startOpacity;
  }

  public LinearValues getEndOpacity() {
    return this.endOpacity;
  }

  public LinearValues getSkew() {
    return this.skew;
  }

  /**
   * Leaves every property null, so code reading these fields must handle a missing property.
   */
  public AnimatableTransform() {
    this(null, null, null, null, null, null, null, null, null);
  }

  /**
   * Parameters come in a different order from the field declarations, and skewAngle is stored in
   * skewAxis; callers must pass by position, not by field order.
   */
  public AnimatableTransform(SingleOrKeyframes anchorPoint, Animatable2 position,  CubicValues scale,  LinearValues rotation,  BezierValues opacity, LinearValues skew, LinearValues skewAngle, LinearValues startOpacity, LinearValues endOpacity) {
    this.anchorPoint = anchorPoint;
    this.position = position;
    this.scale = scale;
    this.rotation = rotation;
    this.opacity = opacity;
    this.skew = skew;
    this.skewAxis = skewAngle;
    this.startOpacity = startOpacity;
    this.endOpacity = endOpacity;
  }

  @Override
  public Animation2 createAnimation(Composition composition, AnimationOptions options, PropertyUpdater updating) {
    return null;
  }

  public TransformContent createContent() {
    return new TransformContent(this);
  }
}
