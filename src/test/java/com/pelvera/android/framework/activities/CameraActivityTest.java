package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The app's own camera screen started by a photo control that asks for the internal camera: it
 * finds the field and the capture file on the form, and the shot it hands back reaches the field.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Rule
    public final CameraControlTest.OpenedForm opened = new CameraControlTest.OpenedForm();

    @Test
    public void inAppCameraFindsItsFieldAndItsAcceptedPhotoReachesTheField() throws Exception {
        opened.controller = CameraControlTest.openForm("use-internal-camera=\"true\"");
        final EditViewHyper form = opened.controller.get();
        Views.control(form.getWindow().getDecorView(), "PHOTO").findViewById(ViewIds.cameraButton).performClick();
        final ShadowActivity.IntentForResult started = CameraControlTest.startedFor(form, 508);
        final ActivityController<CameraActivity> cameraController = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        final CameraActivity camera = cameraController.get();
        try {
            // Its setup ran to the end (a setup error leaves the buttons unset); CameraX then
            // reports that the host has no camera
            assertNotNull(Views.dialogTexts(), camera.primaryButton);
            assertEquals("PHOTO", camera.cameraView.getTag());
            assertEquals(form.getTargetFile(), camera.targetFile);

            // CameraX (no camera under Robolectric) saves the shot as a new file of the files
            // folder; accepting the shot hands its uri back to the form
            final File shot = xoneApp.getInstance().getMediaFile("ph_shot.jpg");
            ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", shot);
            camera.onAcceptClicked(Uri.fromFile(shot), camera.primaryButton);
            assertTrue(camera.isFinishing());
            shadowOf(form).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

            final String name = form.getTargetFile().getName();
            UiTestApp.waitFor("the photo in its field", () -> name.equals(form.getDataObject().GetRawStringField("PHOTO")));
            assertTrue(xoneApp.getInstance().getMediaFile(name).length() > 0);
        } finally {
            cameraController.pause().stop().destroy();
        }
    }
}
