package com.pelvera.android.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.receivers.BootCompletedReceiver;
import com.pelvera.android.framework.receivers.XoneBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import app.task2.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDbConnectionData;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    // Job: the launcher installs and loads the bundled app and opens its entry point, the list of Items.
    @Test
    public void launchOpensTheEntryPointList() throws Exception {
        mainEntry entry = Robolectric.buildActivity(mainEntry.class).setup().get();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Activity list = null;
        long end = System.currentTimeMillis() + 120000;
        while (list == null && System.currentTimeMillis() < end) {
            DemoApp.idleUntil(() -> true);
            Thread.sleep(20);
            Intent next = shadowApp.getNextStartedActivity();
            if (next == null) continue;
            Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            if (started instanceof LoadAppActivity) {
                // The system hands the result of the loading screen back to the launcher.
                DemoApp.idleUntil(started::isFinishing);
                shadowOf(entry).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
            } else if (started instanceof MainListCollectionActivity) {
                list = started;
            }
        }
        assertTrue("entry point not opened", list != null);
        View root = list.getWindow().getDecorView();
        DemoApp.idleUntil(() -> texts(root).contains("Dates"));
        assertTrue(texts(root).contains("Apples"));
    }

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

    // Job: the framework broadcast receiver answers its actions and commands.
    @Test
    public void broadcastReceiverAnswersItsCommands() {
        Context context = RuntimeEnvironment.getApplication();
        XoneApplication app = (XoneApplication) DemoApp.load();
        app.GetCollection("Items").LoadAll();
        XoneDbConnectionData connection = (XoneDbConnectionData) app.GetConnection();
        assertTrue(connection.mainConnection != null);
        new XoneBroadcastReceiver().onReceive(context, new Intent("XONESPECIALCOMMAND").putExtra("command", "closedatabaseconnections"));
        assertTrue(connection.mainConnection == null);

        new XoneBroadcastReceiver().onReceive(context, new Intent("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING").putExtra("locked", true));
        assertTrue(context.getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", Context.MODE_PRIVATE).getBoolean("locked", false));
    }

    // Job: after boot, the receiver starts nothing when the app is not an embedded Live app.
    @Test
    public void bootCompletedStartsNothingWithoutLive() {
        new BootCompletedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
