package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.pelvera.android.framework.notifications.XOneNotificationClickReceiver;
import com.pelvera.android.framework.receivers.BootCompletedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.task2.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDbConnectionData;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    // Job: the framework broadcast receiver answers its actions and commands.
    @Test
    public void broadcastReceiverAnswersItsCommands() {
        Context context = RuntimeEnvironment.getApplication();
        XoneApplication app = (XoneApplication) DemoApp.load();
        app.GetCollection("Items").LoadAll();
        XoneDbConnectionData connection = (XoneDbConnectionData) app.GetConnection();
        assertTrue(connection.mainConnection != null);
        context.sendBroadcast(new Intent("XONESPECIALCOMMAND").setPackage(context.getPackageName()).putExtra("command", "closedatabaseconnections"));
        DemoApp.idleUntil(() -> connection.mainConnection == null);

        context.sendBroadcast(new Intent("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING").setPackage(context.getPackageName()).putExtra("locked", true));
        DemoApp.idleUntil(() -> context.getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", Context.MODE_PRIVATE).getBoolean("locked", false));
        // A locked framework starts no app: the launcher shows the locked dialog.
        mainEntry entry = StartApp.startLauncher(new Intent(Intent.ACTION_MAIN));
        assertTrue(entry.lockedDialog.isShowing());
        assertEquals(context.getString(StringIds.lockedMessage), ((TextView) entry.lockedDialog.findViewById(android.R.id.message)).getText().toString());
    }

    // Job: after boot the framework hands over to its Live services when it is a Live build, and starts no screen otherwise.
    @Test
    public void bootCompletedStartsLiveOnlyInALiveBuild() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, BootCompletedReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Bundle metaData = new Bundle();
        metaData.putBoolean("isXOneLive", true);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, BootCompletedReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.pelvera.live.services.CheckServiceStatus", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    // Job: a tap on a notification whose callback is gone (no app loaded) starts the launcher with the tap's data.
    @Test
    public void notificationTapWithoutSessionRelaunchesTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(context, XOneNotificationClickReceiver.class).putExtra("notificationId", 7).putExtra("notificationButtonId", 2));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(mainEntry.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("executeOnRecovery", false));
        assertEquals(7, started.getBundleExtra("intentBundle").getInt("notificationId"));
        assertEquals(2, started.getBundleExtra("intentBundle").getInt("notificationButtonId"));
    }
}
