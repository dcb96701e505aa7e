/*
 * Fills a list adapter from a data collection in a background job, either one page per run or
 * everything at once. onPreExecute can clear the adapter and reset paging. call merges the list
 * filter into the collection filter, wraps each loaded object in a ListItemCache2 and publishes
 * it, and onProgressUpdate adds those rows to the adapter. The ListPagingView holds the shared
 * state: the next row index, the end-of-records flag and the refreshing flag. call, loadPage,
 * loadItems and onPreExecute stop quietly once getActivity returns null.
 */
package app.task2;

import android.text.TextUtils;

import app.adapter.CollectionViewAdapter;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.ListPagingView;

import app.list.ListItemCache2;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import app.util.StringUtils;

public final class ListModeTask implements AsyncJob {

    public final IXoneCollection dataCollection;
    /**
     * A weak reference, so the job doesn't keep the screen alive; it is read only through
     * getActivity.
     */
    public final WeakReference<ListPagingView> activityRef;
    public final CollectionViewAdapter listAdapter;
    public final boolean resetOnStart;
    /**
     * Maximum number of rows published by one loadPage run.
     */
    public final int pageSize;
    public final int rowType;

    public ListModeTask(ListPagingView activity, CollectionViewAdapter adapter,
                        IXoneCollection collData, boolean resetOnStart, int pageSize, int rowType) {
        this.activityRef = new WeakReference<>(activity);
        this.listAdapter = adapter;
        this.dataCollection = collData;
        this.resetOnStart = resetOnStart;
        this.pageSize = pageSize;
        this.rowType = rowType;
    }

    public boolean isCancelled() {
        return TaskRunner.isCancelled(this);
    }

    /**
     * Retorna el activity bindeado si es que existe
     */
    public final ListPagingView getActivity() {
        ListPagingView activity = activityRef.get();

        if (activity == null)
            return null;

        // A cancelled XoneBaseActivity counts as gone, so work stops even while the screen is
        // still referenced.
        if ((activity instanceof XoneBaseActivity) && ((XoneBaseActivity) activity).isCancelled())
            return null;

        return activity;
    }

    /**
     * Llamada a ejecutar asincronamente
     */
    @Override
    public Exception call() {
        Thread.currentThread().setName("ListModeTask");

        // Past this check, the finally below always clears the refreshing flag and restores the
        // collection filter.
        ListPagingView activity = getActivity();

        if (activity == null)
            return null;

        Exception resultException = null;
        String oldFilter = null != dataCollection ? dataCollection.getFilter() : null;

        try {
            String collFilter;
            String listFilter;

            activity.setIsListViewRefreshing(true);
            activity.setSelectedIndex(0);

            if (null == dataCollection) {
                throw new NullPointerException("dataCollection == null");
            }

            listFilter = activity.getFilter();

            // Each filter is put in parentheses and the two are joined with AND: "a=1" and "b=2"
            // give "(a=1) AND (b=2)". A lone filter is used alone, and with neither the filter is
            // empty.
            StringBuilder sbFilter = new StringBuilder();

            oldFilter = dataCollection.getFilter();
            collFilter = oldFilter;

            if (!TextUtils.isEmpty(collFilter))
                sbFilter.append("(").append(collFilter).append(")");

            if (!TextUtils.isEmpty(listFilter)) {
                if (!TextUtils.isEmpty(sbFilter))
                    sbFilter.append(" AND ");

                sbFilter.append("(").append(listFilter).append(")");
            }

            dataCollection.setFilter(sbFilter.toString());

            boolean loadAll = StringUtils.parseBoolean(
                    dataCollection.CollPropertyValue("loadall"), false);

            // Paging needs no "loadall" property and a saved owner; the collection is cleared
            // first, so no previously loaded objects remain.
            if (!loadAll && !hasUnsavedOwner()) {
                dataCollection.Clear();
                loadPage();
            } else {
                loadItems();
            }

        } catch (Exception ex) {
            // An interrupt is only logged, and call then returns null instead of an error.
            if (ex instanceof InterruptedException) {
                Utils.logLine("XOneAndroidFramework", "Interrupted exception in ListModeAsyncTask. Ignoring.");
            } else {
                resultException = ex;
            }
        } finally {

            if (dataCollection != null) {
                // Restores the collection's own filter, so the list filter applies only to this
                // load.
                dataCollection.setFilter(oldFilter);
            }

            activity.setIsListViewRefreshing(false);
            activity.setSelectedIndex(1);
        }

        return resultException;
    }

    /**
     * Returns true only when "check-owner" is not false (default true), an owner object exists and
     * its id string is empty. A failure reading the property is printed and the check continues; a
     * failure reading the id gives false.
     */
    private boolean hasUnsavedOwner() {
        if (dataCollection == null)
            return false;

        try {
            if (!StringUtils.parseBoolean(dataCollection.CollPropertyValue("check-owner"), true))
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        final IXoneObject owner = dataCollection.getOwnerObject();

        if (owner == null)
            return false;

        try {
            return TextUtils.isEmpty(owner.GetObjectIdString());
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Loads the whole collection unless it is already full, its owner is unsaved or "manual-load"
     * is set. It then publishes every object. On cancellation the collection is cleared and the
     * paging state is left unchanged; on completion the next index becomes the row count and
     * records are marked finished.
     */
    private void loadItems() {
        final ListPagingView activity = getActivity();

        if (activity == null)
           return;

        if (!dataCollection.getFull() && !hasUnsavedOwner() && !StringUtils.parseBoolean(dataCollection.CollPropertyValue("manual-load"), false)) {
            dataCollection.LoadAll();
        }

        final long items = dataCollection.getCount();

        for (int i = 0; i < items; i++) {
            IXoneObject currentItem = dataCollection.get(i);
            List lProps = activity.getListPropData();
            ListItemCache2 itemCache = new ListItemCache2(rowType, currentItem, lProps, 2, true);

            publish(new ListItemCache2[]{itemCache});

            if (isCancelled()) {
                dataCollection.Clear();

                return;
            }
        }

        activity.setLastIndexObjectView((int) items);
        activity.setRecordsEof(true);
    }

    public void handleError(Exception e) {
        if (e != null) {
            final ListPagingView activity = getActivity();

            if (activity != null)
                activity.logError(e);
            else
                e.printStackTrace();
        }
    }

    public void publishItems(final ListItemCache2... itemCaches) {
        if (itemCaches != null) {
            for (final ListItemCache2 itemCache : itemCaches) {
                listAdapter.addItem(itemCache);
            }
        }
    }

    public void publish(final Object... values) {
        TaskRunner.publishProgressToUi(this, values);
    }

    private void loadPage() {
        final ListPagingView activity = getActivity();

        if (activity == null || dataCollection == null || isCancelled())
            return;

        // The finally ends browsing even when the loop returns on cancellation.
        dataCollection.StartBrowse();

        try {
            // Continues from the view's last index, which advances once per published row. For
            // example, 45 rows with pageSize 20 take three runs; the last run publishes 5 rows and
            // sets the end flag.
            final int index = activity.getLastIndexObjectView();

            dataCollection.MoveTo(index);

            IXoneObject currentItem = dataCollection.getCurrentItem();
            int i = 0;

            // Since i < pageSize, at most pageSize rows go out: a page size of 20 publishes 20.
            while (currentItem != null && i < pageSize) {
                // Cancellation returns without setting the end flag; rows already published stay
                // counted in the index.
                if (isCancelled()) {
                    return;
                }

                final List lProps = activity.getListPropData();
                final ListItemCache2 itemCache = new ListItemCache2(rowType, currentItem, lProps, 2, true);

                publish(new ListItemCache2[]{itemCache});

                if (isCancelled())
                    return;

                dataCollection.MoveNext();

                currentItem = dataCollection.getCurrentItem();
                i++;
                activity.setLastIndexObjectView(activity.getLastIndexObjectView() + 1);
            }

            boolean eof = currentItem == null;

            activity.setRecordsEof(eof);
        } finally {
            dataCollection.EndBrowse();
        }
    }

    @Override
    public void onPostExecute(Object result) {
        handleError((Exception) result);
    }

    @Override
    public void onPreExecute() {
        ListPagingView activity = getActivity();

        if (activity == null)
            return;

        // Empties the adapter and restarts paging at index 0 with more records expected.
        if (resetOnStart) {
            listAdapter.clear();
            activity.setLastIndexObjectView(0);
            activity.setRecordsEof(false);
        }
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        // publish passes its ListItemCache2[] straight through as the varargs array, and this cast
        // relies on that runtime type.
        publishItems((ListItemCache2[]) values);
    }

    @Override
    public Future postToUiThread(Runnable task) {
        return TaskRunner.postToUiThread(this, task);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return TaskRunner.runOn(this, executor);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }
}
