/*
 * Binds one data-object property to a text field built as a horizontal LinearLayout: an optional
 * label, an inner text view whose class createTextView picks from the field's properties, and
 * optional phone and barcode buttons. createView stores layout inputs and runs initView once to
 * read properties, build and size the children, and wire this view as text watcher and
 * editor-action listener; later Refresh calls update the stored state and rerun refreshView.
 * notifyPropertyChanged pushes values into the text, and edits return as ontextchanged,
 * ontextlengthchanged and oneditoraction script events. Script-callable methods marshal work onto
 * the main thread, and a script-started chronometer executor is shut down on detach.
 */
package com.pelvera.android.framework.views;

import app.config.ScopedValueStore;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ChronometerHost;
import app.core.ChronometerTicker;
import app.core.ErrorReporter;
import app.core.Floatable;
import app.core.ListPagingView;
import app.core.ObjectBinding;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.ScriptObject;
import app.core.WebViewHost;
import app.core.XmlNodeList;
import app.error.Reflect;
import app.error.Throwables;
import app.image.ViewLayoutHelper;
import app.javascript.JsConversions;
import app.javascript.ScriptUtils;
import app.listeners.CopyPasteBlockCallback;
import app.listeners.EditorActionListener;
import android.text.method.DigitsKeyListener;
import app.style.FieldStyle;
import app.style.ViewStyler;
import app.task3.PauseController;
import app.task3.PausableScheduledExecutor;
import app.task3.TaskExecutors;
import app.ui.AutoSizeTextView;
import app.ui.ClearableEditText;
import app.ui.DataTextView;
import app.ui.LollipopEditText;
import app.ui.LollipopTextInputEditText;
import app.ui.SecureTextView;
import app.util.CalendarUtils;
import app.util.LocalizationUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import app.drawable.RoundedDrawable;

import app.gesture.GestureHelper;

import app.page.PageSource;

import app.events.EventArg;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnEditorAction;
import com.pelvera.android.script.events.EventOnTextChanged;
import com.pelvera.android.script.events.EventOnTextLengthChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDataCommon;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * The view is its own TextWatcher and editor-action listener for the inner text view, and a
 * ChronometerHost that hands itself to ChronometerTicker. Most public fields are plain state
 * written by createView, initView and refreshView and read back by the other methods, so they are
 * only meaningful after createView has run.
 */
@ScriptAllowed
public final class XOneEditText extends LinearLayout implements IXoneView, ObjectPropertyListener, IXoneViewInfo, Floatable, TextView.OnEditorActionListener, TextWatcher, ChronometerHost {
    /**
     * Both paddings are converted to pixels once, when the class loads, from 4 dp and 8 dp. The
     * synthesized pressed image shrinks a bitmap by PADDING_LARGE on each axis and draws it at
     * offset PADDING_SMALL. If these come to 8 and 16 px, a 100x100 bitmap is drawn as 84x84 at
     * (8, 8), which leaves 8 px on every side.
     */
    public static final int PADDING_SMALL = Utils.dpToPxContext(xoneApp.getInstance(), 4);
    public static final int PADDING_LARGE = Utils.dpToPxContext(xoneApp.getInstance(), 8);

    /**
     * Written by applyPhoneButtonBackground from the with-phone-permission property and read back
     * through isWithPhonePermission; it stays false when no phone button is built.
     */
    public boolean withPhonePermission = false;
    /**
     * propName is the property node's name, set in initView before any property getter runs,
     * because every getter looks up field properties under it. type comes from the type property
     * and is defaulted to "T" by notifyPropertyChanged. Its prefix chooses the formatting
     * ("THTML", or "N" plus a digit count) and whether the field is a password ("X").
     */
    public String propName = null, type;

    /**
     * True when the event listener is a ListPagingView; onTouchEvent then skips starting and
     * stopping the vertical nested scroll.
     */
    public boolean scrollingDisabled;
    /**
     * Tag of another XOneEditText under the same root view that receives focus on Enter or the
     * Next action; it is read from next-focus and is empty rather than null when that property is
     * unset.
     */
    public String nextFocusTag;
    /**
     * Each list stays null when the data object has no handler for the matching event. A non-null
     * text list makes this view a text watcher, and a non-null editor list, or a next-focus tag,
     * makes it the editor-action listener.
     */
    public List textChangedCallbacks, textLengthCallbacks, editorActionCallbacks;
    /**
     * When false, the next initView or refreshView forces readOnly to true. setExternalEnabled
     * only stores the value, so it takes effect on the following refresh.
     */
    public boolean externalEnabled = true;

    /**
     * Set only after initView returns. Refresh reads it to choose between a full build and an
     * update, so a build that throws is tried again on the next Refresh.
     */
    public boolean viewCreated;
    public WebViewHost eventListener;
    public IXoneObject dataObject;
    public PageSource dataSource;

    /**
     * The first three flags are passed on unchanged to the label's createView. locked is readOnly,
     * or the locked property, taken at build time, and it selects the text-view variant and
     * whether an editor listener is installed. readOnly can be raised later by external disabling
     * or a locked property.
     */
    public boolean labelVisible, hintVisible, iconsVisible, readOnly, locked;
    public FieldStyle cssItem;
    /**
     * Sizing inputs stored by createView and Refresh and reused to resolve the sizes in the style.
     * widthPercent also sets the text's horizontal scale, so 100 gives a factor of 1.0 and 80
     * gives 0.8.
     */
    public int parentWidth, parentHeight, maxWidth, maxHeight, cellIndex, widthPercent, heightPercent;
    /**
     * labelWidthTotal adds up the label width and the icon widths and is subtracted from
     * computedWidth to size the inner text. For example, a width of 600, a 150 px label and a 64
     * px phone icon leave 386 px for the text.
     */
    public int computedWidth, computedHeight, labelWidthTotal;
    public List extraItems;

    /**
     * Built lazily by getXoneViewInfo from the propName and dataObject current at its first call;
     * it is not rebuilt when Refresh later swaps the data object.
     */
    public ObjectBinding xoneViewInfo;
    public DataTextView labelView;

    /**
     * The inner field, whose concrete class createTextView picks. It is null until initView runs,
     * and most helpers dereference it without a check.
     */
    public TextView textView;
    /**
     * Created only when the barcode or phone property is true, in addIconViews; otherwise both
     * stay null.
     */
    public ImageView barcodeView;
    public ImageButton phoneButton;
    /**
     * floatingTooltip, showCounter, showPasswordToggle and showClearToggle together make up
     * hasDecorations, which wraps the text in a TextInputLayout. undoButton defaults to true and
     * picks the clearable variant for undecorated editable fields.
     */
    public boolean floating, floatingTooltip, showCounter, autocomplete, showPasswordToggle, showClearToggle, undoButton;

    /**
     * Created together by startChronometer, with the controller acting as the executor's pause
     * hook. stopChronometer drops both, so the pause and resume calls do nothing until the next
     * start.
     */
    public PausableScheduledExecutor chronometerExecutor;
    public PauseController chronometerThread;

    public final GestureHelper gestureHelper = new GestureHelper(this);
    /**
     * Set by beforeTextChanged when an edit removes more characters than it inserts.
     * afterTextChanged then skips the synchronous text-changed script, so deletions are never
     * rewritten by it.
     */
    public boolean textShrinking;

    /**
     * Only the LinearLayout is set up here; the field stays empty until createView, or a first
     * Refresh, builds its children.
     */
    public XOneEditText(Context context) {
        super(context);
    }

    /**
     * Each factory builds one variant of the inner text view. The hacked variants receive
     * needsLollipopHack's result, which is true only on API 21 or 22 and only when decorations are
     * enabled.
     */
    public static LollipopEditText newHackedEditText(Context context, boolean sdk21_22) {
        LollipopEditText res = new LollipopEditText(context);

        res.setLollipopHack(sdk21_22);

        return res;
    }

    public static SecureTextView newPlainEditText(Context context) {
        return new SecureTextView(context);
    }

    /**
     * Chosen for locked, undecorated, non-autocomplete fields whose style sets autoFontSize;
     * auto-sizing is switched on before the view is returned.
     */
    public static AutoSizeTextView newAutoSizeTextView(Context context) {
        AutoSizeTextView res = new AutoSizeTextView(context);

        res.setAutoSize(true);

        return res;
    }

    public static AutoCompleteTextView newAutoCompleteView(Context context) {
        return new AutoCompleteTextView(context);
    }

    /**
     * The variant for editable, undecorated fields when undo-button is on, which is the default;
     * it is also used for locked decorated fields whose event listener is not an IXoneView.
     */
    public static ClearableEditText newHackedTextInput(Context context, boolean sdk21_22) {
        ClearableEditText res = new ClearableEditText(context);

        res.setLollipopHack(sdk21_22);

        return res;
    }

    /**
     * Every inner text view is created from a fresh wrapper with the device-default theme, so its
     * styling does not depend on the hosting activity's theme.
     */
    private Context getNewThemedContext() {
        return new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault);
    }

    /**
     * Used for decorated fields whose event listener is an IXoneView, whether or not the field is
     * locked.
     */
    public static LollipopTextInputEditText newHackedTextView(Context context, boolean sdk21_22) {
        LollipopTextInputEditText res = new LollipopTextInputEditText(context);

        res.setLollipopHack(sdk21_22);

        return res;
    }

    /**
     * TextInputLayout puts its edit text inside an inner frame, so both the parent and the
     * grandparent are checked. It returns null for undecorated fields or a detached view, and it
     * requires textView to exist.
     */
    @Nullable
    private TextInputLayout getParentTextInputLayout() {
        final View vTextField = textView;
        final ViewParent parent = vTextField.getParent();

        if (parent instanceof TextInputLayout)
            return (TextInputLayout) parent;

        if (parent ==  null)
            return null;

        final ViewParent grandParent = parent.getParent();

        if (grandParent instanceof TextInputLayout)
            return (TextInputLayout) grandParent;

        return null;
    }

    /**
     * An InputFilter that returns null, meaning accept as typed, unless the inserted range holds
     * an upper-case letter. In that case the whole range is lower-cased with the default locale,
     * keeping spans when the source has them. For example, "ab" yields null and "aB" becomes "ab".
     */
    public static CharSequence toLowerCaseFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++)
            if (Character.isUpperCase(source.charAt(i))) {
                final char[] v = new char[end - start];
                TextUtils.getChars(source, start, end, v, 0);
                final String replacement = new String(v).toLowerCase(Locale.getDefault());

                if (!(source instanceof Spanned))
                    return replacement;

                final Spannable spannable = new SpannableString(replacement);
                TextUtils.copySpansFrom((Spanned) source, start, end, null, spannable, 0);

                return spannable;
            }

        return null;
    }

    /**
     * Recomputes both sizes from the style, defaulting empty entries to "-2", and writes the
     * layout params only when the percent-scaled values differ, which avoids a needless relayout.
     * Nothing is written while the view has no layout params. Min and max height are reapplied
     * last.
     */
    private void updateLayoutSize() {
        final Context context = getContext();

        computedWidth = Utils.parseSizeScaled(context, StringUtils.defaultIfEmpty(cssItem.width, "-2"), xoneApp.getInstance().getScreenWidth(), parentWidth, maxWidth);
        computedHeight = Utils.parseSizeScaled(context, StringUtils.defaultIfEmpty(cssItem.height, "-2"), xoneApp.getInstance().getScreenHeight(), parentHeight, maxHeight);

        final ViewGroup.LayoutParams vLayoutParams = getLayoutParams();

        if (vLayoutParams != null) {
            final int width = Utils.scaleByPercent(computedWidth, widthPercent);
            final int height = Utils.scaleByPercent(computedHeight, heightPercent);

            if (vLayoutParams.width != width || vLayoutParams.height != height) {
                vLayoutParams.width = width;
                vLayoutParams.height = height;
                setLayoutParams(vLayoutParams);
            }
        }
        if (computedHeight > 0 && labelView != null)
            labelView.setHeight(computedHeight);

        applyMinMaxHeight();
    }

    /**
     * The first call builds the view through createView, with the label, hint and icon flags false
     * and parentReadOnly as the read-only flag. Later calls replace the stored state and rerun
     * refreshView; css replaces the style only when it is a FieldStyle, otherwise the old style is
     * kept.
     */
    @Override
    public void Refresh(Context instance, AppContext app, WebViewHost eventListener, IXoneObject dataObject, PageSource dataSource, Boolean parentReadOnly, PropertyNamed css,
                        int parentWidth, int parentHeight, int maxWidth, int maxHeight, int cellIndex, List extraItems,
                        int widthPercent, int heightPercent) {
        if (!viewCreated) {
            createView(getContext(), app, eventListener, dataObject, dataSource, false, false, false, parentReadOnly, css, parentWidth, parentHeight, maxWidth, maxHeight, cellIndex,
                    extraItems, widthPercent, heightPercent);

            return;
        }

        this.eventListener = eventListener;
        this.dataObject = dataObject;
        this.dataSource = dataSource;
        this.readOnly = parentReadOnly;

        if (css instanceof FieldStyle)
            cssItem = (FieldStyle) css;

        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.cellIndex = cellIndex;
        this.extraItems = extraItems;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;

        refreshView();
    }

    /**
     * Rounded and inset drawables are accepted, other ShapeDrawables are rejected, and anything
     * else, null included, is accepted, because null is not an instance of ShapeDrawable.
     */
    public static boolean isSupportedDrawable(@Nullable Drawable drawable) {
        return (drawable instanceof RoundedDrawable || drawable instanceof InsetDrawable || !(drawable instanceof ShapeDrawable));
    }

    private void refreshView() {
        // The non-short-circuit OR reads the locked property even when the field is already
        // read-only.
        boolean bLocked = readOnly | getBooleanProperty("locked", false);
        final boolean bExclusivoNumerico = getBooleanProperty("numeric", false);
        final String sTipo = StringUtils.safeString(getStringProperty("input-type"));
        // When the property is hidden, the value is still loaded by notifyPropertyChanged below
        // and then cleared before openItem runs.
        boolean refreshValue = ViewLayoutHelper.isPropertyHidden(dataObject, dataSource, propName);
        final boolean bSelectAllTextOnFocus = getBooleanProperty("select-all-text-on-focus",true);

        // readOnly can only move from false to true here; Refresh resets it to the parent's value
        // beforehand, so each refresh starts again from the parent. A locked property marks the
        // field as read-only and locked at once.
        if (!readOnly)
            readOnly = !externalEnabled;
        if (!readOnly)
            if (readOnly = ViewLayoutHelper.isPropertyLocked(dataObject, dataSource, propName))
                bLocked = true;

        ViewLayoutHelper.applyMargins(this, dataObject, propName, parentWidth, parentHeight, maxWidth, maxHeight, widthPercent, heightPercent);

        // ScriptObject data keep their style untouched. Other data get a fresh FieldStyle from the
        // property node when the app is destroyed or no style exists; otherwise the evaluated
        // attributes are reapplied to the current style.
        if (!(dataObject instanceof ScriptObject))
            if (getApp().isDestroyed())
                cssItem = new FieldStyle(dataObject, dataSource.getPropertyNode(), 1);
            else
                if (null != cssItem)
                    ViewStyler.applyEvaluatedAttributes(dataObject, cssItem, propName);
                else
                    cssItem = new FieldStyle(dataObject, dataSource.getPropertyNode(), 1);

        final Context context = getContext();
        final xoneApp app = xoneApp.getInstance();

        // The label is refreshed with the same layout inputs and with the style as possibly
        // rebuilt just above.
        if (null != labelView)
            labelView.Refresh(context, app, eventListener, dataObject, dataSource, readOnly, cssItem, parentWidth, parentHeight, maxWidth,
                    maxHeight, cellIndex, extraItems, widthPercent, heightPercent);
        if (autocomplete)
            loadAutocompleteSuggestions();

        // The value goes into the text before sizing and styling; the sizes are then recomputed
        // from the current style.
        notifyPropertyChanged(dataObject, propName);
        updateLayoutSize();

        final boolean bScaledFontSize  = isScaledFontSize();

        // Script objects are styled through their own scoped value store, and other data go
        // through the general field styler, which also receives this container.
        if (dataObject instanceof ScriptObject) {
            final ScriptObject vSO = (ScriptObject) dataObject;
            final ScopedValueStore scopedStore = vSO.getContext();

            ViewStyler.applyTextFieldStyle(context, textView, cssItem, scopedStore, !readOnly, false, app.useLegacyStyles(), bScaledFontSize);
        } else
            ViewStyler.applyFieldStyle(context, this, textView, cssItem, !readOnly, bScaledFontSize, app.getLanguage());

        // The inner width excludes the label and icon widths collected in labelWidthTotal;
        // non-positive sizes leave the text view's own sizing alone.
        if (computedWidth > 0)
            textView.setWidth(computedWidth - labelWidthTotal);
        if (computedHeight > 0)
            textView.setHeight(computedHeight);

        textView.setEnabled(!readOnly);

        if (!readOnly) {
            textView.setClickable(true);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.setSelectAllOnFocus(bSelectAllTextOnFocus);

            //noinspection unchecked
            ArrayList<TextWatcher> mListeners = (ArrayList<TextWatcher>) Reflect.getSuperField(textView, "mListeners");

            if (mListeners != null)
                mListeners.clear();

            if (textChangedCallbacks != null || textLengthCallbacks != null)
                textView.addTextChangedListener(this);

            // Numeric fields get the signed decimal number class, and a DigitsKeyListener created
            // with sign and decimal both allowed limits the keys that can be typed.
            if (bExclusivoNumerico && textView instanceof EditText) {
                textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                textView.setKeyListener(new DigitsKeyListener(true, true));
            }
            else if (textView instanceof EditText) {
                if (eventListener != null)
                    textView.setOnFocusChangeListener(eventListener);
            }
        } else {
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
            if (!(eventListener instanceof ListPagingView)) {
                textView.setEnabled(!bLocked);
                textView.setVerticalScrollBarEnabled(!bLocked);
                if (!bLocked)
                    textView.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
        }

        // Padding is applied only when at least one side is set in the style; otherwise the zero
        // padding from initView stays.
        if (!TextUtils.isEmpty(cssItem.leftPadding) || !TextUtils.isEmpty(cssItem.topPadding) || !TextUtils.isEmpty(cssItem.rightPadding) || !TextUtils.isEmpty(cssItem.bottomPadding))
            ViewLayoutHelper.applyPadding(app, context, textView, cssItem.leftPadding, cssItem.topPadding, cssItem.rightPadding, cssItem.bottomPadding, parentWidth, parentHeight, maxWidth, maxHeight);

        if (refreshValue)
            textView.setText(null);

        // A type starting with "X", or input-type password, masks the text. With a hint the
        // transformation method is used and the input type is kept; without one the input type
        // becomes the text-password variation.
        if (type.startsWith("X") || sTipo.compareTo("password") == 0)
            if (hasHint()) // only if hint != ""
                textView.setTransformationMethod(new PasswordTransformationMethod());
            else
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The event listener is told last, once the value, style and state are final, and it is
        // given whether the value was cleared.
        if (eventListener != null)
            eventListener.openItem(context, this, dataObject, propName, refreshValue, this.getVisibility());
    }

    /**
     * Returns null for an empty value or one that ValueConverter cannot read as an integer;
     * exceptions thrown while reading the property are rethrown through Throwables.propagate.
     */
    @Nullable
    public final Integer getIntegerProperty(String pName) {
        try {
            final String pValue = (dataObject.FieldPropertyValue(propName, pName));

            if (TextUtils.isEmpty(pValue))
                return null;

            return ValueConverter.toIntegerBoxedOr(pValue, null);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns defaultValue both when the property is empty and when its text is not a number, so
     * "abc" with a default of 14 gives 14.
     */
    public final int getIntProperty(String pName, int defaultValue) {
        try {
            final String pValue = (dataObject.FieldPropertyValue(propName, pName));

            if (TextUtils.isEmpty(pValue))
                return defaultValue;

            return ValueConverter.toIntOr(pValue, defaultValue);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * With forceCollectionValue, an empty field value falls back to the collection's property of
     * the same name. Only "true", in any case, parses as true, so "yes" gives false; an empty
     * result or any exception gives null.
     */
    @Nullable
    public final Boolean getNullableBooleanProperty(String pName, boolean forceCollectionValue) {
        try {
            String pValue = dataObject.FieldPropertyValue(propName, pName);

            if (TextUtils.isEmpty(pValue)) {
                if (forceCollectionValue)
                    pValue = dataObject.getOwnerCollection().CollPropertyValue(pName);
                else
                    return null;
            }

            if (TextUtils.isEmpty(pValue))
                return null;

            return Boolean.parseBoolean(pValue);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Unlike the nullable variant, parsing goes through StringUtils.parseBoolean with the default
     * as its fallback, and exceptions are rethrown rather than swallowed.
     */
    public final boolean getBooleanProperty(String pName, boolean defaultValue) {
        try {
            final String pValue = (dataObject.FieldPropertyValue(propName, pName));

            if (TextUtils.isEmpty(pValue))
                return defaultValue;

            return StringUtils.parseBoolean(pValue, defaultValue);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Never returns null, which lets callers compare or split the result directly; an unset
     * property comes back as "".
     */
    @NonNull
    public final String getStringProperty(String pName) {
        try {
            final String pValue = (dataObject.FieldPropertyValue(propName, pName));

            if (TextUtils.isEmpty(pValue))
                return "";

            return pValue;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Errors go to the context's logger when the context is an ErrorReporter, otherwise to the
     * stack trace; a null argument is ignored.
     */
    public void handleError(Throwable t) {

        if (null == t)
            return;

        final Context ctxt = getContext();

        if (ctxt instanceof ErrorReporter)
            ((ErrorReporter)ctxt).logError(t);
        else
            t.printStackTrace();
    }
    public final boolean hasAutocomplete() {
        return autocomplete;
    }
    /**
     * True when the text view already shows a hint or the style carries a non-empty tooltip; it
     * requires textView to exist.
     */
    public final boolean hasHint() {
        if (!TextUtils.isEmpty(textView.getHint()))
            return true;

        return (null != cssItem && !TextUtils.isEmpty(cssItem.tooltip));
    }
    public final boolean hasEditorActionCallbacks() {
        return null != editorActionCallbacks;
    }

    /**
     * Builds the barcode image view, tagged with "##BARCODE##" plus the property name, with a
     * two-state background. If the normal image does not load, the view keeps its click listener
     * but gets no background. The pressed image comes from img-barcode-sel, or the img-barcodesel
     * spelling, and is synthesized from the bitmap when neither is set.
     */
    public final void createBarcodeButton() {
        barcodeView = new ImageView(getContext());
        barcodeView.setTag("##BARCODE##" + propName);

        barcodeView.setVisibility(View.VISIBLE);
        barcodeView.setOnClickListener(this::onBarcodeClick);
        barcodeView.setClickable(true);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        final String sImage = getStringProperty("img-barcode");
        String sImagen = getStringProperty("img-barcode-sel");

        if (TextUtils.isEmpty(sImagen))
            sImagen = getStringProperty("img-barcodesel");

        final xoneApp app = xoneApp.getInstance();
        final String sVersion = app.getAppName();
        final String lng = app.getLanguage();
        final boolean bHasFileDownloadService = app.isTranslationEnabled();
        Drawable drawable = app.loadDrawable(app, LocalizationUtils.localizeFilePath(app, Utils.resolveFilePath(app, sVersion, lng, sImage, false, 2), bHasFileDownloadService),
                Drawables.BARCODE, computedWidth, computedHeight);

        if (drawable == null)
            return;

        final StateListDrawable selectedDrawable = new StateListDrawable();

        // A negative state attribute matches when the state is absent, so this entry covers the
        // not-pressed case and the pressed entry added later covers the pressed one.
        selectedDrawable.addState(new int[] { -android.R.attr.state_pressed }, drawable);

        if (!TextUtils.isEmpty(sImagen)) {
            final Drawable pressedDrawable;

            // When the pressed path equals the normal path, the loaded drawable's current frame is
            // reused rather than loading the image again.
            if (sImagen.equals(sImage))
                pressedDrawable = drawable.getCurrent();
            else
                pressedDrawable = app.loadDrawable(app, LocalizationUtils.localizeFilePath(app, Utils.resolvePath(sVersion, lng, sImagen, false, 2), bHasFileDownloadService),0, computedWidth, computedHeight);

            if (null != pressedDrawable)
                selectedDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        } else if (drawable instanceof BitmapDrawable) {
            final Bitmap oldBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (oldBitmap != null) {

                // The synthesized pressed image is a same-size bitmap filled gray, with the
                // original scaled down by PADDING_LARGE and drawn at alpha 60 out of 255, offset
                // by PADDING_SMALL, so the icon appears inset and dimmed while pressed.
                final Bitmap newBitmap = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(), oldBitmap.getConfig());
                final BitmapDrawable darken = new BitmapDrawable(app.getResources(), newBitmap);

                final Paint paint = new Paint();
                paint.setAlpha(60);

                final Canvas canvas = new Canvas(darken.getBitmap());
                canvas.drawColor(Color.GRAY);
                canvas.drawARGB(0, 255, 255, 255);
                final Bitmap newBitmapDown = Bitmap.createScaledBitmap(oldBitmap, oldBitmap.getWidth() - PADDING_LARGE, oldBitmap.getHeight() - PADDING_LARGE, true);

                canvas.drawBitmap(newBitmapDown, PADDING_SMALL, PADDING_SMALL, paint);

                darken.invalidateSelf();

                selectedDrawable.addState(new int[] { android.R.attr.state_pressed }, darken);
            }
        }

        barcodeView.setBackground(selectedDrawable);
    }

    /**
     * Same two-state background as the barcode button, applied to phoneButton at the icon size it
     * was given. It also records with-phone-permission, and it requires phoneButton to exist
     * already, as addIconViews arranges.
     */
    public final void applyPhoneButtonBackground(final int iconWidth, final int iconHeight) {
        withPhonePermission = getBooleanProperty("with-phone-permission", false);

        String sImagen = getStringProperty("img-phone");
        String sImagenSeleccionada = getStringProperty("img-phone-sel");

        if (TextUtils.isEmpty(sImagenSeleccionada))
            sImagenSeleccionada = getStringProperty("img-phonesel");

        final xoneApp app = xoneApp.getInstance();
        final String sVersion = app.getAppName();
        final String lng = app.getLanguage();
        final Drawable drawable = app.loadDrawable(app, LocalizationUtils.localizeFilePath(app, Utils.resolveFilePath(app, sVersion, lng, sImagen, false, 2), app.isTranslationEnabled()),
                Drawables.PHONE, iconWidth, iconHeight);

        if (drawable == null)
            return;

        final StateListDrawable selectedDrawable = new StateListDrawable();

        selectedDrawable.addState(new int[] { -android.R.attr.state_pressed }, drawable);

        if (!TextUtils.isEmpty(sImagenSeleccionada)) {
            final Drawable pressedDrawable;

            if (sImagenSeleccionada.equals(sImagen))
                pressedDrawable = drawable.getCurrent();
            else
                pressedDrawable = app.loadDrawable(app, LocalizationUtils.localizeFilePath(app, Utils.resolvePath(sVersion, lng, sImagenSeleccionada, false, 2), app.isTranslationEnabled()),0, iconWidth, iconHeight);

            if (null != pressedDrawable)
                selectedDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);

        } else if (drawable instanceof BitmapDrawable) {
            final Bitmap oldBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (oldBitmap != null) {

                final Bitmap newBitmap = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(), oldBitmap.getConfig());
                final BitmapDrawable darken = new BitmapDrawable(app.getResources(), newBitmap);

                final Paint paint = new Paint();
                paint.setAlpha(60);

                final Canvas canvas = new Canvas(darken.getBitmap());
                canvas.drawColor(Color.GRAY);
                canvas.drawARGB(0, 255, 255, 255);
                final Bitmap newBitmapDown = Bitmap.createScaledBitmap(oldBitmap, oldBitmap.getWidth() - PADDING_LARGE, oldBitmap.getHeight() - PADDING_LARGE, true);

                canvas.drawBitmap(newBitmapDown, PADDING_SMALL, PADDING_SMALL, paint);

                darken.invalidateSelf();

                selectedDrawable.addState(new int[] { android.R.attr.state_pressed }, darken);
            }
        }

        phoneButton.setBackground(selectedDrawable);
    }

    /**
     * Picks the inner view's class from locked, autocomplete, the decorations and undo-button.
     * Editable non-autocomplete variants all get the no-suggestions input type. Locked decorated
     * variants are disabled. Autocomplete variants load their suggestions immediately. It requires
     * locked, the decoration flags and cssItem to be set first, as initView does.
     */
    public final void createTextView() {
        final boolean bHasDecorations = hasDecorations();
        final boolean bSdk21_22 = needsLollipopHack();
        final boolean bAutocomplete = hasAutocomplete();
        final Context context = getNewThemedContext();

        if (!locked)
            if (bAutocomplete) {
                textView = newAutoCompleteView(context);
                loadAutocompleteSuggestions();
            }
            else
                if (bHasDecorations && eventListener instanceof IXoneView) {
                    textView = newHackedTextView(context, bSdk21_22);
                    textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
                else if (!undoButton) {
                    textView = newHackedEditText(context, bSdk21_22);
                    textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else {
                    textView = newHackedTextInput(context, bSdk21_22);
                    textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
        else {
            if (bHasDecorations) {
                if (bAutocomplete) {
                    textView = newAutoCompleteView(context);
                    loadAutocompleteSuggestions();
                } else if (eventListener instanceof IXoneView)
                    textView = newHackedTextView(context, bSdk21_22);
                else
                    textView = newHackedTextInput(context, bSdk21_22);

                textView.setEnabled(false);
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else {
                if (!bAutocomplete) {
                    if (cssItem.autoFontSize)
                        textView = newAutoSizeTextView(context);
                    else
                        textView = newPlainEditText(context);
                } else {
                    textView = newAutoCompleteView(context);
                    loadAutocompleteSuggestions();
                }
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * Returns false without a data object. Otherwise the owning collection's scale-fontsize
     * property decides, falling back to the app default, which is also used when there is no
     * collection.
     */
    public final boolean isScaledFontSize() {
        if (dataObject == null)
            return false;

        final IXoneCollection itemCollection = dataObject.getOwnerCollection();

        if (null == itemCollection)
            return getApp().getDefaultScaleFontSize();

        return StringUtils.parseBoolean(XoneBaseActivity.getCollectionProperty(itemCollection, "scale-fontsize"), getApp().getDefaultScaleFontSize());
    }
    public boolean isFixedLines() {
        return StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "fixed-lines"), false);
    }

    /**
     * Counts lines as one plus the number of newlines and compares the result with the lines
     * property. "a\nb" counts 2, so it matches lines "2". An empty property gives false, and
     * non-numeric text makes parseInt throw.
     */
    public boolean matchesLineCount(CharSequence sequence) {
        final String sLines = dataObject.FieldPropertyValue(propName, "lines");

        if (TextUtils.isEmpty(sLines))
            return false;

        final String sText = sequence.toString();
        int lineCount = Integer.parseInt(sLines); // Expected number of lines
        int rest = 1;

        for(int i = 0; i < sText.length(); i++) { // Count the lines of the text
            if(sText.charAt(i) == '\n')
                rest ++;
        }

        return lineCount == rest;
    }

    public boolean isWithPhonePermission() {
        return withPhonePermission;
    }

    public final String getTextValue() {
        final CharSequence sequence = textView.getText();

        return sequence == null ? "" : sequence.toString();
    }

    public final void setTextValue(CharSequence value) {
        textView.setText(value);
    }

    /**
     * Returns "" before the view exists. On the main thread it reads the text directly; elsewhere
     * it runs getTextValue through TaskExecutors.callAndWait and casts the result.
     */
    @ScriptAllowed
    public String getText(Object...params) {

        if (textView == null)
            return "";

        if (Utils.isMainThread()) {
            final CharSequence sequence = textView.getText();

            return sequence == null ? "" : sequence.toString();
        }

        return (String) TaskExecutors.callAndWait(this::getTextValue);
    }

    /**
     * The thin wrappers that follow serve as the targets that posted or awaited lambdas call on
     * the main thread, keeping each cross-thread hop to one method reference.
     */
    public final void setAutocompleteItems(Collection autocompleteSuggestions) {
        setAutocompleteSuggestionList(autocompleteSuggestions);
    }

    public final void setBackgroundColorValue(int color) {
        textView.setBackgroundColor(color);
    }

    public final void setBorderValues(Boolean textBorder, Boolean textBorderTop, Boolean textBorderBottom, Boolean textBorderLeft, Boolean textBorderRight, String borderColor,
                                 String borderColorFocus, Integer borderWidth, Integer borderCornerRadius) {
        applyBorderValues(textBorder, textBorderTop, textBorderBottom, textBorderLeft, textBorderRight, borderColor, borderColorFocus, borderWidth, borderCornerRadius);
    }

    public final void setHintText(String text) {
        textView.setHint(text);
    }

    /**
     * Called on the chronometer executor for every submitted tick request; it hands the dates,
     * format and direction to updateTime.
     */
    public final void runChronometerTick(@Nullable Calendar fromDate, @Nullable Calendar toDate, SimpleDateFormat format, boolean reverse) {
        updateTime(fromDate, toDate, format, reverse);
    }

    public final void setPasswordTransformation() {
        textView.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public void updateTime(@Nullable Calendar fromDate, @Nullable Calendar toDate, SimpleDateFormat format, boolean reverse) {
        // Passes this host and the tick parameters to ChronometerTicker, which uses the host's
        // executor and view.
        ChronometerTicker.startTicking(this, fromDate, toDate, format, reverse);
    }

    public final void clearTransformation() {
        textView.setTransformationMethod(null);
    }

    /**
     * True only on API 21 or 22 when decorations are enabled; every hacked text-view factory
     * receives this flag.
     */
    public final boolean needsLollipopHack() {
        return hasDecorations() && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP);
    }

    public final boolean hasDecorations() {
        return floatingTooltip || showCounter || showPasswordToggle || showClearToggle;
    }

    /**
     * Text as it was before the current edit, kept only while text-changed callbacks exist; it
     * becomes the old value in EventOnTextChanged.
     */
    public String previousText;

    @Override
    public void beforeTextChanged(CharSequence text, int start, int before, int after) {
        // For example, deleting one character gives before 1 and after 0, so the edit is
        // shrinking; typing one gives 0 and 1, so it is not; replacing three characters with one
        // is shrinking.
        textShrinking = before > after;

        if (textChangedCallbacks == null)
            return;

        previousText = TextUtils.isEmpty(text) ? "" : text.toString();
    }

    /**
     * Callback for {@link TextView.OnEditorActionListener}.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {
            // The cases fall through on purpose: a hardware Enter key-down is treated as Next.
            // Next moves focus when next-focus names a field, and otherwise, like Search and Send,
            // it fires the editor-action callbacks when there are any.
            switch (actionId) {
                case EditorInfo.IME_NULL:
                    // An IME_NULL action with a key event passes only on the key-down of Enter;
                    // key-up and other keys are reported as not handled.
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;

                    if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                        return false;
                    // fall through
                case EditorInfo.IME_ACTION_NEXT:
                    if (!TextUtils.isEmpty(nextFocusTag)) {
                        final View vEditField = getRootView().findViewWithTag(nextFocusTag);

                        if (vEditField instanceof XOneEditText) {
                            final XOneEditText binding = (XOneEditText) vEditField;
                            final View view = binding.getEditableFieldView();

                            // When next-focus names this same field, focus is cleared first so
                            // that requesting it again takes effect.
                            if (vEditField == this)
                                view.clearFocus();

                            view.requestFocus();

                            return true;
                        }
                    }

                    // No hemos encontrado el campo para pasar al siguiente, seguimos...
                    // fall through
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_ACTION_SEND:
                    if (!hasEditorActionCallbacks())
                        return false;

                    fireEditorAction(v);

                    return true;

                default:
                    return false;
            }
        } catch (Exception e) {
            // Errors are logged through the activity when one is found and printed otherwise; the
            // action is then reported as not handled.
            final XoneBaseActivity activity = (XoneBaseActivity) getActivity();

            if (activity != null)
                activity.logError(e);
            else
                e.printStackTrace();
        }

        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // Length callbacks run asynchronously after every edit, with the new length, or 0 for
            // a null Editable, and independently of the synchronous text-changed path below.
            if (textLengthCallbacks != null) {
                final EventOnTextLengthChanged eventArgs = new EventOnTextLengthChanged(dataObject.getOwnerApp(), dataObject, propName);

                if (s != null)
                    eventArgs.setLength(s.length());
                else
                    eventArgs.setLength(0);

                final Object[] arguments = { new EventArg("e", eventArgs) };
                final ActivityHost2 xoneActivity = eventListener.getXoneActivity();
                final EventCallbackTask runnable = new EventCallbackTask.Builder()
                        .setActivity(xoneActivity)
                        .setDataObject(dataObject)
                        .setEventHolders(textLengthCallbacks)
                        .setArguments(arguments).build();

                runnable.runSeriallyAsyncTask();
            }

            // The synchronous path runs only when run-ontextchanged-sync is on, no call is already
            // in progress and the edit does not shrink the text. The replace below fires the
            // watchers again, and textChangeRunning makes that nested call return at once; if a
            // script upper-cases "ab" to "AB", the nested call stops.
            if (textChangedCallbacks == null || !runTextChangedSync || textChangeRunning || textShrinking)
                return;

            textChangeRunning = true;

            try {
                final IXoneApp app = dataObject.getOwnerApp();
                final EventOnTextChanged eventArgs = new EventOnTextChanged(app, dataObject, propName, s, previousText, 0, 0, 0);

                // Edits that leave the text equal to previousText raise no event.
                if (eventArgs.isTextUnchanged())
                    return;

                final Object[] arguments = { new EventArg("e", eventArgs) };
                final ActivityHost2 xoneActivity = eventListener.getXoneActivity();
                final EventCallbackTask runnable = new EventCallbackTask.Builder()
                        .setActivity(xoneActivity)
                        .setDataObject(dataObject)
                        .setHandler(eventListener.getUiHandler())
                        .setEventHolders(textChangedCallbacks)
                        .setArguments(arguments).build();

                // runEvent runs the handlers on the calling thread, so their results are available
                // on the next line.
                runnable.runEvent();

                final List<Object> results = runnable.getScriptResults();

                // A missing or null first result throws, and the outer catch passes the error to
                // handleError, so the typed text stays as it was.
                if (results.isEmpty())
                    throw new IllegalArgumentException("Event onTextChanged must return a value in all code paths if used with run-ontextchanged-sync=\"true\"");

                final Object result = results.get(0);

                if (result ==  null)
                    throw new IllegalArgumentException("Event onTextChanged must return a value in all code paths if used with run-ontextchanged-sync=\"true\"");

                // The first result's string replaces the whole Editable, so the script's return
                // value becomes the field's new text.
                final String newValue = result.toString();

                if (s != null)
                    s.replace(0, s.length(), newValue);
            } finally {
                textChangeRunning = false;
            }

        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // This asynchronous path is used only when synchronous mode is off; in synchronous mode
        // afterTextChanged handles the event instead.
        if (textChangedCallbacks == null || runTextChangedSync)
            return;

        try {
            final IXoneApp app = dataObject.getOwnerApp();
            // The event carries the new text, the text captured before the edit, and the start,
            // before and count values of the change.
            final EventOnTextChanged eventArgs = new EventOnTextChanged(app, dataObject, propName, text, previousText, start, before, count);

            if (eventArgs.isTextUnchanged())
                return;

            final Object[] arguments = { new EventArg("e", eventArgs) };
            final ActivityHost2 xoneActivity = eventListener.getXoneActivity();
            final EventCallbackTask runnable = new EventCallbackTask.Builder()
                    .setActivity(xoneActivity)
                    .setDataObject(dataObject)
                    .setHandler(eventListener.getUiHandler())
                    .setEventHolders(textChangedCallbacks)
                    .setArguments(arguments).build();

            runnable.runSeriallyAsyncTask();
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void runActivityAction(IXoneObject caller, String imageName, String imageExpand) {
        getActivity().showMessage(caller, imageName, imageExpand);
    }

    public final void setTextColorValue(int color) {
        textView.setTextColor(color);
    }

    /**
     * Takes a color string for Color.parseColor, such as "#FF0000", or a number used as an ARGB
     * int. Arguments are checked before the view-existence check, so a bad value throws even
     * before the field is built. Off the main thread the change is posted without waiting.
     */
    @ScriptAllowed
    public void setTextForecolor(Object...params) {
        Utils.checkArgumentCount("SetTextForecolor", params, 1);

        int colorCode;
        final Object param = Utils.getArgument(params, 0, null);

        if (param == null ) {
            throw new IllegalArgumentException("SetTextForecolor" + "(): Color value cannot be null");
        } else if (param instanceof CharSequence)
            colorCode = Color.parseColor(param.toString());
        else if (param instanceof Number)
            colorCode = ((Number)param).intValue();
        else
            throw new IllegalArgumentException("SetTextForecolor" + "(): Unknown argument of type " + param.getClass().getSimpleName());

        if (textView == null)
            return;

        if (Utils.isMainThread())
            textView.setTextColor(colorCode);
        else {
            final int finalColorCode = colorCode;

            textView.post(() -> setTextColorValue(finalColorCode));
        }
    }

    @ScriptAllowed
    public String getInputType(Object...params) {
        // A password transformation takes precedence: the field reports "password" whatever its
        // input-type flags are.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod)
            return "password";

        return ViewStyler.inputTypeName(textView.getInputType());
    }

    /**
     * Runs requestFocusOnField on the main thread and waits for it; a null result from the wait
     * counts as false.
     */
    @ScriptAllowed
    public boolean requestFocus(Object...params) {
        if (textView == null)
            return false;

        final Boolean bFocus = (Boolean) TaskExecutors.callAndWait(this::requestFocusOnField);

        if (bFocus == null)
            return false;

        return bFocus;
    }

    /**
     * Password only posts the masking transformation and leaves the input type alone. Any other
     * name posts a clear of the transformation before it is looked up, so an unknown name throws
     * after the mask has already been queued for removal. Posted tasks run in order, so the clear
     * comes before the new input type.
     */
    @ScriptAllowed
    public void setInputType(Object...params) {
        Utils.checkArgumentCount("SetInputType", params, 1);

        final String sInputType = StringUtils.getStringArgument(params, 0, "");

        if (TextUtils.isEmpty(sInputType))
            return;

        if (!(textView instanceof EditText))
            return;

        final EditText editText = (EditText) textView;

        if (TextUtils.equals(sInputType, "password")) {
            textView.post(this::setPasswordTransformation);

            return;
        }

        textView.post(this::clearTransformation);

        final Integer nTypeFlags = ViewStyler.inputTypeFromName(sInputType);

        if (nTypeFlags == null)
            throw new IllegalArgumentException("SetInputType" + "(): Input type " + sInputType + " not recognized");

        // The current text length is captured now and passed along with the new flags for the
        // cursor position once the input type changes.
        final int len = Utils.getTextOrDefault(editText, "").length();

        textView.post(() -> XoneBaseActivity.setInputTypeAndSelection(editText, nTypeFlags, len));
    }

    /**
     * Null means enable-software-keyboard is unset at both field and collection level, and the
     * platform default is kept.
     */
    public void setSoftInputOnFocusEnabled(Boolean enabled) {
        if (enabled == null)
            return;

        textView.setShowSoftInputOnFocus(enabled);
    }

    public final void setTextString(String text) {
        textView.setText(text);
    }

    /**
     * Accepts zero or one argument; no argument or a null one sets null text. Off the main thread
     * it waits until the text has been set.
     */
    @ScriptAllowed
    public void setText(Object...params) {
        Utils.checkArgumentCountRange("SetText", params, 0, 1);

        final String text = StringUtils.toStringOrDefault(Utils.getArgument(params, 0, null), null);

        if (textView == null)
            return;

        if (Utils.isMainThread())
            textView.setText(text);
        else
            TaskExecutors.runAndWait(() -> setTextString(text));
    }

    /**
     * Expects a script object whose keys match the parameters of applyBorderValues; absent keys
     * arrive as null and keep their current style values.
     */
    @ScriptAllowed
    public void setBorder(Object...params) {
        Utils.checkArgumentCount("SetBorder", params, 1);

        final NativeObject mapParams = (NativeObject) params[0];
        final String borderColor = ScriptUtils.getStringOr(mapParams, "color", null);
        final String borderColorFocus = ScriptUtils.getStringOr(mapParams, "colorFocus", null);
        final Integer borderWidth = ScriptUtils.getIntegerObject(mapParams, "width", null);
        final Integer cornerRadius = ScriptUtils.getIntegerObject(mapParams, "cornerRadius", null);
        final Boolean textBorder = ScriptUtils.getBooleanObject(mapParams, "textBorder", null);
        final Boolean textBorderTop = ScriptUtils.getBooleanObject(mapParams, "textBorderTop", null);
        final Boolean textBorderBottom = ScriptUtils.getBooleanObject(mapParams, "textBorderBottom", null);
        final Boolean textBorderLeft = ScriptUtils.getBooleanObject(mapParams, "textBorderLeft", null);
        final Boolean textBorderRight = ScriptUtils.getBooleanObject(mapParams, "textBorderRight", null);

        if (textView == null)
            return;

        if (Utils.isMainThread())
            applyBorderValues(textBorder, textBorderTop, textBorderBottom, textBorderLeft, textBorderRight, borderColor, borderColorFocus, borderWidth, cornerRadius);
        else
            TaskExecutors.runAndWait(() -> setBorderValues(textBorder, textBorderTop, textBorderBottom, textBorderLeft, textBorderRight, borderColor, borderColorFocus, borderWidth, cornerRadius));
    }

    /**
     * Non-null arguments overwrite the stored style permanently, so later refreshes keep them
     * unless the style is rebuilt. The whole field style is then reapplied, using the app-wide
     * default font scaling.
     */
    public void applyBorderValues(Boolean textBorder, Boolean textBorderTop, Boolean textBorderBottom, Boolean textBorderLeft, Boolean textBorderRight,
                                   String borderColor, String borderColorFocus, Integer borderWidth, Integer borderCornerRadius) {

        final AppContext app = getApp();
        final boolean scaleFontSize = app.getDefaultScaleFontSize();
        final String lng = app.getLanguage();

        this.cssItem.borderColor = borderColor == null ? this.cssItem.borderColor : borderColor;
        this.cssItem.borderColorFocus = borderColorFocus == null ? this.cssItem.borderColorFocus : borderColorFocus;
        this.cssItem.borderWidth = borderWidth == null ? this.cssItem.borderWidth : borderWidth;
        this.cssItem.borderCornerRadius = borderCornerRadius == null ? this.cssItem.borderCornerRadius : borderCornerRadius;
        this.cssItem.textBorder = textBorder == null ? this.cssItem.textBorder : textBorder;
        this.cssItem.textBorderTop = textBorderTop == null ? this.cssItem.textBorderTop : textBorderTop;
        this.cssItem.textBorderBottom = textBorderBottom == null ? this.cssItem.textBorderBottom : textBorderBottom;
        this.cssItem.textBorderLeft = textBorderLeft == null ? this.cssItem.textBorderLeft : textBorderLeft;
        this.cssItem.textBorderRight = textBorderRight == null ? this.cssItem.textBorderRight : textBorderRight;

        ViewStyler.applyFieldStyle((Context) app, this, textView, cssItem, !readOnly, scaleFontSize, lng);
    }

    /**
     * Color.parseColor runs before anything else, so a malformed color throws even before the view
     * exists; valid colors are applied at once on the main thread and posted elsewhere.
     */
    @ScriptAllowed
    public void setBackgroundColor(String sFormattedText) {
        if (sFormattedText == null)
            throw new IllegalArgumentException("SetBackgroundColor" + "(): Color value cannot be null");

        final int colorCode = Color.parseColor(sFormattedText);
        
        if (textView == null)
            return;

        if (Utils.isMainThread())
            textView.setBackgroundColor(colorCode);
        else
            textView.post(() -> setBackgroundColorValue(colorCode));
    }

    @ScriptAllowed
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setAutocompleteSuggestions(Object...values) {
        // Every argument is turned into a string and empty strings are left out; the adapter is
        // then replaced on the main thread while the caller waits.
        Utils.checkArgsPresent("SetAutocompleteSuggestions", values);

        final Collection autocompleteSuggestions = new ArrayList();

        for (Object value : values) {
            final String formattedValue = value.toString();

            if (!TextUtils.isEmpty(formattedValue))
                autocompleteSuggestions.add(formattedValue);
        }

        TaskExecutors.runAndWait(() -> setAutocompleteItems(autocompleteSuggestions));
    }

    /**
     * Does nothing unless the inner view is an AutoCompleteTextView. It removes null and "" from
     * the given collection, modifying the caller's collection, and needs every remaining element
     * to be a String for the array conversion. An empty collection installs an empty adapter,
     * which clears the earlier suggestions.
     */
    @SuppressWarnings("rawtypes")
    public void setAutocompleteSuggestionList(Collection autocompleteSuggestions) {
        if (!(textView instanceof AutoCompleteTextView))
            return;

        autocompleteSuggestions.remove(null);
        autocompleteSuggestions.remove("");

        @SuppressWarnings("unchecked") final ArrayAdapter<String> adapter = new ArrayAdapter<>(textView.getContext(), android.R.layout.simple_dropdown_item_1line, (String[])autocompleteSuggestions.toArray(new String[0]));

        ((AutoCompleteTextView)textView).setAdapter(adapter);
    }

    /**
     * Pause and resume act only while both the executor and its controller exist, meaning between
     * a start and a stop.
     */
    @ScriptAllowed
    @Keep
    public void resumeChronometer() {
        if (chronometerExecutor != null && chronometerThread != null)
            chronometerThread.resume();
    }

    @ScriptAllowed
    @Keep
    public void pauseChronometer() {
        if (chronometerExecutor != null && chronometerThread != null)
            chronometerThread.pause();
    }

    /**
     * shutdownNow stops the running tick tasks; any exception from it is printed, and both
     * references are cleared so the next start builds a new executor.
     */
    @ScriptAllowed
    @Keep
    public void stopChronometer() {
        if(null != chronometerExecutor) {
            try {
                chronometerExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            chronometerExecutor = null;
        }

        if(null != chronometerThread) {
            chronometerThread = null;
        }
    }

    /**
     * Takes an optional options object. fromDate defaults to midnight today, toDate to none,
     * dateFormat to "mm:ss" and reverse to false, and an empty format throws. The executor is
     * reused while it is alive, and each call submits another tick request.
     */
    @ScriptAllowed
    @Keep
    public void startChronometer(Object...params) {
        Utils.checkArgumentCountRange("StartChronometer", params, 0, 1);

        NativeObject mapParams = (NativeObject) Utils.getArgOr(params, 0, null);

        if (mapParams == null)
            mapParams = new NativeObject();

        final org.mozilla.javascript.Scriptable fromDate = (org.mozilla.javascript.Scriptable) ScriptUtils.getRawOr(mapParams,"fromDate", null);
        final org.mozilla.javascript.Scriptable toDate = (org.mozilla.javascript.Scriptable) ScriptUtils.getRawOr(mapParams,"toDate", null);
        final String sDateFormat = (String) ScriptUtils.getRawOr(mapParams,"dateFormat", "mm:ss");
        final boolean bReverse = ScriptUtils.getBoolean(mapParams,"reverse", false);
        final Calendar finalFromCal;

        if (fromDate != null) {
            finalFromCal = JsConversions.toCalendar(fromDate);
        } else {
            finalFromCal = Calendar.getInstance();
            CalendarUtils.clearTimeOfDay(finalFromCal);
        }

        final Calendar finalToCal = toDate != null ? JsConversions.toCalendar(toDate) : null;
        final SimpleDateFormat format;

        if(!TextUtils.isEmpty(sDateFormat))
            format = new SimpleDateFormat(sDateFormat);
        else
            throw new IllegalArgumentException("StartChronometer" + "(): Empty date format");

        if (chronometerExecutor == null || chronometerExecutor.isShutdown()) {
            chronometerThread = new PauseController().setPriority(Thread.MIN_PRIORITY).setThreadName("ChronometerThread");
            chronometerExecutor = TaskExecutors.createScheduledExecutor(chronometerThread);
        }
        chronometerExecutor.submit(() -> runChronometerTick(finalFromCal, finalToCal, format, bReverse));
    }

    @ScriptAllowed
    public void setHint(Object...params) {
        Utils.checkArgumentCount("SetHint", params, 1);

        final String sHint = StringUtils.getStringArgument(params, 0, "");

        // Without decorations the hint goes straight to the text view. It is posted, so any thread
        // may call this, but the change is not visible until the main thread runs it.
        if (!hasDecorations()) {
            textView.post(() -> setHintText(sHint));
            return;
        }

        // With decorations the TextInputLayout was created by createView with its hint disabled,
        // so the hint is shown by the inner text view and is set there.
        final TextInputLayout til = getParentTextInputLayout();

        // The hint is dropped when no TextInputLayout is found above the text view.
        if (til == null)
            return;

        til.post(() -> setHintText(sHint));
    }

    /**
     * Stops the chronometer before detaching, so its executor does not keep ticking for a view
     * that has left the window.
     */
    @Override
    public void onDetachedFromWindow() {
        stopChronometer();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        // Outside a list pager, a touch down starts a vertical nested scroll and an up or cancel
        // stops it; the event is always passed on to the superclass.
        if (!scrollingDisabled)
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    startNestedScroll(SCROLL_AXIS_VERTICAL);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    stopNestedScroll();
            }

        return super.onTouchEvent(event);
    }

    /**
     * initView calls this when the style enables nested scrolling; a failure from the superclass
     * call is printed rather than thrown.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        try {
            super.setNestedScrollingEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * textChangeRunning guards the synchronous text-changed callback against the watcher call its
     * own replace triggers; runTextChangedSync, read from run-ontextchanged-sync, chooses between
     * the synchronous and asynchronous paths.
     */
    public boolean textChangeRunning; public boolean runTextChangedSync;

    @Override
    public ObjectBinding getXoneViewInfo() {
        if (xoneViewInfo == null)
            xoneViewInfo = new ObjectBinding("prop", propName, dataObject);

        return xoneViewInfo;
    }

    @Override
    public PropertyNamed getCssItem() {
        return cssItem;
    }

    @Override
    public boolean isFloating() {
        return floating;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        externalEnabled = enabled;
    }

    @Override
    public void setFloating(boolean newValue) {
        floating = newValue;
    }

    /**
     * Unchecked cast: the caller's type must match the inner view's real class or the assignment
     * fails at the call site. The result is null before initView has run.
     */
    @NonNull
    public <T extends TextView> T getEditableFieldView() {
        //noinspection unchecked
        return (T) textView;
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity. When none is found, the
     * innermost non-wrapper context is returned, cast to the caller's type.
     */
    @Override
    public <T extends ActivityHost2> T getActivity() {
        Context vContext = getContext();

        if (vContext instanceof XoneBaseActivity)
            //noinspection unchecked
            return (T) vContext;

        while (vContext instanceof ContextWrapper) {
            if (vContext instanceof Activity) {
                //noinspection unchecked
                return (T) vContext;
            }
            vContext = ((ContextWrapper) vContext).getBaseContext();
        }

        //noinspection unchecked
        return (T) vContext;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Formats the property value by type: THTML is parsed as HTML, "N" plus a digit count formats
     * with exactly that many decimals in the default locale, and everything else uses the raw
     * string. The text is written only when it differs, which keeps the script watchers from
     * firing on an unchanged value.
     */
    @Override
    public void notifyPropertyChanged(IXoneObject dataObject, String pName) {
        try {
            CharSequence sTexto;

            if (textView == null) {
                Utils.logDebug("XOneAndroidFramework", "refreshValue(): Error refreshing " + pName + ", vTextView == null");
                return;
            }

            // The default "T" is written back to the field, so later type checks, including the
            // password check, see a non-empty value.
            if (TextUtils.isEmpty(type))
                type = "T";

            if (type.equals("THTML")) {
                sTexto = Html.fromHtml(dataObject.GetRawStringField(pName));
            }
            else if (type.startsWith("N")) {
                if (!type.equals("N")) {
                    try {
                        // For "N2", a Double 3.5 becomes "3.50" and a Long 7 becomes "7.00", using
                        // the locale's decimal separator. Other values are formatted directly or
                        // parsed as a double from their text; any failure falls back to the raw
                        // string.
                        int nDecimales = Integer.parseInt(type.substring(1));
                        final DecimalFormat vFormat = (DecimalFormat) NumberFormat.getInstance();
                        vFormat.setMinimumFractionDigits(nDecimales);
                        vFormat.setMaximumFractionDigits(nDecimales);

                        final Object oValor = dataObject.get(pName);

                        if (oValor instanceof Long)
                            sTexto = vFormat.format((long) oValor);
                        else if (oValor instanceof Double)
                            sTexto = vFormat.format((double) oValor);
                        else {
                            try {
                                sTexto = vFormat.format(oValor);
                            } catch (IllegalArgumentException e) {
                                sTexto = vFormat.format(Double.parseDouble(oValor.toString()));
                            }
                        }
                    } catch (Exception e) {
                        sTexto = dataObject.GetRawStringField(pName);
                    }
                } else
                    sTexto = dataObject.GetRawStringField(pName);
            } else
                sTexto = dataObject.GetRawStringField(pName);

            // TextUtils.equals compares the characters, so a value that differs only in spans
            // leaves the text alone. Off the main thread the write is posted rather than awaited.
            if (!TextUtils.equals(textView.getText(), sTexto))
                if (Utils.isMainThread())
                    textView.setText(sTexto);
                else {
                    final CharSequence sTextoFinal = sTexto;

                    textView.post(() -> setTextValue(sTextoFinal));
                }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public boolean isCreated() {
        return viewCreated;
    }

    public AppContext getApp() {
        return (AppContext) getContext().getApplicationContext();
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public ExecutorService getChronometerExecutor() {
        return chronometerExecutor;
    }

    /**
     * min-height and max-height are parsed against the screen height, held in densityValue, plus
     * the parent and maximum heights. Only positive results are applied, and nothing happens when
     * both properties are empty or the text view does not exist yet.
     */
    public final void applyMinMaxHeight() {
        if(textView == null) {
            return;
        }

        final String minHeightText = getStringProperty("min-height");
        final String maxHeightText = getStringProperty("max-height");

        if(TextUtils.isEmpty(minHeightText) && TextUtils.isEmpty(maxHeightText)) {
            return;
        }

        final Context context = getContext();
        final int densityValue = xoneApp.getInstance().getScreenHeight();

        if(!TextUtils.isEmpty(minHeightText)) {
            final int minHeightPx = Utils.parseSizeScaled(context, minHeightText, densityValue, parentHeight, maxHeight);

            if(minHeightPx > 0) {
                textView.setMinHeight(minHeightPx);
            }
        }

        if(!TextUtils.isEmpty(maxHeightText)) {
            final int maxHeightPx = Utils.parseSizeScaled(context, maxHeightText, densityValue, parentHeight, maxHeight);

            if(maxHeightPx > 0) {
                textView.setMaxHeight(maxHeightPx);
            }
        }
    }

    /**
     * Suggestions come from the comma list in autocomplete-suggestions, or failing that from the
     * collection named by autocomplete-suggestions-src. For a collection, every object's non-empty
     * values of the props marked autocomplete-suggestion="true" are gathered after LoadAll. Items
     * are not trimmed, so "red, green" gives " green". Each path that finds nothing installs an
     * empty list.
     */
    public final void loadAutocompleteSuggestions() {
        final String autocompleteSuggestions = getStringProperty("autocomplete-suggestions");

        if (!TextUtils.isEmpty(autocompleteSuggestions)) {
            setAutocompleteSuggestionList(new ArrayList<>(Arrays.asList(autocompleteSuggestions.split(","))));
            return;
        }

        final List<String> fixedSuggestions = new ArrayList<>();
        final String fixedSuggestionsSource = getStringProperty("autocomplete-suggestions-src");

        if (TextUtils.isEmpty(fixedSuggestionsSource)) {
            setAutocompleteSuggestionList(fixedSuggestions);
            return;
        }

        final IXoneCollection fixedSuggestionsItemCollection = dataObject.Contents(fixedSuggestionsSource);

        if (null == fixedSuggestionsItemCollection) {
            setAutocompleteSuggestionList(fixedSuggestions);
            return;
        }

        final XmlNodeList allSuggestionsPropNodes = fixedSuggestionsItemCollection.getProperties().selectNodes("prop", "autocomplete-suggestion", "true", true);
        final List<String> propNames = new ArrayList<>();

        // Only the prop names are gathered here; the collection's objects are loaded afterwards,
        // once at least one marked prop is found.
        for (int nIdx = 0, nCount = allSuggestionsPropNodes.count(); nIdx < nCount; nIdx++) {
            propNames.add(allSuggestionsPropNodes.get(nIdx).getAttribute("name"));
        }

        if (propNames.isEmpty()) {
            setAutocompleteSuggestionList(fixedSuggestions);
            return;
        }

        fixedSuggestionsItemCollection.LoadAll();

        for (long nIdx = 0, nCount = fixedSuggestionsItemCollection.getCount(); nIdx < nCount; nIdx++) {
            final IXoneObject obj = fixedSuggestionsItemCollection.get(nIdx);

            if (null == obj)
                continue;

            for (final String propName : propNames) {
                final String propValue = obj.GetRawStringField(propName);

                if (TextUtils.isEmpty(propValue))
                    continue;

                fixedSuggestions.add(propValue);
            }
        }

        setAutocompleteSuggestionList(fixedSuggestions);
    }

    public final boolean requestFocusOnField() {
        if (textView == null)
            return false;

        return textView.requestFocus();
    }

    /**
     * Sets this view as editor action listener if there is a
     * next-focus property or any editor action callback.
     */
    public final void setEditorActionListener() {
        // Without a next-focus tag or editor-action callbacks, a separate EditorActionListener
        // wrapping this view is installed instead of this view's own onEditorAction.
        if (TextUtils.isEmpty(nextFocusTag) && editorActionCallbacks == null) {
            textView.setOnEditorActionListener(new EditorActionListener(this));
        } else {
            textView.setOnEditorActionListener(this);
        }
    }

    /**
     * Fired on editor action.
     * @param textView the calling view.
     */
    public final void fireEditorAction(TextView textView) {
        // The current text is captured when the action fires. The callbacks run serially and
        // asynchronously on the activity's handler, and getActivity must return an
        // XoneBaseActivity here.
        final String sText = Utils.getTextOrDefault(textView, "").toString();
        final XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        final IXoneObject caller = dataObject;
        final EventOnEditorAction eventArgs = new EventOnEditorAction(caller.getOwnerApp(), dataObject, propName, sText);
        final Object[] arguments = { new EventArg("e", eventArgs) };

        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(dataObject)
                .setHandler(activity.getHandler())
                .setEventHolders(editorActionCallbacks)
                .setArguments(arguments).build().runSeriallyAsyncTask();
    }

    /**
     * Applies the input filters as soon as the field is created.
     * @param upper whether the value must be changed to upper case.
     * @param lower whether the value must be changed to lower case.
     * @param fixed whether the lenght must be limited to a fixed size.
     * @param length the maximum length of the text.
     */
    public final void applyInputFilters(final boolean upper, final boolean lower, final boolean fixed, final int length) {
        ArrayList<InputFilter> arrayList;

        // Upper-case takes precedence over lower-case. For example, upper with fixed and length 14
        // installs AllCaps followed by LengthFilter(14); with no flag set the existing filters are
        // left untouched.
        if (upper) { // Uppercase
            arrayList = new ArrayList<>();
            arrayList.add(new InputFilter.AllCaps());
        }
        else if (lower) { // Lowercase
            arrayList = new ArrayList<>();
            arrayList.add(XOneEditText::toLowerCaseFilter);
        } else
            arrayList = null;

        if (fixed) {
            if (arrayList == null)
                arrayList = new ArrayList<>();

            arrayList.add(new InputFilter.LengthFilter(length));
        }

        if (arrayList != null) {
            final InputFilter[] array = new InputFilter[arrayList.size()];

            textView.setFilters(arrayList.toArray(array));
        }
    }

    /**
     * Returns the pixel width taken up by icons, phone first and then barcode. For example, 32 dp
     * phone and barcode icons at 2 px per dp give 128. A read-only field hides the barcode and
     * leaves it out of the total. The phone option also switches the text to the phone input
     * class.
     */
    public final int addIconViews() {
        int iRealIconWidth = 0;
        boolean bHasBarcode = getBooleanProperty("barcode", false);
        boolean bHasPhone = getBooleanProperty("phone", false);

        if (bHasPhone) {
            final String sPhonePropName = "##PHONE##" + propName;
            phoneButton = new ImageButton(getContext());
            phoneButton.setTag(sPhonePropName);
            phoneButton.setId(ViewIds.PHONE_BUTTON);

            // The phone icon's size comes from img-phone-width and img-phone-height, 32 dp each by
            // default, and is converted to pixels for the button and its background.
            int width = getIntProperty("img-phone-width", 32);
            int height = getIntProperty("img-phone-height", 32);

            iRealIconWidth = Utils.dpToPxContext(getContext(), width);

            final int dpHeight = Utils.dpToPxContext(getContext(), height);

            addView(phoneButton, iRealIconWidth, dpHeight);

            if (eventListener != null)
                phoneButton.setOnClickListener(eventListener);

            phoneButton.setVisibility(VISIBLE);
            textView.setInputType(InputType.TYPE_CLASS_PHONE);

            applyPhoneButtonBackground(iRealIconWidth, dpHeight);
        }

        if (bHasBarcode) {
            // Each barcode dimension falls back from img-barcode-width or img-barcode-height to
            // barcode-width or barcode-height, then to 32 dp.
            String barcodeWidth = getStringProperty("img-barcode-width");
            String barcodeHeight = getStringProperty("img-barcode-height");

            if (TextUtils.isEmpty(barcodeWidth)) {
                barcodeWidth = getStringProperty("barcode-width");
            }

            if (TextUtils.isEmpty(barcodeHeight)) {
                barcodeHeight = getStringProperty("barcode-height");
            }

            int width = ValueConverter.toIntOr(barcodeWidth, 32);
            int height = ValueConverter.toIntOr(barcodeHeight, 32);

            final int dpWidth = Utils.dpToPxContext(getContext(), width);
            final int dpHeight = Utils.dpToPxContext(getContext(), height);

            createBarcodeButton();

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpWidth, dpHeight);
            params.gravity = Gravity.CENTER_VERTICAL;

            addView(barcodeView, params);
            if (!readOnly)
                barcodeView.setVisibility(View.VISIBLE);
            else
                barcodeView.setVisibility(View.GONE);

            if (!readOnly) {
                iRealIconWidth += dpWidth;
            }
        }

        return iRealIconWidth;
    }

    /**
     * Records the property on the activity so the scan result can find it, then starts the
     * scanner. barcode-type is the mode; the code type, the scan rectangle (default true) and
     * confirmPicture (default false) go in a JSON object. Failures are logged through the
     * activity.
     */
    public final void onBarcodeClick(View v) {
        final XoneBaseActivity activity = (XoneBaseActivity) getActivity();

        if (activity == null)
            return;

        final String propName = getPropName();
        final IXoneDataCommon vDataObject = getDataObject();

        if (TextUtils.isEmpty(propName) || null == vDataObject)
            return;

        try {
            activity.setBarcodePropName(propName);

            final String defaultMode = vDataObject.FieldPropertyValue(propName, "barcode-type");
            final String barcodeType = vDataObject.FieldPropertyValue(propName, "code-type");
            final boolean useScanRectangle = StringUtils.parseBoolean(vDataObject.FieldPropertyValue(propName, "use-scan-rectangle"), true);
            final boolean confirmPicture = StringUtils.parseBoolean(vDataObject.FieldPropertyValue(propName, "confirmPicture"), false);
            final JSONObject cameraMode = new JSONObject();

            cameraMode.put("codeType", barcodeType);
            cameraMode.put("scanRectangle", useScanRectangle);
            cameraMode.put("confirmPicture", confirmPicture);
            activity.startBarcodeScanner(defaultMode, null, cameraMode);
        } catch (Exception e) {
            activity.logError(e);
        }
    }

    /**
     * The four Boolean flags are unboxed into labelVisible, hintVisible, iconsVisible and
     * readOnly, in that order, so a null argument throws. viewCreated is set only once initView
     * has returned.
     */
    @Override
    public void createView(Context context, AppContext appContext, WebViewHost eventListener, IXoneObject dataObject, PageSource dataSource, Boolean asLabel, Boolean asTooltip, Boolean excludeLabel, Boolean excludeIcon, PropertyNamed css,
                           int parentWidth, int parentHeight, int maxWidth, int maxHeight, int cellIndex, List extraItems, int widthPercent, int heightPercent) {
        this.eventListener = eventListener;
        this.dataObject = dataObject;
        this.dataSource = dataSource;
        this.labelVisible = asLabel;
        this.hintVisible = asTooltip;
        this.iconsVisible = excludeLabel;
        this.readOnly = excludeIcon;

        if (css instanceof FieldStyle)
            cssItem = (FieldStyle) css;

        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.cellIndex = cellIndex;
        this.extraItems = extraItems;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;

        initView();
        viewCreated = true;
    }

    /**
     * Order matters here. propName must come first because every property getter uses it; locked
     * and the decoration flags must precede createTextView; icon widths must be added to
     * labelWidthTotal before the text width is set; and the value is loaded before styling, with
     * masking and the editor listener applied afterwards.
     */
    public final void initView() {
        final xoneApp app = xoneApp.getInstance();
        final Context context = getContext();

        setOrientation(HORIZONTAL);
        setPadding(0, 0, 0, 0);

        scrollingDisabled = eventListener instanceof ListPagingView;

        propName = dataSource.getPropertyNode().getName();

        // locked is taken from readOnly before external disabling and the locked property can
        // raise it, so those later changes affect only readOnly.
        locked = readOnly | getBooleanProperty("locked", false);

        type = getStringProperty("type");

        // nTamanio is read from size, else fieldsize, else 14, and becomes the maximum length when
        // fixed-text is on.
        int nTamanio = getIntProperty("size", getIntProperty("fieldsize", 14)),
                nRealIconWidth = 0;
        // A label is built only when labelwidth, default 10, is positive and the field has no
        // floating tooltip.
        final int nAnchoLabel = getIntProperty("labelwidth", 10);
        // skipSelectAll holds select-all-text-on-focus, default true, and is passed straight to
        // setSelectAllOnFocus.
        final boolean clearText, bAutoDecimal = getBooleanProperty("numeric", false),
                bAutoMayus = getBooleanProperty("upper", false), bAutoMinus =
                getBooleanProperty("lower", false), skipSelectAll = getBooleanProperty("select-all-text-on-focus", true);
        final boolean fixedText = getBooleanProperty("fixed-text", false);
        final boolean autolink = getBooleanProperty("autolink", false);
        final Integer linkColor = getIntegerProperty("link-color");
        final boolean disableCopyAndPaste = getBooleanProperty("disable-copy-paste", false);
        final Boolean enableIme = getNullableBooleanProperty("enable-software-keyboard", true);
        final String sTipoTeclado = getStringProperty("input-type");

        nextFocusTag = getStringProperty("next-focus");

        floatingTooltip = getBooleanProperty("floating-tooltip", false);
        autocomplete = getBooleanProperty("autocomplete", false);
        showCounter = getBooleanProperty("show-counter", false);
        showPasswordToggle = getBooleanProperty("show-password-visibility-toggle", false);
        showClearToggle = getBooleanProperty("show-clear-toggle", false);
        undoButton = getBooleanProperty("undo-button", true);

        clearText = ViewLayoutHelper.isPropertyHidden(dataObject, dataSource, propName);

        if (!readOnly)
            readOnly = !externalEnabled;
        if (!readOnly)
            readOnly = ViewLayoutHelper.isPropertyLocked(dataObject, dataSource, propName);

        ViewLayoutHelper.applyMargins(this, dataObject, propName, parentWidth, parentHeight, maxWidth, maxHeight, widthPercent, heightPercent);

        // As in refreshView, script objects keep the style they were given, and other data reuse
        // or build a FieldStyle from the property node.
        if (!(dataObject instanceof ScriptObject)) {
            if (cssItem != null) {
                ViewStyler.applyEvaluatedAttributes(dataObject, cssItem, propName);
            }
            else
                cssItem = new FieldStyle(dataObject, dataSource.getPropertyNode(), 1);
        }

        // area label
        if (nAnchoLabel > 0 && !floatingTooltip) {
            labelView = new DataTextView(getContext());
            labelView.setEmbedded(true);

            final LinearLayout.LayoutParams vParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (!TextUtils.isEmpty(cssItem.labelAlign))
                ViewLayoutHelper.applyLayoutGravity(vParams, cssItem.labelAlign, 0);
            else
                vParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            labelView.setId(ViewIds.LABEL_VIEW);
            addView(labelView, vParams);
            labelView.createView(context, app, eventListener, dataObject, dataSource, labelVisible, hintVisible, iconsVisible, readOnly, cssItem, parentWidth, parentHeight, maxWidth, maxHeight, cellIndex, extraItems, widthPercent, heightPercent);

            // The label's fixed layout width is used when positive; otherwise its measured width,
            // which is still 0 unless a layout pass has already run.
            if (labelView.getLayoutParams().width > 0)
                labelWidthTotal += labelView.getLayoutParams().width;
            else if(labelView.getWidth() > 0)
                labelWidthTotal += labelView.getWidth();

            labelView.setPadding(0, 0, 0, 0);
        }

        // Creation of the editing box

        createTextView();
        textView.setPadding(0, 0, 0, 0);

        computedWidth = Utils.parseSizeScaled(context, StringUtils.defaultIfEmpty(cssItem.width, "-2"), app.getScreenWidth(), parentWidth, maxWidth);
        computedHeight = Utils.parseSizeScaled(context, StringUtils.defaultIfEmpty(cssItem.height, "-2"), app.getScreenHeight(), parentHeight, maxHeight);

        if (computedHeight > 0 && labelView != null)
            labelView.setHeight(computedHeight);

        setSoftInputOnFocusEnabled(enableIme);

        // Weight 1 with WRAP_CONTENT lets the text take the horizontal space left by the label and
        // icons. Its height fills the row when computedHeight is zero or positive, and wraps
        // otherwise.
        final LinearLayout.LayoutParams params =
                new LayoutParams(LayoutParams.WRAP_CONTENT, (computedHeight >= 0 ? ViewGroup.LayoutParams.MATCH_PARENT :
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        params.weight = 1;

        final View view;

        // Decorations wrap the text in a TextInputLayout with its own hint turned off. The
        // password toggle takes precedence over the clear toggle, and the text background is made
        // transparent so only the layout draws its frame.
        if (hasDecorations()) {
            final TextInputLayout vInputLayout = new TextInputLayout(getContext());

            view = vInputLayout;
            vInputLayout.setHintEnabled(false);
            vInputLayout.addView(textView);
            vInputLayout.setHintAnimationEnabled(floatingTooltip);
            vInputLayout.setCounterEnabled(showCounter);

            if (showPasswordToggle)
                vInputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
            else if (showClearToggle)
                vInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
            else
                vInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);

            textView.setBackgroundColor(Color.TRANSPARENT);
        } else
            view = textView;

        // With label-position right, the text is inserted at index 0, placing it before the label
        // in the row; icons added later go after both.
        if ("right".equals(getStringProperty("label-position")))
            addView(view, 0, params);
        else {
            addView(view, params);
        }

        // Ahora aplicamos los filtros de entrada de texto

        applyInputFilters(bAutoMayus, bAutoMinus, fixedText, nTamanio);

        runTextChangedSync = getBooleanProperty("run-ontextchanged-sync", false);
        this.textChangedCallbacks = dataObject.getEventCallback("ontextchanged", propName);
        this.textLengthCallbacks = dataObject.getEventCallback("ontextlengthchanged", propName);
        this.editorActionCallbacks = dataObject.getEventCallback("oneditoraction", propName);

        // This registration survives only on read-only fields, because the editable branch below
        // empties the watcher list and then re-registers this view, so it is never added twice.
        if (textChangedCallbacks != null || textLengthCallbacks != null)
            textView.addTextChangedListener(this);

        setTag(propName);

        nRealIconWidth = addIconViews();
        labelWidthTotal += nRealIconWidth;

        // New layout params are created when the parent has not supplied any; both sizes are
        // scaled by their percentages.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (null == layoutParams) {
            layoutParams = new ViewGroup.LayoutParams(Utils.scaleByPercent(computedWidth, widthPercent), Utils.scaleByPercent(computedHeight, heightPercent));
        }
        else {
            layoutParams.width = Utils.scaleByPercent(computedWidth, widthPercent);
            layoutParams.height = Utils.scaleByPercent(computedHeight, heightPercent);
        }

        setLayoutParams(layoutParams);

        if (cssItem.nestedScrolling)
            setNestedScrollingEnabled(true);

        if (autolink)
            textView.setAutoLinkMask(Linkify.ALL); // Hace el campo pulsable si es una URL, MAIL, etc.
        if (linkColor != null)
            textView.setLinkTextColor(linkColor);

        notifyPropertyChanged(dataObject, propName);

        textView.setTag(propName);
        textView.setId(ViewIds.editTextId);
        // A widthPercent of 100 gives a horizontal text scale of 1.0, and 80 compresses the glyphs
        // to 0.8.
        textView.setTextScaleX((float) widthPercent / 100);

        final boolean scaleFontSize = isScaledFontSize();

        if (dataObject instanceof ScriptObject) {
            final ScriptObject vSO = (ScriptObject) dataObject;
            final ScopedValueStore scopedStore = vSO.getContext();

            ViewStyler.applyTextFieldStyle(context, textView, cssItem, scopedStore, !readOnly,false, app.useLegacyStyles(), scaleFontSize);
        } else
            ViewStyler.applyFieldStyle(context, this, textView, cssItem, !readOnly, scaleFontSize, app.getLanguage());

        if (computedWidth > 0)
            textView.setWidth(computedWidth - labelWidthTotal);
        if (computedHeight > 0)
            textView.setHeight(computedHeight);

        textView.setEnabled(!readOnly);

        if (!readOnly) {
            textView.setClickable(true);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.setSelectAllOnFocus(skipSelectAll);

            //noinspection unchecked
            ArrayList<TextWatcher> mListeners = (ArrayList<TextWatcher>) Reflect.getSuperField(textView, "mListeners");

            if (mListeners != null)
                mListeners.clear();

            if (textChangedCallbacks != null || textLengthCallbacks != null)
                textView.addTextChangedListener(this);

            // Control Numerico para los campos que asi lo indiquen.
            if (bAutoDecimal && textView instanceof EditText) {
                textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                textView.setKeyListener(new DigitsKeyListener(true, true));
            }
            else if (textView instanceof EditText) {
                textView.setOnFocusChangeListener(eventListener);
            }
        } else {
            // Control Numerico para los campos de seleccion que no lo soportan.
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
            if (!(eventListener instanceof ListPagingView)) {
                textView.setEnabled(!locked);
                textView.setVerticalScrollBarEnabled(!locked);
                if (!locked)
                    textView.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
        }

        if (!TextUtils.isEmpty(cssItem.leftPadding) || !TextUtils.isEmpty(cssItem.topPadding) || !TextUtils.isEmpty(cssItem.rightPadding) || !TextUtils.isEmpty(cssItem.bottomPadding))
            ViewLayoutHelper.applyPadding(app, context, textView, cssItem.leftPadding, cssItem.topPadding, cssItem.rightPadding, cssItem.bottomPadding, parentWidth, parentHeight, maxWidth, maxHeight);

        if (clearText)
            textView.setText(null);

        if (type.startsWith("X") || sTipoTeclado.compareTo("password") == 0)
            if (hasHint()) // only if hint != ""
                textView.setTransformationMethod(new PasswordTransformationMethod());
            else
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Locked fields get no editor-action listener at all, so Enter and Next neither move focus
        // nor fire callbacks.
        if (!locked)
            setEditorActionListener();

        // The expanded hint color applies in every state, since the single empty state set matches
        // any state; an unparsable color falls back to 0.
        if (view instanceof TextInputLayout) {
            final String sEColor = getStringProperty("expanded-hint-color");

            if (!TextUtils.isEmpty(sEColor)) {
                final ColorStateList colorStates = new ColorStateList( new int[][]{
                        new int[]{}
                }, new int[] {
                        StringUtils.parseColor(sEColor, 0)
                });

                ((TextInputLayout)view).setDefaultHintTextColor(colorStates);
            }
        }

        // Copy and paste are blocked by replacing the selection action mode and, on API 23 and
        // later where the insertion mode can be replaced, the insertion one as well.
        if (disableCopyAndPaste) {
            textView.setCustomSelectionActionModeCallback(new CopyPasteBlockCallback());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                textView.setCustomInsertionActionModeCallback(new CopyPasteBlockCallback());
        }

        // The elevation is parsed against the screen width and scaled by widthPercent. A positive
        // value also grows the margins: with 8 px elevation and zero margins, the top margin
        // becomes 20 and the bottom 18.
        if (!TextUtils.isEmpty(cssItem.elevation)) {
            if (!TextUtils.isEmpty(cssItem.elevation)) {
                final int nElevation = Utils.scaleByPercent(Utils.parseSizeScaled(context, cssItem.elevation, app.getScreenWidth(), parentWidth, maxWidth), widthPercent);

                if (nElevation > 0) {
                    setElevation(nElevation);

                    final ViewGroup.LayoutParams vLayoutParams = getLayoutParams();

                    if (vLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                        final ViewGroup.MarginLayoutParams vLayoutParams2 = (ViewGroup.MarginLayoutParams) vLayoutParams;

                        vLayoutParams2.setMargins(vLayoutParams2.leftMargin, vLayoutParams2.topMargin + 20, vLayoutParams2.rightMargin, vLayoutParams2.bottomMargin + nElevation + 10);
                    }
                }
            }
        }

        // The label is tied to the inner text view by its fixed editTextId id, which was set just
        // above.
        setLabelFor(ViewIds.editTextId);
        // Min and max height come last so they act on the final text view, after the fixed height
        // above has been set.
        applyMinMaxHeight();

        if (eventListener != null)
            eventListener.openItem(context, this, dataObject, propName, clearText, this.getVisibility());
    }

    /**
     * Exposes the same inner view as getEditableFieldView, without the generic cast.
     */
    @Override
    public TextView getRealTextView() {
        return textView;
    }

    /**
     * Both nested-scroll overrides only delegate to the superclass; onTouchEvent is where they are
     * called.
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
