package ui;

import android.content.Context;

import com.pelvera.android.framework.views.ContentFramePage;

/**
 * The frame page of frames of version "v2" (ContentFramePage.createFrame(context, true)).
 */
public final class AltFramePage extends ContentFramePage {
	public AltFramePage(Context context) {
		super(context);
	}
}
