package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnContentItemClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import app.adapter.RecyclerListAdapter;
import app.core.AppContext;
import app.core.ListPagingView;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.events.EventArg;
import app.image.ViewLayoutHelper;
import app.layout.ViewLayout;
import app.page.PageSource;
import app.script.ScriptSpec;
import app.style.BoxStyle;
import app.style.ViewStyler;
import app.task2.ContentLoadTask;
import app.task2.ExecuteNodeTask;
import app.task4.ViewInfo;
import app.ui.ContentScrollListener;
import app.util.StringUtils;
import app.util.ValueConverter;

/**
 * The contents of a type Z property shown in a RecyclerView (version="v2", or viewmode
 * "recyclerview"/"wearable"). Rows are ContentFramePages drawn from the first visible node of the
 * contents' list layout (visibility bit 4) and are loaded a page ("records-limit", 20 by default)
 * at a time as the list scrolls.
 */
@ScriptAllowed
public final class XOneContentRecyclerView extends RecyclerView implements IXoneView, ListPagingView, WebViewHost {
    public IXoneObject dataObject;
    public String propName;
    public String contentsName;
    public IXoneCollection collection;
    public PageSource columnItem;
    public RecyclerListAdapter listAdapter;
    public PropertyNamed cssItem;
    public WebViewHost host;
    public XoneBaseActivity activity;
    public Handler uiHandler;
    public View selectedView;
    public boolean created;
    public boolean externallyEnabled = true;
    public boolean recordsEof;
    public boolean listViewRefreshing;
    public boolean locked;
    public int lastIndexObjectView;
    public int recordsLimit = 20;
    public int maskEdit;
    public int collMask = 255;
    public int selectedIndex = -1;
    public String cellBackgroundImage;
    public Future<?> loadTask;

    public XOneContentRecyclerView(Context context) {
        super(context);
    }

    // ---- IXoneView ----

    @Override
    public void createView(Context context, AppContext app, WebViewHost view, IXoneObject xoneObject,
                           PageSource column, Boolean runtime, Boolean readOnly, Boolean forPaging, Boolean locked,
                           PropertyNamed cssCollection, int marginLeft, int marginTop, int marginRight, int marginBottom,
                           int fieldLayout, List<ViewInfo> htmlParams, int percentWidth, int percentHeight) {
        setBackgroundColor(Color.TRANSPARENT);
        this.propName = column.getPropData().getName();
        this.dataObject = xoneObject;

        if (ViewLayoutHelper.isPropertyHidden(xoneObject, column, propName)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        this.contentsName = xoneObject.FieldPropertyValue(propName, "contents");
        if (TextUtils.isEmpty(contentsName))
            throw new IllegalArgumentException("Missing contents attribute for type Z property " + propName);

        this.collection = xoneObject.Contents(contentsName);
        if (collection == null)
            throw new NullPointerException("Cannot obtain content collection " + contentsName + ". Have you declared the <contents> node correctly?");

        this.host = view;
        this.uiHandler = view.getUiHandler();
        this.activity = (XoneBaseActivity) view.getXoneActivity();
        view.handleClick(this);

        this.locked = locked || ViewLayoutHelper.isPropertyLocked(xoneObject, column, propName);
        // Bit 1: rows open for editing; bit 2: rows open for viewing only
        this.maskEdit = (!this.locked ? 1 : 0)
                | (StringUtils.parseBoolean(xoneObject.FieldPropertyValue(propName, "allow-view"), false) ? 2 : 0);
        final String mask = ViewStyler.firstNonEmpty(xoneObject.FieldPropertyValue(propName, "mask"), collection.CollPropertyValue("editmask"));
        this.collMask = ValueConverter.toIntOr(mask, 255);
        this.recordsLimit = ValueConverter.toIntOr(collection.CollPropertyValue("records-limit"), 20);
        this.cellBackgroundImage = xoneObject.FieldPropertyValue(propName, "cell-imgbk");
        this.selectedIndex = StringUtils.parseBoolean(collection.CollPropertyValue("show-selected-item"), true)
                ? ValueConverter.toIntOr(collection.CollPropertyValue("selected-item-start-index"), 0) : -1;

        ViewLayoutHelper.applyMargins(this, xoneObject, propName, marginLeft, marginTop, marginRight, marginBottom, percentWidth, percentHeight);
        final int width = Utils.parseSizeScaled(context, ViewStyler.firstNonEmpty(xoneObject.FieldPropertyValue(propName, "width"), "100%"),
                app.getVersionCode(), marginLeft, marginRight);
        final int height = Utils.parseSizeScaled(context, ViewStyler.firstNonEmpty(xoneObject.FieldPropertyValue(propName, "height"), "100%"),
                app.getStackSize(), marginTop, marginBottom);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.MarginLayoutParams(Utils.scaleByPercent(width, percentWidth), Utils.scaleByPercent(height, percentHeight));
        else {
            lp.width = Utils.scaleByPercent(width, percentWidth);
            lp.height = Utils.scaleByPercent(height, percentHeight);
        }
        setLayoutParams(lp);
        setTag(propName);

        this.columnItem = findRowLayout(collection, propName);

        final int columns = ValueConverter.toIntOr(xoneObject.FieldPropertyValue(propName, "columns"), 1);
        final boolean horizontal = "horizontal".equalsIgnoreCase(xoneObject.FieldPropertyValue(propName, "orientation"));
        final int orientation = horizontal ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL;
        setLayoutManager(columns > 1 ? new GridLayoutManager(context, columns, orientation, false)
                : new LinearLayoutManager(context, orientation, false));

        final int gutter = ValueConverter.toIntOr(xoneObject.FieldPropertyValue(propName, "gutter"), 0);
        listAdapter = new RecyclerListAdapter(context, collection, columnItem, this,
                !this.locked, selectedIndex, width, height, marginRight, marginBottom,
                percentWidth, percentHeight, gutter, gutter > 0,
                xoneObject.FieldPropertyValue(propName, "animation"));
        setAdapter(listAdapter);
        addOnScrollListener(new ContentScrollListener(this));

        cssItem = cssCollection instanceof BoxStyle ? cssCollection : new BoxStyle(xoneObject, column.getPropData());
        ViewStyler.applyBackgroundStyle(app.getVersionName(), app.getLanguage(), this, (BoxStyle) cssItem);

        if (StringUtils.parseBoolean(collection.CollPropertyValue("autocreatefill"), true))
            loadRecords();

        created = true;
    }

    /**
     * The first visible node of the list layout of the contents, or the frame it holds.
     */
    public static PageSource findRowLayout(IXoneCollection collection, String propName) {
        final ViewLayout viewLayout = collection.getViewLayout();
        if (viewLayout == null)
            throw new NullPointerException("View layout data not found for collection " + collection.getName());

        final ViewLayout listLayout = viewLayout.getForDevice(4);
        final List<String> fields = listLayout.getFields().getVisibleNames();
        if (fields.isEmpty())
            throw new IllegalArgumentException("Error, content " + propName + " does not have visible properties");

        final PageSource rowLayout = listLayout.getFields().getField(fields.get(0));
        final PageSource frame = ViewLayout.resolveLinked(rowLayout);
        return frame.isResolved() ? frame : rowLayout;
    }

    @Override
    public void Refresh(Context context, AppContext app, WebViewHost view, IXoneObject xoneObject, PageSource column,
                        Boolean locked, PropertyNamed cssCollection, int marginLeft, int marginTop, int marginRight,
                        int marginBottom, int fieldLayout, List<ViewInfo> htmlParams, int percentWidth, int percentHeight) {
        if (!created) {
            createView(context, app, view, xoneObject, column, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, locked, cssCollection,
                    marginLeft, marginTop, marginRight, marginBottom, fieldLayout, htmlParams, percentWidth, percentHeight);
            return;
        }

        this.dataObject = xoneObject;
        if (ViewLayoutHelper.isPropertyHidden(xoneObject, column, propName)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        this.collection = xoneObject.Contents(contentsName);
        loadRecords();
    }

    @Override
    public PropertyNamed getCssItem() {
        return cssItem;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        externallyEnabled = enabled;
        setEnabled(enabled);
    }

    // ---- loading ----

    /**
     * Empties the list and loads the first page of the contents again.
     */
    @ScriptAllowed
    public void loadRecords() {
        if (loadTask != null && !loadTask.isDone())
            loadTask.cancel(false);

        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
        lastIndexObjectView = 0;
        recordsEof = false;
        listViewRefreshing = true;
        loadTask = new ContentLoadTask(this, collection, columnItem, listAdapter, true, null, recordsLimit, true).runSeriallyAsyncTask();
    }

    @Override
    public void getMoreRecords() {
        if (listViewRefreshing || recordsEof)
            return;

        listViewRefreshing = true;
        loadTask = new ContentLoadTask(this, collection, columnItem, listAdapter, false, null, recordsLimit, true).runSeriallyAsyncTask();
    }

    @Override
    public boolean getRecordsEof() {
        return recordsEof;
    }

    @Override
    public void setRecordsEof(boolean eof) {
        recordsEof = eof;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return listViewRefreshing;
    }

    @Override
    public void setIsListViewRefreshing(boolean refreshing) {
        listViewRefreshing = refreshing;
    }

    @Override
    public int getLastIndexObjectView() {
        return lastIndexObjectView;
    }

    @Override
    public void setLastIndexObjectView(int index) {
        lastIndexObjectView = index;
    }

    /**
     * 0: rows were added; anything else: the load ended, so the list is redrawn when asked.
     */
    @Override
    public void setRowSelected(int index, boolean refresh) {
        if (index == 0)
            return;

        if (refresh || index == 1)
            post(() -> listAdapter.notifyDataSetChanged());
        onLoadComplete();
    }

    /**
     * Tells the host (message 404 with the property name) that the list finished loading.
     */
    @Override
    public void onLoadComplete() {
        if (uiHandler == null)
            return;

        final Message message = uiHandler.obtainMessage();
        message.arg1 = 404;
        final Bundle bundle = new Bundle();
        bundle.putString("prop", propName);
        message.setData(bundle);
        uiHandler.sendMessage(message);
    }

    @Override
    public void refreshList() {
        listAdapter.notifyDataSetChanged();
    }

    public static void dispatchScrolled(XOneContentRecyclerView view, RecyclerView recyclerView, int dx, int dy) {
        final LayoutManager manager = recyclerView.getLayoutManager();
        if (!(manager instanceof LinearLayoutManager) || view.recordsEof || view.listViewRefreshing)
            return;

        // Near the end of what is loaded, the next page is asked for.
        final int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        if (last >= view.listAdapter.getItemCount() - 4)
            view.getMoreRecords();
    }

    // ---- items and selection ----

    public RecyclerListAdapter getListAdapter() {
        return listAdapter;
    }

    public String getContentsName() {
        return contentsName;
    }

    public int getMaskEdit() {
        return maskEdit;
    }

    public int getCollMask() {
        return collMask;
    }

    public boolean isNoInteraction() {
        return StringUtils.parseBoolean(dataObject.FieldPropertyValue(propName, "no-interaction"), false) || !externallyEnabled;
    }

    public boolean hasReorderCallback() {
        return dataObject.getEventCallback("onreorder", propName) != null;
    }

    @Override
    public String getCellBackgroundImage() {
        return cellBackgroundImage;
    }

    @Override
    public String getFilter() {
        return dataObject == null ? null : dataObject.FieldPropertyValue(propName, "filter", true);
    }

    @Override
    public View getFooterView() {
        return null;
    }

    @Override
    public List getListPropData() {
        return Collections.emptyList();
    }

    public <T extends Activity> T getParentActivity() {
        return (T) activity;
    }

    public Object getParentView() {
        return host;
    }

    public View getSelectedView() {
        return selectedView;
    }

    @Override
    public void setSelectedView(View view) {
        selectedView = view;
        if (activity != null)
            activity.setSelectedView(view);
    }

    @Override
    public void setItemSelected(View view, boolean selected) {
        view.setSelected(selected);
        if (selected)
            setSelectedView(view);
    }

    public void setSelectedItemInternal(int position) {
        selectedIndex = position;
    }

    @Override
    public void setSelectedIndex(int idx) {
        selectedIndex = idx;
        if (listAdapter != null)
            listAdapter.setSelectedIndex(idx);
    }

    @Override
    public IXoneObject getSelectedObject() {
        return selectedIndex < 0 || collection == null ? null : collection.get(selectedIndex);
    }

    @Override
    public String getSelectedProperty() {
        return propName;
    }

    public void refreshItemIfVisible(int position) {
        final LayoutManager manager = getLayoutManager();
        if (manager != null && manager.findViewByPosition(position) != null)
            listAdapter.notifyItemChanged(position);
    }

    public void refreshItemIfVisible(Integer position) {
        if (position != null)
            refreshItemIfVisible(position.intValue());
    }

    @Override
    public void scrollTo2(int position) {
        post(() -> scrollToPosition(position));
    }

    /**
     * The row object: by id for a String key, by index for a number, else by position.
     */
    public IXoneObject getObjectAt(int position, Object key) {
        if (key instanceof String && !TextUtils.isEmpty((String) key))
            return collection.get((String) key);

        if (key instanceof Number)
            return collection.get(((Number) key).intValue());

        return collection.get(position);
    }

    /**
     * Runs the "onselecteditem" callbacks of the property, or the "selecteditem" node of the row
     * object. False when there is neither.
     */
    public boolean onSelectItemEvent(int position, Object key) {
        final List<ScriptSpec> callbacks = dataObject.getEventCallback("onselecteditem", propName);
        if (callbacks != null) {
            runItemCallbacks(position, key, callbacks);
            return true;
        }
        return runItemNode(position, key, "selecteditem");
    }

    /**
     * Runs the "onlongpressitem" callbacks, or the "longpressitem" node of the row object.
     */
    public boolean onLongPressItemEvent(int position, Object key) {
        final List<ScriptSpec> callbacks = dataObject.getEventCallback("onlongpressitem", propName);
        if (callbacks != null) {
            runItemCallbacks(position, key, callbacks);
            return true;
        }
        return runItemNode(position, key, "longpressitem");
    }

    private void runItemCallbacks(int position, Object key, List<ScriptSpec> callbacks) {
        final EventOnContentItemClick event = new EventOnContentItemClick(dataObject.getOwnerApp(), getObjectAt(position, key), propName, position);
        new EventCallbackTask.Builder()
                .setActivity(activity)
                .setDataObject(event.objItem)
                .setHandler(activity.getHandler())
                .setEventHolders(callbacks)
                .setArguments(new Object[]{new EventArg("e", event)})
                .build()
                .runSeriallyAsyncTask();
    }

    private boolean runItemNode(int position, Object key, String nodeName) {
        if (collection.GetNode(nodeName) == null)
            return false;

        final IXoneObject item = getObjectAt(position, key);
        if (item == null)
            return false;

        new ExecuteNodeTask.Builder()
                .activity(activity)
                .target(item)
                .handler(uiHandler)
                .methodName(nodeName)
                .build()
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        return true;
    }

    /**
     * Marks the row as selected; with a "row-selected" property that field is 1 on the selected
     * object and 0 on the others.
     */
    public void selectRowAt(int position, Object key) {
        setSelectedIndex(position);
        final IXoneObject item = getObjectAt(position, key);
        if (item == null)
            return;

        for (int i = 0; i < collection.getPropertyCount(); i++) {
            final String field = collection.PropertyName(i);
            if (!StringUtils.parseBoolean(collection.FieldPropertyValue(field, "row-selected"), false))
                continue;

            for (int j = 0; j < collection.getCount(); j++) {
                final IXoneObject other = collection.get(j);
                if (other != null && other != item)
                    other.put(field, 0L);
            }
            item.put(field, 1L);
            break;
        }
        onLoadComplete();
    }

    // ---- host commands ----

    public void handleError(Exception e) {
        logError(e);
    }

    @Override
    public void logError(Throwable tr) {
        if (activity != null)
            activity.handleError(tr);
        else
            tr.printStackTrace();
    }

    @Override
    public void startIntent(Intent intent) {
        if (activity != null)
            activity.startActivityForResult(intent, 503);
    }

    /**
     * A date and time chosen for the list go to the host screen.
     */
    @Override
    public void invokeMethod(String date, String time, boolean refreshAfter) {
        if (activity != null)
            activity.setDateTime(date, time, refreshAfter);
    }

    @Override
    public void invokeArray(Object[] args, boolean onProgress) {
        if (args != null && args.length > 0)
            invokeNamed(StringUtils.asString(args[0]), args, onProgress);
    }

    /**
     * A collection command runs on the selected row.
     */
    @Override
    public void invokeNamed(String cmd, Object[] args, boolean refreshAfter) {
        final IXoneObject selected = getSelectedObject();
        if (activity != null && selected != null)
            activity.COLCMD(selected, cmd, args, refreshAfter, true);
    }

    // ---- WebViewHost: the views of the rows report to the host of this view ----

    @Override
    public WebView getWebView() {
        return host == null ? null : host.getWebView();
    }

    @Override
    public app.core.ActivityHost2 getXoneActivity() {
        return activity;
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    public List getWebViewVideoPlayers() {
        return host == null ? null : host.getWebViewVideoPlayers();
    }

    @Override
    public int getScreenWidth() {
        return host.getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return host.getScreenHeight();
    }

    @Override
    public void setTouchLocked(boolean locked, boolean repeat) {
        setEnabled(!locked);
    }

    @Override
    public void handleClick(View view) {
        if (host != null)
            host.handleClick(view);
    }

    @Override
    public void openUrl(Context context, View view, String url) {
        host.openUrl(context, view, url);
    }

    @Override
    public void openItem(Context context, View view, IXoneObject xoneObject, String propName, boolean flag, int index) {
        host.openItem(context, view, xoneObject, propName, flag, index);
    }

    @Override
    public void openItemDialog(Context context, View view, IXoneObject xoneObject, String propName, boolean flag, int index) {
        host.openItemDialog(context, view, xoneObject, propName, flag, index);
    }

    @Override
    public void onClick(View view) {
        if (host != null)
            host.onClick(view);
    }

    @Override
    public boolean onLongClick(View view) {
        return host != null && host.onLongClick(view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (host != null)
            host.onFocusChange(view, hasFocus);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (host != null)
            host.onCheckedChanged(buttonView, isChecked);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return host != null && host.onTouch(view, event);
    }

    @NonNull
    @Override
    public String toString() {
        return "Recycler contents view " + propName + " of " + contentsName;
    }
}
