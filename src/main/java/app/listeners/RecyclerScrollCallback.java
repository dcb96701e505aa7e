package app.listeners;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view that wants to hear how a list scrolls; ScrollListenerAdapter hands the list's scroll
 * events on to it.
 */
public interface RecyclerScrollCallback {
    void onScrollStateChanged(RecyclerView recyclerView, int newState);

    void onScrolled(RecyclerView recyclerView, int dx, int dy);
}
