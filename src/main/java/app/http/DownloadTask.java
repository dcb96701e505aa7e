/*
 * Downloads a URL to a file with a GET request and turns the asynchronous HttpClient download into
 * a blocking call. call() starts the download into a randomly named temporary file, then polls the
 * finished flag that onFinished sets, for at most 200 sleeps of 100 ms. onFinished copies the
 * temporary file onto the target only on success and records failures in the status counter passed
 * in by the caller. onProgress forwards whole-number percentages to an optional script callback.
 */
package app.http;

import http.HttpMethod;
import http.HttpClient;
import http.HttpRequest;

import http.ResponseHandler;
import http.HttpErrorResponse;

import android.net.Uri;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;

import app.util.StringUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("all")
public final class DownloadTask implements Callable<Boolean>, ResponseHandler {
    public final Uri url;
    public final File target;
    public final File tempFile;
    /**
     * Set only in onFinished's finally block and polled by call() on another thread, hence atomic.
     */
    public final AtomicBoolean finished;
    public final Object progressCallback;
    /**
     * Shared with the caller and written by both the callbacks and call(): 1 on an exception, 2
     * for a 425 response or a false x-changed header, 3 when the wait runs out; a successful copy
     * leaves it untouched.
     */
    public final AtomicInteger status;
    public int lastPercent = 0;

    public DownloadTask(String url, File target, AtomicInteger status, Object progressCallback) {
        this.url = Uri.parse(url);
        this.target = target;
        this.status = status;
        this.progressCallback = progressCallback;
        this.finished = new AtomicBoolean(false);
        File tempDir = this.target.getParentFile();
        // 130 random bits printed in hex give a temp name beside the target, so concurrent
        // downloads of the same target are very unlikely to collide; a target with no parent
        // directory gets its temp file relative to the working directory.
        String str = new BigInteger(130, new SecureRandom()).toString(16);
        this.tempFile = new File(tempDir, "tmp$$" + str + "$$" + this.target.getName());
    }

    @Override
    public Boolean call() throws InterruptedException {
        final HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .method(HttpMethod.Get)
                .uri(this.url)
                .timeout(15000)
                .build();

        HttpClient.getInstance().download(request,
                this.tempFile,
                this);

        // Wait up to 200 * 100 ms for the download to finish
        int i;
        for (i = 0; i < 200; i++) {
            if (!finished.get()) {
                Thread.sleep(100);
            } else {
                break;
            }
        }

        // i reaches 200 only if the loop never broke, meaning onFinished had not run in time; the
        // temp file is removed, status becomes 3, and call() then normally returns false.
        if (i == 200) {
            try {
                if (tempFile.exists()) {
                    final boolean res = tempFile.delete();
                    if (!res) {
                        Utils.logLine("XOneAndroidFramework", "Cannot delete temp file " + tempFile.getAbsolutePath());
                    }
                }
                status.set(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return finished.get();
    }

    public void onFinished(Exception ex, HttpErrorResponse response, File file) {
        try {
            if (null != ex) {
                ex.printStackTrace();
                status.set(1);
            } else if (null != response &&
                    (response.getStatusCode() == 425 ||
                            !StringUtils.parseBoolean(response.getHeaders().get("x-changed"), true))) {
                status.set(2);
            } else {
                // Reached only without an exception, and when the response is absent or is neither
                // a 425 nor carries an x-changed header parsed as false, with true as the parse
                // fallback.
                Utils.copyFile(tempFile, target);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status.set(1);
        } finally {
            // Runs on every outcome, so the temp file is removed and finished is set last, and
            // call() stops waiting only after any copy is done.
            Utils.deleteFileQuiet(tempFile);
            this.finished.set(true);
        }
    }

    @Override
    public void onComplete(Exception ex, HttpErrorResponse response, Object callbackArg) {
        onFinished(ex, response, (File)callbackArg);
    }

    @Override
    public void onProgress(HttpErrorResponse response, long written, long total) {
        if (null != this.progressCallback) {
            // For example, 512 of 2048 bytes gives 25.0, which beats lastPercent 0 and reports 25;
            // a later 25.0 is not greater and is skipped.
            final double progress = ((double)written / total) * 100;
            if (progress > this.lastPercent) {
                this.lastPercent = (int) progress;
                try {
                    XOneJavascript.invokeOnObject(this.progressCallback, this.lastPercent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResponse(HttpErrorResponse httpErrorResponse) {
        ResponseHandler.super.onResponse(httpErrorResponse);
    }
}
