/*
 * Shows one data-object property as a row in a LinearLayout: an optional caption (a DataTextView
 * with id LABEL), a text field and a search-icon button that ViewLayoutHelper adds. createView
 * stores the binding arguments in public fields, takes propName from the view model's property and
 * runs bindView, which builds any missing children, formats the value and sizes the row; created
 * becomes true only after that returns. Later Refresh calls go through refreshBinding, which
 * reuses the existing children, re-applies style, size and enabled state, and re-renders the text
 * through notifyPropertyChanged. Field attributes are read on each call through
 * FieldPropertyValue, and lookup exceptions are rethrown unchecked through Throwables.propagate.
 */
package app.ui;

import app.style.FieldStyle;
import app.style.ViewStyler;

import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.views.XOneContentNormalView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.Throwables;

import app.image.ViewLayoutHelper;

import app.config.ScopedValueStore;

import app.core.AppContext;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.ScriptObject;
import app.core.WebViewHost;

import app.page.PageSource;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public final class DataFieldLayout extends LinearLayout implements IXoneView, ObjectPropertyListener {
    public WebViewHost controller;
    public int index;
    public List options;
    public String propName;
    /**
     * Style shared with the caption; it is built from the view model's property when null and
     * otherwise re-evaluated against dataObject for non-script data.
     */
    public FieldStyle cssItem;
    public IXoneObject dataObject;
    public PageSource viewModel;
    public TextView textView;
    /**
     * Effective state after updateDisabled has folded in externalEnabled and the property lock; it
     * drives field enablement, button visibility and the enabled flag passed to styling.
     */
    public boolean disabled;
    public int minWidth;
    public int minHeight;
    public int maxWidth;
    public int maxHeight;
    /**
     * widthScale and heightScale are passed to Utils.scaleByPercent together with the resolved
     * width and height, and to the caption as its scales.
     */
    public int widthScale;
    public int heightScale;
    /**
     * False while createView's bindView runs and true afterwards; Refresh delegates to createView
     * while this is false.
     */
    public boolean created;
    /**
     * Written only by setExternalEnabled; a false value makes updateDisabled set disabled even
     * when no GUI restriction is given.
     */
    public boolean externalEnabled = true;
    /**
     * Caption child, found by id LABEL or created in bindView when labelwidth is positive; stays
     * null when the first bind sees a zero or negative labelwidth.
     */
    public DataTextView contentView;

    public DataFieldLayout(Context context) {
        super(context);
    }

    /**
     * First full bind. It resolves the disabled state and style, creates or updates the caption,
     * formats the value into the field, adds the button and padding, and finally sets visibility
     * and layout params, reading the binding fields that createView set just before.
     */
    private void bindView() {
        setTag(propName);
        String strType = getStringProperty("type", "");

        // labelwidth defaults to 10, so the caption is shown unless the attribute is zero or
        // negative.
        int labelWidth = getIntProperty("labelwidth", 10);
        boolean isHidden = ViewLayoutHelper.isPropertyHidden(dataObject, viewModel, propName);
        // Resolved before any child is built, so the caption and the field both get the final
        // disabled value.
        updateDisabled(disabled);
        ViewLayoutHelper.applyMargins(this, dataObject, propName, minWidth, minHeight, maxWidth, maxHeight, widthScale, heightScale);
        // ScriptObject data skips the FieldStyle refresh; applyCss styles it from the script's
        // scoped values instead.
        if (!(dataObject instanceof ScriptObject)) {
            if (cssItem != null)
                ViewStyler.applyEvaluatedAttributes(dataObject, cssItem, propName);
            else
                cssItem = new FieldStyle(dataObject, viewModel.getProperty(), 1);
        }
        // findViewById searches this layout's subtree, so a caption left from an earlier bind is
        // reused rather than added twice; the three branches create it, show and refresh it, or
        // hide it.
        contentView = findViewById(ViewIds.LABEL);
        if (labelWidth > 0 && contentView == null) {
            contentView = new DataTextView(getContext());
            contentView.setEmbedded(true);
            contentView.setId(ViewIds.LABEL);
            LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            labelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            addView(contentView, labelParams);
            // The caption gets this layout's cssItem, so both share one style object.
            contentView.createView(getContext(), getApp(), controller, dataObject, viewModel, false, false, false, disabled, cssItem, minWidth, minHeight, maxWidth, maxHeight, index, options, widthScale, heightScale);
            // The caption set its own tag to propName while binding; clearing it leaves this
            // layout as the only view in the row tagged with propName.
            contentView.setTag(null);
        } else if (labelWidth > 0) {
            contentView.setVisibility(VISIBLE);
            contentView.Refresh(getContext(), getApp(), controller, dataObject, viewModel, disabled, cssItem, minWidth, minHeight, maxWidth, maxHeight, index, options, widthScale, heightScale);
        } else if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }

        Context context = getContext();
        AppContext app = getApp();
        int versionCode = app.getVersionCode();
        int versionStackSize = app.getStackSize();
        // The default "-2" equals the value of LayoutParams.WRAP_CONTENT.
        String strWidth = getStringProperty("width", "-2");
        String strHeight = getStringProperty("height", "-2");
        int width = Utils.parseSizeScaled(context, strWidth, versionCode, minWidth, maxWidth);
        int height = Utils.parseSizeScaled(context, strHeight, versionStackSize, minHeight, maxHeight);

        // On a first bind textView is still null here, so only an existing caption gets the
        // limits; refreshBinding applies them again once the field exists.
        applyHeightLimits();

        boolean autoLink = getBooleanProperty("autolink", false);
        Integer fLinkColor = getIntegerProperty("link-color");

        // The type attribute selects the rendering: THTML keeps the raw markup here
        // (notifyPropertyChanged later turns it into styled text with Html.fromHtml), N followed
        // by a digit count gets a number format, and anything else uses the raw string.
        String text;
        if (strType.equals("THTML"))
            text = dataObject.GetRawStringField(propName);
        else if (strType.startsWith("N")) {
            if (!"N".equals(strType)) {
                try {
                    // For type N2 the suffix 2 fixes both the minimum and the maximum fraction
                    // digits, so 3.14159 becomes 3.14 and 3 becomes 3.00 in an English locale;
                    // separators follow the default locale.
                    int fractionDigits = Integer.parseInt(strType.substring(1));
                    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
                    df.setMinimumFractionDigits(fractionDigits);
                    df.setMaximumFractionDigits(fractionDigits);
                    text = df.format(dataObject.get(propName));
                } catch (Exception ex) {
                    text = dataObject.GetRawStringField(propName);
                }
            } else
                text = dataObject.GetRawStringField(propName);
        } else {
            text = dataObject.GetRawStringField(propName);
        }
        textView = findViewById(ViewIds.textFieldId);
        if (textView == null) {
            // Under an XOneContentNormalView controller the value is shown in a plain TextView,
            // and otherwise in an EditText; focusability below follows the same test.
            if (controller instanceof XOneContentNormalView)
                textView = new TextView(getContext());
            else
                textView = new EditText(getContext());
            textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            textView.setPadding(0, 0, 0, 0);
            textView.setId(ViewIds.textFieldId);
            // Link settings are applied only when the field is created, so a later bind does not
            // re-read autolink or link-color.
            if (autoLink)
                textView.setAutoLinkMask(Linkify.ALL);
            if (fLinkColor != null)
                textView.setLinkTextColor(fLinkColor);
            // A non-negative resolved height lets the field fill the row's height, and a negative
            // one wraps its content. Weight 1, with the weightSum of 1 that createView sets, gives
            // the field the space the caption and button leave.
            LayoutParams textViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT);
            textViewParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            textViewParams.weight = 1;
            addView(textView, textViewParams);
        }
        textView.setText(text);
        textView.setEnabled(!disabled);
        if (controller instanceof XOneContentNormalView) {
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
        } else {
            textView.setFocusableInTouchMode(true);
            textView.setFocusable(true);
        }
        // applyCss styles textView directly, so it must run after the field has been found or
        // created.
        applyCss();
        // Adds or updates the search-icon button with id mapButton, sized by img-width and
        // img-height, with its image taken from img-search.
        ViewLayoutHelper.createButton(this, getContext(), dataObject, controller, propName, ViewIds.mapButton, Drawables.SEARCH_ICON, "img-width", "img-height", "img-search", disabled, minWidth, minHeight, maxWidth, maxHeight);
        // Padding is applied only when at least one side is set; otherwise the zero padding given
        // at creation stays.
        if (!(TextUtils.isEmpty(cssItem.leftPadding) && TextUtils.isEmpty(cssItem.topPadding) && TextUtils.isEmpty(cssItem.rightPadding) && TextUtils.isEmpty(cssItem.bottomPadding))) {
            ViewLayoutHelper.applyPadding(getApp(), getContext(), textView, cssItem.leftPadding, cssItem.topPadding, cssItem.rightPadding, cssItem.bottomPadding, minWidth, minHeight, maxWidth, maxHeight);
        }
        if (isHidden) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // The resolved width and height are scaled by widthScale and heightScale; existing
            // params from the parent are reused so their type-specific fields are kept.
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params == null) {
                params = new LayoutParams(Utils.scaleByPercent(width, widthScale), Utils.scaleByPercent(height, heightScale));
            } else {
                params.width = Utils.scaleByPercent(width, widthScale);
                params.height = Utils.scaleByPercent(height, heightScale);
            }
            setLayoutParams(params);
        }
    }

    /**
     * Re-binds a row that already exists. When the field is hidden it sets GONE and returns,
     * leaving style, text and enablement as they were; otherwise it refreshes style, layout, text,
     * disabled state, caption and button. It never creates children, so a caption that the first
     * bind did not create stays absent.
     */
    private void refreshBinding() {
        Context context = getContext();
        AppContext app = xoneApp.getInstance();
        boolean isHidden = ViewLayoutHelper.isPropertyHidden(dataObject, viewModel, propName);
        String strWidth = getStringProperty("width", "-2");
        String strHeight = getStringProperty("height", "-2");
        int versionCode = app.getVersionCode();
        int versionStackSize = app.getStackSize();
        int width = Utils.parseSizeScaled(context, strWidth, versionCode, minWidth, maxWidth);
        int height = Utils.parseSizeScaled(context, strHeight, versionStackSize, minHeight, maxHeight);

        applyHeightLimits();
        if (isHidden) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        if (!(dataObject instanceof ScriptObject)) {
            if (cssItem != null)
                ViewStyler.applyEvaluatedAttributes(dataObject, cssItem, propName);
            else
                cssItem = new FieldStyle(dataObject, viewModel.getProperty(), 1);
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(Utils.scaleByPercent(width, widthScale), Utils.scaleByPercent(height, heightScale));
        } else {
            params.width = Utils.scaleByPercent(width, widthScale);
            params.height = Utils.scaleByPercent(height, heightScale);
        }
        setLayoutParams(params);
        // Passes the view model's property name, the same name createView stored in propName.
        this.notifyPropertyChanged(dataObject, viewModel.getProperty().getName());
        // The disabled state is resolved before applyCss and the caption refresh so both see it;
        // updateEnabled and updateImageButton then push it to the field and the button.
        updateDisabled(disabled);
        applyCss();
        if (contentView != null) {
            contentView.Refresh(getContext(), app, controller, dataObject, viewModel, disabled, cssItem, minWidth, minHeight, maxWidth, maxHeight, index, options, widthScale, heightScale);
        }
        updateEnabled();
        updateImageButton();
    }

    /**
     * Returns ifNull when StringUtils.toBooleanOr cannot derive a boolean from the attribute.
     */
    private boolean getBooleanProperty(String name, boolean ifNull) {
        try {
            return StringUtils.toBooleanOr(dataObject.FieldPropertyValue(propName, name), ifNull);
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    /**
     * Scaling follows the owner collection's scale-fontsize attribute and falls back to the app's
     * debug mode when the attribute gives no boolean or there is no collection; a null object
     * returns false.
     */
    private static boolean usesScaleFontSize(IXoneObject object) {
        if (object == null) {
            return false;
        }
        AppContext app = object.getOwnerApp().getAndroidApp();
        IXoneCollection collection = object.getOwnerCollection();
        return collection == null ? app.isDebugMode() : StringUtils.toBooleanOr(collection.CollPropertyValue("scale-fontsize"), app.isDebugMode());
    }

    /**
     * The search button is hidden while disabled and shown otherwise; nothing happens if bindView
     * never added it.
     */
    private void updateImageButton() {
        ImageButton view = findViewById(ViewIds.mapButton);
        if (view == null)
            return;
        if (disabled) {
            view.setVisibility(GONE);
        } else
            view.setVisibility(VISIBLE);
    }

    /**
     * ScriptObject data is styled from the script's scoped values and the app's loaded flag, and
     * other data from FieldStyle with the app language; both branches pass !disabled as the
     * enabled flag.
     */
    private void applyCss() {
        final Context context = getContext();
        final boolean usesScale = usesScaleFontSize(dataObject);
        final xoneApp app = xoneApp.getInstance();
        if (dataObject instanceof ScriptObject) {
            ScopedValueStore cssValues = ((ScriptObject) dataObject).getContext();

            ViewStyler.applyTextFieldStyle(context, textView, cssItem, cssValues, !disabled, false, app.isLoaded(), usesScale);
        } else {
            String lang = app.getLanguage();
            ViewStyler.applyFieldStyle(context, this, textView, cssItem, !disabled, usesScale, lang);
        }
    }

    /**
     * Falls back to ifNull through ValueConverter.toIntOr when the attribute gives no int.
     */
    private int getIntProperty(String name, int ifNull) {
        try {
            return ValueConverter.toIntOr(dataObject.FieldPropertyValue(propName, name), ifNull);
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Returns null for an empty or non-integer attribute, so link-color is applied only when it is
     * set.
     */
    private Integer getIntegerProperty(String name) {
        try {
            final String s = dataObject.FieldPropertyValue(propName, name);
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            return ValueConverter.toIntegerBoxedOr(s, null);
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Each non-empty min-height or max-height whose parsed size is positive is applied to both
     * caption and field, whichever exist; a parsed size of zero or less is ignored. The local
     * strings shadow the minHeight and maxHeight fields, which are reached through this as the
     * parse bounds.
     */
    private void applyHeightLimits() {
        String minHeight = getStringProperty("min-height", "");
        String maxHeight = getStringProperty("max-height", "");
        if (TextUtils.isEmpty(minHeight) && TextUtils.isEmpty(maxHeight)) {
            return;
        }
        final Context context = getContext();
        final int stackSize = getApp().getStackSize();
        if (!TextUtils.isEmpty(minHeight)) {
            int value = Utils.parseSizeScaled(context, minHeight, stackSize, this.minHeight, this.maxHeight);
            if (value > 0) {
                if (contentView != null) {
                    contentView.setMinHeight(value);
                }
                if (textView != null) {
                    textView.setMinHeight(value);
                }
            }
        }
        if (!TextUtils.isEmpty(maxHeight)) {
            int value = Utils.parseSizeScaled(context, maxHeight, stackSize, this.minHeight, this.maxHeight);
            if (value > 0) {
                if (contentView != null) {
                    contentView.setMaxHeight(value);
                }
                if (textView != null) {
                    textView.setMaxHeight(value);
                }
            }
        }
    }

    /**
     * Returns ifNull when StringUtils.stringOr finds no value in the attribute.
     */
    public final String getStringProperty(String name, String ifNull) {
        try {
            return StringUtils.stringOr(dataObject.FieldPropertyValue(propName, name), ifNull);
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * disabled ends true if any of three sources says so, checked in order: the given restriction,
     * externalEnabled being false, then the property lock. Each check runs only while the state is
     * still enabled. Example: no restriction, externalEnabled true and a locked property give
     * disabled true. Only the flag changes; views are updated by other calls.
     */
    public final void updateDisabled(final boolean guiRestriction) {
        disabled = guiRestriction;
        if (!disabled) {
            disabled = !externalEnabled;
        }
        if (!disabled) {
            disabled = ViewLayoutHelper.isPropertyLocked(dataObject, viewModel, propName);
        }
    }

    /**
     * Updates the field only; the caption and button get the state through Refresh and
     * updateImageButton.
     */
    public final void updateEnabled() {
        if (textView == null) {
            return;
        }
        textView.setEnabled(!disabled);
    }

    /**
     * Before the first create has finished, this delegates to createView with readOnly as the
     * disabled flag and the view's own context; afterwards it copies the arguments and runs
     * refreshBinding. A cssItem that is not a FieldStyle is ignored and the current style is kept.
     */
    @Override
    public void Refresh(final Context context, final AppContext app, final WebViewHost controller, final IXoneObject dataObject, final PageSource viewModel, final Boolean readOnly, final PropertyNamed cssItem, final int minWidth, final int minHeight, final int maxWidth, final int maxHeight, final int index, final List options, final int widthScale, final int heightScale) {
        if (!isCreated()) {
            createView(getContext(), app, controller, dataObject, viewModel, false, false, false, readOnly, cssItem, minWidth, minHeight, maxWidth, maxHeight, index, options, widthScale, heightScale);
            return;
        }
        this.controller = controller;
        this.dataObject = dataObject;
        this.viewModel = viewModel;
        this.disabled = readOnly;
        if (cssItem instanceof FieldStyle) {
            this.cssItem = (FieldStyle) cssItem;
        }
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.index = index;
        this.options = options;
        this.widthScale = widthScale;
        this.heightScale = heightScale;
        refreshBinding();
    }

    /**
     * Only stores the flag; it takes effect at the next updateDisabled, which bindView and
     * refreshBinding call.
     */
    @Override
    public void setExternalEnabled(final boolean guiRestriction) {
        externalEnabled = guiRestriction;
    }

    /**
     * Renders the current value with the same type rules as bindView, except that THTML markup is
     * parsed by Html.fromHtml into styled text. It reads the propName argument, not the field, and
     * does nothing before the text field exists.
     */
    @Override
    public void notifyPropertyChanged(final IXoneObject dataObject, final String propName) {
        if (textView == null) {
            return;
        }
        try {
            final String strType = StringUtils.stringOr(dataObject.FieldPropertyValue(propName, "type"), "");
            CharSequence text;
            if (strType.equals("THTML")) {
                text = Html.fromHtml(dataObject.GetRawStringField(propName));
            } else if (strType.startsWith("N")) {
                if (!"N".equals(strType)) {
                    try {
                        int fractionDigits = Integer.parseInt(strType.substring(1));
                        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
                        df.setMinimumFractionDigits(fractionDigits);
                        df.setMaximumFractionDigits(fractionDigits);
                        text = df.format(dataObject.get(propName));
                    } catch (Exception ex) {
                        text = dataObject.GetRawStringField(propName);
                    }
                } else {
                    text = dataObject.GetRawStringField(propName);
                }
            } else {
                text = dataObject.GetRawStringField(propName);
            }
            // Off the main thread the text is posted to this view, with the field held weakly so
            // the pending post does not keep it alive.
            if (Utils.isMainThread()) {
                textView.setText(text);
            } else {
                final WeakReference<TextView> textViewRef = new WeakReference(textView);
                final CharSequence newText = text;
                post(() -> Utils.setWeakText(textViewRef, newText));
            }
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Marks the view as not created, stores the binding, takes propName from the view model's
     * property and runs bindView. created is set only when bindView returns normally, so after an
     * exception the next Refresh calls createView again. A null cssItem keeps the current style,
     * and the context-menu and parent flags are not read.
     */
    @Override
    public void createView(final Context context, final AppContext app, final WebViewHost controller, final IXoneObject dataObject, final PageSource viewModel, final Boolean isContextMenu, final Boolean parentReadOnly, final Boolean parentHidden, final Boolean disabled, final PropertyNamed cssItem, final int minWidth, final int minHeight, final int maxWidth, final int maxHeight, final int index, final List options, final int widthScale, final int heightScale) {
        created = false;
        // A weight sum of 1 pairs with the field's weight of 1 set in bindView.
        setWeightSum(1.0f);
        this.controller = controller;
        this.dataObject = dataObject;
        this.viewModel = viewModel;
        this.disabled = disabled;
        if (cssItem != null) {
            this.cssItem = (FieldStyle) cssItem;
        }
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.index = index;
        this.options = options;
        this.widthScale = widthScale;
        this.heightScale = heightScale;
        propName = viewModel.getProperty().getName();
        bindView();
        created = true;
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
}
