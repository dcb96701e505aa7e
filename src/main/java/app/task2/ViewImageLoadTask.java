/*
 * Loads an image for a field of a data object into a view, either from Base64 data in preview mode
 * or from a local file that may first be downloaded. The constructor reads the image source and
 * the width and height properties from the object and resolves an initial file path. onPreExecute
 * sizes the view and swaps a LinearLayout's children for a spinner. call downloads or validates
 * the file and fills the shared drawable field on a worker thread. onPostExecute then either
 * reports the error to the hosting activity or applies the drawable in a way that depends on the
 * view type.
 */
package app.task2;

import androidx.core.content.res.ResourcesCompat;

import app.task3.AsyncJob;
import app.task3.TaskRunner;
import app.error.Throwables;
import app.style.ViewStyler;
import app.ui.ImagePickerView;
import app.util.StringUtils;
import app.core.ActivityHost2;
import app.core.ErrorReporter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.views.XOneSignView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class ViewImageLoadTask implements AsyncJob {
    /**
     * Weak so the task does not keep the view, or through it the activity, alive; getView returns
     * null once it has been collected.
     */
    public final WeakReference viewRef;
    public final String url;
    public final String width;
    public final String height;
    public final String subPath;
    /**
     * Chooses the placeholder passed to loadIcon. When it is false and there is no file, the plain
     * placeholder drawable is loaded instead.
     */
    public final boolean useCache;
    public final boolean rotate;
    public final boolean fitCenter;
    /**
     * Affects only a download of a file that is not yet cached; other failures are always
     * returned.
     */
    public final boolean rethrowErrors;
    /**
     * When true, url is treated as Base64 image data and decoded directly, with no download.
     */
    public final boolean preview;
    public String filePath;
    public Drawable drawable;

    public ViewImageLoadTask(IXoneObject xoneObject, View v,
                             String fieldName, String imgProperty, boolean useCache,
                             boolean rotate, boolean fitCenter, boolean rethrow, String subPath) {
        // Same as the full constructor with preview set to false.
        this(xoneObject, v, fieldName, imgProperty, useCache, rotate, fitCenter, rethrow, false, subPath);
    }

    public ViewImageLoadTask(IXoneObject xoneObject,
                             View v,
                             String fieldName,
                             String propertyName,
                             boolean useCache,
                             boolean rotate,
                             boolean fitCenter,
                             boolean rethrow,
                             boolean preview,
                             String subPath) {
        this.subPath = subPath;
        this.useCache = useCache;
        this.rotate = rotate;
        this.fitCenter = fitCenter;
        this.rethrowErrors = rethrow;
        this.preview = preview;

        viewRef = new WeakReference(v);

        // Vertical orientation is set before onPreExecute puts the progress bar into this layout.
        if (v instanceof LinearLayout) {
            ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);
        }

        final xoneApp app = xoneApp.getInstance();
        try {
            // A property name reads that field property; otherwise the raw field value is used.
            // The last argument to resolveResourcePath differs between the two cases.
            if (!TextUtils.isEmpty(propertyName)) {
                url = xoneObject.FieldPropertyValue(fieldName, propertyName);
                filePath = Utils.resolveResourcePath(app, app.getVersionName(), app.getLanguage(), url, false, 2);
            } else {
                url = xoneObject.GetRawStringField(fieldName);
                filePath = Utils.resolveResourcePath(app, app.getVersionName(), app.getLanguage(), url, false, 1);
            }

            String widthTmp = xoneObject.FieldPropertyValue(fieldName, "width");
            String heightTmp = xoneObject.FieldPropertyValue(fieldName, "height");

            // A missing width or height property defaults to "100%".
            this.width = ViewStyler.firstNonEmpty(widthTmp, "100%");
            this.height = ViewStyler.firstNonEmpty(heightTmp, "100%");
        } catch (Exception ex) {
            // Wraps checked exceptions so the constructor declares none; the task cannot be built
            // on a failed read.
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Walks the ContextWrapper chain from the view's context to the first Activity. Returns null
     * for a collected view or a chain without one.
     */
    public final Activity getActivity() {
        final View v = getView();
        if (v == null) {
            return null;
        }

        Context c = v.getContext();

        if (c instanceof Activity) {
            return (Activity) c;
        }

        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }

        return null;
    }

    public final View getView() {
        return (View) viewRef.get();
    }

    @Override
    public void onPreExecute() {
        // Sizing runs first so the view keeps its minimum size while the spinner replaces its
        // children. Only LinearLayout views show a spinner.
        resizeView();
        final ProgressBar pb = new ProgressBar(getActivity());
        pb.setIndeterminate(true);

        final View v = getView();
        if (v instanceof LinearLayout) {
            final LinearLayout linearLayout = (LinearLayout) v;
            linearLayout.removeAllViews();
            linearLayout.addView(pb, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("BackgroundViewLoadTask");
        try {
            if (preview) {
                loadImage(true);
            } else {
                try {
                    final URL urlObject = new URL(url);
                    if (urlObject.getProtocol().startsWith("http")) {
                        final StringBuilder buffer = new StringBuilder();
                        if (!TextUtils.isEmpty(subPath)) {
                            buffer.append("/")
                                    .append(subPath);
                        }

                        // Example: subPath "img" and file part "/a/b.png" give "/img/a/b.png"
                        // before separator trimming.
                        String tmpUri = StringUtils.trimSeparatorSequence(buffer.append(urlObject.getFile()), "/");

                        final String catalogPath = Utils.resolveFilesPath(xoneApp.getInstance().getVersionName(),
                                xoneApp.getInstance().getLanguage(), tmpUri, false);

                        // A null catalog path becomes the task's returned exception.
                        if (catalogPath == null) {
                            throw new NullPointerException("Cannot obtain file path");
                        }

                        filePath = resolveFilePath(catalogPath);

                        File imageFile = new File(filePath);
                        if (imageFile.exists()) {
                            // An existing non-empty file is reused as is. An empty one is deleted
                            // and fetched again.
                            if (imageFile.length() == 0) {
                                if (!imageFile.delete()) {
                                    throw new IOException("Cannot delete file " + imageFile.getAbsolutePath());
                                } else {
                                    Utils.downloadFromUrl(urlObject, filePath);
                                }
                            }
                        } else {
                            // Without rethrowErrors a failed download is swallowed; the existence
                            // check below then clears filePath, and the placeholder path is used.
                            try {
                                Utils.downloadFromUrl(urlObject, filePath);
                            } catch (Exception e) {
                                if (rethrowErrors) {
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (MalformedURLException uriEx) {
                    // Not a URL, fall back to the local file path
                }

                // Any path not present on disk is cleared, so loadImage never decodes a missing
                // file.
                if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
                    filePath = null;
                }
                loadImage(false);
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    /**
     * Unlike the content task, this looks for an image extension in the query and keeps the query
     * up to and including it. Example: path "/files/img" and query "name=a.png&v=2" give extIndex
     * 6 and cut length 10 + 6 + 4 + 1 = 21, so "/files/img/name=a.png". The extensions are tried
     * in array order. No match throws.
     */
    public final String cleanImagePath(URL urlObject) {
        final String uriPath = urlObject.getPath().toLowerCase();
        final String uriQuery = urlObject.getQuery().toLowerCase();
        final String[] extensions = {".jpg", ".png", ".gif", ".bmp"};

        for (String ext : extensions) {
            if (uriPath.endsWith(ext)) {
                return uriPath;
            }
        }

        for (String ext : extensions) {
            final int extIndex = uriQuery.indexOf(ext);
            if (extIndex >= 0) {
                final String newFilePath = uriPath + "/" + uriQuery;
                return Utils.encodeSpecialChars(newFilePath.substring(0,
                        uriPath.length() + extIndex + ext.length() + 1));
            }
        }
        throw new NullPointerException("Cannot get image clean path");
    }

    /**
     * Both targets are the display size minus 10dp. A negative parse result falls back to that
     * full size.
     */
    public final void loadImage(boolean fromUrl) throws IOException {
        if (!TextUtils.isEmpty(filePath)) {
            int displayWidth = (int) (getDisplayMetrics().widthPixels - Utils.dpToPxCtx(xoneApp.getInstance(), 10));

            int viewWidth = Utils.parseSizeWithPercent(width, displayWidth);

            viewWidth = viewWidth >= 0 ? viewWidth : displayWidth;

            int displayHeight = (int) (getDisplayMetrics().heightPixels - Utils.dpToPxCtx(xoneApp.getInstance(), 10));

            int viewHeight = Utils.parseSizeWithPercent(height, displayHeight);

            viewHeight = viewHeight >= 0 ? viewHeight : displayHeight;

            if (fromUrl) {
                // In preview mode url holds Base64 data decoded to the target size; a failed
                // decode leaves drawable null.
                drawable = decodeDrawable(url, viewWidth, viewHeight);
            } else {
                // Rotation applies only to ImagePickerView. The EXIF-rotated copy is written
                // beside the file with a "rotated_" prefix, then copied over the original and
                // deleted.
                if (rotate) {
                    final View v = getView();
                    if (v == null) {
                        return;
                    }
                    if (v instanceof ImagePickerView) {
                        final File realFile = new File(filePath);
                        final File tmpFile = new File(realFile.getParentFile(), "rotated_" + realFile.getName());
                        final boolean fileRotated = ImagePickerView.rotateByExif(realFile, tmpFile);

                        // When rotateByExif reports no rotation, the original file is left
                        // untouched.
                        if (fileRotated) {
                            if (!realFile.delete()) {
                                throw new IOException("Cannot delete file " + realFile.getAbsolutePath());
                            }
                            Utils.copyFile(tmpFile, realFile);
                            if (!tmpFile.delete()) {
                                throw new IOException("Cannot delete file " + tmpFile.getAbsolutePath());
                            }
                        }
                    }
                }

                if (fitCenter) {
                    drawable = xoneApp.getInstance().loadIcon(xoneApp.getInstance(), filePath, useCache ? Drawables.PLACEHOLDER : 0, viewWidth, 0); // wraps height
                } else {
                    drawable = xoneApp.getInstance().loadIcon(xoneApp.getInstance(), filePath, useCache ? Drawables.PLACEHOLDER : 0, viewWidth, viewHeight);
                }
            }
        } else {
            // With useCache and no file, drawable keeps its current value, so nothing new is
            // applied.
            if (!useCache) {
                drawable = ResourcesCompat.getDrawable(getResources(), Drawables.PLACEHOLDER, null);
            }
        }
    }

    /**
     * An empty path throws before any URL is built. A path without a query is returned unchanged.
     */
    public final String resolveFilePath(String path) throws MalformedURLException {
        if (TextUtils.isEmpty(path)) {
            throw new NullPointerException("Empty path attribute");
        }

        final URL fileUrl = new File(path).toURL();
        if (TextUtils.equals(fileUrl.getFile(), fileUrl.getPath())) {
            return path;
        }
        return cleanImagePath(fileUrl);
    }

    @Override
    public void onPostExecute(Object o) {
        onResult((Exception) o);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        TaskRunner.publishProgress(this, values);
    }

    /**
     * Signature views take the drawable through their own applyDrawable. Image pickers get it on
     * their inner ImageView. All other views use it as the background.
     */
    public final void applyDrawable() {
        final View v = getView();
        if (v != null) {
            if (!(v instanceof ImagePickerView)) {
                if (v instanceof XOneSignView) {
                    ((XOneSignView) v).applyDrawable(drawable);
                } else {
                    v.setBackground(drawable);
                }
            } else {
                final ImageView imageView = ((ImagePickerView) v).getImageView();
                if (imageView != null) {
                    // FIT_CENTER keeps the aspect ratio; FIT_XY stretches the image to fill both
                    // dimensions.
                    if (fitCenter) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Runs on the UI thread with call's result.
     */
    public void onResult(Exception ex) {
        if (ex != null) {
            reportError(ex);
        } else {
            applyDrawable();
        }
    }

    private void reportError(Exception ex) {
        if (ex == null) {
            return;
        }
        // Without an activity, the error is only printed.
        final ErrorReporter appActivity = (ActivityHost2) getActivity();
        if (appActivity == null) {
            ex.printStackTrace();
        } else {
            appActivity.logError(ex);
        }
    }

    /**
     * Uses the application's resources, not the view's context, so decoding and sizing work even
     * after the view is gone.
     */
    public static Resources getResources() {
        return xoneApp.getAppResources();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    public static BitmapDrawable decodeDrawable(String base64Str, int width, int height) {
        final Bitmap bitmap = decodeBase64Bitmap(base64Str, width, height);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Decodes in two passes: bounds only, then pixels at a power-of-two sample size that keeps
     * both dimensions at or above the target. Example: a 4000x3000 image with a 1000x750 target
     * tries 2 (2000x1500), then 4 (1000x750), and stops at 8 (500 < 1000), so it decodes at
     * 1000x750. Base64 flag 0 is the default decoding.
     */
    public static Bitmap decodeBase64Bitmap(String base64Str, int width, int height) {
        final byte[] decodedBytes = Base64.decode(base64Str, 0);

        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, decodeOptions);
        int sampleSize = 1;
        // A zero or negative target in either dimension skips sampling and decodes at full size.
        if (width > 0 && height > 0) {
            while (decodeOptions.outWidth / (sampleSize * 2) >= width
                    && decodeOptions.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, decodeOptions);
    }

    /**
     * Minimum size only. Width parses against display width minus 10dp and falls back to display
     * width minus 50px. Height parses against display height minus the status bar and falls back
     * to displayWidth * 240 / viewWidth: 1080 * 240 / 540 = 480, or 0 when viewWidth is 0.
     */
    public final void resizeView() {
        // A view without an Activity in its context chain is left unsized.
        final Activity activity = getActivity();
        if (activity != null) {
            final int statusBarHeight = Utils.getStatusBarHeight(activity.getWindow());
            final int displayHeight = getDisplayMetrics().heightPixels - statusBarHeight;
            final int displayWidth = getDisplayMetrics().widthPixels;

            final int actualViewWidth = (int) (displayWidth - Utils.dpToPxCtx(xoneApp.getInstance(), 10));

            int viewWidth = Utils
                    .parseSizeWithPercent(width, actualViewWidth);
            viewWidth = (viewWidth >= 0 ?
                    viewWidth
                    : displayWidth - 50);

            int viewHeight = Utils.parseSizeWithPercent(height, displayHeight);
            viewHeight = (viewHeight >= 0 ? viewHeight : viewWidth > 0 ? displayWidth * 240 / viewWidth : 0);

            final View v = getView();
            if (v != null) {
                v.setMinimumHeight(viewHeight);
                v.setMinimumWidth(viewWidth);
            }
        }
    }

    /**
     * Each scheduling variant delegates to TaskRunner, which runs onPreExecute, call and
     * onPostExecute around the chosen executor.
     */
    @Override
    public Future runExecutor(ExecutorService service) {
        return TaskRunner.runOn(this, service);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future postToUiThread(Runnable r) {
        return TaskRunner.postToUiThread(this, r);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }
}
