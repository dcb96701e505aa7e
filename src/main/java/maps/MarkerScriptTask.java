/*
 * Wraps a marker click as an AsyncJob. call forwards the stored map view and marker script to the
 * map view's static forwardMarkerClick and returns its result. The lifecycle hooks and the run
 * methods delegate to TaskRunner with this job.
 */
package maps;

import com.pelvera.maps.script.MarkerScriptWrapper;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Handles marker script callbacks
 *
 */
public final class MarkerScriptTask implements AsyncJob {

    /**
     * Both references are fixed at construction and read only by call.
     */
    public final XoneMapsViewEmbed mapView;
    public final MarkerScriptWrapper markerScript;

    public MarkerScriptTask(final XoneMapsViewEmbed mapView, final MarkerScriptWrapper markerScript) {
        this.mapView = mapView;
        this.markerScript = markerScript;
    }

    @Override
    public Object call() {
        // The forwarded click handler's return value becomes the job's result.
        return XoneMapsViewEmbed.forwardMarkerClick(this.mapView, this.markerScript);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(final Object... values) {
        TaskRunner.publishProgress(this, values);
    }

    @Override
    public void onPostExecute(final Object result) {
        TaskRunner.publishResult(this, result);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        // Runs on the caller's executor; runSerially and runSeriallyAsyncTask use TaskRunner's
        // serial executors instead.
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
