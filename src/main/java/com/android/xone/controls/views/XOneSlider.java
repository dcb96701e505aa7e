/*
 * Binds an integer data field to a horizontal or vertical seek bar that fills this layout as its
 * only child, and reports the chosen value back through a slider callback. createView, or the
 * first Refresh, reads the field's attributes, builds the seek bar, sizes and styles it, and sets
 * margins. Later Refresh calls re-read attributes, thumb style, position and enabled state on the
 * existing bar. The seek bar runs from 0 to max - min, so each field read subtracts min and each
 * report adds it back. notifyPropertyChanged moves the bar when the data changes, and user moves
 * are reported on every change or only when the drag ends.
 */
package com.android.xone.controls.views;

import app.slider.VerticalSeekBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.binding.WeakSliderCallback;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.error.Reflect;
import app.error.Throwables;
import app.resources.ThemeUtils;
import app.task3.CallbackJob;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import app.page.PageSource;

/**
 * Slider (SeekBar) widget for the XOne view engine.
 *
 * <p>The underlying {@link AppCompatSeekBar} is added as a single full-size
 * child of this layout.</p>
 */
@ScriptAllowed
public final class XOneSlider extends LinearLayout implements IXoneView, ObjectPropertyListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Cleared at the start of initSlider and set only at the end of createView; until it is true,
     * Refresh hands its call over to createView.
     */
    public boolean created;
    public AppCompatSeekBar seekBar;
    public IXoneObject dataObject;
    public PageSource viewData;
    public String propName;
    /**
     * Drives the enabled state and also decides which drawable state and which colors
     * applyTrackColors uses.
     */
    public boolean locked;
    public boolean hidden;
    public int parentWidth;
    public int parentHeight;
    public int parentWidthRef;
    public int parentHeightRef;
    /**
     * Only "horizontal" and "vertical" are accepted; initSlider throws for any other value.
     */
    public String orientation;
    /**
     * Field values rather than seek bar positions; they default to 0 and 10 when the attributes
     * are absent.
     */
    public int min;
    public int max;
    public String thumbColor;
    public String barColor;
    public String trackColor;
    /**
     * A positive value becomes the key step; 0 keeps the platform step.
     */
    public int stepSize;
    /**
     * Defaults to true, so only onStopTrackingTouch reports; when false, onProgressChanged reports
     * every change and onStopTrackingTouch does nothing.
     */
    public boolean notifyOnlyWhenDropped;
    public String thumbImage;
    public int width;
    public int height;

    public XOneSlider(Context context) {
        super(context);
    }

    private AppContext getApplication() {
        // Assumes the application object is an AppContext; any other application class fails this
        // cast.
        return (AppContext) getContext().getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    private <T extends ActivityHost2> T getActivity() {
        // Unchecked cast of the view's context; handleError needs that context to be an
        // ActivityHost2, otherwise the call fails with ClassCastException.
        return (T) getContext();
    }

    // ── Attribute access ─────────────────────────────────────────────────────

    private void loadAttributeValues() {
        // Orientation defaults to horizontal, so an absent attribute never reaches the exception
        // in initSlider.
        orientation = getStringProperty("orientation", "horizontal");
        min = getIntProperty("min", 0);
        max = getIntProperty("max", 10);
        thumbImage = getStringProperty("img-thumb", "");
        thumbColor = getStringProperty("thumb-color", "");
        barColor = getStringProperty("bar-color", "");
        trackColor = getStringProperty("track-color", "");
        stepSize = getIntProperty("step-size", 0);
        notifyOnlyWhenDropped = getBooleanProperty("notify-only-when-dropped", true);
    }

    private String getStringProperty(String attrName, String defaultValue) {
        String value = getPropertyValue(attrName);
        // Also covers a null result, since getPropertyValue here passes the data object's value
        // through unchanged.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    private boolean getBooleanProperty(String attrName, boolean defaultValue) {
        String value = getPropertyValue(attrName);
        // Only a non-empty value is parsed; an empty one gives the default directly.
        return TextUtils.isEmpty(value) ? defaultValue : StringUtils.parseBoolean(value, defaultValue);
    }

    public final int getIntProperty(String attrName, int defaultValue) {
        String value = getPropertyValue(attrName);
        return TextUtils.isEmpty(value) ? defaultValue : ValueConverter.toIntOr(value, defaultValue);
    }

    private String getPropertyValue(String attrName) {
        if (dataObject == null || TextUtils.isEmpty(propName) || TextUtils.isEmpty(attrName)) {
            return "";
        }
        try {
            // May return null when the data object has no value; a thrown exception becomes an
            // empty string.
            return dataObject.FieldPropertyValue(propName, attrName);
        } catch (Exception ignored) {
            return "";
        }
    }

    private String getRawProperty(String attrName) {
        try {
            // The argument is used as a field name, as updateProgress shows; failures are rethrown
            // unchecked through Throwables.propagate.
            return dataObject.GetRawStringField(attrName);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    private boolean isLocked() {
        // A true locked attribute wins; otherwise the page source decides through evaluateLocked.
        if (getBooleanProperty("locked", false)) {
            return true;
        }
        try {
            //noinspection ConstantConditions
            if (false) throw new InterruptedException();
            return viewData.evaluateLocked();
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    private boolean isHidden() {
        try {
            //noinspection ConstantConditions
            if (false) throw new InterruptedException();
            // The result comes from viewData.evaluateHidden; an InterruptedException would be
            // rethrown unchecked.
            return viewData.evaluateHidden();
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    // ── Styling ───────────────────────────────────────────────────────────────

    private void applyThumbStyle() {
        IXoneApp app = getApplication().getXoneApp();
        // The seek bar runs from 0 to max - min. Example: min -5 and max 10 gives 15, so
        // position 0 stands for -5.
        seekBar.setMax(getMax() - getMin());

        // img-thumb is resolved against the application's name and path; when the resolved path is
        // empty, the thumb color branch runs instead.
        String fullPath = Utils.resolvePath(app.getApplicationName(), app.getAppPath(), thumbImage, false, 2);
        if (!TextUtils.isEmpty(fullPath)) {
            File thumbFile = new File(fullPath);
            // A path with no regular file behind it returns at once, which leaves the thumb and
            // the step size below unchanged.
            if (!thumbFile.exists() || !thumbFile.isFile()) {
                return;
            }

            // A transparent 100 by 100 shape lies under the image; LayerDrawable reports the
            // largest layer size, so the thumb is at least that big.
            Drawable thumbBackground = new ShapeDrawable();
            Paint rectPaint = ((ShapeDrawable) thumbBackground).getPaint();
            rectPaint.setColor(Color.TRANSPARENT);
            ((ShapeDrawable) thumbBackground).setIntrinsicWidth(100);
            ((ShapeDrawable) thumbBackground).setIntrinsicHeight(100);
            Drawable thumbDrawable = Drawable.createFromPath(fullPath);
            Drawable[] layers = new Drawable[] {thumbBackground, thumbDrawable};
            LayerDrawable thumb = new LayerDrawable(layers);
            seekBar.setThumb(thumb);
        } else if (!TextUtils.isEmpty(thumbColor)) {
            // Only the enabled state is listed in the tint; Color.parseColor throws
            // IllegalArgumentException for an unknown color string.
            int thumbColor = Color.parseColor(this.thumbColor);
            int[] colors = new int[] {thumbColor};
            int[][] thumbStates = new int[][] {new int[] {android.R.attr.state_enabled}};
            ColorStateList thumbColorState = new ColorStateList(thumbStates, colors);
            seekBar.setThumbTintList(thumbColorState);
        }
        // Sets the key step to stepSize; the default 0 keeps the platform step.
        if (stepSize > 0) {
            seekBar.setKeyProgressIncrement(stepSize);
        }
    }

    private void applyTrackColors() {
        // When the progress drawable is a StateListDrawable, its hidden getStateDrawableIndex and
        // getStateDrawable methods are called by reflection to pick the child for the not-enabled
        // state when locked and for the enabled state otherwise.
        Drawable progressDrawable = seekBar.getProgressDrawable();
        if (progressDrawable instanceof StateListDrawable) {
            Object idx = locked
                    ? Reflect.invokeMethod(progressDrawable, getStateDrawableIndexMethod, new Object[] {new int[] {-android.R.attr.state_enabled}})
                    : Reflect.invokeMethod(progressDrawable, getStateDrawableIndexMethod, new Object[] {new int[] {android.R.attr.state_enabled}});
            progressDrawable = (Drawable) Reflect.invokeMethod(progressDrawable, getStateDrawableMethod, idx);
            // A nine-patch child gets no color filter at all.
            if (progressDrawable instanceof NinePatchDrawable) {
                // Need to reset the state
                progressDrawable.setState(null);
                return;
            }
        }

        // A missing drawable or one that is not a LayerDrawable is only logged, and no colors are
        // applied.
        if (progressDrawable == null) {
            Utils.logLine("XOneAndroidFramework", "Error, no drawable found for progress bar");
            return;
        }

        if (!(progressDrawable instanceof LayerDrawable)) {
            Class<?> parentImp = progressDrawable.getClass();
            Utils.logLine("XOneAndroidFramework", "Error, unknown drawable class " + parentImp.getName());
            return;
        }

        LayerDrawable stateListDrawable = (LayerDrawable) progressDrawable;
        // Layers are found by their platform ids; a missing layer comes back null and
        // applyColorFilter skips it.
        Drawable trackDrawable = stateListDrawable.findDrawableByLayerId(android.R.id.background);
        Drawable progressLayerDrawable = stateListDrawable.findDrawableByLayerId(android.R.id.progress);

        // A locked bar paints the progress layer in the track color too, so the filled part no
        // longer stands out; an unlocked bar uses bar-color for it.
        if (locked) {
            applyColorFilter(trackDrawable, this.trackColor);
            applyColorFilter(progressLayerDrawable, this.trackColor);
        } else {
            applyColorFilter(trackDrawable, this.trackColor);
            applyColorFilter(progressLayerDrawable, this.barColor);
        }
    }

    public static void applyColorFilter(Drawable drawable, String color) {
        // A null drawable or an empty color does nothing; otherwise the parsed color is set as a
        // SRC_OVER color filter, and an unparseable string throws IllegalArgumentException.
        if (drawable == null || TextUtils.isEmpty(color)) {
            return;
        }

        drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_OVER);
    }

    /**
     * Both lookups run once when the class loads and match the method by name and parameter types
     * on StateListDrawable.
     */
    public static final Method getStateDrawableIndexMethod = Reflect.findMethod(
            StateListDrawable.class, "getStateDrawableIndex", int[].class);

    public static final Method getStateDrawableMethod = Reflect.findMethod(
            StateListDrawable.class, "getStateDrawable", int.class);

    // ── Layout helpers ────────────────────────────────────────────────────────

    private void applyMargins() {
        String lRaw = getStringProperty("lmargin", "");
        String tRaw = getStringProperty("tmargin", "");
        String rRaw = getStringProperty("rmargin", "");
        String bRaw = getStringProperty("bmargin", "");

        AppContext app = getApplication();
        int ver = app.getVersionCode();
        int ss = app.getStackSize();
        Context ctx = getContext();
        // Left and right margins scale against the parent width, top and bottom against the parent
        // height.
        int l = Utils.parseSizeScaled(ctx, lRaw, ver, parentWidth, parentWidthRef);
        int t = Utils.parseSizeScaled(ctx, tRaw, ss, parentHeight, parentHeightRef);
        int r = Utils.parseSizeScaled(ctx, rRaw, ver, parentWidth, parentWidthRef);
        int b = Utils.parseSizeScaled(ctx, bRaw, ss, parentHeight, parentHeightRef);
        // Requires layout params already set as LinearLayout.LayoutParams; initSlider sets them
        // before createView calls this.
        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) getLayoutParams();
        mlp.setMargins(l, t, r, b);
    }

    private void updateSize() {
        AppContext app = getApplication();
        String wRaw = getStringProperty("width", "");
        String hRaw = getStringProperty("height", "");
        Context ctx = (Context) app;
        // Both sizes fall back to WRAP_CONTENT; initSlider later turns any negative result into
        // WRAP_CONTENT as well.
        width  = Utils.parseSizeWithDefault(ctx, wRaw, app.getVersionCode(), parentWidth,  parentWidthRef,  ViewGroup.LayoutParams.WRAP_CONTENT);
        height = Utils.parseSizeWithDefault(ctx, hRaw, app.getStackSize(),   parentHeight, parentHeightRef, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void updateState() {
        // Colors first, then the enabled state, and locked drives both.
        applyTrackColors();
        seekBar.setEnabled(!locked);
    }

    private void updateProgress() {
        String rawValue = getRawProperty(propName);
        // Turns the field value into a position: a value of 3 with min -5 gives 8.
        seekBar.setProgress(ValueConverter.toInt(rawValue) - getMin());
    }

    public void handleError(Throwable e) {
        this.<ActivityHost2>getActivity().handleError(e);
    }

    // ── SeekBar lifecycle ─────────────────────────────────────────────────────

    private void initSlider() {
        // Cleared first, so a throw during the build leaves the view marked not created.
        created = false;
        // Attributes are loaded before the seek bar is built because orientation chooses its
        // class.
        loadAttributeValues();

        if (TextUtils.equals(orientation, "horizontal")) {
            // Both classes get the same context, wrapped with the theme named by the application's
            // saved state.
            seekBar = new AppCompatSeekBar(ThemeUtils.wrapWithThemeName(getContext(), getApplication().getSavedState()));
        } else if (TextUtils.equals(orientation, "vertical")) {
            seekBar = new VerticalSeekBar(ThemeUtils.wrapWithThemeName(getContext(), getApplication().getSavedState()));
        } else {
            throw new IllegalArgumentException("Invalid orientation " + orientation + " when creating slider " + propName);
        }

        updateSize();
        // The range is set inside applyThumbStyle, so it comes before updateProgress below.
        applyThumbStyle();

        if (hidden) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            invalidate();
        }

        // Any negative size from updateSize, such as MATCH_PARENT (-1), is replaced by
        // WRAP_CONTENT for this layout.
        if (width < 0) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (height < 0) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Set here so that applyMargins, called after initSlider, can cast and edit these params.
        setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // A positive height is also the seek bar's minimum height.
        if (height > 0) {
            seekBar.setMinimumHeight(height);
        }
        // The listener is registered before updateProgress, so the initial position also reaches
        // onProgressChanged.
        seekBar.setOnSeekBarChangeListener(this);
        updateProgress();
        updateState();
        addView(seekBar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // ── Refresh ───────────────────────────────────────────────────────────────

    @Override
    public void Refresh(Context context, AppContext app, WebViewHost viewHost,
                        IXoneObject dataObj, PageSource viewData, Boolean lockFlag,
                        PropertyNamed cssItem, int pWidth, int pHeight,
                        int pWidthRef, int pHeightRef, int updFrequency,
                        List relatedObjects, int context1, int xoneViewId) {
        // Until the view is created, Refresh only builds it, passing lockFlag into createView's
        // last lock parameter and false for the other flags.
        if (!isCreated()) {
            createView(getContext(), app, viewHost,
                    dataObj, viewData, false, false, false, lockFlag, cssItem,
                    pWidth, pHeight, pWidthRef, pHeightRef,
                    updFrequency, relatedObjects, context1, xoneViewId);
            return;
        }

        // The new binding is stored before any attribute or field read below.
        dataObject = dataObj;
        this.viewData = viewData;
        propName = viewData.getProperty().getName();

        hidden = isHidden();
        // A hidden slider returns before the lock, attributes, style and position are read.
        if (hidden) {
            setVisibility(GONE);
            return;
        }

        locked = this.isLocked();
        setVisibility(VISIBLE);

        // Runs after loadAttributeValues and applyThumbStyle, so the offset and range use the current min.
        loadAttributeValues();
        applyThumbStyle();
        updateProgress();

        updateState();
    }

    @Override
    public void notifyPropertyChanged(IXoneObject dataObj, String propertyName) {
        // Stores the new data object and moves the bar to the new field value using the min from
        // the last attribute load; range and styling stay as they are.
        dataObject = dataObj;
        updateProgress();
    }

    // ── IXoneView ─────────────────────────────────────────────────────────────

    @Override
    public void createView(Context context, AppContext app, WebViewHost viewHost,
                           IXoneObject dataObj, PageSource viewData, Boolean settings,
                           Boolean designMode, Boolean lockFlag, Boolean lockFlagExt,
                           PropertyNamed cssItem, int pWidth, int pHeight,
                           int pWidthRef, int pHeightRef, int updFrequency,
                           List relatedObjects, int context1, int xoneViewId) {
        this.dataObject = dataObj;
        this.viewData = viewData;
        // The lock passed in is stored, then replaced by isLocked once propName is known.
        this.locked = lockFlagExt;
        parentWidth = pWidth;
        parentHeight = pHeight;
        parentWidthRef = pWidthRef;
        parentHeightRef = pHeightRef;
        this.propName = this.viewData.getProperty().getName();
        this.hidden   = isHidden();
        this.locked   = isLocked();

        // Margins come after initSlider, which sets the layout params they edit, and created is
        // set last.
        initSlider();
        applyMargins();
        setTag(this.propName);
        created = true;
    }

    @Override
    public boolean isCreated() {
        return created;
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
    public String getPropName() {
        return propName;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {}

    // ── SeekBar.OnSeekBarChangeListener ───────────────────────────────────────

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // In dropped mode nothing is reported here; otherwise every change, from the user or from
        // setProgress, is turned back into a value, so position 8 with min -5 sends 3.
        if (notifyOnlyWhenDropped) {
            return;
        }

        progress += getMin();
        try {
            // The value, data object and property name go to a WeakSliderCallback run through
            // CallbackJob.runSeriallyAsyncTask; an exception while starting it goes to the
            // activity's handleError.
            new CallbackJob(
                    new WeakSliderCallback(this, this.dataObject, this.propName, progress)).runSeriallyAsyncTask();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reports only in dropped mode, once, with the final position when the drag ends.
        if (!notifyOnlyWhenDropped) {
            return;
        }

        int progress = seekBar.getProgress() + getMin();
        try {
            new CallbackJob(
                    new WeakSliderCallback(this, this.dataObject, this.propName, progress)).runSeriallyAsyncTask();
        } catch (Exception e) {
            handleError(e);
        }
    }

    // ── Scriptable methods ────────────────────────────────────────────────────

    public int getMax() {
        return max;
    }

    private int getMin() {
        return min;
    }

    @ScriptAllowed
    public void setMax(Object... values) {
        // Takes exactly one argument and changes the seek bar directly on the calling thread,
        // without posting.
        Utils.checkArgCount("SetMax", values, 1);
        max = ValueConverter.toInt(values[0]);
        // Keeps the min offset used for the seek bar range; with min -5, SetMax(20) sets 25.
        seekBar.setMax(max - getMin());
    }
}
