/*
 * A NestedScrollView whose touch scrolling can be switched off, and which reports each scroll
 * change to the one listener set through ScrollObservable; scrolling starts enabled.
 */
package app.ui;

import android.content.Context;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

import app.core.ScrollObservable;

public final class LockableScrollView extends NestedScrollView implements ScrollObservable
{
    public ScrollObservable.OnScrollChangedListener scrollListener;
    public boolean scrollingEnabled;

    public LockableScrollView(Context context)
    {
        super(context);
        enableScrolling();
    }

    private void enableScrolling()
    {
        this.scrollingEnabled = true;
    }

    public boolean isScrollingEnabled()
    {
        return this.scrollingEnabled;
    }

    @Override
    public void onScrollChanged(int newX, int newY, int oldX, int oldY)
    {
        super.onScrollChanged(newX, newY, oldX, oldY);

        // Every scroll change asks the parent not to intercept touches, so an outer scrolling
        // container does not take the gesture over from this view.
        getParent().requestDisallowInterceptTouchEvent(true);

        if (scrollListener != null)
        {
            scrollListener.onScrollChanged(this, newX, newY, oldX, oldY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // When disabled, the event is not consumed and goes back up the dispatch chain; only
        // onTouchEvent is blocked, so scrolling from code still moves the view.
        if (!isScrollingEnabled())
        {
            return false;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void setOnScrollChangedListener(ScrollObservable.OnScrollChangedListener onScrollChangedListener)
    {
        scrollListener = onScrollChangedListener;
    }

    public void setScrollingEnabled(boolean scrollingEnabled)
    {
        this.scrollingEnabled = scrollingEnabled;
    }
}
