/*
 * Loads rows of a data collection as touch markers for a hotspot picture view and fetches each
 * marker's two icons in the background. call narrows the collection filter with the view's filter,
 * clears the collection, then either loads all rows, optionally limited to a comma-separated index
 * list, or browses one page from lastIndex. Each built marker goes to executeTask; publishRows
 * adds it to the adapter and queues its off and on pictures, each distinct one requested once per
 * task and stored in the view's icon cache when loaded. finishLoad then reports end-of-records and
 * selection state, or on error only stops the refreshing indicator.
 */
package app.task2;

import app.ui.HotspotView;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.ItemList;
import app.error.Throwables;
import app.list.FieldRegistry;
import app.overlay.TouchMarker;
import app.task3.AsyncJob;
import app.task3.TaskRunner;
import app.util.StringUtils;
import errors.CodedException;
import app.page.PageSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PictureMapTask implements AsyncJob {
   public final ItemList adapter;
   public final boolean reset;
   public final PageSource context;
   public final IXoneCollection collection;
   public final Map attributes;
   public final String baseFilter;
   public final int pageSize;
   /**
    * Comma-separated row indexes; when set, only those rows are loaded and browsing does not
    * advance lastIndex.
    */
   public final String rowIndexList;
   public final WeakReference<HotspotView> viewRef;
   /**
    * Built on the first row that needs it and reused for later rows and later loads on this task.
    */
   public FieldRegistry rowMapper;
   public int lastIndex;
   public String evenColor;
   public String oddColor;
   public boolean recordsEof;
   /**
    * Keys of pictures already requested, each a state prefix plus path; created on first use.
    */
   public List loadedKeys;

   public PictureMapTask(final HotspotView view,
                         final IXoneCollection pCollection,
                         final PageSource pPageSource,
                         final ItemList pAdapter,
                         final Map pAttributes,
                         final boolean pReset,
                         final String pRowIndexList,
                         final int pPageSize) {
      viewRef = new WeakReference<>(view);
      collection = pCollection;
      context = pPageSource;
      adapter = pAdapter;
      attributes = pAttributes;
      reset = pReset;
      rowIndexList = pRowIndexList;
      pageSize = pPageSize;

      lastIndex = view.getLastIndexObjectView();
      baseFilter = view.getFilter();
   }

   /**
    * Resolves a path against the running app's folder and name; any failure is rethrown through
    * Throwables.propagate.
    */
   public static String resolveImagePath(final String relPath) {
      final xoneApp app = xoneApp.getInstance();

      try {
         return Utils.resolveFilePath(app.getAppPath(), app.getAppName(), relPath);
      } catch (final Exception error) {
         throw Throwables.propagate(error);
      }
   }

   /* AsyncJob */

   @Override
   public Exception call() {
      Thread.currentThread().setName("BackgroundPictureMapThread");
      // Read before the try, so the finally block can restore it on every path, including a
      // failure while building the combined filter.
      String oldFilter = collection.getFilter();

      try {
         try {
            evenColor = collection.CollPropertyValue("cell-even-color");
            oddColor = collection.CollPropertyValue("cell-odd-color");
            final StringBuilder sb = new StringBuilder();
            oldFilter = collection.getFilter();

            // Combine the collection's own filter with the view's filter
            if (!android.text.TextUtils.isEmpty(oldFilter)) {
               sb.append("(");
               sb.append(oldFilter);
               sb.append(")");
            }

            if (!android.text.TextUtils.isEmpty(baseFilter)) {
               // Example: own filter X and view filter Y become (X) AND (Y); with neither set the
               // filter is an empty string.
               if (!android.text.TextUtils.isEmpty(sb)) {
                  sb.append(" AND ");
               }

               sb.append("(");
               sb.append(baseFilter);
               sb.append(")");
            }

            collection.setFilter(sb.toString());

            if (!isStopped()) {
               // Clear runs on the collection before either load path reads rows.
               collection.Clear();

               if (StringUtils.parseBoolean(collection.CollPropertyValue("loadall"), false) || hasNoOwner()) {
                  loadRows();
               } else {
                  browseRows();
               }

               if (isStopped()) {
                  return null;
               }
            }

            return null;
         } finally {
            // Restores the collection's own filter whether loading succeeded, failed or stopped
            // early.
            collection.setFilter(oldFilter);
         }
      } catch (Exception error) {
         // Errors from loading or from restoring the filter are returned for finishLoad rather
         // than thrown.
         return error;
      }
   }

   /* Helpers */

   private boolean hasNoOwner() {
      // Failures are printed or swallowed here: a failed check-owner read falls through to the
      // owner test, and a failure reading the id gives false.
      try {
         if (!StringUtils.parseBoolean(collection.CollPropertyValue("check-owner"), true)) {
            return false;
         }
      } catch (Exception error) {
         error.printStackTrace();
      }

      if (collection.getOwnerObject() == null) {
         return false;
      }

      try {
         final boolean hasOwnerId;

         // hasOwnerId is true when the owner's id is empty, which is the no-owner case this method
         // reports.
         hasOwnerId = TextUtils.isEmpty(collection.getOwnerObject().GetObjectIdString());

         return hasOwnerId;
      } catch (Exception error) {
         return false;
      }
   }

   private void loadRows() {
      // Same rule as in ContentLoadTask: LoadAll is skipped when the collection is full, owner
      // checking finds an owner without an id, or manual-load is set.
      if (!collection.getFull() && !hasNoOwner() && !StringUtils.parseBoolean(collection.CollPropertyValue("manual-load"), false)) {
         collection.LoadAll();
      }

      if (isCancelled()) {
         return;
      }

      long collectionCount = collection.getCount();
      final String[] idxArray;

      // An explicit comma-separated list of row indexes limits the rows loaded
      if (!TextUtils.isEmpty(rowIndexList)) {
         idxArray = rowIndexList.split(",");
         // Example: rowIndexList 0,5,9 on a six-row collection gives three passes; rows 0 and 5
         // load, index 9 is skipped as out of range, and lastIndex ends at 3.
         collectionCount = idxArray.length;
      } else {
         idxArray = null;
      }

      // rowMapper stays null only when there is nothing to load, in which case the loop below
      // never runs.
      if ((collectionCount > 0) && (rowMapper == null)) {
         rowMapper = new FieldRegistry(collection, context, 2, false);
      }

      for (int i = 0; i < collectionCount; i++) {
         if (isCancelled()) {
            return;
         }

         final IXoneObject currentItem;

         if (idxArray != null) {
            // Entries must be plain integers; spaces or other text make Integer.parseInt throw
            // NumberFormatException, which call returns as the error.
            final int idx = Integer.parseInt(idxArray[i]);

            if (idx >= collection.getCount()) {
               continue;
            }

            currentItem = collection.get(idx);
         } else {
            currentItem = collection.get(i);
         }

         final Map templateMap = rowMapper.getContainerMap();
         final Map fieldValueMap = rowMapper.getFieldMap();
         final TouchMarker item = new TouchMarker(templateMap, fieldValueMap, currentItem, context, attributes);

         if (!TextUtils.isEmpty(evenColor) && !TextUtils.isEmpty(oddColor) && TextUtils.isEmpty(item.backgroundColor)) {
            // Colors alternate by position in the index list, not by row index.
            item.backgroundColor = (i % 2 == 0 ? evenColor : oddColor);
         }

         if (isCancelled()) {
            return;
         }

         executeTask(new TouchMarker[]{item});
      }

      if (isCancelled()) {
         return;
      }

      lastIndex = (int) collectionCount;

      final HotspotView view = getView();
      if (view != null) {
         view.setLastIndexObjectView(lastIndex);
      }

      recordsEof = true;
   }

   private void browseRows() throws InterruptedException {
      try {
         if (isCancelled()) {
            return;
         }

         // A CodedException whose message reports a re-open of an already-closed object gets one
         // retry after a three-second pause; any other failure is printed and rethrown.
         try {
            collection.StartBrowse();
         } catch (CodedException error) {
            error.printStackTrace();
            // Retry once after a pause when the cursor was already closed
            if (Utils.getExceptionMessage(error).contains("MovePtr failed. attempt to re-open an already-closed object")) {
               Thread.sleep(3000);
               collection.StartBrowse();
            } else {
               throw error;
            }
         } catch (Exception error) {
            error.printStackTrace();
            throw error;
         }
      } catch (Exception error) {
         // A failure whose message still mentions the closed-object re-open, such as a failed
         // retry, is swallowed and the method ends with no rows and no view update; anything else
         // propagates to call.
         if (!Utils.getExceptionMessage(error).contains("re-open an already-closed")) {
            error.printStackTrace();
            throw error;
         }

         return;
      }

      // Surrounding commas let each index match whole. Example: 1,3 becomes ,1,3, so i 1 matches
      // ,1, while i 13 finds no ,13,.
      final String formattedIdx = "," + rowIndexList + ",";

      try {
         if (isCancelled()) {
            return;
         }

         try {
            // A failed move is only printed; reading then starts wherever the cursor stands.
            collection.MoveTo(lastIndex);
         } catch (Exception error) {
            error.printStackTrace();
         }

         if (isCancelled()) {
            return;
         }

         IXoneObject currentItem = collection.getCurrentItem();

         // Built only when a current row exists; without one the loop below is skipped because it
         // tests the same condition.
         if ((currentItem != null) && (rowMapper == null)) {
            if (isCancelled()) {
               return;
            }

            rowMapper = new FieldRegistry(collection, context, 2, false);
         }

         int i = 0;
         boolean idxCheck = true;

         // Up to pageSize rows are read. Rows left out of the index list are stepped over but
         // still count towards that limit.
         while ((collection.getCurrentItem() != null) && (i < pageSize)) {
            if (isCancelled()) {
               return;
            }

            // i is the position within this page, so list entries are compared with page
            // positions, and rows left out still use up the page.
            if (!TextUtils.isEmpty(rowIndexList)) {
               idxCheck = formattedIdx.contains("," + i + ",");
            }

            if (idxCheck) {
               final Map templateMap = rowMapper.getContainerMap();
               final Map fieldValueMap = rowMapper.getFieldMap();
               final TouchMarker item;
               currentItem = collection.getCurrentItem();
               item = new TouchMarker(templateMap, fieldValueMap, currentItem, context, attributes);

               if (!android.text.TextUtils.isEmpty(evenColor) && !android.text.TextUtils.isEmpty(oddColor)
                     && android.text.TextUtils.isEmpty(item.backgroundColor)) {
                  item.backgroundColor = (((i % 2) == 0) ? evenColor : oddColor);
               }

               if (isCancelled()) {
                  return;
               }

               executeTask(new TouchMarker[]{item});
            }

            if (isCancelled()) {
               return;
            }

            try {
               // A failed move ends the page early; the finally block still ends the browse, but
               // the view's last index and recordsEof keep their earlier values.
               collection.MoveNext();
            } catch (Exception error) {
               return;
            }

            i++;

            if (android.text.TextUtils.isEmpty(rowIndexList)) {
               lastIndex += 1;
            }
         }

         if (isCancelled()) {
            return;
         }

         final HotspotView view = getView();
         if (view != null) {
            view.setLastIndexObjectView(lastIndex);
         }

         // True when rows ran out before pageSize was reached, or when the page ended on the last
         // row.
         recordsEof = collection.getCurrentItem() == null;
      } finally {
         collection.EndBrowse();
      }
   }

   /* Dispatch */

   public final HotspotView getView() {
      return viewRef.get();
   }

   /**
    * Only cancellation counts here; each method that needs the view checks for null itself.
    */
   public boolean isStopped() {
      return isCancelled();
   }

   // Stores a loaded marker picture in the view's icon cache and redraws it
   public final void onPictureLoaded(final String key,
                                     final String filePath,
                                     final Bitmap bitmap) {
      final HotspotView view = viewRef.get();
      if (view != null) {
         // The key carries the state prefix, so off and on icons sharing one path get separate
         // cache entries; invalidate makes the view redraw with the new picture.
         view.getCachedIcons().put(key, bitmap);
         view.invalidate();
      }
   }

   public final void queuePicture(final String stateKey,
                                  final String path) {
      // Empty paths request nothing. A key is recorded as soon as its load starts, whatever the
      // outcome, so each state and path pair is requested at most once per task.
      if (TextUtils.isEmpty(path)) {
         return;
      }

      if (loadedKeys == null) {
         loadedKeys = new ArrayList<>();
      }

      final String key = stateKey + path;

      if (!loadedKeys.contains(key)) {
         final String imgPath = resolveImagePath(path);

         new ImageLoadTask(
               key,
               imgPath,
               (name, filePath, bitmap) -> onPictureLoaded(name, filePath, bitmap),
               "",
               "",
               "",
               false,
               false,
               true,
               ""
         ).runOnParallel();

         loadedKeys.add(key);
      }
   }

   public void finishLoad(final Exception error) {
      // On error the trace is printed and the view is only told refreshing stopped.
      if (error != null) {
         error.printStackTrace();

         final HotspotView view = getView();
         if (view != null) {
            view.setIsListViewRefreshing(false);
         }

         return;
      }

      try {
         // Without an error the view gets recordsEof and a selection mode chosen by whether
         // rowIndexList is empty, always with notification off.
         if (!isStopped()) {
            final HotspotView view = getView();
            if (view != null) {
               view.setRecordsEof(recordsEof);
               view.setIsListViewRefreshing(false);

               if (TextUtils.isEmpty(rowIndexList)) {
                  view.setRowSelected(1, false);
               } else {
                  view.setRowSelected(2, false);
               }
            }
         }
      } catch (Exception uiError) {
         uiError.printStackTrace();
      }
   }

   public void publishRows(final TouchMarker... progress) {
      try {
         final HotspotView view = getView();
         // Errors here are printed, not logged to the view.
         if ((view == null) || isStopped()) {
            return;
         }

         // Null entries are skipped.
         for (final TouchMarker item : progress) {
            if (item != null) {
               addRowPictures(item);
            }
         }

         if (android.text.TextUtils.isEmpty(rowIndexList)) {
            view.setRowSelected(0, false);
         }
      } catch (Exception error) {
         error.printStackTrace();
      }
   }

   public final void addRowPictures(final TouchMarker item) {
      // The marker is added before its icons are requested; the ##OFF## and ##ON## prefixes keep
      // the two states apart.
      adapter.addItem(item);

      final String offPicture = item.getIconMark();
      final String onPicture = item.getIconTouch();

      queuePicture("##OFF##", offPicture);
      queuePicture("##ON##", onPicture);
   }

   @Override
   public void onPreExecute() {
      // With no index list and reset set, the adapter and the view's paging state start over at
      // zero before call runs.
      final HotspotView lHotspotView = getView();
      if (lHotspotView == null) {
         return;
      }

      if (!isStopped()) {
         lHotspotView.setIsListViewRefreshing(true);

         if (android.text.TextUtils.isEmpty(rowIndexList)) {
            if (reset) {
               adapter.clear();

               lHotspotView.setLastIndexObjectView(0);
               lHotspotView.setRecordsEof(false);
            }

            lHotspotView.setSelectedIndex(0);
         }
      }

      // Re-read after any reset, so call browses from the value the view now holds.
      lastIndex = lHotspotView.getLastIndexObjectView();
   }

   @Override
   public void onProgressUpdate(final Object[] values) {
      // Items arrive as the TouchMarker[] arrays built in loadRows and browseRows.
      publishRows((TouchMarker[]) values);
   }

   @Override
   public void onPostExecute(final Object result) {
      finishLoad((Exception) result);
   }

   public boolean isCancelled() {
      return TaskRunner.isCancelled(this);
   }

   public void executeTask(final Object... values) {
      // A TouchMarker[] is passed as the varargs array itself, keeping its runtime type for the
      // cast in onProgressUpdate.
      TaskRunner.publishProgressToUi(this, values);
   }
}
