/*
 * Shows a zoomable image bound to one property of a data object and keeps it in step with that
 * property. createView stores the layout inputs and runs loadProperties, which reads the
 * per-property options, sizes the layout params and requests the image. Refresh either performs
 * that first creation or swaps in new inputs and calls reloadImage, which recomputes sizes and
 * runs applyLayout on the main thread. fetchImage and notifyPropertyChanged decode an existing
 * local file at once and otherwise start an ImageLoadTask. decodeDrawable reads the option fields
 * set in loadProperties, and the script-facing setImage and clearImage route drawable changes
 * through applyDrawable.
 */
package com.pelvera.android.framework.views;

import app.task2.ImageLoadTask;

import app.ui.ZoomImageView;
import app.ui.ImagePickerView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.view.SvgDrawable;

import app.task3.TaskExecutors;

import app.util.StringUtils;

import app.error.Throwables;

import app.image.ViewLayoutHelper;
import app.image.DrawableHelper;

import app.field.uri.FieldUriUtils;

import app.core.WebViewHost;
import app.core.ErrorReporter;
import app.core.ObjectPropertyListener;
import app.core.AppContext;
import app.core.PropertyNamed;

import app.page.PageSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

@ScriptAllowed
public final class XOneImageViewZoom extends ZoomImageView implements IXoneView, ObjectPropertyListener {
    public WebViewHost viewHost;
    public IXoneObject dataObject;
    public String propName;
    public PageSource pageSource;
    /**
     * True when the property is hidden for the current page; while set, no image is fetched and
     * the view only clears its background.
     */
    public boolean placeholderShown;
    /**
     * Pixel or percentage size parsed from the "width"/"height" properties; a negative value means
     * WRAP_CONTENT, anything else goes through scaleByPercent against the parent size.
     */
    public int computedWidth;
    public int computedHeight;
    public int baseX;
    public int baseY;
    public int maxWidth;
    public int maxHeight;
    /**
     * Forwarded unchanged to DrawableHelper and ImageLoadTask for decoding.
     */
    public int sampleSize;
    public int parentWidth;
    public int parentHeight;
    public boolean useCache;
    public boolean analyzeExif;
    public boolean keepAspectRatio;
    public boolean abortOnError;
    public String errorImage;
    /**
     * Set only after loadProperties finishes, so Refresh can choose between full creation and a
     * reload.
     */
    public boolean created;

    public XOneImageViewZoom(Context context) {
        super(context);
    }

    /**
     * T's erasure is XoneBaseActivity, so a Context of any other type makes this cast throw
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T extends XoneBaseActivity> T getActivity() {
        return (T) this.getContext();
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    /**
     * Order matters here: margins first, then sizes, layout params, the image request, double-tap,
     * and finally viewHost.openItem with the hidden flag and current visibility.
     */
    private void loadProperties() {
        // Drops any background so only the drawable shows.
        this.setBackgroundResource(0);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setAdjustViewBounds(false);
        this.propName = this.pageSource.getProperty().getName();
        this.placeholderShown = ViewLayoutHelper.isPropertyHidden(this.dataObject, this.pageSource, this.propName);

        ViewLayoutHelper.applyMargins(this, this.dataObject, this.propName, this.baseX, this.baseY, this.maxWidth, this.maxHeight, this.parentWidth, this.parentHeight);

        Context context = this.getContext();
        AppContext appContext = xoneApp.getInstance();
        final int version = appContext.getVersionCode();
        final int stackSize = appContext.getStackSize();

        String cssWidth = this.dataObject.FieldPropertyValue(this.propName, "width");
        String cssHeight = this.dataObject.FieldPropertyValue(this.propName, "height");
        this.computedWidth = Utils.parseSizeScaled(context, cssWidth, version, this.baseX, this.maxWidth);
        this.computedHeight = Utils.parseSizeScaled(context, cssHeight, stackSize, this.baseY, this.maxHeight);

        // Defaults when a property is absent: zoom on double tap false, use-cache true, EXIF,
        // keep-aspect-ratio and abort-on-error false, error image empty.
        String tmpZoomDoubleTap = this.dataObject.FieldPropertyValue(this.propName, "zoom-on-double-tap"); // Default false
        boolean zoomDoubleTap = StringUtils.parseBoolean(tmpZoomDoubleTap, false);

        String tmpUseCache = this.dataObject.FieldPropertyValue(this.propName, "use-cache");
        this.useCache = StringUtils.parseBoolean(tmpUseCache, true);

        String tmpAnalyzeExif = this.dataObject.FieldPropertyValue(this.propName, "analyze-exif-metadata");
        this.analyzeExif = StringUtils.parseBoolean(tmpAnalyzeExif, false);

        String tmpKeepAR = this.dataObject.FieldPropertyValue(this.propName, "keep-aspect-ratio");
        this.keepAspectRatio = StringUtils.parseBoolean(tmpKeepAR, false);

        String tmpAbortOnError = this.dataObject.FieldPropertyValue(this.propName, "abort-on-error");
        this.abortOnError = StringUtils.parseBoolean(tmpAbortOnError, false);

        String tmpErrorImage = this.dataObject.FieldPropertyValue(this.propName, "error-image");
        this.errorImage = StringUtils.toStringOrDefault(tmpErrorImage, "");

        ViewGroup.LayoutParams imgViewLay = this.getLayoutParams();

        // Layout params can be null before the view is added to a parent; sizing is then skipped
        // and only the image request below runs.
        if (imgViewLay != null) {
            if (this.computedWidth >= 0) {
                imgViewLay.width = Utils.scaleByPercent(this.computedWidth, this.parentWidth);
            } else {
                imgViewLay.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (this.computedHeight >= 0) {
                imgViewLay.height = Utils.scaleByPercent(this.computedHeight, this.parentHeight);
            } else {
                imgViewLay.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            this.setLayoutParams(imgViewLay);
        }

        this.setTag(this.propName);

        if (this.placeholderShown) {
            this.setBackgroundResource(0);
        } else {
            Point size = new Point(this.computedWidth, this.computedHeight);

            // Keep only the larger dimension so the other one follows the image ratio
            if (this.keepAspectRatio) {
                // Ties favour width. Example: 300x200 gives (300, 0) and 100x400 gives (0, 400),
                // leaving the zeroed side to follow the image.
                if (this.computedWidth >= this.computedHeight) {
                    size = new Point(this.computedWidth, 0);
                } else {
                    size = new Point(0, this.computedHeight);
                }
            }
            this.fetchImage(Utils.scaleByPercent(size.x, this.parentWidth), Utils.scaleByPercent(size.y, this.parentHeight));
        }

        this.setDoubleTapToZoom(zoomDoubleTap);

        this.viewHost.openItem(context, this, this.dataObject, this.propName, this.placeholderShown, this.getVisibility());
    }

    /**
     * Recomputes margins, visibility and sizes only; the boolean options and error image keep the
     * values read in loadProperties.
     */
    private void reloadImage() {
        // Lo primero es posicionarse y dejar visible o invisible el control
        this.placeholderShown = ViewLayoutHelper.isPropertyHidden(this.dataObject, this.pageSource, this.propName);

        ViewLayoutHelper.applyMargins(this, this.dataObject, this.propName, this.baseX, this.baseY, this.maxWidth, this.maxHeight, this.parentWidth, this.parentHeight);


        String cssWidth = this.dataObject.FieldPropertyValue(this.propName, "width");
        String cssHeight = this.dataObject.FieldPropertyValue(this.propName, "height");

        // Update observed layout properties
        Context context = this.getContext();
        AppContext appContext = xoneApp.getInstance();
        final int version = appContext.getVersionCode();
        final int stackSize = appContext.getStackSize();
        this.computedWidth = Utils.parseSizeScaled(context, cssWidth, version, this.baseX, this.maxWidth);
        this.computedHeight = Utils.parseSizeScaled(context, cssHeight, stackSize, this.baseY, this.maxHeight);

        // Layout params must be changed on the UI thread; off it, the work is posted and wrapped
        // so exceptions are logged instead of thrown on the looper.
        if (Utils.isMainThread()) {
            this.applyLayout();
        } else {
            this.post(this::applyLayoutSafely);
        }
    }

    /**
     * Expects layout params to already exist, unlike loadProperties, which checks for null.
     */
    public final void applyLayout() {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        if (this.computedWidth >= 0) {
            layoutParams.width = Utils.scaleByPercent(this.computedWidth, this.parentWidth);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (this.computedHeight >= 0) {
            layoutParams.height = Utils.scaleByPercent(this.computedHeight, this.parentHeight);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        this.setLayoutParams(layoutParams);

        if (this.placeholderShown) {
            // When hidden, clears a bitmap background instead of fetching.
            ViewLayoutHelper.clearBitmapBackground(this);
        } else {
            Point size = new Point(this.computedWidth, this.computedHeight);

            if (this.keepAspectRatio) {
                if (this.computedWidth >= this.computedHeight) {
                    size = new Point(this.computedWidth, 0);
                } else {
                    size = new Point(0, this.computedHeight);
                }
            }
            this.fetchImage(Utils.scaleByPercent(size.x, this.parentWidth), Utils.scaleByPercent(size.y, this.parentHeight));
        }

        // viewHost may be absent here, unlike in loadProperties, where it is called without a
        // check.
        if (this.viewHost != null) {
            this.viewHost.openItem(this.getContext(), this, this.dataObject, this.propName, this.placeholderShown, this.getVisibility());
        }
    }

    /**
     * Posted from reloadImage; any failure goes to handleError.
     */
    public final void applyLayoutSafely() {
        try {
            this.applyLayout();
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    /**
     * Resolves the field path, turning http(s) URLs into a path under the "cache/media" folder. An
     * existing regular file is decoded synchronously; otherwise an async ImageLoadTask runs with
     * the stored options. Does nothing without a data object, and any exception is rethrown
     * through Throwables.propagate.
     */
    public final void fetchImage(final int targetWidth, final int targetHeight) {
        IXoneObject ixo = this.getDataObject();

        if (ixo != null) {
            try {
                String imageFilePath = FieldUriUtils.resolveFieldPath(xoneApp.getInstance(), ixo, this.propName);

                if (imageFilePath.startsWith("http://") || imageFilePath.startsWith("https://")) {
                    imageFilePath = ImageLoadTask.resolveImageUrl(imageFilePath, "cache/media");
                }

                if (!StringUtils.isNullOrEmpty(imageFilePath)) {
                    File file = new File(imageFilePath);

                    if (file.exists() && file.isFile()) {
                        // loadFileInto returns true once it has set the drawable, so this returns
                        // whenever the file exists and decoding does not throw.
                        if (this.loadFileInto(file.getAbsolutePath(), targetWidth, targetHeight)) {
                            return;
                        }
                    }
                }
                // The task is given maxWidth/maxHeight, not the target size computed by the
                // caller.
                new ImageLoadTask(ixo, this.propName, this, "cache/media", this.maxWidth, this.maxHeight, this.sampleSize, this.useCache, this.keepAspectRatio, this.abortOnError, this.errorImage).runSeriallyAsyncTask();
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }
    }

    @Override
    public IXoneObject getDataObject() {
        return this.dataObject;
    }

    @Override
    public String getPropName() {
        return this.propName;
    }

    /**
     * @noinspection rawtypes
     */
    @Override
    public void Refresh(Context context, AppContext appContext, WebViewHost webViewHost, IXoneObject ixo, PageSource pageSource, Boolean runningXOnePkg, PropertyNamed cssItem, int baseX, int baseY, int maxWidth, int maxHeight, int sampleSize, List xOneHelp, int parentWidth, int parentHeight) {
        // Ignores the context argument and uses the view's own. After creation it only stores the
        // new inputs and reloads, so options read once in loadProperties stay as they were.
        if (!this.isCreated()) {
            this.createView(this.getContext(), appContext, webViewHost, ixo, pageSource, false, false, false, runningXOnePkg, cssItem, baseX, baseY, maxWidth, maxHeight, sampleSize, xOneHelp, parentWidth, parentHeight);
        } else {
            this.viewHost = webViewHost;
            this.dataObject = ixo;
            this.pageSource = pageSource;
            this.baseX = baseX;
            this.baseY = baseY;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.sampleSize = sampleSize;
            this.parentWidth = parentWidth;
            this.parentHeight = parentHeight;
            this.reloadImage();
        }
    }

    @Override
    public boolean isCreated() {
        return this.created;
    }

    /**
     * Reacts to a field change. It resolves the field URI from the app name, app path and the
     * field's "path" property, then falls back to the app's files folder if that file is missing.
     * After that it runs the same local-file-or-async-task logic as fetchImage, but for the
     * notified field name.
     */
    @Override
    public void notifyPropertyChanged(IXoneObject ixo, String fieldName) {
        if (ixo != null) {
            try {
                IXoneApp app = ixo.getOwnerApp();
                final String variantToken = app.getApplicationName();
                final String pkgName = app.getAppPath();
                String imageFilePath = FieldUriUtils.resolveFieldUri(variantToken, pkgName, ixo, fieldName, ixo.FieldPropertyValue(fieldName, "path"));

                // Fall back to the app's files folder when the resolved file is missing
                if (!TextUtils.isEmpty(imageFilePath)) {
                    if (!new File(imageFilePath).exists()) {
                        String path = ixo.FieldPropertyValue(fieldName, "path");
                        // The file name is the "path" property when set, otherwise the raw field
                        // value.
                        String name = TextUtils.isEmpty(path) ? ixo.GetRawStringField(fieldName) : path;

                        // For example, an app path of <appPath> and a name of photo.jpg give
                        // <appPath>/files/photo.jpg; this path is used only if that file exists.
                        String legacyFilePath = ixo.getOwnerApp().getAppPath() + "/files/" + name;

                        File mediaFile = new File(legacyFilePath);

                        if (mediaFile.exists()) {
                            imageFilePath = legacyFilePath;
                        }
                    }
                }

                if (!StringUtils.isNullOrEmpty(imageFilePath)) {
                    File file = new File(imageFilePath);

                    if (file.exists() && file.isFile()) {
                        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

                        // Layout params can hold WRAP_CONTENT or MATCH_PARENT constants, which are
                        // passed unchanged as the target size.
                        if (this.loadFileInto(file.getAbsolutePath(), layoutParams.width, layoutParams.height)) {
                            return;
                        }
                    }
                }

                new ImageLoadTask(ixo, fieldName, this, "cache/media", this.maxWidth, this.maxHeight, this.sampleSize, this.useCache, this.keepAspectRatio, this.abortOnError, this.errorImage).runSeriallyAsyncTask();
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }
    }


    /**
     * Off the main thread, the reset is handed to TaskExecutors.runAndWait rather than posted, so
     * it goes through that helper before returning.
     */
    @ScriptAllowed
    public void clearImage() {
        if (Utils.isMainThread()) {
            this.resetDrawable();
        } else {
            TaskExecutors.runAndWait(this::resetDrawable);
        }
    }

    /**
     * created is set only after loadProperties returns, so an exception there leaves the view
     * uncreated and the next Refresh tries full creation again.
     */
    @Override
    public void createView(Context context, AppContext appContext, WebViewHost webViewHost, IXoneObject ixo, PageSource pageSource, Boolean designMode, Boolean runningXOnePkg, Boolean pluginMode, Boolean forceVisibility, PropertyNamed cssItem, int baseX, int baseY, int maxWidth, int maxHeight, int sampleSize, List xOneHelp, int parentWidth, int parentHeight) {
        this.viewHost = webViewHost;
        this.dataObject = ixo;
        this.pageSource = pageSource;
        this.baseX = baseX;
        this.baseY = baseY;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.sampleSize = sampleSize;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;

        this.loadProperties();
        this.created = true;
    }

    /**
     * Has no effect on this view.
     */
    @Override
    public void setExternalEnabled(boolean enabled) {
    }

    /**
     * Returns null for an empty path. The file is rewritten in place when EXIF analysis is on,
     * then its path is mapped through getIconPath with the version name and language before
     * decoding with sampleSize. IOExceptions are rethrown wrapped.
     */
    public final Drawable decodeDrawable(String imageFilePath, int width, int height) {
        if (TextUtils.isEmpty(imageFilePath)) {
            return null;
        }
        try {
            AppContext appContext = xoneApp.getInstance();
            Context context = this.getContext();

            // Rotate the image file according to its EXIF orientation
            if ((this.analyzeExif) && (!TextUtils.isEmpty(imageFilePath))) {
                File mImageFile = new File(imageFilePath);
                // For example, photo.jpg gets a rotated copy named rotated_photo.jpg in the same
                // folder; the copy is left on disk after being copied back over the original.
                File rotatedFile = new File(mImageFile.getParentFile(), "rotated_" + mImageFile.getName());

                if (ImagePickerView.rotateByExif(mImageFile, rotatedFile)) {
                    // If the original cannot be deleted, an IOException is thrown and wrapped by
                    // the catch below.
                    if (mImageFile.delete()) {
                        Utils.copyFile(rotatedFile, mImageFile);
                    } else {
                        throw Throwables.throwIo("Cannot delete file " + mImageFile.getAbsolutePath());
                    }

                }
            }

            imageFilePath = Utils.getIconPath(appContext.getVersionName(), appContext.getLanguage(), imageFilePath);

            // With keepAspectRatio the height is passed as 0 unless the width is 0, so only one
            // dimension bounds the decode.
            return DrawableHelper.loadImageDrawable(context, appContext.getLanguage(), imageFilePath, 0, width, this.keepAspectRatio && width != 0 ? 0 : height, this.sampleSize);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Takes exactly one argument, a path resolved through getFileFromPathFlagged. The full
     * computed size is used without the aspect-ratio trimming. On the main thread it decodes and
     * sets the drawable directly; elsewhere it decodes on the calling thread and hands only the
     * assignment to runAndWait.
     */
    @ScriptAllowed
    public void setImage(final Object... args) {
        Utils.checkArgsPresent("SetImage", args);
        Utils.checkArgCount("SetImage", args, 1);

        String val = StringUtils.toStringOrDefault(args[0], "");
        xoneApp app = xoneApp.getInstance();

        File file = Utils.getFileFromPathFlagged(app.getVersionName(), app.getLanguage(), val, false);
        String imageFilePath = file.getAbsolutePath();

        int targetWidth = Utils.scaleByPercent(this.computedWidth, this.parentWidth);
        int targetHeight = Utils.scaleByPercent(this.computedHeight, this.parentHeight);

        if (Utils.isMainThread()) {
            if (!this.loadFileInto(imageFilePath, targetWidth, targetHeight)) {
                throw Throwables.throwIo("Cannot load image file " + imageFilePath);
            }
        } else {
            Drawable drawable = this.decodeDrawable(imageFilePath, targetWidth, targetHeight);

            TaskExecutors.runAndWait(() -> this.setDrawableSafely(drawable));
        }
    }

    /**
     * Logs through the hosting activity when getActivity yields one, otherwise prints the stack
     * trace.
     */
    public void handleError(final Throwable e) {
        ErrorReporter runnable = this.getActivity();

        if (runnable != null) {
            runnable.logError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * SVG drawables switch the view to a software layer before being set. Decode failures surface
     * as exceptions, not as a false result.
     */
    public final boolean loadFileInto(String imageFilePath, int targetWidth, int targetHeight) {
        Drawable drawable = this.decodeDrawable(imageFilePath, targetWidth, targetHeight);

        if (drawable instanceof SvgDrawable) {
            this.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }

        this.setImageDrawable(drawable);

        return true;
    }

    /**
     * Nothing here switches the layer type back, so the software layer set for an SVG stays in
     * place for later drawables.
     */
    public final void applyDrawable(Drawable drawable) {
        if (drawable instanceof SvgDrawable) {
            this.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }

        this.setImageDrawable(drawable);
    }

    /**
     * Method-reference target for clearImage; passing null removes the current drawable.
     */
    public final void resetDrawable() {
        this.applyDrawable(null);
    }

    public final void setDrawableSafely(Drawable drawable) {
        this.applyDrawable(drawable);
    }
}
