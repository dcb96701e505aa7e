/*
 * Loads a collection's rows into a list adapter in the background for a ListPagingView.
 * onPreExecute marks the host as refreshing and, when clearFirst is set, empties the adapter and
 * starts the footer spinner. call combines the collection and view filters, then loads either
 * every record or one batch from the host's saved position. onPostExecute runs updateFooter, which
 * picks the footer state and clears the refreshing flag; each step returns early once the weakly
 * held host is gone.
 */
package app.task2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ItemList;
import app.core.ListPagingView;
import app.core.SqlError;
import app.list.ListItemCache2;
import app.task3.AsyncJob;
import app.task3.TaskRunner;
import app.util.StringUtils;

import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Background task that loads and updates a XOne collection data
 */
public final class CollectionLoadTask implements AsyncJob
{
  public final ItemList adapter;

  public final IXoneCollection collection;
  public final int batchSize;
  public final int rowType;
  public final boolean resetPosition;
  public final boolean clearFirst;
  /**
   * Held weakly so the task does not keep the view reachable; getHost returns null after the view
   * is collected.
   */
  public final WeakReference hostRef; // ListPagingView

  /**
   * Set to 1 at the start of call and back to 0 in its finally. loadAllRecords keeps going while
   * it is nonzero, and loadByCursor only while it is exactly 1.
   */
  public int loadState = 0;

  /**
   * Constructor
   * @param host Owner list view
   * @param adapter Adapter holding data
   * @param collection Collection of data
   * @param clearFirst true if existing data should be clear before loading; false otherwise
   * @param resetPosition true if list scroll position should be reset; false otherwise
   * @param type Row type
   * @param batchSize Batch size
   */
  public CollectionLoadTask(
      final ListPagingView host,
      final ItemList adapter,
      final IXoneCollection collection,
      final boolean clearFirst,
      final boolean resetPosition,
      final int type,
      final int batchSize
  )
  {
    this.hostRef = new WeakReference<>(host);
    this.adapter = adapter;
    this.collection = collection;

    this.clearFirst = clearFirst;
    this.resetPosition = resetPosition;

    this.rowType = type;
    this.batchSize = batchSize;
  }
  private ListPagingView getHost()
  {
    return (ListPagingView) hostRef.get();
  }

  /**
   * Used when the collection's loadall property is true. It loads everything unless the collection
   * is already full, then adds one row per object. On cancellation it clears the collection and
   * returns without marking end of records; otherwise EOF is set after the last row.
   * lastIndexObjectView is not advanced here.
   */
  private void loadAllRecords()
  {
    final ListPagingView parent = getHost();
    if (parent == null)
      return;

    final IXoneCollection collection = this.collection;
    if (!collection.getFull())
    {
      collection.LoadAll();
    }

    for (int i = 0; i < collection.getCount(); i++)
    {
      final List listPropData = parent.getListPropData();
      final IXoneObject object = collection.get(i);
      final ListItemCache2 item = new ListItemCache2(rowType, object, listPropData, 2, true);
      adapter.addItem(item);
      if (loadState != 0 && !isStopped())
      {
        continue;
      }
      try
      {
        collection.Clear();
      }
      catch (Exception exc)
      {
        exc.printStackTrace();
      }
      return;
    }

    parent.setRecordsEof(true);
  }

  @Override
  public Void call()
  {
    Thread.currentThread().setName("LoadCollectionTask::" + collection.getName());

    loadState = 1;

    // The original filter is captured before the try, so the finally block can restore it even
    // when the host is gone or loading fails.
    String filterFromCollection = collection.getFilter();

    try
    {
      final ListPagingView parent = getHost();
      if (parent == null)
        return null;


      if (resetPosition)
      {
        parent.setLastIndexObjectView(0);
        parent.setRecordsEof(false);
      }

      final String filterFromListView = parent.getFilter();
      // Each non-empty filter is wrapped in parentheses. Collection "A=1" with view "B=2" gives
      // "(A=1) AND (B=2)", a view filter alone gives "(B=2)", and neither gives an empty filter;
      // the combined filter lasts only for this load.
      final StringBuilder filterBuilder = new StringBuilder();
      filterFromCollection = collection.getFilter();
      if (!TextUtils.isEmpty(filterFromCollection))
      {
        filterBuilder.append("(");
        filterBuilder.append(filterFromCollection);
        filterBuilder.append(")");
      }

      if (!TextUtils.isEmpty(filterFromListView))
      {
        if (!TextUtils.isEmpty(filterBuilder))
        {
          filterBuilder.append(" AND ");
        }
        filterBuilder.append("(");
        filterBuilder.append(filterFromListView);
        filterBuilder.append(")");
      }

      collection.setFilter(filterBuilder.toString());
      collection.Clear();

      String collPropLoadAll = collection.CollPropertyValue("loadall");
      boolean getAllData = StringUtils.toBoolean(collPropLoadAll, false);
      if (getAllData)
      {
        loadAllRecords();
      }
      else
      {
        loadByCursor();
      }
    }
    catch (Exception exc)
    {
      final IXoneApp iApp = xoneApp.getAppData();
      if (iApp == null)
      {
        exc.printStackTrace();
        return null;
      }
      final SqlError error = iApp.getError();
      if (error != null && !TextUtils.isEmpty(error.getDescription()))
      {
        xoneApp.getInstance().showMessageBox(
            -1,
            "Error",
            error.getDescription(),
            "##DEFAULT##", "##DEFAULT##",
            1
        );

        return null;
      }

      int context = 1;
      xoneApp.getInstance().showMessageBox(
          -1,
          "Error",
          exc.getMessage(),
          "##DEFAULT##", "##DEFAULT##",
          context
      );
    }
    finally
    {
      loadState = 0;
      collection.setFilter(filterFromCollection);
    }

    return null;
  }

  /**
   * Cancellation comes from TaskRunner and is checked after each row by both loading loops.
   */
  public boolean isStopped()
  {
    return TaskRunner.isCancelled(this);
  }

  /**
   * Reads one page through a browse cursor, starting at the host's last index. It stops when the
   * cursor runs out, loadState leaves 1, or i passes batchSize, so a page holds up to batchSize +
   * 1 rows: with batchSize 20, rows are added for i = 0..20 and the loop stops at i = 21. Each
   * added row advances lastIndexObjectView, so the next run resumes after it.
   */
  public final void loadByCursor()
  {
    final ListPagingView parent = getHost();
    if (parent == null)
      return;

    collection.StartBrowse();
    try
    {
      int i = 0;
      collection.MoveTo(parent.getLastIndexObjectView());
      for (;;)
      {
        final IXoneObject current = collection.getCurrentItem();
        if (current == null || loadState != 1 || i > batchSize)
        {
          // EOF is set only when the cursor ran out, not when the page filled.
          parent.setRecordsEof(current == null);
          break;
        }
        final List listPropData = parent.getListPropData();
        adapter.addItem(
            new ListItemCache2(rowType, current, listPropData, 2, true)
        );

        // On cancellation the browse is ended and the method returns without touching the EOF
        // flag.
        if (loadState != 0 && !isStopped())
        {
          collection.MoveNext();
          i++;
          parent.setLastIndexObjectView(parent.getLastIndexObjectView() + 1);
          continue;
        }

        try
        {
          collection.EndBrowse();
        }
        catch (Exception exc)
        {
          exc.printStackTrace();
        }
        return;

      }
    }
    finally
    {
      collection.EndBrowse();
    }
  }

  /**
   * At index 0 it shows the no-records message and hides the spinner. At end of records it hides
   * the footer and shrinks it to 5 pixels; otherwise the footer stays visible at wrap-content
   * height for further paging. The refreshing flag is cleared in finally, even if a view call
   * throws.
   */
  public void updateFooter(final Void nothing)
  {
    final ListPagingView parent = getHost();
    if (parent == null)
      return;

    try
    {
      View getFooterView = parent.getFooterView();
      if (parent.getLastIndexObjectView() == 0)
      {
        if (getFooterView != null)
        {
          getFooterView.setVisibility(View.VISIBLE);
          ImageView imgSpin = (ImageView) getFooterView.findViewById(ViewIds.footer_spinner);
          if (imgSpin != null)
          {
            if (imgSpin.getAnimation() != null)
            {
              imgSpin.getAnimation().setDuration(0);
              imgSpin.setAnimation(null);
            }

            imgSpin.setVisibility(View.GONE);
          }

          TextView tvMsg = (TextView) getFooterView.findViewById(ViewIds.footer_message);
          if (tvMsg != null)
          {
            tvMsg.setText(StringIds.no_records);
          }
        }
      }
      else
        if (parent.getRecordsEof())
        {
          if (getFooterView != null)
          {
            getFooterView.setVisibility(View.GONE);
            final ViewGroup.LayoutParams params = getFooterView.getLayoutParams();
            params.height = 5;
            getFooterView.setLayoutParams(params);

            ImageView imgSpin = (ImageView) getFooterView.findViewById(ViewIds.footer_spinner);
            if (imgSpin != null)
            {
              if (imgSpin.getAnimation() != null)
              {
                Animation anim = imgSpin.getAnimation();
                anim.setDuration(0);
                imgSpin.setAnimation(null);
              }
            }
          }
      }
      else
      {
        if (getFooterView != null)
        {
          getFooterView.setVisibility(View.VISIBLE);
          final ViewGroup.LayoutParams params = getFooterView.getLayoutParams();
          params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          parent.getFooterView().setLayoutParams(params);
        }
      }
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
    }
    finally
    {
      parent.setIsListViewRefreshing(false);
    }
  }

  // AsyncJob defaults delegate to TaskRunner
  @Override public Future runExecutor(final ExecutorService exec) { return TaskRunner.runOn(this, exec); }

  @Override public Future runSerially() { return TaskRunner.runOnSerialExecutor(this); }

  @Override public Future runSeriallyAsyncTask() { return TaskRunner.runOnSerialAsyncTaskExecutor(this); }

  @Override public void onProgressUpdate(final Object... params) { TaskRunner.publishProgress(this, params); }

  @Override public Future postToUiThread(final Runnable action) { return TaskRunner.postToUiThread(this, action); }

  @Override
  public void onPreExecute()
  {
    final ListPagingView parent = getHost();
    if (parent == null)
      return;

    parent.setIsListViewRefreshing(true);
    if (clearFirst)
    {
      adapter.clear();
      View view = parent.getFooterView();
      if (view != null)
      {
        ImageView imgSpin = (ImageView) view.findViewById(ViewIds.footer_spinner);
        if (imgSpin != null)
        {
          // The spinner slides down from 36 pixels above its place once per second, repeating
          // until the animation is detached.
          TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -36.0f, 0.0f);
          animation.setRepeatCount(-1);
          animation.setDuration(1000L);
          imgSpin.setAnimation(animation);
        }
        TextView tvMsg = (TextView) view.findViewById(ViewIds.footer_message);
        if (tvMsg != null)
        {
          tvMsg.setText(StringIds.loading_records);
        }
      }
    }
  }

  /**
   * Receives call's null result, which updateFooter ignores.
   */
  @Override public void onPostExecute(final Object result) { updateFooter((Void) result); }
}
