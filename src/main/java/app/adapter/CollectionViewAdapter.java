/*
 * Feeds a list widget with ScriptObject rows for an IXoneCollection, building or repopulating a
 * CollectionView for each row and asking the owning ListPagingView for more records as the user
 * nears the end of what is loaded. The owning view is held only weakly and also serves as the
 * activity and Context. Items may be added from any thread: on the main thread they go straight
 * in, otherwise insertion is handed off and finishes in insertItemOnUi. Grouped or child-item
 * operations throw UnsupportedOperationException.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.ItemList;
import app.core.ListPagingView;
import app.core.ScriptObject;
import app.list.ListItemCache;
import app.task3.TaskExecutors;
import app.ui.CollectionView;

import com.pelvera.android.framework.ItemHelper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CollectionViewAdapter extends BaseAdapter implements ItemList
{
    /**
     * Weak so the adapter does not keep the view and its activity alive; every use must handle a
     * null result.
     */
    public final WeakReference<ListPagingView> collectionRef;
    public final IXoneCollection collection;
    /**
     * CopyOnWriteArrayList lets setItemProperty and getView iterate a stable snapshot while
     * another thread adds rows.
     */
    public final List<ScriptObject> items;

    /**
     * The row at this index is bound read-only in getView; every other row is made editable.
     */
    public final int selectedPosition;

    public CollectionViewAdapter(
            ListPagingView view,
            IXoneCollection collection,
            int nSelectedPosition
    )
    {
        collectionRef = new WeakReference<>(view);
        this.collection = collection;
        selectedPosition = nSelectedPosition;
        items = new CopyOnWriteArrayList<>();

    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        throw new UnsupportedOperationException(
                String.format(
                        "Method notifyItemInsertedAtPosition(int nPosition) not implemented on %s",
                        CollectionViewAdapter.class.getSimpleName()
                )
        );
    }

    @Override
    public void addChildItem(ScriptObject item, int nGroupPosition) {
        throw new UnsupportedOperationException(
                String.format(
                        "Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on %s",
                        CollectionViewAdapter.class.getSimpleName()
                )
        );
    }

    @Override
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {
        throw new UnsupportedOperationException(
                String.format(
                        "Method clearChildItems(int nGroupPosition) not implemented on %s",
                        CollectionViewAdapter.class.getSimpleName()
                )
        );
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public void addItem(ScriptObject item) {

        if (Utils.isMainThread()) {
            items.add(item);
            notifyDataSetChanged();
        } else {
            // The paging view doubles as the activity that insertItemOnUi needs; if it has already
            // been collected, the item is dropped.
            XoneBaseActivity activity = (XoneBaseActivity) getCollectionView();

            if (activity == null)
                return;

            TaskExecutors.submitRunnable(() -> insertItemOnUi(
                activity,
                item
            ));
        }
    }

    @Override
    public void setItemProperty(
            Object objectIdentifier,
            String propertyName,
            Object value
    ) {

        // Stops at the first ListItemCache whose current id matches; rows of other types are
        // skipped, and no refresh is requested after the value changes.
        for (ScriptObject item : items) {
            if(!(item instanceof ListItemCache))
                continue;

            ListItemCache listItemCache = (ListItemCache) item;

            if (!listItemCache.isCurrentId(objectIdentifier))
                continue;

            ((IXoneObject) item).SetPropertyValue(propertyName, value);
            break;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id moves to another row when items are inserted before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListPagingView view = getCollectionView();

        // Thrown outside the try block, so it reaches the caller instead of becoming a blank row.
        if (view == null)
            throw new NullPointerException("Cannot obtain collection view");

        // Paging check below: with getLastIndexObjectView() at 20, positions 17 and above call
        // getMoreRecords, unless the view reports EOF or is already refreshing.
        try {

            // Request the next page when getting close to the last loaded record
            if(!view.getRecordsEof()
                    && position > view.getLastIndexObjectView() - 4
                    && !view.getIsListViewRefreshing()
            )
                view.getMoreRecords();

            // A position past the held rows is treated as an error and, through the catch below,
            // yields a blank View.
            if (items.size() <= position)
                throw new IllegalStateException("Item data count does not match");

            ScriptObject item = items.get(position);

            if (item == null)
                throw new IllegalStateException("Cannot find item data");

            item.setReadOnly(position == selectedPosition);

            // A recycled CollectionView is only repopulated; anything else, including null, is
            // replaced by a new one bound with the activity's maximum screen size and 100 by 100.
            if (convertView instanceof CollectionView) {
                ((CollectionView)convertView).populate(
                    item,
                    view.getListPropData()
                );
            }
            else {

                XoneBaseActivity activity = (XoneBaseActivity) view;
                CollectionView collectionView = new CollectionView(activity);
                int nScreenWidth = activity.getMaxScreenWidth();
                int nScreenHeight = activity.getMaxScreenHeight();

                collectionView.bind(
                        collection,
                        item,
                        view.getListPropData(),
                        nScreenWidth,
                        nScreenHeight,
                        100,
                        100
                );

                convertView = collectionView;
            }

            convertView.setTag(item.getHint());

            return convertView;

        } catch (Exception ex) {
            // Any failure is logged on the paging view and replaced by an empty View, so one bad
            // row does not abort the list.
            view.logError(ex);
            return new View((Context) view);
        }
    }

    @Override
    public ScriptObject getItem(int position) {
        // Returns null instead of throwing when the position is past the end.
        return items.size() > position ? items.get(position) : null;
    }

    public final ListPagingView getCollectionView() {
        return collectionRef.get();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public final void insertItemOnUi(
            XoneBaseActivity activity,
            ScriptObject item
    ) {
        // ItemHelper receives this adapter and the live items list, so the insertion and refresh
        // are done there.
        ItemHelper.addItem(activity, this, items, item, true);
    }
}
