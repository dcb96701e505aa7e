package pdf.view;

import android.content.Context;

import app.ui.ZoomImageView;

/**
 * The zoomable image of one PDF page. Besides its own touch handling it takes drags, flings and
 * scales reported by a PdfGestureHandler.
 */
public class ZoomableImageView extends ZoomImageView {
    public ZoomableImageView(Context context) {
        super(context);
    }

    /**
     * Moves the page by the drag, along the axes where it is larger than the view.
     */
    public void onDrag(float dx, float dy) {
        imageMatrix.postTranslate(axisDragDelta(dx, viewWidth, contentWidth * currentScale),
                axisDragDelta(dy, viewHeight, contentHeight * currentScale));
        clampTranslation();
        setImageMatrix(imageMatrix);
    }

    /**
     * A fling moves the page a tenth of a second at its speed.
     */
    public void onFling(float velocityX, float velocityY) {
        onDrag(-velocityX / 10f, -velocityY / 10f);
    }

    /**
     * Scales around the focus, then follows the focus as it moved.
     */
    public void onScale(float scaleFactor, float focusX, float focusY, float dx, float dy) {
        zoomBy(scaleFactor, focusX, focusY);
        onDrag(dx, dy);
    }
}
