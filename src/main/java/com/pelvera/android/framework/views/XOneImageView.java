/*
 * Shows an image or Lottie animation bound to one property of a data object, and exposes script
 * calls to load, clear and animate it. createView stores the data object, bounds, paddings and
 * listener. applyProperties then reads the field's attributes, sizes the layout params and loads
 * the image unless the property is hidden. Loading first tries a local file and decodes it through
 * createFileDrawable; failing that, it queues an ImageLoadTask with the "cache/media" folder.
 * Refresh runs createView until created is set, and afterwards only swaps state and resizes
 * through updateSize. Script calls move view work to the main thread either by post, which does
 * not wait, or by TaskExecutors.runAndWait, which blocks the caller.
 */
package com.pelvera.android.framework.views;

import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.ObjectBinding;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.error.Throwables;
import app.field.uri.FieldUriUtils;
import app.image.DrawableHelper;
import app.image.ViewLayoutHelper;
import app.javascript.ScriptUtils;
import app.task2.ImageLoadTask;
import app.task3.TaskExecutors;
import app.ui.ImagePickerView;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.view.SvgDrawable;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;

import app.page.PageSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.mozilla.javascript.NativeObject;

@ScriptAllowed
public final class XOneImageView extends AppCompatImageView implements IXoneView, ObjectPropertyListener, IXoneViewInfo {

    public int bottomBound;
    public int height;
    /**
     * Replaced on every Refresh; propName is read from it only in createView.
     */
    public PageSource propertyInfo;
    public String propName;
    /**
     * True when ViewLayoutHelper reports the property as hidden; such a view clears its background
     * and never loads an image.
     */
    public boolean isStatic;
    /**
     * Built lazily by getXoneViewInfo and then kept.
     */
    public ObjectBinding viewInfo;
    /**
     * When true, createFileDrawable passes height 0 to the decoder, and the "center_crop" scale
     * type is honoured.
     */
    public boolean keepAspectRatio;
    public IXoneObject dataObject;

    /**
     * Bounds and maxDimension come from createView or Refresh and feed the layout helpers and
     * ImageLoadTask. width and height are parsed sizes; a negative value means wrap content.
     */
    public int maxDimension, width, leftBound, topBound, rightBound;
    public int widthPadding, heightPadding;
    /**
     * imageSet becomes true after setImage, and from then on loadImage and loadPropertyImage
     * return without loading. created is set at the end of applyProperties and makes Refresh
     * update instead of create.
     */
    public boolean imageSet, created, useCache, analyzeExif, abortOnError;
    /**
     * Holds 0, 1 or 2 as mapped from the "repeat-mode" attribute; setImageDrawable applies it to
     * Lottie drawables.
     */
    public int repeatMode;
    /**
     * An empty string means no fallback image is used.
     */
    public String errorImage;
    /**
     * Serves as click and long-click listener and is told about the view through openItem; it may
     * be null.
     */
    public WebViewHost eventListener;


    public XOneImageView(Context context) {
        super(context);
        // The single constructor gives every instance the same fixed id.
        setId(ViewIds.imageView);
    }

    /**
     * Any Animatable counts, not only Lottie, so pauseLottie can stop other animated drawables
     * too.
     */
    private Animatable getAnimatableDrawable() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            return (Animatable)drawable;
        }
        return null;
    }


    /**
     * Returns null when errorImage is empty or cannot be resolved to a path; otherwise decodes it
     * at the view's current width and height.
     */
    private Drawable getErrorImageDrawable() {
        if (TextUtils.isEmpty(errorImage)) {
            return null;
        }

        xoneApp app = xoneApp.getInstance();
        String webAppPath = Utils.resolveFilePath(app, app.getAppName(), app.getLanguage(), errorImage, false, 2);
        if (TextUtils.isEmpty(webAppPath)) {
            return null;
        }

        return createFileDrawable(new File(webAppPath), width, height);
    }

    private LottieDrawable getLottieDrawable() {
        Drawable drawable = getDrawable();
        if (drawable instanceof LottieDrawable) {
            return (LottieDrawable) drawable;
        }
        return null;
    }

    /**
     * Order matters here: margins are applied before sizes are parsed, and repeatMode is set
     * before loadPropertyImage so that setImageDrawable can apply it to a freshly loaded Lottie
     * drawable. created is set last.
     */
    private void applyProperties() {
        final AppContext appContext = xoneApp.getInstance();
        ViewLayoutHelper.applyMargins(this, dataObject, propName, leftBound, topBound, rightBound, bottomBound, widthPadding, heightPadding);

        final Context context = getContext();
        final int screenWidth = appContext.getVersionCode();
        final int screenHeight = appContext.getStackSize();

        analyzeExif = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "analyze-exif-metadata"), false);
        keepAspectRatio = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "keep-aspect-ratio"), false);
        abortOnError = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "abort-on-error"), false);
        errorImage = StringUtils.safeToString(dataObject.FieldPropertyValue(propName, "error-image"), "");

        // Lottie repeat modes: 1 restarts, 2 reverses, 0 leaves the drawable's own mode
        String fieldMode = StringUtils.safeToString(dataObject.FieldPropertyValue(propName, "repeat-mode"), "");
        // safeToString turns a missing attribute into "", which falls to the default branch; for
        // example "reverse" gives 2 and "bounce" gives 0.
        switch (fieldMode) {
            case "reverse":
                repeatMode = 2;
                break;
            case "restart":
                repeatMode = 1;
                break;
            default:
                repeatMode = 0;
                break;
        }

        // The size is parsed against the app context's reference value and the matching pair of
        // bounds; a negative result later becomes WRAP_CONTENT.
        width = Utils.parseSizeScaled(context, dataObject.FieldPropertyValue(propName, "width"), screenWidth, leftBound, rightBound);
        height = Utils.parseSizeScaled(context, dataObject.FieldPropertyValue(propName, "height"), screenHeight, topBound, bottomBound);

        useCache = StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "use-cache"), true);

        String scaleType = StringUtils.safeToString(dataObject.FieldPropertyValue(propName, "scale-type"), "");
        // A "center_crop" scale type alone has no effect; it is only applied when
        // keep-aspect-ratio is also true.
        if (keepAspectRatio && TextUtils.equals(scaleType, "center_crop")) {
            setScaleType(ScaleType.CENTER_CROP);
        }

        // Sizing is skipped while the view has no layout params yet; applyLayoutParams has no such
        // guard.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            if (width >= 0) {
                // The padding percentage is applied to the parsed size before it is stored in the
                // layout params.
                layoutParams.width = Utils.scaleByPercent(width, widthPadding);
            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (height >= 0) {
                layoutParams.height = Utils.scaleByPercent(height, heightPadding);
            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            setLayoutParams(layoutParams);
        }

        setTag(propName);

        // A hidden property only clears its background resource; it loads no image and starts no
        // ImageLoadTask.
        if (isStatic) {
            setBackgroundResource(0);
        } else {
            loadPropertyImage();
        }

        // Listeners are attached only when the data object has a script callback for this
        // property.
        if (dataObject.getEventCallback("onclick", propName) != null) {
            setOnClickListener(eventListener);
        }

        if (dataObject.getEventCallback("onlongclick", propName) != null) {
            setOnLongClickListener(eventListener);
        }

        if (eventListener != null) {
            eventListener.openItem(context, this, dataObject, propName, isStatic, getVisibility());
        }

        created = true;
    }

    /**
     * Called from Refresh with new bounds; it recomputes width and height exactly as
     * applyProperties does. Off the main thread the layout work is posted, and errors raised there
     * are only reported through handleError. On the main thread, errors reach the caller.
     */
    private void updateSize() {
        final AppContext appContext = xoneApp.getInstance();
        ViewLayoutHelper.applyMargins(this, dataObject, propName, leftBound, topBound, rightBound, bottomBound, widthPadding, heightPadding);

        final String widthValue = dataObject.FieldPropertyValue(propName, "width");
        final String heightValue = dataObject.FieldPropertyValue(propName, "height");

        final Context context = getContext();
        final int screenWidth = appContext.getVersionCode();
        final int screenHeight = appContext.getStackSize();

        width = Utils.parseSizeScaled(context, widthValue, screenWidth, leftBound, rightBound);
        height = Utils.parseSizeScaled(context, heightValue, screenHeight, topBound, bottomBound);

        if (Utils.isMainThread()) {
            applyLayoutParams();
        } else {
            post(this::updateSizeSafely);
        }
    }

    /**
     * Assumes layout params already exist, as they do after the view has been created and
     * attached. It then reloads the image, which does nothing once imageSet is true, and notifies
     * the listener again.
     */
    private void applyLayoutParams() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (width >= 0) {
            layoutParams.width = Utils.scaleByPercent(width, widthPadding);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (height >= 0) {
            layoutParams.height = Utils.scaleByPercent(height, heightPadding);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(layoutParams);

        if (isStatic) {
            // Unlike applyProperties, a hidden property here goes through
            // ViewLayoutHelper.clearBitmapBackground.
            ViewLayoutHelper.clearBitmapBackground(this);
        } else {
            loadPropertyImage();
        }

        if (eventListener != null) {
            eventListener.openItem(getContext(), this, dataObject, propName, isStatic, getVisibility());
        }
    }
    /**
     * The posted target of updateSize; exceptions are routed to handleError instead of escaping
     * the posted runnable.
     */
    private void updateSizeSafely() {
        try {
            applyLayoutParams();
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * SVG drawables switch the view to a software layer; nothing here switches it back when a
     * later drawable is not an SVG.
     */
    private void applyDrawable(Drawable drawable) {
        if (drawable instanceof SvgDrawable) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        setImageDrawable(drawable);
    }


    /**
     * Off the main thread the caller blocks until the drawable is cleared. imageSet keeps its
     * value.
     */
    @ScriptAllowed
    public void clearImage() {
        if (Utils.isMainThread()) {
            clearImageNow();
        } else {
            TaskExecutors.runAndWait(this::clearImageNow);
        }
    }

    /**
     * Resets background and view-bounds adjustment, stores the bounds, paddings and references,
     * and derives propName and isStatic from the property info. It then runs applyProperties,
     * which does the actual sizing and loading.
     */
    @Override
    public void createView(Context context,
                           AppContext appContext,
                           WebViewHost eventListener,
                           IXoneObject dataObject,
                           PageSource propertyInfo,
                           Boolean isSpecial,
                           Boolean isTemplate,
                           Boolean isOnContainerTemplate,
                           Boolean isScrolling,
                           PropertyNamed item,
                           int leftBound,
                           int topBound,
                           int rightBound,
                           int bottomBound,
                           int maxDimension,
                           List templatePropertyArray,
                           int widthPadding,
                           int heightPadding) {

        setBackgroundResource(0);
        setBackgroundColor(0);
        setAdjustViewBounds(false);
        this.eventListener = eventListener;
        this.dataObject = dataObject;
        this.propertyInfo = propertyInfo;
        this.leftBound = leftBound;
        this.topBound = topBound;
        this.rightBound = rightBound;
        this.bottomBound = bottomBound;
        this.maxDimension = maxDimension;
        this.widthPadding = widthPadding;
        this.heightPadding = heightPadding;
        propName = propertyInfo.getProperty().getName();

        isStatic = ViewLayoutHelper.isPropertyHidden(this.dataObject, this.propertyInfo, propName);

        applyProperties();
    }

    /**
     * The cast is unchecked, so a context of another type fails only where the result is used as
     * T.
     */
    @SuppressWarnings("unchecked")
    public <T extends XoneBaseActivity> T getActivity() {
        return (T)getContext();
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Returns the end frame of the loaded composition, or 0 when the view shows no Lottie drawable
     * or its composition is not set. It reads the drawable on the calling thread.
     */
    @ScriptAllowed
    @SuppressLint("NewApi")
    public float getMaxFrameCount() {
        LottieDrawable drawable = getLottieDrawable();
        if (drawable == null) {
            return 0F;
        }
        final LottieComposition bounds = drawable.getComposition();
        if (bounds == null) {
            return 0F;
        }
        return bounds.getEndFrame();
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
    }

    /**
     * The binding captures propName and dataObject at first use; a later Refresh with another data
     * object does not rebuild it.
     */
    @Override
    public ObjectBinding getXoneViewInfo() {
        if (viewInfo == null) {
            viewInfo = new ObjectBinding("prop", propName, dataObject);
        }
        return viewInfo;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @ScriptAllowed
    public void pauseAnimation() {
        if (Utils.isMainThread()) {
            pauseLottie();
        } else {
            post(this::pauseLottie);
        }
    }

    /**
     * With an NativeObject argument, its keys override the defaults below. Inside it, speed defaults to 1
     * and repeatMode defaults to "restart".
     */
    @ScriptAllowed
    public void playAnimation(Object... args) {
        // Accepts zero or one argument; an argument that is not a NativeObject, such as a string,
        // is ignored and the defaults apply.
        Utils.checkArgumentCountRange("PlayAnimation", args, 0, 1);

        boolean isReverse = false;
        float speed = 1F;
        int repeatCount = 0;
        String strRepeatMode = "restart";
        int startFrame = 0;
        int endFrame = 0;

        final Object objArgs = Utils.getArgument(args, 0, null);
        if (objArgs instanceof NativeObject) {
            final NativeObject scriptArgs = (NativeObject) objArgs;
            isReverse = ScriptUtils.getBoolean(scriptArgs, "reverse", false);
            speed = ScriptUtils.getFloat(scriptArgs, "speed", 1F);
            repeatCount = ScriptUtils.getIntOr(scriptArgs, "repeatCount", 0);
            strRepeatMode = ScriptUtils.getStringOr(scriptArgs, "repeatMode", "restart");
            startFrame = ScriptUtils.getIntOr(scriptArgs, "fromFrame", 0);
            endFrame = ScriptUtils.getIntOr(scriptArgs, "toFrame", 0);
        }

        // A speed of 0 or below is rejected; direction comes only from the reverse flag.
        if (speed <= 0F) {
            throw new IllegalArgumentException("PlayAnimation" + "(): Speed argument must be positive");
        }

        // Copies into final locals so the posted lambda can capture them.
        final boolean isPlayReverse = isReverse;
        final float playSpeed = speed;
        final int playRepeatCount = repeatCount;
        final String playRepeatMode = strRepeatMode;
        final int playStartFrame = startFrame;
        final int playEndFrame = endFrame;

        // Both branches end in applyLottieState; the posted branch goes through applyAnimationNow
        // and does not wait for it.
        if (Utils.isMainThread()) {
            applyLottieState(isPlayReverse, playSpeed, playRepeatCount, playRepeatMode, playStartFrame, playEndFrame);
        } else {
            post(() -> applyAnimationNow(isPlayReverse, playSpeed, playRepeatCount, playRepeatMode, playStartFrame, playEndFrame));
        }
    }

    @ScriptAllowed
    public void resumeAnimation() {
        if (Utils.isMainThread()) {
            resumeLottie();
        } else {
            post(this::resumeLottie);
        }
    }

    /**
     * The drawable is captured on the calling thread, and the frame is always set in a posted
     * runnable, even on the main thread. If the image changes in between, the earlier drawable
     * still receives the frame.
     */
    @ScriptAllowed
    @SuppressLint("NewApi")
    public void setAnimationFrame(Object... args) {
        Utils.checkArgumentCount("SetAnimationFrame", args, 1);

        final int frame = ValueConverter.toInt(args[0]);
        final LottieDrawable drawable = getLottieDrawable();
        if (drawable == null) {
            return;
        }

        post(() -> drawable.setFrame(frame));
    }

    /**
     * Resolves the script path with getFileFromPathFlagged. On the main thread it decodes and sets
     * the image through loadFileImage, with its error-image fallback. Off the main thread it
     * decodes on the calling thread, so decode errors propagate, and it blocks only while
     * setDrawableNow runs. imageSet is set only when no exception escaped.
     */
    @ScriptAllowed
    public void setImage(Object... args) {
        Utils.checkArgsPresent("SetImage", args);

        Utils.checkArgumentCount("SetImage", args, 1);
        final String webAppPath = StringUtils.safeToString(args[0], "");
        final File imageFile;

        final xoneApp xo = xoneApp.getInstance();
        final String language = xo.getLanguage();

        imageFile = Utils.getFileFromPathFlagged(xo.getAppName(), language, webAppPath, false);

        // Uses the same padded sizes as loadPropertyImage, computed from the current width and
        // height fields.
        final int popupWidth = Utils.scaleByPercent(width, widthPadding);
        final int popupHeight = Utils.scaleByPercent(height, heightPadding);
        if (Utils.isMainThread()) {
            if (!loadFileImage(imageFile, popupWidth, popupHeight)) {
                throw Throwables.throwIo("Cannot load image file " + imageFile.getAbsolutePath());
            }
        } else {
            final Drawable drawable = createFileDrawable(imageFile, popupWidth, popupHeight);
            TaskExecutors.runAndWait(() -> setDrawableNow(drawable));
        }

        imageSet = true;
    }

    /**
     * applyDrawable, loadFileImage and setDrawableNow all pass through here, so the field's repeat
     * mode reaches the Lottie drawables they set. With repeatMode 0 the drawable keeps its own
     * mode.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (repeatMode != 0 && drawable instanceof LottieDrawable) {
            ((LottieDrawable)drawable).setRepeatMode(repeatMode);
        }

        super.setImageDrawable(drawable);
    }

    @ScriptAllowed
    public void stopAnimation() {
        if (Utils.isMainThread()) {
            stopLottie();
        } else {
            post(this::stopLottie);
        }
    }

    /**
     * Applies settings to the current Lottie drawable and restarts playback; without one it does
     * nothing. Example: speed 2 with isReverse true calls setSpeed(2), sees 2 > 0, and reverses to
     * -2. A speed of 0 keeps the drawable's speed, and a negative speed is flipped back when
     * isReverse is false.
     */
    public final void applyLottieState(boolean isReverse, float speed, int repeatCount, String repeatMode, int startFrame, int endFrame) {
        LottieDrawable drawable = getLottieDrawable();
        if (drawable != null) {
            if (speed != 0F) {
                drawable.setSpeed(speed);
            }

            final float actualSpeed = drawable.getSpeed();
            if (actualSpeed > 0) {
                if (isReverse) {
                    drawable.reverseAnimationSpeed();
                }
            } else if (actualSpeed < 0 && !isReverse) {
                drawable.reverseAnimationSpeed();
            }

            drawable.setRepeatCount(repeatCount);

            // Frame values of 0 or below leave the start frame and maximum frame unchanged.
            if (startFrame > 0) {
                drawable.setFrame(startFrame);
            }

            if (endFrame > 0) {
                drawable.setMaxFrame(endFrame);
            }

            // A non-empty mode other than "reverse" means restart (1); an empty mode leaves the
            // drawable's mode as it was.
            if (!TextUtils.isEmpty(repeatMode)) {
                switch (repeatMode) {
                    case "reverse":
                        drawable.setRepeatMode(2);
                        break;
                    default:
                        drawable.setRepeatMode(1);
                        break;
                }
            }

            drawable.playAnimation();
        }
    }

    /**
     * Exists as the posted target of playAnimation and only delegates.
     */
    public final void applyAnimationNow(boolean isReverse, float speed, int repeatCount, String repeatMode, int startFrame, int endFrame) {
        applyLottieState(isReverse, speed, repeatCount, repeatMode, startFrame, endFrame);
    }

    /**
     * Sets a null drawable through applyDrawable, so setImageDrawable receives null.
     */
    public final void clearImageNow() {
        applyDrawable(null);
    }

    /**
     * Returns early once a script image is set. It first tries the field's local file; when
     * dataObject is null or no local file loads, it queues an ImageLoadTask. With throwOnFailure
     * false, errors are only reported.
     */
    public final void loadImage(IXoneObject dataObject, String propName, boolean throwOnFailure) {
        if (imageSet) {
            return;
        }

        try {
            if (dataObject == null || !loadFieldImageFile(dataObject, propName)) {
                new ImageLoadTask(dataObject,
                        propName,
                        this, "cache/media",
                        rightBound,
                        bottomBound,
                        maxDimension,
                        useCache,
                        keepAspectRatio,
						abortOnError,
						errorImage)
						.runSeriallyAsyncTask();
            }
        } catch (Exception e) {
            if (throwOnFailure) {
                throw Throwables.propagate(e);
            } else {
                handleError(e);
            }
        }
    }

    // Loads the field's file when it exists locally, falling back to the app's files folder
    private boolean loadFieldImageFile(IXoneObject dataObject, String propName) throws Exception {
        // Example: if the resolved path does not exist and the "path" attribute is empty, a raw
        // field value "a.png" is tried as appPath + "/files/a.png". That candidate replaces the
        // path only if the file exists. The image is decoded at the raw layout-param width and
        // height.
        final IXoneApp app = dataObject.getOwnerApp();
        String rawFilePath = FieldUriUtils.resolveFieldUri(app.getApplicationName(), app.getAppPath(), dataObject, propName, dataObject.FieldPropertyValue(propName, "path"));
        if (!TextUtils.isEmpty(rawFilePath) && !new File(rawFilePath).exists()) {
            String path = dataObject.FieldPropertyValue(propName, "path");
            if (TextUtils.isEmpty(path)) {
                path = dataObject.GetRawStringField(propName);
            }
            final String httpFile = dataObject.getOwnerApp().getAppPath() + "/" + "files" + "/" + path;

            if (new File(httpFile).exists()) {
                rawFilePath = httpFile;
            }
        }

        if (StringUtils.isEmpty(rawFilePath)) {
            return false;
        }

        File imageFile = new File(rawFilePath);
        if (!imageFile.exists() || !imageFile.isFile()) {
            return false;
        }

        return loadFileImage(imageFile, getLayoutParams().width, getLayoutParams().height);
    }
    /**
     * Posted variant used by notifyPropertyChanged; failures are reported and not thrown.
     */
    public final void loadImageNow(IXoneObject dataObject, String propName) {
        loadImage(dataObject, propName, false);
    }

    /**
     * Resolves the field path, mapping http and https URLs to their location under "cache/media".
     * With no path, a Uri field value is shown directly, and a text value is searched in the app
     * directories, using errorImage only when that text is non-empty. An empty path results in a
     * null drawable. A zero-byte file is logged and nothing else happens. Any other path that is
     * not shown from a local file goes to an ImageLoadTask.
     */
    public final void loadPropertyImage() {
        if (imageSet) {
            return;
        }

        int popupWidth = Utils.scaleByPercent(width, widthPadding);
        int popupHeight = Utils.scaleByPercent(height, heightPadding);

        final AppContext appContext = xoneApp.getInstance();

        final IXoneObject dataObject = this.dataObject;
        if (dataObject != null) {
            String path = FieldUriUtils.resolveFieldPath(appContext, dataObject, propName);
            if (path.startsWith("http://") || path.startsWith("https://")) {
                path = ImageLoadTask.resolveImageUrl(path, "cache/media");
            }

            if (TextUtils.isEmpty(path)) {
                Object fieldValue = this.dataObject.GetPropertyValue(propName);
                if (fieldValue instanceof Uri) {
                    setImageURI((Uri)fieldValue);
                    return;
                } else if (fieldValue instanceof CharSequence) {
                    final String fieldUri = fieldValue.toString();

                    final String language = appContext.getLanguage();
                    // The version name from the app context is the base path passed to the
                    // directory lookup.
                    final String webAppPath = appContext.getVersionName();
                    File imageFile = Utils.getFileFromAllDirectoriesByPathSafe(webAppPath, language, fieldUri);
                    if (imageFile == null && !TextUtils.isEmpty(fieldUri) && !TextUtils.isEmpty(errorImage)) {
                        imageFile = Utils.getFileFromAllDirectoriesByPathIcons(webAppPath, language, errorImage, true);
                    }

                    if (imageFile != null) {
                        path = imageFile.getAbsolutePath();
                    }
                }
            }

            if (TextUtils.isEmpty(path)) {
                loadFileImage(null, popupWidth, popupHeight);
            } else {
                final File imageFile = new File(path);
                if (imageFile.exists() && imageFile.isFile()) {
                    if (imageFile.length() <= 0) {
                        Utils.log("XOneAndroidFramework", "Attempting to load image file " + imageFile.getAbsolutePath() + " but it has a size of 0 bytes");
                        return;
                    } else {
                        if (loadFileImage(imageFile, popupWidth, popupHeight)) {
                            return;
                        }
                    }
                }

                new ImageLoadTask(this.dataObject,
                        propName,
                        this, "cache/media",
                        rightBound,
                        bottomBound,
                        maxDimension,
                        useCache,
                        keepAspectRatio,
						abortOnError,
						errorImage).runSeriallyAsyncTask();
            }
        }
    }


    /**
     * Runs on the main thread when setImage uses runAndWait.
     */
    public final void setDrawableNow(Drawable drawable) {
        applyDrawable(drawable);
    }


    /**
     * Returns null for a null file. With EXIF analysis on, a rotated copy such as
     * "rotated_photo.jpg" is written beside "photo.jpg", the original is deleted, and the copy is
     * renamed over it, so the change on disk is permanent. IOExceptions leave this method wrapped
     * as unchecked.
     */
    public final Drawable createFileDrawable(File imageFile, int width, int height) {
        if (imageFile == null) {
            return null;
        }

        try {
            if (analyzeExif) {
                File outputFile = new File(imageFile.getParentFile(), "rotated_" + imageFile.getName());
                if (ImagePickerView.rotateByExif(imageFile, outputFile)) {
                    if (!imageFile.delete()) {
                        throw new IOException("Cannot delete file " + imageFile.getAbsolutePath());
                    }

                    Utils.renameFile(outputFile, imageFile);
                }
            }

            return DrawableHelper.loadImageDrawable(
                    getContext(),
                    xoneApp.getInstance().getLanguage(),
                    imageFile.getAbsolutePath(),
                    0,
                    width,
                    keepAspectRatio ? 0 : height,
                    maxDimension);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Decode errors are rethrown when abortOnError is set; otherwise the error image is used, or
     * null when none resolves. The result is set even when null, which clears the view. The method
     * then reports true.
     */
    public final boolean loadFileImage(File imageFile, int width, int height) {
        Drawable drawable;
        try {
            drawable = createFileDrawable(imageFile, width, height);
            if (drawable instanceof SvgDrawable) {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            if (abortOnError) {
                throw Throwables.propagate(e);
            }

            e.printStackTrace();

            drawable = getErrorImageDrawable();
        }

        setImageDrawable(drawable);
        return true;
    }


    /**
     * Stops any Animatable without resetting its frame, unlike stopLottie.
     */
    public void pauseLottie() {
        Animatable drawable = getAnimatableDrawable();
        if (drawable != null) {
            drawable.stop();
        }
    }

    /**
     * Errors go to the hosting activity's logError when getActivity returns one, and to the stack
     * trace otherwise.
     */
    public void handleError(Throwable t) {
        final ErrorReporter activity = getActivity();
        if (activity != null) {
            activity.logError(t);
        } else {
            t.printStackTrace();
        }
    }

    public void resumeLottie() {
        LottieDrawable drawable = getLottieDrawable();
        if (drawable != null) {
            drawable.resumeAnimation();
        }
    }

    /**
     * Stops playback and rewinds to frame 0, so the next play starts from the beginning.
     */
    public void stopLottie() {
        LottieDrawable drawable = getLottieDrawable();
        if (drawable != null) {
            drawable.stop();
            drawable.setFrame(0);
        }
    }

    /**
     * Before creation, it delegates to createView with false flags and returns. Afterwards it
     * swaps the listener, data object and property info, and recomputes isStatic using the
     * existing propName, which is not reread here. It stores the new bounds and paddings, then
     * resizes and reloads through updateSize.
     */
    @Override
    public void Refresh(Context context,
                        AppContext appContext,
                        WebViewHost mInterface,
                        IXoneObject dataObject,
                        PageSource propertyInfo,
                        Boolean isTemplate,
                        PropertyNamed item,
                        int leftBound,
                        int topBound,
                        int rightBound,
                        int bottomBound,
                        int maxDimension,
                        List templatePropertyArray,
						int widthPadding,
						int heightPadding) {

        if (!created) {
            createView(
                    getContext(),
                    appContext,
                    mInterface,
                    dataObject,
                    propertyInfo,
                    Boolean.FALSE,
                    Boolean.FALSE,
                    Boolean.FALSE,
                    isTemplate,
                    item,
                    leftBound,
                    topBound,
                    rightBound,
                    bottomBound,
                    maxDimension,
                    templatePropertyArray, widthPadding, heightPadding);
            return;
        }

        this.eventListener = mInterface;
        this.dataObject = dataObject;
        this.propertyInfo = propertyInfo;
        this.isStatic = ViewLayoutHelper.isPropertyHidden(dataObject, propertyInfo, propName);

        this.leftBound = leftBound;
        this.topBound = topBound;
        this.rightBound = rightBound;
        this.bottomBound = bottomBound;
        this.maxDimension = maxDimension;
		this.widthPadding = widthPadding;
		this.heightPadding = heightPadding;

        updateSize();
    }

    @Override
    public void notifyPropertyChanged(IXoneObject dataObject, String propName) {
        if (Utils.isMainThread()) {
            loadImage(dataObject, propName, true);
        } else {
            post(() -> loadImageNow(dataObject, propName));
        }
    }

}
