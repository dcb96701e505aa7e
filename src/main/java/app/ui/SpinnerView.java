/*
 * Shows a dropdown field bound to one property of a data object. initView builds an optional
 * label, a PopupSpinner and an optional image button, then sizes and styles them from the
 * property's attributes. It then resolves the linked collection and fills a CellSpinnerAdapter
 * through a ContentLoadTask. That collection is either a generated in-memory collection built from
 * a comma-separated value list, or the collection named by the linked field's mapping attributes,
 * with its filter applied. setRowSelected attaches the adapter and restores the selection by
 * matching the property's current value, and onItemSelected writes the user's choice back through
 * the hosting activity. createView must run before Refresh; until it has, Refresh delegates to it.
 */
package app.ui;

import app.style.FieldStyle;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.adapter.CellSpinnerAdapter;
import app.core.AppContext;
import app.core.ActivityHost2;
import app.core.Floatable;
import app.core.ListPagingView;
import app.core.ListViewHelper;
import app.core.ObjectBinding;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.ScriptObject;
import app.core.WebViewHost;
import app.core.XmlNode;
import app.css.CssStyle;
import app.data.CollectionLoadException;
import app.error.Throwables;
import app.image.ViewLayoutHelper;
import app.list.ListItemCache;
import app.messaging.MessageDispatcher;
import app.page.PageSource;
import app.layout.ViewLayout;
import app.style.ViewStyler;
import app.task2.ContentLoadTask;
import app.util.LocalizationUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.gesture.GestureHelper;
import app.xml.XmlDocument;
import app.xml.XmlElement;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public final class SpinnerView extends LinearLayout
        implements IXoneView, ObjectPropertyListener, IXoneViewInfo, Floatable, ListPagingView, WebViewHost,
        AdapterView.OnItemSelectedListener {
    /**
     * Pixel sizes parsed from the width and height attributes by applyLayoutSize; when positive
     * they also size the popup and are passed, minus labelWidthTotal for the width, to the
     * adapter's cells.
     */
    public int computedWidth;
    public int computedHeight;
    /**
     * Passed with the computed size to Utils.scaleByPercent whenever this view's own layout params
     * are set.
     */
    public int maxWidthLimit;
    public int maxHeightLimit;
    /**
     * Style of the field; replaced by cssItem whenever that is set, and otherwise built or
     * re-evaluated from the data object during init and refresh.
     */
    public FieldStyle viewInfo;
    public IXoneObject dataObject;
    public IXoneCollection dataCollection;
    public PageSource fieldProperty;
    public WebViewHost parentListener;
    public PropertyNamed cssItem;
    /**
     * Created only when labelwidth is positive and floating-tooltip is off; stays null otherwise,
     * so every use is null-checked.
     */
    public DataTextView labelView;
    public int minWidthAttr;
    public int minHeightAttr;
    public int maxWidthAttr;
    public int maxHeightAttr;
    /**
     * Property name taken from the field definition node in initView; every attribute getter reads
     * attributes of this property, so it must be set before any of them runs.
     */
    public String propName;
    public boolean hasLabelFlag;
    public boolean isReadOnlyParent;
    public int cellPadding;
    public boolean created;
    public List listData;
    /**
     * Created by createPopup during initView and never replaced afterwards; adapter, selection
     * listener and dropdown drawable are all attached to it.
     */
    public PopupSpinner popup;
    /**
     * Exists only when img-spinner is set; its enabled state follows locked like the popup's.
     */
    public Button addButton;
    /**
     * True when the host is itself a paging list; touch handling then skips nested scrolling and
     * locking leaves the popup's scrollbar alone.
     */
    public boolean isListHost;

    public int lastIndexObjectView;
    /**
     * Effective lock: the value passed by the host, forced true when externalEnabled is false, or
     * when the property-lock check says so.
     */
    public boolean locked;
    public boolean floatingTooltip;
    public boolean showCounter;
    public boolean showPasswordToggle;
    /**
     * Combines the passed lock with the property's "locked" attribute; decides which branch
     * createPopup takes.
     */
    public boolean lockedScroll;
    public final GestureHelper gestureHelper = new GestureHelper(this);
    /**
     * Page size for content loads; overwritten from the collection's records-limit attribute,
     * falling back to 50.
     */
    public int recordsLimit = 50;
    public boolean floating;

    /**
     * Optional image shown as a button beside the popup; its size is parsed from img-width and
     * img-height relative to the app context.
     */
    public String imageSrc; // img-spinner
    public int imageWidth;  // img-width
    public int imageHeight; // img-height
    public boolean createdFromLayout;
    /**
     * Set from outside through setExternalEnabled; when false, init and refresh force locked to
     * true.
     */
    public boolean externalEnabled = true;
    public CellSpinnerAdapter adapter;
    /**
     * Adapter position matching the property's current value, or -1 when the value is empty or
     * matches nothing; reset to -1 in createView.
     */
    public int selectedIndex;

    /**
     * Width taken by the image and the label; subtracted from computedWidth to get the popup and
     * cell width. It only grows in initView, which runs once per view.
     */
    public int labelWidthTotal = 0;
    public boolean loadAsync;
    /**
     * Property whose value is shown in each row: the linked property of the layout's first visible
     * property, or that property itself when the link is not valid.
     */
    public PageSource linkedFieldProperty;
    /**
     * Binding created lazily on first request and cached, so it keeps the propName that was
     * current at that time.
     */
    public ObjectBinding xoneViewInfo;

    public SpinnerView(Context context) {
        super(context);
    }

    /**
     * True when any of floating-tooltip, show-counter or show-password-visibility-toggle is on;
     * createPopup disables the popup in that case when scrolling is locked.
     */
    private boolean hasAddons() {
        return floatingTooltip || showCounter || showPasswordToggle;
    }

    private void applyLayoutSize() {
        // Width and height default to "-2" when empty. They are parsed against getVersionCode and
        // getStackSize respectively as reference values and clamped by the stored min and max
        // attributes. The label height then follows a positive computed height, and min-height,
        // when set, goes to the popup. The popup must already exist because of that last step.
        Context context = getContext();
        AppContext appContext = xoneApp.getInstance();
        int refWidth = appContext.getVersionCode();
        int stackSize = appContext.getStackSize();
        String widthAttrValue = StringUtils.ifEmpty(viewInfo.width, "-2");
        String heightAttrValue = StringUtils.ifEmpty(viewInfo.height, "-2");

        computedWidth = Utils.parseSizeScaled(context, widthAttrValue, refWidth, minWidthAttr, maxWidthAttr);
        computedHeight = Utils.parseSizeScaled(context, heightAttrValue, stackSize, minHeightAttr, maxHeightAttr);

        // Layout params are only rewritten when the scaled size differs, so refreshes with
        // unchanged sizes do not call setLayoutParams and trigger another layout pass.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            int widthValue = Utils.scaleByPercent(computedWidth, maxWidthLimit);
            int heightValue = Utils.scaleByPercent(computedHeight, maxHeightLimit);

            // Check if changed.
            if (lp.width != widthValue || lp.height != heightValue) {
                lp.width = widthValue;
                lp.height = heightValue;
                setLayoutParams(lp);
            }
        }

        if (computedHeight > 0 && labelView != null) {
            labelView.setHeight(computedHeight);
        }

        // min-height is parsed like the height and applied to the popup only when positive, so an
        // unparsable or zero value leaves the popup's current minimum alone.
        String minHeightAttrValue = getStringProperty("min-height");
        if (!TextUtils.isEmpty(minHeightAttrValue)) {
            int minHeight = Utils.parseSizeScaled(context, minHeightAttrValue, stackSize, minHeightAttr, maxHeightAttr);
            if (minHeight > 0) {
                popup.setMinimumHeight(minHeight);
            }
        }
    }

    private void selectLinkedItem(BaseAdapter adapter, IXoneObject dataObject, String propName, int position) {
        // Writes the chosen row back to the data object, but only when both linkedfield and
        // linkedto are set. A value list (mapcol-values) stores the row's "title" into the field
        // itself. A mapped collection stores the row's key into the linkedto field, with propName
        // listed as affected. Any exception is posted to the activity's handler instead of
        // escaping to the spinner callback.
        try{
            if (adapter != null && dataObject != null && !StringUtils.isEmpty(propName)) {
                String linkedField = dataObject.FieldPropertyValue(propName, "linkedfield");
                String linkedTo = dataObject.FieldPropertyValue(propName, "linkedto");
                if (!StringUtils.isEmpty(linkedField) && !StringUtils.isEmpty(linkedTo)) {
                    String mapColValues = dataObject.FieldPropertyValue(linkedTo, "mapcol-values");
                    if (!TextUtils.isEmpty(mapColValues)) {
                        Object selectedObject = adapter.getItem(position);
                        // Value-list rows are read as maps; rows of any other type leave the
                        // object unchanged.
                        if(selectedObject instanceof Map){
                            Map<String, Object> spinnerMap = (Map<String, Object>) selectedObject;
                            Object title = spinnerMap.get("title");
                            getActivity().updateObjectValues(dataObject, propName, new Object[]{title}, false, new String[]{propName});
                        }
                    } else {
                        String mapCol = dataObject.FieldPropertyValue(linkedTo, "mapcol");
                        String mapFld = dataObject.FieldPropertyValue(linkedTo, "mapfld");
                        if (!StringUtils.isEmpty(mapCol) && !StringUtils.isEmpty(mapFld)) {
                            Object selectedObject = adapter.getItem(position);
                            // Can be map
                            Object linkedFieldValue = null;

                            // Map rows supply their "id" entry. Cached list rows supply their
                            // object key when mapfld is "ID" and otherwise the mapfld column, so
                            // mapfld "CODE" stores that row's CODE value. Other row types store
                            // null.
                            if(selectedObject instanceof Map){
                                Map<String, Object> spinnerMap = (Map<String, Object>) selectedObject;
                                linkedFieldValue = spinnerMap.get("id");
                            }else if(selectedObject instanceof ListItemCache){
                                ListItemCache spinnerMap = (ListItemCache) selectedObject;

                                linkedFieldValue = TextUtils.equals(mapFld, "ID") ? spinnerMap.getObjectKey() :
                                        spinnerMap.get(mapFld);
                            }

                            getActivity().updateObjectValues(dataObject, linkedTo, new Object[]{linkedFieldValue}, false, new String[]{propName});
                        }
                    }
                }
            }
        }catch (Exception ex){
            MessageDispatcher.postErrorMessage(getActivity().getHandler(), "", ex, this.dataObject.getOwnerApp());
        }
    }

    private <T extends XoneBaseActivity> T getActivity() {
        // Returns the context directly when it is the base activity type; otherwise it unwraps
        // ContextWrapper layers until an Activity appears. When none appears, the innermost
        // context is returned as it is.
        Context context = getContext();
        if (context instanceof XoneBaseActivity)
            return (T) context;

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (T) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return (T) context;
    }

    private AppContext getApp() {
        return (AppContext) (getContext().getApplicationContext());
    }

    private String getCollectionTemplate() {
        // Mapping version 1 uses the flat template in which prop references its group and frame by
        // attribute; version 2 and every other value use the nested template.
        int appType = getApp().getXoneApp().getMappingVersion();
        switch (appType) {
            case 1:
                return getCollectionXmlTemplate();
            case 2: {
                return getCollectionXneTemplate();
            }
        }
        return getCollectionXneTemplate();
    }

    private String getCollectionXmlTemplate() {
        // Both templates describe the same one-column collection whose MAP_TEXT text property
        // holds each value-list entry; the placeholder name is replaced in createCollection.
        return "<coll name=\"##SPINNER_TEMPLATE_COLL_NAME##\" notab=\"true\" special=\"true\">\n" +
                "    <group name=\"General\" id=\"1\"/>\n" +
                "    <frame name=\"todo\" width=\"100%\" align=\"center\"/>" +
                "    <prop name=\"MAP_TEXT\" group=\"1\" frame=\"todo\" type=\"T\" width=\"80%\" padding=\"55p\" visible=\"7\" labelwidth=\"0\" bgcolor=\"#FFFFFFFF\" title=\"\"/>\n" +
                "</coll>";
    }

    private String getCollectionXneTemplate() {
        return "<coll name=\"##SPINNER_TEMPLATE_COLL_NAME##\" notab=\"true\" special=\"true\">\n" +
                "    <group name=\"General\" id=\"1\">\n" +
                "        <frame name=\"todo\" width=\"100%\" align=\"center\">" +
                "            <prop name=\"MAP_TEXT\" type=\"T\" width=\"80%\" padding=\"55p\" visible=\"7\" labelwidth=\"0\" bgcolor=\"#FFFFFFFF\" title=\"\"/>\n" +
                "        </frame>" +
                "    </group>\n" +
                "</coll>";
    }

    private Context getNewThemedContext() {
        // Wraps the current context in the platform light theme, so the dropdown created on it
        // uses that theme rather than the activity's own.
        Context context = getContext();
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);
    }

    private String getNonIdMapFld() {
        // Names the mapped column to load along with each row, used when the key is not the record
        // ID. With mapcol set and mapfld "CODE" this gives "CODE"; mapfld "ID" gives null. An
        // empty mapfld gives "", which loadMoreRecords treats as no extra column.
        if (dataObject != null && !StringUtils.isEmpty(propName)) {
            String linkedField = getStringProperty("linkedfield");
            String linkedTo = getStringProperty("linkedto");

            if (!TextUtils.isEmpty(linkedField) && !TextUtils.isEmpty(linkedTo)) {
                String mapCol = dataObject.FieldPropertyValue(linkedTo, "mapcol");
                String mapFld = dataObject.FieldPropertyValue(linkedTo, "mapfld");

                if (!TextUtils.isEmpty(mapCol) && !TextUtils.equals(mapFld, "ID")) {
                    return mapFld;
                }
            }
        }
        return null;
    }

    private void getSelectedItemFromLinked() {
        // Finds the adapter row whose linked value equals the property's current value, comparing
        // both as strings. For a value "ES" and rows whose linked values are "FR" then "ES",
        // selectedIndex becomes 1. Value-list fields compare the "title" entry, other fields the
        // linkedfield attribute. An exception leaves selectedIndex at its previous value.
        if (dataObject == null) {
            throw new IllegalArgumentException("Empty data object");
        }

        if (TextUtils.isEmpty(propName)) {
            throw new IllegalArgumentException("Empty field name for object " + dataObject);
        }

        String value = StringUtils.asString(dataObject.get(propName));

        // An empty current value means nothing is selected, so the scan and the attribute checks
        // are skipped.
        if (TextUtils.isEmpty(value)) {
            selectedIndex = -1;
            return;
        }

        String linkedTo = getStringProperty("linkedto");
        if (TextUtils.isEmpty(linkedTo))
            throw new IllegalArgumentException("Empty linkedto attribute for field " + propName + " in object " + dataObject.toString());

        String mapValues = dataObject.FieldPropertyValue(linkedTo, "mapcol-values");
        String linkedField;

        if (!TextUtils.isEmpty(mapValues)) {
            linkedField = "title";
        } else {
            linkedField = getStringProperty("linkedfield");

            if (TextUtils.isEmpty(linkedField))
                throw new IllegalArgumentException("Empty linkedfield attribute for field " + propName + " in object " + dataObject.toString());
        }

        // Each row is cast to ListItemCache, so the scan assumes the adapter holds cached rows,
        // and it stops at the first match.
        CellSpinnerAdapter adapter = this.adapter;

        for (int i = 0; i < adapter.getCount(); i++) {
            ListItemCache spinnerMap = (ListItemCache) (adapter.getItem(i));
            Object linkedFieldValue = spinnerMap.get(linkedField);

            if (TextUtils.equals(StringUtils.asString(linkedFieldValue), value)) {
                selectedIndex = i;
                return;
            }
        }

        selectedIndex = -1;
    }

    private void applyInputFilters(boolean upper, boolean lower, boolean fixedText, int size) {
        // Builds case and length filters from the field attributes: upper wins over lower, and
        // fixed-text adds a length filter of the field size. For example, upper plus fixed-text
        // with size 14 yields AllCaps then a 14-character limit.
        ArrayList<InputFilter> filters = null;

        if (upper) {
            filters = new ArrayList<>();
            filters.add(new InputFilter.AllCaps());
        } else if (lower) {
            filters = new ArrayList<>();
            filters.add((InputFilter) XOneEditText::toLowerCaseFilter);
        }

        if (fixedText) {
            if (filters == null)
                filters = new ArrayList<>();

            filters.add(new InputFilter.LengthFilter(size));
        }
    }

    private void initView() {
        // Builds the view once, in a required order: propName first because every attribute getter
        // reads it, then lock state and style, the label, the popup, sizing, colours, the data
        // collection with its adapter, and finally the enabled and focus state. It ends by
        // reporting the view to the host through openItem.
        Context context = getContext();
        AppContext appContext = xoneApp.getInstance();

        setOrientation(HORIZONTAL);
        setPadding(0, 0, 0, 0);

        isListHost = this.parentListener instanceof ListPagingView;

        this.propName = fieldProperty.getNode().getName();
        lockedScroll = locked | getBooleanProperty("locked", false);

        int sizeDefault = 14;
        int field_labelwidth_default = 10;

        // size falls back to fieldsize and then to 14; labelwidth defaults to 10, so a label is
        // created unless the attribute sets it to 0 or below.
        int fieldSize = getIntProperty("size", getIntProperty("fieldsize", sizeDefault));
        int fieldLabelWidth = getIntProperty("labelwidth", field_labelwidth_default);
        boolean fixedText = getBooleanProperty("fixed-text", false);
        boolean upper = getBooleanProperty("upper", false);
        boolean lower = getBooleanProperty("lower", false);

        floatingTooltip = getBooleanProperty("floating-tooltip", false);
        showCounter = getBooleanProperty("show-counter", false);
        showPasswordToggle = getBooleanProperty("show-password-visibility-toggle", false);
        imageSrc = getStringProperty("img-spinner");

        if (!TextUtils.isEmpty(imageSrc)) {
            String imgWidthAttrValue = getStringProperty("img-width");
            String imgHeightAttrValue = getStringProperty("img-height");
            int stackSize = appContext.getStackSize();
            int totalImgW = appContext.getVersionCode();

            // The image size is parsed with the current computed size as its minimum argument; its
            // width is counted in labelWidthTotal so the popup leaves room for the button.
            imageWidth = Utils.parseSizeScaled(context, imgWidthAttrValue, totalImgW, computedWidth, maxWidthAttr);
            imageHeight = Utils.parseSizeScaled(context, imgHeightAttrValue, stackSize, computedHeight, maxHeightAttr);
            labelWidthTotal += imageWidth;
            setGravity(Gravity.CENTER);
        }

        boolean visible = ViewLayoutHelper.isPropertyHidden(dataObject, this.fieldProperty, this.propName);

        // An external disable forces the lock before the property-lock check runs; once locked is
        // true, later checks cannot clear it.
        if (!locked)
            locked = !externalEnabled;

        if (!locked) {
            locked = ViewLayoutHelper.isPropertyLocked(dataObject, fieldProperty, this.propName);
        }

        ViewLayoutHelper.applyMargins(this, dataObject, this.propName,
                minWidthAttr, minHeightAttr, maxWidthAttr, maxHeightAttr, maxWidthLimit, maxHeightLimit);

        loadAsync = getBooleanProperty("load-async", false);

        // A supplied CSS item replaces the style. Otherwise non-script objects either re-evaluate
        // the existing style's attributes or build a fresh FieldStyle from the field node.
        if (cssItem != null) {
            viewInfo = (FieldStyle) cssItem;
        }

        if (!(dataObject instanceof ScriptObject)) {
            // Apply new viewInfo evaluated properties and values.
            if (viewInfo != null) {
                ViewStyler.applyEvaluatedAttributes(dataObject, viewInfo, this.propName);
            } else {
                viewInfo = new FieldStyle(dataObject, this.fieldProperty.getNode(), 1);
            }
        }

        // The label is added before the popup so it normally sits first in the horizontal row.
        if (fieldLabelWidth > 0 && !floatingTooltip) {
            Context labelContext = getContext();
            this.labelView = new DataTextView(labelContext);
            this.labelView.setEmbedded(true);

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            if (!TextUtils.isEmpty(viewInfo.labelAlign)) {
                ViewLayoutHelper.applyLayoutGravity(labelLayoutParams, viewInfo.labelAlign, Gravity.NO_GRAVITY);
            } else {
                labelLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }

            labelView.setId(ViewIds.spinnerLabel);
            addView(this.labelView, labelLayoutParams);

            labelView.createView(context, appContext, parentListener, dataObject, fieldProperty,
                    createdFromLayout, isReadOnlyParent, hasLabelFlag, locked, viewInfo,
                    minWidthAttr, minHeightAttr, maxWidthAttr, maxHeightAttr, cellPadding, listData,
                    maxWidthLimit, maxHeightLimit);

            // The label's width counts toward labelWidthTotal from its layout params when those
            // are positive, otherwise from its measured width; wrap or match values with no
            // measured width add nothing.
            if (labelView.getLayoutParams().width > 0) {
                labelWidthTotal += labelView.getLayoutParams().width;
            } else if (labelView.getWidth() > 0) {
                labelWidthTotal += labelView.getWidth();
            }

            labelView.setPadding(0, 0, 0, 0);
        }

        // popup-mode defaults to 1 and is handed unchanged to PopupSpinner.
        int mode = getIntProperty("popup-mode", 1);
        createPopup(mode);

        // Sizing runs only after createPopup because applyLayoutSize may set the popup's minimum
        // height.
        applyLayoutSize();

        // A non-negative computed height makes the popup fill the row's height (-1), while a
        // negative one lets it wrap its content.
        int layoutSizeH = computedHeight >= 0 ? -1 : LayoutParams.WRAP_CONTENT;

        LayoutParams popupLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, layoutSizeH);
        popupLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        String labelPosToLeft = getStringProperty("label-position");

        // With label-position "right" the popup goes in at index 0, so the label already added
        // ends up after it.
        if ("right".equals(labelPosToLeft)) {
            addView(this.popup, 0, popupLayoutParams);
        } else {
            addView(this.popup, popupLayoutParams);
        }

        applyInputFilters(upper, lower, fixedText, fieldSize);
        setTag(propName);

        // A view without layout params gets new ones sized like applyLayoutSize would size them;
        // existing params are overwritten with the same scaled values.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            int widthValue = Utils.scaleByPercent(computedWidth, maxWidthLimit);
            int heightValue = Utils.scaleByPercent(computedHeight, maxHeightLimit);
            layoutParams = new ViewGroup.LayoutParams(widthValue, heightValue);
        } else {
            layoutParams.width = Utils.scaleByPercent(computedWidth, maxWidthLimit);
            layoutParams.height = Utils.scaleByPercent(computedHeight, maxHeightLimit);
        }

        setLayoutParams(layoutParams);

        if (viewInfo.fixedLines) {
            setNestedScrollingEnabled(true);
        }

        // Sets the tag and id after the popup is attached so lookups by spinnerPopup or by
        // property name find it.
        notifyPropertyChanged(dataObject, propName);
        popup.setTag(this.propName);
        popup.setId(ViewIds.spinnerPopup);

        // Script objects take their whole spinner style from the script context. Other objects get
        // visibility, this view's background and a dropdown drawable built here.
        if (dataObject instanceof ScriptObject) {
            ScriptObject scriptObject = (ScriptObject) dataObject;
            // Apply script context style.
            ViewStyler.applySpinnerStyle(popup, viewInfo, scriptObject.getContext(), !locked, false);
        } else {
            ViewStyler.applySpinnerVisibility(popup, viewInfo);
            applyBackground();

            // Dropdown fill comes from popup-bgcolor, falling back to the style's text background
            // and then to -1, which as an ARGB int is opaque white.
            int textBgColor = StringUtils.parseColorOr(ViewStyler.firstPrefixedPropertyValue(dataObject, propName, "", "popup-bgcolor"), StringUtils.parseColorOr(viewInfo.textBgColor, -1));
            int textBorderColor;

            int defaultBorderColor = StringUtils.parseColor(viewInfo.foreColor);
            int cornerRadius = viewInfo.borderCornerRadius;

            // GradientDrawable takes eight radii, an x and y pair for each of the four corners, so
            // one corner radius is repeated eight times.
            float[] radii = new float[]{
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius};

            // The dropdown border uses borderColor when set, falling back to black if it cannot be
            // parsed; without it, the style's fore colour is used.
            if (!TextUtils.isEmpty(viewInfo.borderColor)) {
                textBorderColor = StringUtils.parseColorOr(viewInfo.borderColor, Color.BLACK);
            } else {
                textBorderColor = defaultBorderColor;
            }

            // Apply background drawable.
            int[] radius = new int[]{textBgColor, textBgColor};
            GradientDrawable dropDownDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, radius);
            dropDownDrawable.setStroke(viewInfo.borderWidth, textBorderColor);
            dropDownDrawable.setCornerRadii(radii);
            popup.setPopupBackgroundDrawable(dropDownDrawable);
        }

        ViewGroup.LayoutParams popupTieredLayoutParams = popup.getLayoutParams();
        // The popup takes the width left after the label and image, so computedWidth 600 with
        // labelWidthTotal 248 gives a 352-pixel popup. Non-positive sizes leave the params
        // untouched.
        if (computedWidth > 0) {
            popupTieredLayoutParams.width = computedWidth - labelWidthTotal;
        }

        if (computedHeight > 0) {
            popupTieredLayoutParams.height = computedHeight;
        }

        popup.setLayoutParams(popupTieredLayoutParams);
        // The dropdown opens below the field by default: by the scaled font size when the height
        // is negative, otherwise by the computed height. popup-vertical-offset overrides both.
        int defaultVerticalOffset = computedHeight < 0 ? ValueConverter.toInt(ViewStyler.computeScaledSize(getContext(), viewInfo.textFontSize)) : computedHeight;
        int popupVerticalOffset = getIntProperty("popup-vertical-offset", defaultVerticalOffset);
        popup.setDropDownVerticalOffset(popupVerticalOffset);
        // The collection is resolved before records-limit is read, because the limit is an
        // attribute of that collection; buildAdapter then depends on both.
        dataCollection = getCollection(this.dataObject, this.propName);

        recordsLimit = Utils.decodeInt(dataCollection.CollPropertyValue("records-limit"), 50);
        buildAdapter();

        popup.setEnabled(!locked);

        if (addButton != null) {
            addButton.setEnabled(!locked);
        }

        // The popup is never focusable, in either state; only clickability and, outside list
        // hosts, the scrollbar depend on the lock.
        if (!locked) {
            popup.setClickable(true);
            popup.setFocusable(false);
            popup.setFocusableInTouchMode(false);
        } else {
            popup.setFocusable(false);
            popup.setFocusableInTouchMode(false);

            if (!(parentListener instanceof ListPagingView)) {
                popup.setVerticalScrollBarEnabled(!lockedScroll);
            }
        }

        // Padding is applied only when at least one side is set, so a style without padding keeps
        // the popup's current padding.
        if (!TextUtils.isEmpty(viewInfo.leftPadding) || !TextUtils.isEmpty(viewInfo.topPadding) || !TextUtils.isEmpty(viewInfo.rightPadding) || !TextUtils.isEmpty(viewInfo.bottomPadding)) {
            ViewLayoutHelper.applyPadding(xoneApp.getInstance(), getContext(), popup, viewInfo.leftPadding, viewInfo.topPadding, viewInfo.rightPadding, viewInfo.bottomPadding,
                    minWidthAttr, minHeightAttr, maxWidthAttr, maxHeightAttr);
        }

        // Reports the built view to the host, passing the value computed by isPropertyHidden and
        // the current visibility.
        parentListener.openItem(getContext(), this, dataObject, propName, visible, getVisibility());
    }

    private void refreshView() {
        // Repeats the init styling for an existing view without rebuilding the label or popup.
        // viewLocked tracks the passed lock, the "locked" attribute and the property-lock check,
        // but not externalEnabled. The collection is reloaded only while unlocked.
        boolean viewLocked = locked | getBooleanProperty("locked", false);

        boolean visible = ViewLayoutHelper.isPropertyHidden(dataObject, this.fieldProperty, this.propName);

        if (!locked)
            locked = !externalEnabled;

        if (!locked) {
            locked = ViewLayoutHelper.isPropertyLocked(dataObject, fieldProperty, this.propName);
            if (locked) {
                viewLocked = true;
            }
        }

        ViewLayoutHelper.applyMargins(this, dataObject, this.propName, minWidthAttr, minHeightAttr, maxWidthAttr, maxHeightAttr, maxWidthLimit, maxHeightLimit);

        if (cssItem != null) {
            viewInfo = (FieldStyle) cssItem;
        }

        if (!(dataObject instanceof ScriptObject)) {
            // While the app reports itself destroyed, the style is rebuilt from the field node
            // instead of re-evaluating the current one.
            if (getApp().isDestroyed()) {
                viewInfo = new FieldStyle(dataObject, fieldProperty.getNode(), 1);
            } else {
                // Apply new viewInfo evaluated properties and values.
                if (viewInfo != null) {
                    ViewStyler.applyEvaluatedAttributes(dataObject, viewInfo, this.propName);
                } else {
                    viewInfo = new FieldStyle(dataObject, this.fieldProperty.getNode(), 1);
                }
            }
        }

        // The label is refreshed with the same host, object and sizing as this view so both stay
        // consistent.
        if (labelView != null) {
            labelView.Refresh(getContext(), xoneApp.getInstance(),
                    parentListener, dataObject, fieldProperty, locked, cssItem,
                    minWidthAttr, minHeightAttr, maxWidthAttr, maxHeightAttr, cellPadding, listData, maxWidthLimit, maxHeightLimit);
        }

        notifyPropertyChanged(dataObject, this.propName);
        applyLayoutSize();

        // Apply background drawable.
        if (dataObject instanceof ScriptObject) {
            ScriptObject scriptObject = (ScriptObject) dataObject;
            ViewStyler.applySpinnerStyle(popup, viewInfo, scriptObject.getContext(), !locked, false);
        } else {
            ViewStyler.applySpinnerVisibility(popup, viewInfo);
            applyBackground();

            int textBgColor = StringUtils.parseColorOr(ViewStyler.firstPrefixedPropertyValue(dataObject, propName, "", "popup-bgcolor"), StringUtils.parseColorOr(viewInfo.textBgColor, -1));
            int textBorderColor;

            int defaultBorderColor = StringUtils.parseColor(viewInfo.foreColor);
            int cornerRadius = viewInfo.borderCornerRadius;

            float[] radii = new float[]{
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius,
                    cornerRadius, cornerRadius};

            if (!TextUtils.isEmpty(viewInfo.borderColor)) {
                textBorderColor = StringUtils.parseColorOr(viewInfo.borderColor, Color.BLACK);
            } else {
                textBorderColor = defaultBorderColor;
            }

            // Apply background drawable.
            int[] radius = new int[]{textBgColor, textBgColor};
            GradientDrawable dropDownDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, radius);
            dropDownDrawable.setStroke(viewInfo.borderWidth, textBorderColor);
            dropDownDrawable.setCornerRadii(radii);
            popup.setPopupBackgroundDrawable(dropDownDrawable);
        }

        ViewGroup.LayoutParams popupTieredLayoutParams = popup.getLayoutParams();
        if (computedWidth > 0) {
            popupTieredLayoutParams.width = computedWidth - labelWidthTotal;
        }
        if (computedHeight > 0) {
            popupTieredLayoutParams.height = computedHeight;
        }

        popup.setLayoutParams(popupTieredLayoutParams);

        popup.setEnabled(!locked);

        if (addButton != null) {
            addButton.setEnabled(!locked);
        }

        // An unlocked refresh reloads the collection, which reruns the filter and the content
        // load, so an edited filter expression takes effect here.
        if (!locked) {
            reloadCollection();
            popup.setClickable(true);
            popup.setFocusable(false);
            popup.setFocusableInTouchMode(false);
        } else {
            popup.setFocusable(false);
            popup.setFocusableInTouchMode(false);

            // Outside list hosts, enabled and scrollbar state follow viewLocked. A view locked
            // only through setExternalEnabled(false) therefore ends enabled on this path.
            if (!(parentListener instanceof ListPagingView)) {
                popup.setEnabled(!viewLocked);
                popup.setVerticalScrollBarEnabled(!viewLocked);
            }
        }

        if (!TextUtils.isEmpty(viewInfo.leftPadding) || !TextUtils.isEmpty(viewInfo.topPadding) || !TextUtils.isEmpty(viewInfo.rightPadding) || !TextUtils.isEmpty(viewInfo.bottomPadding)) {
            ViewLayoutHelper.applyPadding(xoneApp.getInstance(), getContext(), popup, viewInfo.leftPadding, viewInfo.topPadding, viewInfo.rightPadding, viewInfo.bottomPadding,
                    minWidthAttr, minHeightAttr, maxWidthAttr, maxHeightAttr);
        }

        // Unlike initView, refresh tolerates a missing host and skips the notification.
        if (parentListener != null) {
            parentListener.openItem(getContext(), this, dataObject, propName, visible, getVisibility());
        }
    }

    //region Data
    private boolean getBooleanProperty(String key, boolean defaultValue) {
        // Reads a boolean attribute of this field; a null attribute or one StringUtils cannot
        // parse gives the default. Lookup failures are rethrown through Throwables.propagate.
        try {
            String valueStr = dataObject.FieldPropertyValue(this.propName, key);
            return valueStr == null ? defaultValue : StringUtils.parseBoolean(valueStr, defaultValue);
        } catch (Exception exception) {
            throw Throwables.propagate(exception);
        }
    }

    /**
     * Reads an integer attribute of this field; null or unparsable text gives the default, so
     * "abc" with default 50 yields 50.
     */
    private int getIntProperty(String key, int defaultValue) {
        try {
            String value = dataObject.FieldPropertyValue(this.propName, key);
            return value == null ? defaultValue : ValueConverter.toIntOr(value, defaultValue);
        } catch (Exception exception) {
            throw Throwables.propagate(exception);
        }
    }

    /**
     * Reads a string attribute of this field, returning "" for null so callers only need an
     * emptiness check.
     */
    private String getStringProperty(String key) {
        try {
            String value = dataObject.FieldPropertyValue(this.propName, key);
            return value == null ? "" : value;
        } catch (Exception exception) {
            throw Throwables.propagate(exception);
        }
    }

    /**
     * Both branches create the popup on the light-themed context. With scrolling locked it is also
     * aligned start and vertically centred, and disabled when any add-on attribute is on.
     */
    public final void createPopup(int popupMode) {
        if (!lockedScroll) {
            popup = new PopupSpinner(getNewThemedContext(), popupMode);
        } else {
            boolean hasAddons = hasAddons();

            popup = new PopupSpinner(getNewThemedContext(), popupMode);

            if (hasAddons) {
                popup.setEnabled(false);
            }

            popup.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    public final IXoneCollection getCollection(IXoneObject dataObject, String fieldName) {
        // Resolves the collection behind this field. linkedto is always required. A mapcol-values
        // list short-circuits to a generated collection; otherwise linkedfield, mapcol and mapfld
        // must all be set and mapcol names the collection to load. Missing attributes throw
        // IllegalArgumentException, and a missing collection throws NullPointerException.
        if (dataObject == null) {
            throw new IllegalArgumentException("Empty data object");
        }

        if (TextUtils.isEmpty(fieldName)) {
            throw new IllegalArgumentException("Empty field name for object " + dataObject);
        }

        String linkedTo = dataObject.FieldPropertyValue(fieldName, "linkedto");
        if (TextUtils.isEmpty(linkedTo)) {
            throw new IllegalArgumentException("Empty linkedto attribute for field " + fieldName + " in object " + dataObject);
        }

        String mapColValues = dataObject.FieldPropertyValue(linkedTo, "mapcol-values");

        if (!TextUtils.isEmpty(mapColValues)) {
            // Has map
            return getOrCreateCollection(dataObject, linkedTo, mapColValues);
        }

        String linkedField = dataObject.FieldPropertyValue(fieldName, "linkedfield");
        if (TextUtils.isEmpty(linkedField)) {
            throw new IllegalArgumentException("Empty linkedfield attribute for field " + fieldName + " in object " + dataObject);
        }

        String mapCol = dataObject.FieldPropertyValue(linkedTo, "mapcol");
        if (TextUtils.isEmpty(mapCol))
            throw new IllegalArgumentException("Empty mapcol attribute for field " + fieldName + " in object " + dataObject);

        String mapFld = dataObject.FieldPropertyValue(linkedTo, "mapfld");
        if (TextUtils.isEmpty(mapFld))
            throw new IllegalArgumentException("Empty mapfld attribute for field " + fieldName + " in object " + dataObject);

        String filter = dataObject.FieldPropertyValue(linkedTo, "filter", false);

        IXoneCollection dataColl;
        dataColl = dataObject.getOwnerCollection().getOwnerApp().GetCollection(mapCol);

        if (dataColl == null) {
            throw new NullPointerException("Cannot find collection " + mapCol);
        }

        // The filter is prepared against the data object. The collection is cleared only when the
        // prepared expression differs from its current filter, so an unchanged filter keeps rows
        // already loaded. With no filter attribute the filter is reset to null without clearing.
        if (!StringUtils.isEmpty(filter)) {
            String expression = dataObject.PrepareSqlString(filter);

            if (!StringUtils.areEqual(dataColl.getFilter(), expression)) {
                dataColl.setFilter(dataObject.PrepareSqlString(filter));
                dataColl.Clear();
            }
        } else {
            dataColl.setFilter(null);
        }

        return dataColl;
    }

    public final XoneDataCollection createCollection(XoneApplication application, String name) {
        // Fills the template with the requested name, parses it from UTF-8 bytes and registers its
        // root as a "coll" entry in the configuration. Only then does it ask the application for
        // the collection by name. The stream is closed in finally, even if parsing throws.
        String xmlString = getCollectionTemplate();
        xmlString = xmlString.replace("##SPINNER_TEMPLATE_COLL_NAME##", name);

        XmlDocument xmlDocument = XmlDocument.create();
        byte[] xmlBlob = xmlString.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlBlob);
        try {
            xmlDocument.load(null, null, inputStream, false);
        } finally {
            Utils.closeQuietly(inputStream);
        }

        XmlElement xmlElement = xmlDocument.getRootNode();
        XmlNode collPropsNode = application.GetConfigurationNode();

        if (collPropsNode == null) {
            throw new IllegalArgumentException("collPropsNode == null");
        }

        collPropsNode.addAttribute(xmlElement, "coll", null, null);

        return application.GetCollection(name);
    }

    public final IXoneCollection getOrCreateCollection(IXoneObject dataObject, String key, String mapColValues) {
        // Splits the value list on commas and trims every entry, so " A, B ,C" becomes A, B and C.
        // An empty list becomes one empty entry, because splitting "" yields one element.
        if (mapColValues == null)
            mapColValues = "";

        mapColValues = mapColValues.trim();

        String[] mapColValuesList = mapColValues.split(",");

        for (int i = 0; i < mapColValuesList.length; i++) {
            if (mapColValuesList[i] == null) {
                mapColValuesList[i] = "";
            }

            mapColValuesList[i] = mapColValuesList[i].trim();
        }

        XoneApplication appData = (XoneApplication) dataObject.getOwnerApp();

        if (appData == null) {
            throw new NullPointerException("appData == null");
        }

        XoneDataCollection dataColl;
        // The generated collection is named after the linkedto field and the owner collection's
        // hash code, so "COUNTRY" with hash 12345 becomes "COUNTRY_12345" and each owner
        // collection gets its own copy.
        String collName = key + "_" + StringUtils.asString(dataObject.getOwnerCollection().hashCode());

        // A CollectionLoadException on lookup is taken as "not registered yet" and answered by
        // building it from the template. Either way the collection is refilled on every call.
        try {
            dataColl = appData.GetCollection(collName);
        } catch (CollectionLoadException exception) {
            dataColl = createCollection(appData, collName);
        }

        fillCollection(dataColl, mapColValuesList);

        return dataColl;
    }

    public final void fillCollection(XoneDataCollection dataColl, String[] values) {
        // The collection is unlocked before being cleared and refilled, and locked again
        // afterwards. Each value becomes one object with MAP_TEXT set, in list order, so "A,B"
        // gives two rows.
        dataColl.Unlock();
        dataColl.Clear();

        for (String value : values) {
            XoneDataObject item = dataColl.CreateObject();
            item.put("MAP_TEXT", value);
            dataColl.AddItem(item);
        }

        dataColl.Lock();
    }

    public final String getLinkedField(IXoneObject dataObject, String fieldName) {
        // Returns the linkedfield attribute. When that is empty but linkedto is set, it returns
        // "title" for a value list and "" otherwise; null object or field gives null.
        if (dataObject == null || StringUtils.isEmpty(fieldName))
            return null;

        String linkedField = dataObject.FieldPropertyValue(fieldName, "linkedfield");
        String linkedTo = dataObject.FieldPropertyValue(fieldName, "linkedto");

        if (StringUtils.isEmpty(linkedField) && !StringUtils.isEmpty(linkedTo)) {
            String mapValues = dataObject.FieldPropertyValue(linkedTo, "mapcol-values");
            return !TextUtils.isEmpty(mapValues) ? "title" : "";
        }

        return linkedField;
    }

    public final void buildAdapter() {
        // Builds the adapter from layout 4 of the collection's view layout, whose first visible
        // property decides linkedFieldProperty. Missing layout data or an empty visible list
        // throws, because the adapter would have no column to show. The adapter is sized to the
        // popup width and then filled by loadMoreRecords.
        ViewLayout viewLayout = dataCollection.getViewLayout();

        if (viewLayout == null) {
            throw new NullPointerException("View layout data not found for collection " + dataCollection.getName());
        }

        ViewLayout viewLayoutData = viewLayout.getLayout(4);
        List visibleProps = viewLayoutData.getProperties().getVisibleNames();

        if (visibleProps.isEmpty())
            throw new IllegalArgumentException("Error, content " + propName + " does not have visible properties");

        PageSource firstProperty = viewLayoutData.getProperties().getProperty((String) visibleProps.get(0));

        linkedFieldProperty = ViewLayout.getLinkedProperty(firstProperty);

        if(!linkedFieldProperty.isValid())
            linkedFieldProperty = firstProperty;

        int flags = 0;
        CellSpinnerAdapter adapter = new CellSpinnerAdapter(getContext(), dataObject, fieldProperty, this.propName, getLinkedField(dataObject, this.propName),
                dataCollection, linkedFieldProperty, this,
                -1, computedWidth - labelWidthTotal, computedHeight,
                maxWidthAttr, maxHeightAttr, cellPadding, listData, maxWidthLimit, maxHeightLimit, flags, false);

        this.adapter = adapter;
        loadMoreRecords();
    }

    public final void loadMoreRecords() {
        // Detaches the adapter before loading so the popup does not show rows while they are
        // replaced; setRowSelected with action 1 attaches it again. The extra-column array carries
        // the non-ID mapfld when there is one.
        setRowSelected(0, false);
        String nonIdMapFld = getNonIdMapFld();
        ContentLoadTask t = new ContentLoadTask(this, dataCollection, linkedFieldProperty, adapter,
                true, "", recordsLimit, false,
                TextUtils.isEmpty(nonIdMapFld) ? null : new String[]{nonIdMapFld});

        // load-async chooses between startAsync and runSeriallyAsyncTask on the same task object.
        if (loadAsync) {
            t.startAsync();
        } else {
            t.runSeriallyAsyncTask();
        }
    }

    //endregion

    //region Events

    @Override
    public void setExternalEnabled(boolean enabled) {
        this.externalEnabled = enabled;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Ignores positions at or beyond the row count, such as the one setRowSelected uses when no
     * row matches. Otherwise it writes the choice back and clears the popup's focus; failures are
     * posted to the activity handler.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        try {
            if (position >= adapter.getCount()) {
                return;
            }

            selectLinkedItem(adapter, dataObject, propName, position);
            popup.clearFocus();
        } catch (Exception exception) {
            MessageDispatcher.postErrorMessage(getActivity().getHandler(), "", exception, dataObject.getOwnerApp());
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

    }

    @Override
    public void openUrl(Context context, View view, String value) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Outside a list host, a touch-down starts vertical nested scrolling and up or cancel stops
     * it, so an enclosing scroll container can take part. The event always goes on to the default
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        if (!isListHost) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                }
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    stopNestedScroll();
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void startIntent(Intent intent) {

    }

    //endregion

    //region List view implements
    @Override
    public IXoneObject getSelectedObject() {
        return null;
    }

    /**
     * Falls back to printing the stack trace when no activity can be resolved from the context.
     */
    @Override
    public void logError(Throwable error) {
        XoneBaseActivity activity = getActivity();

        if (activity != null) {
            activity.logError(error);
        } else {
            error.printStackTrace();
        }
    }

    /**
     * Resolves the collection again, picking up filter changes, and reloads from the first page.
     */
    public final void reloadCollection() {
        dataCollection = getCollection(dataObject, this.propName);
        loadMoreRecords();
    }

    @Override
    public void handleClick(View view) {

    }

    @Override
    public String getSelectedProperty() {
        return null;
    }

    /**
     * Page changes, scroll positions and list starts are delegated to ListViewHelper, which
     * receives this view as the list.
     */
    @Override
    public void scrollTo2(int position) {
        ListViewHelper.onPageChanged(this, position);
    }

    @Override
    public void notifyPropertyChanged(IXoneObject dataObject, String propertyName) {

    }

    @Override
    public void setSelectedIndex(int index) {
        ListViewHelper.onScrolled(this, index);
    }

    @Override
    public void refreshList() {
        ListViewHelper.onStart(this);
    }

    /**
     * Action 1 attaches the adapter and restores the selection. A matching row is selected in both
     * popup and adapter; otherwise the position just past the last row is used, which
     * onItemSelected ignores. The listener is registered only after that. Action 0 detaches the
     * adapter; other values do nothing.
     */
    @Override
    public void setRowSelected(int action, boolean flag) {
        if (action == 1) {
            popup.setAdapter(adapter);
            popup.setSelected(false);

            // Validate selected value.
            try {
                getSelectedItemFromLinked();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            if (selectedIndex >= 0) {
                popup.setSelection(selectedIndex, true);
                adapter.setSelectedPosition(selectedIndex);
            } else {
                popup.setSelection(adapter.getCount(), true);
            }

            popup.setOnItemSelectedListener(this);
        } else if (action == 0) {
            // Detach the adapter.
            popup.setAdapter(null);
        }
    }

    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelectedView(View convertView) {

    }

    @Override
    public int getScreenWidth() {
        return 0;
    }

    @Override
    public int getScreenHeight() {
        return 0;
    }

    @Override
    public void setRecordsEof(boolean mEof) {

    }

    /**
     * Always reports the end of records as reached.
     */
    @Override
    public boolean getRecordsEof() {
        return true;
    }

    @Override
    public void onLoadComplete() {

    }

    //endregion

    //region IXoneView implements

    @Override
    public void createView(Context cnt, AppContext appContext, WebViewHost parent,
                           IXoneObject dataObject, PageSource propertyDefinition,
                           Boolean createdFromLayout, Boolean isReadOnlyParent, Boolean hasLabelFlag,
                           Boolean locked, PropertyNamed cssItem, int minWidth, int minHeight,
                           int maxWidth, int maxHeight, int paddingLeft, List listData, int maxWidthLimit, int maxHeightLimit) {
        // Stores every argument and resets selectedIndex to -1 before initView, which reads these
        // fields throughout. created turns true only after initView returns, so an exception
        // inside it leaves the view uncreated.
        this.parentListener = parent;
        this.dataObject = dataObject;
        this.fieldProperty = propertyDefinition;
        this.createdFromLayout = createdFromLayout;
        this.isReadOnlyParent = isReadOnlyParent;
        this.hasLabelFlag = hasLabelFlag;
        this.locked = locked;
        this.cssItem = cssItem;
        this.minWidthAttr = minWidth;
        this.minHeightAttr = minHeight;
        this.maxWidthAttr = maxWidth;
        this.maxHeightAttr = maxHeight;
        this.cellPadding = paddingLeft;
        this.listData = listData;
        this.maxWidthLimit = maxWidthLimit;
        this.maxHeightLimit = maxHeightLimit;
        selectedIndex = -1;

        initView();

        created = true;
    }

    @Override
    public void openItem(Context context, View view, IXoneObject dataObject, String propertyName, boolean runScript, int visibility) {

    }

    @Override
    public ObjectBinding getXoneViewInfo() {
        // Created on first call with the "prop" kind, the current propName and the current data
        // object, then cached.
        if (xoneViewInfo == null) {
            xoneViewInfo = new ObjectBinding("prop", this.propName, dataObject);
        }
        return xoneViewInfo;
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public void invokeNamed(String name, Object[] args, boolean runScript) {

    }

    @Override
    public void invokeMethod(String scriptMethod, String params, boolean runScript) {

    }

    @Override
    public void openItemDialog(Context context, View view, IXoneObject dataObject, String propertyName, boolean runScript, int visibility) {

    }

    @Override
    public void invokeArray(Object[] invokeValues, boolean createNew) {

    }

    @Override
    public void setFloating(boolean isFloating) {
        floating = isFloating;
    }

    @Override
    public boolean isFloating() {
        return floating;
    }

    @Override
    public void Refresh(Context cnt, AppContext appContext,
                        WebViewHost parent, IXoneObject dataObject,
                        PageSource propertyDefinition, Boolean viewLocked,
                        PropertyNamed cssItem, int minWidth, int minHeight,
                        int maxWidth, int maxHeight, int paddingLeft, List listData,
                        int maxWidthLimit, int maxHeightLimit) {
        // A first Refresh on an uncreated view runs createView with the createdFromLayout,
        // read-only-parent and label flags all false, and skips refreshView. Later calls replace
        // the host, object, lock, CSS item and size limits before refreshing.
        if (!created) {
            createView(getContext(), appContext, parent, dataObject, propertyDefinition,
                    false, false, false, viewLocked, cssItem,
                    minWidth, minHeight, maxWidth, maxHeight, paddingLeft, listData,
                    maxWidthLimit, maxHeightLimit);
            return;
        }

        this.parentListener = parent;
        this.dataObject = dataObject;
        this.fieldProperty = propertyDefinition;
        this.locked = viewLocked;
        this.cssItem = cssItem;

        this.minWidthAttr = minWidth;
        this.minHeightAttr = minHeight;
        this.maxWidthAttr = maxWidth;
        this.maxHeightAttr = maxHeight;
        this.cellPadding = paddingLeft;
        this.listData = listData;
        this.maxWidthLimit = maxWidthLimit;
        this.maxHeightLimit = maxHeightLimit;

        refreshView();
    }

    @Override
    public int getLastIndexObjectView() {
        return this.lastIndexObjectView;
    }

    @Override
    public void setLastIndexObjectView(int value) {
        this.lastIndexObjectView = value;
    }

    @Override
    public void setTouchLocked(boolean locked, boolean forcedLock) {

    }

    /**
     * Same lookup as the private getActivity, cast to any Activity subtype.
     */
    public <T extends Activity> T getParentActivity() {
        return (T) getActivity();
    }

    @Override
    public Handler getUiHandler() {
        return null;
    }

    @Override
    public void setItemSelected(View view, boolean isSelected) {

    }

    @Override
    public ActivityHost2 getXoneActivity() {
        // Delegates to the host, so it needs parentListener set by createView or Refresh.
        return this.parentListener.getXoneActivity();
    }

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public String getCellBackgroundImage() {
        return null;
    }

    @Override
    public boolean isCreated() {
        return this.created;
    }

    //endregion

    //region Background.
    public final void applyBackground() {
        // Picks colours from the lock state. The border uses the disabled or normal fore colour,
        // falling back to black, and borderColor overrides both. The fill uses the disabled or
        // normal background colour, or none. A background image wins over colours. Otherwise a
        // rounded bordered drawable is used when border and radius are set, then a plain fill,
        // then the platform dropdown drawable.
        boolean viewBorder = viewInfo.textBorder;
        int textBorderWidth = viewInfo.borderWidth;

        String textForeColor = viewInfo.textForeColor;
        String textForeColorDisabled = viewInfo.textForeColorDisabled;

        String textBgColor = viewInfo.textBgColor;
        String textBgColorDisabled = viewInfo.textBgColorDisabled;

        int textBorderColor;

        if (locked) {
            if (!TextUtils.isEmpty(textForeColorDisabled)) {
                textBorderColor = StringUtils.parseColorOr(textForeColorDisabled, Color.BLACK);
            } else {
                textBorderColor = Color.BLACK;
            }
        } else {
            if (!TextUtils.isEmpty(textForeColor)) {
                textBorderColor = StringUtils.parseColorOr(textForeColor, Color.BLACK);
            } else {
                textBorderColor = Color.BLACK;
            }
        }

        if (!TextUtils.isEmpty(viewInfo.borderColor)) {
            textBorderColor = StringUtils.parseColorOr(viewInfo.borderColor, Color.BLACK);
        }

        Integer textNumBgColor = null;

        if (locked) {
            if (!TextUtils.isEmpty(textBgColorDisabled)) {
                textNumBgColor = StringUtils.parseColorNullable(textBgColorDisabled, null);
            }
        } else if (!TextUtils.isEmpty(textBgColor)) {
            textNumBgColor = StringUtils.parseColorNullable(textBgColor, null);
        }

        if (!TextUtils.isEmpty(viewInfo.imageBackground)) {
            // The image path is resolved against the app path and stored back into the style
            // before the drawable is loaded from it.
            viewInfo.imageBackground = Utils.resolvePath(null, xoneApp.getInstance().getAppPath(), viewInfo.imageBackground, false, 2);

            Drawable bgDraw = Drawable.createFromPath(viewInfo.imageBackground);
            setBackground(bgDraw);
        } else {
            int cornerRadius = viewInfo.borderCornerRadius;

            // A radius of -1 or a turned-off border skips the rounded drawable; with no fill
            // colour the rounded drawable is white.
            if (cornerRadius != -1 && viewBorder) {
                int cornerRadius2 = viewInfo.borderCornerRadius;
                float[] radii = new float[]{
                        cornerRadius2, cornerRadius2,
                        cornerRadius2, cornerRadius2,
                        cornerRadius2, cornerRadius2,
                        cornerRadius2, cornerRadius2};
                int[] colors;

                if (textNumBgColor != null) {
                    colors = new int[]{textNumBgColor, textNumBgColor};
                } else {
                    colors = new int[]{Color.WHITE, Color.WHITE};
                }

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setStroke(textBorderWidth, textBorderColor);
                gradientDrawable.setCornerRadii(radii);
                setBackground(gradientDrawable);
            } else if (textNumBgColor != null) {
                setBackground(null);
                setBackgroundColor(textNumBgColor);
            } else {
                setBackgroundResource(android.R.drawable.btn_dropdown);
            }
        }

        // The image button is refreshed last, whichever background was chosen.
        applyButton();
    }

    public final void applyButton() {
        // Only with img-spinner set: resolves and localizes the image path, loads it at the parsed
        // image size and uses it as the button background. The popup's own background layers are
        // hidden. An existing button with the spinnerButton id is reused; otherwise one is created
        // and appended at the image size.
        if (TextUtils.isEmpty(this.imageSrc)) {
            return;
        }

        Context context = getContext().getApplicationContext();
        AppContext appContext = (AppContext) context;

        try {
            String imagePath =
                    Utils.resolveResourcePath(context, appContext.getVersionName(),
                            appContext.getLanguage(), this.imageSrc, false, 2);

            imagePath = LocalizationUtils.localizeFilePath(context, imagePath, appContext.getLanguage());

            Drawable background = appContext.loadIcon(context, imagePath,
                    0, imageWidth, imageHeight);

            popup.hideBackgroundLayers();
            addButton = findViewById(ViewIds.spinnerButton);

            if (addButton == null) {
                Context popContext = getContext();
                addButton = new Button(popContext);
                addButton.setId(ViewIds.spinnerButton);
                addButton.setOnClickListener(view -> onButtonClick(view));
                LayoutParams params = new LayoutParams(imageWidth, imageHeight);
                addView(addButton, params);
            }

            addButton.setBackground(background);
        } catch (Exception exception) {
            throw Throwables.propagate(exception);
        }
    }

    /**
     * Tapping the image button opens the dropdown as if the popup itself had been clicked.
     */
    public final void onButtonClick(View view) {
        popup.performClick();
    }
    //endregion

    //Implement Paging.
    @Override
    public void getMoreRecords() {
        // Loads the next page with the field property and recordsLimit, using the same async
        // switch as loadMoreRecords. Errors are logged instead of thrown.
        try {
            ContentLoadTask t = new ContentLoadTask(this, dataCollection, fieldProperty, adapter,
                    false, null, recordsLimit, true);

            if (loadAsync) {
                t.startAsync();
            } else {
                t.runSeriallyAsyncTask();
            }
        } catch (Exception ex) {
            this.logError(ex);
        }
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return false;
    }

    @Override
    public void setIsListViewRefreshing(boolean refreshing) {

    }

    @Override
    public List<CssStyle> getListPropData() {
        return new ArrayList<>();
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public View getFooterView() {
        return ListViewHelper.getFooterView(this);
    }

    // Nested scrolling is always kept enabled, whatever the argument.
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(true);
    }

    /**
     * Nested scroll start and stop pass straight to LinearLayout; onTouchEvent calls these
     * overrides.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        return super.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        super.stopNestedScroll();
    }
}
