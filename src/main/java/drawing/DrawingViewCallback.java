package drawing;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.pelvera.android.framework.views.XOneDrawingV2;

/**
 * Pinch zoom of a drawing view, within the view's zoom settings (zoom-enable, zoom-max-scale).
 * While two fingers are down the gesture zooms and the brush does not draw.
 */
public final class DrawingViewCallback extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private final XOneDrawingV2 view;
    private final ScaleGestureDetector detector;
    private float scale = 1f;
    private MotionEvent lastEvent;

    public DrawingViewCallback(XOneDrawingV2 view) {
        this.view = view;
        this.detector = new ScaleGestureDetector(view.getContext(), this);
    }

    /** True when the event belongs to a zoom gesture. */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!view.isZoomEnabled()) {
            return false;
        }
        lastEvent = ev;
        detector.onTouchEvent(ev);
        return view.isZooming() || ev.getPointerCount() > 1;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        view.setIsZooming(true);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scale = Math.max(1f, Math.min(view.getMaxZoom(), scale * detector.getScaleFactor()));
        view.zoomAt(scale, lastEvent);
        return true;
    }

    /** Back at full size the view returns to its resting position. */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        view.setIsZooming(false);
        if (scale <= 1f) {
            view.zoomAt(1f, null);
        }
    }
}
