/*
 * Base for keyframe containers: it holds the keyframe list, and subclasses differ only in which
 * Content they build from it.
 */
package app.animatable;

import keyframe.Keyframe;

import java.util.Arrays;
import java.util.List;

public abstract class BaseValues implements Animatable2 {
  public final List keyframes;

  public BaseValues(List keyframes) {
    this.keyframes = keyframes;
  }

  @Override
  public List getKeyframes() {
    return this.keyframes;
  }

  @Override
  public boolean isStatic() {
    // An empty list counts as static, and so does one keyframe that reports itself static; two or
    // more keyframes are always animated.
    return this.keyframes.isEmpty() || (this.keyframes.size() == 1 && ((Keyframe)this.keyframes.get(0)).isStatic());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // With no keyframes the text is empty rather than "values=[]".
    if (!this.keyframes.isEmpty()) {
      sb.append("values=");
      sb.append(Arrays.toString(this.keyframes.toArray()));
    } 
    return sb.toString();
  }
}
