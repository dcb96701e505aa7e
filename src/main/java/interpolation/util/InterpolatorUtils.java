/*
 * Holds shared interpolator instances and stateless linear interpolation helpers for floats and
 * ints.
 */
package interpolation.util;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class InterpolatorUtils {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();

    public static final TimeInterpolator customInterpolatorB = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();

    public static final TimeInterpolator customInterpolatorC = new androidx.interpolator.view.animation.FastOutLinearInInterpolator();

    public static final TimeInterpolator customInterpolatorD = new androidx.interpolator.view.animation.LinearOutSlowInInterpolator();

    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * The fraction is not clamped, so values outside 0 to 1 extrapolate; e.g. lerp(10, 20, 0.25)
     * is 12.5.
     */
    public static float lerp(float startValue, float endValue, float fraction) {
        return startValue + (fraction * (endValue - startValue));
    }

    public static float clampedLerp(
        float startValue,
        float endValue,
        float minValue,
        float maxValue,
        float value) {

        // Values at or beyond either bound return the matching endpoint, so equal bounds never
        // divide by zero; e.g. (0, 100, 10, 20, 15) gives fraction 0.5 and result 50.
        return (value <= minValue) ? startValue : ((value >= maxValue) ? endValue : (lerp(startValue, endValue, (value - minValue) / (maxValue - minValue))));
    }

    public static int lerpInt(int startValue, int endValue, float fraction) {
        // Only the offset is rounded, e.g. lerpInt(0, 10, 0.25) rounds 2.5 to 3.
        return startValue + Math.round(fraction * (endValue - startValue));
    }
}
