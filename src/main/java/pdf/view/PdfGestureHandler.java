/*
 * Turns raw touch events for a ZoomableImageView into drag, fling and pinch-zoom calls on that
 * view. handleTouchEvent feeds each event first to the ScaleGestureDetector, which calls back
 * onScaleBegin and onScale on this object, and then to handleMotionEvent, which follows a single
 * active pointer for dragging. Drag state, last position and the velocity tracker persist across
 * events: a down event starts tracking, a move past the touch slop starts a drag, and an up event
 * fast enough after a drag produces a fling.
 */
package pdf.view;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MASK;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_MASK;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.MotionEvent.INVALID_POINTER_ID;
import static java.lang.Float.isInfinite;
import static java.lang.Float.isNaN;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.sqrt;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public final class PdfGestureHandler implements ScaleGestureDetector.OnScaleGestureListener {

    public final ScaleGestureDetector scaleDetector;
    /**
     * Density-scaled platform thresholds: the minimum fling speed in pixels per second, and the
     * distance a pointer must travel before a drag starts.
     */
    public final float minFlingVelocity;
    public final float touchSlop;

    public final ZoomableImageView view;

    /**
     * Set once a move passes touchSlop and cleared on each down event.
     */
    public boolean dragging;

    /**
     * Focus of the previous scale callback, used to derive the pan delta passed with each onScale.
     */
    public float lastFocusX;
    public float lastFocusY = 0;

    /**
     * Position of the active pointer when a drag step was last applied; until dragging starts
     * these stay at the down point, so small moves add up until the slop is passed.
     */
    public float lastX;
    public float lastY;

    /**
     * The id stays stable while pointer indices shift, so activePointerIndex is derived from it
     * again after every event.
     */
    public int activePointerId = INVALID_POINTER_ID;
    public int activePointerIndex = 0;

    /**
     * Obtained on down and recycled on up or cancel, leaving it null between gestures.
     */
    public VelocityTracker velocityTracker;

    public PdfGestureHandler(Context context, ZoomableImageView view) {

        final ViewConfiguration vc = ViewConfiguration.get(context);

        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        touchSlop = vc.getScaledTouchSlop();

        this.view = view;

        scaleDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * Extracts the index of the pointer that went up or down from a packed action value.
     */
    public static int getActionPointerIndex(int action) {

        return (action & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
    }

    /**
     * Falls back to the primary pointer when the stored index is not valid for this event, for
     * example after findPointerIndex returned -1.
     */
    public final float getActiveX(MotionEvent ev) {

        try {
            return ev.getX(activePointerIndex);
        }
        catch (Exception e) {
            return ev.getX();
        }
    }

    public final float getActiveY(MotionEvent ev) {

        try {
            return ev.getY(activePointerIndex);
        }
        catch (Exception e) {
            return ev.getY();
        }
    }

    public boolean isDragging() {

        return dragging;
    }

    public boolean isScaling() {

        return scaleDetector.isInProgress();
    }

    /**
     * Scale detection runs first on every event, so isScaling already reflects the current event
     * when drag handling runs.
     */
    public boolean handleTouchEvent(MotionEvent event) {

        try {
            scaleDetector.onTouchEvent(event);
            return handleMotionEvent(event);
        }
        catch (IllegalArgumentException iae) {
            // Treat the event as consumed when gesture handling rejects it.
            return true;
        }
    }

    public final boolean handleMotionEvent(MotionEvent event) {

        switch (event.getAction() & ACTION_MASK) {

            case ACTION_DOWN: {

                activePointerId = event.getPointerId(0);

                velocityTracker = VelocityTracker.obtain();

                if (velocityTracker != null) {

                    velocityTracker.addMovement(event);
                }

                lastX = getActiveX(event);
                lastY = getActiveY(event);

                dragging = false;

                break;
            }

            case ACTION_MOVE: {

                final float x = getActiveX(event);
                final float y = getActiveY(event);

                final float dx = x - lastX;
                final float dy = y - lastY;

                if (!dragging) {

                    // Straight-line distance from the down point; with touchSlop 8, a move of (6,
                    // 6) is about 8.49 and starts the drag, while (5, 5) at about 7.07 does not.
                    dragging = (sqrt((dx * dx) + (dy * dy)) >= touchSlop);
                }

                if (dragging) {

                    // The last position advances only while dragging, so onDrag receives per-event
                    // deltas.
                    view.onDrag(dx, dy);

                    lastX = x;
                    lastY = y;

                    if (velocityTracker != null) {

                        velocityTracker.addMovement(event);
                    }
                }

                break;
            }

            case ACTION_UP: {

                activePointerId = INVALID_POINTER_ID;

                // Only a drag can fling; velocity is computed in pixels per second, and a fling
                // fires if either axis reaches minFlingVelocity.
                if (dragging && (velocityTracker != null)) {

                    lastX = getActiveX(event);
                    lastY = getActiveY(event);

                    velocityTracker.addMovement(event);

                    velocityTracker.computeCurrentVelocity(1000);

                    final float vX = velocityTracker.getXVelocity();
                    final float vY = velocityTracker.getYVelocity();

                    if (max(abs(vX), abs(vY)) >= minFlingVelocity) {

                        // Both velocities are negated, so a finger moving right hands a negative X
                        // velocity to the view.
                        view.onFling(-vX, -vY);
                    }
                }

                // Recycled whether or not a fling happened, returning the tracker to its pool.
                if (velocityTracker != null) {

                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                break;
            }

            case ACTION_CANCEL: {

                activePointerId = INVALID_POINTER_ID;

                if (velocityTracker != null) {

                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                break;
            }

            case ACTION_POINTER_UP: {

                final int pointerIndex = getActionPointerIndex(event.getAction());
                final int pointerId = event.getPointerId(pointerIndex);

                // When the tracked finger lifts, tracking moves to index 1 if index 0 lifted and
                // to index 0 otherwise, and the last position jumps there so the next move
                // produces no sudden delta.
                if (pointerId == activePointerId) {

                    final int newPointerIndex = (pointerIndex == 0 ? 1 : 0);

                    activePointerId = event.getPointerId(newPointerIndex);

                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);
                }

                break;
            }
        }

        // Pointer indices can change as fingers come and go, so the index is looked up again; with
        // no active id it looks up id 0, and -1 results if that id is absent, which getActiveX and
        // getActiveY absorb.
        activePointerIndex = event.findPointerIndex((activePointerId != INVALID_POINTER_ID ? activePointerId : 0));

        return true;
    }

    /**
     * NaN or infinite factors return false, so the detector does not treat the event as handled
     * and keeps accumulating; negative factors are skipped but still return true.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        final float scaleFactor = detector.getScaleFactor();

        if (!isNaN(scaleFactor) && !isInfinite(scaleFactor)) {

            if (scaleFactor >= 0) {

                // Passes the focus and its movement since the previous callback; a focus going
                // from (100, 200) to (110, 195) gives pan deltas (10, -5).
                view.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY(), detector.getFocusX() - lastFocusX, detector.getFocusY() - lastFocusY);

                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
            }

            return true;
        }

        return false;
    }

    /**
     * Seeds the last focus so the first onScale of a gesture reports zero pan instead of a delta
     * measured from an earlier gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}
}
