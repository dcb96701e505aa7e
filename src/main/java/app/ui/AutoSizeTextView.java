/*
 * Shrinks the text to the largest whole pixel size that fits the view's content area, with
 * minTextSize as the floor and configuredTextSize as the ceiling. While auto-size is on, the
 * search runs again when the view size, text, line limit or floor changes. resizeText puts the
 * content box into textBounds, and findCachedSize either returns a size cached for the current
 * text length or runs binarySearch. binarySearch asks SizeTester.compareSize whether each
 * candidate fits. The result goes through super.setTextSize, so the ceiling stays as it was.
 * compareSize draws with textPaint, which setAutoSize(true) or setTypeface creates while auto-size
 * is on.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoSizeTextView
extends AppCompatTextView {
	public final boolean autoSizeAllowed;
	public TextPaint textPaint;
	/**
	 * Box the text must fit in: left and top stay 0, right is the content width and bottom is the
	 * content height. It is reused by every search.
	 */
	public final RectF textBounds = new RectF();
	/**
	 * Maps text length to fitted size. A stored 0 counts as no entry, because SparseIntArray.get
	 * returns 0 for missing keys. It is cleared whenever the bounds, the ceiling or the cache
	 * setting change.
	 */
	public final SparseIntArray sizeCache = new SparseIntArray();
	public float spacingMultiplier = 1.0F;
	public float spacingAdd = 0.0F;
	public boolean enableSizeCache = true;
	/**
	 * The default floor is 6sp.
	 */
	public float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6.0F, getResources().getDisplayMetrics());
	/**
	 * Ceiling of the search in pixels, taken from the size the view starts with. The auto-size
	 * setTextSize overrides update it.
	 */
	public float configuredTextSize = getTextSize();
	/**
	 * -1 means no line limit and 1 selects single-line measuring in compareSize. getMaxLines
	 * returns this field rather than TextView's own value.
	 */
	public int maxLines;
	/**
	 * Content width from the last resizeText; compareSize uses it as the StaticLayout wrap width.
	 */
	public int availableWidth;
	public boolean autoSizeEnabled;
	public final SizeTester sizeTester;

	public final void resizeText() {
		if (!autoSizeAllowed) {
			return;
		}
		// The floor is truncated, so a floor of 15.75px is searched from 15.
		int minSize = (int)minTextSize;
		int j = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
		availableWidth = (getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight());
		// Before the first layout the width is 0, so the method returns here and the current text
		// size stays.
		if (availableWidth <= 0) {
			return;
		}
		textBounds.right = availableWidth;
		RectF bounds = textBounds;
		float f = j;
		bounds.bottom = f;
		// The ceiling is truncated and binarySearch lowers it by one. With configuredTextSize 40.0
		// and a floor of 15, sizes 15 to 39 are tried.
		j = findCachedSize(minSize, (int)configuredTextSize, sizeTester, textBounds);
		f = j;
		// This calls super because the override would reset configuredTextSize
		// and clear the cache.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
	}

	// Sizes are cached by text length.
	public final int findCachedSize(int start, int end, SizeTester tester, RectF availableSpace) {
		if (!enableSizeCache) {
			return binarySearch(start, end, tester, availableSpace);
		}
		String text = getText().toString();
		int length = 0;
		if (text != null) {
			length = text.length();
		}
		// Texts of the same length share one cached size, even when their characters differ.
		int size = sizeCache.get(length);
		if (size != 0) {
			return size;
		}
		size = binarySearch(start, end, tester, availableSpace);
		sizeCache.put(length, size);
		return size;
	}

	// Binary search for the largest text size that still fits into the available space.
	public final int binarySearch(int start, int end, SizeTester tester, RectF availableSpace) {
		// Makes the upper bound exclusive, so the search covers start to end - 1.
		end--;
		int best = start;
		int low = start;
		while (low <= end) {
			// Parsed as (low + end) >>> 1; the unsigned shift keeps the midpoint correct even if
			// the sum overflows.
			int mid = low + end >>> 1;
			int comparison = tester.compareSize(mid, availableSpace);
			// When a size fits, the search moves up. When the loop ends after a fitting mid, low
			// equalled end, so best is that mid.
			if (comparison < 0) {
				best = low;
				low = mid + 1;
			} else {
				if (comparison <= 0) {
					best = mid;
					break;
				}
				// When a size doesn't fit, best becomes the size just below it. Range 15..39
				// traces as 27 fits, 33 no, 30 fits, 31 fits, 32 no, giving 31. If even start
				// doesn't fit, the result is start - 1.
				end = mid - 1;
				best = end;
			}
		}
		return best;
	}

	public final void refreshSize() {
		resizeText();
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if (autoSizeEnabled) {
			// Cached sizes depend on the bounds, so the cache is emptied on every size callback
			// while auto-size is on.
			sizeCache.clear();
			if ((width != oldWidth) || (height != oldHeight)) {
				refreshSize();
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (autoSizeEnabled) {
			refreshSize();
		}
	}

	public void setAutoSize(boolean enabled) {
		autoSizeEnabled = enabled;
		// The copy starts from the view's current paint, so typeface and flags match. compareSize
		// then overwrites only its text size.
		if (enabled && textPaint == null) {
			textPaint = new TextPaint(getPaint());
		}
	}

	public void setEnableSizeCache(boolean enabled) {
		enableSizeCache = enabled;
		sizeCache.clear();
		resizeText();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		spacingMultiplier = mult;
		spacingAdd = add;
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		// The field is stored before the early return, so compareSize sees the new limit even
		// while auto-size is off.
		maxLines = lines;
		if (!autoSizeEnabled) {
			return;
		}
		refreshSize();
	}

	@Override
	public void setMaxLines(int lines) {
		super.setMaxLines(lines);
		maxLines = lines;
		if (!autoSizeEnabled) {
			return;
		}
		refreshSize();
	}

	public void setMinTextSize(float size) {
		minTextSize = size;
		if (autoSizeEnabled) {
			refreshSize();
		}
	}

	@Override
	public void setSingleLine() {
		super.setSingleLine();
		maxLines = 1;
		if (!autoSizeEnabled) {
			return;
		}
		refreshSize();
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		int lines;
		if (singleLine) {
			lines = 1;
		}
		else {
			// -1 means unlimited, the same value the constructor uses.
			lines = -1;
		}
		maxLines = lines;
		if (!autoSizeEnabled) {
			return;
		}
		refreshSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		if (!autoSizeEnabled) {
			super.setTextSize(unit, size);
			return;
		}
		// Without a context, the system resources supply the display metrics for the unit
		// conversion.
		Object resources = getContext();
		if (resources != null) {
			resources = ((Context)resources).getResources();
		}
		else {
			resources = Resources.getSystem();
		}
		// Converted to pixels; for example unit DIP, size 10 and density 2 give a ceiling of 20px.
		configuredTextSize = TypedValue.applyDimension(unit, size, ((Resources)resources).getDisplayMetrics());
		sizeCache.clear();
		resizeText();
	}

	@Override
	public void setTextSize(float size) {
		if (!autoSizeEnabled) {
			super.setTextSize(size);
			return;
		}
		// The value is stored without unit conversion, so it is used directly as the pixel
		// ceiling.
		configuredTextSize = size;
		sizeCache.clear();
		resizeText();
	}

	@Override
	public void setTypeface(Typeface typeface) {
		if (autoSizeEnabled) {
			// compareSize reads textPaint, which is created here or in setAutoSize.
			if (textPaint == null) {
				textPaint = new TextPaint(getPaint());
			}
			textPaint.setTypeface(typeface);
		}
		super.setTypeface(typeface);
	}

	public AutoSizeTextView(Context context) {
		this(context, (AttributeSet)null, 0);
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	public boolean getSecClipboardEnabled() {
		return false;
	}

	public AutoSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// maxLines has no initializer, so a value set through the overrides during super's
		// constructor survives. Only the untouched default 0 becomes -1.
		if (maxLines == 0) {
			maxLines = -1;
		}
		autoSizeAllowed = true;
		autoSizeEnabled = false;
		sizeTester = new SizeTester();
	}

	/**
	 * Measures the current text at a candidate size and reports whether it fits in a given box,
	 * using the outer view's textPaint, availableWidth, line spacing and getMaxLines.
	 */
	public final class SizeTester {
		public final RectF measuredBounds = new RectF();

		// Returns -1 when the text fits at the given size, 1 otherwise.
		public final int compareSize(int size, RectF rectF) {
			// Mutates the shared paint; after a search it holds the last candidate size tried, not
			// necessarily the result.
			AutoSizeTextView.this.textPaint.setTextSize((float)size);
			String text = AutoSizeTextView.this.getText().toString();
			// A single line is measured unwrapped: height is the font spacing and width is the
			// full text width.
			if (AutoSizeTextView.this.getMaxLines() == 1) {
				this.measuredBounds.bottom = AutoSizeTextView.this.textPaint.getFontSpacing();
				RectF bounds = this.measuredBounds;
				bounds.right = AutoSizeTextView.this.textPaint.measureText(text);
			} else {
				// Wraps at availableWidth with the view's line spacing and font padding included,
				// so the height reflects real line breaks.
				StaticLayout sl = new StaticLayout((CharSequence)text, AutoSizeTextView.this.textPaint, AutoSizeTextView.this.availableWidth, Layout.Alignment.ALIGN_NORMAL, AutoSizeTextView.this.spacingMultiplier, AutoSizeTextView.this.spacingAdd, true);
				// Too many lines fails at once, whatever the height.
				if (AutoSizeTextView.this.getMaxLines() != -1 && sl.getLineCount() > AutoSizeTextView.this.getMaxLines()) {
					return 1;
				}
				this.measuredBounds.bottom = (float)sl.getHeight();
				int maxWidth = -1;
				// Width is the widest wrapped line, truncated to an int.
				for (int i = 0; i < sl.getLineCount(); ++i) {
					if (maxWidth < sl.getLineWidth(i)) {
						maxWidth = (int)sl.getLineWidth(i);
					}
				}
				this.measuredBounds.right = (float)maxWidth;
			}
			// Moves the box to the origin so it lines up with textBounds, whose left and top are
			// 0.
			this.measuredBounds.offsetTo(0.0f, 0.0f);
			if (rectF.contains(this.measuredBounds)) {
				return -1;
			}
			return 1;
		}
	}
}
