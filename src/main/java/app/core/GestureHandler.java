/*
 * Static gesture callbacks that mirror GestureListener's methods, with the listener added as the
 * first argument. Each one ignores its arguments. The boolean ones return false, which
 * GestureDetector reads as the event not being consumed, and onShowPress does nothing.
 */
package app.core;

import android.view.MotionEvent;

public abstract class GestureHandler {
    public static boolean onDoubleTap(GestureListener listener, MotionEvent event) {
        return false;
    }

    public static boolean onDoubleTapEvent(GestureListener listener, MotionEvent event) {
        return false;
    }

    public static boolean onDown(GestureListener listener, MotionEvent event) {
        return false;
    }

    public static boolean onFling(GestureListener listener, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public static boolean onScroll(GestureListener listener, MotionEvent e1, MotionEvent e2, float distX, float distY) {
        return false;
    }

    public static void onShowPress(GestureListener listener, MotionEvent event) {
    }

    public static boolean onSingleTapUp(GestureListener listener, MotionEvent event) {
        return false;
    }
}
