/*
 * Counts, on a worker thread, the tiles along a path of geo points that no cache holds yet, within
 * the zoom levels that were both requested and allowed by the CacheManager. The constructor
 * computes the tile keys up front. onPreExecute reports the key total, call() checks each key and
 * publishes progress every ten keys, and onPostExecute passes the count of missing tiles to the
 * callback. Callback exceptions are caught and logged so they do not reach the task.
 */
package app.tilecache;

import org.osmdroid.util.MapTileIndex;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import app.map3.MapLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class CacheManagerTask implements AsyncJob {

    public final CacheManagerCallback callback;
    public final CacheManager cacheManager;
    public final List tileKeys;
    public final int minZoom;
    public final int maxZoom;

    @SuppressWarnings("rawtypes")
    public CacheManagerTask(final CacheManager cacheManager, final List geoPoints, final int minZoom, final int maxZoom, final CacheManagerCallback callback) {
        this.cacheManager = cacheManager;
        // Keys cover the requested range before clamping, so the total sent to downloadStarted can
        // include tiles outside minZoom..maxZoom that call() then skips.
        tileKeys = CacheManager.tilesForZoomRange(geoPoints, minZoom, maxZoom);
        // Clamps to the zoom limits held by the CacheManager; for example, a request for 2..20
        // against limits 3..18 checks only 3..18.
        this.minZoom = Math.max(minZoom, cacheManager.minZoom);
        this.maxZoom = Math.min(maxZoom, cacheManager.maxZoom);
        this.callback = callback;
    }

    @Override
    public Integer call() {
        Thread.currentThread().setName("CacheManagerTask");

        final ITileSource tileSource = cacheManager.getTileSource();
        int total = 0;
        int count = 0;

        // Availability checks need an online tile source; any other source gives a result of 0.
        if (!(tileSource instanceof OnlineTileSourceBase)) {
            MapLog.logError("TileSource is not an online tile source");
            return total;
        }

        for (Object keyObject : tileKeys) {
            // Keys are boxed longs built by MapTileIndex, so this cast unboxes them.
            final long tile = (long) keyObject;
            final int currentZoomLevel = MapTileIndex.getZoom(tile);

            if (currentZoomLevel >= minZoom && currentZoomLevel <= maxZoom &&
                    !cacheManager.isTileAvailable((OnlineTileSourceBase) tileSource, tile))
                total++;

            count++;

            // Interruption is checked only every ten keys, so stopping can lag by up to nine
            // availability checks; progress carries the number of keys checked and the current
            // key's zoom.
            if (count % 10 == 0) {
                if (Thread.currentThread().isInterrupted())
                    break;

                // The Integer[] is passed straight through as the varargs array, keeping the
                // runtime type that the (Integer[]) cast in onProgressUpdate needs.
                publishProgress(new Integer[]{count, MapTileIndex.getZoom(tile)});
            }
        }

        return total;
    }

    public Future start() {
        return execute();
    }

    public void notifyComplete(Integer result) {
        if (callback == null)
            return;

        try {
            callback.onTaskComplete(result);
        } catch (Exception ex) {
            ex.printStackTrace();
            MapLog.logError("Error caught processing cachemanager callback, your implementation is faulty");
        }
    }

    public void reportProgress(Integer... result) {
        if (callback == null)
            return;

        try {
            callback.updateProgress(result[0], result[1], minZoom, maxZoom);
        } catch (Exception ex) {
            ex.printStackTrace();
            MapLog.logError("Error caught processing cachemanager callback, your implementation is faulty");
        }
    }

    public void publishProgress(Object... result) {
        TaskRunner.publishProgressToUi(this, result);
    }

    public Future execute() {
        return TaskRunner.runOnParallelExecutor(this);
    }

    // AsyncJob implementation
    @Override
    public void onPostExecute(Object result) {
        notifyComplete((Integer) result);
    }

    @Override
    public void onPreExecute() {
        if (callback == null)
            return;

        try {
            callback.downloadStarted(tileKeys.size());
            callback.updateProgress(0, minZoom, minZoom, maxZoom);
        } catch (Exception ex) {
            ex.printStackTrace();
            MapLog.logError("Error caught processing CacheManagerTask callback, your implementation is faulty");
        }
    }

    @Override
    public void onProgressUpdate(Object[] result) {
        reportProgress((Integer[]) result);
    }

    @Override
    public Future postToUiThread(Runnable job) {
        return TaskRunner.postToUiThread(this, job);
    }

    @Override
    public Future runExecutor(ExecutorService executorService) {
        return TaskRunner.runOn(this, executorService);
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
