/*
 * Wraps a marker script callback as an AsyncJob. The constructor captures the map view, script
 * object, argument, marker script wrapper and extra argument, and call passes them in that order
 * to the map view's static forwardMarkerCallback. Scheduling and the progress, result and
 * UI-thread hooks all delegate to TaskRunner, with this job as the subject.
 */
package maps;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.script.MarkerScriptWrapper;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs a marker script callback on the map view
 *
 */
public final class MapViewTask implements AsyncJob {

    /**
     * The fields are final and set only in the constructor, so call reads the values captured when
     * the job was created.
     */
    public final XoneMapsViewEmbed mapView;
    public final IXoneObject script;
    public final Object arg;
    public final MarkerScriptWrapper markerScript;
    public final Object extraArg;

    public MapViewTask(final XoneMapsViewEmbed mapView,
                       final IXoneObject script,
                       final Object arg,
                       final MarkerScriptWrapper markerScript,
                       final Object extraArg) {
        this.mapView = mapView;
        this.script = script;
        this.arg = arg;
        this.markerScript = markerScript;
        this.extraArg = extraArg;
    }

    @Override
    public Object call() {
        // The forwarded callback's return value is the job's result.
        return XoneMapsViewEmbed.forwardMarkerCallback(this.mapView, this.script, this.arg, this.markerScript, this.extraArg);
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
        // Runs on the caller's executor, unlike the two serial variants below.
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
