package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.pelvera.android.framework.xoneApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Recording a video from a script of an edit form: ui.StartCamera(field, "video") starts the video
 * capture (request 504) and the clip the camera app hands back ends up in the app's files folder
 * and in the field. With callbacks (JavaScript), onSuccess gets the stored picture's path and a
 * cancelled capture runs onCancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRecordTest {

    @Rule
    public final CameraControlTest.OpenedForm opened = new CameraControlTest.OpenedForm();

    @Test
    public void scriptRecordsAVideoIntoItsField() throws Exception {
        opened.controller = CameraControlTest.openForm(UiTestApp.MAPPINGS
                .replace("      <rename>\n", "      <prop name=\"RECORD\" type=\"B\" title=\"Record\" group=\"1\" visible=\"1\" method=\"ExecuteNode(takevideo)\"/>\n"
                        + "      <takevideo>\n        <action name=\"runscript\">\n          <script language=\"VBScript\">\n"
                        + "            ui.StartCamera \"PAGE\", \"video\"\n          </script>\n        </action>\n      </takevideo>\n"
                        + "      <rename>\n"), "the record button", "RECORD");
        final EditViewHyper form = opened.controller.get();
        final View root = form.getWindow().getDecorView();

        Views.control(root, "RECORD").performClick();
        final ShadowActivity.IntentForResult started = CameraControlTest.startedFor(form, 504);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        assertNull(started.intent.getComponent());
        final File target = form.getTargetFile();
        assertEquals(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment(), target.getName());

        // A camera app that keeps the clip in its own file hands back that file's uri
        final File clip = new File(xoneApp.getInstance().getCacheDir(), "camera-app-clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

        UiTestApp.waitFor("the clip in its field", () -> target.getName().equals(form.getDataObject().GetRawStringField("PAGE")), Views::dialogTexts);
        assertEquals(clip.length(), xoneApp.getInstance().getMediaFile(target.getName()).length());
        assertFalse(target.exists());
        assertTrue(clip.exists());
    }

    @Test
    public void scriptsCallbacksGetThePhotoOrTheCancel() throws Exception {
        // A new process has no script engine yet; Robolectric keeps the one an earlier test made.
        com.pelvera.android.javascript.XOneJavascript.rhinoEngine = null;
        // The JavaScript runs interpreted (no dex compiler here)
        opened.controller = CameraControlTest.openForm(UiTestApp.MAPPINGS.replace("<app ", "<app script-optimization-level=\"-1\" ")
                .replace("      <rename>\n", "      <prop name=\"SHOOT\" type=\"B\" title=\"Shoot\" group=\"1\" visible=\"1\" method=\"ExecuteNode(shoot)\"/>\n"
                        + "      <shoot>\n        <action name=\"runscript\">\n          <script language=\"javascript\">\n"
                        + "            ui.startCamera({type: 'photo', propName: '', onSuccess: function(path) { self.put('NAME', path); },\n"
                        + "                onCancelled: function() { self.put('NAME', 'cancelled'); }});\n"
                        + "          </script>\n        </action>\n      </shoot>\n      <rename>\n"), "the shoot button", "SHOOT");
        final EditViewHyper form = opened.controller.get();
        final View root = form.getWindow().getDecorView();

        Views.control(root, "SHOOT").performClick();
        ShadowActivity.IntentForResult started = CameraControlTest.startedFor(form, 508);
        final File taken = form.getTargetFile();
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", taken);
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, null);
        // onSuccess gets the path of the picture, stored in the app's files folder
        final File stored = xoneApp.getInstance().getMediaFile(taken.getName());
        UiTestApp.waitFor("onSuccess", () -> stored.getAbsolutePath().equals(form.getDataObject().GetRawStringField("NAME")), Views::dialogTexts);
        assertTrue(stored.length() > 0);

        Views.control(root, "SHOOT").performClick();
        started = CameraControlTest.startedFor(form, 508);
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        UiTestApp.waitFor("onCancelled", () -> "cancelled".equals(form.getDataObject().GetRawStringField("NAME")), Views::dialogTexts);
    }
}
