/*
 * Signature capture screen. Intent extras set the orientation, output size, stroke color, fade
 * interval, background image and button images. The overlay reports each finished gesture to
 * onGestureEnded, which appends its strokes to accumulatedGesture. Save writes that drawing as a
 * JPEG named "gesture.jpg" in the files directory and closes the screen, while clear resets it.
 * finishReceiver is registered for a finish broadcast in onCreate and unregistered in onDestroy,
 * and errors are shown in one dialog at a time.
 */
package com.pelvera.android.framework.activities;

import androidx.core.content.res.ResourcesCompat;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import app.core.ErrorReporter;
import app.error.Reflect;
import app.error.ResIdsGroupC;
import app.error.Throwables;
import app.image.ViewLayoutHelper;
import app.receivers2.FinishSignActivityReceiver;
import app.util.IntentUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import errors.ErrorFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public final class XoneSignActivity
        extends Activity
        implements
            GestureOverlayView.OnGestureListener,
            ErrorReporter {

    public GestureOverlayView gestureOverlay;
    /**
     * The gesture most recently finished on the overlay; it is null while a new one is being
     * drawn.
     */
    public Gesture currentGesture;
    /**
     * Holds every stroke drawn since the screen opened or since the last clear; this is the
     * drawing that gets saved.
     */
    public Gesture accumulatedGesture;
    public String backgroundPath;
    /**
     * Output size in pixels; a value of 0 from the intent means that side is taken from the
     * drawing's bounding box.
     */
    public int maxWidth;
    public int maxHeight;
    /**
     * Set when a stroke starts and cleared by the clear button; save writes a file only when this
     * is true.
     */
    public boolean hasGesture;
    /**
     * Intermediate bitmaps of saveGesture, recycled and set to null when it ends.
     */
    public Bitmap signBitmap, gestureBitmap;
    public ImageButton saveButton;
    /**
     * Kept so that a second error does not stack another dialog, and so onDestroy can dismiss it.
     */
    public AlertDialog errorDialog;
    public final FinishSignActivityReceiver finishReceiver = new FinishSignActivityReceiver(this);

    /**
     * Font applied to the message text of the error dialog.
     */
    private Typeface getSignTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), ResIdsGroupC.firstId);
    }

    private AlertDialog createErrorDialog(final Throwable ex) {
        final AlertDialog errDialog = XoneBaseActivity.buildErrorDialog(this, ex, null, null).create();
        errDialog.setOwnerActivity(this);
        return errDialog;
    }

    /**
     * Static, so other code can find the saved signature without an instance. Every save
     * overwrites the same file.
     */
    public static File getGestureFile(final Context context) {
        final Context appContext = context.getApplicationContext();

        return new File(appContext.getFilesDir(), "gesture.jpg");
    }

    @Override
    public void logError(final Throwable th) {
        // In silent mode, ErrorFactory errors are dropped entirely, without even a stack trace.
        if ((th instanceof ErrorFactory) && xoneApp.getInstance().isSilentMode()) {
            return;
        }

        th.printStackTrace();

        if (this.isActivityDestroyed()) {
            Utils.logLine(
                    "XOneAndroidFramework",
                    "An exception has happened while the activity was being destroyed");
        } else {

            // While a dialog is already showing, further errors are only printed.
            if (this.errorDialog != null && this.errorDialog.isShowing()) {
                return;
            }

            // Dialogs need the UI thread, so calls from other threads post showErrorDialog there
            // instead.
            if (!Utils.isMainThread()) {
                this.runOnUiThread(() -> this.showErrorDialog(th));
            } else {
                this.errorDialog = createErrorDialog(th);
                this.errorDialog.show();

                final TextView textView = this.errorDialog.findViewById(android.R.id.message);

                if (textView != null) {
                    textView.setTypeface(getSignTypeface());
                }
            }
        }
    }

    public boolean isActivityDestroyed() {
        return this.isDestroyed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        /* Get Intent */
        final Intent i = this.getIntent();
        final String screenOrientation = IntentUtils.getStringExtraOr(i, "screen-orientation", "");

        this.maxWidth = IntentUtils.getIntExtraOr(i, "file-maxwidth", 0);
        this.maxHeight = IntentUtils.getIntExtraOr(i, "file-maxheight", 0);
        final String strokeColor = IntentUtils.getStringExtraOr(i, "stroke-color", "");
        // The default fade offset of 120000 ms keeps drawn strokes on the overlay for two minutes
        // after a gesture ends.
        final long interval = IntentUtils.getLongExtraOr(i, "interval", 120000L);
        this.backgroundPath = IntentUtils.getStringExtraOr(i, "imgbk", "");
        // These are image files used as backgrounds for the save and clear buttons; null keeps the
        // layout's images.
        final File saveFile = (File) IntentUtils.getSerializableExtraOr(i, "img-save", null);
        final File deleteFile = (File) IntentUtils.getSerializableExtraOr(i, "img-delete", null);

        // Called before super.onCreate and setContentView.
        ViewLayoutHelper.setScreenOrientation(this, screenOrientation);

        super.onCreate(savedInstanceState);

        // The same receiver instance is unregistered in onDestroy.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(this.finishReceiver,
                        new IntentFilter("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));

        this.setContentView(LayoutIds.sign_activity);

        this.gestureOverlay = this.findViewById(ViewIds.sign_gesture_overlay);

        this.saveButton = this.findViewById(ViewIds.sign_save_button);
        if (saveFile != null) {
            final Drawable backImage =
                    Drawable.createFromPath(saveFile.getAbsolutePath());
            this.saveButton.setBackground(backImage);
        }
        this.saveButton.setOnClickListener(this::onSaveClicked);

        final ImageButton clearButton = this.findViewById(ViewIds.sign_clear_button);
        if (deleteFile != null) {
            final Drawable backImage =
                    Drawable.createFromPath(deleteFile.getAbsolutePath());
            clearButton.setBackground(backImage);
        }
        clearButton.setOnClickListener(this::onClearClicked);

        this.accumulatedGesture = null;

        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws on anything
        // else. An empty value keeps the layout's color.
        if (!TextUtils.isEmpty(strokeColor)) {
            this.gestureOverlay.setGestureColor(Color.parseColor(strokeColor));
            Reflect.invokeByName(this.gestureOverlay, "init");
        }

        // Set Stroke type
        this.gestureOverlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);

        // Set Fade offset
        this.gestureOverlay.setFadeOffset(interval);

        // Set Listeners and fallbacks
        this.gestureOverlay.addOnGestureListener(this);
        this.gestureOverlay.addOnGesturePerformedListener((unused, unused2) -> {
            // Empty fallback
        });

        // Only a path to an existing regular file is used; otherwise the overlay keeps its own
        // background.
        final String backImg = this.getBackgroundImagePath();
        if (!TextUtils.isEmpty(backImg)) {
            final Drawable backImage =
                    Drawable.createFromPath(backImg);
            this.gestureOverlay.setBackground(backImage);
        }

        // On API 35 and newer, the content view gets margins equal to the system bar insets, and
        // the insets are consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            final View content = this.findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
                final androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = insets.top;
                mlp.leftMargin = insets.left;
                mlp.bottomMargin = insets.bottom;
                mlp.rightMargin = insets.right;
                v.setLayoutParams(mlp);

                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    public void onDestroy() {
        final LocalBroadcastManager broadcaster;
        broadcaster = LocalBroadcastManager.getInstance(this);

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            broadcaster.unregisterReceiver(this.finishReceiver);
        } catch (final IllegalArgumentException ex) {
            // Consume error
        }

        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity.
        if (this.errorDialog != null) {
            try {
                if (this.errorDialog.isShowing()) {
                    this.errorDialog.dismiss();
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onGesture(final GestureOverlayView overlay, final MotionEvent event) {
        // Empty fallback
    }

    @Override
    public void onGestureCancelled(final GestureOverlayView overlay, final MotionEvent event) {
        // Empty fallback
    }

    /**
     * Copies each stroke of the finished gesture into accumulatedGesture, creating it on the first
     * call. Example: a two-stroke gesture followed by a one-stroke gesture gives three accumulated
     * strokes. Save is re-enabled only here, so it stays off while drawing.
     */
    @Override
    public void onGestureEnded(final GestureOverlayView overlay, final MotionEvent event) {
        int i;
        GestureStroke stroke;

        // Set current Gesture data
        this.currentGesture = overlay.getGesture();

        // Append the strokes to the accumulated gesture
        if (this.accumulatedGesture == null) {
            this.accumulatedGesture = new Gesture();
        }

        for (i = 0; i < this.currentGesture.getStrokesCount(); i++) {
            stroke = this.currentGesture.getStrokes().get(i);
            this.accumulatedGesture.addStroke(stroke);
        }

        // Se puede guardar
        this.saveButton.setEnabled(true);
    }

    /**
     * Save stays disabled until onGestureEnded, so a half-drawn stroke cannot be saved.
     */
    @Override
    public void onGestureStarted(final GestureOverlayView overlay, final MotionEvent event) {
        // Se ha dibujado
        this.hasGesture = true;

        // No se puede guardar
        this.saveButton.setEnabled(false);

        this.currentGesture = null;
    }

    /**
     * Return the location for the gesture image
     * @return File Image file where the gesture should be saved
     */
    public final File getGestureFileForActivity() {
        return getGestureFile(this.getApplicationContext());
    }

    /**
     * Returns "" when no background was given or the path is not an existing regular file, so
     * callers only need to test for emptiness.
     */
    public final String getBackgroundImagePath() {
        if (TextUtils.isEmpty(this.backgroundPath)) {
            return "";
        }

        final File f = new File(this.backgroundPath);
        return f.exists() && f.isFile() ? f.getAbsolutePath() : "";
    }

    @Override
    public void showMessage(String message) {
        // Posted to the UI thread, so callers on any thread may use it.
        runOnUiThread(() -> android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show());
    }

    @Override
    public void showErrorDialog(Throwable th, android.content.DialogInterface.OnClickListener listener) {
        showErrorDialog(th);
    }

    /**
     * Unlike logError, this replaces the dialog reference without checking whether one is already
     * showing.
     */
    public final void showErrorDialog(final Throwable th) {
        if (this.isActivityDestroyed()) {
            Utils.logLine(
                    "XOneAndroidFramework",
                    "An exception has happened while the activity was being destroyed");
        } else {
            this.errorDialog = this.createErrorDialog(th);
            this.errorDialog.show();

            final TextView textView = this.errorDialog.findViewById(android.R.id.message);

            if (textView != null) {
                textView.setTypeface(this.getSignTypeface());
            }
        }
    }

    /**
     * Callback when the clear button is pressed
     * @param ignoredView  Calling view
     */
    public final void onClearClicked(final View ignoredView) {
        try {
            if (this.gestureOverlay != null) {
                // Any running clear animation is cancelled first; clear(true) then removes the
                // drawing with an animated fade.
                this.gestureOverlay.cancelClearAnimation();
                this.gestureOverlay.clear(true);
                this.hasGesture = false;
            }

            // The stroke list is emptied in place, and accumulatedGesture is reset.
            this.accumulatedGesture = null;
            if (this.currentGesture != null) {
                final List<?> lstStrokes = this.currentGesture.getStrokes();

                if (lstStrokes != null) {
                    lstStrokes.clear();
                }
            }
        } catch (final Exception ex) {
            this.logError(ex);
        }
    }

    /**
     * Callback when the save button is pressed
     * @param ignoredView Which view triggered this
     */
    public final void onSaveClicked(final View ignoredView) {
        // Save gesture
        try {
            // With no stroke drawn, nothing is written but the screen still closes. If saving
            // throws, finish is skipped and the error dialog appears.
            if (this.hasGesture) {
                this.saveGesture();
            }

            // Close activity
            this.finish();
        } catch (final Exception ex) {
            this.logError(ex);
        }
    }

    /**
     * Persist gesture drawing as a JPEG file
     */
    public final void saveGesture() throws FileNotFoundException {
        final File gestureFile = this.getGestureFileForActivity();

        try {
            // Example: a 300×120 bounding box with no size extras gives a 300×120 image, and
            // file-maxwidth 600 alone gives 600×120. If either side ends up 0 or less, nothing is
            // written.
            final int width = (int) this.accumulatedGesture.getBoundingBox().width();
            final int height = (int) this.accumulatedGesture.getBoundingBox().height();
            if (this.maxWidth == 0) {
                this.maxWidth = width;
            }
            if (this.maxHeight == 0) {
                this.maxHeight = height;
            }

            if (this.maxWidth > 0 && this.maxHeight > 0) {
                final String backImg = this.getBackgroundImagePath();

                // With a background, the overlay view itself is rendered so the background appears
                // in the file. Without one, the strokes are drawn in opaque black with an 8 pixel
                // inset onto a white bitmap of the target size, which uses the gesture bitmap's
                // config.
                if (!TextUtils.isEmpty(backImg)) {
                    Utils.saveViewAsImage(this.gestureOverlay, Bitmap.CompressFormat.JPEG,
                            this.maxWidth, this.maxHeight, gestureFile.getAbsolutePath());
                } else {

                    // Generate bitmap from gesture draw
                    this.gestureBitmap = this.accumulatedGesture.toBitmap(
                            this.maxWidth,
                            this.maxHeight,
                            8,
                            Color.parseColor("#FF000000"));

                    // Get original bitmap configuration
                    final Bitmap.Config conf = this.gestureBitmap.getConfig();

                    // Create a Bitmap in which we will draw our gesture and background
                    this.signBitmap = Bitmap.createBitmap(this.maxWidth, this.maxHeight, conf);

                    // Prepare canvas to draw on signBitmap
                    final Canvas canvas = new Canvas(this.signBitmap);

                    // Draw the background color
                    canvas.drawColor(Color.WHITE);

                    // Draw over the signBitmap the gesture Bitmap
                    canvas.drawBitmap(this.gestureBitmap, 0, 0, null);

                    // Persist signBitmap
                    this.saveBitmapToFile(gestureFile);
                }
            }
        } finally {
            // Runs even when writing fails. In the background branch both fields are still null
            // when they reach this call.
            Utils.recycleBitmaps(this.gestureBitmap, this.signBitmap);
            this.gestureBitmap = this.signBitmap = null;
        }
    }

    /**
     * Save Signed bitmap as a file
     * @param gestureFile JPEG saved image representing the Gesture
     * @throws FileNotFoundException If file cant be found to open OutputStream
     */
    public final void saveBitmapToFile(final File gestureFile)
                throws FileNotFoundException {
        // Opening the stream can throw FileNotFoundException before the try block, in which case
        // there is no partial file to delete.
        final FileOutputStream output = new FileOutputStream(gestureFile);
        try {

            // 100 is the highest JPEG quality setting.
            this.signBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            Utils.closeQuietly(output);
        } catch(final Exception ex) {
            // On failure the partial file is deleted so no broken JPEG remains at the shared path,
            // and the cause is rethrown unchecked through Throwables.propagate.
            Utils.closeQuietly(output);
            if (gestureFile.delete()) {
                Utils.logLine(
                        "XOneAndroidFramework",
                        "XoneSignActivity.dumpToFile(): Rethrowing exception. File " + gestureFile.getAbsolutePath() + " was deleted correctly" );
            } else {
                Utils.logLine(
                        "XOneAndroidFramework",
                        "XoneSignActivity.dumpToFile(): Rethrowing exception. File " + gestureFile.getAbsolutePath() + " was NOT deleted correctly" );
            }
            throw Throwables.propagate(ex);
        }
    }
}
