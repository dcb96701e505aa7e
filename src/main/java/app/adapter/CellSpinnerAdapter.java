/*
 * Supplies a spinner with ScriptObject items: getView builds the closed spinner cell as an
 * XOneEditText bound to the page of the linked field, and getDropDownView renders each list row as
 * a ContentFramePage sized from the collection's cell properties. computeSizes turns those
 * properties into pixel sizes once, at construction, and applyLayoutParams applies them to every
 * row. selectedPosition is shared state: getView overwrites it with the position it renders, and
 * dropdown rows at that position are set read-only. Scrolling the dropdown near the last loaded
 * row asks the host for more records, and any failure while building a view is reported and
 * replaced by a fallback cell.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.core.AppContext;
import app.core.ScriptObject;
import app.core.ItemList;
import app.core.ListPagingView;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.page.PageSource;
import app.list.ListItemCache;
import app.style.ViewStyler;
import app.task3.TaskExecutors;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CellSpinnerAdapter extends BaseAdapter implements SpinnerAdapter, ItemList {

    /**
     * Positions that getDropDownView has rendered, stored as decimal strings; each position is
     * added at most once.
     */
    public final List<String> renderedKeys = new ArrayList<>();
    /**
     * Copy-on-write list, so a thread adding items cannot break a view that is reading or
     * iterating the list at the same moment.
     */
    public final List<ScriptObject> items = new CopyOnWriteArrayList<>();
    public final int widthReduction;
    public final IXoneObject ownerObject;
    public final PageSource ownerLayout;
    public final String fieldName;
    public final int cellMarginLeft;
    public final int cellMarginTop;
    public final boolean compact;
    public final ListPagingView host;
    public final Context context;
    public final IXoneCollection collection;
    public final PageSource layout;
    public final int pageIndex;
    public final String linkedFieldName;
    public final List propertyList;
    /**
     * Raw "cell-width" and "cell-height" collection properties, which may be empty;
     * getDropDownView checks them to choose between the cell sizes and the max sizes.
     */
    public String cellWidth, cellHeight;
    /**
     * cellWidthPx and cellHeightPx are computed only in computeSizes during construction, so later
     * changes to maxWidth, maxHeight or the paddings do not resize cells.
     */
    public int selectedPosition, maxWidth, maxHeight,
            verticalPadding, horizontalPadding, cellWidthPx, cellHeightPx;
    /**
     * Stays false until the first notifyDataSetChanged call and then stays true.
     */
    public boolean stableIds;

    public CellSpinnerAdapter(Context context, IXoneObject ownerObject,
                       PageSource ownerLayout, String fieldName,
                       String linkedFieldName, IXoneCollection collection,
                       PageSource layout, ListPagingView host,
                       int selectedPosition,
                       int maxWidth, int maxHeight, int horizontalPadding,
                       int verticalPadding, int pageIndex,
                       List propertyList, int cellMarginLeft, int cellMarginTop,
                       int widthReduction, boolean compact) {
        this.collection = collection;
        this.layout = layout;
        this.host = host;
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        this.cellMarginLeft = cellMarginLeft;
        this.cellMarginTop = cellMarginTop;
        this.widthReduction = widthReduction;
        this.compact = compact;
        this.stableIds = false;
        this.propertyList = propertyList;
        this.ownerObject = ownerObject;
        this.ownerLayout = ownerLayout;
        this.fieldName = fieldName;
        this.pageIndex = pageIndex;
        this.linkedFieldName = linkedFieldName;
        // Must run last, because computeSizes reads collection, context, the max sizes, the
        // paddings, compact and widthReduction, all assigned above.
        computeSizes();
    }

    /**
     * Casts the application context, so the application must be an AppContext or this throws
     * ClassCastException.
     */
    private AppContext getXoneApp() {
        return (AppContext) getAppContext().getApplicationContext();
    }

    private Context getAppContext() {
        return context;
    }

    /**
     * Fallback cell: a plain empty View when the owner field has no tooltip, otherwise an edit
     * bound to the owner object and layout with no variable; if building the edit throws, the
     * error is reported and a plain View is returned.
     */
    private View createCellView() {
        try {
            if (TextUtils.isEmpty(getTooltip()))
                return new View(context);

            XOneEditText edit = new XOneEditText(context);
            final AppContext appContext = getXoneApp();
            final Context appViewContext = getAppContext();

            edit.createView(appViewContext, appContext, (WebViewHost) host, ownerObject, ownerLayout,
                    true,
                    true,
                    false,
                    true,
                    null,
                    maxWidth, maxHeight, horizontalPadding, verticalPadding, pageIndex,
                    propertyList, cellMarginLeft, cellMarginTop);

            // Gives the edit an id from the app context only when its id is still 0.
            if (edit.getId() == 0)
                edit.setId(appContext.getId());

            return edit;
        } catch (Exception e) {
            reportError(e);
            return new View(context);
        }
    }

    /**
     * Logs through the host when there is one, and otherwise prints the stack trace.
     */
    private void reportError(@NonNull Exception e) {
        if (null != host)
            host.logError(e);
        else
            e.printStackTrace();
    }

    /**
     * Width comes from the first non-empty of "cell-width", "width" or "100%", and height from
     * "cell-height", "height" or "-2"; each value is scaled with Utils.parseSizeScaled against its
     * max size and padding.
     */
    private void computeSizes() {
        cellWidth = collection.CollPropertyValue("cell-width");
        String cellWidthValue = ViewStyler.firstNonEmpty(cellWidth,
                        collection.CollPropertyValue("width"),
                        "100%").trim();

        // compareTo returns 0 only for the exact trimmed text "100%", which is then replaced by
        // the "-1" token before parsing.
        final int GLOBAL_WIDTH = cellWidthValue.compareTo("100%");
        if (0 == GLOBAL_WIDTH)
            cellWidthValue = "-1"; // Full available width

        cellWidthPx = Utils.parseSizeScaled(context,
                cellWidthValue,
                getXoneApp().getVersionCode(),
                maxWidth, horizontalPadding);

        // Compact clamp, applied only when both values are positive: with maxWidth 400 and a
        // parsed width of 400, the width becomes 398, and the step below then subtracts
        // widthReduction, so a reduction of 10 gives 388.
        if (cellWidthPx > 0 && cellWidthPx >= maxWidth &&
                maxWidth > 0 && compact)
            cellWidthPx = maxWidth - 2;

        // This subtraction happens in compact mode whatever the parsed width is, including
        // non-positive tokens.
        if (compact)
            cellWidthPx -= widthReduction;

        cellHeight = collection.CollPropertyValue("cell-height");
        String cellHeightValue = ViewStyler.firstNonEmpty(cellHeight,
                        collection.CollPropertyValue("height"), "-2");

        // Selects "-1" only for the exact height "90%" and "-2" for every other value; it is
        // passed as the second candidate for the height parse.
        final String MATCH_PARENT_TOKEN = "90%".equals(cellHeightValue) ? "-1" : "-2";

        // The height is scaled with getStackSize() where the width used getVersionCode().
        cellHeightPx = Utils.parseSizeScaled(context,
                ViewStyler.firstNonEmpty(cellHeightValue, MATCH_PARENT_TOKEN),
                getXoneApp().getStackSize(),
                maxHeight, verticalPadding);

        // Unlike the width clamp, this one ignores compact and uses a strict comparison: with
        // maxHeight 300, a parsed height of 350 becomes 300, and 300 stays 300.
        if (cellHeightPx > 0 && cellHeightPx > maxHeight &&
                maxHeight > 0)
            cellHeightPx = maxHeight;
    }

    /**
     * Always replaces the view's params with new ones of cellWidthPx by cellHeightPx, so any
     * margins or other fields in the old params are dropped.
     */
    private void applyLayoutParams(ViewGroup parent, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (null != params) {
            params.width = cellWidthPx;
            params.height = cellHeightPx;

            // A Gallery parent gets Gallery.LayoutParams; GridView, LinearLayout and every other
            // parent get AbsListView.LayoutParams.
            if (parent instanceof Gallery) {
                params = new Gallery.LayoutParams(params.width, params.height);
            } else if (parent instanceof GridView) {
                params = new AbsListView.LayoutParams(params.width, params.height);
            } else if (parent instanceof LinearLayout) {
                params = new AbsListView.LayoutParams(params.width, params.height);
            } else {
                params = new AbsListView.LayoutParams(params.width, params.height);
            }
        } else {
            if (parent instanceof Gallery) {
                params = new Gallery.LayoutParams(cellWidthPx, cellHeightPx);
            } else if (parent instanceof GridView) {
                params = new AbsListView.LayoutParams(cellWidthPx, cellHeightPx);
            } else if (parent instanceof LinearLayout) {
                params = new AbsListView.LayoutParams(cellWidthPx, cellHeightPx);
            } else {
                params = new AbsListView.LayoutParams(cellWidthPx, cellHeightPx);
            }
        }

        view.setLayoutParams(params);
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * Child items and positional insert notifications are not supported here, and each such call
     * throws UnsupportedOperationException.
     */
    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on XoneSpinnerAdapter");
    }

    @Override
    public void addChildItem(@NonNull ScriptObject item, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull ScriptObject item, int nGroupPosition) not implemented on XoneSpinnerAdapter");
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on XoneSpinnerAdapter");
    }

    /**
     * On the main thread the item is appended directly; on any other thread the append is passed
     * to TaskExecutors.submitCallable. Neither path calls notifyDataSetChanged.
     */
    @Override
    public void addItem(@NonNull ScriptObject item) {
        if (Utils.isMainThread()) {
            items.add(item);
        } else {
            TaskExecutors.submitCallable(() -> addItemChecked(item));
        }
    }

    /**
     * Returns the add result as a Boolean so the lambda fits submitCallable's callable form.
     */
    private Boolean addItemChecked(@NonNull ScriptObject item) {
        return items.add(item);
    }

    @Override
    public void setItemProperty(Object key, String field, Object value) {
        // Nothing to do
    }

    @Override
    public int getCount() {
        if (null == items)
            return 0;

        return items.size();
    }

    @Override
    public boolean isEmpty() {
        if (null == items)
            return true;

        return items.isEmpty();
    }

    @Override
    public ScriptObject getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are the positions themselves, so an item's id changes whenever items ahead of it are
     * removed or inserted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return stableIds;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Reads the owner field's "tooltip" property; any exception is printed and turned into an
     * empty string, which makes createCellView return a plain View.
     */
    public final String getTooltip() {
        try {
            return ownerObject.FieldPropertyValue(fieldName, "tooltip");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Positions at or past the item count get the fallback cell without changing selectedPosition.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= getCount())
            return createCellView();

        try {
            // Records this position as the selection, which getDropDownView later uses to make the
            // matching row read-only.
            setSelectedPosition(position);

            String fieldType = ownerObject.FieldPropertyValue(fieldName, "type");
            ScriptObject obj = getItem(position);
            PageSource page = layout.getChild(linkedFieldName);

            // When the linked field is "DATA" and has no page in the layout, the cell is a bare
            // TextView showing the item's first value; items that are not ListItemCache leave the
            // text empty.
            if (null == page && TextUtils.equals(linkedFieldName, "DATA")) {
                TextView view = new TextView(getAppContext());
                if (obj instanceof ListItemCache)
                    view.setText(((ListItemCache) obj).getFirstValue());

                return view;
            }

            // Thrown inside the try, so a missing page ends in reportError and the fallback cell.
            if (null == page)
                throw new IllegalArgumentException("Linked field " + linkedFieldName + " layout data not found");

            PropertyNamed var = obj.getVariable(page.getElement().getName());

            final AppContext appContext = getXoneApp();

            // convertView must be an IXoneView, or the cast throws and the fallback cell is
            // returned; the refreshed convertView is not what this method returns.
            if (null != convertView)
                ((IXoneView) convertView).Refresh(getAppContext(), appContext, (WebViewHost) host, (IXoneObject) obj, page,
                        true, var, maxWidth, maxHeight, horizontalPadding, verticalPadding, pageIndex,
                        propertyList, cellMarginLeft, cellMarginTop);

            // Only field types starting with T, X or N get a new edit view; every other type is
            // logged and gets the fallback cell.
            if (fieldType.startsWith("T") ||
                    fieldType.startsWith("X") ||
                    fieldType.startsWith("N")) {
                XOneEditText edit = new XOneEditText(context);

                edit.createView(getAppContext(), appContext,
                        (WebViewHost) host,
                        (IXoneObject) obj,
                        page,
                        true,
                        true,
                        false,
                        true,
                        var,
                        maxWidth, maxHeight, horizontalPadding, verticalPadding, pageIndex,
                        propertyList, cellMarginLeft, cellMarginTop);

                if (edit.getId() == 0)
                    edit.setId(appContext.getId());

                return edit;
            }

            Utils.logLine("XOneAndroidFramework", "Properties of type " + fieldType +
                    " are not allowed as the spinner group view");

            return createCellView();
        } catch (Exception ex) {
            reportError(ex);
            return createCellView();
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        try {
            // Requests the next page once the dropdown reaches the last four loaded rows: with
            // getLastIndexObjectView() at 20, positions 17 and above trigger it, but only while
            // more records exist and no refresh is in progress.
            if (!host.getRecordsEof() && position > host.getLastIndexObjectView() - 4 &&
                    !host.getIsListViewRefreshing())
                host.getMoreRecords();

            if (items == null)
                throw new NullPointerException("List item data not found");

            if (!renderedKeys.contains(String.valueOf(position)))
                renderedKeys.add(String.valueOf(position));

            if (position >= items.size())
                return createCellView();

            ScriptObject obj = items.get(position);

            if (null == obj)
                return createCellView();

            // Only the row matching selectedPosition is read-only; every other row is made
            // editable again on each render.
            obj.setReadOnly(position == selectedPosition);

            // The row key is the item's hint, or its index when the hint is empty. The tag check
            // uses ==, so a view is refreshed in place only when its tag is the same object as the
            // key.
            final Object OBJECT_KEY = StringUtils.isEmpty(obj.getHint()) ? obj.getIndex() : obj.getHint();
            if (null != convertView && OBJECT_KEY == convertView.getTag()) {
                return refreshCell(position, parent, convertView);
            }

            // Without a "cell-width" or "cell-height" property, the frame is filled at the max
            // size, while applyLayoutParams below still applies the computed cell size.
            final int PAGE_WIDTH = TextUtils.isEmpty(cellWidth) ? maxWidth : cellWidthPx;
            final int PAGE_HEIGHT = TextUtils.isEmpty(cellHeight) ? maxHeight : cellHeightPx;
            // A recycled ContentFramePage is reinitialized and reused; any other convertView is
            // ignored and a new frame of the layout's frame type is created.
            final ContentFramePage currentRendered = (convertView instanceof ContentFramePage) ?
                    (ContentFramePage) convertView :
                    ContentFramePage.createFrame(context, layout.getFrameType());

            final AppContext appContext = getXoneApp();
            currentRendered.initialize(appContext.getMainHandler(), layout, (WebViewHost) host,
                    OBJECT_KEY, horizontalPadding, verticalPadding, 1, false, true,
                    cellMarginLeft, cellMarginTop);

            PropertyNamed objectView = obj.getVariable(layout.getElement().getName());
            // A frame that was configured before only needs its values refreshed; a new frame is
            // populated in full at the chosen page size.
            if (currentRendered.isConfigured())
                currentRendered.refresh((IXoneObject) obj, objectView, true, 1, cellMarginLeft, cellMarginTop, null);
            else
                currentRendered.populateFrame((IXoneObject) obj,
                        objectView,
                        PAGE_WIDTH, PAGE_HEIGHT, true, cellMarginLeft, cellMarginTop, true, true);

            // Stores the key so that a later call for the same item can take the refreshCell path.
            currentRendered.setTag(OBJECT_KEY);

            final String imageFullPath = Utils.resolveFilesPath(appContext.getVersionName(), appContext.getLanguage(),
                    host.getCellBackgroundImage(), false);

            if (!TextUtils.isEmpty(imageFullPath)) {
                currentRendered.setBackground(Drawable.createFromPath(imageFullPath));
            }

            // Gives the row a new id from the app context each time it is rendered.
            currentRendered.setId(appContext.getId());

            // Clears the parent's padding so the row's cell size is measured against the parent's
            // full area.
            parent.setPadding(0, 0, 0, 0);
            applyLayoutParams(parent, currentRendered);

            return currentRendered;
        } catch (Exception e) {
            reportError(e);
            return createCellView();
        }
    }

    /**
     * Sets stableIds before calling super, so observers that check hasStableIds during the
     * notification already see true.
     */
    @Override
    public void notifyDataSetChanged() {
        stableIds = true;
        super.notifyDataSetChanged();
    }

    /**
     * Requires an in-range position, a non-null item and a view tagged with that item's exact key
     * object; otherwise it throws. Like getDropDownView, it also updates the read-only flag, the
     * background image and the layout params.
     */
    public View refreshCell(int nPosition, ViewGroup parent, @NonNull View convertView) {
        if (nPosition >= items.size())
            throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition + " Size: " + items.size());

        ScriptObject objectData = items.get(nPosition);
        if (null == objectData)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        objectData.setReadOnly(nPosition == selectedPosition);

        final Object OBJECT_KEY = StringUtils.isEmpty(objectData.getHint()) ? objectData.getIndex() : objectData.getHint();
        if (convertView.getTag() != OBJECT_KEY)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        PropertyNamed objectView = objectData.getVariable(layout.getElement().getName());
        ((ContentFramePage) convertView).refresh((IXoneObject) objectData, objectView, true, 1, cellMarginLeft, cellMarginTop, null);

        // Takes the app context from xoneApp.getInstance() rather than from the adapter's context.
        final AppContext appContext = xoneApp.getInstance();
        String imageFullPath = Utils.resolveFilesPath(appContext.getVersionName(), appContext.getLanguage(),
                host.getCellBackgroundImage(), false);

        if (!TextUtils.isEmpty(imageFullPath)) {
            convertView.setBackground(Drawable.createFromPath(imageFullPath));
        }

        applyLayoutParams(parent, convertView);

        return convertView;
    }

    /**
     * Affects only rows rendered afterwards; rows already on screen keep their read-only state
     * until they are rendered again.
     */
    public void setSelectedPosition(int nSelectedPosition) {
        selectedPosition = nSelectedPosition;
    }
}
