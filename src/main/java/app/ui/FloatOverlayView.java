/*
 * Hosts this page layout in a container taken from the activity: the activity's content root when
 * floatOverDrawer is set, so it draws above the drawer, otherwise the drawer's content layout. The
 * flag is read again on each attach and detach, so changing it in between makes detach remove the
 * view from a different parent than attach used.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.EditViewHyper;

public final class FloatOverlayView extends PageGroupLayout {
	private ViewGroup getContainerView() {
		// The context is cast to EditViewHyper, so this view only works when created with that
		// activity as its context; any other context throws ClassCastException here.
		EditViewHyper activity = (EditViewHyper)getContext();

		if (isFloatOverDrawer()) {
			final View contentRoot = activity.findViewById(android.R.id.content);
			if (!(contentRoot instanceof ViewGroup)) {
				throw new IllegalStateException("Cannot obtain float group root view");
			}

			return (ViewGroup)contentRoot;
		}

		return activity.getDrawerContentLayout();
	}

	public FloatOverlayView(Context context) {
		super(context);
	}

	public void attach() {
		ViewGroup parent = getContainerView();
		parent.addView(this);
	}

	public boolean floatOverDrawer;

	public final boolean isFloatOverDrawer() {
		return floatOverDrawer;
	}

	public void setFloatOverDrawer(boolean floatOverDrawer) {
		this.floatOverDrawer = floatOverDrawer;
	}

	public void detach() {
		ViewGroup parent = getContainerView();
		parent.removeView(this);
	}
}
