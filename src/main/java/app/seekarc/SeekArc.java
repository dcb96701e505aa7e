package app.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import app.util.StringUtils;

/**
 * A circular slider: a full-circle track starting at the top, the progress drawn over it
 * clockwise (or counterclockwise) and a thumb at the end of the progress that can be dragged.
 */
public class SeekArc extends View {
    public int max = 100;
    public int progress;
    public int progressWidth = 4;
    public int trackWidth = 2;
    public boolean clockwise = true;
    public Drawable thumb;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcRect = new RectF();
    public SeekArcChangeListener listener;

    public SeekArc(Context context) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        progressWidth = Math.round(4 * density);
        trackWidth = Math.round(2 * density);
        setup(trackPaint, Color.LTGRAY, trackWidth);
        setup(progressPaint, Color.BLUE, progressWidth);
        thumbPaint.setColor(Color.BLUE);
        thumbPaint.setStyle(Paint.Style.FILL);
    }

    private static void setup(Paint paint, int color, int width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
    }

    public void setOnSeekArcChangeListener(SeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        if (progress > this.max)
            progress = this.max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        invalidate();
    }

    /**
     * A colour as the mappings write it; an unreadable one leaves the colour unchanged.
     */
    public void setProgressBarColor(String color) {
        progressPaint.setColor(StringUtils.parseColorOr(color, progressPaint.getColor()));
        thumbPaint.setColor(progressPaint.getColor());
        invalidate();
    }

    public void setTrackColor(String color) {
        trackPaint.setColor(StringUtils.parseColorOr(color, trackPaint.getColor()));
        invalidate();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    public void setProgressWidth(int width) {
        progressWidth = width;
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    private void updateProgress(int value, boolean fromUser) {
        final int clamped = Math.max(0, Math.min(max, value));
        if (clamped == progress)
            return;

        progress = clamped;
        if (listener != null)
            listener.onProgressChanged(this, progress, fromUser);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        final float inset = Math.max(progressWidth, thumbSize() / 2f) + Math.max(getPaddingLeft(), getPaddingTop());
        final float left = (getMeasuredWidth() - size) / 2f + inset;
        final float top = (getMeasuredHeight() - size) / 2f + inset;
        arcRect.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
    }

    private int thumbSize() {
        return thumb == null ? progressWidth * 3 : Math.max(thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());
    }

    private float sweep() {
        final float sweep = 360f * progress / max;
        return clockwise ? sweep : -sweep;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, -90, 360, false, trackPaint);
        canvas.drawArc(arcRect, -90, sweep(), false, progressPaint);

        final double angle = Math.toRadians(-90 + sweep());
        final float cx = (float) (arcRect.centerX() + arcRect.width() / 2 * Math.cos(angle));
        final float cy = (float) (arcRect.centerY() + arcRect.height() / 2 * Math.sin(angle));
        final int half = thumbSize() / 2;
        if (thumb != null) {
            thumb.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            thumb.draw(canvas);
        } else {
            canvas.drawCircle(cx, cy, half, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                getParent().requestDisallowInterceptTouchEvent(true);
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return false;
        }
    }

    /**
     * The angle of the touch from the top of the circle, in the direction of the progress, gives
     * the progress.
     */
    private void updateOnTouch(MotionEvent event) {
        setPressed(true);
        final double dx = event.getX() - arcRect.centerX();
        final double dy = event.getY() - arcRect.centerY();
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 90;
        if (degrees < 0)
            degrees += 360;
        if (!clockwise)
            degrees = (360 - degrees) % 360;

        updateProgress((int) Math.round(degrees / 360 * max), true);
    }
}
