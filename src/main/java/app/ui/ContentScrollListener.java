package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.views.XOneContentRecyclerView;


/**
 * Scroll callback that forwards scroll events to the owning XOneContentRecyclerView.
 */
public final class ContentScrollListener extends RecyclerView.OnScrollListener
{
    public final XOneContentRecyclerView container;

    public ContentScrollListener(XOneContentRecyclerView container)
    {
        this.container = container;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
        // State changes need nothing beyond the default handling.
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        // Scroll deltas go to the owning container's static dispatcher.
        XOneContentRecyclerView.dispatchScrolled(container,recyclerView, dx, dy);
    }
}
