/*
 * Adapts a list of group panels, each holding a list of script-object children, to an expandable
 * list view, and builds every row as a ContentFramePage from a page layout. Groups live in a
 * copy-on-write list. Adding groups, adding children and clearing a group's children are posted as
 * Runnables to the owning XOneContentExpandable; each takes the adapter lock before it changes the
 * list and calls notifyDataSetChanged. Cell sizes are resolved once in the constructor from
 * collection properties with fallbacks, and every row reuses them. Group rows near the end of the
 * loaded data ask the list source for more records.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneContentExpandable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.ItemList;
import app.core.ListPagingView;
import app.core.Panel;
import app.core.PropertyNamed;
import app.core.ScriptObject;
import app.core.WebViewHost;
import app.page.PageSource;
import app.layout.ViewLayout;
import app.list.ListItemCache;
import app.style.ViewStyler;
import app.task3.TaskExecutors;
import app.util.StringUtils;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements both the platform expandable adapter and the app's ItemList, so script calls and the
 * list widget share one group list; getItemCount and getGroupCount both report its size.
 */
public final class XoneExpandableAdapter extends BaseExpandableListAdapter implements ItemList {

    public final Context context;
    /**
     * Holds the groups, which getGroup casts to Panel. Being copy-on-write, iteration in
     * setItemProperty works on a snapshot while posted tasks add groups.
     */
    public final List groups;
    /**
     * The same object is cast to XOneContentExpandable when posting tasks and to WebViewHost when
     * initializing frames, so the passed list view must be both.
     */
    public final ListPagingView source;
    public final PageSource layout;
    public final IXoneCollection collection;
    public final String childCellHeight;
    public final boolean showGroupBorder;
    public final boolean showChildBorder;
    public final String groupCellHeight;
    public final int groupCellHeightPx;
    /**
     * Position of the group whose row is marked read-only when drawn; setSelectedGroup can change
     * it after construction.
     */
    public int selectedGroup;
    public final int groupSpan;
    public final int childSpan;
    public final int groupPadding;
    public final int childPadding;
    public final int itemSpacing;
    public final int itemFlags;
    public final int groupCellWidthPx;
    public final int childCellHeightPx;

    public XoneExpandableAdapter(Context context, IXoneCollection collection, PageSource layout,
                                 ListPagingView listView, IXoneCollection childColl, boolean showGroupBorder,
                                 boolean showChildBorder, int selectedGroup, int groupSpan, int childSpan,
                                 int groupPadding, int childPadding, int spacing, int flags) {

        this.context = context;
        this.collection = collection;
        this.layout = layout;
        this.source = listView;
        this.showGroupBorder = showGroupBorder;
        this.showChildBorder = showChildBorder;
        this.selectedGroup = selectedGroup;
        this.groupSpan = groupSpan;
        this.childSpan = childSpan;
        this.groupPadding = groupPadding;
        this.childPadding = childPadding;
        this.itemSpacing = spacing;
        this.itemFlags = flags;
        this.groups = new CopyOnWriteArrayList();

        xoneApp app = xoneApp.getInstance();

        // resolveGroupWidth falls back to "100%" when the collection has no width property; the
        // result is scaled against the screen width with the group span and padding.
        this.groupCellWidthPx = Utils.parseSizeScaled(
                context,
                resolveGroupWidth(),
                app.getScreenWidth(),
                this.groupSpan,
                this.groupPadding);

        // Must be assigned before the next statement, because resolveGroupHeight reads this field.
        this.groupCellHeight = collection.CollPropertyValue("cell-height");

        // The group height is scaled against the screen height using the child span and padding,
        // not the group ones.
        this.groupCellHeightPx = Utils.parseSizeScaled(
                context,
                resolveGroupHeight(),
                app.getScreenHeight(),
                this.childSpan,
                this.childPadding);

        this.childCellHeight = childColl.CollPropertyValue("cell-height");

        // Fallback order for child rows: the child collection's cell-height, then the group
        // collection's height, then "-2". For example, an empty cell-height and a height of "40"
        // resolve to "40".
        String[] orderCriteria = {
                this.childCellHeight, collection.CollPropertyValue("height"), "-2"
        };
        this.childCellHeightPx = Utils.parseSizeScaled(
                context,
                ViewStyler.firstNonEmpty(orderCriteria),
                app.getScreenHeight(),
                this.childSpan,
                this.childPadding);
    }

    @Override//ItemList
    public synchronized int getItemCount() {
        return this.groups.size();
    }

    @Override//ItemList
    public void notifyItemInsertedAtPosition(int position) {
        // Script code cannot insert a group at a position; any call fails at once.
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on XoneExpandableListAdapter");
    }

    @Override//ItemList
    public synchronized void addChildItem(ScriptObject item, int index) {
        final XOneContentExpandable contentExpandable = (XOneContentExpandable) this.source;
        // The child is not added yet; AddChildTask adds it later on the list view's thread, so
        // getChildrenCount does not count it right after this returns.
        contentExpandable.post(new AddChildTask(contentExpandable, index, item));
    }

    @Override//ItemList
    public synchronized void clear() {
        // Unlike the add methods, this empties the groups immediately on the calling thread and
        // refreshes the list.
        this.groups.clear();
        this.notifyDataSetChanged();
    }

    @Override//ItemList
    public synchronized void clearChildItems(int position) {
        ((XOneContentExpandable) this.source).post(() -> clearGroupChildren(position));
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public synchronized void addItem(ScriptObject scriptObject) {
        // Only Panel instances are accepted, because child rows are read through Panel.getItems.
        if (!(scriptObject instanceof Panel)) {
            throw new ClassCastException("List item must be a instance of IExpandableListItem");
        }
        XOneContentExpandable contentExpandable = (XOneContentExpandable) this.source;
        contentExpandable.post(new AddGroupTask(contentExpandable, this.groups, (Panel) scriptObject));
    }

    @Override
    public synchronized void setItemProperty(Object id, String propertyName, Object value) {
        // Stops at the first ListItemCache whose current id matches; entries of other types are
        // skipped, and an unknown id changes nothing.
        for (Object o : this.groups) {
            if (o instanceof ListItemCache) {
                ListItemCache itemCache = (ListItemCache) o;
                if (itemCache.isCurrentId(id)) {
                    itemCache.SetPropertyValue(propertyName, value);
                    return;
                }
            }
        }
    }

    @Override
    public synchronized long getChildId(int position, int childPosition) {
        ScriptObject child = getChild(position, childPosition);
        // Reports -1 when getChild finds no group; otherwise the child's own index serves as its
        // id.
        return child != null ? (long) child.getIndex() : -1L;
    }

    @Override
    public boolean isChildSelectable(int position, int childPosition) {
        return true;
    }

    @Override
    public synchronized View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        try {
            // Positions past the loaded groups get an empty placeholder instead of an exception.
            if (this.groups.size() <= groupPosition) {
                return new LinearLayout(this.context);
            }

            Panel group = getGroup(groupPosition);

            if (group == null) {
                this.log("No group found when instancing child view");
                return new LinearLayout(this.context);
            }

            final List childs = group.getItems();

            int childsSize = childs.size();

            if (childsSize == 0) {
                this.log("No childs found when instancing child view, nChildsSize <= 0");
                return new LinearLayout(this.context);
            }

            if (childsSize < childPosition) {
                this.log("No childs found when instancing child view, nChildsSize < nChildPosition");
                return new LinearLayout(this.context);
            }

            ScriptObject subtitle = (ScriptObject) childs.get(childPosition);
            // The child's subtitle names the collection in the owning app whose view layout
            // describes how the child is drawn.
            IXoneCollection collection = this.collection.getOwnerApp().GetCollection(subtitle.getSubtitle());
            ViewLayout viewLayout = collection.getViewLayout();

            if (viewLayout == null) {
                throw new IllegalArgumentException("Cannot obtain child data layout");
            }

            ViewLayout pageSource = viewLayout.getSubLayout(4);
            // Takes the first page of sub-layout 4. If resolving that page gives an invalid page,
            // the unresolved page is used instead.
            PageSource childPage = pageSource.getPages().getPage(pageSource.getPages().getPageNames().get(0));
            PageSource resolvedPage = ViewLayout.resolve(childPage);

            return this.createChildView(view, !resolvedPage.isValid() ? childPage : resolvedPage, childs, groupPosition, childPosition, viewGroup);

        } catch (Exception e) {
            // Any failure while building the child is logged through the hosting activity, and an
            // empty row is shown.
            this.getActivity().logError(e);
            return new LinearLayout(this.context);
        }
    }

    @Override
    public synchronized int getChildrenCount(int position) {
        // For example, with 3 groups and position 3, 3 - 1 < 3, so the count is 0 without a
        // lookup.
        if (this.groups.size() - 1 < position) {
            return 0;
        }

        Panel group = getGroup(position);
        return Optional.ofNullable(group)
                .map(g -> g.getItems().size())
                .orElse(0);
    }

    @Override
    public synchronized int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public synchronized long getGroupId(int position) {
        // Every group reports id 0, and hasStableIds returns false, so the list cannot use ids to
        // match rows across data changes.
        return 0;
    }

    @Override
    public synchronized View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        try {
            // Prefetch check. If the last loaded index is 20, group 17 triggers getMoreRecords (17
            // > 16) but group 16 does not. Nothing is fetched once the source reports end of
            // records or while it is already refreshing.
            if (!this.source.getRecordsEof() && groupPosition > this.source.getLastIndexObjectView() - 4 && !this.source.getIsListViewRefreshing()) {
                this.source.getMoreRecords();
            }
            if (groupPosition >= this.groups.size()) {
                return new LinearLayout(this.context);
            }
            ScriptObject scriptObject = (ScriptObject) this.groups.get(groupPosition);

            if (scriptObject == null) {
                return null;
            }

            // Only the group at selectedGroup is drawn read-only; every other group has the flag
            // cleared each time it is drawn.
            scriptObject.setReadOnly(groupPosition == this.selectedGroup);

            // The hint serves as the frame's expression and tag when it is non-blank; otherwise
            // the group's index does.
            Object expression = StringUtils.isBlank(scriptObject.getHint()) ? scriptObject.getIndex() : scriptObject.getHint();
            final ContentFramePage contentFramePage;

            // A recycled ContentFramePage is reused; any other recycled view is replaced by a new
            // frame.
            if (view instanceof ContentFramePage) {
                contentFramePage = (ContentFramePage) view;
            } else {
                contentFramePage = ContentFramePage.createFrame(this.context, this.layout.isEmbedded());
            }

            contentFramePage.initialize(
                    xoneApp.getInstance().getHandler(),
                    this.layout,
                    (WebViewHost) this.source,
                    expression,
                    this.groupPadding,
                    this.childPadding,
                    1, false, true, itemSpacing, itemFlags);

            contentFramePage.setExpanded(isExpanded);

            final String id = this.layout.getRecordSource().getIdField();
            PropertyNamed variable = scriptObject.getVariable(id);
            // The resolved group height, with its fallbacks, is used as the height.
            int height = this.groupCellHeightPx;

            // When the list passed in a recycled view, the frame is only refreshed with the new
            // object. Size, background, id and layout params are set only on the first-build path
            // below.
            if (view != null) {
                contentFramePage.refresh((IXoneObject) scriptObject, variable, !showGroupBorder, 1, itemSpacing, itemFlags, null);
                return contentFramePage;
            }

            contentFramePage.populateFrameInPlace((IXoneObject) scriptObject, variable, this.groupCellWidthPx, height, !showGroupBorder, itemSpacing, itemFlags, true);
            contentFramePage.setTag(expression);

            xoneApp app = xoneApp.getInstance();

            // The cell background image is resolved against the app's file paths; an empty result
            // leaves the frame's background unchanged.
            String backgroundPath = Utils.resolveFilesPath(
                    app.getAppName(), app.getAppPath(), this.source.getCellBackgroundImage(), false);

            if (!TextUtils.isEmpty(backgroundPath)) {
                Drawable d = Drawable.createFromPath(backgroundPath);
                contentFramePage.setBackground(d);
            }

            contentFramePage.setId(app.getId());

            // A Gallery parent gets Gallery.LayoutParams; every other parent gets
            // AbsListView.LayoutParams of the same resolved group width and height.
            if (viewGroup instanceof Gallery) {
                contentFramePage.setLayoutParams(new Gallery.LayoutParams(this.groupCellWidthPx, this.groupCellHeightPx));
            } else if (viewGroup instanceof GridView) {
                contentFramePage.setLayoutParams(new AbsListView.LayoutParams(this.groupCellWidthPx, this.groupCellHeightPx));
            } else if (viewGroup instanceof LinearLayout) {
                contentFramePage.setLayoutParams(new AbsListView.LayoutParams(this.groupCellWidthPx, this.groupCellHeightPx));
            } else {
                contentFramePage.setLayoutParams(new AbsListView.LayoutParams(this.groupCellWidthPx, this.groupCellHeightPx));
            }

            return contentFramePage;

        } catch (Exception ex) {
            // Group failures are logged through the list source rather than the activity, and an
            // empty row is shown.
            this.source.logError(ex);
            return new LinearLayout(this.context);
        }
    }

    @Override
    public synchronized ScriptObject getItem(int position) {
        return (ScriptObject) this.groups.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public final void log(CharSequence message) {
        Utils.logMessage("XoneExpandableListAdapter", message);
    }

    public final synchronized View createChildView(View view, PageSource childLayout, List childsSet,
                                                   int groupPosition, int childPosition, ViewGroup viewGroup) {
        try {
            // Guards against a child list that shrank after getChildView read it; the caller only
            // checks for an empty list.
            if (childPosition >= childsSet.size()) {
                return new LinearLayout(this.context);
            }

            ScriptObject scriptObject = (ScriptObject) childsSet.get(childPosition);

            if (scriptObject == null) {
                return null;
            }

            // Any child reaching this line has a non-negative position, so children are always
            // drawn editable.
            scriptObject.setReadOnly(childPosition == -1);

            // For example, group 2 holding a child with index 7 gets the key "2##7", which becomes
            // the frame tag used to decide reuse.
            String viewId = buildChildKey(groupPosition, scriptObject);
            String identityField = this.layout.getRecordSource().getIdField();
            PropertyNamed propertyNamed = scriptObject.getVariable(identityField);

            // existing view can be reused
            if (view != null && viewId.equals(view.getTag())) {
                // Reuse happens only when the recycled view's tag equals this exact group and
                // child key; a view last showing another child is dropped, and a new frame is
                // built.
                final ContentFramePage panel = (ContentFramePage) view;
                //A. primero inicializo con las dimensiones que corresponden
                panel.initialize(xoneApp.getInstance().getHandler(), childLayout, (WebViewHost) this.source, viewId, this.groupPadding, this.childPadding, 1, false, true, itemSpacing, itemFlags);
                //B. y ahora si le tildo el tag con el nuevo item (esto es sobre una vista ya existente)
                panel.setTag(viewId);

                //C. luego hago el refresh en base al nuevo item (esto es sobre una vista ya existente)
                panel.refresh((IXoneObject) scriptObject, propertyNamed, !showChildBorder, 1, itemSpacing, itemFlags, null);

                return panel;
            }

            final ContentFramePage childFrame = ContentFramePage.createFrame(this.context, childLayout.isEmbedded());
            //A. primero inicializo con las dimensiones que corresponden
            childFrame.initialize(xoneApp.getInstance().getHandler(), childLayout, (WebViewHost) this.source, viewId, this.groupPadding, this.childPadding, 1, false, true, itemSpacing, itemFlags);
            // Without a child cell height the frame fills its parent
            int childHeight;
            if (TextUtils.isEmpty(this.childCellHeight)) {
                childHeight = -1;
            } else {
                childHeight = this.childCellHeightPx;
            }
            //B. y ahora si le tildo el tag con el nuevo item
            childFrame.populateFrameInPlace((IXoneObject) scriptObject, propertyNamed, this.groupCellWidthPx, childHeight, !showChildBorder, itemSpacing, itemFlags, true);
            childFrame.setTag(viewId);

            // A failure while loading the background is only printed; the child frame is still
            // returned without it.
            try {
                String appDirectory = xoneApp.getInstance().getAppName();
                String subDirectory = xoneApp.getInstance().getAppPath();
                String backgroundPath = Utils.resolveFilesPath(appDirectory, subDirectory, this.source.getCellBackgroundImage(), false);

                if (!TextUtils.isEmpty(backgroundPath)) {
                    childFrame.setBackground(Drawable.createFromPath(backgroundPath));
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }


            childFrame.setId(xoneApp.getInstance().getId());

            //D. Y SOBRE LA VISTA NUEVA LE TILDO EL LAYOUTPARAM (esto es sobre una nueva vista)

            if (viewGroup instanceof Gallery) {
                // The same parent-type dispatch as for group rows, but with the child height,
                // which is -1 when no child cell height was set.
                childFrame.setLayoutParams(new Gallery.LayoutParams(this.groupCellWidthPx, childHeight));
            } else if (viewGroup instanceof GridView) {
                childFrame.setLayoutParams(new AbsListView.LayoutParams(this.groupCellWidthPx, childHeight));
            } else if (viewGroup instanceof LinearLayout) {
                childFrame.setLayoutParams(new AbsListView.LayoutParams(this.groupCellWidthPx, childHeight));
            } else {
                childFrame.setLayoutParams(new AbsListView.LayoutParams(this.groupCellWidthPx, childHeight));
            }

            return childFrame;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Child build failures fall back to a bare View, while getChildView's own failures
            // return an empty LinearLayout.
            return this.createEmptyView();
        }
    }

    public final XoneBaseActivity getActivity() {
        // The adapter's context must be a XoneBaseActivity, or this cast fails when getChildView
        // tries to log an error.
        return (XoneBaseActivity) this.context;
    }

    @Override
    public synchronized ScriptObject getChild(int groupPosition, int childPosition) {
        // Returns null only when the group position is beyond the list or holds no panel; the
        // child is then read straight from the group's item list.
        if (this.groups.size() < groupPosition) {
            return null;
        }
        Panel listItem = this.getGroup(groupPosition);
        if (null == listItem) {
            return null;
        }
        List items = listItem.getItems();
        return (ScriptObject) items.get(childPosition);
    }

    public String buildChildKey(int position, ScriptObject scriptObject) {
        // Joins the group position and the child's index with "##", so the same child under
        // different groups yields distinct keys.
        return position + "##" + scriptObject.getIndex();
    }

    public final View createEmptyView() {
        return new View(this.context);
    }

    @Override
    public synchronized Panel getGroup(int position) {
        return this.groups.size() > position ? (Panel) this.groups.get(position) : null;
    }

    /**
     * An explicit cell-height wins. Otherwise the first array entry is empty, so the result is the
     * collection's height property if set, else "-2".
     */
    public final String resolveGroupHeight() {
        if (!TextUtils.isEmpty(this.groupCellHeight)) {
            return this.groupCellHeight;
        }
        String[] orderCriteria = {
                this.groupCellHeight, this.collection.CollPropertyValue("height"), "-2"
        };
        return ViewStyler.firstNonEmpty(orderCriteria);
    }

    public final String resolveGroupWidth() {
        // For example, a collection without a width property yields "100%".
        String[] sortCriteria = {
                this.collection.CollPropertyValue("width"), "100%"
        };
        return ViewStyler.firstNonEmpty(sortCriteria);
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    public final void clearGroupChildren(int groupPosition) {
        // Runs from the Runnable posted by clearChildItems, on the list view's thread.
        resetGroupChildren(groupPosition);
    }

    public void setSelectedGroup(int selectedGroupIndex) {
        this.selectedGroup = selectedGroupIndex;
    }

    public final synchronized void resetGroupChildren(int groupPosition) {
        // The list is refreshed even when the slot holds no group, so the view always re-reads the
        // data.
        final Panel group = (Panel) this.groups.get(groupPosition);

        if (group != null) {
            group.getItems().clear();
        }

        this.notifyDataSetChanged();
    }

    /**
     * Adds one group on the list view's thread, then makes the group's expanded or collapsed state
     * match the panel's PanelState.
     */
    public static class AddGroupTask implements Runnable {

        public final XoneExpandableAdapter adapter;
        public final List items;
        public final Panel group;
        public final XOneContentExpandable list;

        public AddGroupTask(XOneContentExpandable list, List items, Panel group) {
            this.list = list;
            this.items = items;
            this.group = group;
            // The lock object is whatever adapter the list currently holds, so the list's adapter
            // must be this class when the task is created.
            this.adapter = (XoneExpandableAdapter) this.list.getExpandableListAdapter();
        }

        @Override
        public void run() {
            try {
                synchronized (this.adapter) {
                    this.items.add(this.group);
                    // The list must learn of the new group before it is asked about expansion, so
                    // the notify comes before the expand and collapse calls.
                    this.adapter.notifyDataSetChanged();

                    // indexOf returns the first match; if the same panel was added twice, the
                    // state is applied to its first position.
                    int groupIndex = this.items.indexOf(group);
                    final Panel.PanelState state = this.group.getState();
                    final boolean groupExpanded = this.list.isGroupExpanded(groupIndex);

                    // Any state other than COLLAPSED or EXPANDED leaves the list's expansion as it
                    // is.
                    if (state == Panel.PanelState.COLLAPSED) {
                        if (groupExpanded) {
                            this.list.collapseGroup(groupIndex);
                        }
                    } else if (state == Panel.PanelState.EXPANDED) {
                        if (!groupExpanded) {
                            this.list.expandGroup(groupIndex);
                        }
                    }
                }
            } catch (Exception ex) {
                this.list.logError(ex);
            }
        }
    }

    /**
     * Appends one child to an existing group on the list view's thread, under the adapter lock.
     */
    public static class AddChildTask implements Runnable {

        public final XOneContentExpandable list;
        public final int groupIndex;
        public final ScriptObject child;
        public final XoneExpandableAdapter adapter;

        public AddChildTask(XOneContentExpandable list, int groupIndex, ScriptObject child) {
            this.list = list;
            this.groupIndex = groupIndex;
            this.child = child;
            this.adapter = (XoneExpandableAdapter) this.list.getExpandableListAdapter();
        }

        @Override
        public void run() {
            synchronized (this.adapter) {
                try {
                    final Panel group = this.adapter.getGroup(this.groupIndex);

                    if (group == null) {
                        // A missing group is turned into an exception that the catch below only
                        // logs, so the child is dropped without reaching the caller.
                        throw new NullPointerException("Cannot add child item to group " + this.groupIndex + ", group item does not exist");
                    }

                    group.getItems().add(this.child);
                    this.adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    this.list.logError(ex);
                }
            }
        }
    }
}
