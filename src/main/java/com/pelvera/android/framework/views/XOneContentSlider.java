/*
 * Shows each record of a data object's named content collection as one swipeable page of a
 * ViewPager, built from a layout group of that collection. createView reads the field's properties
 * (sizes, record limit, start selection, auto-slide), builds a PagedCollectionAdapter in
 * initAdapter and starts a ContentLoadTask through loadContent; later Refresh calls either reload
 * the pages or only recolour a selected range. Taps reach selectItem through a GestureDetector,
 * and selectRecord either runs a collection node against the tapped row on a worker thread or, in
 * range-mode, moves rangeStart/rangeEnd and runs the onrangechange action. Script-callable methods
 * move their view work onto the UI thread through TaskExecutors, and the view posts itself as a
 * Runnable to auto-slide pages.
 */
package com.pelvera.android.framework.views;

import app.task2.ExecuteNodeTask;

import app.ui.SliderPageListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import androidx.annotation.Keep;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneDataCommon;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import app.util.ValueConverter;
import app.util.StringUtils;
import app.util.LoginIntentUtils;

import app.adapter.PagedCollectionAdapter;
import app.error.Throwables;
import app.events.EventArg;
import app.image.ViewLayoutHelper;
import app.list.FieldRegistry;
import app.list.ItemLookup;
import app.list.ListItemBuilder;
import app.list.ListItemCache;
import app.macro.MacroUtils;
import app.messaging.MessageDispatcher;
import app.css.CssStyle;
import app.script.ScriptSpec;
import app.task2.ContentLoadTask;
import app.task3.TaskExecutors;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.FlagHolder;
import app.core.ScriptObject;
import app.core.ListPagingView;
import app.core.ListViewHelper;
import app.core.PropertyNamed;
import app.core.SqlError;
import app.core.ListAdder;
import app.core.WebViewHost;
import app.core.XmlNode;

import app.page.PageSource;
import app.layout.ViewLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * Most WebViewHost calls (UI handler, activity, web view, screen size, openItem) are passed on to
 * the host given to createView, so they need createView to have run first. The Runnable side
 * drives auto-slide.
 */
@ScriptAllowed
public final class XOneContentSlider extends ViewPager implements ListPagingView, FlagHolder, IXoneView,
        View.OnClickListener, View.OnLongClickListener, WebViewHost, Runnable {

    /**
     * Every touch reaches this detector through onTouchGesture; only GestureTapListener's
     * confirmed single tap acts on it.
     */
    public final GestureDetector gestureDetector;
    /**
     * Read from the field's "autosave" property and reported through isChanged.
     */
    public boolean autoSave;
    public String cellBackgroundImage;
    /**
     * cellWidth and cellHeight are parsed sizes; a negative value makes createView use -1
     * (MATCH_PARENT) for that side. flags gets 2 when "allow-view" is true, and bit 1 is or-ed in
     * when the view is not disabled; onClick opens a new-object activity only when bit 1 is set.
     */
    public int cellHeight, cellWidth, flags;
    /**
     * externalEnabled starts true; when false, onInterceptTouchEvent takes all touches and
     * createView/Refresh count the view as disabled.
     */
    public boolean collapsed, created, disabled, externalEnabled = true, isListViewRefreshing, recordsEof;
    public boolean hiddenByLayout;
    /**
     * indexOffset is subtracted from a page position to get the collection row in selectRecord and
     * is reset to 0 by createView. parentWidthSpec and parentHeightSpec come from createView's
     * mTextColor and mTextSize arguments; recordsLimit defaults to 20.
     */
    public int heightMeasureSpec, indexOffset, lastIndexObjectView, parentHeightSpec, parentWidthSpec, recordsLimit;
    /**
     * rangeStart and rangeEnd bound an inclusive range of pages, with -1 meaning no range.
     * selectedStartIndex comes from "selected-item-start-index" and is -1 when that is not an
     * integer.
     */
    public int rangeEnd, rangeStart, selectedStartIndex, widthMeasureSpec;
    public IXoneCollection collection;
    public IXoneObject dataObject;
    public PageSource contentLayout;
    public PagedCollectionAdapter adapter;
    /**
     * Filled from the contents node's "macros" attribute split on ';'; null when the field, node
     * or attribute is missing.
     */
    public String[] macros;
    public String contentsName, propName;
    public Handler uiHandler;
    public List listPropData;
    public XoneBaseActivity activity;
    /**
     * Row index of the current selection; values of 0 or below count as no selection in
     * onLoadComplete and setSelectedIndex.
     */
    public int selectedIndex;
    public View selectedView;
    /**
     * Latest content load; loadContent cancels it before starting another, while getMoreRecords
     * replaces it without cancelling.
     */
    public Future pendingTask;
    public WebViewHost host;
    public boolean loadAsync;
    /**
     * Seconds between automatic page changes, multiplied by 1000 for postDelayed; 0 or less turns
     * auto-slide off.
     */
    public long autoSlideDelay;
    public boolean autoSlidePaused;
    /**
     * +1 or -1; run flips it at either end when slideCircular is false.
     */
    public int slideDirection;
    public boolean slideCircular;

    /**
     * The touch listener only feeds the gesture detector and returns false, so ViewPager still
     * receives the same events for swiping.
     */
    public XOneContentSlider(Context context) {
        super(context);

        gestureDetector = new GestureDetector(context, new GestureTapListener());
        setOnTouchListener(this::onTouchGesture);
    }

    /**
     * Returns the name of the content collection stored in the field's "contents" property, or
     * null when either argument is null.
     */
    private String lookupContentsName(final IXoneObject xoneObject, final String propName) {
        if ((null == xoneObject) || (null == propName)) {
            return null;
        } else {
            return xoneObject.FieldPropertyValue(propName, "contents");
        }
    }

    /**
     * Cuts a trailing argument list: "Refresh(1)" gives "Refresh". A value with no '(' or with '('
     * at index 0 is returned unchanged, as are null and empty values.
     */
    public static String stripArguments(final String value) {
        String result = value;

        try {
            if (!TextUtils.isEmpty(value)) {
                final int braceIndex = value.indexOf('(');
                if (braceIndex > 0) {
                    result = value.substring(0, braceIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void refreshItemSafely(int index) {
        try {
            scrollTo2(index);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Matches the prefix case-insensitively, so "executeNode(Save)" gives "Save"; text between the
     * first '(' and the last ')' is kept, so "ExecuteNode(Save(1))" gives "Save(1)". Values
     * without the prefix come back unchanged, and a null value throws NullPointerException at
     * toLowerCase.
     */
    public static String extractExecuteNodeArgument(String value) {
        if (!value.toLowerCase(Locale.US).startsWith("executenode")) {
            return value;
        }

        final int braceIndex = value.indexOf('(');
        final int lastBraceIndex = value.lastIndexOf(')');

        if ((braceIndex == -1) || (lastBraceIndex == -1)) {
            throw new IllegalArgumentException("ExecuteNode(): Illegal argument" + value);
        }

        return value.substring(braceIndex + 1, lastBraceIndex);
    }

    @SneakyThrows
    private void loadContent(final String changedFields) {
        MacroUtils.applyMacros(dataObject,
                dataObject.Contents(contentsName),
                macros);

        setRowSelected(0, false);

        if (null != pendingTask) {
            boolean canceled = pendingTask.cancel(true);
            if (canceled) {
                Thread.sleep(500);
            }
        }

        // This first-load call passes true/false for the two boolean flags plus the changed field
        // names; getMoreRecords passes the opposite pair and no field names.
        final ContentLoadTask contentLoadTask = new ContentLoadTask(
                this,
                dataObject.Contents(contentsName),
                contentLayout,
                adapter,
                true,
                changedFields,
                recordsLimit,
                false);

        // "load-async" picks between startAsync and the serial runner; both results become the new
        // pendingTask.
        if (loadAsync) {
            pendingTask = contentLoadTask.startAsync();
        } else {
            pendingTask = contentLoadTask.runSeriallyAsyncTask();
        }
    }

    /**
     * Throws ClassCastException when the context is not an XoneBaseActivity.
     */
    private XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getContext();
    }

    /**
     * Needs collection set first, which createView does before initAdapter. Takes layout group 4,
     * then the child page of its first visible field; if that child's table page has content the
     * table page is used, otherwise the child itself. Throws NullPointerException when the
     * collection has no view layout and IllegalArgumentException when the group has no visible
     * fields.
     */
    private PageSource getContentCollectionDataLayout() {
        final ViewLayout data = collection.getViewLayout();
        if (null == data) {
            throw new NullPointerException("View layout data not found for collection " + collection.getName());
        }

        final PageSource layout = data.getGroup(4).getLayout();
        final List<String> fields = layout.getVisibleFields();
        if (fields.isEmpty()) {
            throw new IllegalArgumentException("Error, content " + propName + " does not have visible properties");
        } else {
            final PageSource result = layout.getChild(fields.get(0));
            final PageSource tablePage = ViewLayout.getTablePage(result);
            if (!tablePage.hasContent()) {
                return result;
            } else {
                return tablePage;
            }
        }
    }

    /**
     * Static entry that goes through autoSelectItem, which logs any exception instead of throwing
     * it.
     */
    public static void selectItemSafely(XOneContentSlider slider, int index) {
        slider.autoSelectItem(index);
    }

    /**
     * Any exception while looking up the collection becomes null; onClick turns that null into a
     * NullPointerException naming the collection.
     */
    private static IXoneCollection findContents(final IXoneObject dataObject, final String contentName) {
        try {
            return dataObject.Contents(contentName);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Finds the contents node by the name held in the field's "contents" property within the
     * parent's owner collection.
     */
    private String[] getMacros(final IXoneObject parentObject, final String propName) {
        if ((null == parentObject) || (null == propName)) {
            return null;
        } else {
            final String member = parentObject.FieldPropertyValue(propName, "contents");
            final XmlNode contentNode =
                    parentObject.getOwnerCollection().GetNode("contents", "name", member);
            if (null == contentNode) {
                return null;
            } else {
                final String itemProperty = contentNode.getAttribute("macros");
                if (TextUtils.isEmpty(itemProperty)) {
                    return null;
                }
                return itemProperty.split(";");
            }
        }
    }

    /**
     * The event text is reduced to a bare node name, e.g. "ExecuteNode(Save(1))" gives "Save". A
     * thread is started only when that node exists as an item property of the contents collection,
     * and it runs against contentObject, the clicked row, not the parent dataObject.
     */
    public static void executeNode(final WebViewHost host,
                                   final IXoneObject dataObject, final String contentsName,
                                   final IXoneObject contentObject, final String eventName) {
        String nodeArgument = stripArguments(extractExecuteNodeArgument(eventName));

        if (!TextUtils.isEmpty(nodeArgument)) {
            final XmlNode itemProperty =
                    ItemLookup.getItemProperty(dataObject, contentsName, nodeArgument);

            if (null != itemProperty) {
                app.editview2.ExecuteNodeTask.startThread(host.getXoneActivity(),
                        contentObject,
                        host.getUiHandler(),
                        nodeArgument,
                        0,
                        false,
                        null,
                        null)
                        .start();
            }
        }
    }

    /**
     * leftIndex must be at least 9, which "fireevent" (nine letters) meets for "FireEvent(x)",
     * where '(' sits at index 9 and the node is "x". "FireEvent()" yields an empty node and does
     * nothing. Unlike executeNode, this runs the node against the parent dataObject on
     * AsyncTask.SERIAL_EXECUTOR, so successive fired events run one after another.
     */
    public static void fireEvent(WebViewHost callback, IXoneObject dataObject, String eventName) {
        final int leftIndex = eventName.indexOf("(");
        final int rightIndex = eventName.lastIndexOf(")");
        if (((leftIndex >= 9) && (leftIndex < rightIndex))) {
            final String node = eventName.substring(leftIndex + 1, rightIndex);

            if (!TextUtils.isEmpty(node)) {
                new ExecuteNodeTask.Builder()
                        .activity(callback.getXoneActivity())
                        .target(dataObject)
                        .handler(callback.getUiHandler())
                        .methodName(node)
                        .build()
                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    @Override
    public int getLastIndexObjectView() {
        return lastIndexObjectView;
    }

    @Override
    public void setLastIndexObjectView(int i) {
        lastIndexObjectView = i;
    }

    /**
     * instantiateItem hands back the page view for the index, whose tag then identifies the row.
     * Uses the "auto-selecteditem" node and leaves selectedIndex unchanged; every exception is
     * logged.
     */
    public final void autoSelectItem(int index) {
        try {
            final PagerAdapter pagerAdapter = getAdapter();
            if (pagerAdapter instanceof PagedCollectionAdapter) {
                final View pageView = (View) ((PagedCollectionAdapter) pagerAdapter).instantiateItem(this, index);
                selectRecord(index, pageView.getTag(), "auto-selecteditem", false);
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Returning false leaves the event unconsumed, so ViewPager paging keeps working while taps
     * are detected.
     */
    public final boolean onTouchGesture(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * Puts the adapter and the pager back on selectedIndex, then notifyDataSetChanged makes the
     * pages rebind.
     */
    public void reselectItem() {
        adapter.setCurrentPosition(selectedIndex);
        setCurrentItem(selectedIndex);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void openUrl(Context context, View view, String propName) {
    }

    /**
     * Selects with the "selecteditem" node and updates selectedIndex; the pages refresh only when
     * selectRecord succeeds. Throws NullPointerException if the adapter is not built yet;
     * GestureTapListener catches and logs it.
     */
    public void selectItem(int index) {
        final View selectedView = (View) adapter.instantiateItem(this, index);
        final Object tag = selectedView.getTag();

        if (selectRecord(index, tag, "selecteditem", true)) {
            onLoadComplete();
        }
    }

    /**
     * scrollTo2 itself posts to the UI thread when called from elsewhere.
     */
    public final void selectItemAsync(int index) {
        scrollTo2(index);
    }

    /**
     * Script call taking exactly one XoneDataObject. It returns null when no adapter exists,
     * before the argument is even checked for null.
     */
    @ScriptAllowed
    @Keep
    public View addItem(Object... args) throws InterruptedException {
        final String methodName = "AddItem";
        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgumentCount(methodName, args, 1);

        final Object itemId = args[0];

        if (null == adapter) {
            return null;
        }

        if (null == itemId) {
            throw new NullPointerException(methodName + "(): Argument cannot be null");
        }

        if (itemId instanceof XoneDataObject) {
            final XoneDataObject dataObject = (XoneDataObject) itemId;
            // The content collection must be an XoneDataCollection, or the cast throws
            // ClassCastException.
            final XoneDataCollection dataCollection = (XoneDataCollection) this.dataObject.Contents(getContentsName());

            // The object joins the collection before its page is built, so the collection and the
            // pages keep the same order.
            dataCollection.AddItem(dataObject);

            final FieldRegistry registry = new FieldRegistry(dataCollection,
                    contentLayout,
                    2,
                    false);
            final ListItemCache cache = new ListItemCache(registry.getContainerMap(),
                    registry.getFieldMap(),
                    dataObject,
                    contentLayout,
                    null);

            // The append runs on the UI thread and its position comes back here. The caller then
            // sleeps in 100 ms steps until the slider has laid out its pages; a page beyond the
            // offscreen page limit has no view and gives null.
            final int index = (Integer) TaskExecutors.callAndWait(() -> indexOfItem(cache));
            View itemView = getChildAt(index);
            while (isLayoutRequested()) {
                Thread.sleep(100);
                itemView = getChildAt(index);
            }
            return itemView;
        } else {
            throw new IllegalArgumentException(methodName + "(): Invalid argument of type " + itemId.getClass().getSimpleName());
        }
    }

    /**
     * Called through TaskExecutors.callAndWait so the adapter changes on the UI thread; returns
     * the position given to the appended item.
     */
    public final Integer indexOfItem(ListItemCache cache) {
        return ListAdder.appendItem(adapter, cache);
    }

    /**
     * Same as addItem except that the object is not added to the slider's content collection; only
     * a page is appended, and fields are resolved from the object's own owner collection.
     */
    @ScriptAllowed
    @Keep
    public View addToDataset(Object... args) throws InterruptedException {
        final String methodName = "AddToDataset";
        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgumentCount(methodName, args, 1);

        final Object itemId = args[0];

        if (null == adapter) {
            return null;
        }

        if (null == itemId) {
            throw new NullPointerException(methodName + "(): Argument cannot be null");
        }

        if (itemId instanceof XoneDataObject) {
            final XoneDataObject dataObject = (XoneDataObject) itemId;
            final XoneDataCollection dataCollection = dataObject.getOwnerCollection();

            final FieldRegistry registry = new FieldRegistry(dataCollection,
                    contentLayout,
                    2,
                    false);
            final ListItemCache cache = new ListItemCache(registry.getContainerMap(),
                    registry.getFieldMap(),
                    dataObject,
                    contentLayout,
                    null);

            // Waits for layout the same way addItem does, so the returned view can be null for a
            // page that has no view.
            final int index = (Integer) TaskExecutors.callAndWait(() -> indexOfDatasetItem(cache));
            View itemView = getChildAt(index);
            while (isLayoutRequested()) {
                Thread.sleep(100);
                itemView = getChildAt(index);
            }
            return itemView;
        } else {
            throw new IllegalArgumentException(methodName + "(): Invalid argument of type " + itemId.getClass().getSimpleName());
        }
    }

    public final Integer indexOfDatasetItem(ListItemCache cache) {
        return ListAdder.appendItem(adapter, cache);
    }

    /**
     * Returns true only when the app's error description holds a control marker and the activity
     * was closed or the login flow was started; otherwise it posts an error message and returns
     * false. With no current app it returns false at once. "##EXIT##"/"##END##" close with the
     * activity's own close code, "##EXITAPP##" sets keep-alive before closing, and
     * "##LOGIN_START##" sends a collection login result. Markers are tested in that order, so the
     * first match wins.
     */
    public final boolean handleError(IXoneCollection dataCollection, Exception collectionException) {
        final AppContext app = xoneApp.getInstance();
        final IXoneApp currentApp = xoneApp.getCurrentApp();
        boolean handled = false;
        if (null == currentApp) {
            return handled;
        }

        final SqlError error = currentApp.getError();
        if (null == error) {
            MessageDispatcher.postErrorMessage(uiHandler, "", collectionException, app.getXoneApp());
        } else {
            final String errorDescription = error.getDescription();
            if (StringUtils.isNullOrEmpty(errorDescription)) {
                MessageDispatcher.postErrorMessage(uiHandler, "", collectionException, app.getXoneApp());
            } else {
                if (errorDescription.contains("##EXIT##") || errorDescription.contains("##END##")) {
                    activity.closeWithCode(activity.getCloseCode());
                    handled = true;
                } else {
                    if (errorDescription.contains("##EXITAPP##")) {
                        app.setKeepAlive(true);
                        activity.closeWithCode(14);
                        handled = true;
                    } else {
                        if (errorDescription.contains("##LOGIN_START##")) {
                            LoginIntentUtils.sendCollectionLoginResult(dataCollection,
                                    errorDescription,
                                    activity);
                            handled = true;
                        } else {
                            // A description without markers is posted with a null exception,
                            // leaving the message to come from the app's error.
                            MessageDispatcher.postErrorMessage(uiHandler, "", null, app.getXoneApp());
                        }
                    }
                }
                // The error is cleared after any non-empty description so the next check does not
                // see it again; an empty description leaves it set.
                final SqlError errorObject = currentApp.getError();
                if (null != errorObject) {
                    errorObject.Clear();
                }
            }
        }

        return handled;
    }

    /**
     * UI-thread target for getView when called from another thread.
     */
    public final View getChildViewAt(int position) {
        return getChildAt(position);
    }

    /**
     * Passed on to host, which createView sets; calling before then throws NullPointerException.
     */
    @Override
    public Handler getUiHandler() {
        return host.getUiHandler();
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getContentsName() {
        return contentsName;
    }

    public <T extends Activity> T getParentActivity() {
        return (T) getBaseActivity();
    }

    public View getSelectedView() {
        return selectedView;
    }

    @Override
    public ActivityHost2 getXoneActivity() {
        return host.getXoneActivity();
    }

    @Override
    public boolean isCreated() {
        return created;
    }

    /**
     * Reports the "autosave" setting rather than tracking edits.
     */
    @Override
    public boolean isChanged() {
        return autoSave;
    }

    @Override
    public String getCellBackgroundImage() {
        return cellBackgroundImage;
    }

    @Override
    public PropertyNamed getCssItem() {
        return null;
    }

    @Override
    public String getFilter() {
        return "";
    }

    @Override
    public int getScreenWidth() {
        return host.getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return host.getScreenHeight();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public boolean getRecordsEof() {
        return recordsEof;
    }

    @Override
    public void setRecordsEof(boolean eof) {
        recordsEof = eof;
    }

    /**
     * Fetches the next batch of at most recordsLimit records into the same adapter; failures are
     * logged, not thrown.
     */
    @Override
    public void getMoreRecords() {
        try {
            pendingTask = new ContentLoadTask(this,
                    dataObject.Contents(contentsName),
                    contentLayout,
                    adapter,
                    false,
                    null,
                    recordsLimit,
                    true).startAsync();
        } catch (Exception e) {
            logError(e);
        }
    }

    @Override
    public void handleClick(View view) {
    }

    @Override
    public List<CssStyle> getListPropData() {
        return listPropData;
    }

    @Override
    public String getPropName() {
        return propName;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return isListViewRefreshing;
    }

    @Override
    public void setIsListViewRefreshing(boolean refreshing) {
        isListViewRefreshing = refreshing;
    }

    @Override
    public View getFooterView() {
        return ListViewHelper.getFooterView(this);
    }

    @Override
    public WebView getWebView() {
        return host.getWebView();
    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public void setTouchLocked(boolean enabled, boolean invalidate) {
    }

    /**
     * Sends errors to the activity when the context is an ActivityHost2, otherwise prints the
     * stack trace.
     */
    @Override
    public void logError(Throwable e) {
        final Context context = getContext();
        if (context instanceof ActivityHost2) {
            ((ActivityHost2) context).handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Before creation it forwards to createView with shifted arguments: topVisible becomes
     * allowListIndic, scrollX and scrollY become the stretch and start values, webWidth and
     * captureHeight become the parent specs, and loadAttempts and scrollAttempts become the parent
     * width and height. Once created, it shows or hides the view and then either reloads content
     * or only recolours a range.
     */
    @Override
    public void Refresh(Context context, AppContext appData, WebViewHost callback, IXoneObject parentObject,
                        PageSource pageData, Boolean topVisible, PropertyNamed cssData, int scrollX, int scrollY,
                        int webWidth, int captureHeight, int screenWidth, List visibilityList, int loadAttempts,
                        int scrollAttempts) {
        if (!created) {
            createView(context, appData, callback, parentObject, pageData, false, false, false,
                    topVisible, cssData, scrollX, scrollY, webWidth, captureHeight, screenWidth,
                    visibilityList, loadAttempts, scrollAttempts);
        } else {
            hiddenByLayout = pageData.isHidden();

            if (hiddenByLayout) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);

                final String propertyName = pageData.getDescriptor().getName();
                this.dataObject = parentObject;
                final IXoneDataCommon dataCollection = parentObject.Contents(contentsName);

                // When "##REFRESHVISIBILITY##" is true only visibility is updated and the content
                // is not reloaded.
                if (StringUtils.toBoolean(StringUtils.asString(dataCollection.getVariables("##REFRESHVISIBILITY##")), false)) {
                    return;
                }

                final boolean refreshRange;
                // "##REFRESHRANGE##" is reset to false once read, so only this refresh takes the
                // range path; missing index variables give -1.
                if (null != dataCollection.getVariables("##REFRESHRANGE##")) {
                    refreshRange = StringUtils.toBoolean(StringUtils.asString(dataCollection.getVariables("##REFRESHRANGE##")), false);

                    dataCollection.setVariables("##REFRESHRANGE##", false);
                    rangeStart = ValueConverter.toIntOr(dataCollection.getVariables("##STARTINDEX##"), -1);
                    rangeEnd = ValueConverter.toIntOr(dataCollection.getVariables("##ENDINDEX##"), -1);
                } else {
                    refreshRange = false;
                }

                // The collection's "refreshindex" variable is passed to loadContent as the changed
                // field names.
                final String fieldProperty = StringUtils.asString(dataCollection.getVariables("refreshindex"));

                // A String value goes through Integer.parseInt, so non-numeric text throws
                // NumberFormatException; other types go through ValueConverter.
                Object selRec = dataCollection.getVariables("selecteditem");
                if (null != selRec) {
                    if (selRec instanceof String) {
                        selectedIndex = Integer.parseInt((String) selRec);
                    } else
                        selectedIndex = ValueConverter.toInt(selRec);

                    adapter.setCurrentPosition(selectedIndex);
                }

                // Disabled if topVisible is true, else if external input is off, else if the
                // property is locked. A null topVisible throws NullPointerException when unboxed.
                Boolean disableProperty = topVisible;

                if (!disableProperty) {
                    disableProperty = !externalEnabled;
                }

                if (!disableProperty) {
                    disableProperty = ViewLayoutHelper.isPropertyLocked(parentObject,
                            pageData,
                            propertyName);
                }

                disabled = disableProperty;

                // The range path marks pages inside rangeStart..rangeEnd with one title value and
                // all others with another, moves to rangeStart if set, and notifies the adapter
                // without loading data.
                if (!refreshRange) {
                    loadContent(fieldProperty);
                } else {
                    int length = adapter.getCount();
                    for (int i = 0; i < length; i++) {
                        if ((i >= rangeStart) && (i <= rangeEnd)) {
                            adapter.getItem(i).setTitle("#04B404");
                        } else {
                            adapter.getItem(i).setTitle("#585858");
                        }
                    }
                    if (rangeStart >= 0)
                        setCurrentItem(rangeStart);

                    onLoadComplete();
                }
            }
        }
    }

    /**
     * Both arguments are ignored; it only refreshes the pages.
     */
    @Override
    public void setRowSelected(int selectedIndex, boolean forceSelection) {
        onLoadComplete();
    }

    @Override
    public void openItem(Context context, View view, IXoneObject parentObject,
                         String propertyName, boolean readOnly, int recordNumber) {
        host.openItem(context, view, parentObject, propertyName, readOnly, recordNumber);
    }

    @Override
    public void openItemDialog(Context context, View view, IXoneObject parentObject, String propertyName, boolean readOnly, int padding) {
        host.openItemDialog(context, view, parentObject, propertyName, readOnly, padding);
    }

    @Override
    public void setSelectedView(View view) {
        setItemSelected(view, true);
    }

    /**
     * Records the view and tells the activity that this slider and its propName hold the current
     * selection; updateFocus first updates the last focused view.
     */
    @Override
    public void setItemSelected(View view, boolean updateFocus) {
        selectedView = view;
        final XoneBaseActivity activity = getBaseActivity();
        if (updateFocus) {
            activity.updateLastFocusedView2();
        }
        activity.setSelectedView(this);
        activity.setSelectedPropName(propName);
    }

    /**
     * Called off the main thread, it posts refreshItemSafely, which calls back here on the main
     * thread and logs failures. On the main thread it never calls setCurrentItem: it reloads the
     * item's cache from its row and rebinds the matching page. Exceptions here are rethrown
     * unchecked through Throwables.propagate.
     */
    @Override
    public void scrollTo2(int index) {
        if (!Utils.isMainThread()) {
            post(() -> refreshItemSafely(index));
            return;
        }

        if (adapter.isValidPosition(index)) {
            final ScriptObject item = adapter.getItem(index);
            if (item instanceof ListItemCache) {
                final ListItemCache cache = (ListItemCache) item;
                try {
                    final Object rowId = cache.getObjectKey();
                    final IXoneObject rowObject;
                    // Long is tested before Number so Long keys use the long lookup; Integer and
                    // other numbers are truncated to int, and any other key type throws.
                    if (rowId instanceof CharSequence) {
                        final String id = rowId.toString();
                        if (TextUtils.isEmpty(id)) {
                            throw new NullPointerException("refreshItem(): Error, cannot get object id");
                        }
                        rowObject = getDataObject().Contents(getContentsName()).get(id);
                    } else if (rowId instanceof Long) {
                        final long longId = (Long) rowId;
                        rowObject = getDataObject().Contents(getContentsName()).get(longId);
                    } else {
                        if (!(rowId instanceof Number)) {
                            throw new NullPointerException("refreshItem(): Error, cannot get object");
                        }
                        final int intId = ((Number) rowId).intValue();
                        rowObject = getDataObject().Contents(getContentsName()).get(intId);
                    }
                    cache.refresh(rowObject);
                    // Pages are found by the item id, or by the index when there is none
                    final View pageView = Utils.findChildByTag(this,
                            TextUtils.isEmpty(item.getHint()) ? Integer.valueOf(item.getIndex()) : item.getHint());
                    if (pageView instanceof ContentFramePage) {
                        adapter.rebindView(index, pageView);
                        return;
                    }
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            }
        }
    }

    /**
     * Returns false when the contents collection has no node named refreshIndex, the collection is
     * missing, or no row is found. A null or empty String tag selects row position - indexOffset
     * (position 3, offset 0 gives row 3), an Integer tag selects that row, other CharSequences
     * select by id, and any other tag type finds nothing.
     */
    public boolean selectRecord(int position, Object itemTag, String refreshIndex, boolean updateSelectedIndex) {
        final XmlNode userProperty = ItemLookup.getItemProperty(dataObject, contentsName, refreshIndex);

        if (null == userProperty) {
            return false;
        }
        final IXoneCollection dataCollection = dataObject.Contents(contentsName);
        if (null == dataCollection) {
            return false;
        }
        final IXoneObject dataRow = (null == itemTag) || ((itemTag instanceof String) && TextUtils.isEmpty((String) itemTag)) ?
                dataCollection.get(position - indexOffset) : ((itemTag instanceof Integer) ?
                dataCollection.get(((Integer) itemTag).intValue()) : (itemTag instanceof CharSequence) ?
                dataCollection.get(itemTag.toString()) : null);
        if (null == dataRow) {
            return false;
        }

        // autoSelectItem passes false here, so in range-mode it applies the previous selectedIndex
        // rather than the tapped position.
        if (updateSelectedIndex) {
            selectedIndex = position - indexOffset;
            adapter.setCurrentPosition(selectedIndex);
        }

        final Set<String> refreshProperties =
                Utils.parseRefreshSet(userProperty.getAttribute("refresh-owner"), false);

        // In "range-mode" the range is updated and stored in the collection variables before the
        // worker thread reads them; otherwise the refreshIndex node runs on the row in a new
        // thread with the "refresh-owner" set.
        if (StringUtils.toBoolean(dataCollection.CollPropertyValue("range-mode"), false)) {
            updateRangeColors(selectedIndex);

            dataCollection.setVariables("##STARTINDEX##", rangeStart);
            dataCollection.setVariables("##ENDINDEX##", rangeEnd);
            new Thread(() -> runRangeChange(dataCollection)).start();
        } else {
            app.editview2.ExecuteNodeTask.startThread(activity,
                    dataRow,
                    uiHandler,
                    refreshIndex,
                    0,
                    false,
                    null,
                    refreshProperties)
                    .start();
        }

        if (null != refreshProperties) {
            if (!refreshProperties.isEmpty()) {
                try {
                    final String refreshIndexProperty = refreshProperties.iterator().next();
                    Integer.parseInt(refreshIndexProperty);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return true;
    }

    /**
     * The three invoke methods are synchronized on the slider, so they never overlap. Each
     * forwards to the selected view when it is a ListPagingView, refreshes the pages after
     * success, and posts any error.
     */
    @Override
    public synchronized void invokeMethod(String methodPrototype, String parameters, boolean externalCall) {
        final View selectedViewHolder = selectedView;
        if (selectedViewHolder instanceof ListPagingView) {
            try {
                ((ListPagingView) selectedViewHolder).invokeMethod(methodPrototype,
                        parameters,
                        externalCall);
                onLoadComplete();
            } catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }
        }
    }

    @Override
    public synchronized void invokeArray(Object[] argument, boolean externalCall) {
        final View selectedViewHolder = selectedView;
        if (selectedViewHolder instanceof ListPagingView) {
            try {
                ((ListPagingView) selectedViewHolder).invokeArray(argument, externalCall);
                onLoadComplete();
            } catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }

        }
    }

    @Override
    public synchronized void invokeNamed(String methodPrototype, Object[] parametersArray, boolean externalCall) {
        final View selectedViewHolder = selectedView;
        if (selectedViewHolder instanceof ListPagingView) {
            try {
                ((ListPagingView) selectedViewHolder).invokeNamed(methodPrototype,
                        parametersArray,
                        externalCall);
                onLoadComplete();
            } catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }
        }
    }

    /**
     * Moves the range in response to a tap, then retitles all pages. From no range, tapping 2
     * gives 2..2; tapping 5 gives 2..5; tapping 2 again gives 3..5; tapping below the start, e.g.
     * 1, gives 1..5. Tapping the start when it equals the end clears both to -1, which leaves no
     * page inside the range. Does nothing while the adapter is empty.
     */
    public final void updateRangeColors(int currentItem) {
        int length = adapter.getCount();

        if (length > 0) {
            if ((currentItem >= rangeStart) && (rangeStart >= 0)) {
                if (currentItem == rangeStart) {
                    if (currentItem < rangeEnd)
                        rangeStart = currentItem + 1;
                    else {
                        rangeStart = -1;
                        rangeEnd = -1;
                    }
                } else
                    rangeEnd = currentItem;
            } else {
                rangeStart = currentItem;

                if (rangeEnd < rangeStart)
                    rangeEnd = rangeStart;
            }

            for (int i = 0; i < length; i++) {
                if ((i >= rangeStart) && (i <= rangeEnd)) {
                    adapter.getItem(i).setTitle("#04B404");
                } else {
                    adapter.getItem(i).setTitle("#585858");
                }
            }
        }
    }

    /**
     * Entry point for the worker thread that selectRecord starts in range-mode.
     */
    public final void runRangeChange(IXoneCollection dataCollection) {
        processRangeChange(dataCollection);
    }

    /**
     * Runs on a worker thread. It waits in 50 ms steps until no other script is executing, then
     * runs the collection's "onrangechange" action. A value the action leaves on the app's value
     * stack is opened as an object and ends the method with no refresh. The node's "refresh"
     * attribute (default true), an error numbered -666, or an error that handleError handled each
     * stop the refresh step.
     */
    public final void processRangeChange(IXoneCollection dataCollection) {
        boolean scriptError = false;
        boolean showRefresh = true;
        final IXoneApp app = xoneApp.getCurrentApp();

        if (null == app) {
            return;
        }

        final XmlNode nxEventData = dataCollection.GetNode("onrangechange");
        if (null != nxEventData) {
            showRefresh = StringUtils.toBoolean(nxEventData.getAttribute("refresh"), true);
        }

        try {
            while (app.IsScriptExecute()) {
                Thread.sleep(50);
            }

            dataCollection.ExecuteCollAction("onrangechange", null);

            // The cast assumes any popped value is an IXoneObject; a value of another type throws
            // ClassCastException, which the catch below hands to handleError.
            final IXoneObject result = (IXoneObject) dataCollection.getOwnerApp().PopValue();

            if (null != result) {
                activity.openObject(result);
                return;
            }

            if (null != dataCollection.getOwnerApp().getError()) {
                scriptError = handleError(dataCollection, null);
            }
        } catch (Exception e) {
            if (null != app.getError()) {
                SqlError error = app.getError();

                if (null != error) {
                    if (error.getNumber() == -666) {
                        showRefresh = false;
                    }
                }
            }

            scriptError = handleError(dataCollection, e);
        }

        if (!scriptError && showRefresh) {
            // The literal is never empty, so only the node's presence matters here.
            if (!TextUtils.isEmpty("onrangechange") && (null != nxEventData)) {
                final Set<String> refreshProperties =
                        Utils.parseRefreshSet(nxEventData.getAttribute("refresh-prop"), false);

                // Fields are refreshed only when the first "refresh-prop" entry does not parse as
                // an integer; an integer first entry skips refreshFields.
                if ((null != refreshProperties) && !refreshProperties.isEmpty()) {
                    try {
                        final String refreshIndexProperty = refreshProperties.iterator().next();
                        Integer.parseInt(refreshIndexProperty);
                    } catch (NumberFormatException ignored) {
                        activity.refreshFields(true, refreshProperties);
                    }
                }
            }

            // Message code 2008 with arg2 3 is sent to the UI handler, which decides how to react.
            final Message message = uiHandler.obtainMessage(2008);
            message.what = 2008;
            message.arg2 = 3;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Forwards to the selected view when it is a ListPagingView; errors are posted and null is
     * returned.
     */
    @Override
    public String getSelectedProperty() {
        final View selectedViewHolder = selectedView;
        String result = null;
        if (selectedViewHolder instanceof ListPagingView) {
            try {
                result = ((ListPagingView) selectedViewHolder).getSelectedProperty();
            } catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }
        }
        return result;
    }

    /**
     * Unlike getSelectedProperty, exceptions from the selected view are not caught here.
     */
    @Override
    public IXoneObject getSelectedObject() {
        final View selectedViewHolder = selectedView;
        IXoneObject result = null;
        if (selectedViewHolder instanceof ListPagingView) {
            result = ((ListPagingView) selectedViewHolder).getSelectedObject();
        }
        return result;
    }

    /**
     * Forwarded only when the intent carries a non-empty "ID" extra and the selected view is a
     * ListPagingView.
     */
    @Override
    public void startIntent(Intent dataIntent) {
        final String intentId = dataIntent.getStringExtra("ID");
        if (!TextUtils.isEmpty(intentId)) {
            final View selectedViewHolder = selectedView;
            if (selectedViewHolder instanceof ListPagingView) {
                try {
                    ((ListPagingView) selectedViewHolder).startIntent(dataIntent);
                    onLoadComplete();
                } catch (Exception e) {
                    MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
                }
            }
        }
    }

    /**
     * After notifying the adapter, it jumps to the last page when fewer pages exist than
     * selectedStartIndex and nothing is selected: with a start index of 10, 4 pages and
     * selectedIndex -1 it shows page 3. A start index of -1 never triggers this, because the count
     * is never negative.
     */
    @Override
    public void onLoadComplete() {
        adapter.notifyDataSetChanged();
        int selectedItem = adapter.getCount();
        if ((selectedItem < selectedStartIndex) && (selectedIndex <= 0)) {
            setCurrentItem(selectedItem - 1);
        }
    }

    /**
     * Scales the field's "page-margin" against parentWidthSpec; on any failure the trace is
     * printed and the margin stays as it was.
     */
    public final void applyPageMargin(AppContext appContext, String propertyName, int prefix) {
        try {
            final int margin =
                    Utils.parseSizeScaled(getContext(),
                            dataObject.FieldPropertyValue(propertyName, "page-margin"),
                            appContext.getVersionCode(),
                            prefix, parentWidthSpec);
            setPageMargin(margin);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setExternalEnabled(boolean externalEnabled) {
        this.externalEnabled = externalEnabled;
    }

    public void toggleCollapsed() {
        collapsed = !collapsed;
        if (collapsed) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Expects collection, dataObject and propName to be set, which createView does first. It drops
     * existing page views, keeps up to 10 pages on each side alive (so addItem and getView can
     * reach them by child index), and resolves contentLayout. "cell-spacing" is scaled and then
     * taken as a percentage of widthMeasureSpec to get the page padding. A selectedIndex of -1
     * opens on page 0.
     */
    public final void initAdapter() {
        final xoneApp application = xoneApp.getInstance();
        final Context context = getContext();
        final int versionCode = application.getVersionCode();

        removeAllViews();

        setBackgroundColor(Color.TRANSPARENT);
        setOffscreenPageLimit(10);
        setSoundEffectsEnabled(false);
        setId(ViewIds.SLIDER_VIEW_ID);
        contentLayout = getContentCollectionDataLayout();

        final int cellSpacing =
                Utils.scaleValue(ValueConverter.toIntOr(collection.CollPropertyValue("cell-spacing"), 0),
                        versionCode,
                        parentWidthSpec);
        final int padding =
                Utils.scaleByPercent(cellSpacing, widthMeasureSpec);

        final boolean editInRow = StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "edit-inrow"), false);
        this.adapter = new PagedCollectionAdapter(context,
                application,
                collection,
                contentLayout,
                this,
                editInRow,
                selectedIndex,
                cellWidth,
                cellHeight,
                parentWidthSpec,
                parentHeightSpec,
                widthMeasureSpec,
                heightMeasureSpec,
                padding,
                true);
        setAdapter(adapter);
        setCurrentItem(Math.max(this.selectedIndex, 0));

        adapter.notifyDataSetChanged();
    }

    /**
     * Hidden pages only become GONE and created stays unchanged, so later Refresh calls come back
     * here. Otherwise state is reset and read from the field's properties, and then the steps run
     * in a set order: the page listener, initAdapter (adapter and contentLayout), page margin,
     * loadContent (which needs both), enabling, and auto-slide. created becomes true only at the
     * end, so a failure on the way means the next Refresh tries again.
     */
    @Override
    public void createView(Context context, AppContext appData, WebViewHost callback,
                           IXoneObject parentObject, PageSource pageData, Boolean topVisible,
                           Boolean captureBackScreen, Boolean takeSnapshot, Boolean allowListIndic,
                           PropertyNamed cssData, int mStretchType, int mStartPosition,
                           int mTextColor, int mTextSize, int mTextAlign, List cachedViews,
                           int parentWidth, int parentHeight) {
        hiddenByLayout = pageData.isHidden();
        if(hiddenByLayout){
            setVisibility(GONE);
        }
        else{
            setVisibility(VISIBLE);
            created = false;
            lastIndexObjectView = 0;
            rangeStart = -1;
            rangeEnd = -1;
            autoSlidePaused = true;
            indexOffset = 0;
            collapsed = false;
            uiHandler = callback.getUiHandler();
            activity = (XoneBaseActivity) callback.getXoneActivity();
            propName = pageData.getDescriptor().getName();
            dataObject = parentObject;
            host = callback;
            // mTextColor and mTextSize are used as the parent width and height specs, and
            // parentWidth and parentHeight become the measure specs.
            parentWidthSpec = mTextColor;
            parentHeightSpec = mTextSize;

            contentsName = lookupContentsName(parentObject, propName);
            macros = getMacros(parentObject, propName);
            widthMeasureSpec = parentWidth;
            heightMeasureSpec = parentHeight;

            callback.handleClick(this);

            // Same order of checks as in Refresh; a null allowListIndic throws
            // NullPointerException when unboxed.
            Boolean topLevelVisible = allowListIndic;
            if (!topLevelVisible) {
                topLevelVisible = !externalEnabled;
            }

            if (!topLevelVisible) {
                topLevelVisible = ViewLayoutHelper.isPropertyLocked(parentObject, pageData, propName);
            }
            this.disabled = topLevelVisible;

            final boolean viewAllowed = StringUtils.toBoolean(parentObject.FieldPropertyValue(propName, "allow-view"), false);
            // For example, "allow-view" true on an enabled view gives flags 3; a disabled view
            // keeps bit 1 clear, so onClick will not open a new object.
            flags = 0;

            if (viewAllowed) {
                flags = 2;
            }

            if (!topLevelVisible) {
                flags |= 1;
            }

            if (null == listPropData) {
                listPropData = new ArrayList<>();
            } else {
                listPropData.clear();
            }
            collection = dataObject.Contents(contentsName);
            recordsLimit = Utils.decodeInt(collection.CollPropertyValue("records-limit"), 20);

            // Any non-integer value, including null, leaves the start index at -1.
            try {
                selectedStartIndex =
                        Integer.parseInt(collection.CollPropertyValue("selected-item-start-index"));
            } catch (NumberFormatException ignored) {
                selectedStartIndex = -1;
            }

            ViewLayoutHelper.applyMargins(this, parentObject, this.propName,
                    mStretchType,
                    mStartPosition,
                    mTextColor,
                    mTextSize,
                    parentWidth,
                    parentHeight);
            setTag(this.propName);

            this.loadAsync = Boolean.parseBoolean(parentObject.FieldPropertyValue(this.propName,
                    "load-async"));

            this.cellBackgroundImage = collection.CollPropertyValue("cell-imgbk");

            cellWidth = Utils.parseSizeScaled(context,
                    parentObject.FieldPropertyValue(propName,
                            "width"),
                    appData.getVersionCode(),
                    mStretchType,
                    mTextColor);
            cellHeight = Utils.parseSizeScaled(context,
                    parentObject.FieldPropertyValue(propName,
                            "height"),
                    appData.getStackSize(),
                    mStartPosition,
                    mTextSize);

            autoSlideDelay = ValueConverter.toLongOr(parentObject.FieldPropertyValue(propName, "autoslide-delay"), 0L);
            autoSave = StringUtils.toBoolean(getDataObject().FieldPropertyValue(propName, "autosave"), false);
            slideCircular = StringUtils.toBoolean(getDataObject().FieldPropertyValue(propName, "slide-circular"), false);

            // Needs layout params already set by the parent. A non-negative size is a percentage
            // of the parent size; a negative one becomes -1 (MATCH_PARENT).
            final ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (cellWidth >= 0) {
                layoutParams.width = Utils.scaleByPercent(cellWidth, parentWidth);
            } else {
                layoutParams.width = -1;
            }
            if (cellHeight >= 0) {
                layoutParams.height = Utils.scaleByPercent(cellHeight, parentHeight);
            } else {
                layoutParams.height = -1;
            }
            // Replaces the list that was cleared or created above with the list items of layout
            // group 4.
            listPropData = ListItemBuilder.getListItems(collection, 4);

            // The start index is used only when the contents collection has a selected-item node
            // and "show-selected-item" is not false; a "selecteditem" collection variable then
            // overrides either result.
            selectedIndex = null != ItemLookup.getSelectedItem(dataObject, contentsName) &&
                    StringUtils.toBoolean(collection.CollPropertyValue("show-selected-item"), true) ? selectedStartIndex : -1;

            final Object selectedItemObject = collection.getVariables("selecteditem");

            if (null != selectedItemObject) {
                if (selectedItemObject instanceof String) {
                    selectedIndex = Integer.parseInt((String) selectedItemObject);
                } else {
                    selectedIndex = ValueConverter.toInt(selectedItemObject);
                }
            }

            addOnPageChangeListener(new SliderPageListener(this));
            initAdapter();
            applyPageMargin(appData, propName, mStretchType);

            loadContent(null);

            setEnabled(!disabled);
            setOnLongClickListener(this);

            // Stopping before starting ensures a single pending slide callback.
            if (isAutoSlideEnabled()) {
                stopAutoSlide();
                startAutoSlide();
            }
            created = true;
        }
    }

    /**
     * Three cases by view id. The slider's own click updates focus and, with flag bit 1 set, opens
     * a new-object activity for the contents collection with request code 503. The disabled id
     * only updates focus. Any other view must be an IXoneView whose object id and String tag name
     * a row and a cell. All exceptions are logged.
     */
    @Override
    public void onClick(View view) {

        try {
            final int viewId = view.getId();
            final Context context = getContext();

            final boolean disabled = viewId == ViewIds.DISABLED_CONTENT_SLIDER_ID;
            final boolean clicked = viewId == ViewIds.CONTENT_SLIDER_ID;

            if (clicked) {
                activity.updateLastFocusedView2();

                if ((flags & 1) > 0) {
                    activity.setSelectedView(this);
                    activity.setSelectedPropName(this.propName);
                    final IXoneCollection dataCollection = findContents(getDataObject(), getContentsName());
                    if (null == dataCollection) {
                        throw new NullPointerException("Cannot find content collection " + getContentsName());
                    }
                    final Intent intent =
                            XoneBaseActivity.createActivityIntent(dataCollection);
                    intent.putExtra("contentName", getContentsName());
                    intent.putExtra("parentID", activity.getParentId());
                    intent.putExtra("newobject", true);
                    intent.putExtra("saveandquit", true);
                    activity.startActivityForResult(intent, 503);
                }
                return;
            }

            if (disabled) {
                ((XoneBaseActivity) context).updateLastFocusedView2();
                return;
            }

            if (!(view instanceof IXoneView)) {
                return;
            }

            final Object objectId = XoneBaseActivity.getViewObjectId(view);
            if (null == objectId) {
                return;
            }
            final String cellName = (String) view.getTag();

            final IXoneCollection itemCollection = dataObject.Contents(contentsName);
            if (null == itemCollection) {
                return;
            }
            // A non-String object id is cast to int, so an id of any other type throws and the
            // exception is logged.
            final IXoneObject contentsObject = objectId instanceof String ?
                    itemCollection.get((String) objectId) : itemCollection.get((int) objectId);

            if (null == contentsObject) {
                return;
            }

            if (TextUtils.isEmpty(cellName)) {
                return;
            }

            // An "onclick" script on the cell takes priority; the cell's "method" property is used
            // only when there is none.
            final List<ScriptSpec> clickScriptList =
                    contentsObject.getEventCallback("onclick", cellName);

            if (null != clickScriptList) {
                final EventOnClick clickEvent =
                        new EventOnClick(contentsObject.getOwnerApp(), contentsObject, cellName);

                final Object[] callbackArguments = {new EventArg("e", clickEvent)};

                new EventCallbackTask.Builder()
                        .setActivity(activity)
                        .setDataObject(contentsObject)
                        .setHandler(activity.getHandler())
                        .setEventHolders(clickScriptList)
                        .setArguments(callbackArguments)
                        .build()
                        .runSeriallyAsyncTask();
            } else {
                final String method =
                        XoneBaseActivity.getFieldProperty(contentsObject, cellName, "method");
                if (TextUtils.isEmpty(method)) {
                    return;
                }
                final String methodNameString = method.trim();

                // Prefixes are matched case-insensitively; methods starting with neither
                // "executenode" nor "fireevent" are ignored.
                if (methodNameString.toLowerCase(Locale.US).startsWith("executenode")) {
                    executeNode(host, dataObject, contentsName, contentsObject, methodNameString);
                } else {
                    if (methodNameString.toLowerCase(Locale.US).startsWith("fireevent")) {
                        fireEvent(host, dataObject, methodNameString);
                    }
                }
            }
        } catch (Exception they) {
            logError(they);
        }
    }

    /**
     * Long clicks are always consumed and do nothing else.
     */
    @Override
    public boolean onLongClick(View view) {
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    /**
     * Returns true whenever external input is off, so touch events stop reaching the pages;
     * otherwise ViewPager decides.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !externalEnabled || super.onInterceptTouchEvent(event);
    }

    /**
     * Restarts auto-slide when the view is attached again; stopping first removes any callback
     * still queued.
     */
    @Override
    public void onAttachedToWindow() {
        if (isAutoSlideEnabled()) {
            stopAutoSlide();
            startAutoSlide();
        }
        super.onAttachedToWindow();
    }

    public final boolean isAutoSlideEnabled() {
        return autoSlideDelay > 0;
    }

    /**
     * Does nothing until createView has set dataObject. The delay is in seconds: 3 gives a 3000 ms
     * post.
     */
    public final void startAutoSlide() {
        if (dataObject == null) {
            return;
        }
        autoSlidePaused = false;
        slideDirection = 1;
        postDelayed(this, autoSlideDelay * 1000);
    }

    /**
     * Removing this Runnable and setting the pause flag both matter: the flag also stops a run
     * that is already executing from posting itself again.
     */
    public final void stopAutoSlide() {
        removeCallbacks(this);
        autoSlidePaused = true;
    }

    /**
     * Non-circular slides go back and forth: with 3 pages, page 2 moving forward gives index 3,
     * which flips the direction and moves to page 1; page 0 moving back gives -1, which flips it
     * forward to page 1. Circular slides always step forward and wrap from the last page to 0. The
     * next step is posted only if nothing paused sliding meanwhile.
     */
    @Override
    public void run() {
        if (!autoSlidePaused) {
            int newIndex = getCurrentItem() + slideDirection;
            int length = adapter.getCount();
            if (newIndex >= length) {
                slideDirection = -1;
            }
            if (newIndex < 0) {
                slideDirection = 1;
            }

            if (slideCircular) {
                newIndex = getCurrentItem() + 1;
                if (newIndex >= length) {
                    newIndex = 0;
                }
            } else {
                if (slideDirection > 0) {
                    newIndex = getCurrentItem() + 1;
                } else {
                    newIndex = getCurrentItem() - 1;
                }
            }

            setCurrentItem(newIndex);
            if (!autoSlidePaused) {
                postDelayed(this, autoSlideDelay * 1000);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (isAutoSlideEnabled()) {
            stopAutoSlide();
        }
        super.onDetachedFromWindow();
    }

    @ScriptAllowed
    @Keep
    public void deleteItem(Object... args) {
    }

    @ScriptAllowed
    @Keep
    public void clearSelectedItem() {
    }

    /**
     * Accepts an index in 0..count-1 whose item exists, sets the adapter position and refreshes
     * that item through scrollTo2, blocking a non-UI caller until it finishes. It neither moves
     * the pager nor changes selectedIndex; out-of-range or non-numeric indexes are ignored.
     */
    @ScriptAllowed
    @Keep
    public void setSelectedItem(Object... args) {
        final String methodName = "SetSelectedItem";
        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgumentCount(methodName, args, 1);

        if (null == adapter) {
            return;
        }

        final int index = ValueConverter.toIntOr(args[0], -1);
        int max = adapter.getCount();
        if ((index >= 0) && (index < max)) {
            final ScriptObject itemHolder = adapter.getItem(index);
            if (null == itemHolder) {
                return;
            }
            adapter.setCurrentPosition(index);
            if (Utils.isMainThread()) {
                scrollTo2(index);
            } else {
                TaskExecutors.runAndWait(() -> selectItemAsync(index));
            }
        }
    }

    /**
     * Negative or non-numeric indexes are ignored; from another thread the caller blocks until
     * setCurrentPage has run on the UI thread.
     */
    @ScriptAllowed
    @Keep
    public void scrollTo(Object... args) {
        final String methodName = "ScrollTo";
        Utils.checkArgumentCount(methodName, args, 1);

        final int scrollIndex = ValueConverter.toIntOr(args[0], -1);

        if (scrollIndex < 0) {
            return;
        }

        if (Utils.isMainThread()) {
            setCurrentItem(scrollIndex);
        } else {
            TaskExecutors.runAndWait(() -> setCurrentPage(scrollIndex));
        }
    }

    /**
     * Non-numeric arguments give -1 and return null. The index is a child index of the view group,
     * read on the UI thread.
     */
    @ScriptAllowed
    @Keep
    public View getView(Object... args) {
        final String methodName = "GetView";
        Utils.checkArgumentCount(methodName, args, 1);

        final int scrollIndex = ValueConverter.toIntOr(args[0], -1);
        if (scrollIndex == -1) {
            return null;
        }

        if (Utils.isMainThread()) {
            return getChildAt(scrollIndex);
        } else {
            return (View) TaskExecutors.callAndWait(() -> getChildViewAt(scrollIndex));
        }
    }

    @ScriptAllowed
    @Keep
    public void removeFromDataset(Object... args) {
    }

    @ScriptAllowed
    @Keep
    public void removeItem(Object... args) {
    }

    /**
     * UI-thread target that scrollTo uses when called from another thread.
     */
    public final void setCurrentPage(int index) {
        setCurrentItem(index);
    }

    /**
     * Refreshes only the selected item's data and page, not every page.
     */
    @Override
    public void refreshList() {
        scrollTo2(selectedIndex);
    }

    /**
     * Only the value 1 does anything; the argument is never stored. With fewer pages than
     * selectedStartIndex it shows the last page when nothing is selected and fetches more records;
     * otherwise it goes to selectedIndex if positive, else to selectedStartIndex if set. With a
     * start index of 5, 3 pages and no selection this shows page 2 and loads more.
     */
    @Override
    public void setSelectedIndex(int index) {
        if (index == 1) {
            final int total = adapter.getCount();

            if (total < selectedStartIndex) {
                if (selectedIndex <= 0) {
                    setCurrentItem(total - 1);
                }

                getMoreRecords();
            } else {
                onLoadComplete();

                if (selectedIndex > 0) {
                    setCurrentItem(selectedIndex);
                } else {
                    if (selectedStartIndex >= 0) {
                        setCurrentItem(selectedStartIndex);
                    }
                }
            }
        }
    }

    /**
     * Handles only confirmed single taps, so a double tap does not select. A collapsed slider is
     * shown again and smooth-scrolls to the current page; otherwise the current page is selected.
     * The tap is always consumed and failures are logged.
     */
    public class GestureTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            try {
                int currentItem = getCurrentItem();
                if (isCollapsed()) {
                    toggleCollapsed();
                    setCurrentItem(currentItem, true);
                } else {
                    selectItem(currentItem);
                }
            } catch (Exception e1) {
                logError(e1);
            }
            return true;
        }
    }
}
