package download;

import com.pelvera.android.utils.Utils;

import java.io.File;

import http.HttpErrorResponse;
import http.ResponseHandler;

/**
 * Follows one download of the HTTP client: the bytes received out of the length the server gave,
 * and how it ended. finish writes the outcome to the log.
 */
public class ProgressListener implements ResponseHandler<File> {
    public volatile long done;
    public volatile long total = -1;
    public volatile Exception error;
    public volatile File result;

    @Override
    public void onProgress(HttpErrorResponse response, long done, long total) {
        this.done = done;
        this.total = total;
    }

    @Override
    public void onComplete(Exception error, HttpErrorResponse response, File result) {
        this.error = error;
        this.result = result;
    }

    public void finish() {
        if (error != null) {
            Utils.logLine("XOneAndroidFramework", "Download failed after " + done + " bytes: " + error);
        } else {
            Utils.logLine("XOneAndroidFramework", "Downloaded " + done + (total > 0 ? " of " + total : "") + " bytes"
                    + (result == null ? "" : " to " + result.getAbsolutePath()));
        }
    }
}
