/*
 * Shows a data object's contents collection as a scrolling list and turns taps, long presses,
 * toolbar buttons and script calls into edits, deletes, script events or node runs on its rows.
 * createView reads property and collection attributes, adds the toolbar header and footer, sets
 * the CollectionAdapter and starts the first load. Refresh reapplies the per-refresh settings, and
 * calls createView instead while created is false. Loads pass through loadRecords and scheduleLoad
 * to a ContentLoadTask kept in loadTask, and setRowSelected switches the footer between loading,
 * no-data and hidden. ListView positions include the toolbar header, so collection indexes
 * subtract headerCount.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.adapter.CollectionAdapter;
import app.script.ScriptSpec;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.FlagHolder;
import app.core.ListAdder;
import app.core.ScriptObject;
import app.core.ListPagingView;
import app.core.PropertyNamed;
import app.core.XmlNode;
import app.core.ReadyCheck;
import app.core.WebViewHost;
import app.ui.view.DragListener;
import dragging.DragListenerWrapper;
import app.dispatch.EditInRowEvents;
import app.field.uri.FieldUriUtils;
import app.gesture.GestureHelper;
import app.error.ImageUtils;
import app.error.Throwables;
import app.task3.CallbackJob;
import app.task3.TaskEvents;
import app.task3.TaskExecutors;
import app.page.PageSource;
import app.layout.ViewLayout;
import app.list.FieldRegistry;
import app.list.ItemLookup;
import app.list.ListItemCache;
import app.macro.MacroUtils;
import app.messaging.MessageDispatcher;
import app.css.CssStyle;
import app.events.EventArg;
import app.style.BoxStyle;
import app.style.ViewStyler;
import app.task2.ContentLoadTask;
import app.task2.ExecuteNodeTask;
import app.resources.ThemeUtils;
import app.util.StringUtils;
import app.util.ValueConverter;
import app.image.ViewLayoutHelper;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnContentItemClick;
import com.pelvera.android.script.events.EventOnDrop;
import com.pelvera.android.script.events.EventParamObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Regular (non-paged) content view
 */
@ScriptAllowed
public final class XOneContentNormalView extends ListView implements
            IXoneView, WebViewHost,
            View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
            AbsListView.OnScrollListener, DragListener, ReadyCheck, ListPagingView, FlagHolder {

    /**
     * Milliseconds that scheduleLoad sleeps on the calling thread before reposting a load while an
     * earlier repost may still be pending.
     */
    private static final int LOAD_DELAY = 100;

    /**
     * The host's activity cast to XoneBaseActivity; node tasks and the in-row handler are built
     * with it.
     */
    public XoneBaseActivity activity;
    /**
     * Adapter over the contents rows. Its reversed flag marks edit-in-row mode, which gates every
     * in-row click, check and focus handler below.
     */
    public CollectionAdapter listAdapter;
    public String propName;
    /**
     * Read from the property's "contents" attribute; every lookup of the row collection through
     * dataObject.Contents or findContents uses it.
     */
    public String contentsName;
    /**
     * Raw mask text from the property's "mask" or the collection's "editmask"; it is parsed into
     * editMask and also decides the new button's visibility.
     */
    public String mask;
    /**
     * Value of the property's "cell-imgbk" attribute, handed out through getCellBackgroundImage.
     */
    public String cellBackgroundImage;

    /**
     * Set through setRecordsEof by the loading side; once true, updateFooter hides and collapses
     * the footer instead of keeping it visible for more rows.
     */
    public boolean recordsEof;
    /**
     * Set only at the end of createView, so a hidden property or a failure during creation leaves
     * it false and the next Refresh runs createView again.
     */
    public boolean created;
    /**
     * Set to true at the start of getMoreRecords and otherwise only through
     * setIsListViewRefreshing.
     */
    public boolean isListViewRefreshing;

    /**
     * Zero means no rows were loaded, which makes updateFooter show the no-data text.
     */
    public int lastIndexObjectView;
    /**
     * Rows per load passed to ContentLoadTask, from "records-limit" with 20 as the fallback.
     */
    public int recordsLimit;
    /**
     * 1 when the toolbar was added as a list header, else 0; a ListView position minus this gives
     * the collection index.
     */
    public int headerCount;

    public PropertyNamed cssItem;
    /**
     * From the property's "load-async"; chooses startAsync over runSeriallyAsyncTask for every
     * ContentLoadTask.
     */
    public boolean loadAsync = false;

    /**
     * Collection index of the highlighted row, header excluded; -1 when selection is disabled.
     */
    public int selectedIndex;

    public boolean autoSave;
    /**
     * From "rebuild-layout-on-refresh": the collection layout is rebuilt on creation and each
     * Refresh, and scheduleLoad cancels a running load instead of reposting.
     */
    public boolean rebuildLayoutOnRefresh;
    /**
     * From the collection's "show-selected-item", default true; turns on single-choice
     * highlighting and the selection restore in updateFooter.
     */
    public boolean showSelectedItem;
    /**
     * From "fixedbottom"; once all records are loaded, updateFooter shrinks the list to the height
     * of its rows.
     */
    public boolean fixedBottom;

    public LinearLayout footerView;
    public View toolbar;

    public IXoneCollection collection;
    /**
     * The view that created this list; screen size, web view, UI handler, item opening and the
     * activity are forwarded to it.
     */
    public WebViewHost host;
    public PageSource columnItem;
    /**
     * Row child last passed to setItemSelected, reset to null by createView and Refresh;
     * invokeNamed, invokeMethod, getSelectedObject, getSelectedProperty and startIntent act on it.
     */
    public View currentItemView;

    public Typeface noDataTypeface;
    public Typeface loadingTypeface;

    /**
     * Handles clicks, check changes and focus changes inside rows while edit-in-row mode is on.
     */
    public EditInRowEvents clickHandler;

    /**
     * Macro names split from the contents node's "macros" attribute; loadRecords applies them to
     * the collection before each load.
     */
    public String[] macros;
    /**
     * Bits for the long-press menu: 512 adds Open, 2 adds Edit, 4 adds Delete; 255 when no numeric
     * mask is given.
     */
    public int editMask;
    /**
     * Bit 1 is set when the property is not locked and allows new rows and editing; bit 2 comes
     * from "allow-view". With neither bit the list is read-only.
     */
    public int maskEdit;
    /**
     * Last scroll state from onScrollStateChanged; isReady reports true only while it is not idle.
     */
    public int scrollState;
    /**
     * Row object owning the contents collection; a ListItemCache passed in is replaced by the
     * object its key points to.
     */
    public IXoneObject dataObject;

    /**
     * Handler taken from the host; receives error messages, load-complete and selected-index
     * messages, and reloads posted by scheduleLoad.
     */
    public Handler uiHandler;

    /**
     * Future of the last ContentLoadTask; scheduleLoad cancels it or checks whether it is done,
     * and onDetachedFromWindow cancels it.
     */
    public Future<?> loadTask;

    /**
     * Margins passed to createView or Refresh; the toolbar button sizing reuses them.
     */
    public int marginLeft, marginTop, marginRight, marginBottom;
    public int noDataFontSize;
    public String loadingText, loadingAlign, noDataText, noDataAlign;
    public boolean showNoData, showLoading;

    public final GestureHelper eventHelper = new GestureHelper(this);

    /**
     * Key of the last long-pressed row: its tag when non-empty, else its collection index as an
     * Integer. The Edit and Delete menu actions read it, and confirmDelete clears it.
     */
    public Object longPressedItem;

    /**
     * LoadRunnable posted by scheduleLoad; it is removed from the handler before a replacement is
     * posted.
     */
    public LoadRunnable scrollTask;

    /**
     * Standard constructor call
     * @param context
     */
    public XOneContentNormalView(Context context) {
        // Only the ListView is set up here; the fields stay unset until createView, which must run
        // before the other members are used.
        super(context);
    }

    /**
     * When the current row is itself a ListPagingView the command runs synchronously in it and a
     * load-complete message follows, with errors posted to uiHandler; otherwise ActionCallback
     * runs it on the selected row object in a parallel CallbackJob.
     */
    @Override
    public synchronized void invokeNamed(String cmd, Object[] args, boolean refreshAfter) {

        View currentItemView = this.currentItemView;

        if (currentItemView instanceof ListPagingView) {
            try {
                ((ListPagingView) currentItemView).COLCMD(cmd, args, refreshAfter);
                onLoadComplete();
            } catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }
        } else {

            CallbackJob.Callback callback = new ActionCallback(cmd, args, refreshAfter);
            CallbackJob job = new CallbackJob(callback);
            job.runParallel();
        }
    }

    @Override
    public synchronized void invokeArray(Object[] args, boolean refreshAfter) {
        // The property of the current row, as getSelectedProperty returns it, becomes the command
        // name; it is null when no row is current.
        COLCMD(getSelectedProperty(), args, refreshAfter);
    }

    /**
     * Runs one command in the background for invokeNamed; onSuccess refreshes the changed rows
     * when asked, and failures reach the activity's handler as error messages.
     */
    public class ActionCallback implements CallbackJob.Callback {

        public final String cmd;
        public final Object[] args;
        public final boolean refreshAfter;

        public ActionCallback(String cmd, Object[] args, boolean refreshAfter) {

            this.cmd = cmd;
            this.args = args;
            this.refreshAfter = refreshAfter;
        }

        @Override
        public void onStart() {

            TaskEvents.start(this);
        }

        @Override
        public void doInBackground() throws InterruptedException, ParseException {

            XoneBaseActivity activity = (XoneBaseActivity) getActivity();
            // The row object is looked up from currentItemView at run time; with no current row
            // the command is skipped.
            IXoneObject ixoneSelectedObject = getSelectedObject();
            if (ixoneSelectedObject != null)
                activity.COLCMD(ixoneSelectedObject, cmd, args, false, true);
        }

        @Override
        public void onSuccess() {

            // refreshList rebinds only the rows in the adapter's history plus the selected one.
            if (refreshAfter)
                refreshList();
        }

        @Override
        public void onError(Exception e) {

            MessageDispatcher.postErrorMessage(((XoneBaseActivity) getActivity()).getHandler(),
                                               "", e, xoneApp.getAppData());
        }
    }

    /**
     * Helper function in order to determine the list item
     * position that was clicked
     * @param view
     */
    public static int findItemPosition(View view) {

        // Climbs parents until one sits directly in a ListView and returns that ListView's
        // position for it, or -1 when the chain ends first. The position counts the toolbar
        // header, so callers subtract headerCount: a button in the third row under a toolbar gives
        // 3, so selectedIndex becomes 2.
        int position;

        if (view.getParent() instanceof ListView) {
            position = ((ListView) view.getParent()).getPositionForView(view);
        } else {
            if (view.getParent() != null)
                position = findItemPosition((View) view.getParent());
            else
                position = -1;
        }
        return position;
    }

    /**
     * From specified view, try to reach closer IXoneView parent class
     * @param v Initial View
     * @return closer IXoneView parent (or null if not found)
     */
    public static IXoneView findXoneView(View v) {

        // Checks v itself first, then each parent; the walk stops at the first parent that is not
        // a View, such as the window's root, and returns null there.
        while (true) {
            if (v == null) return null;
            if (v instanceof IXoneView) return (IXoneView) v;

            ViewParent parent = v.getParent();
            if (parent instanceof View) {
                v = (View) parent;
                continue;
            }
            break;
        }

        return null;
    }

    /**
     * Notify the adapter of a data change, on the UI thread
     */
    public final void notifyDataChanged() {

        // Adapter notifications redraw views, so off the main thread the call is posted to this
        // view. The adapter is read into a local first, so the posted call uses the adapter
        // present when this method ran.
        if (Utils.isMainThread()) {
            this.listAdapter.notifyDataSetChanged();
            return;
        }

        CollectionAdapter listAdapter = this.listAdapter;
        post(listAdapter::notifyDataSetChanged);
    }

    @Override
    public void onClick(View v) {

        try {

            // The new button opens the edit activity for a new object only when maskEdit bit 1 is
            // set; request code 503 is the same one used for editing existing rows.
            if (v.getId() == ViewIds.toolbar_new) {
                // Add a new item
                XoneBaseActivity activity = (XoneBaseActivity) getActivity();
                activity.updateLastFocusedView2();

                if ((this.getMaskEdit() & 1) > 0) {
                    activity.setSelectedView(this);
                    activity.setSelectedPropName(propName);

                    IXoneCollection contents = findContents(dataObject, contentsName);
                    if (contents == null)
                        throw new NullPointerException("Cannot find content collection " + contentsName);
                    Intent intent = XoneBaseActivity.createActivityIntent(contents);
                    intent.putExtra("contentName", contentsName);
                    intent.putExtra("parentID", activity.getRequestCode());
                    intent.putExtra("newobject", true);
                    intent.putExtra("saveandquit", true);

                    activity.startActivityForResult(intent, 503);
                }
            } else if (v.getId() == ViewIds.toolbar_refresh) {
                // Refresh button: focus the current row so that values can be committed
                if (listAdapter.isReversed())
                    v.requestFocusFromTouch();

                // Committing the focused editor first keeps values typed into a row from being
                // lost by the reload that follows.
                XoneBaseActivity activity = (XoneBaseActivity) this.getContext();
                activity.commitFocusedEdit();

                applyMaskAndRefresh(getMaskEdit(), mask);

            } else if ((v instanceof XOneButton) || (v instanceof XOneEditInline)) {
                // Row buttons and inline editors are handled only in edit-in-row mode; the
                // selection is set first so the row handler acts on the clicked row, and it
                // receives the host's scroll offsets.
                if (listAdapter.isReversed()) {
                    selectedIndex = findItemPosition(v) - headerCount;
                    listAdapter.setSelection(selectedIndex);
                    if (clickHandler != null)
                        clickHandler.handleRowEvent(dataObject, this, contentsName, v, ((View) host).getScrollX(), ((View) host).getScrollY());
                }
            } else {
                // A field view carries its field name as tag; the "method" attribute of that field
                // is run on the row object found from the view's object id.
                if (v instanceof IXoneView) {
                    if (listAdapter.isReversed()) {
                        selectedIndex = findItemPosition(v) - headerCount;
                        listAdapter.setSelection(selectedIndex);
                        Object oId = XoneBaseActivity.getViewObjectId(v);
                        if (oId != null)
                            executeItemMethod(oId, (String) v.getTag(), v);
                    }
                } else {
                    // in-row event handler
                    if (listAdapter.isReversed()) {
                        selectedIndex = findItemPosition(v) - headerCount;
                        listAdapter.setSelection(selectedIndex);
                        if (clickHandler != null)
                            clickHandler.handleRowEvent(dataObject, this, contentsName, v, ((View) host).getScrollX(), ((View) host).getScrollY());
                    }
                }
            }

        } catch (Exception e) {
            // Every failure in the click paths is logged here and none reaches the framework.
            this.logError(e);
        }

    }

    @Override
    public void logError(Throwable t) {

        // Logs through the activity when there is one and prints the stack trace otherwise.
        XoneBaseActivity context = getBaseActivity();
        if (context != null)
            context.logError(t);
        else
            t.printStackTrace();
    }

    /**
     * Controls footer state while loading (0), after loading (other values) or none (2)
     */
    @Override
    public void setRowSelected(int index, boolean refresh) {

        // index is a footer state code, not a row: 0 shows the loading footer, 2 leaves the footer
        // as it is, and any other value runs updateFooter(refresh).
        try {
            switch (index) {
            case 0:
                showLoadingFooter();
                break;
            case 2:
                break;
            default:
                updateFooter(refresh);
                break;
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    public final void updateFooter(boolean refresh) {

        // Re-enables the list that showLoadingFooter disabled for the duration of the load.
        setEnabled(true);

        final View footerView = getFooterView();

        // No rows loaded: the footer stays visible without its image and shows text only when
        // show-no-data is on, using the configured text, size, typeface and alignment or the
        // built-in no_data string.
        if (getLastIndexObjectView() == 0) {
            if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
                ImageView img = footerView.findViewById(ViewIds.footer_image);
                if (img != null) {
                    // The infinite animation from showLoadingFooter is cut to zero length before
                    // it is detached, so it stops.
                    if (img.getAnimation() != null) {
                        img.getAnimation().setDuration(0);
                        img.setAnimation(null);
                    }
                    img.setVisibility(View.GONE);
                }
                TextView txt = footerView.findViewById(ViewIds.footer_text);
                if (txt != null) {
                    if (showNoData) {

                        txt.setVisibility(View.VISIBLE);

                        if (!TextUtils.isEmpty(noDataText))
                            txt.setText(noDataText);
                        else
                            txt.setText(StringIds.no_data);

                        if (noDataFontSize > 0)
                            ViewStyler.setTextSizeDp(txt, noDataFontSize, false);

                        if (noDataTypeface != null)
                            txt.setTypeface(noDataTypeface);

                        if (!TextUtils.isEmpty(noDataAlign))
                            ViewLayoutHelper.applyViewGravity(footerView, noDataAlign);
                    } else
                        txt.setVisibility(View.GONE);
                }
            }
        } else {
            // All records loaded: the footer is hidden and its height set to 5 px, and with
            // fixedbottom the list is sized to its rows. Otherwise more rows can follow and the
            // footer is shown at wrap-content height.
            if (this.getRecordsEof()) {
                if (footerView != null) {

                    footerView.setVisibility(View.GONE);
                    ViewGroup.LayoutParams lp = footerView.getLayoutParams();
                    if (lp != null) {
                        lp.height = 5;
                        footerView.setLayoutParams(lp);
                    }
                    ImageView img = footerView.findViewById(ViewIds.footer_image);
                    if (img != null) {
                        if (img.getAnimation() != null) {
                            img.getAnimation().setDuration(0);
                            img.setAnimation(null);
                        }
                    }
                }
                if (fixedBottom)
                    resizeToContent();
            } else if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = footerView.getLayoutParams();
                if (lp != null) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    footerView.setLayoutParams(lp);
                }
            }
        }

        // After a full load, not a refresh, the highlighted row is selected, checked and scrolled
        // to the top; posting runs this on the UI thread after the current work.
        if (!refresh && (selectedIndex >= 0) && showSelectedItem) {

            final XOneContentNormalView view = this;
            view.post(()-> {
                view.setSelection(view.selectedIndex);
                view.setItemChecked(view.selectedIndex, true);
                view.smoothScrollToPositionFromTop(view.selectedIndex, 0, 0);
            });

        }

    }

    /**
     * Calculate the height of the content view
     * and resize view so that screen position is optimized
     */
    public final void resizeToContent() {
        // getAdapter returns the adapter wrapped with the header and footer, so their views count
        // too. Each view is built fresh and measured without limits, and a positive layout height
        // wins over the measured one. Example: three views of 60 px with a 4 px divider height
        // give 180 + 8 px plus 4 dp.
        Adapter adapter = this.getAdapter();
        // An empty adapter collapses the list to height zero.
        if (adapter.getCount() == 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            int height = 0;
            params.height = height;
            this.setLayoutParams(params);
            requestLayout();

            return;
        }

        int contentHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, this);
            if (listItem.getVisibility() != GONE) {

                listItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                 MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                contentHeight += listItem.getLayoutParams().height > 0?listItem.getLayoutParams().height:listItem.getMeasuredHeight();

            }
        }

        adapter.getView(adapter.getCount()-1, null, this);

        // Dividers sit only between views, hence count minus one, plus a 4 dp margin converted to
        // pixels.
        int totalHeight = contentHeight + (this.getDividerHeight() * (adapter.getCount() - 1)) + (int) Utils.dpToPxCtx(getContext(), 4.0F);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = totalHeight;
        this.setLayoutParams(params);
        requestLayout();
    }

    @Override
    public boolean isChanged() {
        // Reports the "autosave" property rather than tracking edits.
        return autoSave;
    }

    /**
     * Show the footer with the loading indicator
     */
    public final void showLoadingFooter() {

        // Disabling the list blocks row taps while the load runs; updateFooter enables it again.
        setEnabled(false);

        final View footerView = getFooterView();

        if (footerView == null)
            return;

        footerView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = footerView.getLayoutParams();
        if (lp != null) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            footerView.setLayoutParams(lp);
        }

        ImageView img = footerView.findViewById(ViewIds.footer_image);
        TextView txt = footerView.findViewById(ViewIds.footer_text);
        if (img != null) {

            if (showLoading) {

                img.setVisibility(View.VISIBLE);

                // Slides the image from 36 px above its place down to it once a second, repeating
                // until updateFooter clears the animation.
                Animation animation = new TranslateAnimation(0, 0, -36, 0);
                int duration = 1000;
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(duration);
                img.setAnimation(animation);
            } else
                img.setVisibility(View.GONE);
        }

        if (txt != null) {
            if (showLoading) {

                txt.setVisibility(View.VISIBLE);

                // Falls back to the built-in loading string when no loading-text is set.
                if (!TextUtils.isEmpty(loadingText))
                    txt.setText(loadingText);
                else
                    txt.setText(StringIds.loading);

                if (loadingTypeface != null)
                    txt.setTypeface(loadingTypeface);

                if (!TextUtils.isEmpty(loadingAlign))
                    ViewLayoutHelper.applyViewGravity(footerView, loadingAlign);
            } else
                txt.setVisibility(View.GONE);
        }

        // Notifies the adapter so the list redraws with the changed footer.
        notifyDataChanged();
    }

    /**
     * Reads the property's "contents" key, then that contents node's "macros" attribute, split on
     * semicolons: "a;b" gives {"a", "b"}. Null inputs, an empty attribute or any exception, which
     * is printed, give null.
     */
    private static String[] loadMacros (IXoneObject xoneObject, String propName) {

        if (xoneObject == null || propName == null)
            return null;

        try {
            String contentsKey = xoneObject.FieldPropertyValue(propName, "contents");
            String macros = xoneObject.getOwnerCollection().NodePropertyValue("contents", contentsKey, "macros");
            if (TextUtils.isEmpty(macros))
                return null;

            return macros.split(";");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pass the selected row ID to edit activity
     * @param recordID
     */
    private void startEditActivity(Object recordID) {

        // A read-only list opens nothing. The activity is told this view and property are selected
        // before the edit activity starts with request code 503; a String key becomes the "ID"
        // extra and any other key is cast to Integer and sent as "index".
        if (this.isReadOnly())
            return;

        XoneBaseActivity activity = (XoneBaseActivity) getActivity();
        activity.setSelectedView(this);
        activity.setSelectedPropName(propName);

        if (TextUtils.isEmpty(contentsName))
            throw new IllegalArgumentException("Empty contents name");

        IXoneCollection contents = findContents(dataObject, contentsName);

        if (contents == null)
            throw new NullPointerException("Cannot obtain content collection " + contentsName);

        Intent intent = XoneBaseActivity.createActivityIntent(contents);
        intent.putExtra("contentName", contentsName);
        intent.putExtra("parentID", host.getXoneActivity().getRequestCode());

        intent.putExtra("saveandquit", true);

        intent.putExtra("maskedit", this.getMaskEdit());

        if (recordID instanceof String)
            intent.putExtra("ID", (String) recordID);
        else
            intent.putExtra("index", (Integer) recordID);

        activity.startActivityForResult(intent, 503);

    }

    /**
     * Order matters here: showSelectedItem is read before getSelectedItemStartIndex uses it,
     * maskEdit and mask are set before setupToolbar decides the new button, and the header and
     * footer are added before setAdapter. A missing contents name, collection, view layout or
     * visible field throws and leaves created false.
     */
    @Override
    public void createView(Context context, AppContext app, WebViewHost view, IXoneObject xoneObject,
                            PageSource column, Boolean runtime, Boolean readOnly, Boolean forPaging, Boolean locked,
                            PropertyNamed cssCollection, int marginLeft, int marginTop, int marginRight, int marginBottom, int fieldLayout, List htmlParams, int percentWidth, int percentHeight) {

        // The list itself draws no background or selector tint and takes neither focus nor clicks;
        // rows are reached through the item click listeners set here.
        setBackgroundColor(Color.TRANSPARENT);
        setSelector(Drawables.transparent);
        setTextFilterEnabled(false);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setCacheColorHint(0);

        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);

        setNestedScrollingEnabled(true);

        propName = column.getPropData().getName();

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;

        // A hidden property returns before dataObject and the collection are set, so created stays
        // false.
        if (ViewLayoutHelper.isPropertyHidden(xoneObject, column, propName)) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        // A search result may hold only the object key instead of the object itself
        if (xoneObject instanceof ListItemCache) {
            // The cache holds only the key; a String, Integer or Long key fetches the real object
            // from its owner collection, and any other key keeps the cache object.
            Object mObj = ((ListItemCache) xoneObject).getObjectKey();

            if (mObj instanceof String)
                xoneObject = xoneObject.getOwnerCollection().get((String) mObj);
            else
                if (mObj instanceof Integer)
                    xoneObject = xoneObject.getOwnerCollection().get((int) mObj);
                else
                    if (mObj instanceof Long)
                        xoneObject = xoneObject.getOwnerCollection().get((long) mObj);
        }

        this.dataObject = xoneObject;
        this.contentsName = getContentsNameFromProperty();

        if (TextUtils.isEmpty(contentsName))
            throw new IllegalArgumentException("Missing contents attribute for type Z property " + propName);

        collection = xoneObject.Contents(contentsName);

        if (collection == null)
            throw new NullPointerException("Cannot obtain content collection " + contentsName + ". Have you declared the <contents> node correctly?");

        String rebuildFlag = xoneObject.FieldPropertyValue(propName, "rebuild-layout-on-refresh");
        rebuildLayoutOnRefresh = StringUtils.toBoolean(rebuildFlag, false);

        if (rebuildLayoutOnRefresh)
            collection.RebuildLayout();

        // The host registers this list for its click handling.
        view.handleClick(this);

        loadAsync = Boolean.parseBoolean(xoneObject.FieldPropertyValue(propName, "load-async"));

        currentItemView = null;

        // A true locked argument wins; otherwise the property's own lock decides.
        locked = (!locked)?ViewLayoutHelper.isPropertyLocked(xoneObject, column, propName):locked;

        applyDividerStyle();

        ViewLayoutHelper.applyMargins(this, xoneObject, propName, marginLeft, marginTop, marginRight, marginBottom, percentWidth, percentHeight);

        final String[] widthProps = {
                xoneObject.FieldPropertyValue(propName, "width"),
                "100%"
        };
        final String aHeight = xoneObject.FieldPropertyValue(propName, "height");
        // The app's getVersionCode() and getStackSize() values are the bases for width and height,
        // reduced by the margins; a width of zero or less is recomputed from "100%".
        int itemWidthPx = Utils.parseSizeScaled(getContext(), ViewStyler.firstNonEmpty(widthProps), app.getVersionCode(), marginLeft, marginRight);
        int itemHeightPx = Utils.parseSizeScaled(getContext(), ViewStyler.firstNonEmpty(aHeight, "100%"), app.getStackSize(), marginTop, marginBottom);

        if (itemWidthPx <= 0)
            itemWidthPx = Utils.parseSizeScaled(getContext(), "100%", app.getVersionCode(), marginLeft, marginRight);

        fixedBottom = StringUtils.toBoolean(xoneObject.FieldPropertyValue(propName, "fixedbottom"), false);

        // Example: an unlocked property with allow-view true gives 1 | 2 = 3; a locked one without
        // it gives 0, which isReadOnly treats as read-only.
        int maskEdit = (!locked ? 1 : 0) |
            (StringUtils.toBoolean(xoneObject.FieldPropertyValue(propName, "allow-view"), false) ? 2 : 0);

        ViewGroup.LayoutParams lp = getLayoutParams();

        // Before the list is attached there are no layout params, so margin params are created;
        // the percent values scale both sizes.
        if (lp == null) {
            lp = new ViewGroup.MarginLayoutParams(Utils.scaleByPercent(itemWidthPx, percentWidth),
                    Utils.scaleByPercent(itemHeightPx, percentHeight));
        } else {
            lp.width = Utils.scaleByPercent(itemWidthPx, percentWidth);
            lp.height = Utils.scaleByPercent(itemHeightPx, percentHeight);
        }

        setLayoutParams(lp);

        setTag(propName);

        uiHandler = view.getUiHandler();

        activity = (XoneBaseActivity) view.getXoneActivity();
        host = view;

        macros = loadMacros(xoneObject, propName);

        setMaskEdit(maskEdit);

        mask = xoneObject.FieldPropertyValue(propName, "mask");

        clickHandler = new EditInRowEvents(activity, uiHandler);

        // Footer options go through MacroUtils with the object and collection; show-no-data and
        // show-loading default to true.
        showNoData = StringUtils.toBoolean(MacroUtils.getPropertyValue(propName, "show-no-data", xoneObject, collection), true);
        noDataText = MacroUtils.getPropertyValue(propName, "no-data-text", xoneObject, collection);
        noDataFontSize = ValueConverter.toIntOr(MacroUtils.getPropertyValue(propName, "no-data-fontsize", xoneObject, collection), 0);
        final String strNDFontName = StringUtils.orDefault(MacroUtils.getPropertyValue(propName, "no-data-fontname", xoneObject, collection), null);
        if (!TextUtils.isEmpty(strNDFontName))
            noDataTypeface = ViewStyler.loadTypeface(app.getVersionName(), app.getLanguage(), strNDFontName);
        noDataAlign = StringUtils.orDefault(MacroUtils.getPropertyValue(propName, "no-data-align", xoneObject, collection), null);

        showLoading = StringUtils.toBoolean(MacroUtils.getPropertyValue(propName, "show-loading", xoneObject, collection), true);
        loadingText = MacroUtils.getPropertyValue(propName, "loading-text", xoneObject, collection);

        final String strLoadingFontName = MacroUtils.getPropertyValue(propName, "loading-fontname", xoneObject, collection);
        if (!TextUtils.isEmpty(strLoadingFontName))
            loadingTypeface = ViewStyler.loadTypeface(app.getVersionName(), app.getLanguage(), strLoadingFontName);
        loadingAlign = MacroUtils.getPropertyValue(propName, "loading-align", xoneObject, collection);

        cellBackgroundImage = MacroUtils.getPropertyValue(propName, "cell-imgbk", xoneObject, collection);

        showSelectedItem = StringUtils.toBoolean(collection.CollPropertyValue("show-selected-item"), true);
        // A numeric property mask becomes editMask and any other property mask gives 255. Without
        // a property mask the collection's "editmask" fills both mask and editMask and must be
        // numeric; with neither, editMask is 255. Example: "6" enables Edit (2) and Delete (4).
        if (TextUtils.isEmpty(mask)) {
            String editMaskData = collection.CollPropertyValue("editmask");

            if (StringUtils.isEmpty(editMaskData)) {
                editMask = 255;
            }
            else {
                mask = editMaskData;
                editMask = Integer.parseInt(editMaskData);
            }
        } else {

            try {
                editMask = Integer.parseInt(mask);
            } catch(NumberFormatException e) {
                editMask = 255;
            }
        }

        // Rows stack from the bottom and the list always scrolls to rows added at the end.
        if (StringUtils.toBoolean(collection.CollPropertyValue("start-from-bottom"), false) ) {
            setStackFromBottom(true);
            setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }

        // Needs showSelectedItem and contentsName set above; gives -1 when selection is off.
        selectedIndex = getSelectedItemStartIndex();

        recordsLimit = Utils.decodeInt(collection.CollPropertyValue("records-limit"), 20);

        setupToolbar();

        // Having toolbar, we must add 1 offset to selected item id.
        headerCount = (toolbar != null)?1:0;

        String footer = collection.CollPropertyValue("show-footer");

        // With show-footer off there is no footer, and updateFooter and showLoadingFooter skip
        // their footer work.
        if (StringUtils.toBoolean(footer, true))
            addFooterView(createFooterView(), null, false);

        ViewLayout viewLayout = collection.getViewLayout();

        if (viewLayout == null) throw new NullPointerException("View layout data not found for collection " + collection.getName());

        // The layout variant from getForDevice(4) supplies the visible fields; the first visible
        // field is the row template, replaced by its linked column when that resolves.
        ViewLayout viewLayout2 = viewLayout.getForDevice(4);

        List<String> fields = viewLayout2.getFields().getVisibleNames();

        if (fields.isEmpty())
            throw new IllegalArgumentException("Error, content " + propName + " does not have visible properties");

        PageSource columnItem = viewLayout2.getFields().getField(fields.get(0));
        PageSource linkColumn = ViewLayout.resolveLinked(columnItem);

        if (linkColumn.isResolved())
            columnItem = linkColumn;

        this.columnItem = columnItem;

        boolean isReverseFields;
        // Edit-in-row needs an unlocked property and "edit-inrow"; the adapter stores it as its
        // reversed flag.
        isReverseFields = !locked && StringUtils.toBoolean(xoneObject.FieldPropertyValue(propName, "edit-inrow"), false);

        autoSave = StringUtils.toBoolean(xoneObject.FieldPropertyValue(propName, "autosave"), false);

        listAdapter = new CollectionAdapter (getContext(),
                collection, columnItem, this,
                isReverseFields, selectedIndex,itemWidthPx, itemHeightPx, marginRight, marginBottom, percentWidth, percentHeight, 0, false);

        setAdapter(listAdapter);

        // A BoxStyle passed in is reused; anything else is replaced by one built from the object
        // and property.
        if (cssCollection instanceof BoxStyle)
            cssItem = (BoxStyle)cssCollection;
        else
            cssItem = new BoxStyle(xoneObject, column.getPropData());

        ViewStyler.applyBackgroundStyle(app.getVersionName(), app.getLanguage(), this, (BoxStyle) cssItem);

        // autocreatefill, default true, starts the first load now; otherwise the footer is hidden
        // and rows appear only after a refresh.
        if (StringUtils.toBoolean(collection.CollPropertyValue("autocreatefill"), true))
            loadRecords(null);
        else if (getFooterView() != null)
            getFooterView().setVisibility(GONE);

        // Selection on gives single-choice mode with an empty state-list selector; selection off
        // gives a transparent selector.
        if (showSelectedItem) {
            setSelector(new StateListDrawable());
            setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else
            setSelector(new ColorDrawable(Color.TRANSPARENT));

        setOnScrollListener(this);

        // The drag listener is installed only when "ondrop" callbacks exist for the property.
        if (hasDropCallback())
            setOnDragListener(new DragListenerWrapper(this));

        created = true;
    }

    /**
     * Until createView has succeeded, a refresh performs the full creation with the runtime,
     * read-only and paging flags false. Later calls keep the adapter and collection and only
     * reapply visibility, row object, lock, margins, masks, background, edit-in-row and size, then
     * reload.
     */
    @Override
    public void Refresh(Context context, AppContext app, WebViewHost view, IXoneObject xoneObject, PageSource column,
                        Boolean locked, PropertyNamed cssCollection, int marginLeft, int marginTop, int marginRight,
                        int marginBottom, int fieldLayout, List htmlParams, int percentWidth, int percentHeight) {

        if (!created) {
            Boolean notSet = Boolean.FALSE;
            createView(context, app, view, xoneObject, column, notSet, notSet, notSet, locked, cssCollection,
                    marginLeft, marginTop, marginRight, marginBottom, fieldLayout, htmlParams, percentWidth, percentHeight);
            return;
        }

        IXoneObject rowObject = xoneObject;

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;

        if (ViewLayoutHelper.isPropertyHidden(xoneObject, column, this.propName)) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        // Rebuilt before the reload below, which therefore works on the new layout.
        if (rebuildLayoutOnRefresh)
            collection.RebuildLayout();

        if (xoneObject instanceof ListItemCache) {
            Object mObj = ((ListItemCache) xoneObject).getObjectKey();

            if (mObj instanceof String)
                rowObject = xoneObject.getOwnerCollection().get((String) mObj);
            else if (mObj instanceof Integer)
                rowObject = xoneObject.getOwnerCollection().get((int) mObj);
            else if (mObj instanceof Long)
                rowObject = xoneObject.getOwnerCollection().get((long) mObj);
        }

        dataObject = rowObject;
        currentItemView = null;

        CssStyle propData = column.getPropData();
        String prop = propData.getName();

        // Same lock rule as createView, checked against the resolved row object.
        Boolean isLocked = (!locked)?ViewLayoutHelper.isPropertyLocked(rowObject, column, prop):locked;

        ViewLayoutHelper.applyMargins(this, rowObject, prop, marginLeft, marginTop, marginRight, marginBottom, percentWidth, percentHeight);

        // Same two bits as in createView, assembled in the other order.
        int maskEdit = (StringUtils.toBoolean(rowObject.FieldPropertyValue(prop, "allow-view"), false) ? 2 : 0) | (!isLocked ? 1 : 0);

        // A fresh BoxStyle is built from the row object each time; cssCollection is not used on
        // this path.
        BoxStyle boxStyle = new BoxStyle(rowObject, propData);
        ViewStyler.applyBackgroundStyle(app.getVersionName(), app.getLanguage(), this, boxStyle);

        boolean isReverseFields = !isLocked && StringUtils.toBoolean(rowObject.FieldPropertyValue(this.propName, "edit-inrow"), false);
        listAdapter.setReversed(isReverseFields);

        // Only the property's mask is passed, so a collection editmask does not replace editMask
        // on refresh.
        applyMaskAndRefresh(maskEdit, rowObject.FieldPropertyValue(prop, "mask"));
        applyLayoutSize(marginLeft, marginTop, marginRight, marginBottom, percentWidth, percentHeight, prop);
    }

    /**
     * Return the selected item index
     * @return
     */
    private int getSelectedItemStartIndex() {

        // The start index comes from "selected-item-start-index", default 0, only when a
        // selecteditem node exists and show-selected-item is on; failures are rethrown unchecked.
        if (!isSelectionEnabled())
            return -1;

        try {
            return ValueConverter.toIntOr(collection.CollPropertyValue("selected-item-start-index"), 0);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Access a collection from a xone object passing the "dynamic" contents
     * name
     * @param xoneObject
     * @param collName
     * @return the collection, or null on errors
     */
    public static IXoneCollection findContents(IXoneObject xoneObject, String collName) {
        // Failures are swallowed and read as "not found" by every caller.
        try {
            return xoneObject.Contents(collName);
        } catch (Exception e) {
            // ignore exception
        }

        return null;
    }

    /**
     * Get an object of a collection by its id
     * @param xoneCollection
     * @param id
     * @return the object, or null on errors
     */
    public static IXoneObject getObjectById(IXoneCollection xoneCollection, String id) {
        // Like findContents, any lookup failure yields null.
        try {
            return xoneCollection.get(id);
        } catch (Exception e) {
            // ignore exception
        }

        return null;
    }

    @Override
    public boolean isReady() {
        // Idle is scroll state 0, so this is true only while a touch scroll or fling is in
        // progress.
        return (scrollState != 0);
    }

    /**
     * Handle object selection
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?>  parent, View v, int position, long id) {

        // position counts the header. With highlighting on, the collection index is stored, pushed
        // to the adapter and redrawn; with it off, an existing non-negative selectedIndex takes
        // the raw position. ItemCallback sets selectedIndex again in the background.
        if (showSelectedItem) {
            selectedIndex = position - headerCount;
            listAdapter.pushPosition(selectedIndex);
            notifyDataChanged();
        } else if (selectedIndex >= 0)
            selectedIndex = position;

        // An EditText that the activity holds as selected loses focus before the row is handled.
        View view = this.getBaseActivity().getSelectedView();
        if (view instanceof EditText)
            view.clearFocus();

        // The row's tag is its object key: an id string, an index, or null.
        final Object itemIndex = v.getTag();

        // Run in background to avoid synch problems
        new CallbackJob(new ItemCallback(this, itemIndex, position)).runParallel();
    }

    /**
     * Holds the list weakly, so a job that outlives the view finds it gone and does nothing.
     * doInBackground records the selection; onSuccess chooses between script events, row marking
     * and the edit page.
     */
    public static class ItemCallback implements CallbackJob.Callback {

        public final WeakReference viewRef;
        public final Object item;
        public final int position;

        public ItemCallback(XOneContentNormalView contentView, Object itemIndex, int position) {

            viewRef = new WeakReference<>(contentView);
            item = itemIndex;
            this.position = position;
        }

        public final XOneContentNormalView getViewOrNull() {

            return (XOneContentNormalView) viewRef.get();
        }

        @Override
        public void onStart() {

            TaskEvents.start(this);
        }

        @Override
        public void doInBackground() {

            XOneContentNormalView view = getViewOrNull();

            if (view == null)
                return;

            // selectedIndex is assigned inside the call; the ListView's selected child then
            // becomes currentItemView through setSelectedView.
            view.getListAdapter().setSelection((view.selectedIndex = position - view.headerCount));
            view.setSelectedView(view.getSelectedView());
        }

        @Override
        public void onSuccess() {

            XOneContentNormalView view = getViewOrNull();
            if (view == null)
                return;

            // Open the edit page only if there's no script event
            if (!view.handleSelectedItemEvent(position, item)) {

                // A read-only list, with neither maskEdit bit set, only marks the row through
                // selectItem; otherwise the edit activity opens.
                if (((view.getMaskEdit() & 1) <= 0) && ((view.getMaskEdit() & 2) <= 0))
                    view.selectItem(position, item);
                else {

                    String contentsName = view.getContentsName();

                    if (TextUtils.isEmpty(contentsName))
                        throw new IllegalArgumentException("Empty contents name");

                    IXoneCollection contents = findContents(view.getDataObject(), contentsName);

                    if (contents == null)
                        throw new NullPointerException("Cannot obtain content collection " + contentsName);

                    Intent intent = XoneBaseActivity.createActivityIntent(contents);
                    intent.putExtra("contentName", view.getContentsName());
                    // The parent request code comes from host cast to XOneContentPager, so this
                    // branch expects that host type.
                    intent.putExtra("parentID", ((XOneContentPager)view.host).getBaseActivity().getRequestCode());

                    intent.putExtra("saveandquit", true);

                    intent.putExtra("maskedit", view.getMaskEdit());

                    // A non-empty String key goes as "ID" and other non-null keys as Integer
                    // "index"; null or empty keys send the position minus the header. Example:
                    // under a toolbar, tapped position 4 with an empty tag sends index 3.
                    if (item != null && (!(item instanceof String) || !TextUtils.isEmpty((String) item)))
                        if (item instanceof String)
                            intent.putExtra("ID", (String) item);
                        else
                            intent.putExtra("index", (Integer) item);
                    else {
                        intent.putExtra("index", position - view.headerCount);
                    }
                    view.getActivity().startActivityForResult(intent, 503);

                }
            }

        }

        @Override
        public void onError(Exception e) {

            XOneContentNormalView view = getViewOrNull();
            // With the view collected there is no activity to log through, so the trace is
            // printed.
            if (view == null)
                e.printStackTrace();
            else
                view.logError(e);
        }
    }

    /**
     * Handle object long press
     * @param position
     * @param id
     */
    @Override
    public boolean onItemLongClick(AdapterView<?>  parent, View v, int position, long id) {

        // Returns true in every case, errors included, so the long press is always consumed and no
        // item click follows it.
        try {

            final XOneContentNormalView view = this;
            XoneBaseActivity baseActivity = view.getBaseActivity();
            baseActivity.updateLastFocusedView2();

            Object itemIndex = v.getTag();

            // A non-empty tag identifies the row; otherwise the collection index does. Example: no
            // tag at position 2 under a toolbar stores 1.
            if (itemIndex != null && (!(itemIndex instanceof CharSequence) || !TextUtils.isEmpty((CharSequence) itemIndex)))
                longPressedItem = itemIndex;
            else
                longPressedItem = position - headerCount;

            // Script callbacks or a longpressitem node take the place of the menu.
            if (handleLongPress(position, itemIndex))
                return true;

            showLongPressMenu();

            return true;
        } catch(Exception e) {
            logError(e);
            return true;
        }
    }

    /**
     * Run the script callbacks of an item event
     * @param pos Collection index
     * @param contentID content object id (optional)
     * @param holders Callback script holders
     */
    public final void runItemCallbacks(int pos, Object contentID, List holders) {

        // Builds an EventOnContentItemClick for the row, passes it as argument "e", and runs the
        // holders one after another in a background task on the activity's handler with the
        // event's item as data object; pos reaches the event as given, header included.
        IXoneApp ixoneApp = dataObject.getOwnerApp();
        IXoneObject ixoneObject = getObjectAt(pos, contentID);

        XoneBaseActivity activity = getBaseActivity();

        EventParamObject event = new EventOnContentItemClick(ixoneApp, ixoneObject, propName, pos);
        Object[] arguments = {new EventArg("e", event)};

        new EventCallbackTask.Builder()
            .setActivity(activity)
            .setDataObject(event.objItem)
            .setHandler(activity.getHandler())
            .setEventHolders(holders)
            .setArguments(arguments)
            .build()
                .runSeriallyAsyncTask();
    }

    private boolean handleLongPress(int pos, Object idx) {

        // Order: "onlongpressitem" callbacks, then a longpressitem node in the contents. False
        // when neither applies or the row object is missing, and the caller then shows the menu.
        List<ScriptSpec> holders = dataObject.getEventCallback("onlongpressitem", propName);

        if (holders != null) {
            runItemCallbacks(pos, idx, holders);
            return true;
        }

        Object itemCell = ItemLookup.getLongPressItem(dataObject, contentsName);

        if (itemCell == null)
            return false;

        IXoneObject ixoneObject = getObjectAt(pos, idx);

        if (ixoneObject == null)
            return false;

        startLongPressTask(ixoneObject, pos);

        return true;
    }

    public final void showLongPressMenu() {

        // An empty menu, from a read-only list or an editMask without bits 512, 2 and 4, shows no
        // dialog.
        List<Map<String, Object>> data = buildLongPressMenu();

        if (!data.isEmpty())
        {

            Context context = getContext();
            String theme = xoneApp.getInstance().getSavedState();
            AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(context, theme);

            builder.setTitle(StringIds.item_options_title);

            final XOneContentNormalView view = this;

            // -1 preselects no entry; a tap goes to onSingleChoice.
            builder.setSingleChoiceItems(new SimpleAdapter(context,
                                                        data,
                                                        LayoutIds.dialog_item,
                                            new String[]{"title"},
                                            new int[]{android.R.id.text1}),
                                        -1, (dialogInterface, which) -> view.onSingleChoice(dialogInterface, which));

            builder.setOnCancelListener(DialogInterface::dismiss);

            Dialog dialog = builder.create();
            XoneBaseActivity baseActivity = getBaseActivity();
            dialog.setOwnerActivity(baseActivity);
            dialog.show();

            // The message view exists only after show(), so the typeface is applied afterwards.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);

            if (textView != null)
                textView.setTypeface(baseActivity.getDefaultTypeface());
        }
    }

    public final void startLongPressTask(IXoneObject ixoneObject, int pos) {

        // The row is highlighted only with show-selected-item; otherwise any highlight is cleared
        // with -1.
        if (showSelectedItem) {
            selectedIndex = pos - headerCount;
            listAdapter.pushPosition(selectedIndex);
        } else
            listAdapter.pushPosition(-1);

        // disable the item while its script runs
        listAdapter.addDisabledPosition(pos);

        XOneContentNormalView view = this;

        // SERIAL_EXECUTOR runs AsyncTasks one at a time across the process, so this node waits
        // behind earlier node tasks. The callback re-enables the same raw position.
        new ExecuteNodeTask.Builder()
                .activity(activity)
                .target(ixoneObject)
                .handler(uiHandler)
                .methodName("longpressitem")
                .callback(e-> view.onLongPressDone(pos, e))
                .build()
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public final void onLongPressDone(final int pos, Exception e) {

        // The row is re-enabled whether or not the node failed.
        listAdapter.removeDisabledPosition(pos);
    }

    /**
     * Build long-press menu for current element. If the view is read-only,
     * return an empty list for menu suppression
     * @return Menu item list.
     */
    private List<Map<String, Object>> buildLongPressMenu() {

        // Entries appear in the order Open, Edit, Delete. Example: editMask 255 has bits 2 and 4
        // but not 512, giving Edit and Delete.
        List<Map<String, Object>> menu = new ArrayList<>();

        if (!this.isReadOnly()) {

            if ((editMask & 512) > 0)
                menu.add(buildMenuEntry(StringIds.open, 512));

            if ((editMask & 2) > 0)
                menu.add(buildMenuEntry(StringIds.edit, 2));

            if ((editMask & 4) > 0)
                menu.add(buildMenuEntry(StringIds.delete, 4));
        }

        return menu;
    }

    /**
     * "title" is what the SimpleAdapter of showLongPressMenu displays, and "mask" is read back by
     * onDialogItemClick.
     */
    public final Map<String, Object> buildMenuEntry(int resId, int mask) {

        String text = getResString(resId);

        Map<String, Object> item = new HashMap<>();
        item.put("title", text);
        item.put("mask", mask);

        return item;
    }

    public final void onSingleChoice(DialogInterface dialogInterface, int which) {

        try {
            // The dialog's own list adapter holds the menu maps, so the tapped entry is looked up
            // there.
            SimpleAdapter adapter = (SimpleAdapter) ((AlertDialog)dialogInterface).getListView().getAdapter();
            onDialogItemClick(adapter, which);
            dialogInterface.dismiss();
        } catch (Exception e) {
            logError(e);
        }
    }

    @Override
    public ActivityHost2 getXoneActivity() {
        return host.getXoneActivity();
    }

    /**
     * Load more records onto current collection
     */
    @Override
    public void getMoreRecords() {

        // The collection is fetched again, and the task gets recordsLimit, no park index and
        // boolean flags that differ from the first load in loadRecords. Its future replaces
        // loadTask, so a detach or the next scheduleLoad can cancel this page.
        IXoneCollection col = dataObject.Contents(contentsName);
        // Marked now, as the task's pre-execute step runs only after the rows laid out meanwhile
        // have asked for more, so they start no second load
        isListViewRefreshing = true;
        ContentLoadTask task = new ContentLoadTask(this, (col), columnItem, listAdapter, false, null, recordsLimit, true);

        if (loadAsync) {
            loadTask = task.startAsync();
        } else
            loadTask = task.runSeriallyAsyncTask();
    }

    @Override
    public void setRecordsEof(boolean end) {
        this.recordsEof = end;
    }

    @Override
    public boolean getRecordsEof() {
        return recordsEof;
    }

    @Override
    public int getScreenWidth() {
        return host.getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return host.getScreenHeight();
    }

    /**
     * Get currently selected row object
     */
    @Override
    public IXoneObject getSelectedObject() {

        // A nested paging row answers for itself; for a plain row the row id stored on the view
        // selects the object in the contents collection.
        View selected = this.currentItemView;

        if (selected instanceof ListPagingView)
            return ((ListPagingView)selected).getSelectedObject();

        if (selected != null) {
            Object key = EditInRowEvents.getRowId(selected);
            return EditInRowEvents.getRowObject(dataObject, contentsName, key);
        }

        return null;
    }

    @Override
    public WebView getWebView() {
        return host.getWebView();
    }

    @Override
    public String getSelectedProperty() {

        // The property is the current view's tag when it is a field view, else its parent's tag; a
        // nested paging view answers itself, and its errors go to uiHandler as messages.
        View currentItemView = this.currentItemView;
        String prop = null;

        if (currentItemView instanceof ListPagingView) {
            try {
                prop = ((ListPagingView)currentItemView).getSelectedProperty();
            } catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }
        } else if (currentItemView != null) {
            if (currentItemView instanceof IXoneView)
                prop = (String) currentItemView.getTag();
            else
                prop = (String) ((View)currentItemView.getParent()).getTag();
        }

        return prop;
    }

    @Override
    public Handler getUiHandler() {
        return host.getUiHandler();
    }

    /**
     * Return the associated collection name
     */
    public String getContentsName() {
        return contentsName;
    }

    @Override
    public void handleClick(View parentView) {
    }

    @Override
    public void openItem(Context context, View view, IXoneObject xoneObject, String prop, boolean value, int flags) {
        host.openItem(context, view, xoneObject, prop, value, flags);
    }

    @Override
    public void openItemDialog(Context context, View view, IXoneObject xoneObject, String prop, boolean value, int flags) {
        host.openItemDialog(context, view, xoneObject, prop, value, flags);
    }

    /**
     * Returns true if row editing is disabled
     * @return
     */
    public final boolean isReadOnly() {
        // Both maskEdit bits clear means no editing or viewing: maskEdit 0 is read-only, 2 is not.
        return ((getMaskEdit() & 1) <= 0 &&
                (getMaskEdit() & 2) <= 0);
    }

    /**
     * Refresh the items changed since the last call, and the selected one
     */
    @Override
    public void refreshList() {

        // History keys are row positions stored as text and parsed back, so a non-numeric key
        // throws. Negative positions are skipped, the history is cleared, and the selected row,
        // when not -1, is refreshed last; scrollTo2 posts itself when called off the main thread.
        if (listAdapter != null) {

            for (String key: (List<String>) listAdapter.getHistory()) {
                int pos = Integer.parseInt(key);

                if (pos >= 0)
                    scrollTo2(pos);
            }

            listAdapter.clearHistory();
            if (listAdapter.getSelection() != -1)
                scrollTo2(listAdapter.getSelection());
        }

    }

    @Override
    public void setIsListViewRefreshing(boolean bindingsChanged) {
        isListViewRefreshing = bindingsChanged;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return isListViewRefreshing;
    }

    @Override
    public void setLastIndexObjectView(int lastIndexView) {
        lastIndexObjectView = lastIndexView;
    }

    @Override
    public int getLastIndexObjectView() {
        return lastIndexObjectView;
    }

    /**
     * Returns pointer to XoneBaseActivity
     * @return
     */
    private XoneBaseActivity getBaseActivity() {
        return ((XoneBaseActivity)getActivity());
    }

    /**
     * Returns pointer to underlying AppContext
     * @return
     */
    private AppContext getApp() {
        return (AppContext) getContext().getApplicationContext();
    }

    /**
     * The view's context is cast to the caller's activity type, so a context of another type fails
     * where the result is used.
     */
    public <T extends Activity> T getActivity() {
        return (T) getContext();
    }

    public <T extends Activity> T getParentActivity() {
        return getActivity();
    }

    /**
     * Sets view masking value
     * @param mask
     */
    public void setMaskEdit(int mask) {
        this.maskEdit = mask;
    }

    /**
     * Returns current editing mask
     * @return
     */
    public int getMaskEdit() {
        return maskEdit;
    }

    /**
     * Obtain "contents" attribute from current property
     * @return Contents name.
     */
    private String getContentsNameFromProperty() {
        return ((dataObject != null) && (propName != null))?dataObject.FieldPropertyValue(propName, "contents"):null;
    }

    /**
     * Get list adapter
     * @return list adapter
     */
    public CollectionAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Set the edit mask (and the mask, if defined) and reload the records
     * @param maskEdit New edit mask
     * @param mask Mask, if defined (null otherwise)
     */
    public void applyMaskAndRefresh(int maskEdit, String mask) {

        // maskEdit is always replaced; editMask only when a mask is given, and a non-numeric mask
        // throws NumberFormatException.
        setMaskEdit(maskEdit);
        if (!TextUtils.isEmpty(mask))
            editMask = Integer.parseInt(mask);

        if (dataObject == null)
            return;

        // A "selecteditem" variable on the collection is consumed once: text "3" or the number 3
        // both select index 3 and push it to the adapter, and unparsable text is printed and keeps
        // the old index.
        Object selItem = collection.getVariables("selecteditem");

        if (selItem != null) {

            if (selItem instanceof CharSequence)
                try {
                    selectedIndex = Integer.parseInt(selItem.toString());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            else
                selectedIndex = ValueConverter.toInt(selItem);

            collection.setVariables("selecteditem", null);
            listAdapter.pushPosition(selectedIndex);
        }

        // A "refreshindex" variable, if set, is handed to the load as the park index.
        loadRecords(StringUtils.toStringOrNull(collection.getVariables("refreshindex")));
    }

    /**
     * Load records, unless the load has been rescheduled
     * @param parkIndex
     */
    public void loadRecords(String parkIndex) {

        // scheduleLoad may cancel a running load and post this call again; then nothing more
        // happens now.
        if (scheduleLoad(parkIndex))
            return;

        IXoneCollection collection = dataObject.Contents(contentsName);

        // Macros are applied to a freshly fetched collection before the loading footer appears and
        // the task starts.
        MacroUtils.applyMacros(dataObject, collection, macros);
        setRowSelected(0, false);

        // The task gets the park index and page size; its future is kept so a later load or a
        // detach can cancel it.
        ContentLoadTask task = new ContentLoadTask(this, collection, columnItem, listAdapter, true, parkIndex, recordsLimit, false);

        if (loadAsync) {
            loadTask = task.startAsync();
        } else {
            loadTask = task.runSeriallyAsyncTask();
        }
    }

    /**
     * Scroll to item specified in index field
     * @param args Index to scroll to
     */
    @ScriptAllowed
    @Keep
    public void scrollTo(Object... args) {

        // Exactly one argument is required; values that give -1 are ignored. Off the main thread
        // the scroll is posted and its errors are logged.
        Utils.checkArgCount("ScrollTo", args, 1);
        int index = ValueConverter.toIntOr(args[0], -1);

        if (index < 0)
            return;

        if (Utils.isMainThread()) {
            smoothScrollToPositionFromTop(index, 0, 0);
            return;
        }

        final XOneContentNormalView view = this;
        view.post(()-> view.scrollToPositionSafely(index));
    }

    public final void scrollToPositionSafely(int index) {

        try {
            smoothScrollToPositionFromTop(index, 0, 0);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Reload the data object of the item at the specified index and rebind its view
     * @param index
     */
    @Override
    public void scrollTo2(final int index) {

        // This refreshes a single row. Off the main thread the call is posted and re-entered
        // through refreshItemSafely, which logs errors.
        if (!Utils.isMainThread()) {
            final XOneContentNormalView view = this;
            view.post(()-> view.refreshItemSafely(index));

            return;
        }

        // Only valid positions holding a ListItemCache are refreshed; other items are left alone.
        if (listAdapter.isValidPosition(index)) {
            ScriptObject mItem = listAdapter.getItem(index);

            if ( (mItem instanceof ListItemCache) ) {
                IXoneObject ixoneObject;

                ListItemCache listItemCache = (ListItemCache)mItem;
                Object mObject = listItemCache.getObjectKey();

                // Key types: non-empty text is an id, and Long or other Number values are indexes;
                // empty text or any other type throws.
                if (mObject instanceof CharSequence) {
                    String strID = mObject.toString();
                    if (TextUtils.isEmpty(strID))
                        throw new NullPointerException("refreshItem(): Error, cannot get object id");

                    ixoneObject = dataObject.Contents(contentsName).get(strID);
                } else if (mObject instanceof Long)
                    ixoneObject = dataObject.Contents(contentsName).get(((Long) mObject).longValue());
                else
                    if (mObject instanceof Number)
                        ixoneObject = dataObject.Contents(contentsName).get(((Number)mObject).intValue());
                    else
                        throw new NullPointerException("refreshItem(): Error, cannot get object");

                listItemCache.refresh(ixoneObject);

                // The row view is found by tag, the item's hint when set, else its index as an
                // Integer. Only ContentFramePage rows are rebound; a row with no attached child is
                // not rebound here.
                View rowView = Utils.findChildByTag(this, StringUtils.isEmpty(mItem.getHint())?Integer.valueOf(mItem.getIndex()):mItem.getHint());

                if (rowView instanceof ContentFramePage) {
                    listAdapter.rebindView(index, rowView);
                }
            }

        }
    }

    @Override
    public void openUrl(Context applicationContext, View itemRoot, String index) {
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Never reports horizontal scrollability, so horizontally scrolling parents keep sideways
        // gestures.
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        if (getContext() == null)
            return super.onTouchEvent(event);

        event.getActionMasked();

        return super.onTouchEvent(event);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Consumes the fling once the last entry of the wrapped adapter, footer included, is visible,
     * so nested flinging stops at the list end.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {

        // do not fling if the list end has been reached
        if ((getAdapter() != null) && (getChildCount() >= 0))
            if (getLastVisiblePosition() == getAdapter().getCount() - 1)
                return true;

        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored for isReady.
        this.scrollState = scrollState;
    }

    /**
     * Drag listener implementation: runs the "ondrop" callbacks
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {

        // Without a data object or property there are no callbacks. Holders are fetched per drop,
        // given an EventOnDrop as argument "e" and run serially on the context's handler; true
        // reports the drop as handled, and false follows when no holders exist or starting fails.
        if (dataObject == null || TextUtils.isEmpty(propName))
            return false;

        try {

            List<ScriptSpec> holders = dataObject.getEventCallback("ondrop", propName);

            if (holders == null)
                return false;

            ActivityHost2 context = (ActivityHost2) getContext();

            EventOnDrop oEvent = new EventOnDrop(dataObject.getOwnerApp(), dataObject, propName, event);
            Object[] arguments = {new EventArg("e", oEvent)};

            new EventCallbackTask.Builder()
                .setActivity(context)
                .setDataObject(dataObject)
                .setHandler(context.getHandler())
                .setEventHolders(holders)
                .setArguments(arguments)
                .build()
                     .runSeriallyAsyncTask();

            return true;
        } catch (Exception e) {
            logError(e);
        }

        return false;
    }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // The running load is cancelled with interruption when the list leaves the window, and
        // loadTask is cleared so scheduleLoad later sees no load.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

    }

    /**
     * Upon item checking event, delegate to the in-row event handler
     * @param buttonView CheckBox reference
     * @param isChecked New control state
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only in edit-in-row mode: the row becomes the selection before the in-row handler
        // processes the new state.
        if (listAdapter.isReversed()) {
            selectedIndex = findItemPosition(buttonView) - headerCount;
            listAdapter.setSelection(selectedIndex);
            if (clickHandler!=null)
                clickHandler.onCheckedChanged(buttonView, isChecked, this);
        }
    }

    /**
     * Focus change
     * @param v Focused view
     * @param hasFocus True if pointed by focus
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        try {

            // Skipped without a host or activity, or when the host activity reports canGoBack;
            // otherwise in-row focus changes go to the click handler with the host's scroll
            // offsets.
            if (host == null)
                return;

            ActivityHost2 xoneActivity = host.getXoneActivity();
            if (xoneActivity == null || xoneActivity.canGoBack())
                return;

            if ((listAdapter != null) && listAdapter.isReversed())
                clickHandler.onFocusChange(getContext(), dataObject, this, listAdapter, contentsName, v, ((View) host).getScrollX(), ((View) host).getScrollY(), hasFocus);

        } catch(Exception e) {
            logError(e);
        }
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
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
    public void setSelectedView(View v) {
        setItemSelected(v, true);
    }

    @Override
    public void setItemSelected(View v, boolean updateXoneSelectedView) {

        // currentItemView changes first, since getSelectedObject and getSelectedProperty read it.
        // The activity records this list, not the row, as its selected view, together with
        // propName.
        currentItemView = v;

        XoneBaseActivity activity = getBaseActivity();

        if (updateXoneSelectedView)
            activity.updateLastFocusedView2();
        activity.setSelectedView(this);

        activity.setSelectedPropName(propName);
    }

    /**
     * Process dialog option selection
     * @param adapter Pointer to dialog-based adapter
     * @param index Clicked item index
     */
    public void onDialogItemClick(final SimpleAdapter adapter, final int index) {

        // Menu choices map back through their mask: 512 and 2 both open the edit activity for
        // longPressedItem, 4 asks before deleting, and an entry without a mask is ignored.
        Map<String, Object> optionSelected = (Map<String, Object>) adapter.getItem(index);

        Integer maskSelected = (Integer) optionSelected.get("mask");

        if (maskSelected == null)
            return;

        switch (maskSelected) {
        case 512:
        case 2:
            startEditActivity(longPressedItem);
            break;
        case 4:
            showDeleteConfirm();
            break;
        default:
            break;
        }

    }

    private String getResString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Display delete confirmation dialog
     */
    private void showDeleteConfirm() {

        // Confirming runs confirmDelete on this list; the negative button only dismisses.
        String theme = xoneApp.getInstance().getSavedState();
        AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(getContext(), theme);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(StringIds.delete);
        builder.setMessage(StringIds.delete_message);

        final XOneContentNormalView view = this;

        builder.setPositiveButton(StringIds.button_positive, (dialog, which) -> view.confirmDelete(dialog, which));
        builder.setNegativeButton(StringIds.button_negative, Utils::dismissDialogListener);

        Dialog dialog = builder.create();

        XoneBaseActivity activity = getBaseActivity();
        dialog.setOwnerActivity(activity);
        dialog.show();

        // Must call show() prior to fetching text view
        TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
        if(messageView!=null)
            messageView.setTypeface(activity.getDefaultTypeface());
    }

    public boolean hasDropCallback() {

        // Used by createView to decide on the drag listener; true when "ondrop" callbacks exist
        // for the property.
        if (dataObject == null || TextUtils.isEmpty(propName))
            return false;

        List<ScriptSpec> holders = dataObject.getEventCallback("ondrop", propName);

        return (holders != null);
    }

    /**
     * Clear selected single item, notifying change to list
     */
    @ScriptAllowed
    @Keep
    public void clearSelectedItem() {

        if (null != listAdapter) {
            // The adapter's current position is cleared with -1 and that row rebound through
            // scrollTo2 so its highlight disappears; without a valid current item nothing happens.
            int index = listAdapter.getCurrentPosition();

            if ((index >= 0) && (null != listAdapter.getItem(index))) {
                listAdapter.pushPosition(-1);
                scrollTo2(index);
            }
        }
    }

    /**
     * Select an item of the list
     * @param args
     */
    @ScriptAllowed
    @Keep
    public void setSelectedItem(Object... args) {

        Utils.checkArgsPresent("SetSelectedItem", args);
        Utils.checkArgCount("SetSelectedItem", args, 1);

        if (listAdapter == null)
            return;

        // Indexes outside 0 to count - 1, including the -1 fallback, are ignored. Example: index 2
        // on a five-row adapter is pushed as the selection and that row rebound.
        int index = ValueConverter.toIntOr(args[0], -1);

        if ((index < 0) || (index >= listAdapter.getCount()))
            return;

        if (null != listAdapter.getItem(index)) {
            listAdapter.pushPosition(index);
            scrollTo2(index);
        }
    }

    /**
     * Delete the long-pressed item after confirmation
     * @param dialog
     * @param which
     */
    public final void confirmDelete(DialogInterface dialog, int which) {

        try {

            // Without a long-pressed key only the dialog is dismissed. An Integer key removes the
            // row by index, a String key deletes it by id, and the list then reloads with the
            // current masks; the finally block dismisses the dialog on every path.
            if (longPressedItem == null)
                return;

            IXoneCollection coll = dataObject.Contents(contentsName);

            if (!(longPressedItem instanceof String))
                coll.RemoveItem( ((Integer) longPressedItem).intValue() );
            else
                coll.DeleteItem((String) longPressedItem);
            longPressedItem = null;

            applyMaskAndRefresh(getMaskEdit(), mask);

        } catch (Exception e) {
            logError(e);
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * Obtain a child view by its zero-based index
     * @param args
     * @return
     */
    @ScriptAllowed
    @Keep
    public View getView(Object... args) {

        Utils.checkArgCount("GetView", args, 1);
        int index = ValueConverter.toIntOr(args[0], -1);

        // The index counts attached child views, not adapter positions, so the result depends on
        // scrolling; an index past the children gives null.
        if (index == -1)
            return null;

        return getChildViewAt(index);
    }

    public final View getChildViewAt (final int index) {
        return this.getChildAt(index);
    }

    /**
     * Obtain a child view only if its class is scriptable
     * @param index View index
     * @return View instance or null
     */
    public final View getScriptableChildAt (final int index) {

        View view = getChildViewAt(index);

        if (view == null)
            return null;

        // Children whose class lacks the ScriptAllowed annotation are withheld from scripts.
        if (view.getClass().getAnnotation(ScriptAllowed.class) == null)
            return null;

        return view;
    }

    /**
     * Add an object of its own collection to the list
     * @param args the object to be added
     * @return the created view, or null when the row is off screen
     * @throws InterruptedException
     */
    @ScriptAllowed @Keep
    public View addToDataset(Object... args) throws InterruptedException {

        Utils.checkArgsPresent("AddToDataset", args);
        Utils.checkArgCount("AddToDataset", args, 1);
        Object proto =  args[0];

        if (listAdapter == null)
            return null;

        if (proto == null)
            throw new NullPointerException("AddToDataset" + "(): Argument cannot be null");

        if (!(proto instanceof xone.runtime.core.XoneDataObject))
            throw new IllegalArgumentException("AddToDataset(): Invalid argument of type " + proto.getClass().getSimpleName());

        xone.runtime.core.XoneDataObject xoneObject = (xone.runtime.core.XoneDataObject) proto;

        // The row is built against the object's own owner collection and the object is not added
        // to the contents collection; addItem does that first.
        xone.runtime.core.XoneDataCollection collection = xoneObject.getOwnerCollection();

        FieldRegistry fmHelper = new FieldRegistry(collection, columnItem, 2, false);

        final ListItemCache item = new ListItemCache(fmHelper.getContainerMap(), fmHelper.getFieldMap(),
                                                    xoneObject, columnItem, null);

        XOneContentNormalView view = this;

        // Appending must run through TaskExecutors.callAndWait, and the returned index is the new
        // item's position, past the header row. The loop below polls every 100 ms until the list has
        // laid out the new row, blocking the calling thread meanwhile; a row off screen has no view.
        int index = (Integer) TaskExecutors.callAndWait(()-> view.findPositionForAdd(item)) + headerCount;
        // getChildAt takes an index among attached children, hence the subtraction of the first
        // visible position; a row outside the attached range reads as null.
        View childView = getChildAt(index - getFirstVisiblePosition());

        while (isLayoutRequested()) {
            Thread.sleep(100);
            childView = getChildAt(index - getFirstVisiblePosition());
        }

        return childView;
    }

    public final Integer findPositionForAdd(ListItemCache item) {

        return ListAdder.appendItem(listAdapter, item);
    }

    /**
     * Add an object to the contents collection and to the list
     * @param args Must contain one data object
     * @return the created view, or null when the row is off screen
     * @throws InterruptedException
     */
    @ScriptAllowed @Keep
    public View addItem(Object... args) throws InterruptedException {

        Utils.checkArgsPresent("AddItem", args);
        Utils.checkArgCount("AddItem", args, 1);
        Object proto =  args[0];

        if (listAdapter == null)
            return null;

        if (proto == null)
            throw new NullPointerException("AddItem" + "(): Argument cannot be null");

        if (!(proto instanceof xone.runtime.core.XoneDataObject))
            throw new IllegalArgumentException("AddItem(): Invalid argument of type " + proto.getClass().getSimpleName());

        xone.runtime.core.XoneDataObject xoneObject = (xone.runtime.core.XoneDataObject) proto;

        // The object joins the contents collection before its row is built, so the list and the
        // collection agree.
        xone.runtime.core.XoneDataCollection collection = (xone.runtime.core.XoneDataCollection)dataObject.Contents(contentsName);
        collection.AddItem(xoneObject);

        FieldRegistry fmHelper = new FieldRegistry(collection, columnItem, 2, false);

        final ListItemCache item = new ListItemCache(fmHelper.getContainerMap(), fmHelper.getFieldMap(),
                                                        xoneObject, columnItem, null);

        XOneContentNormalView view = this;

        // The row's view exists once the list has laid it out, and only while it is on screen
        int index = (Integer) TaskExecutors.callAndWait(()-> view.findPositionFor(item)) + headerCount;
        // The list position is the appended index plus the header, and the child lookup subtracts
        // the first visible position; it is read again after each 100 ms sleep while a layout is
        // requested.
        View childView = getChildAt(index - getFirstVisiblePosition());

        while (isLayoutRequested()) {
            Thread.sleep(100);
            childView = getChildAt(index - getFirstVisiblePosition());
        }

        return childView;

    }

    public final Integer findPositionFor(ListItemCache item) {

        return ListAdder.appendItem(listAdapter, item);
    }

    /**
     * Run the "onselecteditem" callbacks or the "selecteditem" node, if any
     * @return true if the event was handled
     */
    public boolean handleSelectedItemEvent(int index, Object objectKey) {

        // Order: "onselecteditem" callbacks, then a selecteditem node in the contents. True is
        // returned once that node and the collection exist, even when startSelectTask then finds
        // no row object, so the edit page stays closed.
        List<ScriptSpec> holders = dataObject.getEventCallback("onselecteditem", propName);

        if (holders != null) {
            runItemCallbacks(index, objectKey, holders);
            return true;
        }

        Object item = ItemLookup.getSelectedItem(dataObject, contentsName);

        if (item == null)
            return false;

        IXoneCollection collection = findContents(dataObject, contentsName);

        if (collection == null)
            return false;

        startSelectTask(collection, index, objectKey);

        return true;
    }

    public final void startSelectTask(IXoneCollection collection, int pos, Object idx) {

        IXoneObject ixoneObject;

        // Key rules as in getObjectAt: a non-empty String is an id, any other key an Integer
        // index, and null or empty keys use the position minus the header.
        if (idx != null) {
            if (!(idx instanceof String) || !TextUtils.isEmpty((String) idx))
                if (idx instanceof String)
                    ixoneObject = getObjectById(collection, (String)idx);
                else
                    ixoneObject = collection.get( ((Integer)idx).intValue() );
            else
                ixoneObject = collection.get(pos - headerCount);
        } else
            ixoneObject = collection.get(pos - headerCount);

        if (ixoneObject == null)
            return;

        if (showSelectedItem) {
            selectedIndex = pos - headerCount;
            listAdapter.pushPosition(selectedIndex);
        } else
            listAdapter.pushPosition(-1);

        // The attached child at index pos, when its class is scriptable, is passed to the node;
        // otherwise null is passed.
        View itemView = getScriptableChildAt(pos);

        // disable the item while its script runs
        listAdapter.addDisabledPosition(pos);

        XOneContentNormalView view = this;

        // Runs the selecteditem node on the row object through the process-wide serial executor;
        // onSelectDone re-enables the raw position afterwards.
        new ExecuteNodeTask.Builder()
                .activity(activity)
                .target(ixoneObject)
                .handler(uiHandler)
                .methodName("selecteditem")
                .args(itemView)
                .callback(e-> view.onSelectDone(pos, e))
                .build()
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public final void onSelectDone(final int pos, Exception e) {

        listAdapter.removeDisabledPosition(pos);
    }

    /**
     * Select a row and, if the collection declares a "row-selected" property,
     * mark it on the selected object only
     * @param position
     * @param objectKey
     */
    public void selectItem(int position, Object objectKey) {

        if (showSelectedItem) {
            selectedIndex = position - headerCount;
            listAdapter.pushPosition(selectedIndex);
        } else
            listAdapter.pushPosition(-1);

        // Row lookup follows the same key rules as getObjectAt.
        IXoneCollection collection = dataObject.Contents(contentsName);

        if (collection == null)
            return;

        IXoneObject ixoneObject;

        if (objectKey != null && (!(objectKey instanceof String) || !TextUtils.isEmpty((String) objectKey))) {
            if (objectKey instanceof String)
                ixoneObject = collection.get((String) objectKey);
            else
                ixoneObject = collection.get(((Integer) objectKey).intValue());
        } else
            ixoneObject = collection.get(position - headerCount);

        if (ixoneObject == null)
            return;

        // Asks the collection properties for a prop node with row-selected "true"; that node's
        // name is the field marking the chosen row.
        XmlNode node = collection.getProperties().createChildNode("prop", "row-selected", "true");

        if (node != null) {
            String field = node.getAttribute("name");
            String rowSelected = collection.FieldPropertyValue(field, "row-selected");

            // When that field's row-selected attribute is true, every other object gets 0 and the
            // chosen one 1. Example: under a toolbar, position 3 sets object 2 to 1 and all others
            // to 0.
            if (StringUtils.toBoolean(rowSelected, false)) {
                for (int i = 0; i < collection.getCount(); i++) {
                    if (i != position - headerCount)
                        collection.get(i).put(field, 0L);
                }
                ixoneObject.put(field, 1L);
            }
        }

        // Sends the load-complete message so the receiver picks up the marks.
        onLoadComplete();
    }

    /**
     * Returns collection item for specified position
     * @param pos
     * @param idx
     * @return
     */
    public final IXoneObject getObjectAt(final int pos, final Object idx) {

        IXoneCollection collection = findContents(dataObject, contentsName);

        if (collection == null)
            return null;

        if (idx != null) {
            // An empty String key counts as no key and falls through to the position.
            if (!(idx instanceof String) || !TextUtils.isEmpty((String) idx))
                if (idx instanceof String)
                    return getObjectById(collection, (String) idx);
                else
                    return collection.get(((Integer) idx).intValue());
        }

        return collection.get(pos - headerCount);
    }

    /**
     * Run the node or event named by the "method" attribute of a row field
     * @param objectId id or index of the row object
     * @param prop field name
     * @param view clicked view
     */
    public final void executeItemMethod(Object objectId, String prop, View view) {

        IXoneCollection collection = findContents(dataObject, contentsName);

        if (collection == null)
            return;

        IXoneObject ixoneObject;

        // A String id is looked up by id; any other id is cast to Integer and used as an index.
        if (objectId instanceof String)
            ixoneObject = getObjectById(collection, (String) objectId);
        else
            ixoneObject = collection.get(((Integer) objectId).intValue());

        try {
            if (ixoneObject == null || StringUtils.isEmpty(prop))
                return;

            String method = ixoneObject.FieldPropertyValue(prop, "method");

            if (StringUtils.isEmpty(method))
                return;

            // The "method" text is trimmed and lower-cased with Locale.US, so the prefix test does
            // not depend on the device locale.
            String methodCall = method.trim();
            Locale locale = Locale.US;

            if (methodCall.toLowerCase(locale).startsWith("executenode")) {
                int start = methodCall.indexOf("(");
                int end = methodCall.lastIndexOf(")");

                // "executenode" has 11 letters, so the opening parenthesis must sit at index 11 or
                // later and before the last closing one. Example: "ExecuteNode(save)" gives start
                // 11, end 16 and node name "save".
                if (start > 10 && start < end) {
                    String nodeName = methodCall.substring(start + 1, end);

                    if (!StringUtils.isEmpty(nodeName)) {
                        // The node must exist in the contents; otherwise the exception is posted
                        // to uiHandler.
                        if (ItemLookup.getItemProperty(dataObject, contentsName, nodeName) == null)
                            throw new IllegalArgumentException("Error, node " + nodeName + " not found");

                        // Non-button views run the node on uiHandler; a button runs it on the
                        // activity's handler and is handed to the task.
                        if (!(view instanceof XOneButton)) {
                            new ExecuteNodeTask.Builder()
                                    .activity(activity)
                                    .target(ixoneObject)
                                    .handler(uiHandler)
                                    .methodName(nodeName)
                                    .build()
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            return;
                        }

                        if (!StringUtils.isEmpty(nodeName)) {
                            new ExecuteNodeTask.Builder()
                                    .activity(activity)
                                    .target(ixoneObject)
                                    .handler(activity.getHandler())
                                    .methodName(nodeName)
                                    .button((Button) view)
                                    .build()
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    }
                }
            } else if (methodCall.toLowerCase(locale).startsWith("fireevent")) {
                int start = methodCall.indexOf("(");
                int end = methodCall.lastIndexOf(")");

                // "fireevent" has 9 letters, so the parenthesis needs index 9 or later. The event
                // runs as a node on the parent data object, not the row, through the host's
                // activity and handler; text with any other prefix is ignored.
                if (start > 8 && start < end) {
                    String eventName = methodCall.substring(start + 1, end);

                    if (!StringUtils.isEmpty(eventName)) {
                        new ExecuteNodeTask.Builder()
                                .activity(host.getXoneActivity())
                                .target(dataObject)
                                .handler(host.getUiHandler())
                                .methodName(eventName)
                                .build()
                                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }
            }
        } catch (Exception e) {
            MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
        }
    }

    /**
     * Set the date and/or time values of the selected field
     */
    @Override
    public synchronized void invokeMethod(String date, String time, boolean refreshAfter) {

        // A nested paging row sets the values itself. Otherwise the selected property and view are
        // captured now on the calling thread, and the values are written in a parallel
        // CallbackJob.
        View currentItemView = this.currentItemView;

        if (currentItemView instanceof ListPagingView) {
            try {
                ((ListPagingView) currentItemView).setDateTime(date, time, refreshAfter);
                onLoadComplete();
            } catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }
        } else {

            String selectedProperty = getSelectedProperty();
            View selectedView = getSelectedView();
            XoneBaseActivity baseActivity = (XoneBaseActivity) host.getXoneActivity();

            CallbackJob.Callback callback = new CallbackJob.Callback() {

                @Override
                public void onStart() {
                    TaskEvents.start(this);
                }

                @Override
                public void doInBackground() {
                    try {
                        IXoneObject selectedObject = XOneContentNormalView.this.getSelectedObject();
                        String timeValue = time;
                        String dateValue = date;

                        if (selectedObject != null && !TextUtils.isEmpty(selectedProperty)) {

                            // Cases in order: both values set date and time; a field of type T
                            // whose mask matches "Hh#:#Mm" gets only the time, from the argument
                            // or the time_value text beside the selected view; a lone date gets
                            // time "00:00:00"; a lone time takes the date from the date_value
                            // text. Both empty writes two empty values.
                            if (!TextUtils.isEmpty(dateValue) && !TextUtils.isEmpty(timeValue)) {
                                baseActivity.setFieldValues(selectedObject, selectedProperty, new String[]{dateValue, timeValue}, false, true);
                                return;
                            }

                            if (selectedObject.FieldPropertyValue(selectedProperty, "type").startsWith("T")
                                    && StringUtils.matchesMask("Hh#:#Mm", selectedObject.FieldPropertyValue(selectedProperty, "mask"))) {
                                String value = TextUtils.isEmpty(timeValue)
                                        ? String.valueOf(((TextView) ((LinearLayout) selectedView.getParent())
                                        .findViewById(ViewIds.time_value)).getText()) : timeValue;
                                baseActivity.setFieldValues(selectedObject, selectedProperty, new String[]{value}, false, true);
                                return;
                            }

                            if (!TextUtils.isEmpty(dateValue) && TextUtils.isEmpty(timeValue)) {
                                timeValue = "00:00:00";
                            } else if (TextUtils.isEmpty(dateValue) && !TextUtils.isEmpty(timeValue)) {
                                dateValue = String.valueOf(((TextView) ((LinearLayout) selectedView.getParent())
                                        .findViewById(ViewIds.date_value)).getText());
                            }

                            baseActivity.setFieldValues(selectedObject, selectedProperty, new String[]{dateValue, timeValue}, false, true);
                        }
                    } catch (Exception e) {
                        // Errors inside the job are logged here and never reach onError.
                        baseActivity.logError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    MessageDispatcher.postErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
                }

                @Override
                public void onSuccess() {
                    if (refreshAfter) {
                        try {
                            XOneContentNormalView.this.refreshList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            new CallbackJob(callback).runParallel();
        }
    }

    @Override
    public void setTouchLocked(final boolean locked, final boolean onlySelectedView) {
    }

    @Override
    public void onLoadComplete() {
        // arg1 marks the message kind and the "prop" entry carries this list's property name for
        // the receiving handler.
        Message message = uiHandler.obtainMessage();
        message.arg1 = 404;
        Bundle bundle = new Bundle();
        bundle.putString("prop", propName);
        message.setData(bundle);
        uiHandler.sendMessage(message);
    }

    @Override
    public void setSelectedIndex(int position) {
        // Same pattern with kind 405, the position travelling in arg2.
        Message message = uiHandler.obtainMessage();
        message.arg1 = 405;
        message.arg2 = position;
        Bundle bundle = new Bundle();
        bundle.putString("prop", propName);
        message.setData(bundle);
        uiHandler.sendMessage(message);
    }

    @Override
    public List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public List<CssStyle> getListPropData() {
        return null;
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public void setExternalEnabled(boolean value) {

        // Disabling also removes the item listeners and enabling restores both, so no row taps
        // arrive while disabled.
        if (value) {
            setEnabled(true);
            setOnItemClickListener(this);
            setOnItemLongClickListener(this);
        }
        else {
            setEnabled(false);
            setOnItemClickListener(null);
            setOnItemLongClickListener(null);
        }
    }

    @Override
    public String getCellBackgroundImage() {
        return cellBackgroundImage;
    }

    @Override
    public PropertyNamed getCssItem() {
        return cssItem;
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public void startIntent(Intent data) {

        // Only a result carrying a non-empty "ID" extra is applied. A nested paging row takes the
        // intent itself; a field row, or the nearest field view at or above the current row,
        // receives the id as a linked value.
        String id = data.getStringExtra("ID");

        if (TextUtils.isEmpty(id))
            return;

        if (currentItemView instanceof ListPagingView)
            try {
                ((ListPagingView)currentItemView).startIntent(data);
                onLoadComplete();
            } catch(Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }
        else if (currentItemView instanceof IXoneView) {
            applyLinkedField((IXoneView) currentItemView, id);
        } else if (currentItemView != null) {
            final IXoneView xoneView = findXoneView(currentItemView);
            if (xoneView != null)
                applyLinkedField(xoneView, id);
        }
    }

    public final void applyLinkedField(IXoneView xoneView, String id) {

        try {
            IXoneObject linkedObject = xoneView.getDataObject();

            final String strSrcField = xoneView.getPropName();

            // Both "linkedfield" and "linkedto" must be set on the source field; only the linkedto
            // field receives the value.
            final String strLinkedField = linkedObject.FieldPropertyValue(strSrcField, "linkedfield");
            final String strLinkedTo = linkedObject.FieldPropertyValue(strSrcField, "linkedto");

            if (StringUtils.isEmpty(strLinkedField) || StringUtils.isEmpty(strLinkedTo))
                return;

            String mapCol = linkedObject.FieldPropertyValue(strLinkedTo, "mapcol");
            IXoneCollection mapCollection = linkedObject.getOwnerCollection().getOwnerApp().GetCollection(mapCol);

            // The "mapcol" collection decides the key type: unless its "stringkey" is true the id
            // goes through Integer.valueOf, which throws for non-numeric ids.
            final String strStringKey = mapCollection.CollPropertyValue("stringkey");
            final boolean isNumericId = !StringUtils.toBoolean(strStringKey, false);

            final Object[] args = (isNumericId)?new Object[]{ Integer.valueOf(id) }:
                                                new Object[]{ id };

            FieldUriUtils.assignFieldValues(getContext(), linkedObject, strLinkedTo, args);

            // A list cache and the object behind it both receive the value, so the row and the
            // stored object agree.
            if (linkedObject instanceof ListItemCache) {
                linkedObject = ((ListItemCache)linkedObject).getXoneObject();

                FieldUriUtils.assignFieldValues(getContext(), linkedObject, strLinkedTo, args);
            }

            refreshList();
        } catch (Exception e) {
            // Failures are rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void layoutChildren() {

        try {
            // An IllegalStateException whose message contains "the adapter has changed" is logged
            // and answered with a fresh notifyDataChanged instead of being rethrown; any other
            // one, or one without a message, is printed and rethrown.
            super.layoutChildren();
        } catch (IllegalStateException e) {
            String message = e.getMessage();

            if (TextUtils.isEmpty(message)) {
                e.printStackTrace();
                throw e;
            }

            if (!message.contains("the adapter has changed")) {
                e.printStackTrace();
                throw e;
            }

            Utils.logMessage("XOneAndroidFramework",
                    "Hack: IllegalStateException thrown on layoutChildren(). Notifying the dataset again");
            notifyDataChanged();
        }
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return super.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        super.stopNestedScroll();
    }

    @Override
    public boolean isNestedScrollingEnabled() {

        if (super.isNestedScrollingEnabled())
            return true;
        return false;
    }

    @Override
    public <T extends View> T getFooterView() {
        return (T) footerView;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {

        // nested scrolling is always enabled
        try {
            // The requested value is ignored; any exception from the superclass is printed.
            super.setNestedScrollingEnabled(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflate the footer layout
     * @return
     */
    private LinearLayout createFooterView() {

        // The footer is inflated without a parent and kept in footerView for the footer methods;
        // it takes no clicks and no touch-mode focus.
        this.footerView = (LinearLayout)View.inflate(getContext(), LayoutIds.footer, null);

        footerView.setClickable(false);
        footerView.setFocusableInTouchMode(false);

        return footerView;
    }

    /**
     * Apply style to divider
     */
    private void applyDividerStyle() {

        // Divider height in dp from "divider-height", default 4, converted to pixels. A divider
        // image wins over "divider-color"; with neither, the divider drawable is null.
        int dividerHeight = ValueConverter.toIntOr(dataObject.FieldPropertyValue(propName, "divider-height"), 4);
        Drawable background = getDividerBackgroundImage();

        background = (background != null)?background:getDividerBackgroundColor();

        setDivider(background);
        setDividerHeight( (int) Utils.dpToPxCtx(getContext(), dividerHeight) );
    }

    public final void refreshItemSafely (int position) {

        try {
            scrollTo2(position);
        } catch (Exception e) {
            logError(e);
        }
    }

    public final boolean isSelectionEnabled() {

        // Needs a selecteditem node in the contents as well as show-selected-item.
        if (ItemLookup.getSelectedItem(dataObject, contentsName) == null)
            return false;

        return showSelectedItem;
    }

    /**
     * Get the divider background image
     * @return divider drawable, or null
     */
    private Drawable getDividerBackgroundImage() {

        // The path is resolved with the app's version name and language; an empty value, an
        // unresolved path or a bitmap that fails to load gives null.
        String background = dataObject.FieldPropertyValue(propName, "divider-background");

        if (TextUtils.isEmpty(background))
            return null;

        xoneApp appContext = xoneApp.getInstance();
        final String resolvedPath = Utils.resolvePath(appContext.getVersionName(), appContext.getLanguage(), background, false, 2);

        if (TextUtils.isEmpty(resolvedPath))
            return null;

        final Bitmap bitmap = ImageUtils.loadBitmap(resolvedPath, 0, 0, false);

        if (bitmap == null)
            return null;

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Get the divider background color
     * @return divider background color
     */
    private Drawable getDividerBackgroundColor() {

        String colorValue = dataObject.FieldPropertyValue(propName, "divider-color");
        if (TextUtils.isEmpty(colorValue))
            return null;

        // An unparsable color falls back to transparent.
        return new ColorDrawable(StringUtils.parseColor(colorValue, Color.TRANSPARENT));
    }

    /**
     * Add the toolbar as list header, if enabled
     */
    public final void setupToolbar() {

        IXoneCollection collection = this.collection;

        // Skipped without a collection or when "show-toolbar" is false, default true. A child
        // already carrying the toolbar id is reused, else the layout is inflated; it is styled,
        // its two buttons wired to onClick, and it becomes the header that headerCount counts.
        if (collection == null || !StringUtils.toBoolean(collection.CollPropertyValue("show-toolbar"), true))
            return;

        toolbar = findViewById(ViewIds.toolbar);
        if (toolbar == null)
            toolbar = View.inflate(getContext(), LayoutIds.toolbar, null);

        applyToolbarStyle(this.collection, toolbar);

        ImageButton newButton = (ImageButton) toolbar.findViewById(ViewIds.toolbar_new);
        ImageButton refreshButton = (ImageButton) toolbar.findViewById(ViewIds.toolbar_refresh);

        setupNewButton(newButton);
        setupRefreshButton(refreshButton);

        addHeaderView(toolbar);
    }

    private static void applyToolbarStyle(IXoneCollection collection, View view) {

        // -1 as a color int is opaque white, used when a color fails to parse or none is given.
        Integer defaultColor = -1;
        AppContext app = xoneApp.getInstance();

        if (view == null)
            return;

        String bgColor = collection.CollPropertyValue("toolbar-bgcolor");
        String foreColor = collection.CollPropertyValue("toolbar-forecolor");
        String align = ViewStyler.firstNonEmpty(collection.CollPropertyValue("toolbar-align"), "left");
        int borderWidth = Utils.decodeInt(collection.CollPropertyValue("toolbar-border-width"), 2);

        String[] colors;
        // Without "toolbar-bgcolor" the colors depend on app.isVisibleNow(): "#FFFFFF" when true,
        // else the comma-separated getPageTitle() text.
        if (TextUtils.isEmpty(bgColor)) {
            if (app.isVisibleNow())
                colors = new String[]{"#FFFFFF"};
            else
                colors = app.getPageTitle().split(",");
        } else
            colors = bgColor.split(",");

        int borderColor = app.getBorderColor();
        if (!TextUtils.isEmpty(foreColor))
            borderColor = Color.parseColor(foreColor);

        List<Integer> colorList = new ArrayList<>();
        // A parse failure ends the loop and appends the default color, keeping any colors parsed
        // before it.
        try {
            for (String color : colors)
                colorList.add(Color.parseColor(color));
        } catch (Exception e) {
            colorList.add(defaultColor);
        }

        if (colorList.isEmpty())
            colorList.add(defaultColor);

        // a gradient needs at least two colors
        if (colorList.size() == 1) {
            // One color becomes two stops, the same color twice or followed by app.getInstanceId()
            // parsed as a color. Example: "#00FF00" with an empty instance id gives a flat green
            // gradient.
            if (TextUtils.isEmpty(app.getInstanceId()))
                colorList.add(colorList.get(0));
            else
                colorList.add(Color.parseColor(app.getInstanceId()));
        }

        int[] gradient = new int[colorList.size()];
        for (int i = 0; i < colorList.size(); i++)
            gradient[i] = colorList.get(i);

        // Alignment "center" or "right" moves the buttons; any other value aligns them to the
        // start.
        if (TextUtils.equals(align, "center"))
            ((LinearLayout) view).setGravity(Gravity.CENTER);
        else if (TextUtils.equals(align, "right"))
            ((LinearLayout) view).setGravity(Gravity.END);
        else
            ((LinearLayout) view).setGravity(Gravity.START);

        // The gradient runs top to bottom with 4 px corners, and the border width, default 2 px,
        // sets both the stroke and the padding.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient);
        drawable.setCornerRadii(new float[]{4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F});
        drawable.setCornerRadius(4.0F);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(borderWidth, borderColor);

        view.setBackground(drawable);
        view.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
    }

    public final void setupNewButton(ImageButton button) {

        boolean showIcon = StringUtils.toBoolean(collection.CollPropertyValue("show-toolbar-icon-new"), true);
        applyButtonImageSize(getContext(), dataObject, propName, button, "img-toolbar-new", marginLeft, marginTop, marginRight, marginBottom);
        button.setOnClickListener(this);

        // The new button shows only with maskEdit bit 1. Without a mask, "show-toolbar-icon-new"
        // decides, default true; with a mask, its flag 1 decides.
        if ((getMaskEdit() & 1) > 0) {
            String mask = this.mask;

            if (StringUtils.isEmpty(mask)) {
                button.setVisibility(showIcon ? VISIBLE : GONE);
                return;
            }

            button.setVisibility(Utils.isFlagSet(mask, 1) ? VISIBLE : GONE);
            return;
        }

        button.setVisibility(GONE);
    }

    public final void setupRefreshButton(ImageButton button) {

        // Refresh stays available on read-only lists; only "show-toolbar-icon-refresh" hides it.
        boolean showIcon = StringUtils.toBoolean(collection.CollPropertyValue("show-toolbar-icon-refresh"), true);
        applyButtonImageSize(getContext(), dataObject, propName, button, "img-toolbar-refresh", marginLeft, marginTop, marginRight, marginBottom);
        button.setOnClickListener(this);

        button.setVisibility(showIcon ? VISIBLE : GONE);
    }

    public final void applyButtonImageSize(Context context, IXoneObject xoneObject, String prop, ImageButton button,
                                           String imageAttr, int marginLeft, int marginTop, int marginRight, int marginBottom) {

        AppContext app = (AppContext) getContext().getApplicationContext();
        String imgWidth = xoneObject.FieldPropertyValue(prop, "img-width");
        String imgHeight = xoneObject.FieldPropertyValue(prop, "img-height");

        int width;
        int height;

        // Without img-width and img-height the button is a 48 dp square. A side that parses to
        // zero or less copies the other: an empty img-width with img-height "32" gives both sides
        // the parsed height.
        if (TextUtils.isEmpty(imgWidth) && TextUtils.isEmpty(imgHeight)) {
            width = (int) Utils.dpToPxCtx(context, 48.0F);
            height = width;
        } else {
            int widthPx = Utils.parseSizeRes(context.getResources(), imgWidth, app.getVersionCode(), marginLeft, marginRight, -1);
            int heightPx = Utils.parseSizeRes(context.getResources(), imgHeight, app.getStackSize(), marginTop, marginBottom, -1);

            if (widthPx <= 0)
                widthPx = heightPx;

            width = widthPx;
            height = (heightPx <= 0) ? widthPx : heightPx;
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.width = width;
            layoutParams.height = height;
        } else
            layoutParams = new LinearLayout.LayoutParams(width, height);

        button.setLayoutParams(layoutParams);

        // The pressed background is applied only when the property names an image for this button.
        if (!StringUtils.isEmpty(xoneObject.FieldPropertyValue(prop, imageAttr)))
            ViewLayoutHelper.applyPressedBackground(context, xoneObject, prop, imageAttr, layoutParams.width, layoutParams.height, button);

        // Gravity is set on the params object the button already holds, so it applies at the next
        // layout.
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }

    public final void applyLayoutSize(int marginLeft, int marginTop, int marginRight, int marginBottom,
                                      int percentWidth, int percentHeight, String prop) {

        // Repeats the sizing of createView for Refresh: width from "width" or "100%", height from
        // "height" or "100%", with the app's getVersionCode() and getStackSize() as bases, then
        // scaled by the percentages.
        AppContext app = getApp();
        Context context = getContext();

        int baseWidth = app.getVersionCode();
        int baseHeight = app.getStackSize();

        String[] widthProps = {dataObject.FieldPropertyValue(prop, "width"), "100%"};
        String heightProp = dataObject.FieldPropertyValue(prop, "height");
        String width = ViewStyler.firstNonEmpty(widthProps);
        String height = ViewStyler.firstNonEmpty(heightProp, "100%");

        int widthPx = Utils.parseSizeScaled(context, width, baseWidth, marginLeft, marginRight);
        int heightPx = Utils.parseSizeScaled(context, height, baseHeight, marginTop, marginBottom);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        int scaledWidth = Utils.scaleByPercent(widthPx, percentWidth);
        int scaledHeight = Utils.scaleByPercent(heightPx, percentHeight);

        if (layoutParams == null) {
            setLayoutParams(new ViewGroup.MarginLayoutParams(scaledWidth, scaledHeight));
            return;
        }

        layoutParams.width = scaledWidth;
        layoutParams.height = scaledHeight;
        setLayoutParams(layoutParams);
    }

    /**
     * Runnable that loads the records of a view, if still alive
     */
    public static class LoadRunnable implements Runnable {

        public final WeakReference viewRef;
        public final String index;

        public LoadRunnable(XOneContentNormalView view, String selectionProp) {

            viewRef = new WeakReference<>(view);
            index = selectionProp;
        }

        @Override
        public void run() {

            // A collected view means the list is gone and the posted load is dropped; load errors
            // are logged.
            XOneContentNormalView view = (XOneContentNormalView) viewRef.get();

            if (view == null)
                return;

            try {
                view.loadRecords(index);
            } catch (Exception e) {
                view.logError(e);
            }
        }
    }

    /**
     * Cancel a running load and reschedule it
     * @return true if a new load has been posted
     */
    public final boolean scheduleLoad(String parkIndex) {

        try {
            // Returns false when the caller should load now. With no earlier load, or with
            // rebuild-layout-on-refresh after a cancel without interruption, the load starts at
            // once.
            Future<?> loadTask = this.loadTask;

            if (loadTask == null)
                return false;

            if (rebuildLayoutOnRefresh) {
                loadTask.cancel(false);
                return false;
            }

            // A load still running is cancelled and this load is posted to uiHandler instead,
            // returning true. When the posted LoadRunnable calls loadRecords, the cancelled future
            // reports done, so this method then clears scrollTask, returns false and the load
            // starts.
            if (!loadTask.isDone()) {

                this.loadTask.cancel(false);

                // A reload posted earlier is removed, and the thread sleeps LOAD_DELAY ms before
                // the new one is posted.
                if (scrollTask != null) {

                    uiHandler.removeCallbacks(scrollTask);
                    Thread.sleep(LOAD_DELAY);
                }

                scrollTask = new LoadRunnable(this, parkIndex);
                uiHandler.post(scrollTask);
                return true;
            }

            if (scrollTask != null)
                uiHandler.removeCallbacks(scrollTask);

            scrollTask = null;

            if (!this.loadTask.isDone()) {

                Thread.sleep(LOAD_DELAY);

                this.loadTask.cancel(false);
            }

            return false;
        } catch (Throwable t) {

            // InterruptedException from the sleeps and any other throwable leave unchanged through
            // rethrow.
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T is erased, so the original throwable, checked or not, is thrown
     * without wrapping; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
