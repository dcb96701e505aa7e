/*
 * AppCompatEditText whose background setter, after setLollipopHack(true), applies only drawables
 * that XOneEditText.isSupportedDrawable accepts. getSecClipboardEnabled always returns false.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelvera.android.framework.views.XOneEditText;

public final class LollipopEditText extends AppCompatEditText {
	public boolean lollipopHack;

	public LollipopEditText(Context context) {
		super(context);
	}

	public boolean getSecClipboardEnabled() {
		return false;
	}

	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		if (!lollipopHack) {
			super.setBackgroundDrawable(drawable);
			return;
		}
		// A rejected drawable is dropped and the previous background stays.
		if (XOneEditText.isSupportedDrawable(drawable)) {
			super.setBackgroundDrawable(drawable);
		}

	}

	public void setLollipopHack(boolean enabled) {
		lollipopHack = enabled;
	}
}
