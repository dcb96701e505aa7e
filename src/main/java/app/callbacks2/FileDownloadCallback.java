/*
 * Turns a file download's HTTP callbacks into script callbacks and lets a caller block until the
 * download has been handled. Progress is reported as whole percentages that only move upward.
 * handleResponse deletes the file and reports failure on a transport error, a missing or non-2xx
 * status, or a Content-Type that differs from the expected one. Otherwise it strips a ".partial"
 * suffix, optionally passes the file through Utils.unzipFile, and calls the success callback with
 * the absolute path. The ConditionVariable is opened in every outcome, so await returns once
 * handling ends.
 */
package app.callbacks2;

import http.HttpErrorResponse;
import http.ResponseHandler;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;

import app.core.AppContext;
import app.core.ErrorReporter;
import app.error.HttpStatusText;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;

import java.io.File;

public final class FileDownloadCallback implements ResponseHandler {

    public final Context appContext;
    public final String expectedMimeType;
    public final Object successCallback;
    public final Object progressCallback;
    public final Object errorCallback;
    public final boolean deleteOnFinish;
    /**
     * Starts closed and is opened once by handleResponse; nothing closes it again, so any later
     * await returns immediately.
     */
    public final ConditionVariable done;

    public FileDownloadCallback(final Context context, final String expectedMimeType, final Object successCallback, final Object progressCallback, final Object errorCallback, final boolean deleteOnFinish) {
        this.appContext = context.getApplicationContext();
        this.expectedMimeType = expectedMimeType;
        this.successCallback = successCallback;
        this.progressCallback = progressCallback;
        this.errorCallback = errorCallback;
        this.deleteOnFinish = deleteOnFinish;

        this.done = new ConditionVariable();
    }

    /**
     * Progress-only variant: with no success or error callback and no post-processing, callers
     * learn that handling finished only through await.
     */
    public FileDownloadCallback(final Context context, final String expectedMimeType, final Object progressCallback) {
        this.appContext = context.getApplicationContext();
        this.expectedMimeType = expectedMimeType;
        this.successCallback = null;
        this.progressCallback = progressCallback;
        this.errorCallback = null;
        this.deleteOnFinish = false;

        this.done = new ConditionVariable();
    }

    public static void log(final CharSequence message) {
        Utils.logMessage("XOneAndroidFramework", message);
    }

    private void notifyError(final Throwable error) {
        if (error == null) {
            return;
        }

        // Errors go to the host's fragment manager only when it implements ErrorReporter;
        // otherwise the stack trace is printed.
        final AppContext host = (AppContext) appContext.getApplicationContext();
        final androidx.fragment.app.FragmentActivity fm = host.getFragmentManager();
        if (fm instanceof ErrorReporter) {
            ((ErrorReporter) fm).logError(error);

            return;
        }

        error.printStackTrace();
    }

    private void invokeScript(final Object callback, final Object... args) {
        if (callback == null) {
            return;
        }
        XOneJavascript.invokeOnObject(callback, args);
    }

    @Override
    public void onResponse(HttpErrorResponse response) {
        ResponseHandler.super.onResponse(response);
    }

    @Override
    public void onComplete(final Exception error, final HttpErrorResponse response, final Object object) {
        handleResponse(error, response, (File) object);
    }

    /**
     * Last percentage sent, starting at 0, so the first report happens only once progress rises
     * above 0%.
     */
    public int lastProgress;

    @Override
    public void onProgress(HttpErrorResponse response, long bytesCompleted, long bytesTotal) {
        if (progressCallback != null) {
            // Computed in double: 512 of 2048 bytes gives 25.0, which is above a lastProgress of
            // 0, so 25 is stored and reported.
            final double progress = 100.0d * ((double) bytesCompleted / bytesTotal);
            if (progress > lastProgress) {
                lastProgress = (int) progress;
                reportProgress(lastProgress);
            }
        }
    }

    /**
     * Blocks the caller until handleResponse has finished, whatever the outcome.
     */
    public void await() {
        this.done.block();
    }

    public final void reportFailure(final int statusCode, final String text) {
        if (errorCallback == null) {
            return;
        }

        try {
            invokeScript(errorCallback, statusCode, text);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    public final void reportProgress(final int progress) {
        if (progressCallback == null) {
            return;
        }

        try {
            invokeScript(progressCallback, progress);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    public final void finishSuccess(File file) {
        try {
            // When set, the file goes through Utils.unzipFile. A failure reports -1 to the error
            // callback and skips the success callback.
            if (deleteOnFinish) {
                Utils.unzipFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure(-1, Utils.describeException(e));
            return;
        }

        if (successCallback == null) {
            return;
        }

        try {
            invokeScript(successCallback, file.getAbsolutePath());
        } catch (Exception e) {
            notifyError(e);
        }
    }

    public void handleResponse(final Exception error, final HttpErrorResponse response, File file) {
        try {
            // Transport failure: any partly written file is removed, and the error callback gets
            // code 0 with a description of the exception.
            if (error != null) {
                error.printStackTrace();

                if (file != null) {
                    if (file.exists()) {
                        if (!file.delete()) {
                            log("Cannot delete file " + file.getAbsolutePath() + "!");
                        }
                    }
                }

                reportFailure(0, Utils.describeException(error));

                return;
            }

            final int statusCode;
            if (response != null) {
                statusCode = response.getStatusCode();
            } else {
                // A null response is treated as status -1, which fails the 2xx check below, so
                // code after that check can rely on response being non-null.
                statusCode = -1;
            }

            if (statusCode < 200 || statusCode > 299) {
                log("Error, HTTP status code " + statusCode);

                if (file != null && file.exists()) {
                    if (!file.delete()) {
                        log("Cannot delete file " + file.getAbsolutePath() + "!");
                    }
                }

                reportFailure(statusCode, HttpStatusText.describe(statusCode));

                return;
            }

            if (file != null) {
                String filePath = file.getAbsolutePath();
                // For example "/data/x/app.zip.partial" is renamed to "/data/x/app.zip"; a failed
                // rename reports -1 and keeps the partial file.
                if (filePath.endsWith(".partial")) {
                    final File newFile = new File(filePath.substring(
                            0, filePath.lastIndexOf(".partial")));

                    if (!file.renameTo(newFile)) {
                        reportFailure(-1, "Cannot rename partially downloaded file " +
                                file.getAbsolutePath() + " to " + newFile.getAbsolutePath());
                        return;
                    }

                    file = newFile;
                }
            }

            // With no expected type, the mime check is skipped entirely.
            if (TextUtils.isEmpty(expectedMimeType)) {
                finishSuccess(file);

                return;
            }

            // check mime type
            final String mimeType = response.getHeaders().getHeader("Content-Type");

            // A missing header is logged but still counts as success.
            if (TextUtils.isEmpty(mimeType)) {
                log("Error, server didn't return Content-Type header in the response, skipping mime type check");

                finishSuccess(file);

                return;
            }

            // Exact, case-sensitive comparison of the whole header, so a value with parameters
            // such as "text/plain; charset=utf-8" does not match "text/plain".
            if (mimeType.compareTo(expectedMimeType) != 0) {
                log("Mime type doesn't match the accepted one, deleting file");

                if (file != null) {
                    if (file.exists()) {
                        if (!file.delete()) {
                            log("Error, cannot delete file " + file.getAbsolutePath());
                        }
                    }
                }

                reportFailure(-1, "Mime type " + mimeType + " doesn't match the accepted one " + expectedMimeType);

                return;
            }

            finishSuccess(file);
        } finally {
            // Runs even if something above throws, so await is released after handleResponse in
            // every case.
            this.done.open();
        }
    }
}
