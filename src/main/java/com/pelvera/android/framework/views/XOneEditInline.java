/*
 * Shows one field of a data object inline as a horizontal row: an optional label, a text view, and
 * an image button created through the layout helper. `createView` stores the binding parameters
 * and calls `buildView`. `Refresh` stores them again and either builds, if nothing has been built
 * yet, or runs `refreshView`, which re-reads the text, size, enabled state, visibility and styles.
 * Child views are looked up by fixed ids before being created, so a repeated build reuses them.
 * The methods marked ScriptAllowed change the text view from script calls, and they post the
 * change to the UI thread when needed.
 */
package com.pelvera.android.framework.views;

import app.ui.DataTextView;

import app.style.FieldStyle;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import app.core.WebViewHost;
import app.core.ScriptObject;
import app.core.ObjectPropertyListener;
import app.core.AppContext;
import app.core.PropertyNamed;
import app.page.PageSource;
import app.error.Throwables;
import app.image.ViewLayoutHelper;
import app.style.ViewStyler;

@ScriptAllowed
public final class XOneEditInline extends LinearLayout implements IXoneView, ObjectPropertyListener 
{
	/**
	 * Created in `buildView` only when labelwidth is above zero, so it can stay null. Other code
	 * either checks it first or calls `setViewEnabled`, which tolerates null.
	 */
	public DataTextView labelView;
	public ImageButton comboButton;
	public IXoneObject dataObject;
	
	public PageSource propertyContext;
	public WebViewHost clickListener;
	public String propName;
	public FieldStyle cssStyle;
	/**
	 * Set at the end of `buildView`. `Refresh` reads it to choose between a full build and
	 * `refreshView`.
	 */
	public boolean created;

	/**
	 * `buildView` and `updateEnabledState` only ever turn this from false to true. Only
	 * `createView` and `Refresh` can reset it from their disableControl argument.
	 */
	public boolean disabled;
	public boolean allowEdit;
	public boolean allowSelect;
	public boolean allowFocus;

	public int widthMin;
	public int heightMin;
	public int widthMax;
	public int heightMax;
	public int extraFlags;
	public List items;
	
	/**
	 * Computed by `updateLayoutSize` from the field's width and height attributes. `buildView`
	 * subtracts the label and button widths from it to size the text view.
	 */
	public int computedWidth;
	public int computedHeight;

	public int widthFlags;
	public int heightFlags;
	
	public TextView textView;
	/**
	 * Running sum of the label width and the button width. It is only ever added to, and it is
	 * subtracted from `computedWidth` when the text view's width is set.
	 */
	public int totalWidth;
	/**
	 * Defaults to true. A false value set through `setExternalEnabled` forces `disabled` at the
	 * next build or enabled-state update.
	 */
	public boolean externalEnabled = true;
	public boolean autoLink;
	public Integer linkColor;
	public boolean clickAnywhere;
	public boolean floatingTooltip;
	
	public XOneEditInline(Context context)
	{
		super(context);
	}

	private void refreshVisibility()
	{
		// Reads the hidden rule for the property on every call, so the visibility follows the
		// current object state.
		this.setVisibility(ViewLayoutHelper.isPropertyHidden(dataObject, propertyContext, propName) ? GONE : VISIBLE);
	}

	/**
	 * Null-tolerant, because `labelView` may never have been created.
	 */
	public static void setViewEnabled(View v, boolean enabled)
	{
		if(v == null) return;
		
		v.setEnabled(enabled);
	}

	private AppContext getApp()
	{
		return xoneApp.getInstance();
	}

	private void buildView() 
	{
		setId(ViewIds.editInlineContainer);
		
		// `propName` must be read before any `FieldPropertyValue` call below, because every
		// attribute lookup is keyed by it.
		propName = propertyContext.getProperty().getName();
		
		// The container carries the property name as its tag. The label's tag is cleared further
		// down, so that only this container carries it.
		this.setTag(propName);
		
		String type = dataObject.FieldPropertyValue(propName, "type");
		// A result above zero decides whether a label is created or shown. Zero or less hides any
		// existing label.
		int labelWidth = Utils.decodeInt(dataObject.FieldPropertyValue(propName, "labelwidth"), 10);

		autoLink = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "autolink"), false);
		linkColor = getLinkColor("link-color");
		clickAnywhere = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "click-anywhere"), false);
		floatingTooltip = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "floating-tooltip"), false);

		// Each step runs only while the control is still enabled. For example, with disableControl
		// false and externalEnabled false, disabled becomes true and the lock check is skipped.
		if (!disabled) disabled = !externalEnabled;
		if (!disabled) disabled = ViewLayoutHelper.isPropertyLocked(dataObject, propertyContext, propName);
		
		ViewLayoutHelper.applyMargins(this, dataObject, propName, widthMin, heightMin, widthMax, heightMax, widthFlags, heightFlags);
		
		// Script-backed objects get no `FieldStyle` built here, so `cssStyle` stays whatever
		// `createView` or `Refresh` passed in.
		if(!(dataObject instanceof ScriptObject))
		{
			// When the app reports itself destroyed, the style is always rebuilt from the
			// property. Otherwise an existing style is only re-evaluated in place.
			if(getApp().isDestroyed())
			{
				cssStyle = new FieldStyle (dataObject, propertyContext.getProperty(), 1);
			}
			else
			{
				if(cssStyle != null)
				{
					ViewStyler.applyEvaluatedAttributes(dataObject, cssStyle, propName);
				}
				else
				{
					cssStyle = new FieldStyle (dataObject, propertyContext.getProperty(), 1);
				}
			}
		}

		// Looking the label up by id first keeps a second `buildView` from adding a duplicate
		// label.
		labelView = (DataTextView) findView(ViewIds.editInlineLabel);
		if(labelWidth > 0 && labelView == null)
		{
			labelView = new DataTextView(getContext());
			labelView.setEmbedded(true);
			labelView.setId(ViewIds.editInlineLabel);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			
			this.addView(labelView, layoutParams);

			labelView.createView(getContext(), getApp(), clickListener, dataObject, propertyContext, allowEdit, allowSelect, allowFocus, disabled, cssStyle, widthMin, heightMin, widthMax, heightMax, extraFlags, items, widthFlags, heightFlags);
			// Clears whatever tag the label's own `createView` set, so that only this container
			// holds `propName` as its tag.
			labelView.setTag(null);
			
			// A fixed width in the layout params is preferred over the measured width. With
			// WRAP_CONTENT before the first layout, both are zero or negative and nothing is
			// added.
			if(labelView.getLayoutParams().width > 0)
			{
				totalWidth += labelView.getLayoutParams().width;
			}				
			else if(labelView.getWidth() > 0)
			{
				totalWidth += labelView.getWidth();
			}
			
			labelView.setPadding(0,0,0,0);
		}
		else if(labelWidth > 0)
		{
			labelView.setVisibility(VISIBLE);
			labelView.Refresh(getContext(), getApp(), clickListener, dataObject, propertyContext, disabled, cssStyle, widthMin, heightMin, widthMax, heightMax, extraFlags, items, widthFlags, heightFlags);

			if(labelView.getLayoutParams().width > 0)
			{
				totalWidth += labelView.getLayoutParams().width;
			}				
			else if(labelView.getWidth() > 0)
			{
				totalWidth += labelView.getWidth();
			}
		}
		else if(labelView != null)
		{
			labelView.setVisibility(GONE);
		}
		
		// Runs before `fillText` because `fillText` uses `computedHeight` to choose between
		// MATCH_PARENT and WRAP_CONTENT for the text view's height.
		updateLayoutSize();
		fillText(type, computedHeight);
		
		// The button is reused by id on a rebuild. It is created through the layout helper only
		// when it is absent.
		comboButton = (ImageButton)findView(ViewIds.editInlineButton);
		
		if(comboButton == null)
		{
			comboButton = ViewLayoutHelper.createButton(this,
					getContext(), dataObject, clickListener, propName, ViewIds.editInlineButton, Drawables.spinnerButton,
					"img-width", "img-height", "img-spinner",
					disabled,
					widthMin, heightMin, widthMax, heightMax);
		}
		
		// While the control is disabled, taps on the container are ignored.
		setOnClickListener(disabled ? null : clickListener);
		
		totalWidth += comboButton.getLayoutParams().width;
		
		refreshChildren();
		
		// For example, a `computedWidth` of 300 with a 100-pixel label and a 48-pixel button gives
		// the text view a width of 300 - 148 = 152.
		if(computedWidth > 0)
		{
			textView.setWidth(computedWidth - totalWidth);
		}
		
		// Padding goes to the text view, not the container, and only when at least one side is set
		// in the style.
		if (!TextUtils.isEmpty(cssStyle.leftPadding)  || !TextUtils.isEmpty(cssStyle.topPadding)   ||
			!TextUtils.isEmpty(cssStyle.rightPadding) || !TextUtils.isEmpty(cssStyle.bottomPadding))
		{
			ViewLayoutHelper.applyPadding(getApp(), getContext(), textView, cssStyle.leftPadding, cssStyle.topPadding, cssStyle.rightPadding, cssStyle.bottomPadding, 
					widthMin, heightMin, widthMax, heightMax);
		}
		
		// Despite its name, this holds true when the property is hidden. The block below therefore
		// runs only for a shown field and applies the percent-scaled size to the container.
		boolean visible = ViewLayoutHelper.isPropertyHidden(dataObject, propertyContext, propName);
		
		refreshVisibility();
		
		if(!visible)
		{
			ViewGroup.LayoutParams lp = getLayoutParams();
			
			if(lp == null)
			{
				lp = new LinearLayout.LayoutParams(Utils.scaleByPercent(computedWidth, widthFlags), Utils.scaleByPercent(computedHeight, heightFlags));
			}
			else
			{
				lp.width = Utils.scaleByPercent(computedWidth, widthFlags);
				lp.height = Utils.scaleByPercent(computedHeight, heightFlags);
			}
			
			setLayoutParams(lp);
		}

		created = true;
	}

	private View findView(int id)
	{
		return findViewById(id);
	}

	/**
	 * An empty attribute gives null, which means no link colour. Any exception is rethrown
	 * unchecked through `Throwables.propagate`.
	 */
	private Integer getLinkColor(String attrName)
    {
    	try
    	{
	    	String cssLinkColor = dataObject.FieldPropertyValue(propName, attrName);
	    	
	    	if(TextUtils.isEmpty(cssLinkColor)) return null;
	    	
	    	return StringUtils.parseColorNullable(cssLinkColor, null);
    	}
    	catch(Exception e)
    	{
    		throw Throwables.propagate(e);
    	}
    }

	/**
	 * A null object gives false. An object with no owning collection follows the app's debug mode.
	 * Otherwise the collection's scale-fontsize attribute decides, with debug mode as the
	 * fallback.
	 */
	private static boolean isScaleFontSize(IXoneObject dataObject) 
	{
		if (dataObject == null) return false;

		AppContext app = dataObject.getOwnerApp().getAndroidApp();
		IXoneCollection oColl = dataObject.getOwnerCollection();

		if(oColl == null)
		{
			return app.isDebugMode();
		}

		return StringUtils.parseBoolean(oColl.CollPropertyValue("scale-fontsize"), app.isDebugMode());
	}
	
	private void setPasswordMode()
	{
		textView.setTransformationMethod(new PasswordTransformationMethod());
	}

	private void setTextColorValue(int colorValue)
	{
		textView.setTextColor(colorValue);
	}

	/**
	 * The text is re-read first so that the later size and style steps act on the current content.
	 * `applyLayoutHeight`, called inside `updateLayoutSize`, needs `textView`, which already
	 * exists on this path.
	 */
	private void refreshView()
	{
		notifyPropertyChanged(dataObject, propName);

		updateLayoutSize();
		updateEnabledState();
		refreshVisibility();
		refreshChildren();
	}

	/**
	 * `comboButton` must already exist, so this is only reached after `buildView`, through
	 * `refreshView`.
	 */
	private void updateEnabledState()
	{
		if (!disabled) disabled = !externalEnabled;
		if (!disabled) disabled = ViewLayoutHelper.isPropertyLocked(dataObject, propertyContext, propName);
		
		if (!disabled)
		{
			// The button and the container get the same listener while enabled. While disabled,
			// the button is hidden and the container stops handling taps.
			comboButton.setOnClickListener(clickListener);
			comboButton.setVisibility(VISIBLE);
			
			setOnClickListener(clickListener);
		}
		else
		{
			comboButton.setVisibility(GONE);
			setOnClickListener(null);
		}

		// The floating tooltip input keeps its enabled state
		if(!(textView instanceof TextInputEditText))
		{
			setViewEnabled(textView, !disabled);
		}

		setViewEnabled(labelView, !disabled);
	}
	
	private void updateLayoutSize()
    {
        AppContext app = getApp();
        int defPaddingX = app.getVersionCode();
        int defPaddingY = app.getStackSize();

        // "-2" matches the value of `ViewGroup.LayoutParams.WRAP_CONTENT`. An empty width or
        // height attribute therefore falls back to wrapping.
        String elementWidth = StringUtils.emptyToDefault(dataObject.FieldPropertyValue(propName, "width"), "-2");
        String elementHeight = StringUtils.emptyToDefault(dataObject.FieldPropertyValue(propName, "height"), "-2");

        Context context = getContext();
        // `parseSizeScaled` turns the attribute into pixels within the given min and max bounds.
        // `scaleByPercent` then applies the width or height flags when the layout params are
        // filled in.
        computedWidth = Utils.parseSizeScaled(context, elementWidth, defPaddingX, widthMin, widthMax);
        computedHeight = Utils.parseSizeScaled(context, elementHeight, defPaddingY, heightMin, heightMax);
		ViewGroup.LayoutParams lp = getLayoutParams();
		
		if(lp == null)
		{
			lp = new LinearLayout.LayoutParams(Utils.scaleByPercent(computedWidth, widthFlags), Utils.scaleByPercent(computedHeight, heightFlags));
		}
		else
		{
			lp.width = Utils.scaleByPercent(computedWidth, widthFlags);
			lp.height = Utils.scaleByPercent(computedHeight, heightFlags);
		}
		
    	// The label height is posted, and the text view's height mode is updated, before the
    	// container's params are reapplied.
    	applyHeight();
    	applyLayoutHeight();

		setLayoutParams(lp);
    }

// Use this when invoking setText on non-ui thread
	public final void setTextOnView(final TextView view, final CharSequence text)
	{
		// A null text is shown as an empty string. Off the UI thread, the update is posted to this
		// view's queue and reaches the target only through a weak reference.
		if (view == null) return;
		final CharSequence t = (text == null) ? "" : text;

		if (Utils.isUiThread())
			view.setText(t);
		else
		{
			final WeakReference<TextView> textReference = new WeakReference<>(view);
			post(() -> Utils.setWeakText(textReference, t));
		}
	}
	
	
	/**
	 * allowEdit, allowSelect and allowFocus are left as createView set them. Props replace
	 * cssStyle only when they are an FieldStyle.
	 */
	@Override
	public void Refresh(Context context, AppContext app, WebViewHost clickListener, IXoneObject data, PageSource propertyContext, Boolean disableControl, PropertyNamed props, int WidthMin, int heightMin, int widthMax, int heightMax, int extraFlags, List items, int widthFlags, int heightFlags)
	{
		this.clickListener = clickListener;
		this.dataObject = data;
		this.propertyContext = propertyContext;
		// Unlike `buildView`, this assigns `disabled` directly, so a control that was forced
		// disabled earlier can become enabled again on refresh.
		this.disabled = disableControl;

		if(props instanceof FieldStyle) cssStyle = (FieldStyle)props;
		
		this.widthMin = WidthMin;
		this.heightMin = heightMin;
		this.widthMax = widthMax;
		this.heightMax = heightMax;
		this.extraFlags = extraFlags;
		this.items = items;
		this.widthFlags = widthFlags;
		this.heightFlags = heightFlags;

		// Re-read before branching so that `refreshView`'s `notifyPropertyChanged` and the
		// attribute lookups use the new property.
		propName = propertyContext.getProperty().getName();

		if(!isCreated()) 
		{ 
			buildView(); 
		}
		else
		{
			refreshView();
		}
	}

	@Override
	public void notifyPropertyChanged(IXoneObject sender, String PropName)
	{
		try
		{
			String type = sender.FieldPropertyValue(PropName, "type");

			// THTML values are rendered through `Html.fromHtml`. `fillText` shows the raw markup,
			// and the first pass through here replaces it with the rendered form.
			if (type.equals("THTML"))
			{
				String strValue = sender.GetRawStringField(PropName);
				setTextOnView(textView, Html.fromHtml(strValue));
			}
			else if (type.startsWith("N"))
			{
				String tempDispStr;
				if ("N".equals(type)) tempDispStr = sender.GetRawStringField(PropName);
				else
				{
					try
					{
						// The digits after "N" set both the minimum and maximum fraction digits.
						// For example, "N2" with a value of 3.5 gives "3.50", grouped for the
						// default locale. A type such as "NX" fails to parse and falls back to the
						// raw string.
						int fractionDigits = Integer.parseInt(type.substring(1));
						DecimalFormat numFormatter = (DecimalFormat) NumberFormat.getInstance();
						numFormatter.setMinimumFractionDigits(fractionDigits);
						numFormatter.setMaximumFractionDigits(fractionDigits);
						tempDispStr = numFormatter.format(sender.get(PropName));
					}
					catch (Exception e)
					{
						tempDispStr = sender.GetRawStringField(PropName);
					}
				}

				setTextOnView(textView, tempDispStr);
			}
			else
			{
				String strValue = sender.GetRawStringField(PropName);
				setTextOnView(textView, strValue);
			}
		}
		catch(Exception e)
		{
			// Every failure, including a missing type attribute, is rethrown unchecked.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Unlike `Refresh`, this sets `allowEdit`, `allowSelect` and `allowFocus`, and it always calls
	 * `buildView` without checking `created`.
	 */
	@Override
	public void createView(Context context, AppContext app,
			WebViewHost clickListener, IXoneObject pBinding, PageSource propertyContext,
			Boolean pAllowEdit, Boolean pAllowSelect, Boolean pAllowFocus, 
			Boolean disableControl, PropertyNamed props, int WidthMin, int heightMin, int widthMax, int heightMax, int extraFlags, List items, int widthFlags, int heightFlags)
	{
		this.clickListener = clickListener;
		this.dataObject = pBinding;
		this.propertyContext = propertyContext;
		this.allowEdit = pAllowEdit;
		this.allowSelect = pAllowSelect;
		this.allowFocus = pAllowFocus;
		this.disabled = disableControl;
		
		if(props instanceof FieldStyle) cssStyle = (FieldStyle)props;
		
		this.widthMin = WidthMin;
		this.heightMin = heightMin;
		this.widthMax = widthMax;
		this.heightMax = heightMax;
		this.extraFlags = extraFlags;
		this.items = items;
		this.widthFlags = widthFlags;
		this.heightFlags = heightFlags;

		buildView();
	}

	public ImageButton getComboButton()
	{
		return comboButton;
	}
	
	public TextView getComboText()
	{
		return textView;
	}

	@Override
	public PropertyNamed getCssItem()
	{
		return cssStyle;
	}

	@Override
	public IXoneObject getDataObject()
	{
		return dataObject;
	}
	
	@ScriptAllowed
	public String getInputType(Object... args)
	{
		// A password transformation takes precedence over the input type reported by the text
		// view.
		if(textView.getTransformationMethod() instanceof PasswordTransformationMethod) return "password";
		
		return ViewStyler.inputTypeName(textView.getInputType());
	}
	
	@Override
	public String getPropName() 
	{
		return propName;
	}

	@Override
	public boolean isCreated() 
	{
		return created;
	}

	/**
	 * Computes the display string with the same type rules as `notifyPropertyChanged`. It then
	 * creates the text view if it is absent, sets the text, and applies the field style.
	 */
	public final void fillText(String type, int Height)
	{
        String tempDispStr;
		
		if (type.equals("THTML"))
		{
			tempDispStr = dataObject.GetRawStringField(propName);
		}
		else if (type.startsWith("N"))
		{
			if ("N".equals(type)) tempDispStr = dataObject.GetRawStringField(propName);
			else
			{
				try 
				{
					int fractionDigits = Integer.parseInt(type.substring(1));
					DecimalFormat numFormatter = (DecimalFormat)NumberFormat.getInstance();
					numFormatter.setMinimumFractionDigits(fractionDigits);
					numFormatter.setMaximumFractionDigits(fractionDigits);
					tempDispStr = numFormatter.format(dataObject.get(propName));
				} 
				catch(Exception e)
				{
					tempDispStr = dataObject.GetRawStringField(propName);
				}
			}
		}
		else
		{
			tempDispStr = dataObject.GetRawStringField(propName);
		}

		textView = (TextView)findView(ViewIds.editInlineText);
		
		if(textView == null)
		{
			TextInputLayout tvLayout = null;

			// In floating-tooltip mode, a `TextInputEditText` is wrapped in a disabled
			// `TextInputLayout`. The layout, not the text view, is what gets added to this row.
			if (floatingTooltip)
			{
				textView = new TextInputEditText(getContext());
				tvLayout = new TextInputLayout(getContext());

				tvLayout.addView(textView);
				tvLayout.setEnabled(false);
			}
			else
			{
				textView = new TextView(getContext());
			}

			textView.setPadding(0,0,0,0);
			textView.setId(ViewIds.editInlineText);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Height >= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
			
			layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			// A weight of 1 lets the text view take the space left between the label and the
			// button.
			layoutParams.weight = 1f;
			
			textView.setEnabled(false);
			
			// The text view is focusable unless the click listener is an `XOneContentNormalView`.
			if(clickListener instanceof XOneContentNormalView)
			{
				textView.setFocusableInTouchMode(false);
				textView.setFocusable(false);
			}
			else
			{
				textView.setFocusableInTouchMode(true);
				textView.setFocusable(true);
			}

			// Auto-link and link colour are applied only when the text view is first created, not
			// on a later rebuild.
			if (autoLink)
			{
				textView.setAutoLinkMask(Linkify.ALL);
			}

			if (linkColor != null)
			{
				textView.setLinkTextColor(linkColor);
			}

			if (tvLayout != null)
			{
				this.addView(tvLayout, layoutParams);
			}
			else
			{
				this.addView(textView, layoutParams);
			}
		}

		// Null and empty values both show as an empty string.
		if(TextUtils.isEmpty(tempDispStr))
		{
			textView.setText("");
		}
		else
		{
			textView.setText(tempDispStr);
		}

		ViewStyler.applyFieldStyle(getContext(), this, textView, cssStyle, !disabled, isScaleFontSize(dataObject), getApp().getLanguage());
	}

	public boolean isClickAnywhere()
	{
		return this.clickAnywhere;
	}

	/**
	 * Only reached by being posted from `applyHeight`, which first checks that `labelView` is
	 * non-null.
	 */
	public final void updateLabelHeight()
	{
		labelView.setHeight(computedHeight);
	}

	public final void setHintText(String hint)
	{
		textView.setHint(hint);
	}

	public final void clearPasswordMode()
	{
		textView.setTransformationMethod(null);
	}

	@Override
	public void setExternalEnabled(boolean enabled)
	{
		this.externalEnabled = enabled;
	}

	@ScriptAllowed
    public void setHint(final Object... args)
    {
		// Exactly one argument is required. A missing value becomes an empty hint, which is
		// applied on the text view's queue.
		Utils.checkArgumentCount("SetHint", args, 1);

		final String hint = StringUtils.getStringArgument(args, 0, "");
        textView.post(() -> setHintText(hint));
    }

	@ScriptAllowed
	public void setInputType(final Object... args)
	{
		Utils.checkArgumentCount("SetInputType", args, 1);

		String inputType = StringUtils.getStringArgument(args, 0, "");
		// An empty name does nothing. A plain `TextView`, which is what you get without
		// floating-tooltip mode, is not an `EditText`, so it is also left unchanged.
		if(TextUtils.isEmpty(inputType)) return;
		if (!(textView instanceof EditText)) return;

		EditText editText = (EditText)textView;

		if(TextUtils.equals(inputType, "password"))
		{
			textView.post(() -> setPasswordMode());
		}
		else
		{
			// Clearing the password mode is posted before the name is checked, so an unrecognised
			// name still removes the masking and then throws.
			textView.post(() -> clearPasswordMode());
			
			final Integer inputId = ViewStyler.inputTypeFromName(inputType);
			if(inputId == null) throw new IllegalArgumentException("SetInputType(): Input type " + inputType + " not recognized");
			
			// The current text length is taken now so that the selection can be placed at the end
			// after the input type changes.
			final int length = Utils.getTextOrDefault(editText, "").length();

			textView.post(() -> XoneBaseActivity.setInputTypeAndSelection(editText, inputId, length));
		}
	}

	@ScriptAllowed
	public void setText(Object... args)
	{
		// Zero or one argument is allowed. With none, the text becomes null.
		Utils.checkArgumentCountRange("SetText", args, 0, 1);

		final String text = StringUtils.toStringOrDefault(Utils.getArgNonNull(args, 0, null), null);
		if(textView == null) return;

		if (Utils.isUiThread())
			textView.setText(text);
		else
		{
			final WeakReference<TextView> textReference = new WeakReference<>(textView);
			textView.post(() -> Utils.setWeakText(textReference, text));
		}
	}
	
	@ScriptAllowed
	public void setTextForecolor(Object... args)
	{
		Utils.checkArgumentCount("SetTextForecolor", args, 1);
		
		Object obj = Utils.getArgNonNull(args, 0, null);
		if(obj == null) throw new IllegalArgumentException("SetTextForecolor" + "(): Color value cannot be null");
		
		int colorValue;
		
		// Strings go through `Color.parseColor`, which throws for an unknown format. Numbers are
		// used directly as ARGB ints. Validation happens before the null check on the text view,
		// so bad input throws even when no text view exists.
		if(obj instanceof CharSequence)
		{
			colorValue = Color.parseColor(obj.toString());
		}
		else if(obj instanceof Number)
		{
			Number num = (Number)obj;
			
			colorValue = num.intValue();
		}
		else
		{
			throw new IllegalArgumentException("SetTextForecolor" + "(): Unknown argument of type " + obj.getClass().getSimpleName());
		}

		if(textView == null) return;

		if (Utils.isUiThread())
			textView.setTextColor(colorValue);
		else
			textView.post(() -> setTextColorValue(colorValue));
	}

	public final void applyHeight()
	{
		// Runs only for a positive `computedHeight` and an existing label. Size codes such as -2
		// never resize the label.
		if (0 < computedHeight && labelView != null)
		{
			labelView.post(this::updateLabelHeight);
		}
	}

	public final void applyLayoutHeight()
	{
		if (textView != null)
		{
			ViewGroup.LayoutParams currentParams = textView.getLayoutParams();
			int expectedHeight = (computedHeight >= 0) ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;

			// The params are written only when they are missing or the height mode differs, so an
			// unchanged height causes no new layout request.
			if (currentParams == null)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, expectedHeight);
				textView.setLayoutParams(params);
			}
			else if (currentParams.height != expectedHeight)
			{
				currentParams.height = expectedHeight;
				textView.setLayoutParams(currentParams);
			}
		}
	}

	public final void refreshChildren()
	{
		// Script-backed objects are styled with the script's context through
		// `applyTextFieldStyle`. Other objects use `applyFieldStyle`, as `fillText` does.
		if (dataObject instanceof ScriptObject)
		{
			ViewStyler.applyTextFieldStyle(getContext(), textView, cssStyle, ((ScriptObject) dataObject).getContext(), !disabled, false, getApp().isLoaded(), isScaleFontSize(dataObject));
		}
		else
		{
			ViewStyler.applyFieldStyle(getContext(), this, textView, cssStyle, !disabled, isScaleFontSize(dataObject), getApp().getLanguage());
		}

		// The label is refreshed with the same binding, style and bounds as this view, so the two
		// stay consistent.
		if (labelView != null)
			labelView.Refresh(getContext(), getApp(), this.clickListener, dataObject, propertyContext, disabled, cssStyle, widthMin, heightMin, widthMax, heightMax, extraFlags, items, widthFlags, heightFlags);
	}
}
