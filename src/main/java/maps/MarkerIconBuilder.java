package maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds very simple bitmaps to allow to display number of
 * markers in a cluster icon.
 *
 */
public final class MarkerIconBuilder {

    public final LinearLayout container;
    public final TextView labelView;

    /**
     * Sizes start at 0 and stay set between calls, because one builder is reused for many icons.
     * Set them before each createBitmap.
     */
    public int width;
    public int height;
    public CharSequence label;

    public MarkerIconBuilder(final Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setGravity(Gravity.CENTER);
        this.container.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.labelView = new TextView(context);
        this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.labelView.setTextColor(0xFF7F7F7F);
        // Font padding and view padding are removed so the label measures to its text alone.
        this.labelView.setIncludeFontPadding(false);
        this.labelView.setPadding(0, 0, 0, 0);
        // Alignment follows the container's gravity, so setGravity also positions the text.
        this.labelView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        this.container.addView(this.labelView, layoutParams);
    }

    /**
     * Creates bitmap for marker
     * @return Bitmap to create marker
     */
    public Bitmap createBitmap() {

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.width, this.height);
        this.container.setLayoutParams(layoutParams);

        if (this.labelView != null) {
            this.labelView.setText(this.label);
        }

        // Both sizes are measured as EXACTLY, so the icon keeps its set size whatever the label's
        // length.
        int customWidthSpec = View.MeasureSpec.makeMeasureSpec(this.width, View.MeasureSpec.EXACTLY);
        int customHeightSpec = View.MeasureSpec.makeMeasureSpec(this.height, View.MeasureSpec.EXACTLY);

        this.container.measure(customWidthSpec, customHeightSpec);

        // If either size is MATCH_PARENT, both are replaced by the measured size before layout and
        // drawing.
        if (this.width == ViewGroup.LayoutParams.MATCH_PARENT || this.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            this.width = this.container.getMeasuredWidth();
            this.height = this.container.getMeasuredHeight();
        }

        this.container.layout(0, 0, this.width, this.height);

        // Bitmap.createBitmap throws IllegalArgumentException unless width and height are both
        // positive at this point.
        Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        // Starts fully transparent, so anything the background leaves uncovered shows through on
        // the map.
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        this.container.draw(canvas);

        return bitmap;
    }

    /**
     * Changes the background shown by the icon.
     *
     * @param background Drawable to use as background
     */
    public void setBackground(Drawable background) {
        // A null drawable leaves the icon with no background.
        this.container.setBackgroundDrawable(background);
    }

    /**
     * Sets the height of the icon, in pixels.
     *
     * @param height Height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Sets the label for the icon.
     *
     * @param label Label
     */
    public void setLabel(CharSequence label) {
        this.label = label;
    }

    /**
     * Sets the gravity of the icon contents.
     *
     * @param gravity Gravity to use
     */
    public void setGravity(final int gravity) {
        this.container.setGravity(gravity);
        // Reapplied so the label follows the new gravity.
        this.labelView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
    }

    /**
     * Sets the color of the text displayed on the icon.
     *
     * @param color Color of the text
     */
    public void setTextColor(final int color) {
        if (this.labelView == null) return;
        this.labelView.setTextColor(color);
    }

    /**
     * Sets the text size for the icon, in sp.
     * @param textSize Text size
     */
    public void setTextSize(final float textSize) {
        if (this.labelView == null) return;
        this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Sets the width of the icon, in pixels.
     * @param width Width
     */
    public void setWidth(int width) {
        this.width = width;
    }
}
