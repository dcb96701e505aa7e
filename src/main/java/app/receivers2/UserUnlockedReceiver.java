/*
 * Reacts to the device being unlocked by running the current company's onuserunlocked script and,
 * when the watchdog is scheduled but the entry activity is inactive, scheduling the app's restart.
 * Any action other than user present is only logged.
 */
package app.receivers2;

import app.callbacks2.JavascriptTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.IntentUtils;

public final class UserUnlockedReceiver extends BroadcastReceiver {
    /**
     * Needs both loaded app data and a current company; if either is missing it logs and runs
     * nothing.
     */
    public final void runOnUserUnlocked() {
        final xoneApp app = xoneApp.getInstance();
        final IXoneApp appData = app.getAppData();
        if (appData == null) {
            Utils.logLine("XOneAndroidFramework", "UserUnlockedReceiver.runOnUserUnlocked(): AppData is null");
            return;
        }

        final IXoneObject company = appData.getCurrentCompany();
        if (company == null) {
            Utils.logLine("XOneAndroidFramework", "UserUnlockedReceiver.runOnUserUnlocked(): Company is null");
            return;
        }

        // The script is started through runSeriallyAsyncTask with an empty argument array.
        new JavascriptTask(app, company, true, "onuserunlocked", new Object[0]).runSeriallyAsyncTask();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Utils.logLine("XOneAndroidFramework", "UserUnlockedReceiver.onReceive()");
        // A missing action reads as null and is rejected by the emptiness check below.
        final String action = IntentUtils.getActionOr(intent, null);
        if (TextUtils.isEmpty(action)) {
            Utils.logLine("XOneAndroidFramework", "UserUnlockedReceiver.onReceive(): Empty intent action received");
            return;
        }

        switch (action) {
            case Intent.ACTION_USER_PRESENT:
                // The script is started before the watchdog check, whether or not a restart
                // follows.
                runOnUserUnlocked();
                if (WatchDogService.isScheduled() && WatchDogService.isEntryInactive()) { // If MainEntry activity is not running, schedule activity restart
                    Utils.logLine("XOneAndroidFramework", "UserUnlockedReceiver.onReceive(): WatchDog is running " +
                            "and MainEntry activity is not running. Relaunching app");
                    WatchDogService.scheduleRestartActivity();
                }
                break;
            default:
                Utils.logLine("XOneAndroidFramework", "UserUnlockedReceiver.onReceive(): Unknown intent action: " + action);
                break;
        }
    }
}
