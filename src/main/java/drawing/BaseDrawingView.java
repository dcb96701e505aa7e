package drawing;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Drawing surface: the source image at the bottom, then the items added by code, then the layer
 * that holds the brush strokes. A DrawingEngine built on it does the drawing.
 */
public class BaseDrawingView extends RelativeLayout {

    private final ImageView source;
    final BrushView brushView;
    DrawingViewCallback callback;

    public BaseDrawingView(Context context) {
        super(context);

        source = new ImageView(context);
        source.setAdjustViewBounds(true);
        LayoutParams sourceParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sourceParams.addRule(CENTER_IN_PARENT);
        addView(source, sourceParams);

        brushView = new BrushView(context);
        addView(brushView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The image view the background image is shown in. */
    public ImageView getSource() {
        return source;
    }

    /** Adds an item centred in the view, above the image and below the brush strokes. */
    void addItem(View item, int width, int height) {
        LayoutParams params = new LayoutParams(width, height);
        params.addRule(CENTER_IN_PARENT);
        addView(item, indexOfChild(brushView), params);
    }

    /** Puts back an item removed by undo, with the layout it had. */
    void restoreItem(View item) {
        addView(item, indexOfChild(brushView));
    }

    /** A gesture the callback takes (pinch zoom) does not reach the brush. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callback != null && callback.onTouchEvent(ev)) {
            brushView.cancelStroke();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
