/*
 * Receives the start, the progress and the final result of a CacheManagerTask count.
 */
package app.tilecache;

public interface CacheManagerCallback {

    public void onTaskComplete(final int result);

    public void updateProgress(final int progress, final int currentZoomLevel, final int zoomMin, final int zoomMax);

    public void downloadStarted(final int tileCount);

}
