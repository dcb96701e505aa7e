package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.task2.DemoApp;

@RunWith(RobolectricTestRunner.class)
public class LoadAppActivityTest {

    // Job: the loading screen shows its error when license.ini is missing.
    @Test
    public void loadingScreenShowsMissingLicenceError() {
        File dir = DemoApp.install();
        assertTrue(new File(dir, "license.ini").delete());
        xoneApp.getInstance().createAppData("demo");
        LoadAppActivity screen = Robolectric.buildActivity(LoadAppActivity.class).setup().get();
        DemoApp.idleUntil(() -> screen.errorDialog != null && screen.errorDialog.isShowing());
        TextView message = screen.errorDialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("license.ini"));
    }
}
