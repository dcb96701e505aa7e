/*
 * AppCompatTextView with only a context constructor and a getSecClipboardEnabled that returns
 * false.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

public final class SecureTextView extends AppCompatTextView {
	public SecureTextView(Context context) {
		super(context);
	}

	/**
	 * @return {@link Boolean} false.
	 */
	public boolean getSecClipboardEnabled() {
		return false;
	}
}
