package drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer of freehand strokes. Eraser strokes clear what lies under them in this layer only.
 */
final class BrushView extends View {

    static final class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    final List<Stroke> strokes = new ArrayList<>();
    DrawingEngine engine;
    private Stroke current;

    BrushView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The strokes go to their own layer, so the eraser's CLEAR leaves the image below intact.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View parent = (View) getParent();
        if (engine == null || !engine.brushEnabled || (parent != null && !parent.isEnabled())) {
            return false;
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(engine.newPaint());
                current.path.moveTo(x, y);
                strokes.add(current);
                engine.strokeStarted();
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.path.lineTo(x, y);
                    engine.strokeEnded(current);
                }
                current = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelStroke();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** Drops the stroke being drawn, if any. */
    void cancelStroke() {
        if (current != null) {
            strokes.remove(current);
            current = null;
            invalidate();
        }
    }
}
