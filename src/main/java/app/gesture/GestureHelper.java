package app.gesture;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Kept by a view for the gestures made on it; it holds the view weakly.
 */
public final class GestureHelper {
    public final WeakReference<View> viewRef;

    public GestureHelper(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public View getView() {
        return viewRef.get();
    }
}
