/*
 * Runs a background loop that resolves image paths for cells queued per page in loadedBitmaps and
 * hands them to the UI thread in batches of batchSize, where each cell applies its own image. The
 * worker thread sleeps on its own monitor while the task is stopped or has nothing queued, and
 * stop and the refresh timer wake it with notify. refreshNow suspends the loop at once and the
 * timer resumes it 300 ms later, so rapid calls keep pushing the restart back. Disposal,
 * cancellation and completion all clear the shared maps and cancel the timer.
 */
package gridpage;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.core.AppContext;
import app.core.Disposable;

import com.pelvera.android.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background task that walks the per-page CellImage lists in loadedBitmaps, resolves each
 * cell's image path, and publishes the cells in batches to onProgressUpdate on the UI thread. The
 * current page is handled first, then neighbours within prefetchRadius.
 */
@SuppressWarnings
(
    "deprecation"
)
public final class GridPageViewDispatcherTask extends AsyncTask<Void, CellImage, Exception> implements Disposable
{
    // Set by dispatchLoop to the thread running the loop and used as the lock for wait and notify,
    // so it stays null until the task starts and callers check it before notifying.
    public Thread workerThread;

    public int currentPosition;
    public final AppContext settings;
    public final int prefetchRadius;
    public final Timer refreshTimer;
    public final Map<Integer, List<Bitmap>> pageItems;
    public final List<Integer> pendingPositions;
    public final Map<Integer, List<CellImage>> loadedBitmaps;
    public final int tileWidth;
    public final int tileHeight;
    public final int cellWidth;
    public final int cellHeight;
    public final int batchSize;
    public final boolean limitBatches;
    // While true the loop waits instead of resolving cells, and prefetch draining stops partway
    // through a page.
    public volatile boolean stopped;
    // Lets the current page keep being drained while stopped is set; it is cleared after each pass
    // over the current page.
    public volatile boolean refreshPending;
    // Raised by onProgressUpdate while it applies a batch; the worker polls it every 50 ms before
    // reusing its batch list.
    public volatile boolean publishing;
    // Holds only the most recently scheduled refresh, which each new schedule cancels and
    // replaces.
    private TimerTask refreshTask;

    // Drops the page's queued cells and recycles and empties its bitmaps, but only when the index
    // is listed in pendingPositions; any other index is left alone.
    public synchronized void releaseEntry(final Integer index)
    {
        if (!pendingPositions.contains(index))
            return;

        loadedBitmaps.remove(index);

        recycleBitmaps(pageItems.get(index));
    }

    // Starts at position 0, not stopped, with thread-safe collections, since the worker reads them
    // while UI-thread callers change them.
    public GridPageViewDispatcherTask(
            final AppContext settings,
            final Map<Integer, List<Bitmap>> pageItems,
            final int prefetchRadius,
            final int batchSize,
            final int cellWith,
            final int cellHeight)
    {
        super();

        refreshTimer = new Timer();
        currentPosition = 0;

        this.settings = settings;

        this.prefetchRadius = prefetchRadius;
        this.batchSize = batchSize;

        this.pageItems = pageItems;

        this.pendingPositions = new CopyOnWriteArrayList<>();

        this.loadedBitmaps = new ConcurrentHashMap<>();

        this.tileWidth = settings.getVersionCode();
        this.tileHeight = settings.getStackSize();

        this.cellWidth = cellWith;
        this.cellHeight = cellHeight;

        this.stopped = false;
        this.refreshPending = false;

        this.limitBatches = false;
    }

    // A delayed refresh that has not fired yet is cancelled first, so a refresh scheduled earlier
    // does not later resume the loop against this call.
    public synchronized void setSuspended(final boolean suspended)
    {
        if (refreshTask != null)
            refreshTask.cancel();
        refreshTimer.purge();
        stopped = suspended;
    }

    // Recycles each bitmap through Utils.recycleBitmap, then empties the caller's list so it keeps
    // no recycled entries; null is ignored.
    public final synchronized void recycleBitmaps(final List<Bitmap> bitmaps)
    {
        if (bitmaps == null)
            return;

        for(Bitmap bitmap: bitmaps)
            Utils.recycleBitmap(bitmap);

        bitmaps.clear();
    }

    // Replacing the previous task debounces refreshes, so only the last call within 300 ms resumes
    // the worker.
    public synchronized void scheduleDelayedRefresh()
    {
        if (refreshTask != null)
            refreshTask.cancel();
        refreshTimer.purge();

        refreshTask =
                new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        setSuspended(false);

                        // Wakes the worker if it waits while stopped or idle; done outside
                        // setSuspended, as the worker holds its monitor while it drains.
                        if (workerThread != null)
                            synchronized (workerThread) {
                                workerThread.notify();
                            }
                    }
                };
        refreshTimer.schedule(refreshTask, 300);
    }

    // Suspends the worker now and resumes it after the delay; a drain in progress stops at its
    // next cell check unless refreshPending is set.
    public void refreshNow()
    {
        setSuspended(true);
        scheduleDelayedRefresh();
    }

    // Cancels the AsyncTask with interruption, then wakes a waiting worker so it sees the
    // cancellation; the timer is cancelled for good.
    public void stop()
    {
        cancel(true);

        if (workerThread != null)
            synchronized (workerThread) {
                workerThread.notify();
            }

        refreshTimer.cancel();
        refreshTimer.purge();

        stopped = true;
        refreshPending = true;
    }

    // Empties the queues and the caller-supplied pageItems map and stops the timer, but does not
    // cancel the task.
    @Override
    public void dispose()
    {
        pendingPositions.clear();
        loadedBitmaps.clear();
        pageItems.clear();

        refreshTimer.cancel();
        refreshTimer.purge();
    }

    /**
     * doInBackground function (executes in background).
     */
    @Override
    public Exception doInBackground(final Void[] params)
    {
        return(this.dispatchLoop(params));
    }

    // Returns null on a normal exit or an interrupt and otherwise the caught exception, which
    // onPostExecute prints.
    public Exception dispatchLoop(final Void[] params)
    {
        // Recorded first so that stop and the refresh timer have a thread to notify.
        workerThread = Thread.currentThread();
        workerThread.setName("GridPageViewViewDispatcherTask");

        try
        {
            // wait requires holding this monitor; wait releases it while sleeping, which lets
            // notify callers in.
            synchronized (workerThread)
            {
                //Pending batch of processed cells
                List<CellImage> content = new CopyOnWriteArrayList<>();

                int nLoopCounter = 0;
                
                //While task is not closed
                while(!isCancelled())
                {
                    // A notify or an interrupt ends the wait, and an interrupt leaves the loop
                    // through the InterruptedException handler.
                    if((stopped) ||
                       (loadedBitmaps.isEmpty()) ||
                       (pendingPositions.isEmpty()))
                    {
                        //Nothing to do, wait to be notified
                        Thread.currentThread().wait();
                    }
                    else
                    {
                        // Example: with batchSize 4 and a current page of 10 cells, 9 of which
                        // resolve to a path, batches go out after the 4th and 8th resolved cell
                        // and the last cell goes out after this block.
                        if ((loadedBitmaps.containsKey(this.currentPosition)))
                        {
                            final List<CellImage> pageCells = loadedBitmaps.get(currentPosition);

                            //Process current page...
                            if ((pageCells != null) &&
                               (!pageCells.isEmpty()))
                            {
                                // Cells are taken from the front and removed only after handling,
                                // so the list shrinks by one per pass; cells with an empty path
                                // are dropped without being published.
                                while((!pageCells.isEmpty()) &&
                                      (!isCancelled()) &&
                                       ((!stopped) ||
                                        (refreshPending)))
                                {
                                    CellImage holder = pageCells.get(0);

                                    String imagePath =
                                            decodeCell(
                                                    holder,
                                                    this.settings.getVersionName(),
                                                    this.settings.getLanguage());

                                    if(!TextUtils.isEmpty(imagePath))
                                    {
                                        holder.ImagePath = imagePath;
                                        content.add(holder);
                                    }

                                    // toArray copies the cells, so the list can be cleared once
                                    // the array is handed to publishProgress.
                                    if (content.size() >= batchSize)
                                    {
                                        publishProgress(content.toArray(new CellImage[0]));
                                        while (publishing)
                                            Thread.sleep(50);

                                        content.clear();
                                    }

                                    pageCells.remove(0);
                                }
                            }
                        }

                        if ((!isCancelled()) &&
                            (!content.isEmpty()))
                        {
                            publishProgress(content.toArray(new CellImage[0]));
                            content.clear();
                        }

                        // From here on a stop request is honoured without the refreshPending
                        // override.
                        refreshPending = false;

                        //Process prefetch radius...
                        for(int iCount = 0; iCount < prefetchRadius; iCount++)
                        {
                            // Neighbours alternate outward: for currentPosition 5 and
                            // prefetchRadius 2 the order is 6, 4, 7, 3; forward positions must be
                            // below the size of pendingPositions and backward ones at least 0.
                            final int nextPosition = (this.currentPosition + iCount) + 1;

                            if (nextPosition < this.pendingPositions.size())
                                    drainPage(content, nextPosition);

                            final int lastPosition = (this.currentPosition - iCount) - 1;

                            if (lastPosition >= 0)
                                drainPage(content, lastPosition);

                            if ((isCancelled()) ||
                                (this.stopped))
                                    break;
                        }
                        
                        if ((!isCancelled()) &&
                            (!content.isEmpty()))
                        {
                            publishProgress(content.toArray(new CellImage[0]));
                            content.clear();
                        }
                    }

                    if(limitBatches)
                    {
                        nLoopCounter++;
                    
                        try
                        {
                            Thread.sleep(100);

                            // When enabled, each pass sleeps 100 ms and the loop ends once six
                            // passes have run.
                            if (nLoopCounter > 5)
                                break;
                        }
                        catch(InterruptedException ignored)
                        {
                            break;
                        }
                    }
                }
                // Reached when the task is cancelled or the pass limit ends the loop.
                return (null);
            }
        }
        catch(InterruptedException ex)
        {
        Utils.logLine(
                "GridPagerLog",
                "ViewDispatcherTask(): Stopped by an interrupt");
        return (null);
        }
        catch(Exception ex)
        {
        return (ex);
        }
    }

    // Drains like the current page, but holds this object's monitor and stops as soon as stopped
    // is set, with no refreshPending override; cells resolved after the last full batch stay in
    // content for the caller to publish.
    public final synchronized void drainPage(
            List<CellImage> content,
            int idx) throws InterruptedException
    {
        if (!loadedBitmaps.containsKey(idx))
            return;

        final List<CellImage> pageCells = loadedBitmaps.get(idx);

        //Process current page...
        if ((pageCells == null) ||
            (pageCells.isEmpty()))
                return;
        
        while((!pageCells.isEmpty()) &&
                (!isCancelled()) &&
                (!stopped))
        {
            CellImage holder = pageCells.get(0);

            String imagePath =
                    decodeCell(
                            holder,
                            this.settings.getVersionName(),
                            this.settings.getLanguage());

            if (!TextUtils.isEmpty(imagePath))
            {
                holder.ImagePath = imagePath;
                content.add(holder);
            }
            if (content.size() >= batchSize)
            {
                publishProgress(content.toArray(new CellImage[0]));
                while (publishing)
                        Thread.sleep(50);

                content.clear();
            }

            pageCells.remove(0);
        }
    }

    /**
     * Resolves the image path of a cell
     */
    public final String decodeCell(CellImage reference, String versionName, String language)
    {
        // Builds the path from the cell's ImageName with the app's version name and language;
        // callers store it on the cell only when it is non-empty.
        return Utils.resolveFilesPath(versionName, language, reference.ImageName, false);
    }

    /**
     * cleanup function. Cleans up the pending work and the refresh timer.
     */
    @Override
    public void onPostExecute(final Exception ex)
    {
        // Runs on the UI thread after dispatchLoop returns; the queues are cleared whether or not
        // an exception came back.
        if(ex != null)
            ex.printStackTrace();

        pendingPositions.clear();
        loadedBitmaps.clear();
        pageItems.clear();

        refreshTimer.cancel();
        refreshTimer.purge();
    }

    // Runs instead of onPostExecute when the task was cancelled, with the same cleanup.
    @Override
    public void onCancelled()
    {
        pendingPositions.clear();
        loadedBitmaps.clear();
        pageItems.clear();

        refreshTimer.cancel();
        refreshTimer.purge();
    }

    // Synchronized so it is serialised with drainPage; the worker reads currentPosition afresh on
    // each outer pass.
    synchronized public void setCurrentPosition(final int nPosition)
    {
        currentPosition = nPosition;
    }

    @Override
    public void onProgressUpdate(final CellImage[] contents)
    {
        try
        {
            // Raised before the null check so the finally always lowers it, however the method
            // exits.
            publishing = true;

            if(contents == null)
                return;

            for (final CellImage holder : contents)
                holder.applyImage();
        }
        finally
        {
            publishing = false;
        }
    }
}
