/*
 * Keyframe container for PathValue keyframes that, before storing the list, rewrites each keyframe
 * so its start and end values share one position array. sanitizeKeyframes replaces elements in
 * place through List.set, so the caller's list must be mutable and is changed. mergeTimes builds
 * the shared positions as the sorted union of both arrays.
 */
package app.animatable;

import app.animation.Content;
import app.animation.SortedContent;
import app.model.PathValue;
import keyframe.Keyframe;

import java.util.Arrays;
import java.util.List;

public final class SortedValues extends BaseValues {
  public SortedValues(List keyframes) {
    super(sanitizeKeyframes(keyframes));
  }

  // Gives start and end value the same positions when their counts differ.
  public static Keyframe sanitizeKeyframe(Keyframe keyframe) {
    PathValue start = (PathValue)keyframe.startValue;
    PathValue end = (PathValue)keyframe.endValue;
    // Keyframes with a null side or equal position counts pass through unchanged; only the count
    // is compared, not the values.
    if (start != null && end != null && start.getPositions().length != end.getPositions().length) {
      float[] newProgressList = mergeTimes(start.getPositions(), end.getPositions());
      Keyframe newKeyframe = keyframe.withValues(start.withPositions(newProgressList), end.withPositions(newProgressList));
      return newKeyframe;
    }  
    else {
      return keyframe;
    }
  }

  public static List sanitizeKeyframes(List keyframes) {
    for (int i = 0; i < keyframes.size(); i++){
      keyframes.set(i, sanitizeKeyframe((Keyframe)keyframes.get(i)));
    }
    return keyframes;
  }

  // Merges both arrays into one sorted array without duplicates.
  public static float[] mergeTimes(float[] times1, float[] times2) {
    int combinedSize = times1.length + times2.length;
    float[] combinedTimes = new float[combinedSize];
    System.arraycopy(times1, 0, combinedTimes, 0, times1.length);
    System.arraycopy(times2, 0, combinedTimes, times1.length, times2.length);
    // Example: [0, 0.5, 1] and [0, 1] become [0, 0, 0.5, 1, 1] after sorting, then [0, 0.5, 1]
    // after the dedupe pass.
    Arrays.sort(combinedTimes);
    // NaN compares unequal to every float, so the first element is always kept.
    float lastTime = Float.NaN;
    int uniqueSize = 0;
    for (int i = 0; i < combinedSize; i++) {
      float time = combinedTimes[i];
      if (time != lastTime) {
        combinedTimes[uniqueSize++] = time;
        lastTime = combinedTimes[i];
      } 
    }
    // The dedupe compacts in place at the front, so only the first uniqueSize slots are valid.
    combinedTimes = Arrays.copyOfRange(combinedTimes, 0, uniqueSize);
    return combinedTimes;
  }

  @Override
  public Content createContent() {
    return new SortedContent(this.keyframes);
  }
}
