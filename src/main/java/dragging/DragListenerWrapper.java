package dragging;

import android.view.DragEvent;
import android.view.View;

import app.ui.view.DragListener;

/**
 * Lets a DragListener receive the drag events of a view.
 */
public final class DragListenerWrapper implements View.OnDragListener {
    public final DragListener listener;

    public DragListenerWrapper(DragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        return listener.onDrag(view, event);
    }
}
