/*
 * Subclass of ContentFramePage that adds only a context constructor.
 */
package app.ui;

import android.content.Context;

import com.pelvera.android.framework.views.ContentFramePage;

public final class FramePage extends ContentFramePage {
	public FramePage(Context context) {
		super(context);
	}
}
