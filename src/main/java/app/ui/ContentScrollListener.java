package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.views.XOneContentRecyclerView;

import app.recycler.RecyclerEvents;
import app.recycler.RecyclerScrollCallback;

/**
 * Scroll callback that forwards scroll events to the owning XOneContentRecyclerView.
 */
public final class ContentScrollListener implements RecyclerScrollCallback
{
    public final XOneContentRecyclerView container;

    public ContentScrollListener(XOneContentRecyclerView container)
    {
        this.container = container;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
        // State changes go to RecyclerEvents with this listener as the source.
        RecyclerEvents.onScrollStateChanged(this,recyclerView, newState);
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        // Scroll deltas go to the owning container's static dispatcher.
        XOneContentRecyclerView.dispatchScrolled(container,recyclerView, dx, dy);
    }
}
