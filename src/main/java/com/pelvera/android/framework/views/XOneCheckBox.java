/*
 * Hosts one data-bound check control (check box, switch, toggle or radio button) plus an optional
 * text label in a horizontal layout, and keeps the button in step with a property of an
 * IXoneObject. createView and the first Refresh call run initialize, which builds the button from
 * the "check-type" property, sets size, images, tint colours, label and listeners. Later Refresh
 * calls run refreshLayout, and notifyPropertyChanged pushes new data values into the button.
 * Checks made by the user go to the container's onCheckedChanged, after radio-group rules that
 * search the view tree for other controls with the same "radio-group" name. Script methods marked
 * ScriptAllowed change the state from any thread by posting to the UI thread.
 */
package com.pelvera.android.framework.views;

import app.core.AppContext;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.error.ColorStateListBuilder;
import app.error.Throwables;
import androidx.core.widget.CompoundButtonCompat;
import app.image.ViewLayoutHelper;
import app.page.PageSource;
import app.resources.ThemeUtils;
import app.style.CheckBoxStyle;
import app.style.ViewStyler;
import app.ui.DataTextView;

import gridpage.ContentPager;

import app.util.LocalizationUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Data-bound check control shown as a check box, switch, toggle or radio button,
 * with an optional label.
 */
@ScriptAllowed
public final class XOneCheckBox extends LinearLayout 
	implements
		IXoneView,
		ObjectPropertyListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Set at the end of initialize; Refresh uses it to choose between a full initialize and
	 * refreshLayout.
	 */
	public boolean created;

	/**
	 * Written by setExternalEnabled and only read in updateDisabledState, so a change takes effect
	 * on the next initialize or refreshLayout.
	 */
	public boolean externallyEnabled = true;
	public CompoundButton checkButton;
	public DataTextView labelView;

	/**
	 * Style passed in by the caller; initialize uses it as cssItem only when it is a
	 * CheckBoxStyle, otherwise it builds a new one.
	 */
	public PropertyNamed cssSource;
	// Style cssItem
	public CheckBoxStyle cssItem;
	public PageSource pageInfo;
	public IXoneObject dataObject;
	public String propName;

	/**
	 * Once true, it stays true until createView or Refresh overwrites it, because
	 * updateDisabledState can only turn it on.
	 */
	public boolean disabled;
	public int parentWidth;
	public int parentHeight;
	public int maxWidth;
	public int maxHeight;

	public boolean designMode;
	public boolean inline;

	/**
	 * Pixel size computed from the "width"/"height" properties; it is also the reference size for
	 * "img-width"/"img-height" in updateImages.
	 */
	public int resolvedWidth;
	public int resolvedHeight;

	public String thumbColor;
	public String trackColor;
	public String thumbColorChecked;
	public String trackColorChecked;
	/**
	 * Name of the radio group; an empty value means the control acts as an independent check.
	 */
	public String radioGroup;
	public boolean globalRadioGroup;
	/**
	 * When false, the last checked member of a group cannot be unchecked: onCheckedChanged checks
	 * it again.
	 */
	public boolean allowRadioGroupUncheck;
	/**
	 * The four image paths last applied; updateImages compares against them to skip reloading
	 * drawables that have not changed.
	 */
	public String checkedImage;
	public String uncheckedImage;
	public String checkedDisabledImage;
	public String uncheckedDisabledImage;
	public Boolean accessibilityEnabled;
	public String accessibilityText;
	public boolean labelOnRight;

	public WebViewHost container;
	public int marginWidth;
	public int marginHeight;
	public int position;
	public List items;

	public XOneCheckBox(Context context) {
		super(context);
	}

	/**
	 * Walks up the parent chain and returns the first ContentFramePage or the view whose id is
	 * android.R.id.content, or null if the top is reached without either; this bounds the search
	 * for non-global radio groups.
	 */
	public static View findContentFrame(ViewParent vp) {
		if (vp != null) {
			if (vp instanceof ContentFramePage)
				return ((ContentFramePage) vp);
			if (vp instanceof View) {
				View oView = (View) vp;
				if (oView.getId() == android.R.id.content)
					return (oView);
			}
			return (findContentFrame(vp.getParent()));
		}

		return (null);
	}

	private boolean getBoolPropertyOrDefault(String propName, boolean defaultValue) {
		String strValue = getProperty(propName);
		return StringUtils.parseBooleanOr(strValue, defaultValue);
	}

	private String getProperty(String propName) {
		return getPropertyOrDefault(propName, "");
	}

	/**
	 * Reads a field property of this control's data property. It returns the default when there is
	 * no data object, when either name is empty or when the lookup throws, and the looked-up value
	 * goes through defaultIfEmpty with the same default.
	 */
	private String getPropertyOrDefault(String propName, String defaultValue) {
		try {
			if (dataObject != null && !TextUtils.isEmpty(this.propName) && !TextUtils.isEmpty(propName))
				return  StringUtils.defaultIfEmpty(dataObject.FieldPropertyValue(this.propName, propName), defaultValue);
		} catch (Exception ignored) {
		}

		return (defaultValue);
	}

	/**
	 * Follows activity, current fragment, its tag, the fragment found by that tag and its view;
	 * any missing link gives false, and the result is true only when this control sits somewhere
	 * inside that fragment view.
	 */
	public final boolean isInActiveFragment(XoneBaseActivity oCt) {
		if (oCt == null)
			return (false);

		FragmentManager fMgr = oCt.getSupportFragmentManager();
		Fragment oTopFragment = oCt.getCurrentFragment();
		if (oTopFragment == null)
			return (false);

		String tagName = oTopFragment.getTag();
		if (TextUtils.isEmpty(tagName))
			return (false);

		Fragment currentFragment = fMgr.findFragmentByTag(tagName);
		if (currentFragment == null)
			return (false);

		View oFragmentView = currentFragment.getView();
		if (oFragmentView == null)
			return (false);

		if (oFragmentView instanceof ViewGroup)
			return (containsThis((ViewGroup) oFragmentView));

		return (false);
	}

	public boolean isChecked() {
		return (checkButton.isChecked());
	}

	/**
	 * Controls in slider, pager and grid containers, and in a normal content view whose list
	 * adapter is not reversed, count as display-only; initialize and refreshLabel then leave them
	 * without listeners.
	 */
	public final boolean isInReadOnlyContainer() {
		if (container instanceof XOneContentNormalView)
			return !((XOneContentNormalView) container).listAdapter.isReversed();
		if (container instanceof XOneContentSlider)
			return true;
		if (container instanceof ContentPager)
			return true;
		if (container instanceof XOneGridView)
			return true;

		return (false);
	}

	/**
	 * The label is shown unless "labelwidth" decodes to exactly 0; a missing or unparsable value
	 * falls back to -2, so for example "abc" still gives a label.
	 */
	public final boolean hasLabel() {
		int intVal = getIntProperty("labelwidth", -2);
		return !(intVal == 0);
	}

	public final void setCheckedSafe(boolean value) {
		checkButton.setChecked(value);
	}

	public final void setCheckedOnUi(boolean value) {
		checkButton.setChecked(value);
	}

	public final void applyTextColor(int rgbValue) {
		labelView.setTextColor(rgbValue);
	}

	/**
	 * Must run after createView or Refresh has stored the data object and page info, because every
	 * property lookup below needs dataObject and propName.
	 */
	private void initialize() {
		setOrientation(HORIZONTAL);
		WebViewHost pContainer = container;
		AppContext oApp = xoneApp.getInstance();
		// propName is set before any getProperty call, since getPropertyOrDefault returns the
		// default while it is empty.
		propName = pageInfo.getElement().getName();
		setTag(propName);

		String strValue = getProperty("accessibility-enabled");
		if (!TextUtils.isEmpty(strValue))
			if ((accessibilityEnabled = StringUtils.parseBooleanOr(strValue, false)))
				accessibilityText = ThemeUtils.resolveAccessibilityLabel(dataObject, propName);

		// The button must exist before the images, value and tint steps below touch it.
		createCheckButton();
						
		// Captures disabled and the "locked" property before updateDisabledState, so a lock that
		// only comes from externallyEnabled or the page lock does not affect listener wiring.
		boolean locked = disabled | getBoolProperty("locked");
		
		updateDisabledState();

		boolean isInvisible = ViewLayoutHelper.isPropertyHidden(dataObject, pageInfo, propName);
		ViewLayoutHelper.applyMargins(this, dataObject, propName, parentWidth, parentHeight, maxWidth, maxHeight, marginWidth, marginHeight);

		// While the application reports itself destroyed, the passed style is ignored and a fresh
		// one is built from the page element.
		if (oApp.isDestroyed())
			cssItem = new CheckBoxStyle(dataObject, pageInfo.getElement(), 1);
		else {
			if (cssSource instanceof CheckBoxStyle) 
				cssItem = (CheckBoxStyle) cssSource;

			if (cssItem != null)
				ViewStyler.applyEvaluatedAttributes(dataObject, cssItem, propName);
			else
				cssItem = new CheckBoxStyle(dataObject, pageInfo.getElement(), 1);
		}

		Context context = getContext();
		int versionCode = oApp.getVersionCode();
		int stackSize = oApp.getStackSize();

		String width = getPropertyOrDefault("width", "-2");
		String height	 =  getPropertyOrDefault("height", "-2");
		resolvedWidth = Utils.parseSizeScaled(context, width, versionCode, parentWidth, maxWidth);
		resolvedHeight = Utils.parseSizeScaled(context, height, stackSize, parentHeight, maxHeight);

		thumbColor = getProperty("thumb-color");
		trackColor = getProperty("track-color");

		// Checked colours default to the unchecked ones, so with only "thumb-color" set both
		// states use the same thumb colour.
		thumbColorChecked = getPropertyOrDefault("thumb-color-checked", thumbColor);
		trackColorChecked = getPropertyOrDefault("track-color-checked", trackColor);
		radioGroup = getProperty("radio-group");
		globalRadioGroup = getBoolPropertyOrDefault("global-radio-group", false);
		allowRadioGroupUncheck = getBoolProperty("allow-radio-group-uncheck");

		boolean rippleEffect = getBoolPropertyOrDefault("ripple-effect", true);

		updateImages(true);

		// The listener is removed while the stored value is applied, so setting the initial state
		// does not report a user change to the container.
		checkButton.setOnCheckedChangeListener(null);
		// A ToggleButton was just forced unchecked in createCheckButton, so by default it always
		// receives the value; other types skip it when the state already matches.
		boolean forceInitValue = getBoolPropertyOrDefault("force-init-value", checkButton instanceof ToggleButton);
		applyValue(dataObject, propName, forceInitValue);

		// The listener is attached only when there is a container to notify and the control is not
		// locked.
		if (!(pContainer == null || locked)) 
			checkButton.setOnCheckedChangeListener(this);

		// Reuses a label already present as a child; a new one is created only if the label is
		// wanted and none exists.
		labelView = findViewById(ViewIds.LABEL);

		boolean hasLabel = hasLabel();
		if (hasLabel && labelView == null) {
			labelView = new DataTextView(getContext());
			labelView.setEmbedded(true);
			labelView.setId(ViewIds.LABEL);
			
			LinearLayout.LayoutParams lParams =  
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

			String align = getProperty("align");
			// With align "right" the label is inserted at index 0, ahead of the check button that
			// createCheckButton already added.
			if ("right".equals(align))
				addView(labelView, 0, lParams);
			else
				addView(labelView, lParams);

	        labelView.createView(getContext(), oApp, pContainer, dataObject, pageInfo, designMode, inline, labelOnRight, disabled, cssItem, parentWidth, parentHeight, maxWidth, maxHeight, position, items, marginWidth, marginHeight);
	        labelView.setTag(null);
			if (!locked) 
				labelView.setOnClickListener(this);
		} 
		else {
			if (hasLabel) {
				labelView.setVisibility(VISIBLE);
				labelView.Refresh(getContext(), oApp, pContainer, dataObject, pageInfo, disabled, cssItem, parentWidth, parentHeight, maxWidth, maxHeight, position, items, marginWidth, marginHeight);
			}
			else if (labelView != null)
				labelView.setVisibility(GONE);
		}

		if (Boolean.TRUE.equals(accessibilityEnabled)) 
			ThemeUtils.setAccessibility(labelView, Boolean.FALSE, null);
		
		// A hidden control becomes GONE and keeps its old layout parameters; a visible one gets
		// the resolved size scaled by the margin percentages.
		if (isInvisible)
			setVisibility(View.GONE);
		else {
			setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams oLayoutParams = getLayoutParams();
			if (oLayoutParams == null)
				oLayoutParams = new LayoutParams(Utils.scaleByPercent(resolvedWidth, marginWidth), Utils.scaleByPercent(resolvedHeight, marginHeight));
			else {
				oLayoutParams.width = Utils.scaleByPercent(resolvedWidth, marginWidth);
				oLayoutParams.height = Utils.scaleByPercent(resolvedHeight, marginHeight);
			}
			setLayoutParams(oLayoutParams);
		}

		// Display-only containers lose focusability and both listeners here.
		if (isInReadOnlyContainer()) {
			checkButton.setFocusable(false);
			checkButton.setFocusableInTouchMode(false);
			checkButton.setEnabled(false);
			checkButton.setOnCheckedChangeListener(null);
			if (labelView != null)
				labelView.setOnClickListener(null);
		}

		applyTintColors();
		updateEnabledState();

		// "ripple-effect" defaults to true; false removes the button background.
		if (!rippleEffect)
			checkButton.setBackground(null);

		created = true;
	}

	/**
	 * Only switches are tinted here. Color.parseColor throws IllegalArgumentException for text it
	 * cannot parse, such as "red1", and that exception leaves this method.
	 */
	public final void applyTintColors() {
		if (checkButton instanceof SwitchMaterial) {
			SwitchMaterial switchButton = (SwitchMaterial) checkButton;
			if (!TextUtils.isEmpty(thumbColor)) {
				int unchecked = Color.parseColor(thumbColor);
				int checked = Color.parseColor(thumbColorChecked);
				switchButton.setThumbTintList(new ColorStateListBuilder().addUnchecked(unchecked).addChecked(checked).build());
			}
			if (!TextUtils.isEmpty(trackColor)) {
				int unchecked = Color.parseColor(trackColor);
				int checked = Color.parseColor(trackColorChecked);
				switchButton.setTrackTintList(new ColorStateListBuilder().addUnchecked(unchecked).addChecked(checked).build());
			}
		}
	}

	/**
	 * Resolves the image name into a path using the application's version name and language,
	 * localizes that path, then loads it at the requested pixel size.
	 */
	public final Drawable loadDrawable(String loaderValue, int width, int height) {
		xoneApp application = xoneApp.getInstance();
		String appDirectory = application.getVersionName();
		String language = application.getLanguage();
		boolean isUserResource = application.isOnline();

		Context context = getContext();
		String drawablePath = Utils.resolveResourcePath(application, appDirectory, language, loaderValue, false, 2);
		drawablePath = LocalizationUtils.localizeFilePath(context, drawablePath, isUserResource);

		return application.loadIcon(context, drawablePath, 0, width, height);
	}

	/**
	 * On the first call the cached fields are null while getProperty returns "", and
	 * TextUtils.equals(null, "") is false, so the first call always passes the early return.
	 */
	public final void updateImages(boolean onInitialize) {
		String loaderChecked = getProperty("img-checked");
		String loaderUnchecked = getProperty("img-unchecked");
		String loaderCheckedDisabled = getProperty("img-checked-disabled");
		String loaderUncheckedDisabled = getProperty("img-unchecked-disabled");

		if (TextUtils.equals(checkedImage, loaderChecked) &&
				TextUtils.equals(uncheckedImage, loaderUnchecked) &&
				TextUtils.equals(checkedDisabledImage, loaderCheckedDisabled) &&
				TextUtils.equals(uncheckedDisabledImage, loaderUncheckedDisabled))
			return;

		checkedImage = loaderChecked;
		uncheckedImage = loaderUnchecked;
		checkedDisabledImage = loaderCheckedDisabled;
		uncheckedDisabledImage = loaderUncheckedDisabled;

		// Both the checked and unchecked images are required; if either is empty, the button keeps
		// its default drawable and only its text is cleared.
		if (TextUtils.isEmpty(loaderChecked) || TextUtils.isEmpty(uncheckedImage)) {
			checkButton.setText(null);
			return;
		}

		AppContext application = xoneApp.getInstance();
		int versionCode = application.getVersionCode();
		int stackSize = application.getStackSize();

		Context context = getContext();
		int width = Utils.parseSizeScaled(context, getProperty("img-width"), versionCode, resolvedWidth, maxWidth);
		// The image size is resolved against the control's own resolved size instead of the
		// parent's size.
		int height = Utils.parseSizeScaled(context, getProperty("img-height"), stackSize, resolvedHeight, maxHeight);

		Drawable checked = loadDrawable(checkedImage, width, height);
		Drawable unchecked = loadDrawable(uncheckedImage, width, height);

		// If either enabled image fails to load, no state drawable is set and the default button
		// stays.
		if (!(checked == null || unchecked == null)) {
			StateListDrawable stateDrawable = new StateListDrawable();

			stateDrawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_enabled}, checked);
			stateDrawable.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_enabled}, unchecked);

			Drawable checkedDisabled = loadDrawable(checkedDisabledImage, width, height);
			Drawable uncheckedDisabled = loadDrawable(uncheckedDisabledImage, width, height);
			// When either disabled image is missing, the disabled states reuse the enabled images,
			// so disabled and enabled look the same.
			if (checkedDisabled == null || uncheckedDisabled == null) {
				stateDrawable.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_enabled}, checked);
				stateDrawable.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_enabled}, unchecked);
			}
			else {
				stateDrawable.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_enabled}, checkedDisabled);
				stateDrawable.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_enabled}, uncheckedDisabled);
			}

			checkButton.setButtonDrawable(stateDrawable);

			// Only on initialize, the left padding becomes the button's current width plus 10
			// pixels.
			if (onInitialize)
				checkButton.setPadding(checkButton.getWidth() + 10, checkButton.getPaddingTop(), checkButton.getPaddingRight(), checkButton.getPaddingBottom());
		}

		checkButton.setText(null);
	}

	/**
	 * Picks the normal or disabled colour pair from the current disabled flag; when neither colour
	 * of that pair is set, the builder stays empty and the existing tint is left as it is.
	 */
	public final void updateCheckColors() {
		String checkedColor = getProperty("check-color-checked");
		String uncheckedColor = getProperty("check-color-unchecked");
		String checkedColorDisabled = getProperty("check-color-checked-disabled");
		String uncheckedColorDisabled = getProperty("check-color-unchecked-disabled");

		ColorStateListBuilder builder = new ColorStateListBuilder();
		if (!disabled) {
			if (!TextUtils.isEmpty(checkedColor))
				builder.addChecked(checkedColor);
			if (!TextUtils.isEmpty(uncheckedColor))
				builder.addUnchecked(uncheckedColor);
		}
		else {
			if (!TextUtils.isEmpty(checkedColorDisabled))
				builder.addChecked(checkedColorDisabled);
			if (!TextUtils.isEmpty(uncheckedColorDisabled))
				builder.addUnchecked(uncheckedColorDisabled);
		}

		if (builder.isEmpty())
			return;

		CompoundButtonCompat.setButtonTintList(checkButton, builder.build());
	}

	/**
	 * Refreshes the label with the current state; outside display-only containers, a click on the
	 * label toggles the button only while the control is enabled.
	 */
	public final void refreshLabel() {
		if (labelView == null)
			return;

		Context context = getContext();
		xoneApp application = xoneApp.getInstance(); 
		labelView.Refresh(context, application, container, dataObject, pageInfo, disabled, cssItem, parentWidth, parentHeight, maxWidth, maxHeight, position, items, marginWidth, marginHeight);
		if (!isInReadOnlyContainer()) {
			if (!disabled)
				labelView.setOnClickListener(this);
			else
				labelView.setOnClickListener(null);
		}
	}

	/**
	 * Reads the property from the given object rather than the stored fields. It returns early
	 * when the button already shows the value and no change is forced, posts to the button off the
	 * main thread, and rethrows any failure through Throwables.propagate.
	 */
	public final void applyValue(IXoneObject dataObject, String propName, boolean forceValueChange) {
		try {
			boolean value = ValueConverter.toBoolean(dataObject.get(propName));
			if (checkButton == null) {
				Utils.logLine("XOneAndroidFramework", "XoneCheckBox: Error, cannot find checkbox view");
				return;
			}

			// Here checked means "already matches", not the checked state itself.
			boolean checked = checkButton.isChecked() == value;
			if (checked && !forceValueChange)
				return;

			if (Utils.isMainThread())
				checkButton.setChecked(value);
			else
				checkButton.post(() -> setCheckedSafe(value));
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Stores the new context values. designMode, inline and labelOnRight are only set by
	 * createView and are kept. The first call builds the view and later calls only refresh it;
	 * isDisabled is unboxed, so it cannot be null.
	 */
	@Override
	public void Refresh(
			Context context,
			AppContext application,
			WebViewHost parentView, 
			IXoneObject dataObject,
			PageSource pageInfo,
			Boolean isDisabled,
			PropertyNamed sourceCell,
			int parentWidth,
			int parentHeight,
			int maxWidth,
			int maxHeight,
			int position,
			List items,
			int marginWidth,
			int marginHeight) {
		this.container = parentView;
		this.dataObject = dataObject;
		this.pageInfo = pageInfo;
		this.disabled = isDisabled;
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.cssSource = sourceCell;
		this.marginWidth = marginWidth;
		this.marginHeight = marginHeight;
		this.position = position;
		this.items = items;
		this.propName = pageInfo.getElement().getName();

		if (!isCreated())
			initialize();
		else
			refreshLayout();
	}

	/**
	 * The property name that changed selects what is read from the data object; the button then
	 * shows that property's value as a boolean.
	 */
	@Override
	public void notifyPropertyChanged(IXoneObject dataObject, String propName) {
		applyValue(dataObject, propName, false);
	}

	/**
	 * Stores every argument and always runs initialize, even when the control was already created.
	 */
	@Override
	public void createView(
			Context context, 
			AppContext application,
			WebViewHost parentView, 
			IXoneObject dataObject,
			PageSource pageInfo,
			Boolean isDesignMode,
			Boolean inline,
			Boolean labelOnRight,
			Boolean disabled,
			PropertyNamed cssItem,
			int parentWidth,
			int parentHeight,
			int maxWidth, 
			int maxHeight, 
			int position,
			List items,
			int marginWidth,
			int marginHeight) {
		
		this.container = parentView;
		this.dataObject = dataObject;
		this.pageInfo = pageInfo;
		this.disabled = disabled;
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.cssSource = cssItem;
		this.designMode = isDesignMode;
		this.inline = inline;
		this.labelOnRight = labelOnRight;
		this.marginWidth = marginWidth;
		this.marginHeight = marginHeight;
		this.position = position;
		this.items = items;

		initialize();
	}

	/**
	 * Applied after the read-only handling in initialize and after updateDisabledState in
	 * refreshLayout, so it uses the final disabled flag.
	 */
	public final void updateEnabledState() {
		if (checkButton != null) {
			checkButton.setEnabled(!disabled);
			checkButton.setClickable(!disabled);
		}

		if (labelView != null) {
			labelView.setEnabled(!disabled);
			labelView.setClickable(!disabled);
		}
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

	@Override
	public boolean isCreated() {
		return created;
	}

	/**
	 * Order matters: the disabled flag is resolved before the enabled state, label listeners and
	 * check colours read it, and the data value is applied last without forcing.
	 */
	public final void refreshLayout() {
		updateLayout();
		updateDisabledState();
		updateEnabledState();
		updateVisibility();
		refreshLabel();
		updateCheckColors();
		updateImages(false);
		notifyPropertyChanged(dataObject, propName);
	}

	/**
	 * Can only set disabled, never clear it: for example, externallyEnabled false, or a locked
	 * property on the page, turns an enabled control into a disabled one.
	 */
	public final void updateDisabledState() {
		if (!disabled)
			disabled = !externallyEnabled;
		if (!disabled)
			disabled = ViewLayoutHelper.isPropertyLocked(dataObject, pageInfo, propName);
	}

	private void updateLayout() {
		AppContext oApp = xoneApp.getInstance();
		resolvedWidth = Utils.parseSizeScaled(getContext(), getPropertyOrDefault("width", "-2"), oApp.getVersionCode(), parentWidth, maxWidth);
		resolvedHeight = Utils.parseSizeScaled(getContext(), getPropertyOrDefault("height", "-2"), oApp.getStackSize(), parentHeight, maxHeight);

		ViewGroup.LayoutParams oLayoutParams = getLayoutParams();
		if (oLayoutParams == null)
			oLayoutParams = new LayoutParams(Utils.scaleByPercent(resolvedWidth, marginWidth), Utils.scaleByPercent(resolvedHeight, marginHeight));
		else {
			oLayoutParams.width = Utils.scaleByPercent(resolvedWidth, marginWidth);
			oLayoutParams.height = Utils.scaleByPercent(resolvedHeight, marginHeight);
		}
		setLayoutParams(oLayoutParams);
	}

	private void updateVisibility() {
		if (ViewLayoutHelper.isPropertyHidden(dataObject, pageInfo, propName))
			setVisibility(GONE);
		else
			setVisibility(VISIBLE);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T getActivity() {
		Context context = getContext();
		return (T) context;
	}

	/**
	 * New buttons use a light device-default theme over the view's context, so their look does not
	 * follow the activity theme.
	 */
	private Context getNewThemedContext() {
		Context baseContext = getContext();
		return new ContextThemeWrapper(baseContext, android.R.style.Theme_DeviceDefault_Light);
	}
	
	public final boolean getBoolProperty(String propName) {
		return getBoolPropertyOrDefault(propName, false);
	}

	/**
	 * Integer.decode accepts forms such as "-2", "10" or "0x10"; any other text, such as "10px",
	 * returns the default.
	 */
	public final int getIntProperty(String propName, int defaultValue) {
		String strValue = getPropertyOrDefault(propName, String.valueOf(defaultValue));
		try {
			return Integer.decode(strValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Maps a null group to "" so compareTo in getGroupMembers never sees null.
	 */
	private String getRadioGroup() {
		if (radioGroup == null)
			radioGroup = "";
		return radioGroup;
	}

	/**
	 * Depth-first search of the subtree; it does not descend into a found XOneCheckBox, so a
	 * control's own children are never listed.
	 */
	public final List collectCheckBoxes(ViewGroup parent) {
		List checkBoxes = new ArrayList();
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = parent.getChildAt(i);
			if (child instanceof XOneCheckBox)
				checkBoxes.add((XOneCheckBox) child);
			else if (child instanceof ViewGroup)
				checkBoxes.addAll(collectCheckBoxes((ViewGroup) child));
		}

		return (checkBoxes);
	}

	/**
	 * Follows the same lookup chain as isInActiveFragment and returns an empty list wherever that
	 * chain breaks.
	 */
	public final List collectFragmentCheckBoxes(XoneBaseActivity oCt) {
		if (oCt == null)
			return (new ArrayList<XOneCheckBox>());

		FragmentManager fMgr = oCt.getSupportFragmentManager();
		Fragment oTopFragment = oCt.getCurrentFragment();
		if (oTopFragment == null)
			return (new ArrayList<XOneCheckBox>());

		String tagName = oTopFragment.getTag();
		if (TextUtils.isEmpty(tagName))
			return (new ArrayList<XOneCheckBox>());

		Fragment currentFragment = fMgr.findFragmentByTag(tagName);
		if (currentFragment == null)
			return (new ArrayList<XOneCheckBox>());

		View oFragmentView = currentFragment.getView();
		if (oFragmentView == null)
			return (new ArrayList<XOneCheckBox>());

		if (oFragmentView instanceof ViewGroup)
			return (collectCheckBoxes((ViewGroup) oFragmentView));

		return (new ArrayList<XOneCheckBox>());
	}

	/**
	 * A check unchecks every other member of the group. An uncheck that would leave the group
	 * empty, when allowRadioGroupUncheck is false, checks this button again and skips the
	 * container. That re-check calls this listener again with true, which then notifies the
	 * container.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			if (!TextUtils.isEmpty(radioGroup)) {
				List groupMembers = getGroupMembers(radioGroup);
				for(Object oObj : groupMembers) {
					XOneCheckBox check = (XOneCheckBox) oObj;
					if (check == this)
						continue;

					// Each other member's own listener handles the uncheck; since this button is
					// already checked, those members find a checked member and pass the change to
					// their container.
					check.checkButton.setChecked(false);
				}
			}
		}
		else {
			if (!TextUtils.isEmpty(radioGroup) && !allowRadioGroupUncheck) {
				boolean groupHasChecked = false;
				List groupMembers = getGroupMembers(radioGroup);
				for(Object oObj : groupMembers) {
					XOneCheckBox check = (XOneCheckBox) oObj;
					if (check == this)
						continue;

					if (check.isChecked()) {
						groupHasChecked = true;
						break;
					}
				}

				if (!groupHasChecked) {
					buttonView.setChecked(true);
					return;
				}
			}
		}

		container.onCheckedChanged(buttonView, isChecked);
	}

	/**
	 * Only label clicks are handled here; the toggle runs through onCheckedChanged like a direct
	 * tap.
	 */
	@Override
	public void onClick(View view) {
		if (view == labelView) 
			checkButton.setChecked(!checkButton.isChecked());
	}

	/**
	 * The search scope is the activity content view for global groups, otherwise the nearest
	 * content frame above this control. A current fragment that contains this control replaces
	 * that scope, and a null root gives an empty list.
	 */
	public final List getGroupMembers(String groupName) {
		XoneBaseActivity oCt = getActivity();
		View oRootView = getRootView(globalRadioGroup);
		if (oRootView == null)
			return (new ArrayList<XOneCheckBox>());

		List allItems;
		if (isInActiveFragment(oCt))
			allItems = collectFragmentCheckBoxes(oCt);
		else 
			allItems = collectCheckBoxes((ViewGroup) oRootView);

		List groupMembers = new ArrayList();
		for(Object oObj : allItems) {
			XOneCheckBox check = (XOneCheckBox) oObj;
			if (check.getRadioGroup().compareTo(groupName) != 0) 
				continue;

			groupMembers.add(check);
		}

		return groupMembers;
	}

	/**
	 * Recursive depth-first check for this view anywhere under the given group.
	 */
	public final boolean containsThis(ViewGroup viewGroup) {
		int viewCount = viewGroup.getChildCount();
		for (int i = 0; i < viewCount; ++i) {
			View oView = viewGroup.getChildAt(i);
			if (this == oView)
				return (true);

			if (!(oView instanceof ViewGroup)) 
				continue;

			if (containsThis((ViewGroup) oView))
				return (true);
		}

		return (false);
	}

	public final View getRootView(boolean globalRadioGroup) {
		if (globalRadioGroup)
			return ((XoneBaseActivity) getActivity()).findViewById(android.R.id.content);

		ViewParent oParent = getParent();
		return (findContentFrame(oParent));
	}

	/**
	 * Reuses a button already in the layout; otherwise the type comes from "check-type": "switch",
	 * "radio" or "toggle", and any other value, including empty, gives a check box.
	 */
	public final void createCheckButton() {
		checkButton = findViewById(ViewIds.CHECK_BUTTON);
		if (checkButton != null)
			return;

		String checkType = getProperty("check-type");
		Context context = getNewThemedContext();

		switch(checkType) {
			case "switch":
				checkButton = new SwitchMaterial(context);
				break;
    	
			case "radio":
				checkButton = new MaterialRadioButton(context);
				break;
    	
			case "toggle":
				checkButton = new ToggleButton(context);

				String bStates = getProperty("check-on");
				String cStates = getProperty("check-off");
				if (!TextUtils.isEmpty(bStates))
					((ToggleButton)checkButton).setTextOn(bStates);
				if (!TextUtils.isEmpty(cStates))
					((ToggleButton)checkButton).setTextOff(cStates);
        		
				// A toggle starts unchecked; initialize then applies the stored value because
				// forceInitValue defaults to true for toggles.
				checkButton.setChecked(false);
				break;
    	
			default:
				checkButton = new MaterialCheckBox(context);
				break;
		}

		checkButton.setId(ViewIds.CHECK_BUTTON);

		LinearLayout.LayoutParams lParams =  
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		// Weight 1 lets a toggle stretch over the free width of the row.
		if ("toggle".equals(checkType))
			lParams.weight = 1;

		// Colours are applied before the button is added; they use the disabled flag from
		// createView because updateDisabledState has not run yet.
		updateCheckColors();
		addView(checkButton, lParams);
		ThemeUtils.setAccessibility(checkButton, accessibilityEnabled, accessibilityText);
	}

	@Override
	public void setExternalEnabled(boolean enabled) {
		externallyEnabled = enabled;
	}

	/**
	 * Script entry point: exactly one Boolean argument is required, and other types, such as the
	 * string "true", are rejected.
	 */
	@Keep
	@ScriptAllowed
	public void setChecked(Object... params) {
		Utils.checkArgCount("SetChecked", params, 1);
		Object arg = Utils.getArgOr(params, 0, null);
		if (!(arg instanceof Boolean))
			throw new IllegalArgumentException("SetChecked" + "(): Invalid argument");

		boolean value = StringUtils.toBooleanOr(arg, false);
		if (Utils.isMainThread())
			checkButton.setChecked(value);
		else
			post(() -> setCheckedOnUi(value));
	}

	/**
	 * Accepts zero or one argument and does nothing when there is no label. Off the main thread it
	 * posts with a weak reference to the label.
	 */
	@Keep
	@ScriptAllowed
	public void setText(Object... params) {
		Utils.checkArgRange("SetText", params, 0, 1);
		String arg = StringUtils.toStringOr(Utils.getArgOr(params, 0, null), null);
		if (labelView == null)
			return;
		if (Utils.isMainThread()) 
			labelView.setText(arg);
		else {
			WeakReference viewRef = new WeakReference<>(labelView);
			post(() -> Utils.setWeakText(viewRef, arg));
		}
	}

	/**
	 * Takes a colour string for Color.parseColor, such as "#FF0000", or a number used directly as
	 * an ARGB int. The argument is validated before the label check, so bad input throws even when
	 * there is no label.
	 */
	@Keep
	@ScriptAllowed
	public void setTextForecolor(Object... params) {
		Utils.checkArgCount("SetTextForecolor", params, 1);
		Object arg = Utils.getArgOr(params, 0, null);
		if (arg == null)
			throw new IllegalArgumentException("SetTextForecolor" + "(): Color value cannot be null");

		int rgbValue;

		if (arg instanceof CharSequence)
			rgbValue = Color.parseColor(arg.toString());
		else  if (arg instanceof Number)
			rgbValue = ((Number) arg).intValue();
		else  
			throw new IllegalArgumentException("SetTextForecolor(): Unknown argument of type " + arg.getClass().getSimpleName());

		if (labelView == null)
			return;
		if (Utils.isMainThread())
			labelView.setTextColor(rgbValue);
		else
			post(() -> applyTextColor(rgbValue));
	}
}
