/*
 * Shows a standard seek bar turned upright by swapping the width and height it is measured and
 * sized with and by rotating its drawing. Touch handling is replaced: the Y position sets
 * progress, and the stored listener is told when tracking stops on release.
 */
package app.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public final class VerticalSeekBar extends AppCompatSeekBar {
    public SeekBar.OnSeekBarChangeListener seekBarListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    // Draws the regular horizontal bar rotated into a vertical one.
    @Override
    public void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90° rotation the content lies above the canvas, so shifting it by the height
        // brings it back into view.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result back, so the bar's long side
        // follows the vertical space.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        int w = getMeasuredWidth();
        setMeasuredDimension(getMeasuredHeight(), w);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top maps to max and the bottom to 0; with max 100 and height 400, a touch at
                // y 100 gives 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                // Only stop-tracking is forwarded, and only on ACTION_UP, because this handler
                // bypasses the superclass touch code.
                if (action == MotionEvent.ACTION_UP && seekBarListener != null)
                    seekBarListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        super.setOnSeekBarChangeListener(seekBarChangeListener);
        this.seekBarListener = seekBarChangeListener;
    }
}
