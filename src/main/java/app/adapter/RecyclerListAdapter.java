/*
 * A RecyclerView adapter that shows the objects of a data collection as cells, one
 * ContentFramePage per row, with the rows kept in a copy-on-write list of ScriptObject items. The
 * constructor works out the cell size once from the collection's size properties. Each bind may
 * ask the recycler view for more records near the end, records the position as a section key,
 * fills or refreshes the cell, and may play an entrance animation. A tap runs an ItemSelectTask
 * through CallbackJob, and a long press shows a dialog of open, edit and delete options taken from
 * the collection mask. Inserts, replacements and additions called off the main thread are handed
 * to TaskExecutors.submitRunnable, not applied directly.
 */
package app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.ItemHelper;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneContentPager;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.CallbackJob;
import app.task3.TaskEvents;
import app.task3.TaskExecutors;

import app.util.StringUtils;

import app.anim.AnimationHelper;

import app.menu.PageTagHolder;

import app.resources.ThemeUtils;

import app.list.FieldRegistry;
import app.list.ListItemCache;

import app.style.ViewStyler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppContext;
import app.core.ItemList;
import app.core.PropertyNamed;
import app.core.ScriptObject;

import app.page.PageSource;

import events.ListEventListener;

import xone.runtime.core.XoneDataObject;

public final class RecyclerListAdapter extends RecyclerView.Adapter<PageTagHolder>
        implements SectionIndexer, ItemList, ListEventListener {

    /**
     * String resource ids for the title of the long-press dialog and for its open, edit and delete
     * entries.
     */
    private static final int BASE_TITLE_STRING_ID = StringIds.maskDialogTitle;
    private static final int BASE_MASK_EDIT_STRING_ID = StringIds.maskEdit;
    private static final int BASE_MASK_DELETE_STRING_ID = StringIds.maskDelete;
    private static final int BASE_MASK_OPEN_STRING_ID = StringIds.maskOpen;
    /**
     * Extra keys put on the editor launch intent by openEditor and ItemSelectTask.onSuccess.
     */
    private static final String ARG_CONTENT_NAME = "contentName";
    private static final String ARG_PARENT_ID = "parentID";
    private static final String ARG_SAVE_AND_QUIT = "saveandquit";
    private static final String ARG_MASK_EDIT = "maskedit";
    private static final String ARG_ID = "ID";
    private static final String ARG_INDEX = "index";
    /**
     * Map keys of each dialog entry; the title key is also the single "from" column that
     * showMaskDialog binds to text1.
     */
    private static final String KEY_MASK_TITLE = "title";
    private static final String KEY_MASK_VALUE = "mask";
    /**
     * Used when neither cell-height nor height is set; -2 is the numeric value of
     * LayoutParams.WRAP_CONTENT, just as "100%" width is turned into MATCH_PARENT (-1).
     */
    private static final String DEFAULT_HEIGHT = "-2";

    public final Context context;
    public final IXoneCollection collection;
    public final PageSource viewContext;
    public final XOneContentRecyclerView recyclerView;
    /**
     * Copy-on-write, so each add or remove copies the list, and the for-each in setItemProperty
     * walks a snapshot that later changes do not alter.
     */
    public final List<ScriptObject> items;
    /**
     * Positions stored as strings in the order rows are first bound, not in position order;
     * getPositionForSection parses them back.
     */
    public final List<String> sectionKeys;
    public final String animationName;
    public final boolean hasGutter;
    public final int gutter;
    /**
     * Null until setCurrentPosition runs and again after resetPreviousPosition;
     * refreshSelectedItems redraws this row only when it is non-null.
     */
    public Integer previousPosition;
    public int cellHeightPx;
    /**
     * The row whose item bindCell and refreshCell mark read-only.
     */
    public int currentPosition;
    public boolean selectable;
    public int selectedIndex;
    public int cellWidthPx;
    /**
     * Highest position that has played the entrance animation; clear resets it to 0 and each
     * removal lowers it by one, never below 0.
     */
    public int animatedCount;
    /**
     * Raw size strings from the collection; when one is empty, bindCell uses maxWidth or maxHeight
     * and ignores the parsed pixel value.
     */
    public String cellWidth;
    public String cellHeight;
    public final int maxWidth;
    public final int maxHeight;
    public final int widthPadding;
    public final int heightPadding;
    public final int rowPadding;
    public final int columnPadding;

    /**
     * initSizes runs last because it reads the collection, the maxima, the paddings and the
     * gutter, all of which are assigned above it.
     */
    public RecyclerListAdapter(
            final Context context,
            final IXoneCollection collection,
            final PageSource viewContext,
            final XOneContentRecyclerView recyclerView,
            final boolean selectable,
            final int currentPosition,
            final int maxWidth,
            final int maxHeight,
            final int widthPadding,
            final int heightPadding,
            final int rowPadding,
            final int columnPadding,
            final int gutter,
            final boolean hasGutter,
            final String animationName) {
        this.context = context;
        this.collection = collection;
        this.viewContext = viewContext;
        this.recyclerView = recyclerView;
        this.selectable = selectable;
        this.currentPosition = currentPosition;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.widthPadding = widthPadding;
        this.heightPadding = heightPadding;
        this.rowPadding = rowPadding;
        this.columnPadding = columnPadding;
        this.items = new CopyOnWriteArrayList<>();
        this.sectionKeys = new ArrayList<>();
        this.animationName = animationName;
        this.gutter = gutter;
        this.hasGutter = hasGutter;
        initSizes();
    }

    /**
     * Returns null instead of throwing when Contents fails, after printing the stack trace; both
     * callers turn that null into a NullPointerException.
     */
    public static IXoneCollection resolveCollection(final com.pelvera.interfaces.IXoneObject xoneObject,
                                                    final String contentsName) {
        try {
            return xoneObject.Contents(contentsName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * One dialog row: the shown label under "title" and the mask bit under "mask", which
     * onMaskItemSelected reads back as an Integer.
     */
    @NonNull
    public static Map<String, Object> createMaskEntry(final String label, final int maskValue) {
        final Map<String, Object> entry = new HashMap<>();
        entry.put(KEY_MASK_TITLE, label);
        entry.put(KEY_MASK_VALUE, maskValue);
        return entry;
    }

    private Context getHostContext() {
        return context;
    }

    @Override
    public void onBindViewHolder(@NonNull final PageTagHolder holder, final int position) {
        bindItem(holder, position);
    }

    /**
     * A recycled cell can still hold focus in an EditText from the row it showed before, so focus
     * is cleared before the cell is filled with another row.
     */
    public final void clearEditFocus(final View view) {
        if (view == null) {
            return;
        }
        final View focused = view.findFocus();
        if (focused instanceof EditText) {
            focused.clearFocus();
        }
    }

    /**
     * The list item is built on the calling thread; only the list change and its notification are
     * deferred when the call is not on the main thread.
     */
    public void insertObject(final int position, final com.pelvera.interfaces.IXoneObject dataObject) {
        final FieldRegistry fieldRegistry = new FieldRegistry(collection, viewContext, 2, false);
        final ListItemCache xoneListItem = new ListItemCache(
                fieldRegistry.getContainerMap(),
                fieldRegistry.getFieldMap(),
                dataObject,
                viewContext,
                null
        );

        if (Utils.isMainThread()) {
            items.add(position, xoneListItem);
            notifyItemInserted(position);
            return;
        }
        TaskExecutors.submitRunnable(() -> insertAndNotifyInserted(position, xoneListItem));
    }

    public void resetPreviousPosition() {
        this.previousPosition = null;
    }

    public final Map<String, Object> buildItemMap(final int titleId, final int maskValue) {
        return createMaskEntry(context.getString(titleId), maskValue);
    }

    /**
     * Builds the long-press options from the collection mask in a fixed order: bit 512 gives open,
     * bit 2 edit and bit 4 delete. A mask of 6 gives edit then delete. The list is empty when the
     * view allows no interaction, and showMaskDialog then shows nothing.
     */
    public final List<Map<String, Object>> buildMaskItems() {
        final List<Map<String, Object>> maskitems = new ArrayList<>();

        if (recyclerView.isNoInteraction()) {
            return maskitems;
        }

        final int mask = recyclerView.getCollMask();

        if ((mask & 512) > 0) {
            maskitems.add(buildItemMap(BASE_MASK_OPEN_STRING_ID, 512));
        }
        if ((mask & 2) > 0) {
            maskitems.add(buildItemMap(BASE_MASK_EDIT_STRING_ID, 2));
        }

        if ((mask & 4) > 0) {
            maskitems.add(buildItemMap(BASE_MASK_DELETE_STRING_ID, 4));
        }

        return maskitems;

    }

    /**
     * Both open (512) and edit (2) call openEditor with the boxed row position, so the editor gets
     * an index extra; delete (4) only removes the row from this adapter. Other values do nothing.
     */
    public void onMaskItemSelected(final SimpleAdapter adapter, final int position, final int nGroupPosition) {
        final Map<String, Object> item = (Map<String, Object>) adapter.getItem(position);
        final Integer maskObj = (Integer) item.get(KEY_MASK_VALUE);
        if (maskObj == null) {
            return;
        }
        switch (maskObj) {
            case 2:
            case 512:
                openEditor(nGroupPosition);
                break;

            case 4:
                deleteItemAt(nGroupPosition);
                break;

            default:
                break;
        }
    }

    /**
     * Makes the recycler view the parent activity's selected view and property before the launch.
     * A String argument is sent as the ID extra; anything else is cast to Integer and sent as the
     * index, so any other type throws ClassCastException. The result comes back under request code
     * 503, the same code ItemSelectTask uses.
     */
    public final void openEditor(final Object object) {
        if (recyclerView.isNoInteraction()) {
            return;
        }

        @SuppressWarnings("all")
        final XoneBaseActivity parentActivity =
                (XoneBaseActivity) recyclerView.getParentActivity();

        parentActivity.setSelectedView(recyclerView);
        parentActivity.setSelectedProperty(recyclerView.getPropName());

        final com.pelvera.interfaces.IXoneCollection dataColl =
                resolveCollection(recyclerView.getDataObject(), recyclerView.getContentsName());
        if (dataColl == null) {
            throw new NullPointerException("Cannot obtain target collection");
        }

        final Intent launchIntent = XoneBaseActivity.createActivityIntent(dataColl);
        launchIntent.putExtra(ARG_CONTENT_NAME, recyclerView.getContentsName());
        launchIntent.putExtra(ARG_PARENT_ID, parentActivity.getActivityId());
        launchIntent.putExtra(ARG_SAVE_AND_QUIT, true);
        launchIntent.putExtra(ARG_MASK_EDIT, recyclerView.getMaskEdit());

        if (object instanceof String) {
            launchIntent.putExtra(ARG_ID, (String) object);
        } else {
            launchIntent.putExtra(ARG_INDEX, (Integer) object);
        }

        parentActivity.startActivityForResult(launchIntent, 503);
    }

    /**
     * Lowers by one the numeric key of every ListItemCache from position to the end, so keys 5 and
     * 6 become 4 and 5; items with a non-numeric key are skipped. No notification is sent, so
     * visible cells keep their old binding until rebound.
     */
    public void decrementPositionsFrom(final int position) {
        for (int i = position; i < items.size(); i++) {
            final ScriptObject xoneListItem = items.get(i);
            if (!(xoneListItem instanceof ListItemCache)) {
                continue;
            }

            final Object objKey = ((ListItemCache) xoneListItem).getObjectKey();
            if (!(objKey instanceof Number)) {
                continue;
            }

            ((ListItemCache) xoneListItem).setIndexOrId(((Number) objKey).intValue() - 1);

        }
    }

    public int getCount() {
        return getItemCount();
    }

    @Override
    public void notifyItemInsertedAtPosition(final int position) {
        notifyItemInserted(position);
    }

    public Integer getPreviousPosition() {
        return this.previousPosition;
    }

    /**
     * The list is flat (isExpandable returns false), so both child-item operations throw.
     */
    @Override
    public void addChildItem(final ScriptObject item, final int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on XOneRecyclerListAdapter");
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Resetting animatedCount lets rows animate again from the top once the list is refilled.
     */
    @Override
    public void clear() {
        this.animatedCount = 0;
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(final int nGroupPosition) {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on XOneRecyclerListAdapter");
    }

    /**
     * Width comes from cell-width, else width, else "100%"; height from cell-height, else height,
     * else "-2". An exact, trimmed "100%" becomes MATCH_PARENT before parsing, and parseSizeScaled
     * also gets the app's version code and stack size along with the maximum and padding for that
     * axis.
     */
    public final void initSizes() {

        final String itemWidth = collection.CollPropertyValue("cell-width");
        this.cellWidth = itemWidth;
        final String itemHeight = collection.CollPropertyValue("cell-height");
        this.cellHeight = itemHeight;

        final AppContext appContext = xoneApp.getAppContext();
        final int versionColumn = appContext.getVersionCode();
        final int versionRow = appContext.getStackSize();

        final String collectionWidthValue     = collection.CollPropertyValue("width");
        final String collectionHeightValue    = !(TextUtils.isEmpty(itemHeight)) ? itemHeight : collection.CollPropertyValue("height");
        String cWidth = ViewStyler.firstNonEmpty(new String[]{itemWidth, collectionWidthValue, "100%"});
        cWidth = cWidth != null ? cWidth : "";
        cWidth = cWidth.trim();
        String cHeight = !(TextUtils.isEmpty(collectionHeightValue))
                ? collectionHeightValue : DEFAULT_HEIGHT;

        final String widthValue =
                (cWidth.compareTo("100%") == 0 ? String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT) : cWidth);

        cellWidthPx = Utils.parseSizeScaled(context, widthValue, versionColumn, maxWidth, widthPadding);
        // With a gutter, a width at or above a positive maximum is first set to maxWidth - 2 and
        // then reduced by the gutter: maxWidth 1080, parsed 1080 and gutter 16 give 1078 - 16 =
        // 1062.
        if (cellWidthPx > 0 && cellWidthPx >= maxWidth && maxWidth > 0 && hasGutter) {
            cellWidthPx = maxWidth - 2;
        }

        if (hasGutter) {
            cellWidthPx -= gutter;
        }

        cellHeightPx = Utils.parseSizeScaled(context, cHeight, versionRow, maxHeight, heightPadding);
        // Only a positive height above a positive maximum is capped, so negative results such as
        // the wrap or match values pass through unchanged.
        if (cellHeightPx > 0 && cellHeightPx > maxHeight && maxHeight > 0) {
            cellHeightPx = maxHeight;
        }

    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    @Override
    public void addItem(final ScriptObject item) {
        // The host context must be a FragmentActivity or this cast throws; the addition goes
        // through ItemHelper.addItem directly or, off the main thread, through a submitted
        // addItemDirect.
        final FragmentActivity activity = (FragmentActivity) getHostContext();
        if (Utils.isMainThread()) {
            ItemHelper.addItem(activity, this, items, item, false);
            return;
        }
        TaskExecutors.submitRunnable(() -> addItemDirect(activity, item));
    }

    public boolean isValidPosition(final int position) {

        if (position < 0)
            return false;

        return position < items.size();
    }

    /**
     * Changes only the first ListItemCache whose isCurrentId matches, through its IXoneObject
     * interface; when nothing matches, nothing happens.
     */
    @Override
    public void setItemProperty(final Object id, final String propertyName, final Object propertyValue) {

        for (ScriptObject objItem: items) {
            if ((objItem instanceof ListItemCache) && (((ListItemCache)objItem).isCurrentId(id))) {
                ((com.pelvera.interfaces.IXoneObject)objItem).SetPropertyValue(propertyName, propertyValue);
                return;
            }
        }
    }

    public final void addItemDirect(final FragmentActivity activity, final ScriptObject object) {
        ItemHelper.addItem(activity, this, items, object, false);
    }

    @Override
    public ScriptObject getItem(final int position) {
        return items.get(position);
    }

    /**
     * Section indexes map to the positions in the order they were bound; every position reports
     * section 0.
     */
    @Override
    public int getPositionForSection(final int sectionIndex) {
        return Integer.parseInt(sectionKeys.get(sectionIndex));
    }

    @Override
    public int getSectionForPosition(final int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sectionKeys.toArray();
    }

    /**
     * Unlike deleteItemAt, this neither checks the position nor lowers animatedCount.
     */
    @Override
    public void removeAt(final int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public final void insertAndNotifyInserted(final int position, final ListItemCache xoneListItem) {
        items.add(position, xoneListItem);
        notifyItemInsertedAtPosition(position);
    }

    /**
     * Swaps the two entries and reports a move; it always returns true.
     */
    @Override
    public boolean moveItem(final int posx, final int posy) {
        Collections.swap(items, posx, posy);
        notifyItemMoved(posx, posy);
        return true;
    }

    /**
     * The view tag is the key bindCell set, the item's hint or its boxed index. The selection work
     * runs through CallbackJob.runParallel, and only exceptions raised while starting it are
     * caught here.
     */
    public final void onItemClick(final int position, final View view) {
        try {
            final Object itemKey = view.getTag();

            new CallbackJob(new ItemSelectTask(recyclerView, itemKey, position)).runParallel();
        } catch (Exception ex) {
            recyclerView.handleError(ex);
        }
    }

    /**
     * When a reorder callback exists this returns false, leaving the long press unconsumed.
     * Otherwise the view's long-press handler gets first claim, and the mask dialog is shown only
     * if it declines. Errors are reported and the press still counts as handled.
     */
    public final boolean onItemLongClick(final int position, final PageTagHolder holder, final View view) {
        try {
            if (recyclerView.hasReorderCallback()) {
                return false;
            }

            final Object itemKey = view.getTag();
            if (recyclerView.onLongPressItemEvent(position, itemKey)) {
                return true;
            }

            showMaskDialog(holder);
            return true;
        } catch (Exception ex) {
            recyclerView.handleError(ex);
            return true;
        }
    }

    public final void insertAndNotifyChanged(final int position, final ListItemCache xoneListItem) {
        items.add(position, xoneListItem);
        notifyItemChangedAt(position);
    }

    /**
     * Reads the SimpleAdapter back from the dialog's list view and uses the holder's position at
     * click time, so the chosen action hits the row the cell shows now.
     */
    public final void onDialogItemSelected(final PageTagHolder holder, final DialogInterface dialog, final int which) {
        if (recyclerView == null) {
            return;
        }

        try {
            final SimpleAdapter alertAdapter =
                    (SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter();
            onMaskItemSelected(alertAdapter, which, holder.getAdapterPosition());
            dialog.dismiss();
        } catch (Exception ex) {
            recyclerView.handleError(ex);
        }
    }

    /**
     * The row key, or hint, is the item's hint string or, when that is empty, its index boxed as
     * an Integer. If the cell's tag is the same object, set by an earlier full bind, the cell is
     * only refreshed. Because == is used, Integer indexes from -128 to 127 (the Integer.valueOf
     * cache) match across binds, while larger ones are new objects and take the full path.
     */
    public final void bindCell(final int position, final PageTagHolder holder) {
        final ContentFramePage cellView = (ContentFramePage) holder.itemView;
        clearEditFocus(cellView);

        if (position >= items.size()) {
            return;
        }

        final ScriptObject item = items.get(position);
        if (item == null) {
            return;
        }

        // Only the row at currentPosition is bound read-only, so changing currentPosition takes
        // effect on the next bind of each row.
        item.setReadOnly(position == this.currentPosition);
        final Object hint = StringUtils.isEmpty(item.getHint())
                ? Integer.valueOf(item.getIndex()) : item.getHint();

        holder.setTag(hint);

        if (hint == cellView.getTag()) {
            refreshCell(position, cellView);
            return;
        }

        // Parsed pixel sizes apply only when cell-width or cell-height was set; otherwise the cell
        // gets the full maximum.
        final int cellW = !TextUtils.isEmpty(cellWidth) ? cellWidthPx : maxWidth;
        final int cellH = !TextUtils.isEmpty(cellHeight) ? cellHeightPx : maxHeight;
        final AppContext appContext = xoneApp.getAppContext();

        cellView.initialize(
                appContext.getMainHandler(),
                this.viewContext,
                this.recyclerView,
                hint,
                this.widthPadding,
                this.heightPadding,
                1,
                false,
                true,
                this.rowPadding,
                this.columnPadding
        );

        final com.pelvera.interfaces.IXoneObject itemObject = (com.pelvera.interfaces.IXoneObject) item;
        final PropertyNamed namedApp = item.getVariable(viewContext.getOwner().getName());
        // A cell that was set up for an earlier row is refreshed with the new object; a new cell
        // is filled in place at the computed size.
        if (cellView.isConfigured()) {
            cellView.refresh(itemObject, namedApp, !this.selectable,
                    1,
                    this.rowPadding, this.columnPadding, null);
        } else {
            cellView.populateFrameInPlace(itemObject, namedApp, cellW, cellH, !this.selectable,
                    this.rowPadding, this.columnPadding, true);
        }

        // The cell tag is set only after the frame has been filled, so a bind that throws earlier
        // leaves no tag that would send the next bind down the refresh path.
        cellView.setTag(hint);

        // The background image path is resolved on every bind from the app's version name and
        // language, and applied only when non-empty.
        final String cellBackgroundPath = Utils.resolveFilesPath(
                appContext.getVersionName(),
                appContext.getLanguage(),
                recyclerView.getCellBackgroundImage(),
                false);
        if (!TextUtils.isEmpty(cellBackgroundPath)) {
            cellView.setBackground(Drawable.createFromPath(cellBackgroundPath));
        }

        cellView.setId(appContext.getId());
        // The listeners read the holder's position when pressed, so the listeners from an earlier
        // full bind, which the refresh path keeps, still give the row's position after rows above
        // it are inserted or removed.
        cellView.setOnClickListener(v -> onItemClick(holder.getAdapterPosition(), v));
        cellView.setOnLongClickListener(v -> onItemLongClick(holder.getAdapterPosition(), holder, v));

    }


    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }

        return this.items.size();
    }

    /**
     * The guard throws only when position is beyond the size; the replacement item is built on the
     * calling thread, like in insertObject.
     */
    public void replaceItem(final int position, final com.pelvera.interfaces.IXoneObject dataObject) {
        if (items.size() < position) {
            throw new IllegalStateException("Item not present at position " + position);
        }

        // Off the main thread the old item is removed and the replacement added together by the
        // submitted task. The notification is a change, not a remove and insert, because the net
        // size is unchanged.
        final FieldRegistry fieldRegistry = new FieldRegistry(collection, viewContext, 2, false);
        final ListItemCache xoneListItem = new ListItemCache(
                fieldRegistry.getContainerMap(),
                fieldRegistry.getFieldMap(),
                dataObject,
                viewContext,
                null
        );

        if (Utils.isMainThread()) {
            items.remove(position);
            items.add(position, xoneListItem);
            notifyItemChanged(position);
            return;
        }
        TaskExecutors.submitRunnable(() -> {
            items.remove(position);
            insertAndNotifyChanged(position, xoneListItem);
        });
    }

    /**
     * Ids are plain positions, so a row's id changes whenever rows above it are inserted, removed
     * or moved.
     */
    @Override
    public long getItemId(final int position) {
        return position;
    }

    public void notifyItemChangedAt(int position) {
        notifyItemChanged(position);
    }

    /**
     * Paging: unless all records are loaded or a refresh is running, binding a row past lastIndex
     * - 4 asks for more records, so with a last index of 50 binding row 47 triggers the load. Any
     * exception, including the refresh mismatch thrown by refreshCell, goes to handleError, and
     * the cell stays as it was.
     */
    public void bindItem(final PageTagHolder holder, final int position) {
        try {
            if (!recyclerView.getRecordsEof()
                    && position > (recyclerView.getLastIndexObjectView() - 4)
                    && !recyclerView.getIsListViewRefreshing()) {
                recyclerView.getMoreRecords();
            }

            if (items == null) {
                throw new NullPointerException("List item data not found");
            }

            final String strPosition = String.valueOf(position);
            if (!this.sectionKeys.contains(strPosition)) {
                this.sectionKeys.add(strPosition);
            }

            bindCell(position, holder);

            playItemAnimation(holder.itemView, position);

        } catch (Exception ex) {
            recyclerView.handleError(ex);
        }
    }

    @NonNull
    @Override
    public PageTagHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final ContentFramePage frame = ContentFramePage.createFrame(getHostContext(), false);
        return new PageTagHolder(frame);
    }

    /**
     * Stricter than bindCell: an out-of-range position, a null item or a tag that is not the same
     * hint object throws instead of returning, and bindItem reports it.
     */
    public void refreshCell(final int position, final View cellView) {
        clearEditFocus(cellView);

        if (position >= items.size()) {
            throw new IllegalArgumentException("Incorrect list item data. Position: " + position + " Size: " + items.size());
        }

        final ScriptObject item = items.get(position);
        if (item == null) {
            throw new NullPointerException("Cannot find list item data for position " + position);
        }

        item.setReadOnly(position == this.currentPosition);
        final Object hint = StringUtils.isEmpty(item.getHint())
                ? Integer.valueOf(item.getIndex()) : item.getHint();

        if (cellView.getTag() != hint) {
            throw new NullPointerException("Cannot find list item data for position " + position);
        }

        final com.pelvera.interfaces.IXoneObject itemObject = (com.pelvera.interfaces.IXoneObject) item;
        final com.pelvera.interfaces.IXoneObject itemObjectData = itemObject;
        final PropertyNamed appData = item.getVariable(viewContext.getOwner().getName());

        ((ContentFramePage) cellView).refresh(itemObjectData, appData, !this.selectable,
                1,
                this.rowPadding, this.columnPadding, null);

        final AppContext appContext = xoneApp.getAppContext();

        final String cellBackgroundPath = Utils.resolveFilesPath(
                appContext.getVersionName(),
                appContext.getLanguage(),
                this.recyclerView.getCellBackgroundImage(),
                false);
        if (!TextUtils.isEmpty(cellBackgroundPath)) {
            cellView.setBackground(Drawable.createFromPath(cellBackgroundPath));
        }
    }

    /**
     * Returns the index the item had before it was removed, or -1 when no item's data object
     * equals the argument; removeItemInstance then finds the same item again with indexOf.
     */
    public int removeByObject(final XoneDataObject dataObject) {
        for (int i = 0; i < items.size(); i++) {
            final ScriptObject scriptObject = items.get(i);
            if (scriptObject.getXoneObject().equals(dataObject)) {
                removeItemInstance(scriptObject);
                return i;
            }
        }
        return -1;
    }

    /**
     * Positions at or past the end are ignored. animatedCount drops by one because the rows below
     * move up by one.
     */
    public void deleteItemAt(final int nGroupPosition) {
        if (nGroupPosition >= items.size()) {
            return;
        }
        if (animatedCount > 0) {
            animatedCount--;
        }
        items.remove(nGroupPosition);
        notifyItemRemoved(nGroupPosition);
    }

    /**
     * Uses equals through contains and indexOf, so the first equal item is the one removed.
     */
    public void removeItemInstance(final ScriptObject objItem) {
        if (!items.contains(objItem)) {
            return;
        }

        final int nGroupPosition = items.indexOf(objItem);
        if (nGroupPosition >= items.size()) {
            return;
        }
        if (animatedCount > 0) {
            animatedCount--;
        }
        items.remove(nGroupPosition);
        notifyItemRemoved(nGroupPosition);
    }

    /**
     * The animation is created again on each call. It plays only for position 0 or for a position
     * beyond animatedCount, which then becomes that position: binding rows 1 to 5 animates each of
     * them, but scrolling back to row 3 does not, while row 0 animates whenever it is bound again.
     */
    public final void playItemAnimation(final View viewItem, final int position) {
        if (TextUtils.isEmpty(animationName)) {
            return;
        }

        final Animation viewAnimation = AnimationHelper.createAnimation(getHostContext(), animationName, -1);
        if ((viewAnimation == null) || !(position == 0 || position > animatedCount)) {
            return;
        }

        viewItem.startAnimation(viewAnimation);
        animatedCount = position;
    }

    public void setSelectable(final boolean selectable) {
        this.selectable = selectable;
    }

    public void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Keeps the old row in previousPosition so refreshSelectedItems can redraw it after the
     * selection moves.
     */
    public void setCurrentPosition(final int currentPosition) {
        this.previousPosition = this.currentPosition;
        this.currentPosition = currentPosition;
    }

    /**
     * Presenta un cuadro de diálogo con opciones de edición
     *
     * @param holder Item View
     */
    public void showMaskDialog(final PageTagHolder holder) {
        // This local list of dialog entries hides the items field within this method.
        final List<Map<String, Object>> items = buildMaskItems();
        if (items.isEmpty()) {
            return;
        }

        final AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(
                getHostContext(), xoneApp.getAppContext().getSavedState());
        builder.setTitle(BASE_TITLE_STRING_ID);
        final SimpleAdapter alertAdapter = new SimpleAdapter(
                getHostContext(),
                items,
                LayoutIds.maskDialogItem,
                new String[]{KEY_MASK_TITLE},
                new int[]{android.R.id.text1});

        // No entry is checked at first (-1); a choice goes to onDialogItemSelected, which runs the
        // action and dismisses the dialog.
        builder.setSingleChoiceItems(alertAdapter, -1, (dialog, id) -> onDialogItemSelected(holder, dialog, id));
        builder.setOnCancelListener(DialogInterface::dismiss);

        final AlertDialog alertD = builder.create();
        // The adapter's context must be an Activity, or this cast throws before the dialog is
        // shown.
        alertD.setOwnerActivity((Activity) this.context);
        alertD.show();

    }

    /**
     * The selection work for one tapped row. The recycler view is held through a WeakReference, so
     * a pending job does not keep it alive, and each callback that needs it returns when it has
     * been collected. doInBackground records the selected position on the view and the adapter,
     * and onSuccess decides what the tap does.
     */
    public static final class ItemSelectTask implements CallbackJob.Callback {

        public final WeakReference<XOneContentRecyclerView> viewRef;
        public final Object tag;
        public final int position;

        public ItemSelectTask(final XOneContentRecyclerView recyclerView, final Object tag, final int position) {
            this.viewRef = new WeakReference<>(recyclerView);
            this.tag = tag;
            this.position = position;
        }

        @Override
        public void onError(final Exception exp) {

            final XOneContentRecyclerView view = viewRef.get();
            if (view == null) {
                exp.printStackTrace();
                return;
            }
            view.handleError(exp);

        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        /**
         * Runs the first step that applies. If the view's select handler consumes the event, the
         * old and new rows are redrawn through a post to the main executor's handler. Otherwise,
         * if mask-edit bit 1 or 2 is set, the editor is launched. If neither applies, the row is
         * selected on the view.
         */
        @Override
        public void onSuccess() {
            final XOneContentRecyclerView view = viewRef.get();
            if (view == null) {
                return;
            }
            if (view.onSelectItemEvent(position, tag)) {
                TaskExecutors.getMainExecutor().getHandler().post(() -> refreshSelectedItems(view));
                return;
            }
            if (((view.getMaskEdit() & 1) > 0)
                    || ((view.getMaskEdit() & 2) > 0)) {

                final IXoneCollection dataColl =
                        resolveCollection(view.getDataObject(), view.getContentsName());
                if (dataColl == null) {
                    throw new NullPointerException("Cannot obtain target collection");
                }

                final Intent launchIntent = XoneBaseActivity.createActivityIntent(dataColl);
                launchIntent.putExtra(ARG_CONTENT_NAME, view.getContentsName());
                launchIntent.putExtra(ARG_PARENT_ID,
                        ((XOneContentPager) view.getParentView()).getBaseActivity().getActivityId());
                launchIntent.putExtra(ARG_SAVE_AND_QUIT, true);

                launchIntent.putExtra(ARG_MASK_EDIT, view.getMaskEdit());

                // A null or empty tag sends the position as the index; a String tag is sent as the
                // ID, and any other tag is cast to Integer, as bindCell's hints are.
                if (tag == null || (tag instanceof String && TextUtils.isEmpty((String) tag))) {
                    launchIntent.putExtra(ARG_INDEX, position);
                } else {
                    if (tag instanceof String) {
                        launchIntent.putExtra(ARG_ID, (String) tag);
                    } else {
                        launchIntent.putExtra(ARG_INDEX, (Integer) tag);
                    }
                }

                view.getParentActivity().startActivityForResult(launchIntent, 503);
                return;
            }

            view.selectRowAt(position, this.tag);
        }

        /**
         * Stores the same position as the view's selected item and as the adapter's selected
         * index.
         */
        @Override
        public void doInBackground() {
            final XOneContentRecyclerView view = viewRef.get();
            if (view == null) {
                return;
            }
            final RecyclerListAdapter adapter = view.getListAdapter();
            view.setSelectedItemInternal(position);
            adapter.setSelectedIndex(position);
            view.setSelectedView(view.getSelectedView());
        }

        /**
         * Redraws the previous row first, when there is one, then the tapped row, each only if it
         * is visible.
         */
        public final void refreshSelectedItems(final XOneContentRecyclerView view) {

            final RecyclerListAdapter adapter = view.getListAdapter();
            final Integer previous = adapter.getPreviousPosition();

            if (previous != null) {
                view.refreshItemIfVisible(previous);
            }

            view.refreshItemIfVisible(position);

        }

    }

}
