/*
 * Turns raw touch events into begin, scale and end events for zooming and sends them to a
 * GestureListener, whose return value decides whether a gesture is under way. The scale comes from
 * the spread of several pointers, or, in the single-pointer modes started by a double tap or by
 * holding the stylus button, from the vertical distance to the starting point. onTouchEvent must
 * see every event of the stream in order: it feeds the GestureDetector, which can switch state,
 * then recomputes focus and span and compares them with baselines kept in fields between calls.
 * getScaleFactor reads those fields to give the factor carried by each ScaleEvent and EndEvent.
 */
package ui.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.math.MathKt;

public final class GestureTracker {

    public static final Companion Companion = new Companion(null);
    /**
     * Pixels by which a span must change before a gesture begins; in single-pointer modes it is
     * also the minimum span, and the initial span at or below which the factor stays 1.
     */
    public final int scaledSlop;
    public final Context context;
    /**
     * Minimum multi-pointer span needed to begin or keep a gesture.
     */
    public final int minSpanSlop;
    public final GestureListener listener;
    public GestureDetector detector;
    // 0: multi-pointer scaling, 1: double-tap scaling, 2: stylus-button scaling
    public int state;
    public int focusX;
    public int focusY;
    public float focusStartX;
    public float focusStartY;
    public long startTime;
    public long eventTime;
    public float spreadX;
    public float spreadY;
    public float prevSpreadX;
    public float prevSpreadY;
    /**
     * span is the latest span, initialSpan the baseline the factor is measured from, and spanSlop
     * the span at the last reset, which a new begin must move away from.
     */
    public float span;
    public float initialSpan;
    public float spanSlop;
    public boolean inProgress;
    /**
     * True when the pointer is above focusStartY; set only in the single-pointer modes.
     */
    public boolean movingUp;
    public boolean panEnabled;
    public boolean gestureEnabled;

    public GestureTracker(Context context, GestureListener listener) {
        // Delegates with mask 6, so both defaults apply and the two zeros are not used.
        this(context, 0, 0, listener, 6, (DefaultConstructorMarker)null);
    }

    // Accessors used by the double-tap listener
    public static final void setState(GestureTracker tracker, int state) {
        tracker.state = state;
    }

    public static final void setFocusStartX(GestureTracker tracker, float focusStartX) {
        tracker.focusStartX = focusStartX;
    }

    public static final void setFocusStartY(GestureTracker tracker, float focusStartY) {
        tracker.focusStartY = focusStartY;
    }

    public final float getScaleFactor() {
        // In single-pointer modes the factor moves by half the relative span change, and movingUp
        // together with span versus initialSpan sets the direction. Example: initialSpan 100, span
        // 80 and moving up count as growing, delta is 0.1 and the result is 1.1. A baseline at or
        // below scaledSlop gives 1 instead of dividing by a tiny span.
        boolean growing;
        if(this.isActive()) {
            if(!this.movingUp || this.span >= this.initialSpan) {
                if(!this.movingUp && this.span > this.initialSpan) {
                    growing = true;
                } else {
                    growing = false;
                }
            } else {
                growing = true;
            }

            float delta = Math.abs(1.0F - this.span / this.initialSpan) * 0.5F;
            return this.initialSpan <= (float)this.scaledSlop?1.0F:(growing?1.0F + delta:1.0F - delta);
        } else {
            // Multi-pointer mode uses the plain ratio, for example span 200 over initialSpan 100
            // gives 2; a zero baseline gives 1 instead of dividing by zero.
            return this.initialSpan > 0.0F?this.span / this.initialSpan:1.0F;
        }
    }

    public final boolean isActive() {
        return this.state != 0;
    }

    public final boolean onTouchEvent(MotionEvent event) {
        this.eventTime = event.getEventTime();
        int actionMasked = event.getActionMasked();
        // The detector sees the event first, so a double tap it recognises switches state to 1
        // before the rest of this call runs.
        if(this.gestureEnabled) {
            this.detector.onTouchEvent(event);
        }

        int pointerCount = event.getPointerCount();
        // 0x20: primary stylus button held
        boolean stylusPressed;
        if((event.getButtonState() & 32) != 0) {
            stylusPressed = true;
        } else {
            stylusPressed = false;
        }

        boolean stylusReleased;
        // Releasing the stylus button ends a stylus gesture (state 2) even though no pointer went
        // up.
        if(this.state == 2 && !stylusPressed) {
            stylusReleased = true;
        } else {
            stylusReleased = false;
        }

        boolean gestureEnded;
        // ACTION_UP (1) and ACTION_CANCEL (3) end the gesture; ACTION_DOWN (0) only clears
        // anything left from an earlier stream.
        if(actionMasked == 1 || actionMasked == 3 || stylusReleased) {
            gestureEnded = true;
        } else {
            gestureEnded = false;
        }

        if(actionMasked == 0 || gestureEnded) {
            // An EndEvent is sent only for a gesture the listener accepted; a double-tap or stylus
            // mode that never began is just reset when the stream ends.
            if(this.inProgress) {
                this.listener.onGestureEvent(new GestureEvent.EndEvent(this.eventTime, this.focusX, this.focusY, this.getScaleFactor()));
                this.inProgress = false;
                this.spanSlop = 0.0F;
                this.state = 0;
            } else if(this.isActive() && gestureEnded) {
                this.inProgress = false;
                this.spanSlop = 0.0F;
                this.state = 0;
            }

            if(gestureEnded) {
                return true;
            }
        }

        // The stylus button starts single-pointer mode 2, with the current position as the fixed
        // focus, unless a gesture or another mode is already running.
        if(!this.inProgress && this.panEnabled && !this.isActive() && !gestureEnded && stylusPressed) {
            this.focusStartX = event.getX();
            this.focusStartY = event.getY();
            this.state = 2;
            this.spanSlop = 0.0F;
        }

        boolean configChanged;
        // ACTION_DOWN (0), ACTION_POINTER_DOWN (5) and ACTION_POINTER_UP (6) change the set of
        // pointers, so the span baselines are reset below.
        if(actionMasked != 0 && actionMasked != 6 && actionMasked != 5 && !stylusReleased) {
            configChanged = false;
        } else {
            configChanged = true;
        }

        boolean pointerUp;
        if(actionMasked == 6) {
            pointerUp = true;
        } else {
            pointerUp = false;
        }

        int skipIndex;
        if(pointerUp) {
            // The lifting pointer is left out of focus and span: with three pointers and one
            // lifting, the averages are taken over the other two.
            skipIndex = event.getActionIndex();
        } else {
            skipIndex = -1;
        }

        int divisor;
        if(pointerUp) {
            divisor = pointerCount - 1;
        } else {
            divisor = pointerCount;
        }

        float focusX = 0.0F;
        float focusY;
        if(this.isActive()) {
            // Single-pointer scaling keeps the start point as focus; vertical movement drives the scale
            focusX = this.focusStartX;
            focusY = this.focusStartY;
            this.movingUp = event.getY() < this.focusStartY;
        } else {
            float sumY = 0.0F;
            for(int i = 0; i < pointerCount; ++i) {
                if(skipIndex != i) {
                    focusX += event.getX(i);
                    sumY += event.getY(i);
                }
            }

            focusY = sumY / (float)divisor;
            focusX /= (float)divisor;
        }

        float spanX = 0.0F;
        float spanY = 0.0F;
        for(int i = 0; i < pointerCount; ++i) {
            if(skipIndex != i) {
                spanX += Math.abs(event.getX(i) - focusX);
                spanY += Math.abs(event.getY(i) - focusY);
            }
        }

        // Each axis span is twice the mean distance from the focus. Example: two fingers at x 100
        // and 300 on one line give focus 200, spanX (100+100)/2*2 = 200 and span 200, the distance
        // between them. In single-pointer modes the one pointer's vertical offset from the start
        // point, doubled, is the span.
        spanX = spanX / (float)divisor * 2.0F;
        spanY = spanY / (float)divisor * 2.0F;
        float span;
        if(this.isActive()) {
            span = spanY;
        } else {
            span = (float)Math.hypot((double)spanX, (double)spanY);
        }

        boolean wasInProgress = this.inProgress;
        this.focusX = MathKt.roundToInt(focusX);
        this.focusY = MathKt.roundToInt(focusY);
        // A multi-pointer gesture ends when the span falls below minSpanSlop or the set of
        // pointers changes, and spanSlop records the span at that moment.
        if(!this.isActive() && this.inProgress && (span < (float)this.minSpanSlop || configChanged)) {
            this.listener.onGestureEvent(new GestureEvent.EndEvent(this.eventTime, this.focusX, this.focusY, this.getScaleFactor()));
            this.inProgress = false;
            this.spanSlop = span;
        }

        if(configChanged) {
            this.spreadX = spanX;
            this.prevSpreadX = spanX;
            this.spreadY = spanY;
            this.prevSpreadY = spanY;
            this.span = span;
            this.initialSpan = span;
            this.spanSlop = span;
        }

        if(this.isActive()) {
            // skipIndex is reused to hold the span threshold for beginning: scaledSlop in
            // single-pointer modes, minSpanSlop otherwise.
            skipIndex = this.scaledSlop;
        } else {
            skipIndex = this.minSpanSlop;
        }

        // A gesture begins once span reaches that threshold and either one was running before this
        // event, so a pointer change restarts it at once, or the span has moved more than
        // scaledSlop from spanSlop. The listener's answer to BeginEvent sets inProgress.
        if(!this.inProgress && span >= (float)skipIndex && (wasInProgress || Math.abs(span - this.spanSlop) > (float)this.scaledSlop)) {
            this.spreadX = spanX;
            this.prevSpreadX = spanX;
            this.spreadY = spanY;
            this.prevSpreadY = spanY;
            this.span = span;
            this.initialSpan = span;
            this.startTime = this.eventTime;
            this.inProgress = this.listener.onGestureEvent(new GestureEvent.BeginEvent(this.eventTime, this.focusX, this.focusY));
        }

        // On ACTION_MOVE (2) the current spans are stored. The baseline moves up to them only when
        // no gesture is running or the listener accepts the ScaleEvent, so each accepted factor is
        // relative to the previous accepted event, and a refused factor keeps growing from the
        // older baseline.
        if(actionMasked == 2) {
            this.spreadX = spanX;
            this.spreadY = spanY;
            this.span = span;
            if(!this.inProgress || this.listener.onGestureEvent(new GestureEvent.ScaleEvent(this.eventTime, this.focusX, this.focusY, this.getScaleFactor()))) {
                this.prevSpreadX = this.spreadX;
                this.prevSpreadY = this.spreadY;
                this.initialSpan = this.span;
                this.startTime = this.eventTime;
            }
        }

        return true;
    }

    public GestureTracker(Context context, int scaledSlop, int minSpanSlop, GestureListener listener) {
        this.context = context;
        this.scaledSlop = scaledSlop;
        this.minSpanSlop = minSpanSlop;
        this.listener = listener;
        this.gestureEnabled = true;
        this.panEnabled = true;
        // A double tap starts mode 1 with the tap point as the fixed focus; the detector only sees
        // events while gestureEnabled is true.
        this.detector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                GestureTracker.setFocusStartX(GestureTracker.this, e.getX());
                GestureTracker.setFocusStartY(GestureTracker.this, e.getY());
                GestureTracker.setState(GestureTracker.this, 1);
                return true;
            }
        });
    }

    // Bits in mask select the default scaledSlop (2) and minSpanSlop (4)
    public GestureTracker(Context context, int scaledSlop, int minSpanSlop, GestureListener listener, int mask, DefaultConstructorMarker marker) {
        // The system touch slop is doubled for scaledSlop; for each bit that is clear in the mask,
        // the matching argument is kept.
        this(context, (mask & 2) != 0 ? ViewConfiguration.get(context).getScaledTouchSlop() * 2 : scaledSlop,
                (mask & 4) != 0 ? 0 : minSpanSlop, listener);
    }

    /**
     * Event time is MotionEvent.getEventTime in milliseconds, and the focus is rounded to whole
     * pixels.
     */
    public abstract static class GestureEvent {
        public final long time;
        public final int focusX;
        public final int focusY;

        public GestureEvent(long time, int focusX, int focusY, DefaultConstructorMarker marker) {
            this(time, focusX, focusY);
        }

        public GestureEvent(long time, int focusX, int focusY) {
            this.time = time;
            this.focusX = focusX;
            this.focusY = focusY;
        }

        public static final class BeginEvent extends GestureTracker.GestureEvent {
            public BeginEvent(long time, int focusX, int focusY) {
                super(time, focusX, focusY, (DefaultConstructorMarker)null);
            }
        }

        public static final class ScaleEvent extends GestureTracker.GestureEvent {
            public final float scaleFactor;

            public ScaleEvent(long time, int focusX, int focusY, float scaleFactor) {
                super(time, focusX, focusY, (DefaultConstructorMarker)null);
                this.scaleFactor = scaleFactor;
            }

            public final float getScaleFactor() {
                return this.scaleFactor;
            }
        }

        public static final class EndEvent extends GestureTracker.GestureEvent {
            public final float scaleFactor;

            public EndEvent(long time, int focusX, int focusY, float scaleFactor) {
                super(time, focusX, focusY, (DefaultConstructorMarker)null);
                this.scaleFactor = scaleFactor;
            }
        }
    }

    /**
     * Return true for a BeginEvent to start a gesture, and for a ScaleEvent to accept the factor
     * and move the baseline; the value returned for an EndEvent is ignored.
     */
    public interface GestureListener {
        boolean onGestureEvent(GestureEvent event);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
