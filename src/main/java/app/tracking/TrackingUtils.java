package app.tracking;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.util.List;

public abstract class TrackingUtils {
    /**
     * Null or empty messages are dropped rather than logged.
     */
    public static void logMessage(CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Utils.logMessage("TrackingService", message);
    }

    public static boolean isLocationSettingsVisible(ActivityManager activityManager) {
        if (activityManager == null) {
            return false;
        }

        // Only the ten most recent tasks are inspected, and only the top activity of each.
        final List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(10);
        if (tasks == null) {
            return false;
        }

        final ComponentName activityNames_google_confirm = new ComponentName("com.google.android.location", "com.google.android.location.ConfirmAlertActivity");
        final ComponentName activityNames_sub_clientgms = new ComponentName("com.google.android.gms", "com.google.android.location.network.ConfirmAlertActivity");
        final ComponentName activityNames_sub_clientmine_subsettings = new ComponentName("com.android.settings", "com.android.settings.SubSettings");
        final ComponentName activityNames_sub_clientmine_locationsettings = new ComponentName("com.android.settings", "com.android.settings.Settings$LocationSettingsActivity");
        for (final ActivityManager.RunningTaskInfo task : tasks) {
            if (task == null) {
                continue;
            }
            if (task.topActivity == null) {
                continue;
            }
            // Matches the location confirm dialogs and the Settings app's location screens listed
            // above.
            if (matchesAnyComponent(task.topActivity, activityNames_google_confirm, activityNames_sub_clientgms, activityNames_sub_clientmine_subsettings, activityNames_sub_clientmine_locationsettings)) {
                return true;
            }
        }

        Utils.logLine("XOneAndroidFramework", "TrackingUtils, running on Android Lollipop or higher. Skipping checks.");
        return true;
    }

    /**
     * A match needs both package and class equal to the same candidate. An empty package or class
     * on task never matches. Candidates must not be null. compareTo == 0 is plain string equality
     * here.
     */
    public static boolean matchesAnyComponent(ComponentName task, ComponentName... candidates) {
        final String sTopPackage = task.getPackageName();
        final String sTopClass = task.getClassName();
        for (final ComponentName activityName : candidates) {
            final String sCandidatePackage = activityName.getPackageName();
            if (!(TextUtils.isEmpty(sTopPackage)) && sTopPackage.compareTo(sCandidatePackage) == 0) {
                final String sCandidateClass = activityName.getClassName();
                if (!(TextUtils.isEmpty(sTopClass)) && sTopClass.compareTo(sCandidateClass) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
