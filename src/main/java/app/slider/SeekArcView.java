/*
 * Shows one numeric property of a data object as a SeekArc inside a LinearLayout and writes each
 * change back to that property. createView, or the first Refresh, runs init once. init reads the
 * hidden condition and the size, builds the arc, fills the fields with getAllAttributes, pushes
 * them onto the arc with applySeekArc, and loads the stored value with updateProgress. Later
 * Refresh calls either hide the view or rerun the attribute, apply and progress steps on the
 * existing arc. Values are offset by the absolute minimum, and SeekArcListener routes changes to
 * onSeekArcChange, which removes the offset before storing.
 */
package app.slider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.Throwables;

import app.image.ViewLayoutHelper;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.WebViewHost;

import app.page.PageSource;
import app.seekarc.SeekArc;

import app.script.ExpressionEvaluator;

import java.io.File;
import java.util.List;

public final class SeekArcView extends LinearLayout implements IXoneView {
    /**
     * Set only after init returns without throwing, so a failed init is tried again on the next
     * createView or Refresh.
     */
    public boolean created;
    public SeekArc seekArc;
    public boolean hidden;
    public IXoneObject dataObject;
    public String propName;
    public PageSource itemState;
    /**
     * Read from the min attribute; its absolute value shifts stored values into the arc's progress
     * range, which starts at 0.
     */
    public int minValue;
    public int maxValue;
    public int barWidth;
    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int bottomMargin;
    public int alignFlags;
    public int sizeFlags;
    public boolean disabled;
    public String thumbPath;
    public String progressColor;
    public String trackColor;
    public boolean clockwise;

    public SeekArcView(Context context) {
        super(context);
    }

    /**
     * Reads one attribute of propName from dataObject; any exception is rethrown through
     * Throwables.propagate rather than replaced by a fallback value.
     */
    private String readProperty(final String cssClass) {
        try {
            return dataObject.FieldPropertyValue(propName, cssClass);
        } catch (Exception exc) {
            throw Throwables.propagate(exc);
        }
    }

    /**
     * Handles failures from change callbacks: a null throwable is ignored, an ActivityHost2
     * context handles the rest, and any other context only prints the stack trace.
     */
    private void reportError(Throwable ex) {
        if (ex == null) {
            return;
        }
        final Context context = getContext();
        if (context instanceof ActivityHost2) {
            ((ActivityHost2) context).handleError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    private void init() {
        // Cleared first; createView and Refresh set it to true only after init finishes.
        created = false;

        final AppContext app = getApp();

        final String disableVisible = readProperty("disablevisible");
        try {
            // A true result of the disablevisible expression hides the whole view.
            hidden = ExpressionEvaluator.evaluateCondition(dataObject, disableVisible);
        } catch (Exception exc) {
            throw Throwables.propagate(exc);
        }

        final int currentVersion = app.getVersionCode();
        final int stackSize = app.getStackSize();

        final String sWidth = readProperty("width");
        final String sHeight = readProperty("height");

        // Width and height attributes are parsed together with the horizontal and vertical margins
        // for their axis.
        final int newWidth = Utils.parseSizeScaled(getContext(), sWidth, currentVersion, leftMargin, rightMargin);
        final int newHeight = Utils.parseSizeScaled(getContext(), sHeight, stackSize, topMargin, bottomMargin);

        seekArc = new SeekArc(getContext());

        // getAllAttributes must run before applySeekArc, which reads the fields it fills, and both
        // need the arc created just above.
        getAllAttributes();
        applySeekArc();

        if (hidden) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            invalidate();
        }

        // The listener is attached before updateProgress, so any change callback that the initial
        // setProgress triggers also goes through onSeekArcChange.
        seekArc.setOnSeekArcChangeListener(new SeekArcListener(this));

        ViewLayoutHelper.applyMargins(this, dataObject, propName, leftMargin, topMargin, rightMargin, bottomMargin, sizeFlags, alignFlags);

        // The computed size goes on the arc child, not on this container.
        final LayoutParams rlp = new LayoutParams(newWidth, newHeight);
        addView(seekArc, rlp);

        updateProgress();
    }

    private void applySeekArc() {
        // A max of 0 falls back to 10.
        if (maxValue == 0) {
            maxValue = 10;
        }

        // The range spans max plus the absolute min: min -5 and max 20 give 25, so progress 0
        // stands for -5; min 5 and max 20 also give 25.
        seekArc.setMax(maxValue + Math.abs(minValue));

        if (!TextUtils.isEmpty(thumbPath)) {
            final File thumbFile = new File(thumbPath);
            if (thumbFile.exists() && thumbFile.isFile()) {
                // A transparent 100 by 100 layer under the thumb image makes the LayerDrawable at
                // least that large, since its intrinsic size is the largest of its layers; a
                // missing path or non-file leaves the previous thumb in place.
                final ShapeDrawable shapeDrawable = new ShapeDrawable();
                shapeDrawable.getPaint().setColor(Color.TRANSPARENT);
                shapeDrawable.setIntrinsicWidth(100);
                shapeDrawable.setIntrinsicHeight(100);

                final Drawable drawable = Drawable.createFromPath(thumbPath);
                final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable, drawable});
                seekArc.setThumb(layerDrawable);
            }
        }

        // Empty color strings leave the arc's current colors unchanged.
        if (!TextUtils.isEmpty(progressColor)) {
            seekArc.setProgressBarColor(progressColor);
        }

        if (!TextUtils.isEmpty(trackColor)) {
            seekArc.setTrackColor(trackColor);
        }

        seekArc.setClockwise(clockwise);
        seekArc.setProgressWidth(barWidth);
        // Applied here so that the disabled flag in effect at each apply reaches the arc.
        updateEnabled();
    }

    /**
     * Fills every field that applySeekArc reads, with fallbacks of true for clockwise and 4 for
     * bar-width.
     */
    private void getAllAttributes() {
        final AppContext app = getApp();
        minValue = ValueConverter.toInt(readProperty("min"));
        maxValue = ValueConverter.toInt(readProperty("max"));

        progressColor = readProperty("bar-color");
        trackColor = readProperty("track-color");
        clockwise = StringUtils.parseBoolean(readProperty("clockwise"), true);
        // The img-thumb value is resolved against the app's version name and language;
        // applySeekArc then checks that the file exists.
        thumbPath = Utils.resolvePath(app.getVersionName(), app.getLanguage(), readProperty("img-thumb"), false, 2);
        barWidth = ValueConverter.toIntOr(readProperty("bar-width"), 4);
    }

    private AppContext getApp() {
        // Assumes the application object is an AppContext; the cast fails otherwise.
        return ((AppContext) getApplicationContext());
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @Override
    public void createView(Context context,
                           AppContext app,
                           WebViewHost host,
                           IXoneObject dataObject,
                           PageSource itemState,
                           Boolean webMode,
                           Boolean comboMode,
                           Boolean buttonMode,
                           Boolean disabled,
                           PropertyNamed css,
                           int leftMargin,
                           int topMargin,
                           int rightMargin,
                           int bottomMargin,
                           int gravity,
                           List evIds,
                           int sizeFlags,
                           int alignFlags) {
        // Stores the binding and margins and tags the view with the property name; init runs only
        // while created is false, so later calls update the fields without rebuilding.
        this.dataObject = dataObject;
        this.itemState = itemState;
        this.propName = itemState.getProperty().getName();
        this.disabled = disabled;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
        this.sizeFlags = sizeFlags;
        this.alignFlags = alignFlags;

        setTag(propName);
        if (!isCreated()) {
            init();
            created = true;
        }
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public void Refresh(Context context,
                        AppContext app,
                        WebViewHost host,
                        IXoneObject dataObject,
                        PageSource itemState,
                        Boolean removeObj,
                        PropertyNamed css,
                        int leftMargin,
                        int topMargin,
                        int rightMargin,
                        int bottomMargin,
                        int gravity,
                        List evIds,
                        int sizeFlags,
                        int alignFlags) {
        this.dataObject = dataObject;
        this.itemState = itemState;
        this.propName = itemState.getProperty().getName();
        // Here hidden and disabled come from itemState, whereas init evaluates the disablevisible
        // attribute.
        hidden = readHiddenFlag();
        disabled = readDisabledFlag();

        // A hidden refresh returns before the new margins are stored and before init, so a view
        // that was never created stays empty until a visible refresh.
        if (hidden) {
            setVisibility(GONE);
            return;
        }

        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
        this.sizeFlags = sizeFlags;
        this.alignFlags = alignFlags;

        if (!isCreated()) {
            init();
            created = true;
        } else {
            refreshState();
        }
    }

    /**
     * Rereads attributes and reapplies them to the existing arc, then reloads the stored value;
     * the arc is not rebuilt or re-added.
     */
    private void refreshState() {
        getAllAttributes();
        applySeekArc();
        setVisibility(VISIBLE);
        updateProgress();
        updateEnabled();
    }

    private boolean readDisabledFlag() {
        try {
            return itemState.isDisabled();
        } catch (final RuntimeException exception) {
            throw Throwables.propagate(exception);
        }
    }

    private boolean readHiddenFlag() {
        try {
            return itemState.isHidden();
        } catch (final RuntimeException exception) {
            throw Throwables.propagate(exception);
        }
    }

    private void updateEnabled() {
        seekArc.setEnabled(!disabled);
    }

    private void updateProgress() {
        // The stored field is shifted by the absolute min: stored 3 with min -5 gives progress 8;
        // setProgress is skipped when the arc already shows that value, and failures propagate to
        // the caller.
        final int trueProgressSet;
        try {
            trueProgressSet = ValueConverter.toInt(dataObject.GetRawStringField(propName)) + Math.abs(minValue);
            if (seekArc.getProgress() != trueProgressSet) {
                seekArc.setProgress(trueProgressSet);
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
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
    public void setExternalEnabled(boolean enabled) {
    }

    public final void onSeekArcChange(SeekArc seekArc, int progress, boolean fromUser) {
        // Inverse of updateProgress: progress 8 with min -5 stores 3. Write failures go to
        // reportError instead of being thrown, because this runs from the arc's callback.
        final int trueProgress = progress - Math.abs(minValue);
        try {
            dataObject.put(propName, trueProgress);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Static entry point that SeekArcListener calls for each progress change.
     */
    public static void onSeekChanged(SeekArcView view, SeekArc seekArc, int progress, boolean fromUser) {
        view.onSeekArcChange(seekArc, progress, fromUser);
    }
}
