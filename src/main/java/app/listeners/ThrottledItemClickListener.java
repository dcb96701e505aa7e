package app.listeners;

import android.view.View;
import android.widget.AdapterView;

/**
 * An {@link AdapterView.OnItemClickListener} that ignores item clicks after the first one
 * until {@link #reset()} is called.
 */
public abstract class ThrottledItemClickListener implements AdapterView.OnItemClickListener {

    public boolean enabled = true;

    /**
     * Enables item clicks again.
     */
    public void reset() {
        enabled = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The flag is cleared before the handler runs, so repeat clicks are dropped even if the
        // handler throws, until reset() is called.
        if (enabled) {
            enabled = false;
            handleItemClick(parent, view, position, id);
        }
    }

    public abstract void handleItemClick(AdapterView<?> parent, View view, int position, long id);
}
