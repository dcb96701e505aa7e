/*
 * Packages a cluster-click notification (marker id, coordinates and payload) as an AsyncJob. call
 * hands the stored values to the map view's static cluster-click notifier and returns its result.
 * The lifecycle hooks and the run methods each delegate to TaskRunner, which decides where the job
 * and its callbacks execute.
 */
package maps;

import com.pelvera.maps.ui.XoneMapsViewEmbed;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Handles map location
 *
 */
public final class MapLocationTask implements AsyncJob {

    /**
     * The fields are fixed in the constructor and read later by call, which may run on whichever
     * thread the chosen run method uses.
     */
    public final XoneMapsViewEmbed mapView;
    public final String markerId;
    public final double lat;
    public final double lon;
    public final Object payload;

    public MapLocationTask(final XoneMapsViewEmbed mapView,
                           final String markerId,
                           final double lat,
                           final double lon,
                           final Object payload) {

        this.mapView = mapView;
        this.markerId = markerId;
        this.lat = lat;
        this.lon = lon;
        this.payload = payload;
    }

    @Override
    public Object call() {
        // Passes the values in the order mapView, markerId, lat, lon, payload. The notifier's
        // return value becomes the job's result.
        return XoneMapsViewEmbed.notifyClusterClicked(this.mapView, this.markerId, this.lat, this.lon, this.payload);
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
        // Runs on the given executor. runSerially and runSeriallyAsyncTask instead use
        // TaskRunner's serial executors.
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
