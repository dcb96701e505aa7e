/*
 * Stores a photo or video captured for a data object property. The captured file is resized,
 * compressed or copied into the app media file of the same name, and then the source is deleted.
 * The result is assigned to the property and rebound: the file name, or Base64 content when the
 * property's embed attribute is true. The activity is held weakly and re-fetched at each step, and
 * getActivity treats a collected or closing activity as absent. Page state, page info and the
 * script's pending result and object are captured at construction. onSuccess runs that pending
 * callback with the stored path and then reselects the property.
 */
package app.callbacks3;

import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.callbacks2.JavascriptTask;
import app.core.ActivityHost2;
import app.error.ImageUtils;
import app.field.uri.FieldUriUtils;
import app.task3.CallbackJob;
import app.task3.TaskEvents;
import app.util.Base64Codec;
import app.util.StringUtils;
import app.util.ValueConverter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;

public final class PhotoUpdateTask implements CallbackJob.Callback {

    /**
     * Held weakly so this task does not keep a finished activity alive; read only through
     * getActivity.
     */
    public final WeakReference activityRef;
    public final IXoneObject dataObject;
    public final String propName;
    public final File file;
    public final boolean video;
    public final Object pageState;
    public final IXoneObject pageInfo;
    public final Object onSuccess;
    public final IXoneObject selfObject;


    public PhotoUpdateTask(
            XoneBaseActivity activity,
            IXoneObject dataObject,
            String propName,
            File file,
            boolean video
    ) {

        this.activityRef = new WeakReference(activity);
        this.dataObject = dataObject;
        this.propName = propName;
        this.file = file;
        this.video = video;
        // Snapshotted now so the page can be restored after the property is rebound in
        // updatePhotoProperty or updateVideoProperty.
        this.pageState = activity.getPageState();
        this.pageInfo = activity.getPageInfo();
        // A script's capture (StartCamera) gets its onSuccess (set as the pending result) called
        // with the stored file's path
        this.onSuccess = activity.pendingResult;
        this.selfObject = activity.pendingObject;

    }

    private XoneBaseActivity getActivity() {

        XoneBaseActivity activity = (XoneBaseActivity) activityRef.get();
        if (activity == null) return null;
        if (activity.isClosing()) return null;

        return activity;

    }

    @Override
    public void onError(Exception error) {

        XoneBaseActivity activity = getActivity();
        if (activity == null) {
            error.printStackTrace();
            return;
        }

        activity.logError(error);

    }

    @Override
    public void onStart() {
        TaskEvents.start(this);
    }

    @Override
    public void onSuccess() {

        // The script callback gets the media file path for the captured file's name. It runs
        // whether or not the activity still exists and whether or not propName is set.
        if (onSuccess != null)
            new JavascriptTask(xoneApp.getApp(), selfObject, false, onSuccess, xoneApp.getApp().getMediaFile(file.getName()).getAbsolutePath()).runSeriallyAsyncTask();
        ActivityHost2 actHost = getActivity();
        if (actHost == null) return;
        // With no property name there is nothing to select.
        if (TextUtils.isEmpty(propName)) return;
        actHost.setSelectedItems(Utils.toHashSet(propName));

    }

    @Override
    public void doInBackground() throws IOException, InterruptedException, ParseException {

        // File.length returns 0 for a missing file too, so an empty or absent capture is rejected
        // before any processing.
        if (file.length() <= 0) {
            throw new IOException(
                    "Error, photo returned by camera app has a file size of 0 bytes"
            );
        }

        if (video) {
            updateVideoProperty();
        } else {
            updatePhotoProperty();
        }

    }

    public final void updatePhotoProperty() throws IOException, InterruptedException, ParseException {

        // Width and height of -1 mean no bound, and maxSize 0 means no limit. Quality defaults to
        // 90, and each attribute read below falls back to these defaults.
        long maxSize;
        int width = -1;
        int height = -1;
        int quality = 90;

        XoneBaseActivity activityHost;
        if (!TextUtils.isEmpty(propName)) {
            maxSize = ValueConverter.toLongOr(
                    dataObject.FieldPropertyValue(propName, "file-maxsize"), 0L
            );
            width = ValueConverter.toIntOr(
                    dataObject.FieldPropertyValue(propName, "file-maxwidth"), -1
            );
            height = ValueConverter.toIntOr(
                    dataObject.FieldPropertyValue(propName, "file-maxheight"), -1
            );
            quality = ValueConverter.toIntOr(
                    dataObject.FieldPropertyValue(propName, "file-quality"), 90
            );

        } else {

            // Without a property name the limits come from four activity getters in the order
            // maxSize, width, height, quality. If the activity is gone they stay 0, -1, -1, 90.
            maxSize = 0L;
            activityHost = getActivity();
            if (activityHost != null) {
                maxSize = activityHost.getSelectedPage();
                width = activityHost.getLastPosition();
                height = activityHost.getLastColumn();
                quality = activityHost.getLastRow();
            }

        }

        final File destFile = xoneApp
                .getApp().getMediaFile(file.getName());

        // A dimension limit wins over maxSize, which is used only when neither width nor height is
        // positive. For example, width 800 and height -1 resizes by width, and height becomes the
        // returned value.
        if (width > 0 || height > 0) {
            if (width > 0 && height > 0) {
                ImageUtils.resizeFileToBounds(
                        file,
                        destFile,
                        width,
                        height,
                        quality
                );
            } else if (width > 0) {
                // Resizing by width yields the resulting height
                height = ImageUtils
                        .resizeFileByWidth(
                                file, destFile, width, quality
                        );
            } else {
                // Resizing by height yields the resulting width
                width = ImageUtils
                        .resizeFileByHeight(
                                file, destFile, height, quality
                        );
            }
        } else {

            if (maxSize > 0L) {
                ImageUtils.compressFileToSize(
                        file, destFile, maxSize
                );

            } else {
                Utils.copyFile(file, destFile);
            }
        }

        // Both are positive here only if one of the resize branches ran. In that case the EXIF
        // size tags are set from width and height; otherwise the metadata is copied as is.
        if (width > 0 && height > 0) {
            ImageDrawing.copyExifMetadataWithNewSizeTags(file, destFile, width, height);
        } else {
            ImageDrawing.copyExifMetadata(file, destFile);
        }

        // The source is deleted only after destFile is written. Failure to delete fails the task
        // even though destFile already exists.
        if (!file.delete()) {
            throw new IOException("updatePhotoProperty(): Cannot delete " + file.getAbsolutePath());
        }

        activityHost = getActivity();
        if (!TextUtils.isEmpty(propName)) {

            String fileUri = destFile.getName();
            if (StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "embed"), false)) {
                fileUri = Base64Codec.encodeFile(destFile);
            }

            // If the activity has gone, the stored file is neither assigned nor bound, and page
            // state is not restored.
            if (activityHost == null) return;

            FieldUriUtils.assignFieldValues(
                    activityHost.getApplicationContext(),
                    dataObject,
                    propName,
                    new String[]{fileUri}
            );

            activityHost.bindObject(dataObject, propName);

        }

        // Restoration also runs when propName is empty, provided an activity and a page-state
        // snapshot exist.
        if (activityHost != null && pageState != null) {
            activityHost.restorePageState(pageState, pageInfo, String.valueOf(activityHost.getCurrentPage()));
        }

    }

    public final void updateVideoProperty()
            throws IOException, InterruptedException, ParseException {

        long maxSize;

        if (!TextUtils.isEmpty(propName)) {
            maxSize = ValueConverter.toLongOr(
                    dataObject.FieldPropertyValue(propName, "file-maxsize"), 0L
            );
        } else {
            maxSize = 0L;
            XoneBaseActivity activityHost = getActivity();
            if (activityHost != null) {
                maxSize = activityHost.getSelectedPage();
            }
        }

        final File destFile = xoneApp.getApp().getMediaFile(file.getName());
        // Videos are never compressed. A file over the limit fails, for example 12 MB against a 10
        // MB maxSize, and the source is left in place. Otherwise the file is copied unchanged.
        if (maxSize > 0L && file.length() > maxSize) {
            throw new IOException("updateVideoProperty(): File is larger than max size.");
        } else {
            Utils.copyFile(file, destFile);
        }

        if (!file.delete()) {
            throw new IOException(
                    "updateVideoProperty(): Cannot delete " + file.getAbsolutePath()
            );
        }

        XoneBaseActivity activityHost = getActivity();
        if (!TextUtils.isEmpty(propName)) {
            String fileUri = destFile.getName();
            if (StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "embed"), false)) {
                fileUri = Base64Codec.encodeFile(destFile);
            }

            if (activityHost == null) return;

            FieldUriUtils.assignFieldValues(
                    activityHost.getApplicationContext(),
                    dataObject,
                    propName,
                    new String[]{fileUri}
            );

            activityHost.bindObject(dataObject, propName);

        }

        if (activityHost != null && pageState != null) {
            activityHost.restorePageState(pageState, pageInfo, String.valueOf(activityHost.getCurrentPage()));
        }

    }

}
