/*
 * Mutable pair of x and y scale factors, 1 by default, that can be overwritten in place with set.
 */
package keyframe;

import androidx.annotation.NonNull;

public final class ScaleXY {

  public float scaleX;
  public float scaleY;

  public ScaleXY() {
    this(1, 1);
  }

  public ScaleXY(float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }

  /**
   * Compares exactly, with no tolerance.
   */
  public boolean isEqualTo(float scaleX, float scaleY) {
    return this.scaleX == scaleX && this.scaleY == scaleY;
  }

  public float getScaleX() {
    return scaleX;
  }

  public float getScaleY() {
    return scaleY;
  }

  public void set(float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }

  @Override
  public @NonNull String toString() {
    // Formats as "2.0x1.5" for scale 2 by 1.5.
    return getScaleX() + "x" + getScaleY();
  }
}
