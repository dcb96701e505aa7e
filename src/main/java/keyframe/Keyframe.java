/*
 * Holds one animation segment: a start and end value, the frames where it starts and ends, and
 * either one interpolator or separate x and y interpolators. Frames are turned into 0–1 progress
 * against the composition's start frame and duration, and the result is cached on first use. Typed
 * getters cache the values unboxed as float or int. Keyframes built without a composition cover
 * the whole range from 0 to 1 and count as static.
 */
package keyframe;

import animation.AnimationOptions;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Keyframe<T> {
  public Keyframe(AnimationOptions composition, @Nullable T startValue,
      @Nullable T endValue, @Nullable Interpolator interpolator, float startFrame,
      @Nullable Float endFrame) {
    this.composition = composition;
    this.startValue = startValue;
    this.endValue = endValue;
    this.interpolator = interpolator;
    this.xInterpolator = null;
    this.yInterpolator = null;
    this.startFrame = startFrame;
    this.endFrame = endFrame;
  }

  public Keyframe(AnimationOptions composition, @Nullable T startValue,
      @Nullable T endValue, @Nullable Interpolator xInterpolator,
      @Nullable Interpolator yInterpolator,
      float startFrame, @Nullable Float endFrame) {
    this.composition = composition;
    this.startValue = startValue;
    this.endValue = endValue;
    this.interpolator = null;
    this.xInterpolator = xInterpolator;
    this.yInterpolator = yInterpolator;
    this.startFrame = startFrame;
    this.endFrame = endFrame;
  }

  public Keyframe(AnimationOptions composition, @Nullable T startValue,
      @Nullable T endValue, @Nullable Interpolator interpolator, @Nullable Interpolator xInterpolator,
      @Nullable Interpolator yInterpolator, float startFrame, @Nullable Float endFrame) {
    this.composition = composition;
    this.startValue = startValue;
    this.endValue = endValue;
    this.interpolator = interpolator;
    this.xInterpolator = xInterpolator;
    this.yInterpolator = yInterpolator;
    this.startFrame = startFrame;
    this.endFrame = endFrame;
  }

  /**
   * With no composition, getStartProgress returns 0 and getEndProgress returns 1, whatever the
   * frames are.
   */
  public Keyframe(@Nullable T startValue, @Nullable T endValue) {
    this.composition = null;
    this.startValue = startValue;
    this.endValue = endValue;
    interpolator = null;
    xInterpolator = null;
    yInterpolator = null;
    startFrame = Float.MIN_VALUE;
    endFrame = Float.MAX_VALUE;
  }

  /**
   * Start and end share one value, so the keyframe holds a constant.
   */
  public Keyframe(T startValue) {
    composition = null;
    this.startValue = startValue;
    this.endValue = startValue;
    interpolator = null;
    xInterpolator = null;
    yInterpolator = null;
    startFrame = Float.MIN_VALUE;
    endFrame = Float.MAX_VALUE;
  }

  public final Object startValue;
  @Nullable
  public Object endValue;
  public final float startFrame;
  public final AnimationOptions composition;

  @Nullable public Float endFrame;

  // Optional control points for path keyframes.
  @Nullable
  public PointF pathCp1 = null;
  @Nullable public PointF pathCp2 = null;

  /**
   * Float.MIN_VALUE marks progress that has not been computed yet; the getters fill these fields
   * on first call.
   */
  public float startProgress = Float.MIN_VALUE;
  public float endProgress = Float.MIN_VALUE;

  // Cached values parsed from values that we know to be floats or integers.
  // The sentinels mark a cached value that has not been parsed yet.
  private static final float NULL_VALUE = -3987645.8f;
  private static final int IS_SPROBE = 784923401;
  public float startValueFloat = NULL_VALUE;
  public float endValueFloat = NULL_VALUE;
  public int startValueInt = IS_SPROBE;
  public int endValueInt = IS_SPROBE;

  @Nullable
  public final Interpolator interpolator;

  @Nullable
  public final Interpolator xInterpolator;

  @Nullable
  public final Interpolator yInterpolator;

  /**
   * Progress is the start frame's offset from the composition start, divided by its duration. With
   * composition start 0, duration 100 and startFrame 20, it is 0.2.
   */
  public float getStartProgress() {
    if (composition == null) {
      return 0f;
    }
    if (startProgress == Float.MIN_VALUE) {
      startProgress = (startFrame - composition.getStartFrame()) / composition.getDuration();
    }
    return startProgress;
  }

  /**
   * A null endFrame extends the keyframe to the end at 1. Otherwise the frame span, divided by the
   * duration, is added to the start progress: startFrame 20, endFrame 50 and duration 100 give 0.2
   * + 0.3 = 0.5.
   */
  public float getEndProgress() {
    if (composition == null) {
      return 1f;
    }
    if (endProgress == Float.MIN_VALUE) {
      if (endFrame == null) {
        endProgress = 1f;
      } else {
        float endProgress = getStartProgress();
        float durationFrames = endFrame - startFrame;
        float durationProgress = durationFrames / composition.getDuration();
        endProgress = endProgress + durationProgress;
        this.endProgress = endProgress;
      }
    }


    return endProgress;
  }

  /**
   * The range is half-open, so with 0.2 and 0.5, progress 0.5 already belongs to the next
   * keyframe.
   */
  public boolean containsProgress(float progress) {
    return progress >= getStartProgress() && progress < getEndProgress();
  }

  /**
   * The cast requires startValue to be a Float; unboxing happens once, and later calls return the
   * cached field.
   */
  public float getStartValueFloat(){
    if (startValueFloat == NULL_VALUE) {

      startValueFloat = ((Float) startValue);
    }
    return startValueFloat;
  }

  public float getEndValueFloat(){
    if (endValueFloat == NULL_VALUE) {

      endValueFloat = ((Float) endValue);
    }
    return endValueFloat;
  }

  /**
   * The cast requires an Integer value; the int sentinel marks it as not yet read.
   */
  public int getStartValueInt() {
    if (startValueInt == IS_SPROBE) {

      startValueInt = ((Integer) startValue);
    }
    return startValueInt;
  }

  public int getEndValueInt() {
    if (endValueInt == IS_SPROBE) {

      endValueInt = ((Integer) endValue);
    }
    return endValueInt;
  }

  /**
   * True only when no interpolator of either kind is set.
   */
  public boolean isStatic() {
    return interpolator == null && xInterpolator == null && yInterpolator == null;
  }

  @Override
  public @NonNull
  String toString() {
    return "Keyframe{" + "startValue=" + startValue + ", endValue=" + endValue +
        ", startFrame=" + startFrame + ", endFrame=" + endFrame + ", interpolator=" + interpolator +
        "}";
  }
  
  /**
   * The copy is built without composition, frames or interpolators, so it spans the whole 0–1
   * progress range.
   */
  public Keyframe<T> withValues(T start, T end) {
    return new Keyframe<>(start, end);
  }
}
