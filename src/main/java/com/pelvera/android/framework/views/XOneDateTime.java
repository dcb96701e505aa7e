/*
 * Displays a date and/or time value taken from one property of a data object, and lets the user
 * change it through date and time picker dialogs. The value may be a Date, a GregorianCalendar or
 * a string, and it is formatted into two string buffers that feed two child text views. createView
 * stores the layout inputs and builds the children once through buildView. Later Refresh calls
 * reuse those children through rebind and notifyPropertyChanged. Picker callbacks write the chosen
 * value back to the property, and also to the owning collection item when the data object is a
 * list row. A script-callable chronometer runs ticks on its own pausable executor, which is shut
 * down when the view detaches.
 */
package com.pelvera.android.framework.views;

import app.style.FieldStyle;
import app.style.ViewStyler;

import app.ui.DataTextView;

import app.javascript.ScriptUtils;
import app.javascript.JsConversions;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.task3.PauseController;
import app.task3.PausableScheduledExecutor;
import app.task3.CallbackJob;
import app.task3.TaskEvents;

import app.util.ValueConverter;
import app.util.CalendarUtils;
import app.util.StringUtils;

import app.error.Throwables;
import app.messaging.MessageDispatcher;
import app.image.ViewLayoutHelper;
import app.list.ListItemCache;

import app.core.AppContext;
import app.core.WebViewHost;
import app.core.ChronometerTicker;
import app.core.ObjectPropertyListener;
import app.core.ChronometerHost;
import app.core.ActivityHost2;
import app.core.PropertyNamed;

import app.page.PageSource;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import lombok.SneakyThrows;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

@ScriptAllowed
@SuppressLint("SimpleDateFormat")
public final class XOneDateTime extends LinearLayout implements IXoneView,
		ObjectPropertyListener, View.OnClickListener, TimePickerDialog.OnTimeSetListener,
		DatePickerDialog.OnDateSetListener, ChronometerHost {

	/**
	 * Found by id, or created in bindDateText, the first time it is needed, then reused on every
	 * rebind. It stays null for fields whose type has no date part.
	 */
	public TextView dateText;
	public TextView timeText;

	/**
	 * Set by setExternalEnabled. resolveReadOnly reads it, and a false value makes the field
	 * read-only on the next build or rebind.
	 */
	public boolean externalEnabled = true;
	/**
	 * When true, new text views are disabled AppCompatEditText widgets wrapped in a
	 * TextInputLayout instead of plain TextViews.
	 */
	public boolean floatingTooltip;

	/**
	 * Re-read from layoutContext on every createView and Refresh. It is used as the tag on this
	 * view and on both text views.
	 */
	public String propName;

	public DataTextView labelView;

	/**
	 * Starts from the mirrored argument of createView or Refresh. resolveReadOnly can then switch
	 * it from false to true, but never from true to false.
	 */
	public boolean readOnly;
	/**
	 * Both flags are set only when findFramePage finds an edit or content frame page, and keep
	 * their previous values otherwise. isInlineEditable depends on inContentFrame.
	 */
	public boolean inEditFrame;
	public boolean inContentFrame;

	public WebViewHost viewHost;
	public IXoneObject dataObject;
	public PageSource layoutContext;

	/**
	 * Layout inputs copied from the caller and passed on unchanged to the sizing, margin and label
	 * helpers.
	 */
	public int parentWidth;
	public int parentHeight;
	public int marginLeft;
	public int marginTop;
	public int marginRight;
	public int minWidth;
	public int minHeight;
	/**
	 * Written by updateLayoutParams. buildView binds the text views before calling it, so on a
	 * first build resolvedHeight is still 0, which is not negative, and the text views get
	 * MATCH_PARENT height.
	 */
	public int resolvedWidth;
	public int resolvedHeight;
	public FieldStyle cssItem;
	public List options;

	/**
	 * Built by initFormats only when a pattern is configured. While null, setDateTimeText and
	 * onDateSet fall back to the system or Utils date formats.
	 */
	public SimpleDateFormat dateFormat;
	public SimpleDateFormat timeFormat;
	public String dateFormatPattern;
	public String timeFormatPattern;
	public String localeTag;
	public Locale locale;
	/**
	 * From the "utc" field property. When true, displayed dates get Utils.applyDefaultOffset, and
	 * times picked on date-time fields get Utils.applyTimeZoneOffset before they are stored.
	 */
	public boolean utc;
	/**
	 * Created together with chronometerExecutor in startChronometer and cleared in
	 * stopChronometer. pauseChronometer and resumeChronometer act only while both are non-null.
	 */
	public PauseController chronometerScheduler;
    public PausableScheduledExecutor chronometerExecutor;
	/**
	 * Set only after buildView finishes without throwing. Refresh uses it to choose between a full
	 * build and a rebind.
	 */
	public boolean created;

	// Reusable StringBuilders
	public final StringBuilder dateBuffer = new StringBuilder();
	/**
	 * setDate and setTime clear these buffers and then refill them, so an empty buffer means there
	 * is no value to show. The bind and notify methods copy them into the text views.
	 */
	public final StringBuilder timeBuffer = new StringBuilder();

	private AppContext getApp() {
		return (AppContext) (getContext().getApplicationContext());
	}

	private XoneBaseActivity getBaseActivity() {
		return (XoneBaseActivity) getActivity();
	}

	/**
	 * Returns null when there is no data object, no property name, a null or empty value, or a
	 * value of an unsupported type. A string is parsed with a pattern that
	 * Utils.buildDateFormatPattern derives from the string itself. A stored Calendar is returned
	 * as the same instance. The date picker uses this value to preselect its date.
	 */
	private Calendar getCalendarValue() throws ParseException {
        if (dataObject == null)
            return null;
        if (TextUtils.isEmpty(propName))
            return null;
		Object val = dataObject.get(propName);
		if (val == null) {
			return null;
		} else if (val instanceof Calendar) {
			return (Calendar) val;
		} else if (val instanceof java.util.Date) {
			Calendar vCalendar = Calendar.getInstance();
			vCalendar.setTime((java.util.Date) val);
			return vCalendar;
		} else if (val instanceof CharSequence) {
			String dateString = val.toString();
			if (TextUtils.isEmpty(dateString))
				return null;
			Calendar vCalendar = Calendar.getInstance();
			String dateFormat = Utils.buildDateFormatPattern(dateString);
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
			java.util.Date parsed = formatter.parse(dateString);
			// Turns a null parse result into an exception that carries the offending text, instead
			// of passing null to setTime.
			if (parsed == null)
				throw new NullPointerException(
						"Cannot obtain date object instance from value "
								+ dateString);
			vCalendar.setTime(parsed);
			return vCalendar;
		} else {
			return null;
		}
	}

	private TextView getEditDateText() {
		// Caches the lookup result. If the field is still null, the next call searches again, so a
		// view added later by bindDateText is still found.
		return (dateText != null) ? dateText : (dateText = (TextView) findViewById(ViewIds.dateText));
	}

	private TextView getEditTimeText() {
		return (timeText != null) ? timeText : (timeText = (TextView) findViewById(ViewIds.timeText));
	}

	/**
	 * Returns "" when there is no time view or its text is empty. onDateSet sends this value with
	 * the newly picked date so the time part is kept.
	 */
	private String getTimeSet() {
		CharSequence time = timeText != null ? timeText.getText() : null;
		return (TextUtils.isEmpty(time) ? "" : time).toString();
	}

	public XOneDateTime(Context context) {
		super(context);
	}

	/**
	 * The wrapped view fills the TextInputLayout in both directions. Its background is made
	 * transparent, and hint animation is enabled while the counter and end icon are turned off.
	 */
	public static TextInputLayout wrapWithInputLayout(TextView vText) {
		if (vText == null) {
			throw new NullPointerException("vText cannot be null");
		}
		Context context = vText.getContext();
		TextInputLayout layout = new TextInputLayout(context);
		layout.addView(vText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setHintAnimationEnabled(true);
		layout.setCounterEnabled(false);
		layout.setEndIconMode(TextInputLayout.END_ICON_NONE);
		vText.setBackgroundColor(Color.TRANSPARENT);
		return layout;
	}

	/**
	 * Reads the collection-level "scale-fontsize" setting. With no collection, or when the value
	 * cannot be turned into a boolean, the result falls back to the app's debug-mode flag. Any
	 * exception is rethrown unchecked.
	 */
	private static boolean isScaleFontSize(final IXoneObject data) {
        if (data == null)
            return false;
		AppContext app = data.getOwnerApp().getAndroidApp();
		IXoneCollection coll = data.getOwnerCollection();
		if (coll == null)
			return app.isDebugMode();
		try {
			Object value = coll.CollPropertyValue("scale-fontsize");
			return StringUtils.toBoolean(value, app.isDebugMode());
		}catch (Exception ex){
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * Runs once from createView. It detects the enclosing frame, reads format, locale, utc and
	 * label settings, fills the buffers from the current value, and creates or reuses the label,
	 * date and time views and the picker buttons. It sizes the view last and then sets its
	 * visibility.
	 */
	@SneakyThrows
	private void buildView() {
		xoneApp app = xoneApp.getInstance();

		setOrientation(LinearLayout.HORIZONTAL);
		setWeightSum(1f);
		setTag(propName);

		ViewParent vParent = findFramePage(getParent());

		if (vParent instanceof EditFramePage) {
			inEditFrame = true;
			inContentFrame = false;
		} else if (vParent instanceof ContentFramePage) {
			inEditFrame = false;
			inContentFrame = true;
		}

		// Example: type "DT" gives both a date and a time view, while type "D" gives a date view
		// only. A type starting with "T" gives a time-only view when the mask is exactly
		// "Hh#:#Mm"; with any other mask, neither text view is built.
		String vType = dataObject.FieldPropertyValue(propName, "type");
		boolean onlyTime = vType.startsWith("T")
				&& StringUtils.areEqual("Hh#:#Mm",
						dataObject.FieldPropertyValue(propName, "mask"));

		dateFormatPattern = dataObject.FieldPropertyValue(propName,
				"date-format");
		timeFormatPattern = dataObject.FieldPropertyValue(propName,
				"time-format");
		// initLocale must run before initFormats, because the formatters are created with the
		// resolved locale.
		localeTag = dataObject.FieldPropertyValue(propName, "locale");
		initLocale();
		initFormats();
		utc = StringUtils.toBoolean(
				dataObject.FieldPropertyValue(propName, "utc"), false);
		// A label is built or shown only when labelwidth is positive, with 10 as the default. A
		// value of 0 or less hides a label that already exists.
		int vLabelWidth = Utils.decodeInt(dataObject
						.FieldPropertyValue(propName, "labelwidth"), 10);

		// When isPropertyHidden returns true, the last step of this method sets the view to GONE.
		boolean visible = ViewLayoutHelper.isPropertyHidden(dataObject,
				layoutContext, propName);

		// Runs before the label and the buttons are created, because both receive readOnly.
		resolveReadOnly();

		ViewLayoutHelper.applyMargins(this, dataObject, propName,
				parentWidth, parentHeight, marginLeft, marginTop, minWidth, minHeight);

		ensureCssItem();

		floatingTooltip = StringUtils.toBoolean(
				dataObject.FieldPropertyValue(propName, "floating-tooltip"), false);

		if (labelView == null) {
			labelView = (DataTextView) findViewById(ViewIds.label);
        }

		if (vLabelWidth > 0 && labelView == null) {
			labelView = new DataTextView(getContext());
			labelView.setEmbedded(true);
			labelView.setId(ViewIds.label);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
			llp.gravity = Gravity.START
					| Gravity.CENTER_VERTICAL;
			addView(labelView, llp);
			labelView
					.createView(getContext(), app, viewHost, dataObject,
							layoutContext, false, false, false, readOnly, cssItem,
							parentWidth, parentHeight, marginLeft, marginTop,
							marginRight, options, minWidth, minHeight);
			// Clears the tag the label may have picked up, so that this view and its text views
			// are the ones tagged with propName.
			labelView.setTag(null);
		} else if (vLabelWidth > 0) {
			labelView.setVisibility(VISIBLE);
			labelView.Refresh(getContext(), app, viewHost, dataObject, layoutContext,
					readOnly, cssItem, parentWidth, parentHeight, marginLeft, marginTop,
					marginRight, options, minWidth, minHeight);
		} else if (labelView != null) {
			labelView.setVisibility(GONE);
		}

		boolean isDate = vType.startsWith("D");
		boolean isTime = onlyTime || vType.equals("DT");

		java.util.Date nDate = null;
		// Same conversions as applyValue, except that a null or unsupported value leaves the
		// buffers as they are instead of clearing them.
		Object val = dataObject.get(propName);
		if (val != null) {
			if (val instanceof java.util.Date) {
				nDate = (java.util.Date) val;
				if (onlyTime) {
					setTimeFromDate(nDate);
				} else {
					setDateTimeText(vType.equals("DT"), nDate);
				}
			} else if (val instanceof GregorianCalendar) {
				nDate = ((GregorianCalendar) val).getTime();
				if (onlyTime) {
					setTimeFromDate(nDate);
				} else {
					setDateTimeText(vType.equals("DT"), nDate);
				}
			} else if (val instanceof CharSequence) {
                CharSequence source = (CharSequence) val;
				if (!TextUtils.isEmpty(source)) {
					String dateString = source.toString();
					if (onlyTime) {
						setDate(null);
						if (StringUtils.toBoolean(
								dataObject.FieldPropertyValue(propName, "utc"),
								false)) {
                            // For a time-only utc string, the text is parsed as "HH:mm" and shown
                            // through setTimeFromDate, which applies the offset. Without utc, the
                            // raw string is shown as is.
                            java.text.DateFormat timeFormat = new SimpleDateFormat("HH:mm");
							nDate = timeFormat.parse(dateString);
							setTimeFromDate(nDate);
						} else {
							setTime(dateString);
						}
					} else {
						String dateFormat = Utils
								.buildDateFormatPattern(dateString);
                        SimpleDateFormat sf = new SimpleDateFormat(dateFormat);
						nDate = sf.parse(dateString);
						setDateTimeText(vType.equals("DT"), nDate);
					}

				}
			}
		}

		// onlyDate is true only when no time view follows. bindDateText uses it to decide whether
		// the date view takes the full weight.
		if (isDate) {
			bindDateText(propName,
					TextUtils.isEmpty(dateBuffer) ? "" : dateBuffer.toString(),
					!isTime, readOnly);
			// Picker buttons are omitted only in inline mode, which needs a content frame and
			// read-only state.
			if (!isInlineEditable()) {
				ViewLayoutHelper.createButton(this, getContext(), dataObject, this,
						propName, ViewIds.dateButton,
						Drawables.dateIcon,
						"img-date-width", "img-date-height",
						"img-date", readOnly, parentWidth,
						parentHeight, marginLeft, marginTop);
			}
			// Padding is applied only when at least one side is set in the style.
			if (!TextUtils.isEmpty(cssItem.leftPadding)
					|| !TextUtils.isEmpty(cssItem.topPadding)
					|| !TextUtils.isEmpty(cssItem.rightPadding)
					|| !TextUtils.isEmpty(cssItem.bottomPadding)) {
				ViewLayoutHelper.applyPadding(app, getContext(), dateText,
						cssItem.leftPadding,
						cssItem.topPadding, cssItem.rightPadding,
						cssItem.bottomPadding, parentWidth, parentHeight, marginLeft, marginTop);
			}
		}

		if (isTime) {
            String str = !TextUtils.isEmpty(timeBuffer) ? timeBuffer.toString() : "";
			if (isDate) { //add a space between the date and time strings
				// In inline mode the date view has weight 0 and the time view directly follows it,
				// so the leading space separates the two texts.
				if (isInlineEditable()) str = " " + str;
			}
			bindTimeText(propName, str, !isDate, readOnly);

			if (!isInlineEditable()) {
				ViewLayoutHelper.createButton(this, getContext(), dataObject, this,
					propName, ViewIds.timeButton,
					Drawables.timeIcon,
					"img-time-width", "img-time-height",
					"img-time", readOnly, parentWidth,
					parentHeight, marginLeft, marginTop);
			}

			if (!TextUtils.isEmpty(cssItem.leftPadding)
					|| !TextUtils.isEmpty(cssItem.topPadding)
					|| !TextUtils.isEmpty(cssItem.rightPadding)
					|| !TextUtils.isEmpty(cssItem.bottomPadding)) {
				ViewLayoutHelper.applyPadding(app, getContext(), timeText,
						cssItem.leftPadding,
						cssItem.topPadding, cssItem.rightPadding,
						cssItem.bottomPadding, parentWidth, parentHeight, marginLeft, marginTop);
			}
		}
		// Runs after the children exist, because the fallback width measures the text views and
		// adds the label's width.
		updateLayoutParams();
		setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	private void setDate(CharSequence value) {
		dateBuffer.setLength(0);
        if (!TextUtils.isEmpty(value)) {
            dateBuffer.append(value);
        }
	}

	private void setTime(CharSequence value) {
		timeBuffer.setLength(0);
        if (!TextUtils.isEmpty(value)) {
            timeBuffer.append(value);
        }
	}

	/**
	 * Rebinds an already built view. A hidden property makes the view GONE and returns early, so
	 * styling, text and buttons are not refreshed in that case.
	 */
	private void rebind() {
		AppContext app = xoneApp.getInstance();

		boolean visible = ViewLayoutHelper.isPropertyHidden(dataObject,
				layoutContext, propName);
		if (visible) {
			setVisibility(View.GONE);
			return;
		} else {
			setVisibility(View.VISIBLE);
		}
		resolveReadOnly();

		ensureCssItem();
		String lang = app.getLanguage();
		if (dateText != null) {
            ViewStyler.applyFieldAppearance(getContext(), this, dateText, cssItem,
					!readOnly, isScaleFontSize(dataObject), lang);
		}
		if (timeText != null) {
            ViewStyler.applyFieldAppearance(getContext(), this, timeText, cssItem,
					!readOnly, isScaleFontSize(dataObject), lang);
		}
		// Reloads both buffers from the data object and pushes them into the text views.
		notifyPropertyChanged(dataObject, propName);

		if (labelView != null) {
            labelView.Refresh(getContext(), app, viewHost, dataObject,
					layoutContext, readOnly, cssItem, parentWidth, parentHeight, marginLeft, marginTop,
					marginRight, options, minWidth, minHeight);
		}
		updateLayoutParams();
		// Button visibility and text-view enabled state both follow the readOnly value just
		// resolved.
		updateButtons();
		updateEnabledState();
	}

	/**
	 * Width and height come from the "width" and "height" field properties, with "-2" as the
	 * default. They are scaled against the parent size, then by the minWidth and minHeight
	 * percentages. Existing layout params are changed in place. Missing ones are created as
	 * RelativeLayout params under an XOneContentNormalView host, and as LinearLayout params
	 * otherwise.
	 */
	private void updateLayoutParams() {
		resolvedWidth = Utils.parseSizeScaled(getContext(),
				StringUtils.orDefault(dataObject.FieldPropertyValue(propName, "width"), "-2"),
				getApp().getVersionCode(), parentWidth, marginLeft);

		resolvedHeight = Utils.parseSizeScaled(getContext(),
				StringUtils.orDefault(dataObject.FieldPropertyValue(propName, "height"), "-2"),
				getApp().getStackSize(), parentHeight, marginTop);

		// A negative width falls back to "fieldsize" characters, with 14 as the default, measured
		// on the time view if present and otherwise on the date view. A fieldsize of 0 leaves the
		// width negative.
		if (resolvedWidth < 0) {
            int fieldSize = Utils.decodeInt(dataObject.FieldPropertyValue(propName, "fieldsize"), 14);
			if (fieldSize != 0) {
				TextView tv = (dateText == null) ? null : dateText;
				tv = (timeText == null) ? tv : timeText;
				resolvedWidth = ViewStyler.widthInPixels(tv, fieldSize);

				if (labelView != null) {
					resolvedWidth += labelView.getLayoutParams().width;
				}
			}
		}

		int calcWidth = Utils.scaleByPercent(resolvedWidth, minWidth);
		int calcHeight = Utils.scaleByPercent(resolvedHeight, minHeight);

		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null) {
			if (viewHost instanceof XOneContentNormalView) {
				lp = new RelativeLayout.LayoutParams(calcWidth, calcHeight);
			} else {
				lp = new LinearLayout.LayoutParams(calcWidth, calcHeight);
			}
		} else {
			lp.width = calcWidth;
			lp.height = calcHeight;
		}
		setLayoutParams(lp);
	}

	/**
	 * An empty pattern leaves the previous formatter in place rather than clearing it.
	 */
	public final void initFormats() {
		if (!TextUtils.isEmpty(dateFormatPattern)) {
			dateFormat = new SimpleDateFormat(dateFormatPattern, locale);
		}
		if (!TextUtils.isEmpty(timeFormatPattern)) {
			timeFormat = new SimpleDateFormat(timeFormatPattern, locale);
		}
	}

	/**
	 * Example: "es" becomes Locale("es"), and "esES" becomes language "es" with country "ES". Any
	 * other length, such as "es-ES" with 5 characters, falls back to the default locale.
	 */
	public final void initLocale() {
        if (TextUtils.isEmpty(localeTag)) {
            locale = Locale.getDefault();
            return;
        }
        int length = localeTag.length();
        if (length == 2) {
            locale = new Locale(localeTag);
            return;
        }
        if (length == 4) {
            String lang = localeTag.substring(0, 2);
            String country = localeTag.substring(2, 4);
            locale = new Locale(lang, country);
            return;
        }
        locale = Locale.getDefault();
	}

	/**
	 * Formats with the system time format for this context. The utc offset is applied to a copy,
	 * so the Date passed in is not handed to applyDefaultOffset.
	 */
	public final void setTimeFromDate(Date date) {
		if (utc) {
			date = new Date(date.getTime());
			Utils.applyDefaultOffset(date);
		}
		String text = android.text.format.DateFormat.getTimeFormat(getContext())
				.format(date);
        setTime(text);
	}

	/**
	 * Null values and empty strings clear both buffers. A value of an unsupported type leaves them
	 * unchanged. Date-time strings are parsed with a pattern derived from their own text.
	 */
	public final void applyValue(IXoneObject data, String prop, String type, boolean onlyTime) throws ParseException {
		java.util.Date nDate;
		Object val = data.get(prop);
		if (val == null) {
			setDate(null);
			setTime(null);
			return;
		}
		if (val instanceof java.util.Date) {
			nDate = (java.util.Date) val;
			if (onlyTime) {
				setTimeFromDate(nDate);
			} else {
				setDateTimeText(type.equals("DT"), nDate);
			}
			return;
		}
		if (val instanceof GregorianCalendar) {
			nDate = ((GregorianCalendar) val).getTime();
			if (onlyTime) {
				setTimeFromDate(nDate);
			} else {
				setDateTimeText(type.equals("DT"), nDate);
			}
			return;
		}
		if (val instanceof CharSequence) {
            CharSequence source = (CharSequence) val;
			String dateString = source.toString();
			if (TextUtils.isEmpty(dateString)) {
				setDate(null);
				setTime(null);
				return;
			}
			if (onlyTime) {
				if (StringUtils.toBoolean(data.FieldPropertyValue(prop, "utc"), false)) {
                    java.text.DateFormat timeFormat = new SimpleDateFormat("HH:mm");
					nDate = timeFormat.parse(dateString);
					setTimeFromDate(nDate);
				} else {
					setTime(dateString);
				}
				return;
			}
            String dateFormat = Utils.buildDateFormatPattern(dateString);
            SimpleDateFormat sf = new SimpleDateFormat(dateFormat);
			nDate = sf.parse(dateString);
			setDateTimeText(type.equals("DT"), nDate);
		}
	}

	/**
	 * Before the first build this only calls createView, with mirrored passed as read-only, and
	 * returns. Afterwards it copies the new inputs and calls rebind. A cssItem that is not a
	 * FieldStyle keeps the previous style.
	 */
	@Override
	public void Refresh(Context context, AppContext app, WebViewHost viewHost,
			IXoneObject dataObject, PageSource layoutContext, Boolean mirrored,
			PropertyNamed cssItem, int parentWidth, int parentHeight,
			int marginLeft, int marginTop, int marginRight, List options,
			int minWidth, int minHeight) {
		if (!isCreated()) {
			createView(getContext(), app, viewHost, dataObject, layoutContext,
					false, false, false, mirrored, cssItem, parentWidth,
					parentHeight, marginLeft, marginTop, marginRight, options,
					minWidth, minHeight);
			return;
		}

		this.viewHost = viewHost;
        this.dataObject = dataObject;
		this.layoutContext = layoutContext;
		this.readOnly = mirrored;
		if (cssItem instanceof FieldStyle) {
			this.cssItem = (FieldStyle) cssItem;
		}
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.marginRight = marginRight;
		this.options = options;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		// Re-reading the name lets a new layout context point this view at a different property.
		this.propName = this.layoutContext.getProperty().getName();
		rebind();
	}
	
	/**
	 * Called from runChronometerTick on the chronometer executor thread.
	 */
	@Override
	public void updateTime(Calendar fromDate, Calendar toDate, SimpleDateFormat dateFormatter, boolean reverse) {
		ChronometerTicker.startTicking(this, fromDate, toDate, dateFormatter, reverse);
	}

    /**
     * Recomputes the type flags from the data passed in, rebuilds the buffers and copies them into
     * the text views. On a background thread the text is posted through a weak reference, so the
     * pending runnable does not keep the view alive. Any failure is rethrown unchecked.
     */
    @Override
	public void notifyPropertyChanged(IXoneObject data, String prop) {
		try {
			String type = data.FieldPropertyValue(prop, "type");
            boolean isOnlyTime = type.startsWith("T") && StringUtils.areEqual("Hh#:#Mm", data.FieldPropertyValue(prop, "mask"));
            boolean isDate = type.startsWith("D");
            boolean isTime = isOnlyTime || type.equals("DT"); //datetime will be treated as time to update separately (if we needed)
			applyValue(data, prop, type, isOnlyTime);

			if (isDate) {
				dateText = getEditDateText();
				if (dateText != null) {
					final String text = TextUtils.isEmpty(dateBuffer) ? "" : dateBuffer.toString();
					if (Utils.isMainThread()) {
                        dateText.setText(text);
					} else {
						WeakReference wr = new WeakReference<>(dateText);
						dateText.post(() -> Utils.setWeakText(wr, text));
					}
				}
			}

			if (isTime) {
				timeText = getEditTimeText();
				if (timeText == null)
					return;

				String str = !TextUtils.isEmpty(timeBuffer) ? timeBuffer.toString() : "";

				// The leading space matches what buildView adds in inline mode, so refreshed text
				// keeps the same layout.
				if (isDate) {
					if (isInlineEditable()) {
						str = " " + str;
					}
				}

				if (Utils.isMainThread()) {
					timeText.setText(str);
				} else {
					WeakReference wr = new WeakReference<>(timeText);
					final String text = str;
					timeText.post(() -> Utils.setWeakText(wr, text));
				}
			}
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Stores every layout input in the fields and then builds the children. The created flag is
	 * set only after buildView returns.
	 */
	@Override
	public void createView(Context context, AppContext app, WebViewHost viewHost,
			IXoneObject dataObject, PageSource layoutContext,
			Boolean films, Boolean animation, Boolean autoScroll,
			Boolean mirrored, PropertyNamed cssItem, int parentWidth,
			int parentHeight, int marginLeft, int marginTop, int marginRight,
			List options, int minWidth, int minHeight) {
		this.viewHost = viewHost;
		this.dataObject = dataObject;
		this.layoutContext = layoutContext;
		this.readOnly = mirrored;
		if (cssItem instanceof FieldStyle) {
			this.cssItem = (FieldStyle) cssItem;
		}
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.marginRight = marginRight;
		this.options = options;
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.propName = this.layoutContext.getProperty().getName();
		buildView();
		created = true;
	}

	/**
	 * Preselects the stored date, or today when there is none. Calendar.MONTH is zero-based, which
	 * matches what DatePickerDialog expects.
	 */
	public DatePickerDialog createDatePickerDialog() throws ParseException {
		Calendar vCalendar = getCalendarValue();
        if (vCalendar == null)
            vCalendar = Calendar.getInstance();

		int highlight = XoneBaseActivity.getDatePickerTheme(dataObject, propName);

		return new DatePickerDialog(getContext(), highlight, this, vCalendar
				.get(Calendar.YEAR), vCalendar.get(Calendar.MONTH),
				vCalendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Casts the view's context without checking it, so the view must be created with an activity
	 * context of the requested type.
	 */
	@Override
	public <T extends ActivityHost2> T getActivity() {
		Context ctx = getContext();
		return (T) ctx;
	}
	
	@Override
	public ExecutorService getChronometerExecutor() {
		return chronometerExecutor;
	}

	@Override
	public PropertyNamed getCssItem() {
		return cssItem;
	}

	@Override
	public IXoneObject getDataObject() {
		return dataObject;
	}

	@Override
	public String getPropName() {
		return propName;
	}
	
	/**
	 * Returns the time view, which stays null for date-only fields.
	 */
	@Override
	public TextView getRealTextView() {
		return timeText;
	}

	/**
	 * Creates the date view if none exists. Weight example: outside inline mode a date-plus-time
	 * field splits 0.5 and 0.5. In inline mode the date view gets weight 0 and the time view gets
	 * 1. A date-only field always gets 1.
	 */
	public final void bindDateText(String prop, String valueStr, boolean onlyDate,
			boolean disabled) {
		dateText = getEditDateText();
		if (dateText == null) {
			if (floatingTooltip) {
				dateText = new AppCompatEditText(getContext());
				dateText.setEnabled(false);
			} else {
				dateText = new TextView(getContext());
			}
			dateText.setId(ViewIds.dateText);
			// resolvedHeight is 0 on the first build, because updateLayoutParams has not run yet,
			// so this yields MATCH_PARENT.
			int vHeigth = resolvedHeight >= 0
					? LayoutParams.MATCH_PARENT
					: LayoutParams.WRAP_CONTENT;
			LinearLayout.LayoutParams vLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, vHeigth);
            vLayoutParams.gravity = Gravity.START
					| Gravity.CENTER_VERTICAL;
			if (isInlineEditable()) {
				vLayoutParams.weight = onlyDate ? 1f : 0f;
			} else {
				vLayoutParams.weight = onlyDate ? 1f : 0.5f;
			}
			if (floatingTooltip) {
				addView(wrapWithInputLayout(dateText), vLayoutParams);
			} else {
				addView(dateText, vLayoutParams);
			}
		}
		dateText.setTag(prop);
		// É necessário checar se existe valor para a propriedade.
		if (TextUtils.isEmpty(valueStr)) {
			dateText.setText("");
		} else {
			dateText.setText(valueStr);
		}

        xoneApp app = xoneApp.getInstance();
		ViewStyler.applyFieldAppearance(getContext(), this, dateText, cssItem,
                !disabled, isScaleFontSize(dataObject), app.getLanguage());
	}

	/**
	 * Hour and minute are read from the displayed time text through Utils.parseTimeComponent, or
	 * taken from the current time when the text is empty. With a time-interval above 1 the minute
	 * is divided by the interval, so text "10:45" with interval 15 opens at minute 3. The dialog
	 * uses 24-hour mode.
	 */
	public TimePickerDialog createTimePickerDialog() {
		int vInterval = ValueConverter.toIntOr(dataObject.FieldPropertyValue(
				propName, "time-interval"), 1);
		int vTimeMode = ValueConverter.toIntOr(
				dataObject.FieldPropertyValue(propName, "time-mode"), 0);
		int vMinute = 0;
		int vHour = 0;

		CharSequence vText = timeText.getText();
		if (!TextUtils.isEmpty(vText)) {
			String vStrTime = vText.toString().trim();
			vHour = Utils.parseTimeComponent(vStrTime, 0);
			vMinute = Utils.parseTimeComponent(vStrTime, 1);
		} else {
			Calendar vCalendar = Calendar.getInstance();
			vHour = vCalendar.get(Calendar.HOUR_OF_DAY);
			vMinute = vCalendar.get(Calendar.MINUTE);
		}

		int highlight = XoneBaseActivity.getTimePickerTheme(vTimeMode);
		return new TimePickerDialog(getContext(),
                highlight, this, vHour, vInterval > 1 ? vMinute / vInterval
                : vMinute, true);
	}

	@Override
	public boolean isCreated() {
		return created;
	}

	/**
	 * Same creation rules as bindDateText. In inline mode the time view always gets weight 1.
	 * Otherwise it gets 1 for time-only fields and 0.5 when it shares the row with a date view.
	 */
	public final void bindTimeText(String prop, String valueStr, boolean onlyTime,
			boolean disabled) {
		timeText = getEditTimeText();
		if (timeText == null) {
			if (floatingTooltip) {
				timeText = new AppCompatEditText(getContext());
				timeText.setEnabled(false);
			} else {
				timeText = new TextView(getContext());
			}
			timeText.setId(ViewIds.timeText);
			int vHeigth = resolvedHeight >= 0
					? LayoutParams.MATCH_PARENT
					: LayoutParams.WRAP_CONTENT;
			LinearLayout.LayoutParams vLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, vHeigth);
            vLayoutParams.gravity = Gravity.START
					| Gravity.CENTER_VERTICAL;

			//if it's inline mode, ignore 'onlyTime' parameter. Otherwise set the weight.
            if (isInlineEditable())
                vLayoutParams.weight = 1f;
            else
                vLayoutParams.weight = onlyTime ? 1f : 0.5f;

			if (floatingTooltip) {
				addView(wrapWithInputLayout(timeText), vLayoutParams);
			} else {
				addView(timeText, vLayoutParams);
			}
		}
		timeText.setTag(prop);
		timeText.setText(valueStr);
		xoneApp app = xoneApp.getInstance();
        ViewStyler.applyFieldAppearance(getContext(), this, timeText, cssItem,
                !disabled, isScaleFontSize(dataObject), app.getLanguage()
				);
	}

	/**
	 * Walks up the parent chain and returns the first EditFramePage or ContentFramePage found, or
	 * null when the root is reached.
	 */
	public final ViewParent findFramePage(ViewParent parent) {
        if (parent == null)
            return null;
        if (parent instanceof EditFramePage)
            return parent;
        else if (parent instanceof ContentFramePage)
            return parent;
        else
            return findFramePage(parent.getParent());
	}

    /**
     * Job callback for the date button. doInBackground commits the text of the activity's selected
     * edit field to its field. onSuccess marks this property and date view as the selection,
     * releases pager focus and opens the date picker.
     */
    public class DateAction implements CallbackJob.Callback {

        @Override
        public void onError(Exception exception) {
            ActivityHost2 activity = (ActivityHost2) getContext();
            activity.handleError(exception);
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() throws ParseException {
            XoneBaseActivity activity = getBaseActivity();
            activity.setSelectedPropName(propName);
            activity.setSelectedView(dateText);
            XOneContentPager.releaseFocus(getRootView());
            createDatePickerDialog().show();
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            XoneBaseActivity activity = getBaseActivity();
            View view = activity.getSelectedView();

            // Only a view with the editField id is cast to EditText below. Any other selection is
            // skipped.
            if (view == null || view.getId() != ViewIds.editField) {
                return;
            }

            String str = ((EditText) view).getText().toString();
            activity.applyFieldValue(activity.getDataObject(), activity.getFieldName(), new Object[]{str}, false, false);
        }
    }

    /**
     * Dispatches on the button id. Clicks from any other view do nothing.
     */
    @Override
	public void onClick(View v) {
		int vViewId = v.getId();

        if (vViewId == ViewIds.dateButton) {
            CallbackJob job = new CallbackJob(new DateAction());
            job.runParallel();
        } else if (vViewId == ViewIds.timeButton) {
            CallbackJob job = new CallbackJob(new TimeAction());
            job.runParallel();
        }
    }

    /**
     * Same flow as DateAction for the time button. Here onError prints the error when no activity
     * is available, and onSuccess does nothing when there is no property name.
     */
    public class TimeAction implements CallbackJob.Callback {

        @Override
        public void onError(Exception exception) {
            XoneBaseActivity activity = getBaseActivity();
            if (activity != null) {
                activity.handleError(exception);
            } else {
                exception.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {
            XoneBaseActivity activity = getBaseActivity();
            if (StringUtils.isEmpty(propName)) {
                return;
            }
            activity.setSelectedPropName(propName);
            activity.setSelectedView(timeText);
            XOneContentPager.releaseFocus(getRootView());
            createTimePickerDialog().show();
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {
            XoneBaseActivity activity = getBaseActivity();
            View view = activity.getSelectedView();

            if (view == null || view.getId() != ViewIds.editField) {
                return;
            }

            String str = ((EditText) view).getText().toString();
            activity.applyFieldValue(activity.getDataObject(), activity.getFieldName(), new Object[]{str}, false, false);
        }
    }

	/**
	 * Calendar.getInstance keeps the current time of day, and set only replaces the year,
	 * zero-based month and day. The date and the current time text are sent as a pair. The date
	 * view is updated directly only when no "onchange" handler is configured. Errors are posted to
	 * the activity handler rather than thrown.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		try {
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth);
			String formatted = dateFormat != null ? dateFormat.format(c
					.getTime()) : Utils.formatCalendar(getContext(), c);
			String time = getTimeSet();
			getBaseActivity().updateObjectProperty(dataObject, propName,
					new String[] { formatted, time }, false);
			if (dataObject instanceof ListItemCache) {
				saveToCollection(((ListItemCache) dataObject), formatted, time);
			}

			if (StringUtils.isEmpty(dataObject.FieldPropertyValue(propName,
					"onchange"))) {
				dateText.setText(formatted);
			}
		} catch (Exception ex) {
			MessageDispatcher.postErrorMessage(
					getActivity().getHandler(), "", ex,
                    xoneApp.getAppData());
		}
	}

	/**
	 * Stops the chronometer first so its executor does not keep ticking for a view that is no
	 * longer attached.
	 */
	@Override
	public void onDetachedFromWindow() {
		stopChronometer();
		super.onDetachedFromWindow();
	}

	/**
	 * The picked time is rounded to the "time-interval" setting and each part is padded to two
	 * characters. A time-only field stores just that string. A date-time field combines it with
	 * the date text. With utc, the combined text is parsed, offset and stored as one formatted
	 * string; otherwise date and time are sent as two values.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		try {
			int interval = ValueConverter.toIntOr(dataObject
					.FieldPropertyValue(propName, "time-interval"), 1);

			Point vPoint = XoneBaseActivity.roundTimeToInterval(hourOfDay, minute, interval);

			StringBuilder vBuffer = new StringBuilder();
			vBuffer.append(Utils.padLeft(String.valueOf(vPoint.x), 2));
			vBuffer.append(":");
			vBuffer.append(Utils.padLeft(String.valueOf(vPoint.y), 2));

			String vTypeStr = dataObject.FieldPropertyValue(propName, "type");

			boolean onlyTime = vTypeStr.startsWith("T")
					&& StringUtils.areEqual("Hh#:#Mm",
							dataObject.FieldPropertyValue(propName, "mask"));

			if (onlyTime) {
				getBaseActivity().updateObjectProperty(dataObject,
						propName, new String[] { vBuffer.toString() }, false);
				if (dataObject instanceof ListItemCache) {
					saveToCollection(((ListItemCache) dataObject), vBuffer.toString());
				}
			} else {
				CharSequence dateStr = dateText.getText();
				if (utc) {
					java.util.Date dt = Utils.parseLocalDate(getContext(), String.format(
                            "%s %s", dateStr, vBuffer));
					Utils.applyTimeZoneOffset(dt);
					dateStr = Utils.formatDate(getContext(), dt);
					getBaseActivity().updateObjectProperty(dataObject,
							propName, new String[] { dateStr.toString() }, false);
				} else {
					getBaseActivity().updateObjectProperty(dataObject,
							propName,
							new String[] { dateStr.toString(),
							vBuffer.toString() }, false);
				}
				if (dataObject instanceof ListItemCache) {
					saveToCollection(((ListItemCache) dataObject),
							dateStr.toString(), vBuffer.toString());
				}
			}

			if (StringUtils.isEmpty(dataObject.FieldPropertyValue(propName,
					"onchange"))) {
				timeText.setText(vBuffer.toString());
			}

		} catch (Exception ex) {
			MessageDispatcher.postErrorMessage(
					getActivity().getHandler(), "", ex,
                    xoneApp.getAppData());
		}
	}

	/**
	 * Writes the same values to the item at this row's index in the owning collection. Nothing
	 * happens when the row has no object or the object has no collection.
	 */
	public final void saveToCollection(final ListItemCache coll, String... values) {
		final IXoneObject nObject = coll.getXoneObject();

		if (nObject != null) {
			final IXoneCollection collection = nObject.getOwnerCollection();
			if (collection != null) {

				IXoneObject targetObject = collection.get(coll.getIndex());
				getBaseActivity().updateObjectProperty(targetObject, propName,
						values, false);
			}
		}
	}

	/**
	 * Has an effect only after startChronometer and before stopChronometer.
	 */
	@ScriptAllowed
	@Keep
	public void pauseChronometer() {
        if (chronometerExecutor != null && chronometerScheduler != null)
            chronometerScheduler.pause();
	}

    /**
     * True only inside a content frame while read-only. In this mode no picker buttons are created
     * and the time text gets a leading space.
     */
    public final boolean isInlineEditable(){
        return inContentFrame && readOnly;
    }

	@ScriptAllowed
	@Keep
	public void resumeChronometer() {
        if (chronometerExecutor != null && chronometerScheduler != null)
            chronometerScheduler.resume();
	}

	/**
	 * Runs on the chronometer executor and forwards the start date, end date, formatter and
	 * direction to updateTime.
	 */
	public final void runChronometerTick(final Calendar fromDate, final Calendar toDate,
			SimpleDateFormat dateFormatter, boolean reverse) {
		updateTime(fromDate, toDate, dateFormatter, reverse);
	}

	@Override
	public void setExternalEnabled(boolean state) {
		externalEnabled = state;
	}

	/**
	 * Takes zero or one options object. fromDate defaults to today at midnight, toDate to null,
	 * dateFormat to "mm:ss" and reverse to false. An executor that is still running is reused, and
	 * a missing or shut-down one is replaced by a new minimum-priority "ChronometerThread". Each
	 * call submits one more tick task.
	 */
	@ScriptAllowed
	@Keep
	public void startChronometer(final Object... args) {
		Utils.checkArgRange("StartChronometer", args, 0, 1);
		NativeObject options = (NativeObject) Utils.getArgOrNull(args, 0, null); 
		if(options == null) {
			options = new NativeObject();
		}

		final Scriptable js_fromDate = (Scriptable) ScriptUtils.getRawOr(options, "fromDate", null);
		final Scriptable js_toDate = (Scriptable) ScriptUtils.getRawOr(options, "toDate", null);
		final String dateFmt = (String) ScriptUtils.getRawOr(options, "dateFormat", "mm:ss");
		final boolean reverse = ScriptUtils.getBoolean(options, "reverse", false);
		
		final Calendar fromDate;
		if (js_fromDate != null) {
			fromDate = JsConversions.toCalendar(js_fromDate);
		} else {
			fromDate = Calendar.getInstance();
			CalendarUtils.clearTimeOfDay(fromDate);
		}
		
		final Calendar toDate = js_toDate != null ? JsConversions.toCalendar(js_toDate)
					: null;
		
		
		// An explicitly empty format is rejected before any executor is created.
		if (TextUtils.isEmpty(dateFmt))
			throw new IllegalArgumentException("StartChronometer"+"(): Empty date format");

		final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFmt);

        if (chronometerExecutor == null || chronometerExecutor.isShutdown()) {
            chronometerScheduler = new PauseController().setPriority(Thread.MIN_PRIORITY).setThreadName("ChronometerThread");
            chronometerExecutor = new PausableScheduledExecutor(chronometerScheduler);
        }

        chronometerExecutor.submit(() -> runChronometerTick(fromDate, toDate, dateFormatter, reverse));
	}

    /**
     * Shuts the executor down immediately and clears both references, so the next startChronometer
     * builds a new pair. Exceptions during shutdown are printed, not rethrown.
     */
    @ScriptAllowed
    @Keep
    public void stopChronometer() {
        if(chronometerExecutor != null) {
            try {
                chronometerExecutor.shutdownNow();
            } catch(Exception e) {
				e.printStackTrace();
            }
            chronometerExecutor = null;
        }
        
        if (chronometerScheduler != null) {
            chronometerScheduler = null;
        }
    }

    /**
     * Buttons are looked up by id and hidden while read-only, so a field locked after the build
     * loses its picker buttons on the next rebind.
     */
    public final void updateButtons() {
        ImageButton dateButton = (ImageButton) findViewById(ViewIds.dateButton);
        ImageButton timeButton = (ImageButton) findViewById(ViewIds.timeButton);
        int visibility = readOnly ? View.GONE : View.VISIBLE;
        if (dateButton != null) dateButton.setVisibility(visibility);
        if (timeButton != null) timeButton.setVisibility(visibility);
    }

    /**
     * For ScriptObject data, an existing style only gets its evaluated attributes re-applied, and
     * a missing style is never created. For other data, a missing style is created. A new style
     * also replaces the existing one whenever the app reports it is destroyed.
     */
    public final void ensureCssItem() {
        if (dataObject instanceof app.core.ScriptObject) {
            if (cssItem != null) {
                ViewStyler.applyEvaluatedAttributes(dataObject, cssItem, propName);
            }
        } else {
            if (!getApp().isDestroyed()) {
                if (cssItem != null) {
                    ViewStyler.applyEvaluatedAttributes(dataObject, cssItem, propName);
                } else {
                    cssItem = new FieldStyle(dataObject, layoutContext.getProperty(), 1);
                }
            } else {
                cssItem = new FieldStyle(dataObject, layoutContext.getProperty(), 1);
            }
        }
    }

    /**
     * Can only switch readOnly from false to true. Example: with mirrored false and
     * externalEnabled true, a locked property still ends up read-only.
     */
    public final void resolveReadOnly() {
        if (!readOnly) {
            readOnly = !externalEnabled;
        }
        if (!readOnly) {
            readOnly = ViewLayoutHelper.isPropertyLocked(dataObject, layoutContext, propName);
        }
    }

    /**
     * Keeps the enabled state of both text views in line with readOnly, skipping any view that
     * does not exist.
     */
    public final void updateEnabledState() {
        TextView date = getEditDateText();
        TextView time = getEditTimeText();
        if (date != null) date.setEnabled(!readOnly);
        if (time != null) time.setEnabled(!readOnly);
    }

    /**
     * Always fills the date buffer. The time buffer is filled only when showTime is true and
     * cleared otherwise. The utc offset is applied to a copy before either string is formatted, so
     * both parts show the same shifted instant.
     */
    public final void setDateTimeText(boolean showTime, Date value) {
        if (utc) {
            value = new Date(value.getTime());
            Utils.applyDefaultOffset(value);
        }
        String formatted = dateFormat != null ? dateFormat.format(value)
                : Utils.formatDate(getContext(), value);
        setDate(formatted);

        if (!showTime) {
            setTime(null);
            return;
        }
        formatted = timeFormat != null ? timeFormat.format(value)
                : android.text.format.DateFormat.getTimeFormat(getContext()).format(value);
        setTime(formatted);
    }
}
