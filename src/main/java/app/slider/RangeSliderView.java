/*
 * Binds a Material RangeSlider, wrapped in a LinearLayout, to one property of a data object.
 * createView reads that property's attributes through readAttribute, builds and sizes the slider,
 * sets margins and marks the view created. Refresh either performs that first creation or re-reads
 * the attributes and field values. Field values reach the thumbs through updateValues. On release,
 * commitRange sends the thumb values back through a WeakFloatCallback run by a CallbackJob.
 * dataObject, viewState and propName must be set before any attribute or field is read, and
 * rangeSlider exists only after initView.
 */
package app.slider;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.Throwables;

import app.resources.ThemeUtils;

import app.styles.ThemeAttrs;

import app.binding.WeakFloatCallback;

import app.task3.CallbackJob;

import app.page.PageSource;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.WebViewHost;

public final class RangeSliderView extends LinearLayout
        implements IXoneView, ObjectPropertyListener, LabelFormatter, RangeSlider.OnSliderTouchListener {
    /**
     * Name of the property whose attributes are read; taken from viewState's property in
     * createView and Refresh, and readAttribute depends on it being set first.
     */
    public String propName;
    public String orientation;
    public int min;
    public int max;
    public String thumbIconName;
    public String thumbColor;
    public String barColor;
    public String trackColor;
    public String fromProp;
    public String toProp;
    /**
     * Zero or negative means no stepping, so isStepValid skips the alignment check.
     */
    public float stepSize;
    public String labelFormat;
    public int labelDecimals;
    public boolean hidden;
    /**
     * Set true only as createView's last step, so a creation that throws stays false and the next
     * Refresh tries to create the view again.
     */
    public boolean created;
    public boolean readOnly;
    public RangeSlider rangeSlider;
    public IXoneObject dataObject;
    public PageSource viewState;
    /**
     * The parent bounds are kept for computeSize and applyMargins, which size width, height and
     * margins against them.
     */
    public int parentLeft;
    public int parentTop;
    public int parentRight;
    public int parentBottom;
    /**
     * Computed by computeSize; a negative value is turned into WRAP_CONTENT in initView before it
     * becomes a layout parameter.
     */
    public int width;
    public int height;

    public RangeSliderView(Context context) {
        super(context);
    }

    /**
     * Reloads every attribute into the fields; unparseable or missing min and max fall back to 0
     * and 10, orientation to horizontal and label decimals to 2.
     */
    private void getAttributeValues() {
        this.orientation = StringUtils.withDefault(this.readAttribute("orientation"), "horizontal");
        this.min = ValueConverter.toIntOr(this.readAttribute("min"), 0);
        this.max = ValueConverter.toIntOr(this.readAttribute("max"), 10);
        this.thumbIconName = this.readAttribute("img-thumb");
        this.thumbColor = this.readAttribute("thumb-color");
        this.barColor = this.readAttribute("bar-color");
        this.trackColor = this.readAttribute("track-color");
        this.fromProp = this.readAttribute("from");
        this.toProp = this.readAttribute("to");
        this.stepSize = ValueConverter.toFloat(this.readAttribute("step-size"));
        this.labelFormat = this.readAttribute("label-format");
        this.labelDecimals = ValueConverter.toIntOr(this.readAttribute("label-value-decimals"), 2);
    }

    private int getMin() {
        return this.min;
    }

    /**
     * Returns null when no img-thumb is given, otherwise the name resolved against the
     * application's name and path; configureSlider uses it only to decide whether thumb-color
     * applies.
     */
    private String getThumbIconPath() {
        if (TextUtils.isEmpty(this.thumbIconName)) {
            return null;
        } else {
            AppContext context = (AppContext) this.getContext().getApplicationContext();
            IXoneApp app = context.getXoneApp();
            return Utils.resolvePath(app.getApplicationName(), app.getAppPath(), this.thumbIconName, false, 2);
        }
    }

    /**
     * Any failure from the data object is rethrown through Throwables.propagate, so a bad
     * attribute read aborts createView or Refresh instead of yielding a default.
     */
    private String readAttribute(String attrName) {
        try {
            return this.dataObject.FieldPropertyValue(this.propName, attrName);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Order matters: attributes feed sizing and configuration, and the range and step are set
     * before updateValues pushes thumb values. The slider is added to this layout only at the end.
     */
    private void initView() {
        this.created = false;
        this.getAttributeValues();
        // Only the exact text "horizontal" builds a slider; "vertical" and every other value throw
        // IllegalArgumentException naming the property.
        if (TextUtils.equals(this.orientation, "horizontal")) {
            Context context = this.getContext();
            // The slider gets a context wrapped with the slider theme attribute, so its styling
            // comes from that theme rather than from this view's context.
            this.rangeSlider = new RangeSlider(ThemeUtils.wrapWithTheme(context, ThemeAttrs.sliderTheme));
            this.computeSize();
            this.configureSlider();
            this.refreshAppearance();
            if (this.hidden) {
                this.setVisibility(GONE);
            } else {
                this.setVisibility(VISIBLE);
                this.invalidate();
            }

            // Any negative size becomes WRAP_CONTENT; for example a parsed MATCH_PARENT (-1) turns
            // into -2 here.
            if (this.width < 0) {
                this.width = WRAP_CONTENT;
            }

            if (this.height < 0) {
                this.height = WRAP_CONTENT;
            }

            this.setLayoutParams(new LayoutParams(this.width, this.height));
            // Only a positive explicit height becomes the slider's minimum height; wrap-content
            // leaves the slider's own minimum.
            if (this.height > 0) {
                this.rangeSlider.setMinimumHeight(this.height);
            }

            // Registered so that lifting the finger reaches onStopTrackingTouch and commitRange.
            this.rangeSlider.addOnSliderTouchListener(this);
            this.updateValues();
            this.addView(this.rangeSlider, WRAP_CONTENT, WRAP_CONTENT);
        } else if (TextUtils.equals(this.orientation, "vertical")) {
            throw new IllegalArgumentException("Invalid orientation " + this.orientation + " when creating range slider " + this.propName);
        } else {
            throw new IllegalArgumentException("Invalid orientation " + this.orientation + " when creating range slider " + this.propName);
        }
    }

    private boolean isHidden() {
        try {
            return this.viewState.isHidden();
        } catch (RuntimeException e) {
            throw Throwables.propagate(e);
        }
    }

    private void refreshAppearance() {
        this.applyTrackTint();
        this.rangeSlider.setEnabled(!this.readOnly);
    }

    /**
     * The application context's getVersionCode and getStackSize values are handed to the parser as
     * the reference width and height, with -2 (WRAP_CONTENT) as the fallback.
     */
    private void computeSize() {
        Context context = this.getContext();
        AppContext appContext = (AppContext) context.getApplicationContext();
        int width = appContext.getVersionCode();
        int height = appContext.getStackSize();
        String widthStr = this.readAttribute("width");
        String heightStr = this.readAttribute("height");
        this.width = Utils.parseSizeWithDefault(context, widthStr, width, this.parentLeft, this.parentRight, -2);
        this.height = Utils.parseSizeWithDefault(context, heightStr, height, this.parentTop, this.parentBottom, -2);
    }

    @Override
    public void Refresh(Context callerContext, AppContext appContext, WebViewHost host, IXoneObject dataObject,
                        PageSource viewState, Boolean readOnly, PropertyNamed cssItem, int parentLeft, int parentTop,
                        int parentRight, int parentBottom, int layoutOption, List layoutArgs, int layoutWidth,
                        int layoutHeight) {
        // The first Refresh on an uncreated view delegates to createView with reuse, inline and
        // embedded all false.
        if (!this.isCreated()) {
            Context context = this.getContext();
            this.createView(context, appContext, host, dataObject, viewState, false, false, false, readOnly, cssItem,
                    parentLeft, parentTop, parentRight, parentBottom, layoutOption, layoutArgs, layoutWidth,
                    layoutHeight);
        } else {
            this.dataObject = dataObject;
            this.viewState = viewState;
            this.propName = this.viewState.getProperty().getName();
            // A hidden view skips the attribute and value reload, so it keeps its previous thumbs
            // until a later Refresh finds it visible.
            this.hidden = this.isHidden();
            if (this.hidden) {
                this.setVisibility(GONE);
            } else {
                // Here read-only comes from viewState's disabled flag, whereas createView takes
                // the readOnly argument; the argument is not used on this path.
                this.readOnly = this.isReadOnly();
                this.setVisibility(VISIBLE);
                // This runs after getAttributeValues and configureSlider, so it uses the current
                // from/to names and max.
                this.getAttributeValues();
                this.configureSlider();
                this.updateValues();
                this.refreshAppearance();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(RangeSlider slider) {
        this.onRangeStart(slider);
    }

    /**
     * With no label format the number is printed as is, e.g. 3.5 gives "3.5". Otherwise at most
     * labelDecimals fraction digits replace ##VALUE##: format "##VALUE## km" with 2 decimals turns
     * 3.456 into "3.46 km" in a period-decimal locale. Errors are reported and yield "".
     */
    @Override
    public String getFormattedValue(float value) {
        try {
            if (TextUtils.isEmpty(this.labelFormat)) {
                return String.valueOf(value);
            } else {
                DecimalFormat formatter = new DecimalFormat();
                formatter.setMaximumFractionDigits(this.labelDecimals);
                String rawValue = formatter.format(value);
                String label = this.labelFormat.replace("##VALUE##", rawValue);
                return label;
            }
        } catch (Exception e) {
            this.handleError(e);
        }
        return "";
    }

    /**
     * changedProp is ignored: any change rebinds the object and reloads both from and to values.
     */
    @Override
    public void notifyPropertyChanged(IXoneObject changedObject, String changedProp) {
        this.dataObject = changedObject;
        this.updateValues();
    }

    @Override
    public void createView(Context context, AppContext appContext, WebViewHost host, IXoneObject dataObject,
                           PageSource viewState, Boolean reuse, Boolean inline, Boolean embedded, Boolean readOnly,
                           PropertyNamed cssItem, int parentLeft, int parentTop, int parentRight, int parentBottom,
                           int layoutOption, List layoutArgs, int layoutWidth, int layoutHeight) {
        this.dataObject = dataObject;
        this.viewState = viewState;
        this.readOnly = readOnly;
        this.parentLeft = parentLeft;
        this.parentTop = parentTop;
        this.parentRight = parentRight;
        this.parentBottom = parentBottom;
        // propName must be set before isHidden and initView, because every attribute read uses it.
        this.propName = this.viewState.getProperty().getName();
        this.hidden = this.isHidden();
        this.initView();
        // Runs after initView because it modifies the layout params that initView installs.
        this.applyMargins();
        this.setTag(this.propName);
        this.created = true;
    }

    @Override
    public void onStopTrackingTouch(RangeSlider slider) {
        this.commitRange(slider);
    }

    /**
     * Applies range, optional thumb tint, step and label formatter, then throws if max is not a
     * whole number of steps from min. For example, min 0, max 10 and step 3 give 3.33 steps and
     * throw.
     */
    public final void configureSlider() {
        this.rangeSlider.setValueFrom(this.getMin());
        this.rangeSlider.setValueTo(this.getMax());
        // The thumb color is used only when no thumb icon is configured and a color is given.
        if (TextUtils.isEmpty(this.getThumbIconPath()) && !TextUtils.isEmpty(this.thumbColor)) {
            int[] colors = new int[]{Color.parseColor(this.thumbColor)};
            int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            this.rangeSlider.setThumbTintList(colorStateList);
        }

        this.rangeSlider.setStepSize(this.stepSize);
        if (!TextUtils.isEmpty(this.labelFormat)) {
            this.rangeSlider.setLabelFormatter(this);
        }

        if (!this.isStepValid()) {
            throw new IllegalArgumentException("Invalid step size argument");
        }
    }

    /**
     * The active track gets track-color and the inactive track gets bar-color; nothing changes
     * unless both are set.
     */
    public final void applyTrackTint() {
        if (!TextUtils.isEmpty(this.trackColor) && !TextUtils.isEmpty(this.barColor)) {
            int[] barColors = new int[]{Color.parseColor(this.trackColor)};
            int opaqueBarColor = Color.parseColor(this.barColor);
            int[][] barStates = new int[][]{new int[]{android.R.attr.state_enabled}};
            ColorStateList barColorStateList = new ColorStateList(barStates, barColors);
            this.rangeSlider.setTrackActiveTintList(barColorStateList);
            int[][] backgroundStates = new int[][]{new int[]{android.R.attr.state_enabled}};
            int[] backgroundColors = new int[]{opaqueBarColor};
            ColorStateList backgroundColorStateList = new ColorStateList(backgroundStates, backgroundColors);
            this.rangeSlider.setTrackInactiveTintList(backgroundColorStateList);
        }

    }

    /**
     * Each margin is scaled against the parent bounds on its own axis: left and right against the
     * horizontal bounds, top and bottom against the vertical ones.
     */
    public final void applyMargins() {
        Context context = this.getContext();
        AppContext appContext = (AppContext) context.getApplicationContext();
        String leftStr = this.readAttribute("lmargin");
        String topStr = this.readAttribute("tmargin");
        String rightStr = this.readAttribute("rmargin");
        String bottomStr = this.readAttribute("bmargin");
        int width = appContext.getVersionCode();
        int height = appContext.getStackSize();
        int left = Utils.parseSizeScaled(context, leftStr, width, this.parentLeft, this.parentRight);
        int top = Utils.parseSizeScaled(context, topStr, height, this.parentTop, this.parentBottom);
        int right = Utils.parseSizeScaled(context, rightStr, width, this.parentLeft, this.parentRight);
        int bottom = Utils.parseSizeScaled(context, bottomStr, height, this.parentTop, this.parentBottom);
        // The cast holds because initView installed LinearLayout.LayoutParams, a
        // MarginLayoutParams subclass.
        MarginLayoutParams layoutParams = (MarginLayoutParams) this.getLayoutParams();
        layoutParams.setMargins(left, top, right, bottom);
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    @Override
    public IXoneObject getDataObject() {
        return this.dataObject;
    }

    public int getMax() {
        return this.max;
    }

    @Override
    public String getPropName() {
        return this.propName;
    }

    public RangeSlider getRangeSlider() {
        return this.rangeSlider;
    }

    /**
     * Returns the stored string of a field on the data object; updateValues uses it for the from
     * and to fields.
     */
    public final String readRawField(String attrName) {
        try {
            return this.dataObject.GetRawStringField(attrName);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public boolean isCreated() {
        return this.created;
    }

    /**
     * Errors go to the context's logger when it is an ErrorReporter, otherwise to the stack trace.
     */
    public void handleError(Throwable error) {
        Context context = this.getContext();
        if (context instanceof ErrorReporter) {
            ((ErrorReporter) context).logError(error);
        } else {
            error.printStackTrace();
        }

    }

    public final boolean isReadOnly() {
        try {
            return this.viewState.isDisabled();
        } catch (RuntimeException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * A non-positive step always passes; otherwise valueTo must be aligned with valueFrom.
     */
    public final boolean isStepValid() {
        return !(this.rangeSlider.getStepSize() > 0.0F) || this.isStepAligned(this.rangeSlider.getValueTo());
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
    }

    public void onRangeStart(RangeSlider range) {
    }

    /**
     * Reads this view's own slider, not the argument. With two or more thumbs they give from and
     * to. With one thumb and no from field, it sets from 0 and to the value. With a from field and
     * no to field, it sets from the value and to 0. With both fields set, or with no thumbs,
     * nothing is written.
     */
    public void commitRange(RangeSlider range) {
        try {
            List<Float> values = this.rangeSlider.getValues();
            float newFromValue;
            float newToValue;
            if (values.size() >= 2) {
                newFromValue = values.get(0);
                newToValue = values.get(1);
            } else {
                if (values.size() != 1) {
                    return;
                }

                newToValue = values.get(0);
                if (TextUtils.isEmpty(this.fromProp)) {
                    newFromValue = 0.0F;
                } else {
                    if (!TextUtils.isEmpty(this.toProp)) {
                        return;
                    }

                    newFromValue = newToValue;
                    newToValue = 0.0F;
                }
            }

            // The callback carries this view, the data object, both field names and both values;
            // CallbackJob runs it as a serial async task, and failures go to handleError.
            WeakFloatCallback callback = new WeakFloatCallback(this, this.dataObject, this.fromProp, this.toProp, newFromValue, newToValue);
            new CallbackJob(callback).runSeriallyAsyncTask();
        } catch (Exception e) {
            this.handleError(e);
        }

    }

    /**
     * Adds one thumb per configured field, so a missing from field leaves a single thumb showing
     * the to value, and neither field gives an empty list.
     */
    public final void updateValues() {
        String fromValue = this.readRawField(this.fromProp);
        String toValue = this.readRawField(this.toProp);

        float newFromValue = ValueConverter.toFloat(fromValue);
        float newToValue = ValueConverter.toFloat(toValue);

        // "From" is capped at max; "to" is raised to "from" and then capped at max. From 7, to 3,
        // max 10 gives 7 and 7.
        if (newFromValue > this.max) {
            newFromValue = (float) this.max;
        }

        if (newToValue < newFromValue) {
            newToValue = newFromValue;
        }

        if (newToValue > this.max) {
            newToValue = (float) this.max;
        }

        ArrayList<Float> values = new ArrayList<>();
        if (!TextUtils.isEmpty(this.fromProp)) {
            values.add(newFromValue);
        }

        if (!TextUtils.isEmpty(this.toProp)) {
            values.add(newToValue);
        }
        this.rangeSlider.setValues(values);
    }

    // Checks that the value lies a whole number of steps away from the slider's start.
    public final boolean isStepAligned(float value) {
        // Going through Float.toString keeps decimal steps exact: with start 0, value 1 and step
        // 0.1 the quotient is exactly 10.
        BigDecimal valueTo = new BigDecimal(Float.toString(value));
        BigDecimal valueFrom = new BigDecimal(Float.toString(this.rangeSlider.getValueFrom()));
        BigDecimal distance = valueTo.subtract(valueFrom);
        BigDecimal stepSize = new BigDecimal(Float.toString(this.rangeSlider.getStepSize()));
        // DECIMAL64 bounds quotients that never end, e.g. 10/3 gives 3.333… instead of BigDecimal
        // throwing ArithmeticException; results within 0.0001 of a whole number count as aligned.
        BigDecimal stepsFromStartTmp = distance.divide(stepSize, MathContext.DECIMAL64);
        double stepsFromStart = stepsFromStartTmp.doubleValue();
        return Math.abs((double) Math.round(stepsFromStart) - stepsFromStart) < 1.0E-4D;
    }
}
