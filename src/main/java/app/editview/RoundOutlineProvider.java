/*
 * Gives a view an outline with rounded corners of a fixed radius, covering the view's current
 * width and height.
 */
package app.editview;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundOutlineProvider extends ViewOutlineProvider {

    public final float radius;

    public RoundOutlineProvider(float radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // A zero radius, or a null view or outline, leaves the outline untouched.
        if ((view != null) && (outline != null) && (0 != radius)) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
