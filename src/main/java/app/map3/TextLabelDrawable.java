/*
 * The label block sits above bounds.top, outside the area the drawable reports. The constructor
 * prepares the three paints and measures the font line once. draw derives both label rectangles
 * from getBounds through paddedBounds and textBounds, so the bounds must be set before drawing.
 */
package app.map3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

/**
 * Draws an icon with a text label above it, on top of rounded background shapes.
 */
public final class TextLabelDrawable extends Drawable {

    
    public final Bitmap icon;
    public final Paint bgPaint;
    public final Paint borderPaint;
    public final String label;
    public final TextPaint labelPaint;
    /**
     * Font line spacing in whole pixels; it sets the height of both label rectangles.
     */
    public final int fontMetrics;

    public TextLabelDrawable(Bitmap icon, String label, Typeface typeface, int textColor, float textSize, int textBgColor,
                             int lineColor) {
        this.icon = icon;
        this.label = label;

        this.labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint.setTypeface(typeface);
        this.labelPaint.setColor(textColor);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.labelPaint.setTextSize(textSize);
        this.fontMetrics = this.labelPaint.getFontMetricsInt(null);

        bgPaint = new Paint();
        bgPaint.setColor(textBgColor);

        borderPaint = new Paint();
        borderPaint.setColor(lineColor);
    }

    /**
     * Border rectangle: the label area grown by 10 px on each side. With line spacing 20 and
     * bounds (0, 100, 48, 148) it is (-10, 70, 58, 110), so it reaches 10 px down over the icon.
     */
    public final RectF paddedBounds(Rect bounds) {
        int padding = 10;
        return new RectF(
                bounds.left - padding,
                bounds.top - this.fontMetrics - padding,
                bounds.right + padding,
                bounds.top + padding);
    }

    /**
     * Background rectangle directly above the bounds, one line high and as wide as the bounds;
     * with the same numbers it is (0, 80, 48, 100). A label wider than the bounds runs past it.
     */
    public final RectF textBounds(Rect bounds) {
        return new RectF(bounds.left, bounds.top - this.fontMetrics, bounds.right, bounds.top);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int textOffsetY = 12;
        // The order matters: icon first, then the border, then the background over the border so
        // that only a 10 px rim of the border shows, and the text last.
        canvas.drawBitmap(this.icon, bounds.left, bounds.top, null);
        canvas.drawRoundRect(paddedBounds(bounds), 90, 90, borderPaint);
        canvas.drawRoundRect(textBounds(bounds), 90, 90, bgPaint);
        // The text is centered horizontally, with its baseline 12 px above the bounds, inside the
        // background rectangle.
        canvas.drawText(this.label, bounds.centerX(), bounds.top - textOffsetY, this.labelPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter reach only the label text; the icon, border and background are
        // unaffected.
        this.labelPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.labelPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the icon alone, so the label drawn above the bounds lies outside
        // the reported size.
        return this.icon.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.icon.getHeight();
    }

}
