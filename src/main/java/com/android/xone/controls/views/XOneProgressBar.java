/*
 * Shows a numeric data field as a Material linear or circular progress indicator, added as the
 * only child of this layout. createView, or the first visible Refresh, builds the indicator
 * through initProgressView. Later Refresh calls reload the same attributes and apply range,
 * progress, mode, colors, direction, size and margins again to the existing indicator. Every
 * attribute is read from the bound data object as a property of the field named propName, so
 * dataObject, viewData, propName and the parent sizes must be stored before any attribute is read.
 * Scriptable calls post their indicator changes to the view's message queue.
 */
package com.android.xone.controls.views;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.progressindicator.BaseProgressIndicator;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.error.Throwables;
import app.task3.TaskExecutors;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.util.List;

import app.page.PageSource;

/**
 * Progress bar widget supporting both linear and circular styles,
 * backed by {@link BaseProgressIndicator}. The progress indicator is added
 * as a single child of this layout.
 */
@ScriptAllowed
public final class XOneProgressBar extends LinearLayout implements IXoneView {

    /**
     * Set true only as the last step of initProgressView; Refresh uses it to choose between
     * building the indicator and updating the existing one.
     */
    public boolean created;
    /**
     * Null until initProgressView runs; applyProgress and isIndeterminate check for null, while
     * the other update methods assume the indicator already exists.
     */
    public BaseProgressIndicator progressView;
    public IXoneObject dataObject;
    public PageSource viewData;
    /**
     * Parent size and reference size as passed to createView or Refresh; they scale the width,
     * height, track thickness and margins.
     */
    public int parentWidth;
    public int parentHeight;
    public int parentWidthRef;
    public int parentHeightRef;
    public String propName;
    public boolean hidden;
    /**
     * Fixed at construction; initProgressView uses it to choose CircularProgressIndicator or
     * LinearProgressIndicator, and the choice cannot change afterwards.
     */
    public final boolean circular;

    // Attribute values parsed from the CSS node.
    public int width;
    /**
     * Width and height fall back to WRAP_CONTENT; a positive height also serves as the linear
     * track thickness when track-thickness is not positive.
     */
    public int height;
    public int min;
    public int max;
    public int trackThickness;
    /**
     * Wanted mode; updateIndeterminate changes the indicator only when this differs from the
     * indicator's current mode.
     */
    public boolean indeterminate;
    public boolean clockwise;
    public int indeterminateAnimationType;
    /**
     * Raw attribute strings; barColor may hold several comma-separated colors, trackColor is
     * parsed as a single color.
     */
    public String barColor;
    public String trackColor;

    public XOneProgressBar(Context context, boolean circular) {
        super(context);
        this.circular = circular;
    }

    private AppContext getApp() {
        // Assumes the application object is an AppContext; any other application class fails this
        // cast.
        return (AppContext) getContext().getApplicationContext();
    }

    // ── Attribute access ─────────────────────────────────────────────────────

    private void loadAttributeValues() {
        // getPropertyValue turns a missing, empty or failing attribute into an empty string rather
        // than null.
        String wRaw   = getPropertyValue("width");
        String hRaw   = getPropertyValue("height");
        String trRaw  = getPropertyValue("track-thickness");

        AppContext app = getApp();
        int           ver = app.getVersionCode();
        int           ss  = app.getStackSize();
        Context       ctx = (Context) app;
        // Width is scaled against the parent width and its reference, height and track thickness
        // against the parent height; the last argument is the fallback value.
        width          = Utils.parseSizeWithDefault(ctx, wRaw,  ver, parentWidth,  parentWidthRef,  ViewGroup.LayoutParams.WRAP_CONTENT);
        height         = Utils.parseSizeWithDefault(ctx, hRaw,  ss,  parentHeight, parentHeightRef, ViewGroup.LayoutParams.WRAP_CONTENT);
        trackThickness = Utils.parseSizeWithDefault(ctx, trRaw, ss,  parentHeight, parentHeightRef, 0);

        // The range defaults to 0 to 100 when the attributes are absent or do not convert.
        min                = getIntProperty("min", 0);
        max                = getIntProperty("max", 100);
        barColor       = getPropertyValue("bar-color");
        trackColor  = getPropertyValue("track-color");
        clockwise      = getBooleanProperty("clockwise", true);

        String animAttr = getPropertyValue("indeterminate-animation");
        // getPropertyValue never returns null, so this switch never receives null; an absent or
        // unknown value takes the default branch with disjoint and gives type 1.
        switch (animAttr) {
            case "contiguous":
                indeterminateAnimationType = 0;
                break;
            case "disjoint":
            default:
                indeterminateAnimationType = 1;
                break;
        }
    }

    // ── Initialisation ───────────────────────────────────────────────────────

    private void initProgressView() {
        // The instanceof checks further down depend on which class is created here.
        if (isCircular()) {
            progressView = new CircularProgressIndicator(getContext());
        } else {
            progressView = new LinearProgressIndicator(getContext());
        }

        // Read before loadAttributeValues so that updateIndeterminate compares the new indicator
        // against it; the Refresh update path does not read this attribute again.
        indeterminate = getBooleanProperty("indeterminate", false);

        // Attributes come first; the range is set before the progress so the value is applied
        // against the new min and max, and mode and colors follow.
        loadAttributeValues();
        updateRange();
        updateProgress();
        updateIndeterminate();
        applyColors();

        if (progressView instanceof LinearProgressIndicator) {
            LinearProgressIndicator pi = (LinearProgressIndicator) progressView;
            pi.setIndeterminateAnimationType(indeterminateAnimationType);
            pi.setIndicatorDirection(isClockwise() ? 2 : 3);
            // The linear indicator takes the parsed width and height as its own layout size.
            addView(progressView, width, height);
        } else if (progressView instanceof CircularProgressIndicator) {
            CircularProgressIndicator cp = (CircularProgressIndicator) progressView;
            cp.setIndicatorDirection(isClockwise() ? 0 : 1);
            // The diameter comes from width, else height, else the indicator's current size; with
            // width WRAP_CONTENT (negative) and height 40 the size is 40.
            int d = width > 0 ? width : (height > 0 ? height : cp.getIndicatorSize());
            cp.setIndicatorSize(d);
            // The circular indicator fills this layout, which wraps its content, so the indicator
            // size set above decides the drawn circle.
            addView(progressView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        applyTrackThickness();
        // Layout params must exist before applyMargins, which casts them to
        // LinearLayout.LayoutParams and edits them in place.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        applyMargins();
        created = true;
    }

    // ── Refresh ──────────────────────────────────────────────────────────────

    @Override
    public void Refresh(Context context, AppContext app, WebViewHost viewHost,
                        IXoneObject dataObj, PageSource viewData, Boolean lockFlag,
                        PropertyNamed cssItem, int pWidth, int pHeight,
                        int pWidthRef, int pHeightRef, int updFrequency,
                        List relatedObjects, int context1, int xoneViewId) {
        // The new binding is stored first because every attribute and field read below goes
        // through dataObject and propName.
        dataObject = dataObj;
        this.viewData = viewData;
        parentWidth = pWidth;
        parentHeight = pHeight;
        parentWidthRef = pWidthRef;
        parentHeightRef = pHeightRef;
        propName = viewData.getProperty().getName();

        // A hidden view returns at once, so nothing is built or updated until a Refresh finds it
        // visible.
        hidden = isHidden();
        if (hidden) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        // The first visible Refresh builds the indicator; later calls repeat initProgressView's
        // steps on the existing indicator without adding another child.
        if (!isCreated()) {
            initProgressView();
        } else {
            loadAttributeValues();
            updateRange();
            updateProgress();
            updateIndeterminate();
            applyColors();
            if (progressView instanceof LinearProgressIndicator) {
                LinearProgressIndicator pi = (LinearProgressIndicator) progressView;
                pi.setIndeterminateAnimationType(indeterminateAnimationType);
                pi.setIndicatorDirection(isClockwise() ? 2 : 3);
            } else if (progressView instanceof CircularProgressIndicator) {
                CircularProgressIndicator cp = (CircularProgressIndicator) progressView;
                cp.setIndicatorDirection(isClockwise() ? 0 : 1);
                int d = width > 0 ? width : (height > 0 ? height : cp.getIndicatorSize());
                cp.setIndicatorSize(d);
            }
            applyTrackThickness();
            // Reuse the existing LayoutParams when present.
            ViewGroup.LayoutParams existing = getLayoutParams();
            ViewGroup.LayoutParams wrapLp = (existing != null) ? existing : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Width and height are forced back to WRAP_CONTENT whether the params were reused or
            // new, and the margins are then applied on that same object.
            wrapLp.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(wrapLp);
            applyMargins();
        }
    }

    @Override
    public void createView(Context context, AppContext app, WebViewHost viewHost,
                           IXoneObject dataObj, PageSource viewData, Boolean settings,
                           Boolean designMode, Boolean lockFlag, Boolean readOnly,
                           PropertyNamed cssItem, int pWidth, int pHeight,
                           int pWidthRef, int pHeightRef, int updFrequency,
                           List relatedObjects, int context1, int xoneViewId) {
        // The indicator is built even when the view is hidden; here the hidden flag is only
        // recorded.
        dataObject = dataObj;
        this.viewData = viewData;
        parentWidth = pWidth;
        parentHeight = pHeight;
        parentWidthRef = pWidthRef;
        parentHeightRef = pHeightRef;
        propName = this.viewData.getProperty().getName();
        hidden = isHidden();
        initProgressView();
        setTag(propName);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private String getPropertyValue(String attrName) {
        // Returns an empty string, never null, when no data object or names are set, when the
        // value is empty, or when the lookup throws; callers rely on this for their defaults.
        if (dataObject == null || TextUtils.isEmpty(propName) || TextUtils.isEmpty(attrName)) {
            return "";
        }
        try {
            String value = dataObject.FieldPropertyValue(propName, attrName);
            return TextUtils.isEmpty(value) ? "" : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    public final boolean getBooleanProperty(String attrName, boolean defaultValue) {
        return StringUtils.parseBoolean(getPropertyValue(attrName), defaultValue);
    }

    public final int getIntProperty(String attrName, int defaultValue) {
        return ValueConverter.toIntOr(getPropertyValue(attrName), defaultValue);
    }

    private String getFieldValue() {
        // Unlike the attribute lookups, a failure reading the raw field is not swallowed but
        // rethrown unchecked through Throwables.propagate.
        try {
            return dataObject.GetRawStringField(propName);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public final boolean isCircular() {
        return circular;
    }

    public final boolean isClockwise() {
        return clockwise;
    }

    private int getMin() {
        return min;
    }

    private boolean isHidden() {
        // The result comes from viewData.evaluateHidden; the throw that never runs keeps the
        // InterruptedException catch legal Java, and such an exception is rethrown unchecked.
        try {
            //noinspection ConstantConditions
            if (false) throw new InterruptedException();
            return viewData.evaluateHidden();
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    public final void applyColors() {
        if (!TextUtils.isEmpty(barColor)) {
            // bar-color may list several colors separated by commas; "#FF0000,#0000FF" gives a
            // two-entry array for setIndicatorColor.
            String[] parts = barColor.split(",");
            int[] colors = new int[parts.length];
            for (int i = 0; i < colors.length; ++i) {
                colors[i] = StringUtils.parseColor(parts[i]);
            }
            progressView.setIndicatorColor(colors);
        }
        if (!TextUtils.isEmpty(trackColor)) {
            // Color.parseColor throws IllegalArgumentException on an unrecognised color string;
            // the current track color is then kept.
            try {
                progressView.setTrackColor(Color.parseColor(trackColor));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void applyTrackThickness() {
        // An explicit track-thickness wins; otherwise a linear bar uses its positive height
        // (height 12 with no thickness gives 12), and a circular indicator keeps its current
        // thickness.
        if (trackThickness > 0) {
            progressView.setTrackThickness(trackThickness);
        } else if (height > 0 && progressView instanceof LinearProgressIndicator) {
            progressView.setTrackThickness(height);
        }
    }

    public final void applyMargins() {
        String lRaw = getPropertyValue("lmargin");
        String tRaw = getPropertyValue("tmargin");
        String rRaw = getPropertyValue("rmargin");
        String bRaw = getPropertyValue("bmargin");

        AppContext app = getApp();
        int ver = app.getVersionCode();
        int ss  = app.getStackSize();
        Context ctx = (Context) app;
        // Left and right margins scale against the parent width, top and bottom against the parent
        // height.
        int l = Utils.parseSizeScaled(ctx, lRaw, ver, parentWidth, parentWidthRef);
        int t = Utils.parseSizeScaled(ctx, tRaw, ss, parentHeight, parentHeightRef);
        int r = Utils.parseSizeScaled(ctx, rRaw, ver, parentWidth, parentWidthRef);
        int b = Utils.parseSizeScaled(ctx, bRaw, ss, parentHeight, parentHeightRef);
        // Requires layout params already set as LinearLayout.LayoutParams; the margins are changed
        // on that object in place.
        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) getLayoutParams();
        mlp.setMargins(l, t, r, b);
    }

    private void updateProgress() {
        String rawValue = getFieldValue();
        // Adds the absolute value of min to the raw field value before setting it; a field value
        // of 20 with min -5 sets 25.
        setProgress(ValueConverter.toInt(rawValue) + Math.abs(getMin()));
    }

    public final void setProgress(int value) {
        // Field-driven and scripted updates both animate the change.
        applyProgress(value, true);
    }

    public final void updateRange() {
        // ProgressBar.setMin exists only from API 26, so older devices keep the default minimum of
        // 0 and apply only max.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            progressView.setMin(min);
        }
        progressView.setMax(max);
    }

    public void updateIndeterminate() {
        // Does nothing when the mode already matches; otherwise the indicator is hidden while the
        // mode is switched and shown again only if it was visible before.
        if (progressView.isIndeterminate() == indeterminate) {
            return;
        }
        int visibility = progressView.getVisibility();
        if (visibility == VISIBLE) {
            progressView.setVisibility(GONE);
        }
        progressView.setIndeterminate(indeterminate);
        if (visibility == VISIBLE) {
            progressView.setVisibility(VISIBLE);
        }
    }

    // ── Scriptable methods ───────────────────────────────────────────────────

    @ScriptAllowed
    public void setValue(Object... values) {
        // Exactly one argument is expected; a value that does not convert gives 0, and the update
        // is posted so it runs on the view's UI thread.
        Utils.checkArgCount("SetValue", values, 1);
        int value = ValueConverter.toIntOr(values[0], 0);
        post(() -> setProgress(value));
    }

    @ScriptAllowed
    public void toggleIndeterminate() {
        post(this::toggleIndeterminateMode);
    }

    @ScriptAllowed
    public void setIndeterminate(Object... values) {
        Utils.checkArgCount("SetIndeterminate", values, 1);
        // The flag is stored at once, but the indicator changes only when the posted
        // updateIndeterminate runs.
        indeterminate = StringUtils.toBoolean(values[0], false);
        post(this::updateIndeterminate);
    }

    @ScriptAllowed
    public boolean isIndeterminate() {
        BaseProgressIndicator indicator = progressView;
        // Returns false before the indicator exists; otherwise the mode is read through
        // TaskExecutors.callAndWait and unboxed.
        if (indicator == null) {
            return false;
        }

        return (Boolean) TaskExecutors.callAndWait(() -> indicator.isIndeterminate());
    }

    public int getMax() {
        return max;
    }

    public void applyProgress(int value, boolean animate) {
        // Calls made before the indicator is created are ignored.
        if (progressView == null) {
            return;
        }
        progressView.setProgressCompat(value, animate);
    }

    public void toggleIndeterminateMode() {
        // Flips the indicator's own mode without changing the indeterminate field, so a later
        // updateIndeterminate sets the indicator back to the stored flag.
        boolean current = progressView.isIndeterminate();
        int visibility = progressView.getVisibility();
        if (visibility == VISIBLE) {
            progressView.setVisibility(GONE);
        }
        progressView.setIndeterminate(!current);
        if (visibility == VISIBLE) {
            progressView.setVisibility(VISIBLE);
        }
    }

    // ── IXoneView ─────────────────────────────────────────────────────────────

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public PropertyNamed getCssItem() {
        // No CSS item is kept; callers always get null.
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
}
