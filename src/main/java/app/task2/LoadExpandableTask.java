/*
 * Background job that fills the child rows of one group in an expandable list from a collection.
 * call() narrows the collection's filter with the screen's filter. It then either loads every
 * record and reads them by index, or walks them with a browse cursor. Each record is published as
 * one PlainGroup through emitProgress, and onProgressUpdate hands it to applyUpdates, which
 * appends it under the group index. call() returns any exception instead of throwing it, and
 * onPostExecute passes it to handleResult, which refreshes the adapter and reports to the
 * callback. The collection's own filter is restored in a finally block once loading has started.
 */
package app.task2;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.ItemList;
import app.core.ListPagingView;
import app.core.Panel;
import app.list.FieldRegistry;
import app.list.PlainGroup;
import app.page.PageSource;
import app.task3.AsyncJob;
import app.task3.TaskRunner;
import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Background job that fills one group of an expandable list from a collection. It adds the
 * screen's filter to the collection's own filter and publishes each record as a PlainGroup.
 */
public final class LoadExpandableTask implements AsyncJob {
    /**
     * Held weakly so a pending job does not keep a closed screen alive; call() and loadAllRecords
     * stop when it has been cleared.
     */
    public final WeakReference<ListPagingView> screenRef;
    public final ItemList adapter;
    public final PageSource settings;
    public final IXoneCollection collection;
    public final ExecuteNodeTask.Callback resultCallback;
    /**
     * Position of the group whose child rows this job clears and fills.
     */
    public final int index;
    /**
     * When true, call() first clears the group's existing child rows.
     */
    public final boolean refreshAll;

    public LoadExpandableTask(
            ListPagingView screen,
            ItemList listAdapter,
            PageSource pageSource,
            int groupIndex,
            IXoneCollection xoneCollection,
            boolean refresh,
            ExecuteNodeTask.Callback callback) {
        this.screenRef = new WeakReference<ListPagingView>(screen);
        this.adapter = listAdapter;
        this.index = groupIndex;
        this.collection = xoneCollection;
        this.refreshAll = refresh;
        this.settings = pageSource;
        this.resultCallback = callback;
    }

    private ListPagingView getScreen() {
        return this.screenRef.get();
    }

    /**
     * True only when owner checking is on and the collection has an owner object whose id string
     * is empty; with no owner object it is false. A true result sends call() to loadAllRecords and
     * keeps that method from calling LoadAll.
     */
    private boolean isOwnerUnset() {
        if (!StringUtils.toBoolean(this.collection.CollPropertyValue("check-owner"), true)) {
            return false;
        }
        IXoneObject ownerObject = this.collection.getOwnerObject();
        if (ownerObject != null) {
            return TextUtils.isEmpty(ownerObject.GetObjectIdString());
        }
        return false;
    }

    private void loadAllRecords() {
        ListPagingView screen = getScreen();
        if (screen == null) {
            return;
        }
        // LoadAll runs only if the collection is not already full, its owner has an id (or the
        // check is off), and manual-load is not set; otherwise the records already in the
        // collection are used as they are.
        if (!this.collection.getFull() && !isOwnerUnset() && !StringUtils.toBoolean(this.collection.CollPropertyValue("manual-load"), false)) {
            this.collection.LoadAll();
        }
        long count = this.collection.getCount();
        if (count > 0L) {
            // One field registry serves every record; each record gets a fresh PlainGroup built
            // from its container and field maps, and records its position i in the collection.
            FieldRegistry adapter = new FieldRegistry(this.collection, this.settings, 2, false);
            for (int i = 0;; i++) {
                if (i >= count) {
                    break;
                }
                IXoneObject item = this.collection.get(i);
                Map containerMap = adapter.getContainerMap();
                Map fieldMap = adapter.getFieldMap();
                PlainGroup panel = new PlainGroup(containerMap, fieldMap, item, this.settings);
                panel.setIndex(i);

                Panel[] updates = { panel };
                // Each record is published on its own, so rows are added one at a time. The
                // Panel[] is passed as the varargs array itself, which lets onProgressUpdate cast
                // it back to Panel[].
                emitProgress(updates);
                if (isCancelled()) {
                    // On cancel the collection is cleared and the method returns early.
                    this.collection.Clear();
                    return;
                }
            }
        }
        // The screen's paging (last index, EOF flag) is that of its groups, so it is left as it is.
    }

    private void browseRecords() {
        if (isCancelled()) {
            return;
        }
        // StartBrowse is paired with EndBrowse in the finally block, so the browse is closed on
        // every early return, cancel or exception.
        this.collection.StartBrowse();
        try {
            if (isCancelled()) {
                return;
            }
            Object currentItem = this.collection.getCurrentItem();
            // An empty collection returns before the field registry is built, so nothing is
            // published.
            if (currentItem == null) {
                return;
            }
            if (isCancelled()) {
                return;
            }
            FieldRegistry adapter = new FieldRegistry(this.collection, this.settings, 2, false);
            // The loop walks the cursor with MoveNext until getCurrentItem gives null or the job
            // is cancelled. Cancellation is checked before and after each publish, so a cancelled
            // job adds no further row.
            for (;;)
            {
                if ((currentItem != null) && (!isCancelled()))
                {
                    Map containerMap = adapter.getContainerMap();
                    Map fieldMap = adapter.getFieldMap();
                    PlainGroup panel = new PlainGroup(containerMap, fieldMap, (IXoneObject)currentItem, this.settings);
                    if (isCancelled()) {
                        return;
                    }

                    Panel[] updates = { panel };
                    emitProgress(updates);
                    if (isCancelled()) {
                        return;
                    }
                    this.collection.MoveNext();
                    currentItem = this.collection.getCurrentItem();
                    continue;
                }
                return;
            }
        }
        finally
        {
            this.collection.EndBrowse();
        }
    }

    @Override
    public Exception call() {
        // Read before the try so the finally block has a filter to restore even if an early step
        // throws; it is read again below.
        String originalFilter = this.collection.getFilter();
        Thread.currentThread().setName("LoadExpandableTask");
        // If the screen has gone, the job does nothing and leaves the collection's filter
        // untouched.
        ListPagingView screen = getScreen();
        if (screen == null) {
            return null;
        }
        try
        {
            screen.setIsListViewRefreshing(true);
            if (this.refreshAll)
            {
                // A full refresh drops the group's rows, which are rebuilt from the first record.
                // The screen's paging is that of its groups and stays as it is: reset, it would
                // load the groups again after those already shown.
                this.adapter.clearChildItems(this.index);
            }
            // Both filters are wrapped in parentheses and joined with AND. For example, collection
            // filter "A=1" and screen filter "B=2" give "(A=1) AND (B=2)", and only the screen
            // filter gives "(B=2)".
            String filter = screen.getFilter();
            StringBuilder filterBuilder = new StringBuilder();
            originalFilter = this.collection.getFilter();
            if (!TextUtils.isEmpty(originalFilter)) {
                filterBuilder.append("(" + originalFilter + ")");
            }
            if (!TextUtils.isEmpty(filter))
            {
                if (!TextUtils.isEmpty(filterBuilder)) {
                    filterBuilder.append(" AND ");
                }
                filterBuilder.append("(" + filter + ")");
            }
            this.collection.setFilter(filterBuilder.toString());
            // Records are loaded and read by index when the loadall property is set or the owner
            // has no id; otherwise they are read through a browse cursor.
            if ((StringUtils.toBoolean(this.collection.CollPropertyValue("loadall"), false)) || (isOwnerUnset()))
            {
                loadAllRecords();
                return null;
            }
            browseRecords();
            return null;
        }
        catch (Exception ex)
        {
            // Exceptions are returned, not thrown, so they reach handleResult through
            // onPostExecute.
            return ex;
        }
        finally
        {
            // Restore the collection's own filter once loading ends
            this.collection.setFilter(originalFilter);
            // The refreshing flag set at the start is cleared on every path that entered the try.
            screen.setIsListViewRefreshing(false);
        }
    }

    /**
     * On failure the callback gets the exception and the adapter is not refreshed. On success the
     * adapter is notified first and the callback then gets null. The callback may be absent.
     */
    public void handleResult(Exception exception) {
        if (exception != null) {
            if(this.resultCallback != null)
                this.resultCallback.onResult(exception);
        }
        else {
            this.adapter.notifyDataSetChanged();
            if(this.resultCallback != null)
                this.resultCallback.onResult(null);
        }
    }

    /**
     * Null entries are skipped; each panel is appended to the children of the group at index.
     */
    public void applyUpdates(Panel... views) {
        if (views != null) {
            int length = views.length;
            for (int i = 0; i < length; i++)
            {
                if (views[i] != null) {
                    this.adapter.addChildItem(views[i], this.index);
                }
            }
        }
    }

    /**
     * TaskRunner keeps the cancellation state for this job; both loaders poll it between records.
     */
    public boolean isCancelled() {
        return TaskRunner.isCancelled(this);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object[] progress) {
        applyUpdates((Panel[]) progress);
    }

    @Override
    public void onPostExecute(Object result) {
        handleResult((Exception) result);
    }

    public void emitProgress(Object... progress) {
        TaskRunner.publishProgressToUi(this, progress);
    }

    /**
     * These run methods hand the job to TaskRunner's serial executors, to a given executor, or to
     * the UI thread.
     */
    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }

    @Override
    public Future runExecutor(ExecutorService executorService) {
        return TaskRunner.runOn(this, executorService);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }
}
