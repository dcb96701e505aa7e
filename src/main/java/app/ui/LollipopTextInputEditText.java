/*
 * Material TextInputEditText whose background setter, after setLollipopHack(true), applies only
 * drawables accepted by XOneEditText.isSupportedDrawable. Others are ignored and the previous
 * background stays.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.framework.views.XOneEditText;

public final class LollipopTextInputEditText extends TextInputEditText {
	public boolean lollipopHack;

	public LollipopTextInputEditText(Context context) {
		super(context);
	}

	/**
	 * @return {@link Boolean} false.
	 */
	public boolean getSecClipboardEnabled() {
		return false;
	}

	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		if (!lollipopHack) {
			super.setBackgroundDrawable(drawable);
			return;
		}
		if (XOneEditText.isSupportedDrawable(drawable)) {
			super.setBackgroundDrawable(drawable);
		}

	}

	public void setLollipopHack(boolean enabled) {
		lollipopHack = enabled;
	}
}
