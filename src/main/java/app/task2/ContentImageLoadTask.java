/*
 * Loads a background image for a content frame page off the UI thread and sets it as the page
 * background. The constructor copies the image URL and size strings from a FrameStyle and holds
 * the context and page only through weak references, so each step checks for a cleared reference.
 * onPreExecute sizes the page on the UI thread. call then works out a local file path, downloads
 * the image when that file is missing or empty, and decodes it into the shared drawable field.
 * onPostExecute hands call's returned exception to onResult, which either logs it or applies the
 * drawable.
 */
package app.task2;

import app.style.FrameStyle;

import app.task3.AsyncJob;
import app.task3.TaskRunner;
import app.util.StringUtils;
import app.core.ActivityHost2;
import app.core.AppContext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class ContentImageLoadTask implements AsyncJob {
    /**
     * Weak so a queued or running task does not keep the context alive; getContext returns null
     * once it has been collected.
     */
    public final WeakReference contextRef;
    public final WeakReference pageRef;
    public final String url;
    public final String height;
    public final String width;
    public final String subPath;
    public final boolean noCrop;
    /**
     * Written by call on the worker thread and read by loadImage; call assigns it only when the
     * URL protocol starts with "http".
     */
    public String filePath;
    /**
     * Set by loadImage on the worker thread and read by onResult on the UI thread; while it is
     * null, onResult leaves the page untouched.
     */
    public Drawable drawable;

    public ContentImageLoadTask(Context context, ContentFramePage contentFramePage, FrameStyle style, boolean noCrop, String subpath) {
        this.contextRef = new WeakReference(context);
        this.pageRef = new WeakReference(contentFramePage);
        this.noCrop = noCrop;
        this.subPath = subpath;

        // call parses this with new URL, so a value without a protocol raises
        // MalformedURLException there, which becomes the task's returned exception.
        this.url = style.imageBk;
        this.width = style.width;
        this.height = style.height;
    }

    private Context getContext() {
        return (Context) contextRef.get();
    }

    public final ContentFramePage getPage() {
        return ((ContentFramePage) pageRef.get());
    }

    @Override
    public void onPreExecute() {
        Context context = getContext();
        // A collected context means the page can no longer be sized, so setup is skipped silently.
        if (context == null) {
            return;
        }

        try {
            // Runs before the background work so the page already has its minimum size while the
            // image is still loading.
            resizeView();

            new ProgressBar(context).setIndeterminate(true);
        } catch (Exception ex) {
            // An activity context gets the error through its own logger; any other context only
            // prints the stack trace.
            if (context instanceof XoneBaseActivity) {
                ((XoneBaseActivity) context).logError(ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("ContentBackgroundLoadTask");
        final AppContext app = xoneApp.getInstance();

        final IXoneApp appData = xoneApp.getAppData();
        // Without app data the task ends with no exception and no drawable, so onResult leaves the
        // background unchanged.
        if (appData == null) {
            return null;
        }

        try {
            final URL urlObject = new URL(url);
            // The prefix test accepts both http and https.
            if (urlObject.getProtocol().startsWith("http")) {
                final StringBuilder buffer = new StringBuilder();
                // Example: subPath "img" and a URL file part "/a/b.png?x=1" build
                // "/img/a/b.png?x=1". getFile keeps the query.
                if (!TextUtils.isEmpty(subPath)) {
                    buffer.append("/")
                            .append(subPath);
                }

                String tmpUri = buffer.append(urlObject.getFile())
                        .toString();

                tmpUri = StringUtils.trimSeparator(tmpUri, "/");

                final String appPath = Utils.resolveFilesPath(app.getVersionName(), app.getLanguage(), tmpUri, false);

                // An empty resolved path is reported as an exception rather than used as a file
                // name.
                if (TextUtils.isEmpty(appPath)) {
                    throw new IllegalArgumentException("Cannot obtain image path");
                }
                filePath = resolveFilePath(appPath);

                File imageFile = new File(filePath);
                // A missing file is downloaded and decoded immediately, so the shared checks below
                // are skipped.
                if (!imageFile.exists()) {
                    Utils.downloadFromUrl(urlObject, filePath);

                    loadImage();
                    return null;
                }

                // A zero-length file is treated as a failed earlier download. It is deleted and
                // fetched again, and a failed delete aborts with an IOException.
                if (imageFile.length() == 0) {
                    if (!imageFile.delete()) {
                        throw new IOException("Error, cannot delete temporary file " + imageFile.getAbsolutePath());
                    }

                    Utils.downloadFromUrl(urlObject, filePath);

                    loadImage();
                    return null;
                }
            }

            // Reached for non-http URLs, and for http URLs whose cached file already has content.
            if (!TextUtils.isEmpty(filePath)) {
                final File file = new File(filePath);
                if (!file.exists()) {
                    // For a missing local file, the source is the app-wide download URL rather
                    // than the task's own URL.
                    final String downloadUrl = appData.getDownloadFileURL();

                    if (TextUtils.isEmpty(downloadUrl)) {
                        throw new IllegalArgumentException("No download URL defined for file " + file.getAbsolutePath());
                    }

                    Utils.downloadFileFromString(downloadUrl, filePath);
                    loadImage();
                    return null;
                }
                loadImage();
            } else {
                throw new IllegalArgumentException("Empty image path");
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    /**
     * Decodes filePath at a width from the width string, parsed against the display width minus
     * 10dp; a negative parse result falls back to that full usable width. The height passed is 0.
     */
    public final void loadImage() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        final xoneApp app = xoneApp.getInstance();
        final int displayWidth = (int) (context
                .getResources().getDisplayMetrics().widthPixels -
                Utils.dpToPxCtx(context, 10));

        int viewWidth = Utils.parseSizeWithPercent(width, displayWidth);
        viewWidth = viewWidth < 0 ? displayWidth : viewWidth;

        // With noCrop, 0 is passed instead of the placeholder resource id.
        drawable = app.loadIcon(context, filePath, noCrop ? 0 : Drawables.PLACEHOLDER, viewWidth, 0);
    }

    @Override
    public void onPostExecute(Object o) {
        // call returns either null or the caught exception, so the cast holds for every result
        // call produces.
        onResult((Exception) o);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        TaskRunner.publishProgress(this, values);
    }

    /**
     * Null page or null drawable makes this a no-op.
     */
    public static void setPageBackground(ContentFramePage contentFramePage,
                                         Drawable drawable) {
        if (contentFramePage == null || drawable == null) {
            return;
        }
        contentFramePage.setBackground(drawable);
    }

    /**
     * Runs on the UI thread. Errors are logged and leave the background as it was; success applies
     * the drawable only when both the page and the drawable still exist.
     */
    public void onResult(Exception ex) {
        if (ex != null) {
            final Context context = getContext();
            if (context instanceof ActivityHost2) {
                ((ActivityHost2) context).logError(ex);
            } else {
                ex.printStackTrace();
            }
        } else {
            final ContentFramePage contentFramePage = getPage();
            if (contentFramePage != null && drawable != null) {
                contentFramePage.setBackground(drawable);
            }
        }
    }

    /**
     * Same sizing rules as ViewImageLoadTask.resizeView, using the context's resources.
     */
    private void resizeView() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final View view = getPage();
        if (view != null) {
            // The height budget excludes the status bar. This cast requires the context to be a
            // XoneBaseActivity.
            final int displayHeight = context.getResources().getDisplayMetrics().heightPixels -
                    Utils.getStatusBarHeight(((XoneBaseActivity) context).getWindow());
            final int displayWidth = context.getResources().getDisplayMetrics().widthPixels;

            final int actualViewWidth = (int) (displayWidth - Utils.dpToPxCtx(context, 10));

            int viewWidth = Utils
                    .parseSizeWithPercent(width, actualViewWidth);
            viewWidth = (viewWidth >= 0 ?
                    viewWidth
                    : displayWidth - 50);

            int viewHeight = Utils.parseSizeWithPercent(height, displayHeight);
            viewHeight = (viewHeight >= 0 ? viewHeight : viewWidth > 0 ? displayWidth * 240 / viewWidth : 0);

            view.setMinimumHeight(viewHeight);
            view.setMinimumWidth(viewWidth);
        }
    }

    /**
     * A file URL whose getFile equals getPath has no query, so the path is kept as is. Otherwise
     * the query is folded into the file name.
     */
    private String resolveFilePath(String path) throws MalformedURLException {
        final URL fileUrl = new File(path).toURL();
        if (TextUtils.equals(fileUrl.getFile(), fileUrl.getPath())) {
            return path;
        }
        return cleanImagePath(fileUrl);
    }

    /**
     * Example: path "/files/Pic?ID=7" gives path "/files/pic" and query "id=7", then
     * "/files/id=7_pic" before special characters are encoded. A path ending in a known extension
     * is returned lowercased.
     */
    private String cleanImagePath(URL urlObject) {
        final String uriPath = urlObject.getPath().toLowerCase();
        final String[] extensions = {".jpg", ".png", ".gif", ".bmp"};

        for (String ext : extensions) {
            if (uriPath.endsWith(ext)) {
                return uriPath;
            }
        }
        
        final String uriQuery = urlObject.getQuery().toLowerCase();
        final File primaryFile = new File(uriPath);
        final File alternativeFile = new File(primaryFile.getParentFile(), uriQuery + "_" + primaryFile.getName());
        return Utils.encodeSpecialChars(alternativeFile.getAbsolutePath());
    }

    /**
     * Each scheduling variant delegates to TaskRunner, which owns the ordering of onPreExecute,
     * call and onPostExecute.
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
