package app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView with pinch zoom, drag and optional double tap zoom.
 */

public abstract class ZoomImageView extends AppCompatImageView implements View.OnTouchListener {
    // Touch states
    public enum TouchMode {
        None, 
        Drag, 
        Zoom;
        
        /**
         * Returns a new array on each call, so callers may change it.
         */
        public static TouchMode[] allModes() {
            return new TouchMode[] {
                    None, Drag, Zoom
            };
        }
    }
    public TouchMode touchMode = TouchMode.None;
 
    // Last press point for moves
    public final PointF pressPoint = new PointF();
    public final PointF lastPoint = new PointF();

    // Zoom settings
    public float minScale = 1.0f;
    public float maxScale = 3.0f;
    public float currentScale = 1.0f;
    public final ScaleGestureDetector scaleDetector;

    public final GestureDetector gestureDetector;
 
    // The zoom change
    public float zoomLevel;
 
    public final Matrix imageMatrix;
    public final float[] matrixValues = new float[9];
  
    public float lastLayoutHeight;
    private float lastLayoutWidth;
  
    public boolean doubleTapToZoom;
    
    // Dimensions of the image view
    public float viewWidth;
    public float viewHeight;
    
    // Dimensions of the image
    public float contentWidth;
    public float contentHeight;

    public ZoomImageView(final Context context) {
        super(context);
        this.imageMatrix = new Matrix();
        this.setImageMatrix(imageMatrix);
        this.setScaleType(ImageView.ScaleType.MATRIX);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.gestureDetector = new GestureDetector(context, new DoubleTapListener());

        this.setOnTouchListener(this);
        super.setClickable(true);
    }

    /**
     * Scales the image, scaleFactor is the new scale relative to the current scale and
     * focusX, focusY where zoom manipulation was done (coming from scale gesture data).
     */
    public void zoomBy(final float scaleFactor, final float focusX, final float focusY) {
        float factor = scaleFactor;
        final float oldScale = currentScale;

        currentScale *= scaleFactor;
        if (currentScale > maxScale) {
            currentScale = maxScale;
            // The factor is reduced so the matrix lands exactly on the limit. At scale 2.5 with
            // max 3, a request of 2 gives 3 / 2.5 = 1.2.
            factor = maxScale / oldScale;
        }
        else if (currentScale < minScale) {
            currentScale = minScale;
            // A scaleFactor of 0 always ends here. From scale 3 with min 1 it gives a factor of
            // 1/3.
            factor = minScale / oldScale;
        }
        
        // Holds the factor actually applied after clamping. The double tap handler reads it.
        zoomLevel = factor;
 
        /**
         * When the scaled image fits inside the view along either axis, scale around the
         * view center.
         */
        if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight) {
            imageMatrix.postScale(factor, factor, viewWidth / 2.0f, viewHeight / 2.0f);
        }
        else {
            imageMatrix.postScale(factor, factor, focusX, focusY);
        }
 
        // Correct bounds for overscrolling
        clampTranslation();
    }

    /**
     * Corrects current translation to keep the image inside the viewport, assumed dimensions
     * are already done when calling this method.
     */
    public void clampTranslation() {
        imageMatrix.getValues(matrixValues);
 
        final float currentTransX = matrixValues[Matrix.MTRANS_X];
        final float currentTransY = matrixValues[Matrix.MTRANS_Y];
 
        // contentWidth and contentHeight are the fitted size at scale 1, so they are multiplied by
        // the current scale.
        final float transDeltaX = overscrollCorrection(currentTransX, viewWidth, contentWidth * currentScale);
        final float transDeltaY = overscrollCorrection(currentTransY, viewHeight, contentHeight * currentScale);

        if (transDeltaX != 0.0f || transDeltaY != 0.0f) {
            imageMatrix.postTranslate(transDeltaX, transDeltaY);
        }
    }
    
    /**
     * Returns the drag value along one axis only when the content is larger than the view
     * along that axis.
     * 
     * @param dragDelta drag value
     * @param viewDimension view dimension
     * @param contentDimension content dimension
     * @return the drag value, 0 if the content fits in the view
     */
    public float axisDragDelta(final float dragDelta, final float viewDimension, final float contentDimension) {
        return contentDimension > viewDimension ? dragDelta : 0.0f;
    }
    
    /**
     * Corrects the overscroll delta along one axis and a translation value returned to
     * place the image on the viewport edge.
     * 
     * @param currentTranslation current drag translation along an axis 
     * @param viewDimension current view dimension
     * @param contentDimension content dimension
     * 
     * @return translation to apply, 0 if the current one is inside the allowed range
     */
    public float overscrollCorrection(final float currentTranslation, final float viewDimension, final float contentDimension) {
        final float maxTranslation, minTranslation;
        
        // Content smaller than the view may sit anywhere inside it, from 0 to view minus content.
        // Larger content must cover the view, from view minus content up to 0. Example: view 1000,
        // content 1500 gives the range -500 to 0. A translation of 100 then returns -100.
        if (contentDimension <= viewDimension) {
            maxTranslation = viewDimension - contentDimension;
            minTranslation = 0.0f;
        }
        else {
            maxTranslation = 0.0f;
            minTranslation = viewDimension - contentDimension;
        }
        
        if (currentTranslation < minTranslation) {
            return -currentTranslation + minTranslation;
        }
        else if (currentTranslation > maxTranslation) {
            return -currentTranslation + maxTranslation;
        }
        
        return 0.0f;
    }
    
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // The spec size is the offered maximum, not necessarily the size super.onMeasure chose.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // Zero sizes occur before layout and are skipped. They would give a fit scale of 0.
        if ((lastLayoutWidth != viewWidth || lastLayoutHeight != viewHeight) && viewWidth != 0 && viewHeight != 0) {
            lastLayoutWidth = viewWidth;
            lastLayoutHeight = viewHeight;
            
            /**
             * At the base scale, fit the drawable into the view and center it
             */
            if (currentScale == 1.0f) {
                final Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    // With no drawable or a zero intrinsic size there is nothing to fit. A zero
                    // size would make the ratio infinite. The next pass tries again.
                    lastLayoutWidth = 0.0f;
                    return;
                }
                
                final int drawableWidth = drawable.getIntrinsicWidth();
                final int drawableHeight = drawable.getIntrinsicHeight();
                
                final float scaleX = viewWidth / drawableWidth;
                final float scaleY = viewHeight / drawableHeight;
                // The smaller ratio keeps the aspect ratio while the whole image stays visible
                final float scale = Math.min(scaleX, scaleY);
                imageMatrix.setScale(scale, scale);
                
                // Example: view 1080x1920, drawable 540x540. The scale is min(2, 3.56) = 2, the
                // image is 1080x1080, deltaHeight is 840 and translateY is 420.
                final float deltaHeight = viewHeight - (scale * drawableHeight);
                final float deltaWidth = viewWidth - (scale * drawableWidth);
                final float translateY = deltaHeight / 2.0f;
                final float translateX = deltaWidth / 2.0f;
                
                imageMatrix.postTranslate(translateX, translateY);
                
                // This equals the drawn image size: 1080x1080 in the example above.
                contentWidth = viewWidth - (2.0f * translateX);
                contentHeight = viewHeight - (2.0f * translateY);
 
                setImageMatrix(imageMatrix);
            }
            
            // At other scales only the translation is corrected for the new view size.
            clampTranslation();
        }
    }

    /**
     * Handles zoom, drag, and double tap zoom functions on a imageview.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        /**
         * Pass event through to scaleDetector
         */
        scaleDetector.onTouchEvent(event);
        
        /**
         * Pass event through to double tap detector.
         */
        if (doubleTapToZoom) {
          // Double taps have no effect unless doubleTapToZoom is set.
          gestureDetector.onTouchEvent(event);
        }
 
        // Perform translation checks for every touch event.
        final PointF curr = new PointF(event.getX(), event.getY());
 
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(curr);
                pressPoint.set(lastPoint);
                touchMode = TouchMode.Drag;
                break;
 
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored in Zoom mode, so a pinch does not also pan.
                if (touchMode == TouchMode.Drag) {
                    final float deltaX = curr.x - lastPoint.x;
                    final float deltaY = curr.y - lastPoint.y;
                    
                    // An axis where the scaled content fits the view gets 0, so the image only
                    // pans along axes it overflows.
                    final float fixTransX = axisDragDelta(deltaX, viewWidth, contentWidth * currentScale);
                    final float fixTransY = axisDragDelta(deltaY, viewHeight, contentHeight * currentScale);
                    
                    imageMatrix.postTranslate(fixTransX, fixTransY);
                    clampTranslation();
                    
                    // Updated only while dragging, so each delta covers one move event.
                    lastPoint.set(curr.x, curr.y);
                }
                break;
 
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of a pinch ends the gesture. The remaining finger does not
                // drag until a new press.
                touchMode = TouchMode.None;
                break;
 
            case MotionEvent.ACTION_UP:
                // A release close to the press point counts as a click
                touchMode = TouchMode.None;
                
                final int xDiff = (int) Math.abs(curr.x - pressPoint.x);
                final int yDiff = (int) Math.abs(curr.y - pressPoint.y);
                // pressPoint is set only on ACTION_DOWN. A release within 3 px on both axes counts
                // as a click.
                if (xDiff < 3 && yDiff < 3) {
                    performClick();
                }
                break;
        }
        
        setImageMatrix(imageMatrix);
 
        // Trigger the image update in this listener
        invalidate();
        // Returning true keeps the view's own onTouchEvent from running, so clicks come only from above.
        return true; // indicate event was handled
    }

    /**
     * ScaleListener for managing the scale state of the canvas.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            // Zoom mode stops drag handling until a pointer goes up.
            touchMode = TouchMode.Zoom;
            return true;
        }

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * DoubleTapListener to manage double tap zoom to 3x or back to the minimum scale
     */
    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(final MotionEvent event) {
            // Zoom in when the last zoom step did not enlarge the image
            if (zoomLevel >= 0.0f && zoomLevel <= 1.0f) {
                zoomBy(3.0f, event.getX(), event.getY());
            }
            else {
                // A zero factor is clamped to the minimum scale
                zoomBy(0.0f, 0.0f, 0.0f);
            }

            return true;
        }
    }

    public void setMaxScale(final float max) {
        // currentScale is not re-clamped here. New limits apply from the next zoomBy.
        maxScale = max;
    }

    public void setMinScale(final float min) {
        minScale = min;
    }
 
    public void setDoubleTapToZoom(final boolean doubleTapToZoom) {
        this.doubleTapToZoom = doubleTapToZoom;
    }
}
