/*
 * Edit field that shows a clear icon in the right compound-drawable slot only while it is focused
 * and holds text; releasing a touch over the icon empties the field. init registers the view as
 * its own touch listener, focus listener and text watcher. The public setOnTouchListener and
 * setOnFocusChangeListener overrides only store the caller's listener, which the handlers call
 * after their own work. With lollipopHack on, background drawables are filtered through
 * XOneEditText.isSupportedDrawable.
 */
package app.ui;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

public final class ClearableEditText extends TextInputEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {
	/**
	 * 8dp in pixels, computed once at class load from the application context and added to both
	 * icon dimensions.
	 */
	public static final float clearIconPadding;
	public Drawable clearIcon;
	public View.OnFocusChangeListener userFocusListener;
	public View.OnTouchListener userTouchListener;
	public boolean lollipopHack;

	static {
		clearIconPadding = Utils.dpToPxCtx(xoneApp.getAppContext(), 8.0F);
	}

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	private final void init() {
		// Index 2 of getCompoundDrawables is the right drawable. An icon set there beforehand is
		// reused; otherwise the system presence_offline drawable is used.
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null) {
			Resources resources = getResources();
			Resources.Theme theme = null;
			int id = android.R.drawable.presence_offline;
			clearIcon = ResourcesCompat.getDrawable(resources, id, theme);
		}
		Rect rect = new Rect();
		float iconWidth = clearIcon.getIntrinsicWidth();
		float extra = clearIconPadding;
		// Bounds grow by the padding; a 24px icon with 21px padding gets 45x45 bounds.
		int width = (int)(iconWidth + extra);
		float iconHeight = clearIcon.getIntrinsicHeight();
		extra = clearIconPadding;
		int height = (int)(iconHeight + extra);
		rect.set(0, 0, width, height);
		clearIcon.setBounds(rect);
		setClearIconVisible(false);
		// Calls super because the overrides here would only store the listener instead of
		// registering it.
		super.setOnTouchListener((OnTouchListener)this);
		super.setOnFocusChangeListener((OnFocusChangeListener)this);
		addTextChangedListener((TextWatcher)this);
	}

	private final void setClearIconVisible(boolean visible) {
		Drawable icon = visible ? clearIcon : null;
		Drawable[] drawables = getCompoundDrawables();
		// Keeps the left, top and bottom drawables and swaps only the right slot.
		setCompoundDrawables(drawables[0], drawables[1], icon, drawables[3]);
	}

	@Override
	public void afterTextChanged(Editable editable) {}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

	public boolean getSecClipboardEnabled() {
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// XOR with true negates, so the icon shows only when the text is non-empty.
			setClearIconVisible(TextUtils.isEmpty((CharSequence)getText()) ^ true);
		} else {
			setClearIconVisible(false);
		}
		View.OnFocusChangeListener listener = userFocusListener;
		if (listener != null) {
			listener.onFocusChange(v, hasFocus);
		}
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Only a focused field updates the icon, so text set programmatically on an unfocused
		// field leaves it hidden.
		if (isFocused()) {
			setClearIconVisible(TextUtils.isEmpty(text) ^ true);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Drawable[] drawables = getCompoundDrawables();
		// A non-null right slot means the icon is currently shown.
		if (drawables[2] != null) {
			if (clearIcon == null) return false;
			// A touch on the clear icon clears the text on release.
			float x = event.getX();
			// Touches right of this x count as on the icon: width 600, right padding 16 and icon
			// width 24 give x > 560.
			float limit = getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();
			if (x > limit) {
				// Earlier events over the icon are still consumed so the
				// field doesn't act on them.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setText((CharSequence) "");
				}
				return true;
			}
		}
		View.OnTouchListener listener = userTouchListener;
		// Other touches go to the caller's listener; with none, the event is not consumed.
		return listener != null && listener.onTouch(v, event);
	}

	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		if (!lollipopHack) {
			super.setBackgroundDrawable(drawable);
			return;
		}
		// When the filter rejects a drawable, the call is ignored and the previous background
		// stays.
		if (XOneEditText.isSupportedDrawable(drawable)) {
			super.setBackgroundDrawable(drawable);
		}

	}

	public void setLollipopHack(boolean enabled) {
		lollipopHack = enabled;
	}

	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
		// Replaces any earlier listener; only one is kept.
		userFocusListener = listener;
	}


	@Override
	public final void setOnTouchListener(View.OnTouchListener listener) {
		userTouchListener = listener;
	}
}
