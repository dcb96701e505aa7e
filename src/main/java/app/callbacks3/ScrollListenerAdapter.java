/*
 * Forwards RecyclerView scroll-state changes and scroll deltas to a RecyclerScrollCallback, so a
 * listener interface can be registered where RecyclerView expects its OnScrollListener class.
 */
package app.callbacks3;

import androidx.recyclerview.widget.RecyclerView;

import app.listeners.RecyclerScrollCallback;

public final class ScrollListenerAdapter extends RecyclerView.OnScrollListener {

    /**
     * Must be non-null, since both overrides dereference it without checks.
     */
    public final RecyclerScrollCallback delegate;

    public ScrollListenerAdapter(
        RecyclerScrollCallback delegate
    ) {
        this.delegate = delegate;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        delegate.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        delegate.onScrolled(recyclerView, dx, dy);
    }
}
