package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import app.ui.ImagePickerView;

/**
 * The photo control (field type PH) on an edit form: its camera button starts the capture intent
 * that writes the picture to a new temp file, bound to the app's own CameraActivity when the field
 * asks for the internal camera; the picture the camera wrote comes back (request 508) into the
 * app's files folder, the field and the control. CameraX gets no camera under Robolectric, so the
 * in-app capture itself is not run here.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {

    /** The edit form a test opened, closed after the test. */
    static class OpenedForm extends ExternalResource {
        ActivityController<EditViewHyper> controller;

        @Override
        protected void after() {
            if (controller != null)
                controller.pause().stop().destroy();
        }
    }

    @Rule
    public final OpenedForm opened = new OpenedForm();

    /** Opens the edit form of item 3 with PHOTO as a photo control (with these attributes) and waits for it. */
    static ActivityController<EditViewHyper> openForm(String photoAttributes) throws Exception {
        return openForm(UiTestApp.MAPPINGS.replace("<prop name=\"PHOTO\" type=\"IMG\" title=\"Photo\" group=\"2\"",
                "<prop name=\"PHOTO\" type=\"PH\" " + photoAttributes + " title=\"Photo\" group=\"1\""), "the photo control", "PHOTO");
    }

    /** Loads the app with these mappings, opens the edit form of item 3 with the camera allowed and waits for the field's control. */
    static ActivityController<EditViewHyper> openForm(String mappings, String what, String field) throws Exception {
        UiTestApp.load(mappings);
        shadowOf(xoneApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        final Intent intent = XoneBaseActivity.createActivityIntent(UiTestApp.collection("Items"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("ID", "3");
        intent.putExtra("locked", Boolean.FALSE);
        final ActivityController<EditViewHyper> controller = UiTestApp.<EditViewHyper>build(intent).setup();
        final View root = controller.get().getWindow().getDecorView();
        UiTestApp.waitFor(what, () -> Views.created(root, field), () -> Views.dialogTexts() + Views.describe(root));
        return controller;
    }

    /**
     * The capture the form started; other requests started meanwhile (binding an edit text starts a
     * 503 through XoneBaseActivity.openItem) are skipped.
     */
    static ShadowActivity.IntentForResult startedFor(Activity form, int requestCode) {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        UiTestApp.waitFor("request " + requestCode, () -> {
            for (ShadowActivity.IntentForResult started; found[0] == null && (started = shadowOf(form).getNextStartedActivityForResult()) != null; )
                if (started.requestCode == requestCode)
                    found[0] = started;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void cameraButtonStartsTheCaptureIntoATempFile() throws Exception {
        opened.controller = openForm("use-internal-camera=\"true\"");
        final EditViewHyper form = opened.controller.get();

        Views.control(form.getWindow().getDecorView(), "PHOTO").findViewById(ViewIds.cameraButton).performClick();

        final ShadowActivity.IntentForResult started = startedFor(form, 508);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        final Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(String.valueOf(output), output.getLastPathSegment().matches("ph_[0-9a-f-]{36}\\.jpg"));
        // The in-app camera finds the file of the capture on the form
        assertEquals(output.getLastPathSegment(), form.getTargetFile().getName());
    }

    @Test
    public void photoTakenWithTheCameraAppIsStoredInItsFieldAndShown() throws Exception {
        opened.controller = openForm("");
        final EditViewHyper form = opened.controller.get();
        final View root = form.getWindow().getDecorView();
        final ImagePickerView control = (ImagePickerView) Views.control(root, "PHOTO");
        control.findViewById(ViewIds.cameraButton).performClick();
        final ShadowActivity.IntentForResult started = startedFor(form, 508);
        assertNull(started.intent.getComponent());

        // The camera app writes the picture to EXTRA_OUTPUT and answers without data
        final File taken = form.getTargetFile();
        assertEquals(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment(), taken.getName());
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", taken);
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, null);

        final File stored = xoneApp.getInstance().getMediaFile(taken.getName());
        UiTestApp.waitFor("the photo in its field", () -> taken.getName().equals(form.getDataObject().GetRawStringField("PHOTO")));
        assertTrue(stored.length() > 0);
        assertFalse(taken.exists());
        // In place of the placeholder, the control shows the picture
        UiTestApp.waitFor("the photo on the control", () -> control.getImageView().getDrawable() instanceof BitmapDrawable);
    }
}
