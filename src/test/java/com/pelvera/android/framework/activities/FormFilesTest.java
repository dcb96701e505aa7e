package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

import app.ui.dialogs.ActivityProgressDialog;
import app.ui.dialogs.HorizontalProgressDialog;

/**
 * The file, picture, video, signature and date controls of an edit form: each button starts what
 * it stands for, and the answer handed back lands in the field (and the app's files); a node's wait
 * dialog and its script's progress show in the project's own progress dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class FormFilesTest {

    @Rule
    public final CameraControlTest.OpenedForm opened = new CameraControlTest.OpenedForm();

    private EditViewHyper form;
    private View root;

    /** Opens item 3 with an attachment, a picture, a video, a signature, a date and a button with progress on its first page. */
    private void open() throws Exception {
        opened.controller = CameraControlTest.openForm(UiTestApp.MAPPINGS
                .replace("<prop name=\"PHOTO\" type=\"IMG\" title=\"Photo\" group=\"2\"", "<prop name=\"PHOTO\" type=\"PH\" attach-allowed=\"true\" title=\"Photo\" group=\"1\"")
                .replace("readonly=\"false\" title=\"Signature\" group=\"2\"", "readonly=\"false\" title=\"Signature\" group=\"1\"")
                .replace("title=\"Due\" group=\"2\"", "title=\"Due\" group=\"1\"")
                .replace("      <prop name=\"PAGE\"", "      <prop name=\"DOC\" type=\"AT\" show-long-tap-menu=\"true\" title=\"Document\" group=\"1\" visible=\"1\"/>\n"
                        + "      <prop name=\"CLIP\" type=\"VD\" title=\"Clip\" group=\"1\" visible=\"1\"/>\n"
                        + "      <prop name=\"COPY\" type=\"B\" title=\"Copy\" group=\"1\" visible=\"1\" method=\"ExecuteNode(copy)\"/>\n"
                        + "      <copy wait-dialog-text=\"Copying files\">\n        <action name=\"runscript\">\n          <script language=\"VBScript\">\n"
                        + "            ui.SetMaxWaitDialog 10\n            ui.UpdateWaitDialog \"Copied 4\", 4\n          </script>\n        </action>\n      </copy>\n"
                        + "      <prop name=\"PAGE\""),
                "the controls", "PHOTO");
        form = opened.controller.get();
        root = form.getWindow().getDecorView();
        UiTestApp.waitFor("the controls", () -> Views.created(root, "DOC", "CLIP", "SIGN", "DUE", "COPY"), () -> Views.dialogTexts() + Views.describe(root));
    }

    private void click(String field, int button) {
        Views.control(root, field).findViewById(button).performClick();
    }

    /** Waits for the field to hold the value (to be empty for null). */
    private void waitForField(String field, String value) {
        UiTestApp.waitFor(field + "=" + value, () -> value == null ? TextUtils.isEmpty(form.getDataObject().GetRawStringField(field))
                        : value.equals(form.getDataObject().GetRawStringField(field)),
                () -> Views.dialogTexts() + " " + field + "=" + form.getDataObject().GetRawStringField(field));
    }

    @Test
    public void attachButtonTakesAFileFromTheFileBrowserAndDeleteClearsIt() throws Exception {
        open();
        final File report = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        Files.write(report.toPath(), "%PDF-1.4\n".getBytes());
        click("DOC", ViewIds.browseButton);
        final ShadowActivity.IntentForResult started = CameraControlTest.startedFor(form, 512);
        assertTrue(started.intent.getBooleanExtra("showLongTapMenu", false));

        // The program's file browser lists the storage; with the long-tap menu on, a tap still hands the file back
        final XoneFileBrowser browser = UiTestApp.<XoneFileBrowser>build(started.intent).setup().get();
        final RecyclerView list = browser.findViewById(ViewIds.fileList);
        UiTestApp.waitFor("the file in the browser", () -> Views.all(list, TextView.class).stream().anyMatch(t -> "report.pdf".contentEquals(t.getText())));
        list.findContainingItemView(Views.all(list, TextView.class).stream().filter(t -> "report.pdf".contentEquals(t.getText())).findFirst().get()).performClick();
        assertTrue(browser.isFinishing());
        shadowOf(form).receiveResult(started.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        waitForField("DOC", "report.pdf");
        assertEquals(9, xoneApp.getInstance().getMediaFile("report.pdf").length());
        assertTrue(report.exists());

        click("DOC", ViewIds.clearImageButton);
        waitForField("DOC", null);
    }

    @Test
    public void galleryAndVideoButtonsFillTheirFieldsAndDeleteButtonsClearThem() throws Exception {
        open();
        click("PHOTO", ViewIds.pictureButton);
        ShadowActivity.IntentForResult started = CameraControlTest.startedFor(form, 512);
        assertTrue(started.intent.getBooleanExtra("pictureonly", false));
        final File beach = new File(Environment.getExternalStorageDirectory(), "beach.jpg");
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", beach);
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(beach)));
        waitForField("PHOTO", "beach.jpg");
        assertEquals(beach.length(), xoneApp.getInstance().getMediaFile("beach.jpg").length());

        click("CLIP", ViewIds.videoButton);
        started = CameraControlTest.startedFor(form, 504);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        final File clip = form.getTargetFile();
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitForField("CLIP", clip.getName());

        click("PHOTO", ViewIds.clearValueButton);
        waitForField("PHOTO", null);
        click("CLIP", ViewIds.clearValueButton);
        waitForField("CLIP", null);
    }

    @Test
    public void signatureDrawnOnTheSignScreenLandsInItsField() throws Exception {
        open();
        click("SIGN", ViewIds.signButton);
        final ShadowActivity.IntentForResult started = CameraControlTest.startedFor(form, 505);
        final XoneSignActivity sign = UiTestApp.<XoneSignActivity>build(started.intent).setup().get();

        // A stroke across the pad, then save: the screen writes its gesture file and finishes
        final GestureOverlayView pad = sign.findViewById(ViewIds.sign_gesture_overlay);
        final long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10 + 20 * i, 10 + 12 * i, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 210, 130, 0));
        sign.findViewById(ViewIds.sign_save_button).performClick();
        assertTrue(sign.isFinishing());
        shadowOf(form).receiveResult(started.intent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());

        UiTestApp.waitFor("the signature in its field", () -> String.valueOf(form.getDataObject().GetRawStringField("SIGN")).matches("sg_[0-9a-f-]{36}\\.jpg"),
                () -> Views.dialogTexts() + " SIGN=" + form.getDataObject().GetRawStringField("SIGN"));
        assertTrue(xoneApp.getInstance().getMediaFile(form.getDataObject().GetRawStringField("SIGN")).length() > 0);
        assertFalse(XoneSignActivity.getGestureFile(form).exists());

        click("SIGN", ViewIds.clearValueButton);
        waitForField("SIGN", null);
    }

    @Test
    public void datePickedIsStoredAsTheDate() throws Exception {
        open();
        click("DUE", ViewIds.dateButton);
        UiTestApp.waitFor("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2027, Calendar.AUGUST, 19);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        UiTestApp.waitFor("the date in its field", () -> form.getDataObject().get("DUE") instanceof Calendar);
        final Calendar due = (Calendar) form.getDataObject().get("DUE");
        assertEquals(2027, due.get(Calendar.YEAR));
        assertEquals(Calendar.AUGUST, due.get(Calendar.MONTH));
        assertEquals(19, due.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void aNodeShowsTheWaitDialogAndItsScriptTheProgress() throws Exception {
        open();
        Views.control(root, "COPY").performClick();
        UiTestApp.waitFor("the progress", () -> ShadowDialog.getLatestDialog() instanceof HorizontalProgressDialog
                && ((HorizontalProgressDialog) ShadowDialog.getLatestDialog()).getProgress() == 4, Views::dialogTexts);
        final HorizontalProgressDialog progress = (HorizontalProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(10, progress.getMax());
        assertEquals("Copied 4", ((ShadowProgressDialog) shadowOf(progress)).getMessage().toString());

        // The node's own wait dialog, gone once the node ended
        final Dialog wait = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ActivityProgressDialog).findFirst().get();
        assertEquals("Copying files", ((ShadowProgressDialog) shadowOf(wait)).getMessage().toString());
        UiTestApp.waitFor("the node's end", () -> !wait.isShowing());
    }
}
