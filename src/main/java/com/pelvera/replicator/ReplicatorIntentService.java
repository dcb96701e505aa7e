/*
 * Runs replica cycles for each registered application descriptor on a background worker and keeps
 * them going through per-application alarms. onHandleIntent can become a foreground service, holds
 * a partial wake lock and checks the secure-provisioning lock. It then discovers application
 * directories with replicateFromDirectory and calls replicate for one named application or for all
 * of them. runReplicaCycle runs a sync unless one is already running and adjusts the next delay
 * with an error backoff kept in preferences. scheduleNextCycle then arms an alarm that restarts
 * this service with the application name. An unexpected failure in onHandleIntent falls back to
 * scheduleGlobalStart, five minutes later.
 */
package com.pelvera.replicator;

import androidx.core.app.NotificationCompat.Builder;
import app.replica.AppDescriptor;
import app.replica.DrawableIds;
import app.replica.ReplicaFilesTask;
import app.replica.ReplicaService;
import app.replica.ReplicationUtils;
import app.replica.ReplicatorLog;
import app.replica.StringIds;
import replicaerror.ReplicaDisabledException;
import app.download.NoOp;
import app.transfer.LockState;
import app.transfer.BatteryStatus;
import app.util.IntentUtils;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public final class ReplicatorIntentService extends IntentService {
    /**
     * User-visible name of the notification channel created on Android O and later for foreground
     * runs.
     */
    public static final CharSequence channelName = "Replicator notification channel";

    public ReplicatorIntentService() {
        super("ReplicatorIntentService");
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may be off. It is acquired
     * without a timeout and is not reference counted, so the single release in onHandleIntent's
     * finally frees it.
     */
    public final WakeLock acquireWakeLock() {
        @SuppressWarnings("deprecation")
        final WakeLock wakeLock = this.getPowerManager()
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        this.getPackageName() + ":##DEMOREPLICATORTAG##");

        wakeLock.setReferenceCounted(false);

        wakeLock.acquire();

        return wakeLock;
    }

    /**
     * Cancels any alarm matching this PendingIntent, so the scheduleAlarm that follows replaces
     * the alarm rather than adding one; failures are only printed.
     */
    public final void cancelAlarm(final PendingIntent pendingIntent) {
        try {
            this.getAlarmManager().cancel(pendingIntent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts null and checks isHeld, so it can run from the finally block even when acquisition
     * never happened.
     */
    public final void releaseWakeLock(@Nullable final WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * nextTime is on the elapsed-realtime clock, which counts time since boot rather than
     * wall-clock time, and the WAKEUP type wakes the device when that time is reached.
     */
    public final void scheduleAlarm(final long nextTime,
                                    final PendingIntent pendingIntent) {
        try {
            final AlarmManager alarmManager = this.getAlarmManager();

            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, pendingIntent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tree under path, or under the app data directory when path is null, and registers
     * every directory that isReplicaDirectory accepts. A known descriptor is replaced only when
     * its license changed, so repeated scans leave unchanged apps alone. Other directories are
     * searched recursively, but the subdirectories of a replica directory are not.
     */
    public final void replicateFromDirectory(@Nullable final String path) {
        final Context context = this.getApplicationContext();
        final File replicator_path;

        if (path == null) {
            final String appDataDirectory = Utils.getAppDataDir(context);

            replicator_path = new File(appDataDirectory);
        } else {
            replicator_path = new File(path);
        }

        // listFiles returns null when the path is not a readable directory, which ends this level
        // of the scan quietly.
        final File[] arrFileApps = replicator_path.listFiles();

        if (arrFileApps == null) {
            return;
        }

        for (final File arrFileApp : arrFileApps) {
            if (arrFileApp.isFile()) {
                continue;
            }

            if (this.isReplicaDirectory(arrFileApp)) {
                // Errors are caught per directory: a disabled replica is logged at debug level and
                // any other failure is logged with its path, so the scan continues with the next
                // entry.
                try {
                    final AppDescriptor existingDescriptor = AppDescriptor.load(context,
                            AppDescriptor.appNameOf(arrFileApp));

                    if (existingDescriptor == null) {
                        AppDescriptor.register(context, arrFileApp);
                    } else if (existingDescriptor.licenseChanged(arrFileApp)) {
                        AppDescriptor.discard(context, existingDescriptor);

                        AppDescriptor.register(context, arrFileApp);
                    }
                } catch (final ReplicaDisabledException e) {
                    ReplicatorLog.logDebug("*** RPL: Replica disabled for application " + arrFileApp.getName());
                } catch (final Exception e) {
                    ReplicatorLog.logException("*** Error loading application descriptor for path " + arrFileApp.getAbsolutePath() + "\n", e);
                }
            } else if (arrFileApp.isDirectory()) {
                this.replicateFromDirectory(arrFileApp.getAbsolutePath());
            }
        }
    }

    /**
     * Allows at most one sync per descriptor at a time. When the service reports it is already
     * running, the sync is skipped, but the next alarm is still set with the configured interval.
     * Even when setup throws, the catch lets scheduleNextCycle run, so the application keeps being
     * rescheduled.
     */
    public final void runReplicaCycle(@NonNull final AppDescriptor descriptor,
                                      @NonNull final String source) {
        int nextRepeat = descriptor.getInterval();

        try {
            final ReplicaService replicaService = ReplicaService.getInstance(descriptor);

            if (!replicaService.isRunning()) {
                final boolean success = this.executeReplicaCycle(replicaService, source);

                int errorRepeat;

                // A success clears the persisted failure counter, writing only when the counter is
                // non-zero.
                if (success) {
                    errorRepeat = ReplicationUtils.readIntPreference(this, descriptor.getAppName(),
                            "com.pelvera.replicator.common", "error_repeat", 0);

                    if (errorRepeat > 0) {
                        ReplicationUtils.saveErrorRepeat(this, descriptor, 0);
                    }
                } else {
                    ReplicatorLog.logError("Error running replica cycle for application: " + descriptor.getAppName());

                    // The backoff uses the count of consecutive failures to cap the configured
                    // interval. E.g. with a 600000 ms interval, the first failure (counter 0)
                    // retries in 5000 ms and saves 1, and the sixth failure (counter 5) retries in
                    // 120000 ms. An interval already below a cap skips that branch and falls
                    // through to the later ones.
                    errorRepeat = ReplicationUtils.readIntPreference(this, descriptor.getAppName(),
                            "com.pelvera.replicator.common", "error_repeat", 0);

                    if (errorRepeat < 5 && nextRepeat > 5_000) { // cap at 5 seconds
                        nextRepeat = 5_000;
                    } else if (errorRepeat < 10 && nextRepeat > 120_000) { // cap at 2 minutes
                        nextRepeat = 120_000;
                    } else if (errorRepeat < 15 && nextRepeat > 300_000) { // cap at 5 minutes
                        nextRepeat = 300_000;
                    } else if (!ReplicationUtils.isNetworkAvailable(this)) {
                        // Without network the configured interval is kept
                    } else {
                        // With network available the error counter starts again
                        errorRepeat = 0;

                        if (nextRepeat > 120_000) { // cap at 2 minutes
                            nextRepeat = 120_000;
                        }
                    }

                    ReplicatorLog.logError("New replica cycle scheduled in " + nextRepeat + " milliseconds after an error happened.");

                    // The counter is saved after this increment, so the network branch actually
                    // stores 1, and the next failure starts again from the 5-second cap.
                    errorRepeat++;

                    ReplicationUtils.saveErrorRepeat(this, descriptor, errorRepeat);
                }
            }

            // Writing the ids and enqueueing the file task happen whether or not a sync ran, and a
            // failure in writeOperIds2 is printed without stopping the enqueue.
            try {
                descriptor.writeOperIds2();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            ReplicaFilesTask.enqueue(descriptor);
        } catch (final Exception e) {
            ReplicatorLog.logException("*** RPL: Error running replica cycle:", e);
        }

        this.scheduleNextCycle(descriptor, nextRepeat);
    }

    /**
     * Without network nothing runs: the logon status is set to radio off for the named app or for
     * all apps, and since runReplicaCycle is never reached, no alarm is scheduled here. An empty
     * appName runs a cycle for every loaded descriptor, one after another on this thread.
     */
    public final void replicate(@Nullable final String appName, @Nullable final String source) {
        if (!ReplicationUtils.isNetworkAvailable(this)) {
            ReplicatorLog.logError("*** RPL SERVICE: Error connecting. Radio Off. Wifi Off ***");

            if (!(TextUtils.isEmpty(appName))) {
                DatabaseFilesHelper.updateLogonStatus(this, "radio off", appName);
            } else {
                DatabaseFilesHelper.updateLogonStatusForAllApps(this, "radio off");
            }

            return;
        }

        if (!(TextUtils.isEmpty(appName))) {
            final AppDescriptor descriptor = AppDescriptor.load(this.getApplicationContext(),
                    appName);

            if (descriptor != null) {
                this.runReplicaCycle(descriptor, source);
            } else {
                ReplicatorLog.logError("Received a new request to replicate for app " + appName + ", but app descriptor was not found");
            }
        } else {
            final List<AppDescriptor> all = AppDescriptor.getAll();

            for (final AppDescriptor ad : all) {
                this.runReplicaCycle(ad, source);
            }
        }
    }

    /**
     * The system-service getters throw instead of returning null, so callers can use the result
     * directly. The try blocks in cancelAlarm and scheduleAlarm absorb that exception.
     */
    @NonNull
    public final AlarmManager getAlarmManager() {
        final Context applicationContext = this.getApplicationContext();
        final AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            throw new NullPointerException("Cannot obtain AlarmManager instance");
        }

        return alarmManager;
    }

    @NonNull
    public final NotificationManager getNotificationManager() {
        final Context applicationContext = this.getApplicationContext();
        final Object notificationManagerObject = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The instanceof check also rejects null.
        if (!(notificationManagerObject instanceof NotificationManager)) {
            throw new NullPointerException("Cannot obtain notification service");
        }

        return (NotificationManager) notificationManagerObject;
    }

    @NonNull
    public final PowerManager getPowerManager() {
        final Context applicationContext = this.getApplicationContext();
        final PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);

        if (powerManager == null) {
            throw new NullPointerException("Cannot obtain PowerManager instance");
        }

        return powerManager;
    }

    /**
     * Reads a lock flag from a private preferences file, and the state is unlocked unless that
     * flag is set. When locked, only an intent whose source extra equals the secure-provisioning
     * value gets through, and only for this run. A missing or different source stays locked.
     */
    public final LockState getSecureProvisioningState(@Nullable final Intent intent) {
        final SharedPreferences sp = this.getApplicationContext()
                .getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING",
                        Context.MODE_PRIVATE);
        final boolean locked = sp.getBoolean("locked", false);

        if (!locked) {
            return LockState.UNLOCKED;
        }

        final String replicatorSource = IntentUtils.getStringExtraOr(intent, "com.pelvera.android.replicator.source", null);

        if (TextUtils.isEmpty(replicatorSource)) {
            return LockState.LOCKED;
        }

        final int status = replicatorSource.compareTo("replicator-source-secure-provisioning");

        if (status == 0) {
            return LockState.UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING;
        }

        return LockState.LOCKED;
    }

    /**
     * A replica directory must exist, be a directory, have a name starting with app_ and contain
     * license.ini. E.g. app_demo without license.ini is rejected here and is then searched
     * recursively by replicateFromDirectory.
     */
    public final boolean isReplicaDirectory(@NonNull final File path) {
        if (!path.exists()) {
            return false;
        }

        if (!path.isDirectory()) {
            return false;
        }

        if (!path.getName().startsWith("app_")) {
            return false;
        }

        final File licenseFile = new File(path, "license.ini");

        return licenseFile.exists();
    }

    /**
     * Any exception from the sync counts as a failed cycle and feeds the backoff in
     * runReplicaCycle.
     */
    public final boolean executeReplicaCycle(@NonNull final ReplicaService service, @NonNull final String source) {
        try {
            final BatteryStatus resolvers = new BatteryStatus(this.getApplicationContext());

            return service.runSync(resolvers, source);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public final void scheduleNextCycle(@NonNull final AppDescriptor descriptor, int nextTime) {
        final Calendar calendar = Calendar.getInstance();

        // Between 22:00 and 05:59, with battery saving on, the delay is replaced by the time left
        // until 06:00. E.g. at 23:15:00 it is (30 - 23) * 3600000 - 15 * 60000 = 24300000 ms,
        // which is 6 h 45 min. At 02:10:00 the hour becomes 26, giving 4 h minus 10 min.
        if ((calendar.get(Calendar.HOUR_OF_DAY) > 21 || calendar.get(Calendar.HOUR_OF_DAY) < 6)
                && descriptor.isBatterySave()) {
            nextTime = ((30 - (calendar.get(Calendar.HOUR_OF_DAY) <= 6 ? calendar.get(Calendar.HOUR_OF_DAY) + 24 : calendar.get(Calendar.HOUR_OF_DAY))) * 3600000)
                    - calendar.get(Calendar.MINUTE) * 60000
                    - calendar.get(Calendar.SECOND) * 1000;

            ReplicatorLog.logInfo("Saving Battery mode active.");
        }

        // The calendar serves only the log line; the alarm itself is set on the elapsed-realtime
        // clock.
        calendar.add(Calendar.MILLISECOND, nextTime);

        ReplicatorLog.logInfo("Replica cycle scheduled for application " + descriptor.getAppName() + ". Next cycle in: " + DateFormat.getDateTimeInstance().format(calendar.getTime()));

        final Intent currentIntent = new Intent(getApplicationContext(), ReplicatorIntentService.class);

        currentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The app name extra brings the alarm back into onHandleIntent for just this application,
        // and nexttime records the planned elapsed-realtime target.
        currentIntent.putExtra("com.pelvera.android.framework.appname", descriptor.getAppName());
        currentIntent.putExtra("com.pelvera.android.framework.nexttime", SystemClock.elapsedRealtime() + nextTime);

        // The request code is the app name's hash, so each application keeps one alarm slot, and
        // cancelling first replaces its previous alarm.
        final PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), descriptor.getAppName().hashCode(), currentIntent,
                Utils.getPendingIntentFlags(true, PendingIntent.FLAG_ONE_SHOT));

        this.cancelAlarm(pendingIntent);

        this.scheduleAlarm(SystemClock.elapsedRealtime() + nextTime, pendingIntent);

        ReplicatorLog.logInfo("Intent: " + currentIntent.toURI() + "\nInterval:" + nextTime);
    }

    /**
     * Fallback alarm five minutes ahead with no app name, so the restarted service scans and
     * replicates every application. It uses request code 0 and a one-shot PendingIntent.
     */
    public final synchronized void scheduleGlobalStart() {
        final Calendar calendarGlobal = Calendar.getInstance();

        calendarGlobal.add(Calendar.MILLISECOND, 300_000);

        ReplicatorLog.logInfo("Global Start. Next cycle in: " + DateFormat.getDateTimeInstance().format(calendarGlobal.getTime()));

        final Intent newIntent = new Intent(getApplicationContext(), ReplicatorIntentService.class);

        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("com.pelvera.android.framework.nexttime", SystemClock.elapsedRealtime() + 300_000);

        final PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), 0, newIntent,
                Utils.getPendingIntentFlags(true, PendingIntent.FLAG_ONE_SHOT));

        this.cancelAlarm(pendingIntent);

        this.scheduleAlarm(SystemClock.elapsedRealtime() + 300_000, pendingIntent);
    }

    /**
     * IntentService delivers intents one at a time on its worker thread, so cycles started by
     * several alarms run one after another.
     */
    @Override
    public void onHandleIntent(final Intent intent) {
        WakeLock wakeLock = null;

        final String action = IntentUtils.getActionOr(intent, "");

        // A clean-restart action drops every known descriptor before the scan below rebuilds them
        // from the directories on disk.
        if (action.compareTo("clean-restart") == 0) {
            AppDescriptor.discardAll(this.getApplicationContext());
        }

        try {
            final boolean foreground = IntentUtils.getBooleanExtra(intent, "isForegroundService", false);

            // Foreground mode needs a notification. On Android O and later it must use a channel,
            // which is created here at low importance when missing, and the id given to
            // startForeground identifies that notification.
            if (foreground) {
                final NotificationManager nm = this.getNotificationManager();
                final Builder notificationBuilder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationChannel notificationChannel = nm.getNotificationChannel("ReplicatorNotificationChannel");

                    if (notificationChannel == null) {
                        NoOp.doNothing();

                        final NotificationChannel channel = new NotificationChannel(
                                "ReplicatorNotificationChannel", channelName,
                                        NotificationManager.IMPORTANCE_LOW);

                        nm.createNotificationChannel(channel);
                    }

                    notificationBuilder = new Builder(this.getApplicationContext(),
                            "ReplicatorNotificationChannel");
                } else {
                    notificationBuilder = new Builder(this.getApplicationContext());
                }

                notificationBuilder.setContentTitle(this.getString(StringIds.notificationTitle));
                notificationBuilder.setContentText(this.getString(StringIds.notificationText));
                notificationBuilder.setSmallIcon(DrawableIds.notificationIcon);

                final Notification notification = notificationBuilder.build();

                this.startForeground(3_501, notification);
            }

            // The wake lock is taken after the foreground setup and released in finally on every
            // exit, including the locked early return and the error path.
            wakeLock = this.acquireWakeLock();

            ReplicatorLog.logInfo("*** Starting replica cycle.");

            String appName = IntentUtils.getStringExtraOr(intent, "com.pelvera.android.framework.appname", "");
            String source = IntentUtils.getStringExtraOr(intent, "com.pelvera.android.replicator.source", "");

            // Replaces null with an empty string, so the source passed to runReplicaCycle is never
            // null and an empty appName selects all applications.
            if (appName == null) {
                appName = "";
            }

            if (source == null) {
                source = "";
            }

            if (!(TextUtils.isEmpty(appName))) {
                ReplicatorLog.logInfo("*** Starting replica cycle for application " + appName);
            }

            if (!(TextUtils.isEmpty(source))) {
                ReplicatorLog.logInfo("*** Started by: " + source);
            } else {
                ReplicatorLog.logInfo("*** No source found.");
            }

            //region Checking secure provisioning
            final LockState lockState = this.getSecureProvisioningState(intent);

            // LOCKED ends the run before any scan or replication and without scheduling a next
            // cycle.
            switch (lockState) {
                case LOCKED:
                    ReplicatorLog.logInfo("*** Replicator is locked by secure provisioning. Cancelling cycle.");
                    return;
                case UNLOCKED:
                    ReplicatorLog.logInfo("*** Replicator is unlocked. Proceeding to the next step.");
                    break;
                case UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING:
                    ReplicatorLog.logInfo("*** Replicator is unlocked temporarily by secure provisioning. Proceeding to the next step.");
                    break;
            }
            //endregion

            this.replicateFromDirectory(null);

            // replicate runs only once at least one descriptor is registered; otherwise the run
            // ends without scheduling anything.
            if (AppDescriptor.getAll().isEmpty()) {
                ReplicatorLog.logInfo(" *** RPL: Could not load any applications yet.");
            } else {
                this.replicate(appName, source);
            }
        } catch (final Exception e) {
            // Any failure in this run arms the global start five minutes ahead, so the replicator
            // runs again even if no per-app alarm was set.
            ReplicatorLog.logException(" *** RPL: Error running replica cycle: ", e);

            // Schedule global start if an error was encountered
            this.scheduleGlobalStart();

            return;
        } finally {
            this.releaseWakeLock(wakeLock);
        }
    }
}
