package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Recording a video from a script of an edit form: ui.StartCamera(field, "video") starts the video
 * capture (request 504) and the clip the camera app hands back ends up in the app's files folder
 * and in the field.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRecordTest {

    private ActivityController<EditViewHyper> controller;

    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void scriptRecordsAVideoIntoItsField() throws Exception {
        UiTestApp.load(UiTestApp.MAPPINGS
                .replace("      <rename>\n", "      <prop name=\"RECORD\" type=\"B\" title=\"Record\" group=\"1\" visible=\"1\" method=\"ExecuteNode(takevideo)\"/>\n"
                        + "      <takevideo>\n        <action name=\"runscript\">\n          <script language=\"VBScript\">\n"
                        + "            ui.StartCamera \"PAGE\", \"video\"\n          </script>\n        </action>\n      </takevideo>\n"
                        + "      <rename>\n"));
        shadowOf(xoneApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Items"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        intent.putExtra("locked", Boolean.FALSE);
        controller = UiTestApp.<EditViewHyper>build(intent).setup();
        final EditViewHyper form = controller.get();
        final View root = form.getWindow().getDecorView();
        UiTestApp.waitFor("the record button", () -> Views.created(root, "RECORD"), () -> Views.dialogTexts() + Views.describe(root));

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
}
