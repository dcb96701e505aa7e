/*
 * Runs a full-screen camera that takes one photo or one video for a field of the last edit view,
 * then lets the user preview the result and either accept it or retake it. onCreate reads the
 * intent action to choose photo or video mode, takes the target file and field from the parent
 * activity, configures the camera view and wires the buttons. The shutter goes through
 * startCapture, with an optional countdown on a background thread, or through toggleRecording. The
 * camera callbacks onPhotoSaved and onVideoRecordEvent then switch the screen to file preview
 * through showCapturedUri. captureMode is the shared state: PhotoCapture or VideoCapture while
 * shooting, FilePreview once a result is shown. Retake and back press return to the camera through
 * resetCameraUi, and accept returns the URI with RESULT_OK; most failures are routed to logError,
 * which may show an alert dialog built by buildErrorDialogBuilder.
 */
package com.pelvera.android.framework.activities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import androidx.camera.video.VideoRecordEvent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.backup.BugReportSender;
import app.backup.ResourceIds;
import app.core.BackPressCallback;
import app.core.Cancellable;
import app.core.ErrorReporter;
import app.core.SourceParseException;
import app.core.ValidationResult;
import app.core.ViewState;
import app.data.CodedError;
import com.pelvera.android.framework.FontIds;
import app.error.ImageUtils;
import app.error.MessageException;
import app.error.Throwables;
import exceptions.AuthenticationException;
import errors.CodedException;
import exceptions.PluginException;
import errors.ErrorFactory;
import failure.UserActionException;
import app.page.PageSource;
import app.messaging.MessageDispatcher;
import app.permissions.PermissionListener;
import app.permissions.PermissionRequest;
import app.permissions.PermissionResult;
import app.permissions.PermissionsManager;
import app.resources.ThemeUtils;
import app.task3.NamedThreadFactory;
import app.util.IntentUtils;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.JavaScriptException;

/**
 * Activity that also acts as an error reporter, cancellation source, view-state source and
 * permission listener. Most fields are assigned in onCreate, in order, so if onCreate throws
 * partway through, every field after the failing step stays null; several methods below check for
 * that.
 */
@SuppressLint("UnsafeOptInUsageError")
public final class CameraActivity extends AppCompatActivity implements ErrorReporter, Cancellable, ViewState, PermissionListener {
    public XOneCameraView cameraView;
    public AppCompatImageView photoPreview;
    public VideoView videoPreview;
    public Chronometer recordingTimer;
    public AlertDialog errorDialog;
    public MediaController mediaController;
    public AppCompatButton primaryButton;
    public AppCompatButton secondaryButton;
    public AppCompatButton flashButton;
    public AppCompatButton timerButton;
    public AppCompatButton settingsButton;
    /**
     * Created lazily by startCapture the first time a 5 or 10 second timer is used, and shut down
     * in onDestroy.
     */
    public ExecutorService timerExecutor;
    /**
     * Chosen once in onCreate for the current mode; setupCameraUi puts it back on the primary
     * button after showFilePreview has replaced it with the accept handler.
     */
    public View.OnClickListener shutterListener;
    /**
     * Self-timer length in seconds, cycled 0, 5, 10, 0 by toggleTimer; 0 means startCapture takes
     * the photo at once.
     */
    public int timerSeconds;
    /**
     * True between onPause and onResume, and exposed through isReady.
     */
    public boolean paused;
    /**
     * Destination taken from the parent activity; video recording writes to its path, and both
     * capture callbacks create its parent directory when missing.
     */
    public File targetFile;
    /**
     * Null until onCreate picks a mode from the intent.
     */
    public CameraActivity.CaptureMode captureMode;
    /**
     * Raw list of permission requests recorded by onPermissionsGranted, each request at most once
     * as judged by contains.
     */
    public final List listeners = new ArrayList<>();

    /**
     * Registered as the back-press callback in onCreate. While a captured file is being previewed,
     * back returns to the live camera instead of leaving; otherwise the activity ends as cancelled
     * with no result data.
     */
    private void handleBackPress() {
        if (isFilePreviewMode()) {
            resetCameraUi();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }


    /**
     * The finally block re-enables the shutter that startCapture disabled, even when reporting the
     * error itself throws.
     */
    private void onCaptureError(ImageCaptureException e) {
        try {
            logError(e);
        } finally {
            enableCaptureButtonSafely();
        }
    }

    /**
     * Camera callback for a finished photo. It checks that a target file was set, makes sure its
     * parent directory exists, and requires a saved URI before switching to preview. Every failure
     * is turned into an exception so the single catch reports it, and the shutter is re-enabled
     * whatever the outcome.
     */
    private void onPhotoSaved(ImageCapture.OutputFileResults output) {
        try {
            File targetFile = this.targetFile;

            if (targetFile == null) {
                throw new IllegalStateException("Target photo path not set");
            }

            File parent = targetFile.getParentFile();

            // The exists check comes first because mkdirs returns false for a directory that is
            // already there, which would otherwise be reported as a failure.
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IOException("Cannot create parent directory " + parent.getAbsolutePath());
                }
            }

            Uri uri = output.getSavedUri();

            // Without a URI there is nothing to preview or return, so this case is reported like
            // any other failure.
            if (uri == null) {
                throw new NullPointerException("Empty file uri");
            }

            showCapturedUri(uri);
        } catch (Exception e) {
            // Failures here are reported through logError.
            logError(e);
        } finally {
            enableCaptureButtonSafely();
        }
    }

    /**
     * Recorder callback. Only Finalize events, sent once when a recording ends, are handled;
     * start, status and pause events fall through untouched.
     */
    private void onVideoRecordEvent(VideoRecordEvent event) {
        if (event instanceof VideoRecordEvent.Finalize) {
            VideoRecordEvent.Finalize e = (VideoRecordEvent.Finalize) event;

            try {
                // The chronometer is stopped before any check, so a failed or aborted recording
                // still clears the on-screen timer.
                stopTimerSafely();

                File targetFile = this.targetFile;

                if (targetFile == null) {
                    throw new IllegalStateException("Target video path not set");
                }

                File parent = targetFile.getParentFile();

                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        throw new IOException("Cannot create parent directory " + parent.getAbsolutePath());
                    }
                }

                // A Finalize event carries a cause when the recording ended with an error; it is
                // rethrown so the catch below reports it and the preview step is skipped.
                Throwable error = e.getCause();

                if (error != null) {
                    throw Throwables.propagate(error);
                }

                showCapturedUri(e.getOutputResults().getOutputUri());
            } catch (Exception ex) {
                logError(ex);
            } finally {
                enableCaptureButtonSafely();
            }
        }
    }

    /**
     * Loads the default font resource on each call; it is applied to the shutter button text and
     * to error dialog messages.
     */
    private Typeface getUiTypeface() {
        return androidx.core.content.res.ResourcesCompat.getFont(getApplicationContext(), FontIds.defaultFont);
    }

    /**
     * Safe to call from any thread; the chronometer is a view and may only be touched on the UI
     * thread, so calls from other threads are posted there.
     */
    private void stopTimerSafely() {
        if (Utils.isMainThread()) {
            stopRecordingTimer();
        } else {
            runOnUiThread(this::stopRecordingTimer);
        }
    }

    /**
     * Builds a dialog with no preset message and the default OK action that only dismisses it.
     */
    private AlertDialog createErrorDialog(Throwable throwable) {
        return buildErrorDialog(throwable, null);
    }

    /**
     * Only the URI's path component is used, so the method works only when that path is a real
     * file on this device. Each failed check throws IllegalArgumentException naming the reason:
     * empty path, missing file, directory, or unreadable file.
     */
    public static String getFilePathFromUri(Uri uri) {
        String uriPath = uri.getPath();

        if (TextUtils.isEmpty(uriPath)) {
            throw new IllegalArgumentException("Cannot obtain file path from uri " + uri);
        }

        File file = new File(uriPath);

        if (!file.exists()) {
            throw new IllegalArgumentException("File " + file.getAbsolutePath() + " does not exist");
        }

        if (!file.isFile()) {
            throw new IllegalArgumentException("Path " + file.getAbsolutePath() + " is not a file");
        }

        if (!file.canRead()) {
            throw new IllegalArgumentException("Cannot read file " + file.getAbsolutePath());
        }

        return file.getAbsolutePath();
    }

    /**
     * Formats seconds as zero-padded minutes and seconds: 125 gives 2 and 5, padded to "02:05".
     * Minutes are not capped at 59 or two digits, so 6000 gives "100:00". onCreate calls this only
     * with a positive limit.
     */
    public static String formatDuration(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        String sMinutes = String.valueOf(minutes);
        String sSeconds = String.valueOf(seconds);

        if (sMinutes.length() == 1) {
            sMinutes = "0" + sMinutes;
        }

        if (sSeconds.length() == 1) {
            sSeconds = "0" + sSeconds;
        }

        return sMinutes + ":" + sSeconds;
    }

    @Override
    public void showErrorDialog(final Throwable throwable, final DialogInterface.OnClickListener onPositiveButtonClickListener) {
        // The stack trace is printed in every case, even when the dialog is skipped below.
        throwable.printStackTrace();

        // A destroyed activity can no longer show a dialog window, so the error is only logged.
        if (isCancelled()) {
            Utils.logLine("AcmeAndroidFramework", "An error has happened while CameraActivity was being destroyed");
            return;
        }

        if (Utils.isMainThread()) {
            // Unlike createErrorDialog, this path passes the caller's OK listener and does not set
            // the owner activity.
            errorDialog = buildErrorDialogBuilder(throwable, null, onPositiveButtonClickListener).create();
            errorDialog.show();

            // The dialog's message view exists only after show(), so the typeface is applied
            // afterwards; the null check covers themes without that view id.
            TextView textView = errorDialog.findViewById(android.R.id.message);

            if (textView != null) {
                textView.setTypeface(getUiTypeface());
            }
        } else {
            // Other threads defer to showErrorDialogOnUi, which repeats the same steps on the UI
            // thread; the destroyed check above is not repeated there.
            runOnUiThread(() -> showErrorDialogOnUi(throwable, onPositiveButtonClickListener));
        }
    }

    /**
     * Restarts the preview after a configuration change such as rotation. If onCreate failed
     * before assigning cameraView, the resulting exception is caught and reported here.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        try {
            cameraView.stopPreview();
            cameraView.startPreview();
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Everything after setContentView sits in one try block; any failure shows an error dialog
     * whose OK button ends the activity as cancelled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the try so that findViewById works and the activity has a
        // window for the error dialog if a later step fails.
        setContentView(LayoutIds.camera);

        try {
            // The cast fails with ClassCastException when the last edit view is of another type,
            // and that is reported through the catch below like the null case.
            XoneBaseActivity parentActivity = (EditViewHyper) xoneApp.getInstance().getLastEditView();

            if (parentActivity == null) {
                throw new IllegalStateException("Last edit view not found");
            }

            IXoneObject bindedObject = parentActivity.getDataObject();

            if (bindedObject == null) {
                throw new IllegalStateException("No data object found from activity");
            }

            Intent intent = getIntent();

            // Both limits default to -1 when the caller passes no extra; they are forwarded to
            // recordVideo and stored on the field as strings, and only a positive duration turns
            // on the chronometer.
            final int durationLimit = IntentUtils.getIntExtraOr(intent, MediaStore.EXTRA_DURATION_LIMIT, -1);
            final int sizeLimit = IntentUtils.getIntExtraOr(intent, MediaStore.EXTRA_SIZE_LIMIT, -1);

            targetFile = parentActivity.getTargetFile();

            final int drawableResourceId;

            // The mode, shutter icon and shutter handler are all chosen from the intent action;
            // any action that is neither a photo nor a video capture action ends up in the error
            // dialog.
            if (isPhotoIntent()) {
                setCaptureMode(CaptureMode.PhotoCapture);
                drawableResourceId = Drawables.takePhoto;
                shutterListener = this::onShutterClicked;
            } else if (isVideoIntent()) {
                setCaptureMode(CaptureMode.VideoCapture);
                drawableResourceId = Drawables.startRecording;
                // The lambda captures both limits, so every press of the shutter starts or stops a
                // recording with the same limits.
                shutterListener = view -> onRecordClicked(durationLimit, sizeLimit, view);
            } else {
                throw new IllegalArgumentException("Unknown intent action: " + getIntentAction());
            }

            cameraView = findViewById(ViewIds.cameraView);
            photoPreview = findViewById(ViewIds.photoPreview);
            videoPreview = findViewById(ViewIds.videoPreview);

            if (durationLimit > 0) {
                recordingTimer = findViewById(ViewIds.recordingTimer);
                recordingTimer.setBase(SystemClock.elapsedRealtime());
                // With a 120 second limit the format becomes "%s/02:00"; the chronometer fills %s
                // with the elapsed time, showing for example "00:15/02:00".
                recordingTimer.setFormat("%s/" + formatDuration(durationLimit));
            }

            final String fieldName = parentActivity.getFieldName();
            final PageSource rootLayout = parentActivity.getRootLayout();

            if (rootLayout == null) {
                throw new IllegalStateException("No root layout found in activity");
            }

            final PageSource pageSource = rootLayout.findChild(fieldName);

            // These properties are written on the bound object before createView, which receives
            // the same object and page source.
            bindedObject.SetFieldPropertyValue(fieldName, "camera-api", "camerax");
            bindedObject.SetFieldPropertyValue(fieldName, "pinch-to-zoom", "true");
            bindedObject.SetFieldPropertyValue(fieldName, "max-duration", String.valueOf(durationLimit));
            bindedObject.SetFieldPropertyValue(fieldName, "max-filesize", String.valueOf(sizeLimit));

            cameraView.setDefaultCameraApi("camerax");
            cameraView.createView(this, xoneApp.getInstance(), null, bindedObject, pageSource, false, false, false, false, null, -1, -1, -1, -1, 1, null, 100, 100);

            // Captured by the settings button lambda below, which shows or hides this layout on
            // each click.
            LinearLayout videoSettingsLayout = findViewById(ViewIds.settingsLayout);

            primaryButton = findViewById(ViewIds.primaryButton);
            primaryButton.setBackgroundResource(drawableResourceId);
            primaryButton.setOnClickListener(shutterListener);
            primaryButton.setTypeface(getUiTypeface());
            // The large text size is for the countdown digits that runCountdown writes onto the
            // shutter button.
            primaryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            secondaryButton = findViewById(ViewIds.secondaryButton);
            secondaryButton.setOnClickListener(this::switchCamera);

            flashButton = findViewById(ViewIds.flashButton);
            flashButton.setOnClickListener(this::toggleFlash);

            timerButton = findViewById(ViewIds.timerButton);
            timerButton.setOnClickListener(this::toggleTimer);

            settingsButton = findViewById(ViewIds.settingsButton);
            settingsButton.setOnClickListener(view -> onSettingsClicked(videoSettingsLayout, view));

            ((AppCompatSeekBar) findViewById(ViewIds.exposureSeekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    applyExposure(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((AppCompatSeekBar) findViewById(ViewIds.zoomSeekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    applyZoom(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Prepared once here; setupCameraUi and showFilePreview only toggle its visibility
            // afterwards.
            mediaController = createMediaController(videoPreview);

            paused = false;

            getOnBackPressedDispatcher().addCallback(new BackPressCallback(this::handleBackPress));

            // On Android 15 and later the system bar insets are applied as margins on the content
            // view, keeping the buttons clear of the status and navigation bars; returning
            // CONSUMED stops the insets from reaching child views.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                    androidx.core.graphics.Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    mlp.topMargin = systemInsets.top;
                    mlp.leftMargin = systemInsets.left;
                    mlp.bottomMargin = systemInsets.bottom;
                    mlp.rightMargin = systemInsets.right;
                    v.setLayoutParams(mlp);

                    return WindowInsetsCompat.CONSUMED;
                });
            }
        } catch (final Exception e2) {
            // The OK button ends the activity as cancelled, so the user never reaches a half-built
            // camera screen.
            showErrorDialog(e2, (dialog, which) -> onDiscardConfirmed(dialog, which));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        // Skips the preview when onCreate failed before setting the camera view or a mode. In
        // FilePreview mode it is also skipped, so coming back to the app while reviewing a result
        // keeps the preview on screen.
        if (cameraView == null || !isPhotoCapture() && !isVideoCapture()) {
            return;
        }

        XOneCameraView cameraView = this.cameraView;
        // Posting defers the start until the view's message queue runs, after the current
        // lifecycle callback has returned.
        cameraView.post(cameraView::startPreview);
    }

    @Override
    public void onStop() {
        super.onStop();

        XOneCameraView cameraView = this.cameraView;

        if (cameraView == null) {
            return;
        }

        // Mirrors onResume: the preview is stopped through the view's queue whenever the activity
        // leaves the screen.
        cameraView.post(cameraView::stopPreview);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running countdown; its sleep throws InterruptedException, which
        // runCountdown catches before re-enabling the shutter.
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
        }

        super.onDestroy();
    }

    /**
     * Returns true only while the device is in portrait orientation.
     */
    @Override
    public boolean isInteractive() {
        Configuration configuration = getResources().getConfiguration();

        if (configuration == null) {
            return false;
        }

        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns true only while the device is in landscape orientation.
     */
    @Override
    public boolean isStarted() {
        Configuration configuration = getResources().getConfiguration();

        if (configuration == null) {
            return false;
        }

        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reports the paused flag kept by onPause and onResume.
     */
    @Override
    public boolean isReady() {
        return paused;
    }

    /**
     * Tied to destruction; the error paths use it to avoid showing dialogs on a destroyed
     * activity.
     */
    @Override
    public boolean isCancelled() {
        return isDestroyed();
    }

    @Override
    public void showMessage(String message) {
        // Always posted to the UI thread, so it can be called from camera or timer threads.
        runOnUiThread(() -> android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show());
    }

    /**
     * Checks run in a fixed order: recoverable user actions first, then silent mode, then
     * destruction, then an already open dialog, and only after that is a new dialog shown.
     */
    @Override
    public void logError(Throwable t) {
        if (t == null) {
            return;
        }

        // On Android 10 and later, an exception that wraps a user action launches that action's
        // intent sender so the user can resolve it; on success no dialog is shown, and if sending
        // fails the error falls through to the normal path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && t instanceof UserActionException) {
            UserActionException uae = (UserActionException) t;

            try {
                startIntentSenderForResult(uae.getRecoverableException().getUserAction().getActionIntent().getIntentSender(), 8008, uae.getFillInIntent(), 0, 0, 0, null);

                return;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }

        // Silent mode suppresses only ErrorFactory errors; other errors are still shown.
        if (t instanceof ErrorFactory) {
            if (xoneApp.getInstance().isSilentMode()) {
                return;
            }
        }

        t.printStackTrace();

        // After destruction no dialog can be shown, so the error goes to a bug report sender
        // instead.
        if (isCancelled()) {
            Utils.logLine("AcmeAndroidFramework", "An exception has happened while CameraActivity was being destroyed");

            new BugReportSender(getApplicationContext(), t).start();

            return;
        }

        // Only one error dialog is shown at a time; errors that arrive while it is open are
        // printed above and then dropped.
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }

        // Background callers are sent to displayErrorDialog on the UI thread, which checks
        // destruction again but not the open-dialog case.
        if (!Utils.isMainThread()) {
            runOnUiThread(() -> displayErrorDialog(t));

            return;
        }

        try {
            errorDialog = createErrorDialog(t);

            errorDialog.show();

            TextView textView = errorDialog.findViewById(android.R.id.message);

            if (textView != null) {
                textView.setTypeface(getUiTypeface());
            }
        } catch (Exception e) {
            e.printStackTrace();
            new BugReportSender(getApplicationContext(), t).start();
        }

    }

    /**
     * Records the request once; a request already in the list, as judged by equals, is not added
     * again.
     */
    @Override
    public void onPermissionsGranted(PermissionRequest request) {
        if (listeners.contains(request)) {
            return;
        }

        listeners.add(request);
    }


    /**
     * The View argument matches the click listener signature and is not used.
     */
    public final void onSettingsClicked(LinearLayout videoSettingsLayout, View view) {
        toggleLayoutVisibility(videoSettingsLayout);
    }

    public final void onShutterClicked(View view) {
        startCapture();
    }

    public final void onRecordClicked(final int durationLimit,
                                      final int sizeLimit,
                                      View view) {
        toggleRecording(durationLimit, sizeLimit);
    }

    /**
     * Deletes the captured file and its media store entry, then brings back the live camera.
     */
    public final void onRetakeClicked(Uri uri, View view) {
        discardMedia(uri);
    }

    /**
     * Returns the captured URI to the caller and closes the activity.
     */
    public final void onAcceptClicked(Uri uri, View view) {
        finishWithUri(uri);
    }

    /**
     * Used as the OK action of the dialog shown when onCreate fails.
     */
    public final void onDiscardConfirmed(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Reuses a controller with the same id if the root layout already holds one; otherwise it
     * creates one, anchors it above the anchor view, and attaches it to the video view.
     */
    public final MediaController createMediaController(VideoView videoView) {
        ConstraintLayout rootLayout = findViewById(ViewIds.rootLayout);
        MediaController controller = rootLayout.findViewById(ViewIds.mediaController);

        if (controller != null) {
            controller.setVisibility(View.VISIBLE);

            return controller;
        }

        controller = new MediaController(videoView.getContext());
        controller.setFocusableInTouchMode(false);
        controller.setId(ViewIds.mediaController);
        controller.setVisibility(View.VISIBLE);

        if (controller.getParent() != null) {
            ((ViewGroup) controller.getParent()).removeView(controller);
        }

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.bottomToTop = ViewIds.mediaControllerAnchor;

        // 10 dp is converted with the screen density, so at density 2.0 each side margin is 20 px.
        layoutParams.leftMargin = layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getScreenMetrics());

        rootLayout.addView(controller, layoutParams);
        videoView.setMediaController(controller);

        return controller;
    }

    /**
     * Restores the live camera after a preview: it restarts the preview, puts the shutter handler
     * back, clears the preview view for the current mode and resets the mode from the intent. It
     * touches views, so callers use resetCameraUi to get onto the UI thread.
     */
    public final void setupCameraUi() {
        cameraView.startPreview();

        primaryButton.setOnClickListener(shutterListener);

        int drawableResourceId;

        if (isPhotoIntent()) {
            drawableResourceId = Drawables.takePhoto;
            photoPreview.setVisibility(View.GONE);
            // Dropping the bitmap releases the captured image's memory before the next shot.
            photoPreview.setImageBitmap(null);
            setCaptureMode(CaptureMode.PhotoCapture);
        } else if (isVideoIntent()) {
            drawableResourceId = Drawables.startRecording;
            videoPreview.setVisibility(View.GONE);
            mediaController.setVisibility(View.GONE);
            videoPreview.setVideoURI(null);
            setCaptureMode(CaptureMode.VideoCapture);
        } else {
            // Reached only when the intent action changed since onCreate; the caller gets the
            // exception.
            throw new IllegalStateException("Unknown mode");
        }

        primaryButton.setBackgroundResource(drawableResourceId);
        // showFilePreview turned this button into retake, so its switch-camera role and icon are
        // restored here.
        secondaryButton.setOnClickListener(this::switchCamera);
        secondaryButton.setBackgroundResource(Drawables.switchCamera);

        cameraView.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.VISIBLE);
        timerButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Decides between start and stop from the camera view's own recording state, so the button
     * toggles correctly even if a recording ended on its own at a limit.
     */
    public final void toggleRecording(final int durationLimit,
                                      final int sizeLimit) {
        try {
            if (cameraView.isRecordingInProgress()) {
                cameraView.stopRecording();

                XoneBaseActivity parentActivity = (EditViewHyper) xoneApp.getInstance().getLastEditView();

                if (parentActivity == null) {
                    throw new IllegalStateException("Last edit view not found");
                }

                stopTimerSafely();

                // The parent activity receives the camera view's target video as soon as stop is
                // requested, before the Finalize event reaches onVideoRecordEvent.
                parentActivity.setDataFile(cameraView.getTargetVideo());

                primaryButton.setBackgroundResource(Drawables.startRecording);
            } else {
                // Recording writes to the target file's path; if no target was set the resulting
                // NullPointerException is caught and reported below.
                cameraView.recordVideo(
                        targetFile.getAbsolutePath(),
                        "720p",
                        true,
                        durationLimit,
                        sizeLimit,
                        event -> this.onVideoRecordEvent((VideoRecordEvent) event)
                );

                startTimerSafely();

                primaryButton.setBackgroundResource(Drawables.stopRecording);
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Does nothing when the camera view was never set; failures from the camera are reported
     * instead of thrown.
     */
    public final void switchCamera(View view) {
        XOneCameraView cameraView = this.cameraView;

        if (cameraView == null) {
            return;
        }

        try {
            cameraView.toggleCamera();
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Cycles on to off, off to auto, and any other value, auto included, to on, updating the
     * button icon to match. A null mode from the camera view makes the string switch throw, and
     * that is reported like other failures.
     */
    public final void toggleFlash(View view) {
        XOneCameraView cameraView = this.cameraView;

        if (cameraView == null) {
            return;
        }

        try {
            switch (cameraView.getFlashMode()) {
                case "on":
                    cameraView.setFlashMode("off");
                    view.setBackgroundResource(Drawables.flashOff);
                    break;
                case "off":
                    cameraView.setFlashMode("auto");
                    view.setBackgroundResource(Drawables.flashAuto);
                    break;
                default:
                    cameraView.setFlashMode("on");
                    view.setBackgroundResource(Drawables.flashOn);
                    break;
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Cycles 0 to 5 to 10 and back to 0; any other value is left as it is, with no icon change.
     */
    public final void toggleTimer(View view) {
        try {
            switch (timerSeconds) {
                case 0:
                    timerSeconds = 5;
                    view.setBackgroundResource(Drawables.timerFive);
                    break;
                case 5:
                    timerSeconds = 10;
                    view.setBackgroundResource(Drawables.timerTen);
                    break;
                case 10:
                    timerSeconds = 0;
                    view.setBackgroundResource(Drawables.timerOff);
                    break;
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * The shutter is disabled first so repeated taps cannot start a second capture; the capture
     * callbacks or the countdown's error path enable it again.
     */
    public final void startCapture() {
        try {
            disableCaptureButtonSafely();

            switch (timerSeconds) {
                case 0:
                    // Each photo gets a new random name of the form "ph_" plus a UUID plus ".jpg".
                    cameraView.takePhotoToFile("ph_" + UUID.randomUUID().toString() + ".jpg", this::onPhotoSaved, this::onCaptureError);
                    break;
                case 5:
                case 10:
                    if (timerExecutor == null) {
                        // The executor has a single thread, so countdowns submitted one after
                        // another run in turn, never at the same time.
                        timerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CameraTimerThread"));
                    }

                    timerExecutor.submit(this::runCountdown);
                    break;
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    // Runs on the timer thread: shows the remaining seconds on the shutter button, then takes the photo
    public final void runCountdown() {
        try {
            // The timer length is read once, so changing it during a countdown does not affect the
            // one already running. With 5 the button shows 5, 4, 3, 2 and 1 one second apart, then
            // 0, and then the photo is taken.
            int countdownSeconds = timerSeconds;

            while (countdownSeconds > 0) {
                // The loop ends early if either view reference has been cleared.
                if (cameraView == null) {
                    return;
                }

                if (primaryButton == null) {
                    return;
                }

                final String shownText = String.valueOf(countdownSeconds);
                runOnUiThread(() -> primaryButton.setText(shownText));

                TimeUnit.SECONDS.sleep(1);

                // The loop stops once the count reaches 0, so the final 0 is written here, after
                // the last one-second sleep.
                if (countdownSeconds - 1 == 0) {
                    runOnUiThread(() -> primaryButton.setText(String.valueOf(0)));
                }

                countdownSeconds -= 1;
            }

            XOneCameraView cameraView = this.cameraView;

            if (cameraView != null) {
                cameraView.takePhotoToFile("ph_" + UUID.randomUUID().toString() + ".jpg", this::onPhotoSaved, this::onCaptureError);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            enableCaptureButtonSafely();
        }
    }

    /**
     * Three outcomes. If any permission was denied permanently, a dialog offers the app settings
     * page and the request is told which permissions were denied. If permissions were denied but
     * none permanently, the request is recorded and asked for again. If nothing is denied, the
     * request is told that all its permissions were granted.
     */
    @Override
    public void onPermissionsDenied(PermissionRequest request) {
        List result = PermissionsManager.findPermanentlyDenied(this, request);

        if (!result.isEmpty()) {
            Set permissions = new HashSet<>();

            //Existen permisos denegados
            for (int i = 0; i < result.size(); i++) {
                PermissionResult item = (PermissionResult) result.get(i);
                String name = item.getName();

                // A missing name is logged as blank, but the set below still receives the item's
                // original name.
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }

                Utils.logLine("AcmeAndroidFramework", "Permission denied: " + name);

                if (item.isDeniedPermanently()) {
                    //El permiso ha sido denegado permanentemente
                    permissions.add(item.getName());
                }
            }

            if (!permissions.isEmpty()) {
                StringBuilder message = new StringBuilder(request.getDeniedMessage());

                // The denied message is shown without a way to cancel, and its OK button opens the
                // app settings page.
                showErrorDialog(new MessageException(message), this::openAppSettings);

                request.onDenied(permissions);

                return;
            }

            onPermissionsGranted(request);

            PermissionsManager.requestPermissions(this, request);

            return;
        }

        request.onGranted(request.getPermissions());
    }

    /**
     * Opens this app's system settings page so the user can grant permissions, then finishes,
     * because the capture cannot continue without them.
     */
    public final void openAppSettings(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);

            finish();
        } catch (Exception e) {
            logError(e);
        }
    }

    public final void discardMedia(Uri uri) {
        cleanupTempFiles(uri);

        resetCameraUi();
    }

    /**
     * The file is removed by its path first, then the matching content resolver row; each step
     * ignores its own failures, so the second still runs if the first fails.
     */
    public final void cleanupTempFiles(Uri uri) {
        if (uri == null) {
            return;
        }

        //Borramos el fichero en disco
        deleteFileFromDisk(uri);

        //Borramos las referencias en MediaStore
        deleteMediaRecord(uri);
    }

    public final void setCaptureMode(CaptureMode mode) {
        captureMode = mode;
    }

    /**
     * Resetting the base to the current elapsed time makes the display start again from zero for
     * each recording.
     */
    public final void startRecordingTimer() {
        if (recordingTimer == null) {
            return;
        }

        recordingTimer.setVisibility(View.VISIBLE);
        recordingTimer.setBase(SystemClock.elapsedRealtime());
        recordingTimer.start();
    }

    /**
     * Same as showFilePreview; it is the form that showCapturedUri posts from background threads.
     */
    public final void showPhotoPreview(Uri uri) {
        showFilePreview(uri);
    }

    public final void stopRecordingTimer() {
        if (recordingTimer == null) {
            return;
        }

        recordingTimer.stop();
        recordingTimer.setVisibility(View.GONE);
    }

    /**
     * Switches the settings layout between shown and hidden; INVISIBLE counts as hidden, so the
     * next click shows it.
     */
    public final void toggleLayoutVisibility(LinearLayout videoSettingsLayout) {
        try {
            switch (videoSettingsLayout.getVisibility()) {
                case View.VISIBLE:
                    videoSettingsLayout.setVisibility(View.GONE);
                    break;
                case View.GONE:
                case View.INVISIBLE:
                    videoSettingsLayout.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception ex) {
            logError(ex);
        }
    }

    public final DisplayMetrics getScreenMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Callable from any thread; the camera UI is rebuilt on the UI thread.
     */
    public final void resetCameraUi() {
        if (Utils.isMainThread()) {
            setupCameraUi();
        } else {
            runOnUiThread(this::setupCameraUi);
        }
    }

    /**
     * Setting the owner activity ties the dialog to this activity.
     */
    public final AlertDialog buildErrorDialog(Throwable throwable, String message) {
        AlertDialog.Builder builder = buildErrorDialogBuilder(throwable, message, null);

        AlertDialog result = builder.create();

        result.setOwnerActivity(this);

        return result;
    }

    /**
     * The throwable's type decides the message, whether a report button appears, and whether the
     * dialog can be cancelled. Branches are tested in a fixed order and the first match wins, so a
     * throwable that is both a ValidationResult and an ErrorFactory takes the ValidationResult
     * branch. Depending on the branch, a caller-supplied message is either kept or replaced.
     */
    public final AlertDialog.Builder buildErrorDialogBuilder(Throwable throwable,
                                                             String message,
                                                             DialogInterface.OnClickListener listener) {
        boolean enableStackTrace = false;
        AlertDialog.Builder result = ThemeUtils.createAlertDialogBuilder(this);
        String stackTrace = null;

        // For these message-bearing types the throwable's own text is shown, unless the caller
        // gave a message, and no report button is added.
        if (
                throwable instanceof JavaScriptException ||
                        throwable instanceof PluginException ||
                        throwable instanceof AuthenticationException ||
                        throwable instanceof CodedError ||
                        throwable instanceof MessageException
        ) {
            if (TextUtils.isEmpty(message)) {
                message = throwable.getMessage();
            }

            result.setIcon(android.R.drawable.ic_dialog_alert);
            result.setTitle(StringIds.errorTitle);

            if (throwable instanceof MessageException) {
                // MessageException dialogs cannot be dismissed with back or an outside tap, only
                // with the positive button.
                result.setCancelable(false);
            }
        } else if (throwable instanceof SourceParseException) {
            // Parse errors always replace any caller message and always get the report button.
            message = buildErrorMessage((SourceParseException) throwable);
            stackTrace = Utils.stackTraceText(throwable);
            enableStackTrace = true;
            result.setIcon(android.R.drawable.ic_dialog_alert);
            result.setTitle(StringIds.errorTitle);
        } else if (throwable instanceof CodedException) {
            // Errors whose code the dispatcher ignores get only a message: no icon, no title and
            // no report button.
            if (MessageDispatcher.isIgnoredError(((CodedException) throwable).getErrorCode())) {
                if (TextUtils.isEmpty(message)) {
                    message = throwable.getMessage();
                }

                if (TextUtils.isEmpty(message)) {
                    message = Utils.describeException(throwable);
                }
            } else {
                //Excepcion codificada (mostrar el mensaje y el stack completo)

                if (!Utils.isDebuggable(xoneApp.getInstance())) {
                    message = getString(ResourceIds.genericErrorMessage);
                } else {
                    if (TextUtils.isEmpty(message)) {
                        message = Utils.describeException(throwable);
                    }
                }

                stackTrace = Utils.stackTraceText(throwable);
                enableStackTrace = true;
                result.setIcon(android.R.drawable.ic_dialog_alert);
                result.setTitle(StringIds.errorTitle);
            }
        } else if (throwable instanceof ValidationResult) {
            ValidationResult vr = (ValidationResult) throwable;

            // A successful result always uses its own message, replacing any caller message;
            // otherwise the caller's message wins when it is not empty.
            if (vr.isSuccess()) {
                message = throwable.getMessage();
            } else {
                if (TextUtils.isEmpty(message)) {
                    if (throwable instanceof ErrorFactory) {
                        message = throwable.getMessage();

                        if (TextUtils.isEmpty(message)) {
                            message = "No details available";
                        }
                    } else {
                        message = Utils.describeException(throwable);
                    }
                }
            }

            stackTrace = Utils.stackTraceText(throwable);
            // The report button appears only for results flagged as warnings.
            enableStackTrace = vr.isWarning();

            result.setIcon(android.R.drawable.ic_dialog_alert);
            result.setTitle(StringIds.errorTitle);
        } else if (throwable instanceof ErrorFactory) {
            Throwable cause = throwable.getCause();
            boolean customError = cause instanceof ValidationResult;

            if (customError && ((ValidationResult) cause).isSuccess()) {
                message = cause.getMessage();
            } else {
                if (!Utils.isDebuggable(xoneApp.getInstance())) {
                    //Mensaje de usuario
                    message = getString(ResourceIds.genericErrorMessage);
                } else {
                    //Mensaje de desarrollador
                    if (TextUtils.isEmpty(message)) {
                        message = throwable.getMessage();

                        if (TextUtils.isEmpty(message)) {
                            message = "No details available";
                        }
                    }
                }
            }

            stackTrace = Utils.stackTraceText(throwable);
            // A success-wrapping cause keeps the report button only if it is a warning; for
            // example, a cause that is neither a ValidationResult nor present at all always
            // enables the button.
            enableStackTrace = customError ? ((ValidationResult) cause).isWarning() : true;
            result.setIcon(android.R.drawable.ic_dialog_alert);
            result.setTitle(StringIds.errorTitle);
        } else if (throwable != null) {
            if (!Utils.isDebuggable(xoneApp.getInstance())) {
                message = getString(ResourceIds.genericErrorMessage);
            } else {
                if (TextUtils.isEmpty(message)) {
                    message = Utils.describeException(throwable);
                }
            }

            stackTrace = Utils.stackTraceText(throwable);
            enableStackTrace = true;
            result.setIcon(android.R.drawable.ic_dialog_alert);
            result.setTitle(StringIds.errorTitle);
        } else {
            enableStackTrace = true;
            result.setIcon(android.R.drawable.ic_dialog_alert);
            result.setTitle(StringIds.errorTitle);
        }

        // The final fallback means the dialog never shows an empty message.
        if (TextUtils.isEmpty(message)) {
            message = getString(ResourceIds.genericErrorMessage);
        }

        result.setMessage(message);

        if (listener == null) {
            //Establecer el evento por defecto
            listener = (dialog, which) -> dialog.dismiss();
        }

        result.setPositiveButton(StringIds.okButton, listener);

        if (enableStackTrace) {
            // The report action holds the application context and only a weak reference to the
            // content view, so the dialog listener does not keep this activity's views strongly
            // reachable.
            final Context context = getApplicationContext();
            final String finalMesage = message;
            final String finalStack = stackTrace;
            final WeakReference rootViewRef = new WeakReference<>(findViewById(android.R.id.content));

            result.setNeutralButton(
                    ResourceIds.reportButton,
                    (dialog, which) -> BugReportSender.submit(context, rootViewRef, finalMesage, finalStack)
            );
        }

        return result;
    }

    /**
     * Release builds get the generic text; debuggable builds get a script runtime header followed
     * by the exception's message or its description.
     */
    private String buildErrorMessage(SourceParseException exception) {
        StringBuilder message = new StringBuilder();

        if (!Utils.isDebuggable(xoneApp.getInstance())) {
            message.append(getText(ResourceIds.genericErrorMessage));
        } else {
            String exceptionMessage = exception.getMessage();

            if (TextUtils.isEmpty(exceptionMessage)) {
                exceptionMessage = Utils.describeException(exception);
            }

            message.append("VBScript runtime exception.\n");
            message.append("Message: ");
            message.append(exceptionMessage);
        }

        return message.toString();
    }

    /**
     * Activity.runOnUiThread runs the action at once when already on the UI thread and posts it
     * otherwise, so this works from camera and timer callbacks.
     */
    public final void enableCaptureButtonSafely() {
        runOnUiThread(this::enableCaptureButton);
    }

    public final void enableCaptureButton() {
        primaryButton.setEnabled(true);
    }

    public final void startTimerSafely() {
        if (Utils.isMainThread()) {
            startRecordingTimer();
        } else {
            runOnUiThread(this::startRecordingTimer);
        }
    }

    public final void disableCaptureButtonSafely() {
        runOnUiThread(this::disableCaptureButton);
    }

    public final void disableCaptureButton() {
        primaryButton.setEnabled(false);
    }

    /**
     * The seek bar's progress is passed directly as a zoom percentage, so the bar's maximum in the
     * layout sets the highest zoom reachable.
     */
    public final void applyZoom(SeekBar seekBar,
                                int value,
                                boolean fromUser) {
        try {
            cameraView.setZoomPercent(value);
        } catch (Exception e) {
            logError(e);
        }
    }

    public final void finishWithUri(Uri uri) {
        returnResult(uri);
    }

    /**
     * These mode checks compare against the shared field, so they stay false until onCreate sets a
     * mode.
     */
    public final boolean isFilePreviewMode() {
        return getCaptureMode() == CaptureMode.FilePreview;
    }

    /**
     * Any of the three still-image capture actions selects photo mode; a secure-capture request is
     * handled the same way as a normal one.
     */
    public final boolean isPhotoIntent() {
        String action = getIntentAction();

        return MediaStore.ACTION_IMAGE_CAPTURE.equals(action) ||
                MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action) ||
                MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action);
    }

    public final boolean isPhotoCapture() {
        return getCaptureMode() == CaptureMode.PhotoCapture;
    }

    public final boolean isVideoIntent() {
        return MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntentAction());
    }

    public final boolean isVideoCapture() {
        return getCaptureMode() == CaptureMode.VideoCapture;
    }

    public final String getIntentAction() {
        return IntentUtils.getAction(getIntent());
    }

    /**
     * The raw progress value is passed as the exposure compensation value; how it maps to exposure
     * is left to the camera view.
     */
    public final void applyExposure(SeekBar seekBar,
                                    int value,
                                    boolean fromUser) {
        try {
            cameraView.setExposureCompensation(value);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * The URI travels as the result intent's data with RESULT_OK; the activity then closes.
     */
    public final void returnResult(Uri uri) {
        Intent result = new Intent();

        result.setData(uri);

        setResult(Activity.RESULT_OK, result);

        finish();
    }

    /**
     * Capture callbacks can run off the main thread, so the preview switch is posted to the UI
     * thread when needed.
     */
    public final void showCapturedUri(Uri uri) {
        if (Utils.isMainThread()) {
            showFilePreview(uri);
        } else {
            runOnUiThread(() -> showPhotoPreview(uri));
        }
    }

    /**
     * The mode switches to FilePreview first, so back press, resume and retake all treat the
     * screen as a preview. The two buttons are then rebound to the captured URI: primary accepts
     * it, secondary retakes.
     */
    public final void showFilePreview(Uri uri) {

        setCaptureMode(CaptureMode.FilePreview);

        cameraView.stopPreview();

        secondaryButton.setOnClickListener(view -> onRetakeClicked(uri, view));
        primaryButton.setOnClickListener(view -> onAcceptClicked(uri, view));

        primaryButton.setBackgroundResource(Drawables.accept);
        secondaryButton.setBackgroundResource(Drawables.retake);

        cameraView.setVisibility(View.GONE);

        flashButton.setVisibility(View.GONE);
        timerButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);

        if (isPhotoIntent()) {
            photoPreview.setVisibility(View.VISIBLE);

            try {
                // Decoding a full-size photo can exhaust memory; in that case the view's queue
                // retries later with a downsampled decode in loadPreviewImage.
                photoPreview.setImageURI(uri);
            } catch (OutOfMemoryError e) {
                System.gc();

                photoPreview.post(() -> showPreviewFallback(uri));
            }
        } else if (isVideoIntent()) {
            videoPreview.setVisibility(View.VISIBLE);
            mediaController.setVisibility(View.VISIBLE);

            // The video view is given a local file path, so getFilePathFromUri throws here when
            // the URI does not point to a readable file.
            videoPreview.setVideoPath(getFilePathFromUri(uri));
        }
    }

    public final void showPreviewFallback(Uri uri) {
        loadPreviewImage(uri);
    }

    /**
     * Reads only the image bounds first, then decodes with a sample size computed from the preview
     * view's current size, so the bitmap is scaled down to roughly what the view can display.
     * Failures are reported through logError.
     */
    public final void loadPreviewImage(Uri uri) {
        try {
            AppCompatImageView preview = getPhotoPreview();
            int width = preview.getWidth();
            int height = preview.getHeight();

            if (width < 0 || height < 0) {
                preview.setImageURI(uri);

                return;
            }

            String path = getFilePathFromUri(uri);

            BitmapFactory.Options options = ImageUtils.decodeBoundsFromPath(path);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = ImageUtils.calculateSampleSizeFor(options, width, height);

            preview.setImageBitmap(BitmapFactory.decodeFile(path, decodeOptions));
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * UI-thread half of logError: it repeats the destruction check because the activity may have
     * been destroyed while the call was queued.
     */
    public final void displayErrorDialog(Throwable throwable) {
        try {
            if (isCancelled()) {
                Utils.logLine("AcmeAndroidFramework", "An exception has happened while CameraActivity was being destroyed");

                return;
            }

            errorDialog = createErrorDialog(throwable);
            errorDialog.show();

            TextView textView = errorDialog.findViewById(android.R.id.message);

            if (textView != null) {
                textView.setTypeface(getUiTypeface());
            }
        } catch (Exception e) {
            e.printStackTrace();
            new BugReportSender(getApplicationContext(), throwable).start();
        }
    }

    /**
     * UI-thread half of showErrorDialog; like it, it keeps the caller's OK listener and restyles
     * the message text after show().
     */
    public final void showErrorDialogOnUi(Throwable throwable, DialogInterface.OnClickListener listener) {
        errorDialog = buildErrorDialogBuilder(throwable, null, listener).create();
        errorDialog.show();

        TextView textView = errorDialog.findViewById(android.R.id.message);

        if (textView != null) {
            textView.setTypeface(getUiTypeface());
        }
    }

    /**
     * Treats the URI's path as a local file and deletes it. Each problem is logged and ends the
     * attempt, and any exception is swallowed, so discarding a capture never fails.
     */
    public final void deleteFileFromDisk(Uri uri) {
        if (uri == null) {
            return;
        }

        try {
            String filePath = uri.getPath();

            if (TextUtils.isEmpty(filePath)) {
                Utils.logLine("AcmeAndroidFramework", "Cannot obtain file path from uri " + uri);

                return;
            }

            File file = new File(filePath);

            if (!file.exists()) {
                Utils.logLine("AcmeAndroidFramework", "File " + file.getAbsolutePath() + " does not exist");

                return;
            }

            if (!file.isFile()) {
                Utils.logLine("AcmeAndroidFramework", "Path " + file.getAbsolutePath() + " is not a file");

                return;
            }

            if (!file.delete()) {
                Utils.logLine("AcmeAndroidFramework", "Cannot delete file " + file.getAbsolutePath());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the row matching the URI through the content resolver; any exception is swallowed,
     * just as in deleteFileFromDisk.
     */
    public final void deleteMediaRecord(Uri uri) {
        if (uri != null) {
            try {
                getContentResolver().delete(uri, null, null);
            } catch (Exception ignored) {
            }
        }
    }

    public final CaptureMode getCaptureMode() {
        return captureMode;
    }

    public final AppCompatImageView getPhotoPreview() {
        return photoPreview;
    }

    /**
     * FilePreview marks the review screen shown after a capture; the other two values are the live
     * camera modes chosen from the intent.
     */
    public enum CaptureMode {
        FilePreview,
        PhotoCapture,
        VideoCapture
    }
}
