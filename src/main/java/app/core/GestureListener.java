/*
 * Joins GestureDetector's gesture and double-tap listener interfaces into one type.
 */
package app.core;

import android.view.GestureDetector;

public interface GestureListener extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
}
