/*
 * Downloads one HTTP or HTTPS URL to a local file on a background thread. It can check the
 * response MIME type, unzip the result and show an ongoing notification with a progress bar. The
 * constructor builds the notification parts only when asked; call() does the transfer and, through
 * publishProgress and finishNotification, posts updateProgress and cancelNotification to the UI
 * thread. hasNotification guards every notification path, so a task built without a notification
 * downloads silently.
 */
package app.download;

import resources.Layouts;
import selector.SelectorStrings;
import com.pelvera.android.framework.ViewIds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.pelvera.android.utils.Utils;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.io.BufferedInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;


import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class DownloadFileTask implements AsyncJob {

    public final NotificationManagerCompat notificationManager;
    public final NotificationCompat.Builder notificationBuilder;
    public final RemoteViews remoteViews;
    public final String mimeType;
    public final String url;
    public final String destinationDir;
    public final boolean unzip;
    public final int notificationId;

    /**
     * Not final because call() replaces it with a guessed name or with the absolute path inside
     * destinationDir.
     */
    public String fileName;

    /**
     * The notification builder, RemoteViews and manager stay null unless withNotification is true,
     * which is what hasNotification later tests; an empty notificationText falls back to
     * "Downloading...".
     */
    @SuppressWarnings("resource")
    public DownloadFileTask(Context activity, String mimeType, String url, String fileName, String destinationDir, String notificationText, boolean unzip, boolean withNotification, int notificationId) {
        NotificationCompat.Builder notificationBuilder = null;
        RemoteViews remoteViews = null;

        this.mimeType = mimeType;
        this.url = url;
        this.fileName = fileName;
        this.destinationDir = destinationDir;
        this.unzip = unzip;
        this.notificationId = notificationId;
        // Set before createNotificationChannel runs on the next lines, because that method reads
        // this field and does nothing while it is null.
        this.notificationManager = withNotification ? NotificationManagerCompat.from(activity) : null;

        if (withNotification) {
            createNotificationChannel(activity);

            // This channel id must match the one createNotificationChannel registers, or on
            // Android O and later the notification has no channel to post to.
            notificationBuilder = new NotificationCompat.Builder(activity, "DownloadNotificationChannel2");
            notificationBuilder.setContentTitle("");
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

            if (TextUtils.isEmpty(notificationText)) {
                notificationText = "Downloading...";
            }

            remoteViews = new RemoteViews(activity.getPackageName(), Layouts.downloadNotification);
            remoteViews.setTextViewText(ViewIds.downloadText, notificationText);

            notificationBuilder.setOngoing(true);
            notificationBuilder.setContent(remoteViews);

            // The maximum is 100, so progress values are percentages; the bar starts at 0 and
            // determinate.
            remoteViews.setProgressBar(ViewIds.downloadProgress, 100, 0, false);
        }

        this.notificationBuilder = notificationBuilder;
        this.remoteViews = remoteViews;
    }

    /**
     * Runs only on API 26 or later and only when a manager exists; an existing channel with this
     * id is reused, so its low importance is set only when it is first created.
     */
    public void createNotificationChannel(Context activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("DownloadNotificationChannel2");

            if (notificationChannel == null) {
                NoOp.doNothing();
                notificationChannel = new NotificationChannel("DownloadNotificationChannel2",
                                                            activity.getString(SelectorStrings.downloadChannelName),
                                                            NotificationManager.IMPORTANCE_LOW);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Every failure is caught and printed inside this method, including a bad scheme, a non-200
     * status or a MIME mismatch, and the method always returns null.
     */
    @Override
    public Void call() {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection httpURLConnection = null;
        File partialFile = null;

        Thread.currentThread().setName("DownloadFileTask");

        try {
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                throw new IllegalArgumentException("Invalid URL");

            Utils.logLine("AcmeRuntime", "Downloading file " + url);

            URL urlObj = new URL(url);
            httpURLConnection = (HttpURLConnection) urlObj.openConnection();

            // For error statuses HttpURLConnection throws from getInputStream before the code
            // check; the check below then rejects other non-200 codes such as 204 or 206.
            inputStream = httpURLConnection.getInputStream();
            int responseCode = httpURLConnection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("File download failed, http status code: " + responseCode);

            if (!TextUtils.isEmpty(mimeType)) {
                String responseMimeType = httpURLConnection.getContentType();
                if (TextUtils.isEmpty(responseMimeType))
                    throw new IOException("File download failed, response mime type is null");

                // The comparison is exact, so a header with parameters such as "text/plain;
                // charset=utf-8" does not match "text/plain".
                if (!TextUtils.equals(mimeType, responseMimeType))
                    throw new IOException("File download failed, response mime type is not an accepted one");
            }

            // getContentLength returns -1 when the length is unknown, which makes the progress
            // indeterminate.
            int totalSize = httpURLConnection.getContentLength();
            boolean indeterminate = (totalSize == -1);

            publishProgress(0, indeterminate);

            // With no name given, one is guessed from the Content-Disposition header, the URL and
            // the MIME type implied by the URL's extension.
            if (TextUtils.isEmpty(fileName)) {
                String contentDisposition = httpURLConnection.getHeaderField("Content-Disposition");
                String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                fileName = URLUtil.guessFileName(url, contentDisposition, contentType);
            }

            // With a directory, fileName becomes the absolute path inside it; without one,
            // fileName is used as a path on its own.
            if (!TextUtils.isEmpty(destinationDir)) {
                if (TextUtils.isEmpty(fileName))
                    throw new IllegalArgumentException("Empty destination file");

                File destinationFile = new File(destinationDir, fileName);
                fileName = destinationFile.getAbsolutePath();
            }

            if (fileName == null)
                fileName = Utils.randomLetters(8);

            // Missing parent folders are created, and an existing file is reused, which
            // FileOutputStream then truncates.
            File destinationFile = new File(fileName);
            File destinationFolder = destinationFile.getParentFile();
            if (destinationFolder != null && !destinationFolder.exists()) {
                if (!destinationFolder.mkdirs())
                    throw new IOException("Cannot create parent folder " + destinationFolder.getAbsolutePath());
            }

            if (!destinationFile.exists() && !destinationFile.createNewFile())
                throw new IOException("Cannot create destination dile " + destinationFile.getAbsolutePath());

            // Until the flush the file is incomplete, so the catch block deletes it on failure;
            // once partialFile is cleared, later failures such as unzipping keep the downloaded
            // file.
            partialFile = destinationFile;
            fileOutputStream = new FileOutputStream(destinationFile);
            bufferedInputStream = new BufferedInputStream(inputStream);

            int bytesRead;
            byte[] buffer = new byte[8192];
            int count = 0;
            int progress = 0;
            // Example: 1,000,000 bytes gives a chunk of 10,000, so after 25,000 bytes the inner
            // loop publishes 1 and then 2. An unknown length (-1) or a size under 100 bytes gives
            // 0 here, and then no per-chunk updates are sent.
            int chunkSize = totalSize / 100; // 1% of total file size
            while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                count += bytesRead;
                fileOutputStream.write(buffer, 0, bytesRead);

                if (chunkSize != 0) {
                    int reached = count / chunkSize;
                    // Steps one percent at a time, so a single read that crosses several
                    // boundaries still publishes each value in order.
                    while (progress < reached) {
                        progress++;
                        publishProgress(progress, false);
                    }
                }
            }

            fileOutputStream.flush();
            partialFile = null;

            if (!indeterminate)
                publishProgress(progress, false);

            Utils.logLine("AcmeRuntime", "Download OK!");

            // Unzips only when requested and when the file is a ZIP archive; otherwise it only
            // logs.
            if (unzip) {
                if (Utils.isZipArchive(destinationFile)) {
                    Utils.logLine("AcmeRuntime", "Unzipping file...");
                    Utils.unzipFile(destinationFile);
                    Utils.logLine("AcmeRuntime", "Unzip OK!");
                } else
                    Utils.logLine("AcmeRuntime", "Downloaded file is not zipped.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (partialFile != null)
                partialFile.delete();
        } finally {
            // Runs after both success and failure: releases the connection, closes the streams and
            // removes the notification.
            Utils.disconnectQuietly(httpURLConnection);
            Utils.closeAll(fileOutputStream, inputStream, bufferedInputStream);
            finishNotification();
        }

        /* Nothing to return */
        return null;
    }

    /**
     * Touches the notification objects, so it is reached only through publishProgress, which
     * checks hasNotification and posts to the UI thread.
     */
    public void updateProgress(int progress, boolean indeterminate) {
        remoteViews.setProgressBar(ViewIds.downloadProgress, 100, progress, indeterminate);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public void cancelNotification() {
        notificationManager.cancel(notificationId);
    }

    public Future execute() {
        return TaskRunner.runOnParallelExecutor(this);
    }

    public boolean hasNotification() {
        if (remoteViews == null || notificationManager == null || notificationBuilder == null)
            return false;

        return true;
    }

    public void finishNotification() {
        if (!hasNotification())
            return;

        // Cancellation takes the same UI-thread path as the progress updates.
        postToUiThread(this::cancelNotification);
    }

    // AsyncJob implementation
    @Override
    public Future postToUiThread(Runnable job) {
        return TaskRunner.postToUiThread(this, job);
    }

    @Override
    public Future runExecutor(ExecutorService executorService) {
        return TaskRunner.runOn(this, executorService);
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
    public void onPostExecute(Object result) {
        TaskRunner.publishResult(this, result);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object[] result) {
        TaskRunner.publishProgress(this, result);
    }
    // AsyncJob implementation

    public void publishProgress(int progress, boolean indeterminate) {
        if (!hasNotification())
            return;

        postToUiThread(() -> this.updateProgress(progress, indeterminate));
    }

}
