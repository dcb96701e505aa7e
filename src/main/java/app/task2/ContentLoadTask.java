/*
 * Loads rows of a data collection into a paged list view as a background job and streams each
 * built row item back to the view. onPreExecute prepares the view and may clear the adapter. call
 * narrows the collection's filter with the view's filter, then either reads every row or browses
 * one page starting at lastIndex, handing each built item to executeTask. onProgressUpdate passes
 * those items to publishRows, which appends them to the adapter. The exception call returns, or
 * null, reaches finishLoad, which reports end-of-records and selection state to the view; losing
 * the weakly held view counts as a stop at every checkpoint.
 */
package app.task2;

import android.text.TextUtils;

import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.adapter.CollectionAdapter;
import app.core.ItemList;
import app.core.ListPagingView;
import app.core.XmlNode;
import app.list.ExpandableGroup;
import app.list.FieldRegistry;
import app.list.ListItemCache;
import app.util.StringUtils;
import app.page.PageSource;
import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class ContentLoadTask implements AsyncJob {
   public final ItemList adapter;
   public final boolean clearOnStart;
   public final PageSource context;
   public final IXoneCollection collection;
   public final String[] selectedRows;
   public final String baseFilter;
   public final String pageKey;
   public final int pageSize;
   public final boolean notify;
   /**
    * Held weakly so a running load does not keep the view alive; once it is cleared, isStopped
    * reports true and view updates are skipped.
    */
   public final WeakReference<ListPagingView> viewRef;
   /**
    * Position of the next row to read when browsing; it advances per row only when pageKey is
    * empty and is written back to the view after a page completes.
    */
   public int lastIndex;
   public String evenColor;
   public String oddColor;
   /**
    * Name attribute of the expandable-status property node, handed to each ExpandableGroup; stays
    * null when the adapter is not expandable or no node comes back.
    */
   public String expandableName;
   /**
    * Becomes true after a full load, or after a browse that found no row left; finishLoad copies
    * it to the view.
    */
   public boolean recordsEof;

   /**
    * Same as the full constructor with no preselected rows.
    */
   public ContentLoadTask(final ListPagingView view,
                          final IXoneCollection pCollection,
                          final PageSource pPageSource,
                          final ItemList pAdapter,
                          final boolean clearOnStartTmp,
                          final String pPageKey,
                          final int pPageSize,
                          final boolean notifyTmp) {
      this(view, pCollection, pPageSource, pAdapter, clearOnStartTmp, pPageKey, pPageSize, notifyTmp, null);
   }

   public ContentLoadTask(final ListPagingView view,
                          final IXoneCollection pCollection,
                          final PageSource pPageSource,
                          final ItemList pAdapter,
                          final boolean clearOnStartTmp,
                          final String pPageKey,
                          final int pPageSize,
                          final boolean notifyTmp,
                          final String[] pSelectedRows) {
      viewRef = new WeakReference<>(view);
      collection = pCollection;
      context = pPageSource;
      adapter = pAdapter;
      clearOnStart = clearOnStartTmp;
      pageKey = pPageKey;
      pageSize = pPageSize;
      notify = notifyTmp;
      selectedRows = pSelectedRows;

      // view must not be null, since its last index and filter are read here; onPreExecute reads
      // the last index again after any reset.
      lastIndex = view.getLastIndexObjectView();
      baseFilter = view.getFilter();
   }

   /* AsyncJob */

   @Override
   public Exception call() {
      // Any exception is returned rather than thrown, and onPostExecute hands it to finishLoad;
      // the thread name carries the collection name.
      Thread.currentThread().setName("BackgroundContentThread::" + collection.getName());
      String oldFilter = null;
      boolean filterRead = false;

      try {
         if (!isStopped()) {
            evenColor = collection.CollPropertyValue("cell-even-color");
            oddColor = collection.CollPropertyValue("cell-odd-color");

            // For expandable lists the property node from createChildNode supplies the name later
            // given to every group.
            if (adapter.isExpandable()) {
               final XmlNode expandableNode = collection
                     .getProperties()
                     .createChildNode("prop", "expandable-status", "true");

               if (expandableNode != null) {
                  expandableName = expandableNode.getAttribute("name");
               }
            }

            final StringBuilder sb = new StringBuilder();
            oldFilter = collection.getFilter();
            filterRead = true;

            // Combine the collection's own filter with the view's filter
            if (!android.text.TextUtils.isEmpty(oldFilter)) {
               sb.append("(");
               sb.append(oldFilter);
               sb.append(")");
            }

            if (!android.text.TextUtils.isEmpty(baseFilter)) {
               // Example: own filter A=1 and view filter B=2 give (A=1) AND (B=2); with only one
               // set, just that one is wrapped; with neither, the filter becomes an empty string.
               if (!android.text.TextUtils.isEmpty(sb)) {
                  sb.append(" AND ");
               }

               sb.append("(");
               sb.append(baseFilter);
               sb.append(")");
            }

            collection.setFilter(sb.toString());

            if (!isStopped()) {
               // Only a CollectionAdapter has its maximum position reset; other ItemList adapters
               // are left as they are.
               if (adapter instanceof CollectionAdapter) {
                  ((CollectionAdapter) adapter).resetMaxPosition();
               }

               // The loadall property, or an owner object without an id, selects reading every
               // row; otherwise a single page is browsed.
               if (StringUtils.parseBoolean(collection.CollPropertyValue("loadall"), false) || hasNoOwner()) {
                  loadAllItems();
               } else {
                  browseItems();
               }
            }
         }
      } catch (Exception error) {
         return error;
      } finally {
         // Restores the collection's own filter even when loading failed, so the combined filter
         // never outlives this run. The filter is left untouched if it was never read.
         if (filterRead) {
            collection.setFilter(oldFilter);
         }
      }

      return null;
   }

   /* Helpers */

   private boolean hasNoOwner() {
      // check-owner is read with a fallback of true. The result is true only when checking is on
      // and an owner exists whose id is empty; a missing owner gives false.
      if (!StringUtils.parseBoolean(collection.CollPropertyValue("check-owner"), true)) {
         return false;
      }

      final IXoneObject owner = collection.getOwnerObject();

      return owner != null && TextUtils.isEmpty(owner.GetObjectIdString());
   }

   private void loadAllItems() {
      // LoadAll runs only when the collection is not already full, owner checking is off or the
      // owner has an id, and manual-load is not set; otherwise the rows already held are used.
      if (!collection.getFull() && !hasNoOwner() && !StringUtils.parseBoolean(collection.CollPropertyValue("manual-load"), false)) {
         collection.LoadAll();
      }

      final long collectionCount = collection.getCount();

      // With zero rows no loop runs, so the method still reaches the end, sets lastIndex to 0 and
      // marks recordsEof.
      if ((collectionCount > 0) && isStopped()) {
         return;
      }

      if (collectionCount > 0) {
         // One registry serves the whole load and supplies the container and field maps for each
         // row.
         final FieldRegistry fieldRegistry = new FieldRegistry(collection, context, 2, false);

         for (int i = 0; i < collectionCount; i++) {
            if (isStopped()) {
               endBrowseIfNeeded(true);

               return;
            }

            final IXoneObject currentItem = collection.get(i);
            final Map templateMap = fieldRegistry.getContainerMap();
            final Map fieldValueMap = fieldRegistry.getFieldMap();
            final ListItemCache item;

            if (adapter.isExpandable()) {
               item = new ExpandableGroup(templateMap, fieldValueMap, currentItem, context, expandableName);
            } else {
               item = new ListItemCache(templateMap, fieldValueMap, currentItem, context, null);
            }

            // Alternating colors apply only when both are configured and the item has no
            // background of its own; index 0 gets evenColor, index 1 oddColor.
            if (!TextUtils.isEmpty(evenColor) && !TextUtils.isEmpty(oddColor) && TextUtils.isEmpty(item.backgroundColor)) {
               item.backgroundColor = (i % 2 == 0 ? evenColor : oddColor);
            }

            if (isStopped()) {
               endBrowseIfNeeded(true);

               return;
            }

            // Each item is published on its own, one progress update per row.
            executeTask(new ListItemCache[]{item});
         }
      }

      if (isStopped()) {
         endBrowseIfNeeded(true);

         return;
      }

      // Example: 37 rows give lastIndex 37 and recordsEof true, since every row was read.
      lastIndex = (int) collectionCount;

      final ListPagingView view = getView();
      if (view != null) {
         view.setLastIndexObjectView(lastIndex);
      }

      recordsEof = true;
   }

   private void browseItems() {
      if (isStopped()) {
         endBrowseIfNeeded(true);

         return;
      }

      // Every exit after StartBrowse passes through the finally block, which ends the browse.
      collection.StartBrowse();

      try {
         if (isStopped()) {
            endBrowseIfNeeded(true);

            return;
         }

         // Zero means the first row, where no move is needed; otherwise the cursor jumps to the
         // first row not yet shown.
         if (lastIndex != 0) {
            collection.MoveTo(lastIndex);
         }

         if (isStopped()) {
            endBrowseIfNeeded(true);

            return;
         }

         IXoneObject currentItem = collection.getCurrentItem();

         if ((currentItem != null) && !isStopped()) {
            final FieldRegistry fieldRegistry = new FieldRegistry(collection, context, 2, false);
            int i = 0;

            // Runs while rows remain and i is below pageSize, so up to pageSize rows are
            // added.
            while ((currentItem != null) && (i < pageSize)) {
               if (isStopped()) {
                  endBrowseIfNeeded(true);

                  return;
               }

               final Map templateMap = fieldRegistry.getContainerMap();
               final Map fieldValueMap = fieldRegistry.getFieldMap();
               final ListItemCache item;

               if (adapter.isExpandable()) {
                  item = new ExpandableGroup(templateMap, fieldValueMap, currentItem, context, expandableName);
               } else {
                  item = new ListItemCache(templateMap, fieldValueMap, currentItem, context, selectedRows);
               }

               if (!android.text.TextUtils.isEmpty(evenColor) && !android.text.TextUtils.isEmpty(oddColor)
                     && android.text.TextUtils.isEmpty(item.backgroundColor)) {
                  // i counts rows within this page, so the first row of every page gets evenColor
                  // whatever lastIndex is.
                  item.backgroundColor = (((i % 2) == 0) ? evenColor : oddColor);
               }

               if (isStopped()) {
                  endBrowseIfNeeded(true);

                  return;
               }

               executeTask(new ListItemCache[]{item});

               if (isStopped()) {
                  endBrowseIfNeeded(true);

                  return;
               }

               collection.MoveNext();
               currentItem = collection.getCurrentItem();
               i++;

               // With a pageKey lastIndex stays put. Example without one: lastIndex 40, pageSize
               // 20 and 25 rows left add rows 40 to 59, leave lastIndex at 60 and set recordsEof
               // false.
               if (android.text.TextUtils.isEmpty(pageKey)) {
                  lastIndex++;
               }
            }

            if (isStopped()) {
               endBrowseIfNeeded(true);

               return;
            }

            final ListPagingView view = getView();
            if (view != null) {
               view.setLastIndexObjectView(lastIndex);
            }

            // True when the page stopped because rows ran out instead of at pageSize; a page
            // ending exactly on the last row also reads true.
            recordsEof = collection.getCurrentItem() == null;
         }
      } finally {
         collection.EndBrowse();
      }
   }

   /* Dispatch */

   public final void endBrowseIfNeeded(final boolean loadAll) {
      // The browse is ended only when loadAll is false; every call in this class passes true, so
      // browseItems's finally block closes the browse.
      if (!loadAll) {
         collection.EndBrowse();
      }
   }

   public final ListPagingView getView() {
      return viewRef.get();
   }

   public boolean isStopped() {
      // A collected view is treated like cancellation, so background work halts once no view can
      // show its results.
      final ListPagingView view = getView();
      if (view == null) {
         return true;
      }

      return isCancelled();
   }

   public void finishLoad(final Exception error) {
      // Without a view the error can only be printed; otherwise it is logged first, and state is
      // still pushed afterwards unless the job is stopped.
      final ListPagingView view = getView();

      if (view == null) {
         if (error != null) {
            error.printStackTrace();
         }

         return;
      }

      if (error != null) {
         view.logError(error);
      }

      try {
         if (!isStopped()) {
            view.setRecordsEof(recordsEof);
            view.setIsListViewRefreshing(false);

            // The selection mode passed depends only on whether pageKey is empty.
            if (android.text.TextUtils.isEmpty(pageKey)) {
               view.setRowSelected(1, notify);
            } else {
               view.setRowSelected(2, notify);
            }

            if (view instanceof XOneContentSlider) {
               ((XOneContentSlider) view).reselectItem();
            }
         }
      } catch (Exception updateError) {
         // Failures while updating the view are logged, not thrown.
         view.logError(updateError);
      }
   }

   public void publishRows(final ListItemCache... progress) {
      if (isStopped()) {
         return;
      }

      final ListPagingView view = getView();
      if (view == null) {
         return;
      }

      try {
         // Items are appended in arrival order; an exception on one item skips the rest of the
         // batch and is logged.
         for (final ListItemCache item : progress) {
            adapter.addItem(item);
         }

         if (android.text.TextUtils.isEmpty(pageKey)) {
            view.setRowSelected(0, notify);
         }
      } catch (Exception error) {
         view.logError(error);
      }
   }

   @Override
   public void onPreExecute() {
      // When no pageKey is set and clearOnStart is true, the adapter and the view's paging state
      // start over at zero before call runs.
      final ListPagingView lListPagingView = getView();
      if (lListPagingView == null) {
         return;
      }

      if (!isStopped()) {
         lListPagingView.setIsListViewRefreshing(true);

         if (android.text.TextUtils.isEmpty(pageKey)) {
            if (clearOnStart) {
               adapter.clear();

               lListPagingView.setLastIndexObjectView(0);
               lListPagingView.setRecordsEof(false);
            }

            lListPagingView.setSelectedIndex(0);
         }
      }

      // Read after any reset, so a cleared list is browsed from 0 and the value taken in the
      // constructor is replaced.
      lastIndex = lListPagingView.getLastIndexObjectView();
   }

   @Override
   public void onProgressUpdate(final Object[] values) {
      // The cast holds for the ListItemCache[] arrays built in loadAllItems and browseItems.
      publishRows((ListItemCache[]) values);
   }

   @Override
   public void onPostExecute(final Object result) {
      finishLoad((Exception) result);
   }

   public boolean isCancelled() {
      return TaskRunner.isCancelled(this);
   }

   public void executeTask(final Object... values) {
      // A ListItemCache[] given to this Object... parameter is passed as that array itself, not
      // wrapped, so it keeps its runtime type.
      TaskRunner.publishProgressToUi(this, values);
   }
}
