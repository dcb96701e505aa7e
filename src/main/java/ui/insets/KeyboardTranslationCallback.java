package ui.insets;

import androidx.core.view.WindowInsetsCompat;
import N0.o0_2;

import android.view.View;

import java.util.List;

/**
 * Keeps a view visually still when its on-screen position jumps at the start of an inset
 * animation.
 */
public class KeyboardTranslationCallback extends o0_2.b_2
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
    
    /**
     * Clears any leftover translation once the animation ends.
     */
    @Override
    public void b(final o0_2 animation) {
        this.view.setTranslationY(0.0f);
    }
    
    @Override
    public void c(final o0_2 animation) {
        this.view.getLocationOnScreen(this.locationOnScreen);
        this.initialY = this.locationOnScreen[1];
    }
    
    @Override
    public WindowInsetsCompat d(final WindowInsetsCompat insets, final List list) {
        // Moves the view back towards its place while the matching animation runs
        for (final o0_2 animation : (List<o0_2>) list) {
            if ((animation.c() & WindowInsetsCompat.o_2.a()) != 0x0) {
                this.view.setTranslationY(t4.a_2.c(this.offsetY, 0, animation.b()));
                break;
            }
        }
        return insets;
    }
    
    /**
     * Example: initialY 1200 and new Y 900 give offsetY 300, so translating by 300 keeps the view
     * at 1200 on screen.
     */
    @Override
    public o0_2.a_2 e(final o0_2 animation, final o0_2.a_2 bounds) {
        this.view.getLocationOnScreen(this.locationOnScreen);
        this.offsetY = this.initialY - this.locationOnScreen[1];
        this.view.setTranslationY(this.offsetY);
        return bounds;
    }
}
