/*
 * Fetches an image into a local file on a background thread, then either shows it in a bound view
 * or passes it to a callback as a bitmap. A constructor sets the source url, the localPath and the
 * size specs. onPreExecute gives the view a minimum size and a progress state. call downloads
 * http(s) sources into the app's files area, refreshing copies older than a day. onPostExecute
 * passes call's returned exception to handleResult, which reads the localPath that call may have
 * rewritten. The run methods hand the job to TaskRunner executors.
 */
package app.task2;

import app.style.ImageItem;

import app.style.ViewStyler;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.bitmap.BitmapCallback;

import app.error.Throwables;

import app.field.uri.FieldUriUtils;

import app.image.DrawableHelper;

import app.overlay.BitmapLoader;
import app.overlay.ImageOverlay;

import app.resources.ThemeUtils;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import app.ui.MediaImageView;

import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.AppContext;

public final class ImageLoadTask implements AsyncJob {

    /**
     * Fallback sizes for Utils.parseSizeWithDefault in showDrawable; the callback constructor
     * leaves them at 0.
     */
    public int defaultHeight;
    public int defaultWidth;
    /**
     * Decode mode forwarded to DrawableHelper.loadImageDrawable; the ImageItem constructor fixes
     * it at 1 and the callback constructor leaves it at 0.
     */
    public int imageMode;
    /**
     * File the image is read from; call may overwrite it with the cache location or the fallback
     * resource before handleResult reads it.
     */
    public String localPath;
    public String url;
    /**
     * Raw size strings, parsed against the display in applySize and against the screen in
     * showDrawable.
     */
    public String widthSpec;
    public String heightSpec;

    /**
     * Set only by the path constructor; handleResult decodes localPath and hands the bitmap here,
     * together with callbackTag.
     */
    public final BitmapCallback callback;
    public final String callbackTag;
    public final boolean ignoreHeight;
    /**
     * A weak reference, so a pending task doesn't keep the view reachable. The callback
     * constructor sets it to null, and then every view step does nothing.
     */
    public final WeakReference<View> viewRef;
    /**
     * Resource used as localPath when a download fails and throwOnError is false.
     */
    public final String fallbackPath;
    /**
     * When true, download failures in call and decode failures or a null drawable in showDrawable
     * are raised instead of swallowed.
     */
    public final boolean throwOnError;
    public final String subDir;

    /**
     * When false, call downloads on every run instead of reusing a cached copy.
     */
    public boolean useCache;

    /**
     * Loads the image of a field of the given object
     **/
    public ImageLoadTask(IXoneObject xoneObject, String fieldName, View iv, String subDir, int defWidth, int defHeight, int imgMode, boolean useCache, boolean ignoreHeight, boolean throwOnError, String fallbackPath) {
        // url comes from the field's "src" property, else from a path that FieldUriUtils resolves,
        // else from the raw field value; localPath comes separately from the "path" property.
        this.subDir = subDir;
        this.useCache = useCache;
        this.viewRef = new WeakReference<>(iv);
        this.callback = null;
        this.defaultWidth = defWidth;
        this.defaultHeight = defHeight;
        this.imageMode = imgMode;
        this.callbackTag = null;
        this.ignoreHeight = ignoreHeight;
        this.throwOnError = throwOnError;
        this.fallbackPath = fallbackPath;

        // Vertical, so the single progress bar or image that onPreExecute and handleResult add
        // stacks normally.
        if (iv instanceof LinearLayout) {
            LinearLayout lvImage = (LinearLayout) iv;

            lvImage.setOrientation(LinearLayout.VERTICAL);
        }

        // With no object, url, localPath and both size specs stay null.
        if (xoneObject == null) return;

        String fieldSrc = xoneObject.FieldPropertyValue(fieldName, "src");

        if (TextUtils.isEmpty(fieldSrc)) {
            // This branch reads iv's context, so iv must not be null here.
            AppContext appContext = (AppContext) iv.getContext().getApplicationContext();

            fieldSrc = FieldUriUtils.resolveFieldPath(appContext, xoneObject, fieldName);
        }

        if (!TextUtils.isEmpty(fieldSrc)) {

            if (fieldSrc.toLowerCase().startsWith("http:") || fieldSrc.toLowerCase().startsWith("https:")) {
                this.url = fieldSrc;
            } else {

                // Ver si apunta a un fichero en el directorio de la app, o si no existe (ilocalizable por
                // ello) estático, y metemos el valor directamente.
                String iconRealPath = Utils.resolveLowerCasePath(xoneObject.getOwnerApp().getApplicationName(),
                        xoneObject.getOwnerApp().getAppPath(),
                        fieldSrc);

                if (!TextUtils.isEmpty(iconRealPath)) {

                    File iconFile = new File(iconRealPath);

                    // A directory means the field value names a file inside it: a folder plus the
                    // value "a.png" gives "<folder>/a.png".
                    if (iconFile.isFile())
                        this.url = iconFile.getAbsolutePath();
                    else if (iconFile.isDirectory())
                        this.url = iconRealPath + "/" + xoneObject.GetRawStringField(fieldName);
                    else
                        this.url = xoneObject.GetRawStringField(fieldName);
                } else
                    this.url = xoneObject.GetRawStringField(fieldName);
            }
        } else {
            this.url = xoneObject.GetRawStringField(fieldName);
        }

        this.localPath =  FieldUriUtils.resolveFieldUri(
                xoneApp.get().getAppName(),
                xoneApp.get().getAppPath(),
                xoneObject,
                fieldName,
                xoneObject.FieldPropertyValue(fieldName, "path"));

        // The size specs become "-2" when the field defines no width or height.
        this.widthSpec = ViewStyler.firstNonEmpty(xoneObject.FieldPropertyValue(fieldName, "width"), "-2");
        this.heightSpec = ViewStyler.firstNonEmpty(xoneObject.FieldPropertyValue(fieldName, "height"), "-2");
    }

    /**
     * Disable media scanner
     */
    public static void createNoMediaFile(File isolatedFile) {
        // Acts only on an existing regular file whose lower-cased absolute path contains
        // "cache/media". For example, ".../cache/media/x.png" gets a ".nomedia" file beside it,
        // while ".../img/x.png" does not.
        if (isolatedFile == null || !isolatedFile.exists() || isolatedFile.isDirectory())
            return;

        String path = isolatedFile.getAbsolutePath();

        if (TextUtils.isEmpty(path))
            return;

        if (!path.toLowerCase(Locale.US).contains("cache/media"))
            return;

        final File nomediaFile;
        File parentDir = isolatedFile.getParentFile();

        if (parentDir != null) {
            // An empty .nomedia file makes Android's media scanner skip the folder; it is created
            // only if absent, and a failure only prints a stack trace.
            nomediaFile = new File(parentDir, ".nomedia");

            if (!nomediaFile.exists()) {
                try {
                    // Creates an empty file
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the image at the given path and delivers the bitmap to the callback
     **/
    public ImageLoadTask(String callbackTag, String iconPath, BitmapCallback callback, String widthSpec, String heightSpec, String subDir, boolean useCache, boolean ignoreHeight, boolean throwOnError, String fallbackPath) {
        // With no view, onPreExecute and the view branches of handleResult do nothing, so the only
        // result is the callback.
        this.subDir = subDir;
        this.viewRef = null;
        this.callback = callback;
        this.callbackTag = callbackTag;

        this.useCache = useCache;
        // An empty iconPath leaves url, localPath and both specs null.
        if (!TextUtils.isEmpty(iconPath)) {
            this.url = iconPath;

            xoneApp appContext = xoneApp.get();

            this.localPath = Utils.resolveFilesPath(appContext.getAppName(), appContext.getAppPath(), iconPath, false);
            this.widthSpec = widthSpec;
            this.heightSpec = heightSpec;
        }

        this.ignoreHeight = ignoreHeight;
        this.throwOnError = throwOnError;
        this.fallbackPath = fallbackPath;
    }

    /**
     * Constructor for ImageItem
     **/
    public ImageLoadTask(ImageItem imageItem, View iv, String widthSpec, String heightSpec, String subDir, int defWidth, int defHeight, boolean ignoreHeight, boolean throwOnError, String fallbackPath) {
        // ImageItem images always use the cache and decode mode 1.
        this.useCache = true;
        this.subDir = subDir;
        this.defaultWidth = defWidth;
        this.defaultHeight = defHeight;
        this.viewRef = new WeakReference<>(iv);
        this.callback = null;
        this.callbackTag = null;

        // Any failure while resolving the path is only printed, leaving url, localPath and the
        // specs null.
        try {

            if (imageItem != null) {
                this.url = imageItem.filePath;
                this.localPath = Utils.resolveFilesPath(xoneApp.get().getAppName(),
                        xoneApp.get().getAppPath(),
                        imageItem.filePath,
                        false);
                this.widthSpec = widthSpec;
                this.heightSpec = heightSpec;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.ignoreHeight = ignoreHeight;
        this.throwOnError = throwOnError;
        this.fallbackPath = fallbackPath;

        if (iv instanceof LinearLayout) {
            LinearLayout lvImage = (LinearLayout) iv;

            lvImage.setOrientation(LinearLayout.VERTICAL);
        }

        this.imageMode = 1;
    }

    /**
     * Test if the given URL has well formed image in query part.
     *
     * @param imgUrl the imgUrl param to test
     * @return null if not urlString image is found. The urlString of the image if found.
     */
    private static String extractImagePath(URL imgUrl) {
        String found = null;
        // Lower-cased path and query; normalizePath calls this only when the URL has a query part.
        String imgPath = imgUrl.getPath().toLowerCase(Locale.US);
        String query = imgUrl.getQuery().toLowerCase(Locale.US);

        String[] extensions = {".jpg", ".png", ".gif", ".bmp"};

        // A path that already ends in an image extension is returned as is, and the query is
        // ignored.
        for (String ext : extensions) {
            if (imgPath.endsWith(ext)) {
                return imgPath;
            }
        }

        // The query is searched for each extension in array order, so ".jpg" wins over ".png" even
        // if it appears later in the query.
        for (String ext : extensions) {
            int pos = query.indexOf(ext);

            if (pos >= 0) {
                String path = imgPath
                        + "/"
                        + query;

                // Cuts the joined string right after the extension; the +1 counts the inserted
                // slash. With path "/img" and query "file=a.png&x=1", pos is 6 and the length is
                // 4+6+4+1 = 15, which gives "/img/file=a.png".
                path = path.substring(0, imgPath.length() + pos + ext.length() + 1);
                found = Utils.encodeSpecialChars(path);
                break;
            }
        }

        return found;
    }

    /**
     * Maps a URL string to its local cache path. A non-http URL is returned unchanged. An http(s)
     * URL tries the path-based location first, then the checksum-named one. Any exception returns
     * the input.
     */
    public static String resolveImageUrl(String urlAsString, String subDir) {
        String ret;

        try {
            URL url = new URL(urlAsString);
            String protocol = url.getProtocol();
            final boolean isHttpProtocol = protocol.startsWith("http");

            if (!isHttpProtocol)
                return urlAsString;

            ret = resolveHttpPath(url, urlAsString, subDir);

            // resolveHttpPath gives null when normalizePath rejects the path, and that case takes
            // the checksum fallback.
            if (!TextUtils.isEmpty(ret))
                return ret;

            ret = resolveLocalPath(urlAsString, subDir);
        } catch (Exception e) {
            e.printStackTrace();
            ret = urlAsString;
        }

        return ret;
    }

    public static String resolveHttpPath(URL url, String urlAsString, String subDir) {
        try {
            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(subDir))
                sb.append("/").append(subDir);

            sb.append(url.getFile());

            String noSlash = StringUtils.trimSeparator(sb.toString(), "/");
            xoneApp appContext = xoneApp.get();
            String fullPath = Utils.resolveFilesPath(appContext.getAppName(),
                    appContext.getAppPath(),
                    noSlash,
                    false);

            return normalizePath(fullPath);
        } catch (Exception e) {
            e.printStackTrace();
            return urlAsString;
        }
    }

    public static String resolveLocalPath(String urlAsString, String subDir) {
        try {
            // The file is named by the crc32 checksum of the whole URL, so the location is stable
            // even when the URL path is unusable as a file name; a null subDir makes File use the
            // name alone.
            String shortPath = new File(subDir, Utils.checksumOfString(urlAsString, "crc32", true)).getPath();
            xoneApp appContext = xoneApp.get();
            String fullPath = Utils.resolveFilesPath(appContext.getAppName(),
                    appContext.getAppPath(),
                    shortPath,
                    false);

            return normalizePath(fullPath);
        } catch (Exception e) {
            e.printStackTrace();
            return urlAsString;
        }
    }

    /**
     * Return a path to an image contained url. The field is extracted from query part if the original URL is not an image.
     * Return null in case there isn't
     */
    private static String normalizePath(String absPath) {
        // Null means "no usable path" to every caller.
        if (TextUtils.isEmpty(absPath))
            return null;

        final File absFile = new File(absPath);
        final URL url;

        try {
            url = absFile.toURL();
        } catch (MalformedURLException e) {
            // Cached file path has incorrect format. Drop it
            return null;
        }

        // File same as path, so it is ok.
        if (TextUtils.equals(url.getFile(), url.getPath()))
            return absPath;

        // Reached when File.toURL has split a "?" in the path into a query; extractImagePath keeps
        // the part up to the image extension, or gives null.
        return extractImagePath(url);
    }

    @Override
    public Exception call() {
        // Errors are returned, not thrown, so that onPostExecute can pass them to handleResult;
        // success always returns null.
        Thread.currentThread().setName("ImageLoadTask");

        String localIcon = null;
        URL url = null;

        try {
            try {
                // A string without a protocol, such as a plain file path, leaves url null and
                // takes the local branch below.
                url = new URL(this.url);
            } catch (MalformedURLException ignored) {}

            if (url != null && url.getProtocol().startsWith("http")) {
                StringBuilder sb = new StringBuilder();

                if (!TextUtils.isEmpty(subDir))
                    sb.append("/").append(subDir);

                sb.append(url.getFile());

                final String sPath = sb.toString();
                final String noSlash;
                final xoneApp application = xoneApp.get();

                noSlash = StringUtils.trimSeparator(sPath, "/");

                // Same steps as resolveHttpPath followed by resolveLocalPath: a path-based
                // location first, a checksum-named file if that is rejected.
                localIcon = normalizePath(Utils.resolveFilesPath(application.getAppName(),
                        application.getAppPath(),
                        noSlash,
                        false));

                if (TextUtils.isEmpty(localIcon)) {
                    localIcon = resolveLocalPath(this.url, subDir);
                }

                // Stored before downloading, so handleResult reads the cache file rather than the
                // remote address.
                this.localPath = localIcon;

                if (TextUtils.isEmpty(localIcon)) {
                    return null;
                }

                File localFile = new File(localIcon);

                // With caching off, download errors reach the outer catch whatever throwOnError
                // says.
                if (!useCache) {
                    Utils.downloadFromUrl(url, localIcon);
                    createNoMediaFile(localFile);

                    return null;
                }

                // Download when missing or older than a day
                if (!localFile.exists() || localFile.lastModified() < (Calendar.getInstance().getTimeInMillis() - 86400000L)) {
                    try {
                        Utils.downloadFromUrl(url, localIcon);
                    } catch (Exception e) {
                        // With throwOnError the failure ends call and reaches handleResult;
                        // otherwise localPath switches to the fallback resource when one is given.
                        if (throwOnError)
                            throw e;

                        if (!TextUtils.isEmpty(fallbackPath))
                            this.localPath = Utils.resolveResourcePath(application, application.getAppName(), application.getAppPath(), fallbackPath, false, 2);

                        e.printStackTrace();
                    }

                    createNoMediaFile(localFile);
                    return null;
                }

                // A zero-length cache file is deleted and fetched again; a failed delete is only
                // logged before the retry.
                if (localFile.length() == 0) {
                    if (!localFile.delete()) {
                        Utils.logLine("XOneAndroidFramework",
                                "Cannot delete file " + localFile.getAbsolutePath());
                    }

                    Utils.downloadFromUrl(url, localIcon);
                }

                createNoMediaFile(localFile);

                return null;
            }

            // Non-URL source: if localPath is set but the file is missing, it is fetched from the
            // current app's download URL, when that app has one.
            if (TextUtils.isEmpty(localPath))
                return null;

            final File file = new File(localPath);

            if (!file.exists()) {
                final IXoneApp context = xoneApp.getCurrentApp();

                if (context == null)
                    return null;

                final String urlAsString = context.getDownloadFileURL();

                if (!TextUtils.isEmpty(urlAsString))
                    Utils.downloadFileFromString(urlAsString, localPath);
            }

            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Skips silently on an empty path, a missing file, a null callback or a null bitmap; the
     * declared IOException propagates to handleResult's catch.
     */
    public final void deliverBitmap(String filePath, final BitmapCallback callback) throws IOException {
        if (TextUtils.isEmpty(filePath))
            return;

        final File srcFile = new File(filePath);

        if (!srcFile.exists() || callback == null)
            return;

        final ImageOverlay overlay = ImageOverlay.fromFile(filePath).build();

        final Bitmap bitmap = BitmapLoader
                .load(xoneApp.get(), overlay.getSource(), 0, 0);

        if (bitmap != null) {
            callback.onBitmapLoaded(callbackTag, filePath, bitmap);
        }
    }

    /**
     * Gives the view a minimum size before the image arrives. Width is the display width minus 50
     * px, or widthSpec parsed against the display width minus 10 dp when that is 0 or more. Height
     * is heightSpec parsed against the display height minus the status bar. When that is negative,
     * height is displayWidth * 240 / width, e.g. 1080 * 240 / 540 = 480, and 0 when width is 0.
     */
    private void applySize() {
        final View view = getView();

        if (view == null)
            return;

        final Activity activity = getActivity();
        final int displayHeight = xoneApp.getAppResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(activity.getWindow());
        final int displayWidth = xoneApp.getAppResources().getDisplayMetrics().widthPixels;
        final int imgWidth = Utils.parseSizeWithPercent(widthSpec, (int) (displayWidth - Utils.dpToPxCtx(xoneApp.get(), 10f)));
        int width = displayWidth - 50;
        int height;

        if (imgWidth >= 0)
            width = imgWidth;


        int imgHeight = Utils.parseSizeWithPercent(heightSpec, displayHeight);

        if (imgHeight < 0) {
            height = width > 0 ? (displayWidth * 240) / width : 0;
        } else {
            height = imgHeight;
        }

        view.setMinimumHeight(height);
        view.setMinimumWidth(width);
    }

    /**
     * Rethrowing e sends background errors and display errors into one catch. That catch logs
     * through the view's XoneBaseActivity, or prints the stack trace when there is none.
     */
    public void handleResult(Exception e) {
        try {
            if (e != null)
                throw e;

            if (callback != null) // Deliver bitmap
                deliverBitmap(localPath, callback);

            View view = getView();

            // A MediaImageView swaps its progress for its image view. A LinearLayout's progress
            // bar is replaced by a new wrap-content ImageView. A plain ImageView is filled
            // directly, and any other view is left untouched.
            if (view instanceof MediaImageView) {
                MediaImageView mediaImageView = (MediaImageView) view;

                mediaImageView.hideProgress();

                ImageView imgView = mediaImageView.showImageView();

                showDrawable(imgView);
            } else if (view instanceof LinearLayout) {
                Context context = getContext();

                if (context == null)
                    return;

                ImageView imageView = new ImageView(context);

                LinearLayout lvImage = (LinearLayout) view;

                lvImage.removeAllViews();

                lvImage.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                showDrawable(imageView);
            } else if (view instanceof ImageView) {
                ImageView imgView = (ImageView) view;
                showDrawable(imgView);
            }

        } catch (Exception ex) {
            XoneBaseActivity theActivity = (XoneBaseActivity) getActivity();

            if (theActivity != null) {
                theActivity.logError(ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Walks the ContextWrapper chain from the view's context to the first Activity. If there is
     * none, it returns the innermost context; if the view is gone, it returns null.
     */
    private Context getContext() {
        View view = getView();

        if (view == null)
            return null;

        Context ctx = view.getContext();

        if (ctx instanceof Activity)
            return ctx;

        while (ctx instanceof ContextWrapper) {
            ctx = ((ContextWrapper) ctx).getBaseContext();

            if (ctx instanceof Activity)
                return ctx;
        }

        return ctx;
    }

    private View getView() {
        WeakReference<View> ref = this.viewRef;

        return ref == null ? null : ref.get();
    }

    private Activity getActivity() {
        return (Activity) getContext();
    }

    /**
     * Decodes localPath within the parsed width and height, with a height bound of 0 when
     * ignoreHeight is set, and fades the result in over 300 ms. Without a localPath, or after a
     * swallowed decode failure, the view gets a null drawable.
     */
    public final void showDrawable(ImageView imgView) {
        Drawable drawable = null;
        xoneApp app = xoneApp.get();
        int useThisMaxWidth = app.getScreenWidth();
        int useThisMaxHeight = app.getScreenHeight();

        int currHeight = Utils.parseSizeWithDefault(
                app,
                heightSpec,
                useThisMaxHeight,
                0,
                defaultHeight,
                -1);

        int currWidth = Utils.parseSizeWithDefault(
                app,
                widthSpec,
                useThisMaxWidth,
                0,
                defaultWidth,
                -1);

        if (!TextUtils.isEmpty(localPath)) {
            String appName = app.getAppName();
            String appPath = app.getAppPath();
            String imgPath = Utils.getIconPath(appName, appPath, localPath);

            try {
                int maxAttentedWidth = currWidth;
                int maxAttentedHeight = ignoreHeight ? 0 : currHeight;

                drawable = DrawableHelper.loadImageDrawable(
                        app,
                        appPath,
                        imgPath,
                        0,
                        maxAttentedWidth,
                        maxAttentedHeight,
                        this.imageMode);
            } catch (Exception e) {
                if (throwOnError)
                    throw Throwables.propagate(e);
            }

            // A null result with no exception also counts as a failure when throwOnError is set.
            if ((drawable == null) && (throwOnError))
                throw new NullPointerException("Cannot load image");
        }

        Animation alphaAnimation = new AlphaAnimation(0, 1);

        alphaAnimation.setDuration(300);
        imgView.setAnimation(alphaAnimation);
        imgView.setImageDrawable(drawable);
    }

    public Future runOnParallel() {
        return TaskRunner.runOnParallelExecutor(this);
    }

    @Override
    public Future postToUiThread(Runnable task) {
        return TaskRunner.postToUiThread(this, task);
    }

    @Override
    public void onPostExecute(Object result) {
        this.handleResult((Exception) result);
    }

    @Override
    public void onProgressUpdate(Object... progress) {
        TaskRunner.publishProgress(this, progress);
    }

    @Override
    public void onPreExecute() {
        // Sizes the view first, then shows a progress state; it does nothing for a view that is
        // gone or, for the progress step, when no context can be found.
        final View view = getView();

        if (view == null)
            return;

        applySize();

        final Context context = getContext();

        if (context == null)
            return;

        if (view instanceof MediaImageView) {
            MediaImageView mediaImageView = (MediaImageView) view;

            mediaImageView.hideImage();
            mediaImageView.showProgress();
        } else if (view instanceof LinearLayout) {
            LinearLayout lv = (LinearLayout) view;
            lv.removeAllViews();
            ProgressBar progressBar = new ProgressBar(ThemeUtils.createThemedContext(context));
            progressBar.setIndeterminate(true);
            lv.addView(progressBar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return TaskRunner.runOn(this, executor);
    }
}
