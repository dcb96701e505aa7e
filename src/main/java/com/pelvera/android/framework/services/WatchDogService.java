/*
 * Restarts the app's launcher activity when the main entry has gone inactive. scheduleWatchDog
 * sets an inexact repeating wake-up alarm that starts this service about every 10 seconds with a
 * marker extra. On each tick, onStartCommand checks the main entry. When it is missing or
 * inactive, it cancels the alarm and schedules the main entry activity to open 70 ms later.
 * isScheduled, scheduleWatchDog and cancelWatchDog all build this same intent with request code
 * 12538, so they address one shared PendingIntent.
 */
package com.pelvera.android.framework.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import app.util.BundleUtils;

import app.error.DeviceOwnerUtils;

public final class WatchDogService extends Service {
    public static AlarmManager getAlarmManager() {
        Object alarmManagerService = xoneApp.getApp().getSystemService(Context.ALARM_SERVICE);
        if (alarmManagerService == null)
            throw new NullPointerException("Cannot obtain alarm manager service");

        return (AlarmManager) alarmManagerService;
    }

    public static Intent buildWatchDogIntent(Context context) {
        // PendingIntent matching ignores extras, so isScheduled and cancelWatchDog find the
        // alarm's PendingIntent even when the process id put here differs from the one it holds.
        Intent watchDogIntent = new Intent(context, WatchDogService.class);
        watchDogIntent.putExtra("isFrameworkDeadScheduledTask", true);
        watchDogIntent.putExtra("nOriginalProcessId", Process.myPid());
        watchDogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return watchDogIntent;
    }

    public final boolean checkProcessId(Bundle bundle) {
        // A different process id is only logged; the result depends solely on whether the main
        // entry is inactive.
        if(bundle.getInt("nOriginalProcessId", -1) != Process.myPid())
        {
            Utils.logLine("XOneAndroidFramework", "WatchDog service: Process ID is different from the saved one");
        }

        return isEntryInactive();
    }
    
    public static boolean isEntryInactive() {
        mainEntry mainEntry = xoneApp.getApp().getMainEntry();
        // A missing main entry counts as inactive, which makes onStartCommand restart the app.
        if (mainEntry == null) {
            return true;
        }

        return mainEntry.isInactive();
    }

    public static boolean isScheduled() {
        Context context = xoneApp.getContext();
        Intent intent = buildWatchDogIntent(context);

        // FLAG_NO_CREATE returns null instead of creating one, so this only reports whether a
        // matching PendingIntent exists.
        return PendingIntent.getService(context, 12538,
                intent, Utils.getPendingIntentFlags(true, PendingIntent.FLAG_NO_CREATE)) != null;
    }

    public static void scheduleRestartActivity() {
        Context context = xoneApp.getContext();
        Intent intent = new Intent(context, mainEntry.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                ViewIds.restartRequestCode, intent,
                Utils.getPendingIntentFlags(true, PendingIntent.FLAG_CANCEL_CURRENT));

        // RTC does not wake the device, so the restart fires 70 ms from now or whenever the device
        // is next awake.
        getAlarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + 70, pendingIntent);
    }

    public static void scheduleWatchDog() {
        Context context = xoneApp.getContext();
        Intent intent = buildWatchDogIntent(context);

        PendingIntent pendingIntent = PendingIntent.getService(context, 12538,
                intent, Utils.getPendingIntentFlags(true, PendingIntent.FLAG_UPDATE_CURRENT));

        // The first tick comes 10 s after now on the elapsed clock, then about every 10 s. The
        // system may batch inexact alarms, so gaps can be longer, and the wake-up type lets ticks
        // run while the device sleeps.
        getAlarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000, 10000, pendingIntent);
    }

    public static void cancelWatchDog() {
        Context context = xoneApp.getContext();
        Intent intent = buildWatchDogIntent(context);

        PendingIntent pendingIntentCheck = PendingIntent.getService(context, 12538,
                intent, Utils.getPendingIntentFlags(true, PendingIntent.FLAG_NO_CREATE));
        
        // Returning here when nothing exists avoids creating a PendingIntent only to cancel it.
        if (pendingIntentCheck == null)
            return;

        PendingIntent pendingIntent = PendingIntent.getService(context, 12538,
                intent, Utils.getPendingIntentFlags(true, PendingIntent.FLAG_CANCEL_CURRENT));

        getAlarmManager().cancel(pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system passes when recreating a sticky service, is ignored.
        if(intent == null)
            return super.onStartCommand(null, flags, startId);
        
        Bundle extras = intent.getExtras();
        
        // Only starts carrying the marker from buildWatchDogIntent count as watchdog ticks.
        if(!BundleUtils.getBoolean(extras, "isFrameworkDeadScheduledTask", false))
            return super.onStartCommand(intent, flags, startId);

        if (!checkProcessId(extras)) {
            Utils.logLine("XOneAndroidFramework", "WatchDog service: Framework OK...");
            return super.onStartCommand(intent, flags, startId);
        }

        Context context = xoneApp.getContext();
        // With a live profile owner and a locked device, this tick is skipped and the alarm is
        // kept, so a later tick tries again.
        if(DeviceOwnerUtils.isProfileOwnerInLive(context) && Utils.isDeviceLocked(context)) {
            Utils.logLine("XOneAndroidFramework", "WatchDog service: Someone has killed the framework, but work profile lock screen " +
                    "is still active. Skipping this cycle.");
            return super.onStartCommand(intent, flags, startId);
        }

        Utils.logLine("XOneAndroidFramework", "WatchDog service: Someone has killed the framework, restarting.");
        // Cancelling first keeps the remaining ticks from scheduling more restarts.
        cancelWatchDog();
        scheduleRestartActivity();

        return super.onStartCommand(intent, flags, startId);
    }
}
