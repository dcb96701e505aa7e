package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The photo control (field type PH) on an edit form: its camera button starts the capture intent
 * that writes the picture to a new temp file, bound to the app's own CameraActivity when the field
 * asks for the internal camera. CameraX gets no camera under Robolectric, so the capture itself is
 * not run here.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {

    private ActivityController<EditViewHyper> controller;

    @After
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void cameraButtonStartsTheCaptureIntoATempFile() throws Exception {
        UiTestApp.load(UiTestApp.MAPPINGS.replace("<prop name=\"PHOTO\" type=\"IMG\" title=\"Photo\" group=\"2\"",
                "<prop name=\"PHOTO\" type=\"PH\" use-internal-camera=\"true\" title=\"Photo\" group=\"1\""));
        shadowOf(xoneApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Items"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        intent.putExtra("locked", Boolean.FALSE);
        controller = UiTestApp.<EditViewHyper>build(intent).setup();
        final EditViewHyper form = controller.get();
        final View root = form.getWindow().getDecorView();
        UiTestApp.waitFor("the photo control", () -> Views.created(root, "PHOTO"), () -> Views.dialogTexts() + Views.describe(root));

        Views.control(root, "PHOTO").findViewById(ViewIds.cameraButton).performClick();

        final ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(508, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        final Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(String.valueOf(output), output.getLastPathSegment().matches("ph_[0-9a-f-]{36}\\.jpg"));
    }
}
