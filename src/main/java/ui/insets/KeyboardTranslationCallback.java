/*
 * Keeps a view visually in place while the soft keyboard animates, then moves it smoothly to its
 * new position. onPrepare records the view's screen Y before the layout changes, and onStart
 * measures it again afterwards. onStart stores the difference in offsetY and applies it as a
 * translation. onProgress moves the translation towards 0 as the keyboard animation advances, and
 * onEnd clears it.
 */
package ui.insets;

import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import interpolation.util.InterpolatorUtils;

import android.view.View;

import java.util.List;

public class KeyboardTranslationCallback extends WindowInsetsAnimationCompat.Callback
{
    public int initialY;
    public int offsetY;
    public final int[] locationOnScreen;
    public final View view;
    
    public KeyboardTranslationCallback(final View view) {
        super(0);
        this.locationOnScreen = new int[2];
        this.view = view;
    }
    
    @Override
    public void onEnd(final WindowInsetsAnimationCompat animation) {
        this.view.setTranslationY(0.0f);
    }
    
    @Override
    public void onPrepare(final WindowInsetsAnimationCompat animation) {
        this.view.getLocationOnScreen(this.locationOnScreen);
        this.initialY = this.locationOnScreen[1];
    }
    
    @Override
    public WindowInsetsCompat onProgress(final WindowInsetsCompat insets, final List list) {
        // Moves the view back towards its place while the matching animation runs
        for (final WindowInsetsAnimationCompat animation : (List<WindowInsetsAnimationCompat>) list) {
            // Only the first animation that includes the IME type drives the translation; the
            // insets are returned unconsumed.
            if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0x0) {
                this.view.setTranslationY(InterpolatorUtils.lerpInt(this.offsetY, 0, animation.getInterpolatedFraction()));
                break;
            }
        }
        return insets;
    }
    
    @Override
    public WindowInsetsAnimationCompat.BoundsCompat onStart(final WindowInsetsAnimationCompat animation, final WindowInsetsAnimationCompat.BoundsCompat bounds) {
        this.view.getLocationOnScreen(this.locationOnScreen);
        // For example, a view at y 1500 that lays out at 900 gets an offsetY of 600 and is drawn
        // at 1500 again.
        this.offsetY = this.initialY - this.locationOnScreen[1];
        this.view.setTranslationY(this.offsetY);
        return bounds;
    }
}
