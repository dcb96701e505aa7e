/*
 * Processes a named replicator queue as an AsyncJob, then notifies the live endpoint once the
 * queue has drained. call waits delayMs once and then retries the queue with no pause between
 * attempts. The run methods and the callbacks hand this job to the matching TaskRunner method.
 */
package app.job;

import android.content.Context;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.utils.Utils;

import app.core.ActivityHost;
import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class ReplicaSyncJob implements AsyncJob {

    public final Context appContext;
    public final long delayMs;
    public final String queueName;
    public final String liveHost;
    public final String livePort;
    public final String liveToken;
    public final String liveSession;

    /**
     * Counts failed attempts; as a field that is never reset, it carries over if call runs again
     * on the same instance.
     */
    public int retryCount;

    public ReplicaSyncJob(Context context, long delayMs, String queueName, String liveHost, String livePort, String liveToken, String liveSession) {
        // Keeps only the application context, so the job does not hold on to the context passed
        // in, such as an Activity.
        this.appContext = context.getApplicationContext();
        this.delayMs = delayMs;
        this.queueName = queueName;
        this.liveHost = liveHost;
        this.livePort = livePort;
        this.liveToken = liveToken;
        this.liveSession = liveSession;
    }

    @Override
    public Void call() throws InterruptedException {

        // The delay comes once, before the first attempt, and not between retries.
        TimeUnit.MILLISECONDS.sleep(this.delayMs);
        do {

            // Back is re-enabled on the settings host before each attempt, when such a host
            // exists.
            ActivityHost settings = xoneApp.getInstance().getSettings();
            if (settings != null) {
                settings.setBackEnabled(true);
            }
            // Live is notified only when this call reports success; that ends the job.
            if (XoneReplicaConsole.processReplicatorQueue(xoneApp.getInstance(), this.queueName, -1)) {
                Utils.logLine("AcmeAndroidFramework", "Replicator queue is empty. Notifiying live and finishing job.");
                XoneReplicaConsole.notifyLive(this.appContext, this.liveHost, this.livePort, this.liveToken, this.liveSession);
                return null;
            }

            Utils.logLine("AcmeAndroidFramework", "Failure processing replicator queue!");
            this.retryCount++;

        } while (this.retryCount <= 3);
        return null;
    }

    public Future runAsync() {
        return TaskRunner.runOnParallelExecutor(this);
    }

    @Override
    public void onPostExecute(Object obj) {
        TaskRunner.publishResult(this, obj);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        TaskRunner.publishProgress(this, values);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return TaskRunner.runOn(this, executor);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }
}
