/*
 * ListView that keeps touches on its header view away from list scrolling and selection. Touches
 * inside the most recently added header are neither intercepted nor handled by the list. It also
 * absorbs the IllegalStateException that ListView throws when its adapter changed without
 * notification: it notifies the underlying BaseAdapter and drops the event.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public final class HeaderListView extends ListView {

    /**
     * Only the last header passed to addHeaderView is kept. Earlier headers are not checked for
     * touches.
     */
    public View headerView;

    public HeaderListView(final Context context) {
        super(context);
    }

    public final boolean isTouchInHeader(final MotionEvent event) {
        if (headerView == null) {
            return false;
        }
        // The header's own left, top, right and bottom are compared against the event's x and y,
        // which both use this list's coordinates.
        return new Rect(headerView.getLeft(), headerView.getTop(), headerView.getRight(),
                headerView.getBottom()).contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public void addHeaderView(final View headerView, final Object data, final boolean isSelectable) {
        super.addHeaderView(headerView, data, isSelectable);
        this.headerView = headerView;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Returning false here lets touches inside the header reach the header's own children.
        if (isTouchInHeader(event)) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The touch is reported as handled, so the list does not scroll or select anything for it.
        if (isTouchInHeader(event)) {
            return true;
        }

        try {
            return super.onTouchEvent(event);
        } catch (final IllegalStateException illegalStateException) {
            // Only the unnotified adapter change is recovered, anything else is rethrown
            final String message = illegalStateException.getMessage();
            if (TextUtils.isEmpty(message)) {
                throw illegalStateException;
            }

            // Once headers are added, ListView wraps the adapter, so the wrapper is unwrapped
            // first to reach the adapter that can be notified. The event is then consumed.
            if (message.contains("The content of the adapter has changed but ListView did not receive a notification")) {
                ListAdapter adapter = getAdapter();
                if (adapter instanceof WrapperListAdapter) {
                    adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
                }
                if (adapter instanceof BaseAdapter) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
                return true;
            }

            throw illegalStateException;
        }
    }

    @Override
    public void addHeaderView(final View headerView) {
        super.addHeaderView(headerView);
        this.headerView = headerView;
    }
}
