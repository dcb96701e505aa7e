/*
 * Horizontal scroll view that reports every scroll change to at most one listener.
 */
package app.ui;

import android.content.Context;
import android.widget.HorizontalScrollView;

import app.core.ScrollObservable;

public final class ObservableScrollView extends HorizontalScrollView implements ScrollObservable {
	public OnScrollChangedListener scrollListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	@Override
	public final void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// On each scroll change the parent is told not to intercept touch events, so it doesn't
		// take over the ongoing gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	public final void setOnScrollChangedListener(OnScrollChangedListener listener) {
		// Replaces any earlier listener; null stops the reports.
		scrollListener = listener;
	}
}
