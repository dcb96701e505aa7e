/*
 * Schedules and runs a named maintenance action through the evernote job library.
 * scheduleMaintenance packs a DisplayConfig's fields into job extras under a tag built from its
 * title. onRunJob reads the extras back into the fields, checks the app and the name, and runs
 * runMaintenance either directly or on AsyncTask's serial executor through SyncRunner.
 * runMaintenance fires the collection action, keeps any IXoneObject left on the app's value stack,
 * and finishes through rescheduleIfNeeded, which queues the same extras again when reschedule is
 * set.
 */
package app.job;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.core.AppContext;
import app.core.ErrorReporter;
import app.menu.DisplayConfig;

import com.evernote.android.job.util.support.PersistableBundleCompat;

public final class MaintenanceJob extends Job {

    /**
     * Filled by onRunJob from the extras and read by runMaintenance, reportError and
     * rescheduleIfNeeded, so onRunJob must run before any of them.
     */
    public String jobName;
    public boolean reschedule;
    public String collectionName;
    public boolean showErrors;

    /**
     * Returns the tag so callers can refer to the job; the same title always gives the same tag,
     * and setUpdateCurrent(true) lets the new request replace pending ones under that tag.
     */
    public static String scheduleMaintenance(DisplayConfig playlistConfig) {
        String jobTag = "maintenanceJob##" + playlistConfig.getTitle();
        PersistableBundleCompat bundle = new PersistableBundleCompat();
        // Extras map DisplayConfig getters to job options: visible to reschedule, subtitle to the
        // collection name, clickable to showErrors, selected to serialize, and enabled to refresh.
        bundle.putBoolean("reschedule", playlistConfig.isVisible());
        bundle.putString("name", playlistConfig.getTitle());
        bundle.putString("maintenanceCollName", playlistConfig.getSubtitle());
        bundle.putBoolean("showErrors", playlistConfig.isClickable());
        bundle.putBoolean("serialize", playlistConfig.isSelected());
        bundle.putBoolean("refresh", playlistConfig.isEnabled());
        // Both window bounds come from getTimeout, so the reruns queued by rescheduleIfNeeded use
        // a window whose start equals its end.
        bundle.putLong("startMs", playlistConfig.getTimeout());
        bundle.putLong("endMs", playlistConfig.getTimeout());
        // Only the first run gets this 100 to 500 ms window; later runs use the startMs and endMs
        // extras instead.
        new JobRequest.Builder(jobTag).setExecutionWindow(100L, 500L).setExtras(bundle).setRequiresCharging(false).setUpdateCurrent(true).build().schedule();
        return jobTag;
    }

    @Override
    public Job.Result onRunJob(Job.Params params) {
        Thread.currentThread().setName("MaintenanceJob");
        PersistableBundleCompat extras = params.getExtras();
        this.reschedule = extras.getBoolean("reschedule", false);
        this.jobName = extras.getString("name", "");
        if (!TextUtils.isEmpty(this.jobName)) {
            Thread currentThread = Thread.currentThread();
                currentThread.setName("MaintenanceJob::" + this.jobName);
        }
        this.collectionName = extras.getString("maintenanceCollName", null);
        this.showErrors = extras.getBoolean("showErrors", false);
        boolean serialize = extras.getBoolean("serialize", false);
        // Both checks return FAILURE before any work and skip rescheduleIfNeeded, so a job with
        // reschedule set is not queued again from here.
        if (xoneApp.getInstance().getXoneApp() == null) {
            return Job.Result.FAILURE;
        }
        if (TextUtils.isEmpty(this.jobName)) {
            return Job.Result.FAILURE;
        }
        try {
            // With serialize set, the work waits its turn on AsyncTask.SERIAL_EXECUTOR behind
            // other serial tasks while this thread polls for the result.
            if (serialize) {
                SyncRunner syncRunner = new SyncRunner(this);
                AsyncTask.SERIAL_EXECUTOR.execute(syncRunner);
                return syncRunner.await();
            }
            return runMaintenance();
        } catch (InterruptedException e) {
            return rescheduleIfNeeded();
        }
    }

    /**
     * Does nothing unless showErrors was read as true; otherwise sends the error to the first
     * ErrorReporter found, the fragment manager and then the settings, and falls back to printing
     * the stack trace.
     */
    public final void reportError(Throwable th) {
        if (!this.showErrors) {
            return;
        }
        xoneApp app = xoneApp.getInstance();
        ErrorReporter errorReporterFr = (ErrorReporter) app.getFragmentManager();
        if (errorReporterFr == null) {
            errorReporterFr = app.getSettings();
        }
        if (errorReporterFr == null) {
            th.printStackTrace();
        } else {
            errorReporterFr.logError(th);
        }
    }

    /**
     * An exception from the action is reported and still leads to rescheduling; the result is
     * SUCCESS on every path except a missing app.
     */
    public Job.Result runMaintenance() {
        try {
            AppContext host = xoneApp.getInstance();
            IXoneApp appContext = host.getXoneApp();
            if (appContext == null) {
                return Job.Result.FAILURE;
            }
            appContext.GetCollection(this.collectionName).ExecuteCollAction("maintenance", this.jobName);
            // isCanceled is checked only after the action returns, so a cancelled run still
            // completes and is only logged as slow.
            if (isCanceled()) {
                Utils.logLine("AcmePerformanceTests", "Maintenance task " + this.jobName + " from collection " + this.collectionName + " has finished OK, but it took too long to complete");
            }
            // The action may leave a value on the app's stack; it is popped only when it is an
            // IXoneObject, and a non-null one becomes the host's data object.
            if (appContext.checkStackValueClass(IXoneObject.class)) {
                IXoneObject iXoneObject = (IXoneObject) appContext.PopValue();
                if (iXoneObject != null) {
                    host.setDataObject(iXoneObject);
                }
            }
            return rescheduleIfNeeded();
        } catch (Exception e) {
            reportError(e);
            return rescheduleIfNeeded();
        }
    }

    /**
     * Always returns SUCCESS; when reschedule is set it queues a new request under the tag rebuilt
     * from the name extra, reusing the same extras so the next run reads the same options.
     */
    public final Job.Result rescheduleIfNeeded() {
        if (this.reschedule) {
            PersistableBundleCompat extras = getParams().getExtras();
            new JobRequest.Builder("maintenanceJob##" + extras.getString("name", null)).setExecutionWindow(extras.getLong("startMs", 0), extras.getLong("endMs", 0)).setExtras(extras).setRequiresCharging(false).build().schedule();
        }
        return Job.Result.SUCCESS;
    }

    /**
     * Runs runMaintenance on another executor and hands the result back to the thread that waits
     * in await.
     */
    public static class SyncRunner implements Runnable {
        public final MaintenanceJob maintenanceJob;
        public Exception error;
        public Job.Result result;
        /**
         * Volatile, so the executor thread's write is seen by the polling thread; result is
         * written before finished, so once finished reads true the result is visible too.
         */
        public volatile boolean finished;

        public SyncRunner(MaintenanceJob job) {
            this.maintenanceJob = job;
        }

        /**
         * Polls every 100 ms with no time limit until run has set finished, then returns result.
         */
        public Job.Result await() throws InterruptedException {
            boolean done;
            do {
                done = isDone();
                if (!done) {
                    Thread.sleep(100L);
                    continue;
                }
                break;
            } while (!done);
            return this.result;
        }

        @Override // java.lang.Runnable
        public void run() {
            this.finished = false;
            try {
                this.result = this.maintenanceJob.runMaintenance();
            } catch (Exception e) {
                // If runMaintenance throws, result keeps its earlier value, null on a new runner,
                // and await returns that value.
                this.error = e;
            }
            this.finished = true;
        }

        public boolean isDone() {
            return this.finished;
        }
    }
}
