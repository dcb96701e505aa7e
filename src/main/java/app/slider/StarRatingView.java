/*
 * Binds one property to an AppCompatRatingBar placed inside this layout. On the first createView,
 * or a Refresh before creation, init evaluates the hidden condition, sizes this container and
 * builds the bar with a themed context. It then runs getAttributes and updateAppearance before
 * loading the stored value. Later Refresh calls read hidden and disabled from itemState and repeat
 * the attribute, appearance, progress and enabled steps on the same bar. If two star images are
 * given, tiled bitmap shapes replace the bar's progress layers; otherwise the existing star layers
 * are tinted with the two colors.
 */
package app.slider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.core.graphics.drawable.WrappedDrawable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.FileUtils;
import app.error.ImageUtils;
import app.error.Throwables;

import app.image.ViewLayoutHelper;

import app.resources.ThemeUtils;

import androidx.appcompat.widget.AppCompatRatingBar;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.PropertyNamed;
import app.core.WebViewHost;

import app.page.PageSource;

import app.script.ExpressionEvaluator;

import java.io.File;
import java.util.List;

/**
 * Shows one property of dataObject as a AppCompatRatingBar. It reads its settings from the property's
 * attributes and writes each rating change back to the same property.
 */
public final class StarRatingView extends LinearLayout implements IXoneView, RatingBar.OnRatingBarChangeListener {
    /**
     * True only after init completes; Refresh uses it to choose between building through
     * createView and updating in place.
     */
    public boolean created;
    public AppCompatRatingBar ratingBar;
    public boolean hidden;
    public IXoneObject dataObject;
    public String propName;
    public PageSource itemState;
    /**
     * Offset between stored values and the bar: updateProgress subtracts it and onRatingChanged
     * adds it back.
     */
    public int minValue;
    /**
     * Used as the number of stars shown.
     */
    public int maxValue;
    public float stepSize;
    public int starsColor;
    public int unsetStarsColor;
    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int bottomMargin;
    public int alignFlags;
    public int sizeFlags;
    public boolean disabled;
    public String unsetStarsImagePath;
    public String starsImagePath;
    /**
     * ARGB color painted behind the bar; the fallback 0 is fully transparent.
     */
    public int backgroundColor;

    public StarRatingView(Context context) {
        super(context);
    }

    /**
     * Reads one attribute of propName; exceptions are rethrown through Throwables.propagate.
     */
    private String readProperty(final String cssClass) {
        try {
            return dataObject.FieldPropertyValue(propName, cssClass);
        } catch (Exception exc) {
            throw Throwables.propagate(exc);
        }
    }

    /**
     * A null throwable is ignored; an ActivityHost2 context handles the rest, otherwise the stack
     * trace is printed.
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
        created = false;

        final Context context = getContext();
        // The cast assumes the application object is an AppContext.
        final AppContext app = ((AppContext) context.getApplicationContext());

        final String disableVisible = readProperty("disablevisible");
        try {
            hidden = ExpressionEvaluator.evaluateCondition(dataObject, disableVisible);
        } catch (Exception exc) {
            throw Throwables.propagate(exc);
        }

        final int currentVersion = app.getVersionCode();
        final int stackSize = app.getStackSize();

        final String sWidth = readProperty("width");
        final String sHeight = readProperty("height");

        // Both sizes fall back to WRAP_CONTENT and, unlike in SeekArcView, are applied to this
        // container rather than to the child.
        final int newWidth = Utils.parseSizeWithDefault(context, sWidth, currentVersion, leftMargin, rightMargin, LayoutParams.WRAP_CONTENT);
        final int newHeight = Utils.parseSizeWithDefault(context, sHeight, stackSize, topMargin, bottomMargin, LayoutParams.WRAP_CONTENT);

        // The bar is built on a themed wrapper of the context, not on the plain context.
        ratingBar = new AppCompatRatingBar(ThemeUtils.createThemedContext(context));

        // getAttributes must come before updateAppearance, which reads star count, colors, images
        // and step size from the fields it sets; updateAppearance throws when configured images
        // are missing.
        getAttributes();
        updateAppearance();

        if (hidden) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            invalidate();
        }

        // Attached before updateProgress, so any callback that the initial setProgress triggers
        // reaches onRatingChanged.
        ratingBar.setOnRatingBarChangeListener(this);

        ViewLayoutHelper.applyMargins(this, dataObject, propName, leftMargin, topMargin, rightMargin, bottomMargin, sizeFlags, alignFlags);
        final LayoutParams lp = new LayoutParams(newWidth, newHeight);

        setLayoutParams(lp);

        // The bar wraps its content inside the sized container.
        final LayoutParams rlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        addView(ratingBar, rlp);

        updateProgress();
    }

    private void getAttributes() {
        // Fallbacks: min 0, max 5 stars, background 0, step 1, yellow set stars and gray unset
        // stars.
        minValue = ValueConverter.toIntOr(readProperty("min"), 0);
        maxValue = ValueConverter.toIntOr(readProperty("max"), 5);
        backgroundColor = StringUtils.parseColor(readProperty("bgcolor"), 0);
        stepSize = ValueConverter.toFloatOr(readProperty("step-size"), 1);
        starsColor = StringUtils.parseColor(readProperty("set-stars-color"), Color.YELLOW);
        unsetStarsColor = StringUtils.parseColor(readProperty("unset-stars-color"), Color.GRAY);

        // Missing image paths become empty strings, which makes hasImages false and selects the
        // color path.
        starsImagePath = StringUtils.orDefault(readProperty("img-set-stars"), "");
        unsetStarsImagePath = StringUtils.orDefault(readProperty("img-unset-stars"), "");
    }

    @Override
    public void createView(Context context, AppContext app,
                           WebViewHost host,
                           IXoneObject dataObject, PageSource itemState,
                           Boolean webMode, Boolean comboMode,
                           Boolean buttonMode, Boolean disabled,
                           PropertyNamed css, int leftMargin, int topMargin,
                           int rightMargin, int bottomMargin, int gravity,
                           List evIds, int sizeFlags, int alignFlags) {
        // Stores the binding, disabled flag and margins and tags the view; init runs only while
        // created is false, so repeated calls just update fields.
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
    public void Refresh(Context context, AppContext app, WebViewHost host,
                        IXoneObject dataObject, PageSource itemState,
                        Boolean removeObj, PropertyNamed css, int leftMargin,
                        int topMargin, int rightMargin, int bottomMargin,
                        int gravity, List evIds, int sizeFlags,
                        int alignFlags) {
        // A Refresh before creation builds through createView and returns without reading the
        // hidden and disabled flags from itemState.
        if (!isCreated()) {
            createView(getContext(), app, host, dataObject, itemState, false,
                    false, false, removeObj, css, leftMargin, topMargin,
                    rightMargin, bottomMargin, gravity, evIds, sizeFlags,
                    alignFlags);
            return;
        }

        this.dataObject = dataObject;
        this.itemState = itemState;
        this.propName = itemState.getProperty().getName();
        hidden = readHiddenFlag();
        disabled = readDisabledFlag();

        // A hidden view only changes its visibility; attributes, appearance and progress stay as
        // they were until a visible refresh.
        if (hidden) {
            setVisibility(GONE);
            return;
        }

        getAttributes();
        updateAppearance();
        setVisibility(VISIBLE);
        updateProgress();
        updateEnabled();
    }

    private static Shape getDrawableShape() {
        // Eight radii of 5 px give each of the four corners the same x and y radius; with no inset
        // the shape is a filled rounded rectangle.
        final float[] d = new float[8];
        d[0] = d[1] = d[2] = d[3] = d[4] = d[5] = d[6] = d[7] = 5;
        return new RoundRectShape(d, null, null);
    }

    public final void applyStarDrawables(final Drawable set, final Drawable unset) {
        // Expects the bar's progress drawable to be a LayerDrawable with progress and
        // secondaryProgress layer ids; the cast fails for any other type.
        final LayerDrawable progressLayer = (LayerDrawable) ratingBar.getProgressDrawable();
        // Set stars are clipped so that the bar's level controls how much of them shows; unset
        // stars are drawn in full behind them.
        final Drawable selectedStars = tintDrawable(set, true);
        final Drawable unselectedStars = tintDrawable(unset, false);

        progressLayer.setDrawableByLayerId(android.R.id.progress, selectedStars);
        progressLayer.setDrawableByLayerId(android.R.id.secondaryProgress, unselectedStars);
    }

    public final void applyColors() {
        // Works on the bar's own star layers by index: layer 0 is tinted with unsetStarsColor and
        // layer 2 with starsColor, so the drawable needs at least three layers.
        final LayerDrawable progressLayer = (LayerDrawable) ratingBar.getProgressDrawable();
        final Drawable selectedIcon = progressLayer.getDrawable(0);
        final Drawable purgeIcon = progressLayer.getDrawable(2);

        // SRC_ATOP keeps each star's shape and alpha and replaces only its color.
        selectedIcon.setColorFilter(unsetStarsColor, PorterDuff.Mode.SRC_ATOP);
        purgeIcon.setColorFilter(starsColor, PorterDuff.Mode.SRC_ATOP);
    }

    // Turns bitmap layers into repeating shader shapes so a single star image tiles across the bar.
    public static Drawable tintDrawable(Drawable sourceDrawable, boolean clip) {
        // Wrappers keep their identity: only the wrapped drawable is replaced by its converted
        // form, and a null inner drawable is left alone.
        if (sourceDrawable instanceof WrappedDrawable) {
            final WrappedDrawable wrapped = (WrappedDrawable) sourceDrawable;
            final Drawable inner = wrapped.getWrappedDrawable();
            if (inner != null) {
                wrapped.setWrappedDrawable(tintDrawable(inner, clip));
            }
            return sourceDrawable;
        }
        if (sourceDrawable instanceof LayerDrawable) {
            final LayerDrawable originalLayerDrawable = (LayerDrawable) sourceDrawable;
            final int cnt = originalLayerDrawable.getNumberOfLayers();
            final Drawable[] layers = new Drawable[cnt];
            for (int i = 0; i < cnt; i++) {
                final int id = originalLayerDrawable.getId(i);
                // Inside a layer list, clipping is chosen from each layer's id, not from the clip
                // argument: only progress and secondaryProgress layers are clipped.
                final boolean clp = id == android.R.id.progress || id == android.R.id.secondaryProgress;
                final Drawable drawable = tintDrawable(originalLayerDrawable.getDrawable(i), clp);
                layers[i] = drawable;
            }
            final LayerDrawable newLayerDrawable = new LayerDrawable(layers);
            // Layer ids are copied to the new LayerDrawable so that setDrawableByLayerId can still
            // find the progress layers.
            for (int i = 0; i < cnt; i++) {
                newLayerDrawable.setId(i, originalLayerDrawable.getId(i));
            }
            return newLayerDrawable;
        } else if (sourceDrawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) sourceDrawable;
            final Bitmap bmp = bd.getBitmap();
            ShapeDrawable des = new ShapeDrawable(getDrawableShape());
            // REPEAT tiles the star across the width; CLAMP repeats the edge pixels wherever the
            // shape is taller than the bitmap.
            BitmapShader bs = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            des.getPaint().setShader(bs);

            // The bitmap's existing color filter is carried over to the new paint.
            des.getPaint().setColorFilter(bd.getPaint().getColorFilter());
            if (clip) {
                // A ClipDrawable anchored left shows a width in proportion to its level, which the
                // bar sets from the rating.
                return new ClipDrawable(des, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            } else {
                return des;
            }
        }
        // Any other drawable type is returned unchanged.
        return sourceDrawable;
    }

    public final void loadImages() {
        final AppContext app = ((AppContext) getContext().getApplicationContext());

        final String version = app.getVersionName();
        final String language = app.getLanguage();

        // Both paths are resolved against the app's version name and language; a missing file for
        // either stops with IllegalArgumentException, which propagates out of updateAppearance.
        final File starrs = Utils.getFileFromPath(version, language, starsImagePath, false, 2);
        final File unstars = Utils.getFileFromPath(version, language, unsetStarsImagePath, false, 2);

        if (!FileUtils.fileExists(starrs)) {
            throw new IllegalArgumentException("Cannot get img-set-stars icon");
        }

        if (!FileUtils.fileExists(unstars)) {
            throw new IllegalArgumentException("Cannot get img-unset-stars icon");
        }

        final Resources res = getResources();

        final float dp = 48;
        // Stars are loaded 48 dp square: on a display with density 2 this is 96 by 96 px.
        final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());

        final Bitmap starsBitmap = ImageUtils.loadCachedBitmap(starrs, px, px, false);
        final Bitmap unstarsBitmap = ImageUtils.loadCachedBitmap(unstars, px, px, false);

        final Drawable starsDrawable = new BitmapDrawable(res, starsBitmap);
        final Drawable unstarsDrawable = new BitmapDrawable(res, unstarsBitmap);

        // Replaces the progress layers with tiled, clipped versions of these bitmaps.
        applyStarDrawables(starsDrawable, unstarsDrawable);
    }

    public final boolean hasImages() {
        // Both paths are needed; if only one is set, the color path is used.
        return !TextUtils.isEmpty(starsImagePath) && !TextUtils.isEmpty(unsetStarsImagePath);
    }

    public final void updateAppearance() {
        // One star per unit of max, so max 5 shows five stars.
        ratingBar.setNumStars(maxValue);
        setBackgroundColor(backgroundColor);

        if (hasImages()) {
            loadImages();
        } else {
            applyColors();
        }

        // Step size is set after the drawables; with step 0.5 the bar moves in half stars.
        ratingBar.setStepSize(stepSize);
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

    /**
     * Also called from updateAppearance, so the latest disabled flag reaches the bar on every
     * apply.
     */
    private void updateEnabled() {
        ratingBar.setEnabled(!disabled);
    }

    private void updateProgress() {
        final int trueProgressSet;
        try {
            // The stored field is parsed as an int and shifted by minValue.
            // A stored 3 with min -2 gives progress 5. setProgress is skipped when the value is
            // already shown.
            trueProgressSet = ValueConverter.toInt(dataObject.GetRawStringField(propName)) - minValue;
            if (ratingBar.getProgress() != trueProgressSet) {
                ratingBar.setProgress(trueProgressSet);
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
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Adds min back: a rating of 2.5 with min 1 stores 3.5 as a Float. Write failures go to
        // reportError so that the callback never throws.
        final float trueProgress = rating + minValue;
        try {
            dataObject.put(propName, Float.valueOf(trueProgress));
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
    }
}
