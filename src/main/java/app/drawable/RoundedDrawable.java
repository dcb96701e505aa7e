package app.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape filled with one colour and bordered with another, where each side has its own border
 * width (0 leaves that side without border).
 */
public class RoundedDrawable extends ShapeDrawable {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int leftBorder, topBorder, rightBorder, bottomBorder;

    public RoundedDrawable(Shape shape, int borderColor, int fillColor, int leftBorder, int topBorder, int rightBorder, int bottomBorder) {
        super(shape);
        this.leftBorder = leftBorder;
        this.topBorder = topBorder;
        this.rightBorder = rightBorder;
        this.bottomBorder = bottomBorder;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(borderColor);
    }

    /**
     * The fill covers the whole shape; the border colour is then drawn over the part of the shape
     * outside the rectangle inset by the four border widths.
     */
    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        shape.draw(canvas, fillPaint);
        if (leftBorder <= 0 && topBorder <= 0 && rightBorder <= 0 && bottomBorder <= 0)
            return;

        Rect bounds = getBounds();
        Rect inner = new Rect(Math.max(leftBorder, 0), Math.max(topBorder, 0),
                bounds.width() - Math.max(rightBorder, 0), bounds.height() - Math.max(bottomBorder, 0));
        int saved = canvas.save();
        canvas.clipRect(inner, Region.Op.DIFFERENCE);
        shape.draw(canvas, borderPaint);
        canvas.restoreToCount(saved);
    }
}
