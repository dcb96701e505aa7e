/*
 * Shows a property's title as a text label, either standalone or as the caption inside a
 * DataFieldLayout, which marks it with setEmbedded(true). createView stores the binding and runs
 * bindView; later Refresh calls copy new arguments and run refreshView, which falls back to
 * createView until created is set. Standalone labels also apply hidden state, margins, padding,
 * size and autolink settings from the field's attributes, while embedded captions leave layout to
 * the owning row. Both paths report the outcome to the controller through openItem, and the
 * setText override swaps URL spans for LinkSpan instances tied to the data object and property.
 */
package app.ui;

import app.style.LabelStyle2;
import app.style.FieldStyle;
import app.style.ViewStyler;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.Throwables;

import app.image.ViewLayoutHelper;

import app.callbacks3.LinkSpan;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.DataEventListener;
import app.core.Floatable;
import app.core.PropertyNamed;
import app.core.WebViewHost;

import app.page.PageSource;

import java.util.List;

public final class DataTextView extends AutoSizeTextView implements IXoneView, Floatable {
    public WebViewHost controller;
    public int index;
    public List options;
    public String propName;
    /**
     * Either a LabelStyle2, the standalone default, or a FieldStyle, the embedded default or the
     * owning row's style; the runtime type picks the styling and padding branch.
     */
    public PropertyNamed cssItem;
    public IXoneObject dataObject;
    public PageSource viewModel;
    public boolean readOnly;
    public int minWidth;
    public int minHeight;
    public int maxWidth;
    public int maxHeight;
    public int heightScale;
    public boolean created;
    /**
     * Set by the owning row before createView; bindView and refreshView read it through
     * isStandalone.
     */
    public boolean embedded;
    /**
     * Percent value passed in the width-scale slot; it scales both the horizontal text stretch and
     * the resolved width.
     */
    public int textScale;
    /**
     * Set only by a standalone bindView; while false, setText leaves spans as they are.
     */
    public boolean autoLink;
    public boolean floating;

    public DataTextView(Context context) {
        super(context);
    }

    /**
     * Follows the owner collection's scale-fontsize attribute and falls back to the app's debug
     * mode; a null object returns false.
     */
    private boolean usesScaleFontSize(IXoneObject object) {
        if (object == null) {
            return false;
        }
        AppContext app = getApp();
        IXoneCollection collection = object.getOwnerCollection();
        return collection == null ? app.isDebugMode() : StringUtils.toBooleanOr(collection.CollPropertyValue("scale-fontsize"), app.isDebugMode());
    }

    /**
     * Logs through the host activity when one is found and otherwise prints the stack trace, so a
     * span failure in setText is not thrown to the caller.
     */
    private void reportError(Throwable throwable) {
        XoneBaseActivity activity = getActivity();
        if (activity != null) {
            activity.logError(throwable);
            return;
        }
        throwable.printStackTrace();
    }

    /**
     * First bind: works out hidden state (standalone only), picks or refreshes the style, applies
     * it, shows the title unless the style's label width is zero or the field is hidden, and
     * reports the result to the controller.
     */
    private void bindView() {
        String label = dataObject.PropertyTitle(propName);
        boolean isHidden = isStandalone()
                ? ViewLayoutHelper.isPropertyHidden(dataObject, viewModel, propName)
                : false;
        // While the app reports destroyed, any passed style is replaced by a new LabelStyle2, even
        // for an embedded caption.
        if (getApp().isDestroyed()) {
            cssItem = new LabelStyle2(dataObject, viewModel.getProperty(), 1);
        } else {
            // A style that implements DataEventListener is re-evaluated for this property rather
            // than rebuilt.
            if (cssItem instanceof DataEventListener) {
                ViewStyler.applyEvaluatedAttributes(dataObject, (DataEventListener) cssItem, propName);
            } else if (cssItem == null) {
                if (isStandalone()) {
                    cssItem = new LabelStyle2(dataObject, viewModel.getProperty(), 1);
                } else {
                    cssItem = new FieldStyle(dataObject, viewModel.getProperty(), 1);
                }
            }
        }
        // screenSize stays 0 when cssItem is neither style type, which clears the text below.
        int screenSize = 0;
        if (cssItem instanceof LabelStyle2) {
            setAutoSize(((LabelStyle2) cssItem).labelAutoFontSize);
            ViewStyler.applyLabelStyle(this, (LabelStyle2) cssItem, getApp().isLoaded(), usesScaleFontSize(dataObject));
            screenSize = ((LabelStyle2) cssItem).labelWidthValue;
        } else if (cssItem instanceof FieldStyle) {
            setAutoSize(((FieldStyle) cssItem).autoFontSize);
            ViewStyler.applyLabelStyleEvaluated(this, (FieldStyle) cssItem, getApp().isLoaded(), usesScaleFontSize(dataObject), null);
            screenSize = ((FieldStyle) cssItem).labelWidthPx;
        }
        setTag(propName);
        if (isStandalone()) {
            applyStyle();
        }
        if (isStandalone()) {
            autoLink = StringUtils.toBooleanOr(dataObject.FieldPropertyValue(propName, "autolink"), false);
            Integer fLinkColor = getIntegerProperty("link-color");
            if (autoLink) {
                // Web addresses, e-mails, phone numbers and map addresses
                setAutoLinkMask(15);
            }
            if (fLinkColor != null) {
                setLinkTextColor(fLinkColor);
            }
        }

        // A zero label width or a hidden field clears the text; the layout size is applied only
        // when a standalone label shows its title.
        if (screenSize == 0) {
            setText((CharSequence) null);
        } else if (isHidden) {
            setText((CharSequence) null);
        } else {
            setText(label);
            if (isStandalone()) {
                applyLayoutSize();
            }
        }
        // textScale is a percent: 100 gives a stretch of 1.0 and 80 gives 0.8.
        setTextScaleX((float) textScale / 100f);
        if (controller != null) {
            // The controller learns whether the label ended up blank (hidden or zero width) and
            // its current visibility.
            controller.openItem(getContext(), this, dataObject, propName, isHidden || screenSize == 0, getVisibility());
        }
    }

    /**
     * Width is parsed against the app's version code and height against its stack size, with the
     * min and max fields passed as bounds, then scaled by textScale and heightScale. New plain
     * LayoutParams are created only when the view has none yet.
     */
    private void applyLayoutSize() {
        AppContext app = getApp();
        String strWidth = getFieldValueOr("width", "-2");
        String strHeight = getFieldValueOr("height", "-2");

        int width = Utils.parseSizeScaled(getContext(), strWidth, app.getVersionCode(), minWidth, maxWidth);
        int height = Utils.parseSizeScaled(getContext(), strHeight, app.getStackSize(), minHeight, maxHeight);

        ViewGroup.LayoutParams params = getLayoutParams();
        int nWidth = Utils.scaleByPercent(width, textScale);
        int nHeight = Utils.scaleByPercent(height, heightScale);
        if (params == null) {
            params = new ViewGroup.LayoutParams(nWidth, nHeight);
        } else {
            params.width = nWidth;
            params.height = nHeight;
        }
        setLayoutParams(params);
    }

    /**
     * Returns ifNull for a null object, an empty name or value, or a lookup exception, which is
     * printed rather than rethrown, unlike getIntegerProperty.
     */
    private String getFieldValueOr(String name, String ifNull) {
        if (dataObject == null || TextUtils.isEmpty(name)) {
            return ifNull;
        }
        try {
            String ret = dataObject.FieldPropertyValue(propName, name);
            if (TextUtils.isEmpty(ret)) {
                return ifNull;
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return ifNull;
        }
    }

    /**
     * Empty or non-integer values give null, so link-color is applied only when it is set.
     */
    private Integer getIntegerProperty(String name) {
        try {
            String s = dataObject.FieldPropertyValue(propName, name);
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            return ValueConverter.toIntegerBoxedOr(s, null);
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    /**
     * Margins are applied using the view model's property name; padding comes from whichever style
     * type is present and is applied only when at least one side is non-empty.
     */
    public final void applyStyle() {
        AppContext xoneApp = getApp();

        ViewLayoutHelper.applyMargins(this, dataObject, viewModel.getProperty().getName(), minWidth, minHeight, maxWidth, maxHeight, textScale, heightScale);

        if (cssItem instanceof LabelStyle2) {
            LabelStyle2 labelItem = (LabelStyle2) cssItem;
            if (!(TextUtils.isEmpty(labelItem.lPadding) && TextUtils.isEmpty(labelItem.tPadding) && TextUtils.isEmpty(labelItem.rPadding) && TextUtils.isEmpty(labelItem.bPadding))) {
                ViewLayoutHelper.applyPadding(xoneApp, getContext(), this, labelItem.lPadding, labelItem.tPadding, labelItem.rPadding, labelItem.bPadding, minWidth, minHeight, maxWidth, maxHeight);
            }
        } else if (cssItem instanceof FieldStyle) {
            FieldStyle fieldItem = (FieldStyle) cssItem;
            if (!(TextUtils.isEmpty(fieldItem.leftPadding) && TextUtils.isEmpty(fieldItem.topPadding) && TextUtils.isEmpty(fieldItem.rightPadding) && TextUtils.isEmpty(fieldItem.bottomPadding))) {
                ViewLayoutHelper.applyPadding(xoneApp, getContext(), this, fieldItem.leftPadding, fieldItem.topPadding, fieldItem.rightPadding, fieldItem.bottomPadding, minWidth, minHeight, maxWidth, maxHeight);
            }
        }
    }

    /**
     * Re-binds a created label. Unlike bindView it checks hidden state for embedded captions too,
     * decides visibility from the labelwidth attribute rather than the style's width, and sets the
     * text stretch only when the title is shown. Until created is set it delegates to createView.
     */
    public final void refreshView() {
        if (!isCreated()) {
            createView(getContext(), getApp(), controller, dataObject, viewModel, false, false, false, readOnly, cssItem, minWidth, minHeight, maxWidth, maxHeight, index, options, textScale, heightScale);
            return;
        }

        propName = viewModel.getProperty().getName();
        String label = dataObject.PropertyTitle(propName);
        // 10 is the fallback, and a zero value blanks the title even when the field is visible.
        int labelWith = Utils.decodeInt(dataObject.FieldPropertyValue(propName, "labelwidth"), 10);
        boolean isHidden = ViewLayoutHelper.isPropertyHidden(dataObject, viewModel, propName);

        if (cssItem instanceof DataEventListener)
            ViewStyler.applyEvaluatedAttributes(dataObject, (DataEventListener) cssItem, propName);
        else if (cssItem == null) {
            if (isStandalone())
                cssItem = new LabelStyle2(dataObject, viewModel.getProperty(), 1);
            else
                cssItem = new FieldStyle(dataObject, viewModel.getProperty(), 1);
        }

        if (cssItem instanceof LabelStyle2)
            ViewStyler.applyLabelStyle(this, (LabelStyle2) cssItem, getApp().isLoaded(), usesScaleFontSize(dataObject));
        else if (cssItem instanceof FieldStyle)
            ViewStyler.applyLabelStyleEvaluated(this, (FieldStyle) cssItem, getApp().isLoaded(), usesScaleFontSize(dataObject), null);

        if (labelWith != 0 && !isHidden) {
            setText(label);
            setTextScaleX((float) textScale / 100f);
            if (isStandalone()) {
                applyLayoutSize();
                applyStyle();

            }
        } else
            setText((CharSequence) null);

        if (controller != null) {
            controller.openItem(getContext(), this, dataObject, propName, isHidden || labelWith == 0, getVisibility());
        }
    }

    public boolean isStandalone() {
        return !embedded;
    }

    /**
     * Copies every argument, including a null cssItem, which refreshView then rebuilds, and runs
     * refreshView.
     */
    @Override
    public void Refresh(Context context, AppContext app, WebViewHost controller, IXoneObject dataObject, PageSource viewModel, Boolean readOnly, PropertyNamed cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight, int index, List options, int textScale, int heightScale) {
        this.controller = controller;
        this.dataObject = dataObject;
        this.viewModel = viewModel;
        this.readOnly = readOnly;
        this.cssItem = cssItem;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.index = index;
        this.options = options;
        this.textScale = textScale;
        this.heightScale = heightScale;
        refreshView();
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        // Not implemented
    }

    /**
     * Text is left-aligned and vertically centred; created is set only after bindView returns. The
     * bData and parent flags are not read.
     */
    @Override
    public void createView(Context context, AppContext app, WebViewHost controller, IXoneObject dataObject, PageSource viewModel, Boolean bData, Boolean parentReadOnly, Boolean parentHidden, Boolean readOnly, PropertyNamed cssItem, int minWidth, int minHeight, int maxWidth, int maxHeight, int index, List options, int textScale, int heightScale) {
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        this.controller = controller;
        this.dataObject = dataObject;
        this.viewModel = viewModel;
        this.readOnly = readOnly;
        this.cssItem = cssItem;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.index = index;
        this.options = options;
        this.textScale = textScale;
        this.heightScale = heightScale;
        propName = viewModel.getProperty().getName();
        bindView();
        created = true;
    }

    @Override
    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    @Override
    public boolean isFloating() {
        return floating;
    }

    /**
     * Runs on every text change, including calls made while TextView is being constructed, when
     * dataObject and propName are still unset; those cases and autolink off return after the plain
     * set. Otherwise each URLSpan on the text is replaced by a LinkSpan over the same range,
     * carrying the URL, data object and property, and failures are reported rather than thrown.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (!autoLink || dataObject == null || TextUtils.isEmpty(propName)) {
            return;
        }
        try {
            CharSequence s = getText();
            if (s instanceof SpannableString) {
                SpannableString spannableString = (SpannableString) s;
                URLSpan[] spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
                for (URLSpan span : spans) {
                    int start = spannableString.getSpanStart(span);
                    int end = spannableString.getSpanEnd(span);
                    spannableString.removeSpan(span);

                    Context context = getContext();
                    spannableString.setSpan(new LinkSpan(context, span.getURL(), dataObject, propName), start, end, 0);
                }
            }
        } catch (Exception ex) {
            reportError(ex);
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
     * Must be called before createView, because bindView reads it to choose the standalone or
     * embedded path.
     */
    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    /**
     * Walks the ContextWrapper chain to the first Activity. If none is found, the innermost
     * context is returned when it is an ActivityHost2, otherwise null. The cast is unchecked, so a type mismatch surfaces as
     * ClassCastException at the caller's assignment.
     */
    public <A extends ActivityHost2> A getActivity() {
        Context context = getContext();
        if (context instanceof XoneBaseActivity) {
            return (A) context;
        } else {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (A) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return context instanceof ActivityHost2 ? (A) context : null;
    }
}
