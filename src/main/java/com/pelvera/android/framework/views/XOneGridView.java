/*
 * Shows the records of one child collection of a data object as cells in a GridView, inside a
 * ConstraintLayout that can also hold a loading or no-data footer. createView stores the host,
 * data object, layout item and size bases, then setupView reads field and collection properties to
 * set the view mode, edit mask, column count, spacing, selection and footer options, builds the
 * CollectionAdapter and starts the first ContentLoadTask. Taps, long taps, the action dialog and
 * toolbar buttons end in one of four outcomes: a "selecteditem" node run, an edit or new-object
 * activity started with request code 503, a delete followed by reloadWithMode, or a scripted event
 * task. Script-callable methods append items to the adapter and then poll until the grid has laid
 * them out. Most methods share contentName, dataObject, listAdapter, rowOffset, selectedIndex,
 * viewMode, editMask and longPressKey, and progress is reported by posting messages on uiHandler
 * with arg1 404 or 405.
 */
package com.pelvera.android.framework.views;

import app.task2.ExecuteNodeTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.adapter.CollectionAdapter;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.FlagHolder;
import app.core.ListAdder;
import app.core.ListPagingView;
import app.core.ObjectPropertyListener;
import app.core.PropertyNamed;
import app.core.ScriptObject;
import app.core.WebViewHost;
import app.core.XmlNode;

import app.css.CssStyle;
import app.dispatch.EditInRowEvents;
import app.error.Throwables;
import app.events.EventArg;
import app.gesture.GestureHelper;
import app.image.ViewLayoutHelper;
import app.list.FieldRegistry;
import app.list.ItemLookup;
import app.list.ListItemBuilder;
import app.list.ListItemCache;
import app.macro.MacroUtils;
import app.messaging.MessageDispatcher;
import app.page.PageSource;
import app.layout.ViewLayout;
import app.resources.ThemeUtils;
import app.script.ScriptSpec;
import app.style.BoxStyle;
import app.style.ViewStyler;
import app.task2.ContentLoadTask;
import app.task3.CallbackJob;
import app.task3.TaskEvents;
import app.task3.TaskExecutors;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Future;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * The class is its own listener for grid item clicks and long clicks, toolbar buttons and cell
 * views, so every input event comes back to this instance. The GridView is the first child of the
 * layout, and a footer is added after it only when the no-data or loading options are set. Nothing
 * beyond the bare grid works until createView has run, because the fields that the handlers read
 * are assigned there.
 */
@ScriptAllowed
public final class XOneGridView extends ConstraintLayout implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener, ListPagingView, FlagHolder, IXoneView, WebViewHost, ObjectPropertyListener {
    /**
     * Taken from the host in createView, before setupView runs. setSelectedIndex, onLoadComplete,
     * EditInRowEvents and the error reports all post to it, so it must be set before any of them
     * is called.
     */
    public Handler uiHandler;
        /**
         * Starts as the value passed to createView. setupView can only switch it on, when the
         * property is locked in the layout, and never switches it off. Its final value decides
         * viewMode.
         */
        public boolean locked;
    @SuppressWarnings("FieldCanBeLocal")
    public String maskText;
    /**
     * A bit set for the row action menu: 0x200 adds Open, 2 adds Edit and 4 adds Delete. It
     * defaults to 0xFF when neither mask source is set, and 0xFF includes Edit and Delete but not
     * Open.
     */
    public int editMask;
    /**
     * Read from the field's "autosave" property, with false as the default. isChanged returns it
     * directly.
     */
    public boolean autosave;
    /**
     * The name of the layout element. It is used as this view's tag, as the "prop" value in
     * handler messages and as the key for every field property lookup.
     */
    public String propName;
    public IXoneObject dataObject;
    public final GestureHelper gestureHelper = new GestureHelper(this);

    public boolean showNoData;
    public boolean showLoading;

    /**
     * The cell page layout, taken from page 4 of the collection's view layout. The adapter, both
     * load tasks and the FieldRegistry used for appended items all share this same page.
     */
    public PageSource pageSource;
    public PageSource layoutItem;
    public WebViewHost host;

    /**
     * Created in setupView. Most methods use it without a null check, so they rely on createView
     * having completed.
     */
    public CollectionAdapter listAdapter;
    public String contentName;
    /**
     * The last view passed to setItemSelected. When it is itself a ListPagingView, the invoke
     * methods, getSelectedObject and getSelectedProperty all hand over to it.
     */
    public View selectedChild;

    /**
     * Becomes true only when setupView returns without throwing. Refresh calls createView again
     * for as long as it is false.
     */
    public boolean created;
    /**
     * Bit 1 means records can be edited, because the view is unlocked. Bit 2 means viewing is
     * allowed through "allow-view". The value is always one of 0 to 3.
     */
    public int viewMode;
    /**
     * The page size given to each load task. It defaults to 20 when the collection has no
     * "records-limit".
     */
    public int recordsLimit;
    /**
     * Set from outside through its setter. setRowSelected treats 0 as "no rows shown" and switches
     * to the no-data footer.
     */
    public int lastIndexObjectView;
    /**
     * Set to true by getMoreRecords before its task starts. While it is true, setRowSelected skips
     * notifyDataSetChanged.
     */
    public boolean isListViewRefreshing;
    public boolean recordsEof;
    public boolean showSelectedItem;

    /**
     * Subtracted from grid positions to give collection indexes. setupView sets it to 0, so
     * positions and indexes match as the code stands. For example, position 7 maps to index 7.
     */
    public int rowOffset;
    /**
     * A collection-relative index, where -1 means nothing is selected. It is pushed to the adapter
     * so the selected cell can get its own style.
     */
    public int selectedIndex;

    public String cellBackgroundImage;

    public int layoutWidthBase;
    public int layoutHeightBase;
    public int layoutWidthPadding;
    public int layoutHeightPadding;
    public int widthMode;
    public int heightMode;

    public String noDataText;
    public int noDataFontSize;
    public Typeface noDataTypeface;
    public String noDataAlign;
    public String loadingText;

    /**
     * Decides whether a load runs through startAsync or runSeriallyAsyncTask. It is read with
     * Boolean.parseBoolean, so only the text "true" (in any case) turns it on.
     */
    public boolean loadAsync;
    /**
     * Holds the future of the most recent load. startLoadTask cancels it before starting a new
     * full load, but getMoreRecords does not.
     */
    public Future<?> asyncTask;

    /**
     * The names from the contents node's "macros" attribute, split on ';'. They are applied to the
     * collection before every full load.
     */
    public String[] macros;

    public EditInRowEvents actionHelper;
    public List<CssStyle> listPropData;
    /**
     * The row key captured by the last long press: a String object id, or an Integer index when
     * the cell carried no id. openEditActivity and onDeleteConfirmed read it, and a successful
     * delete clears it.
     */
    public Object longPressKey;
    /**
     * A single instance shared by every action dialog, which maps the tapped entry back to its
     * mask bit.
     */
    public final DialogItemClickListener clickListener = new DialogItemClickListener();
    /**
     * Null unless "show-no-data" or "show-loading" is set, and every footer method checks for null
     * first.
     */
    public View footerView;

    // Grid-specific
    public final GridView gridView;

    /**
     * Constructs a new UI organized as a grid view.
     *
     * @param context Application Context.
     */
    public XOneGridView(Context context) {
        // The grid is added at once with default layout params. Sizing, adapter and listeners wait
        // for createView.
        super(context);
        gridView = new GridView(context);

        addView(gridView);
    }

    // ===== ALERT DIALOGS =====

    private void showDeleteConfirm() {
        // Confirms a delete of the long-pressed row. The positive button goes to
        // onDeleteConfirmed, which uses longPressKey, and the negative button only closes the
        // dialog.
        xoneApp app = xoneApp.getInstance();
        AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(getContext(), app.getSavedState());

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(StringIds.delete);
        builder.setMessage(StringIds.delete_message);
        builder.setPositiveButton(StringIds.button_positive, (di, i) -> onDeleteConfirmed(di, i));
        builder.setNegativeButton(StringIds.button_negative, (di, i) -> di.dismiss());

        Dialog dlg = builder.create();
        // getHostActivity casts the context, so this needs the view to have been inflated with a
        // XoneBaseActivity context.
        dlg.setOwnerActivity(getHostActivity());
        dlg.show();
    }

    private void showActionMenu() {
        // A null list means no action is allowed in the current mode and mask, and then no dialog
        // appears at all.
        List<Map<String, Object>> actionList = buildActionList();

        if (actionList == null)
            return;

        String theme = xoneApp.getInstance().getSavedState();
        Context ctx = getContext();
        AlertDialog.Builder builder = ThemeUtils.createAlertDialogBuilderWithTheme(ctx, theme);

        builder.setTitle(StringIds.item_options_title);
        // Passing -1 shows no item as checked. Each tap goes to clickListener, which reads the
        // "mask" value stored with that entry and acts on it.
        builder.setSingleChoiceItems(new SimpleAdapter(
                        ctx,
                        actionList,
                        LayoutIds.dialog_item,
                        new String[] { "title" },
                        new int[] { android.R.id.text1 } ),
                -1,
                clickListener);

        // The cancel listener does nothing, so back or an outside tap just closes the menu without
        // changing anything.
        builder.setOnCancelListener(di -> { });

        Dialog dlg = builder.create();
        dlg.setOwnerActivity(getHostActivity());
        dlg.show();
    }

    /**
     * Any exception thrown by Contents becomes null here. Callers treat null as a missing
     * collection and either throw their own message or return early.
     */
    private static IXoneCollection getCollection(final IXoneObject dataObject, final String contentName) {
        try {
            return dataObject.Contents(contentName);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns a failed lookup by object id into null, which getObjectFromView passes on to the click
     * handlers.
     */
    private static IXoneObject getObjectById(final IXoneCollection collection, final String objectId) {
        try {
            return collection.get(objectId);
        }
        catch (Exception e) {
            return null;
        }
    }

    // ===== UI RELATED =====
    private void createFooterView() {
        // Inflated once by setupView. Its text uses the no-data size, typeface and alignment, even
        // when it later shows the loading text.
        footerView = View.inflate(getContext(), LayoutIds.footer, null);
        footerView.setClickable(false);
        footerView.setFocusableInTouchMode(false);

        TextView textView = footerView.findViewById(ViewIds.footer_text);
        if (textView != null) {
            // A size of 0 is the default and leaves the text size from the layout in place.
            if (noDataFontSize > 0)
                ViewStyler.setTextSizeDp(textView, noDataFontSize, false);

            if (noDataTypeface != null)
                textView.setTypeface(noDataTypeface);

            if (!TextUtils.isEmpty(noDataAlign)) {
                // The alignment is applied to the whole footer view, not just its text view.
                ViewLayoutHelper.applyViewGravity(footerView, noDataAlign);
            }
        }

        // With wrap-content width and both horizontal sides tied to the parent, ConstraintLayout
        // centres the footer horizontally.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;

        addView(footerView, lp);
    }

    /**
     * Gives the toolbar a top-to-bottom gradient with a border. The gravity casts require
     * toolbarView to be a LinearLayout.
     */
    private void applyToolbarStyle(IXoneCollection collection, View toolbarView) {
        AppContext app = getApp();

        if (toolbarView == null)
            return;

        Vector<Integer> colors = new Vector<>();
        String cssColor = collection.CollPropertyValue("toolbar-bgcolor");
        String cssForeColor = collection.CollPropertyValue("toolbar-forecolor");
        String align = ViewStyler.firstNonEmpty(collection.CollPropertyValue("toolbar-align"), "left");
        int borderDp = Utils.decodeInt(collection.CollPropertyValue("toolbar-border-width"), 2);

        final String[] svals;
        // The fill colours come from a comma list in "toolbar-bgcolor". When that is empty, they
        // are white if app.isVisibleNow() is true, and otherwise they are read from
        // app.getPageTitle() split on commas.
        if (TextUtils.isEmpty(cssColor)) {
            if (app.isVisibleNow())
                svals = new String[]{"#FFFFFF"};
            else
                svals = app.getPageTitle().split(",");
        } else
            svals = cssColor.split(",");

        // The border colour starts as app.getTaskId() and is replaced by "toolbar-forecolor" when
        // that is set. That parse sits outside the try block, so a bad value there propagates to
        // the caller.
        int foreColor = app.getTaskId();

        if (!TextUtils.isEmpty(cssForeColor))
            foreColor = Color.parseColor(cssForeColor);

        // The first colour that fails to parse stops the loop, and white is added after the
        // colours already parsed. For example, "#FF0000,oops" gives the two stops red and white.
        try {
            for (String svalue : svals)
                colors.add(Color.parseColor(svalue));
        }
        catch (Exception e) {
            colors.add(0xFFFFFFFF);
        }

        if (colors.isEmpty())
            colors.add(0xFFFFFFFF);

        // A single colour gets a second stop, either a copy of itself or the colour from
        // app.getInstanceId(). For example, "#336699" with an empty instance id becomes two
        // #336699 stops, which gives a flat fill.
        if (colors.size() == 1) {
            if (TextUtils.isEmpty(app.getInstanceId()))
                colors.add(colors.get(0));
            else
                colors.add(Color.parseColor(app.getInstanceId()));
        }

        int[] gradientColors = new int[colors.size()];

        for (int i = 0; i < colors.size(); i++)
            gradientColors[i] = colors.get(i);

        // "center" and "right" map to CENTER and END, and any other value, including the default
        // "left", maps to START.
        if (TextUtils.equals(align, "center"))
            ((LinearLayout) toolbarView).setGravity(Gravity.CENTER);
        else if (TextUtils.equals(align, "right"))
            ((LinearLayout) toolbarView).setGravity(Gravity.END);
        else
            ((LinearLayout) toolbarView).setGravity(Gravity.START);

        GradientDrawable gd =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

        gd.setCornerRadii(new float[] { 4, 4, 4, 4, 4, 4, 4, 4 } );
        gd.setCornerRadius(4);
        gd.setShape(GradientDrawable.RECTANGLE);
        // The border value, default 2, is used both as the stroke width and as the padding on
        // every side, so the toolbar content sits inside the stroke.
        gd.setStroke(borderDp, foreColor);
        toolbarView.setBackground(gd);
        toolbarView.setPadding(borderDp, borderDp, borderDp, borderDp);
    }

    // ===== COLLECTION RELATED =====

    private void selectRow(int position, Object rowId) {
        // Runs from onItemClick when there is no "selecteditem" handler and the view is in mode 0.
        // It marks the tapped row in the adapter and resolves the row's object. When the
        // collection flags a field as "row-selected", that field becomes 1 on this row and 0 on
        // every other row, so at most one row holds it. It then posts message 404. Any exception,
        // including a failed Integer cast of the key, is only printed.
        try {
            //SELECTED INDEX FOR CSS CLASS
            if (showSelectedItem) {
                // For example, position 5 with rowOffset 0 gives selectedIndex 5. When
                // show-selected-item is off, -1 is pushed so no cell is drawn as selected.
                selectedIndex = position - rowOffset;
                listAdapter.pushPosition(selectedIndex);
            }
            else
                listAdapter.pushPosition(-1);

            IXoneCollection coll = dataObject.Contents(contentName);

            if (coll == null)
                return;

            final IXoneObject obj;

            // The key comes from the cell's tag. A null or empty String falls back to the
            // position, a non-empty String is an object id, and anything else is cast to an
            // Integer index.
            if (rowId != null) {
                if (rowId instanceof String && TextUtils.isEmpty((String)rowId)) {
                    obj = coll.get(position - rowOffset);
                }
                else if (rowId instanceof String) {
                    obj = coll.get((String)rowId);
                }
                else {
                    obj = coll.get((Integer)rowId);
                }
            }
            else
                obj = coll.get(position - rowOffset);

            if (obj == null)
                return;

            // The node that createElement returns for "row-selected" supplies the field name. The
            // selection only applies when that field's own "row-selected" value is true.
            XmlNode itemProp = coll.getProperties().createElement("prop", "row-selected", true);

            if (null != itemProp) {
                String fieldName = itemProp.getAttribute("name");
                String selectionValue = coll.FieldPropertyValue(fieldName, "row-selected");

                if (StringUtils.toBoolean(selectionValue, false)) {
                    int count = coll.getCount();

                    // Indexes are compared as collection indexes, so the loop skips exactly the
                    // tapped row and writes 0L into every other row.
                    for (int i = 0; i < count; i++)
                        if ((i) != position - rowOffset)
                            coll.get(i).put(fieldName, 0L);

                    obj.put(fieldName, 1L);
                }
            }

            // Posts message 404 so the handler can refresh the view after the field changes.
            onLoadComplete();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===== CLASS ACCESS =====

    private AppContext getApp() {
        return xoneApp.getInstance();
    }

    private BaseAdapter getListAdapter() {
        return listAdapter;
    }

    private boolean getViewOrEdit() {
        // True for modes 1, 2 and 3. It is false only in mode 0, which means locked with
        // "allow-view" off.
        return (viewMode & 1) > 0 || (viewMode & 2) > 0;
    }

    // ===== LOCAL UTILS =====

    private List<Map<String, Object>> buildActionList() {
        // Builds the entries in the order Open, Edit, Delete. Each entry needs a non-zero view
        // mode and its mask bit. For example, with the default mask 0xFF, 0xFF & 0x200 is 0, so
        // only Edit and Delete appear.
        List<Map<String, Object>> retVal = new ArrayList<>();

        if (getViewOrEdit()) {
            if (0 < (editMask & 0x200))
                addActionItem(retVal, StringIds.open, 512);
        }

        if (getViewOrEdit()) {
            if (0 < (editMask & 2))
                addActionItem(retVal, StringIds.edit, 2);
        }

        if (getViewOrEdit()) {
            if (0 < (editMask & 4))
                addActionItem(retVal, StringIds.delete, 4);
        }

        // An empty list becomes null, and showActionMenu then shows nothing.
        return !retVal.isEmpty() ? retVal : null;
    }

    /**
     * Looks up the child collection name in the field's "contents" property, then reads the
     * "macros" attribute of that contents node from the owner collection. For example, "a;b"
     * becomes {"a", "b"}. It returns null when either argument is null or the attribute is empty.
     */
    private static String[] getMacroNames(IXoneObject dataObject, String propName) {
        if ((dataObject == null) || (propName == null))
            return null;

        String collName = dataObject.FieldPropertyValue(propName,"contents");
        String macros = dataObject.getOwnerCollection().NodePropertyValue("contents", collName, "macros");

        if (TextUtils.isEmpty(macros))
            return null;

        return macros.split(";");
    }

    /**
     * Handles a tap when the collection defines a selected-item node. It resolves the row object
     * with the same key rules as selectRow, pushes the selection, and runs "selecteditem" on that
     * object on AsyncTask's serial executor. Returning true tells onItemClick to stop there. It
     * returns false when there is no such node, no collection or no object.
     */
    private boolean executeSelectItem(int lastFocused, Object row_id) {
        if (null == ItemLookup.getSelectedItem(dataObject, contentName))
            return false;

        final IXoneObject selectedObject;
        IXoneCollection collection = dataObject.Contents(contentName);

        if (collection == null)
            return false;

        if (row_id != null) {
            if (row_id instanceof String && TextUtils.isEmpty((String)row_id)) {
                selectedObject = collection.get(lastFocused - rowOffset);
            }
            else if (row_id instanceof String) {
                selectedObject = collection.get((String)row_id);
            }
            else {
                selectedObject = collection.get((Integer)row_id);
            }
        }
        else
            selectedObject = collection.get(lastFocused - rowOffset);

        if (selectedObject == null)
            return false;

        //SELECTED INDEX FOR CSS CLASS
        if (showSelectedItem) {
            selectedIndex = lastFocused - rowOffset;
            listAdapter.pushPosition(selectedIndex);
        }
        else
            listAdapter.pushPosition(-1);

        new ExecuteNodeTask.Builder()
                .activity(getHostActivity())
                .target(selectedObject)
                .handler(uiHandler)
                .methodName("selecteditem")
                .build()
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return true;
    }

    private static String getContentsProperty(IXoneObject dataObject, String propName) {
        if ((dataObject == null) || (propName == null))
            return null;

        return dataObject.FieldPropertyValue(propName, "contents");
    }

    /**
     * Walks up the parents until it meets a GridView, then asks the grid for the position of the
     * last view it passed through. For example, a check box inside a cell resolves to that cell's
     * position. It returns -1 when no ancestor is a GridView.
     */
    public static int findGridPosition(View view) {
        ViewParent parent = view.getParent();

        if (parent instanceof GridView) {
            return ((GridView) parent).getPositionForView(view);
        }
        else if (parent != null)
            return findGridPosition((View) parent);

        return -1;
    }

    // ===== INIT =====

    private void setupView() {
        // Setup basic view properties
        gridView.setBackgroundColor(Color.TRANSPARENT);
        // setupView runs once, from createView, after the fields have been stored. The selector
        // starts transparent, and near the end of the method it is replaced by the
        // "cell-selected-bgcolor" or a transparent ColorDrawable.
        gridView.setSelector(Drawables.transparent);
        gridView.setTextFilterEnabled(false);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setCacheColorHint(0x00000000);
        gridView.setFocusable(false);
        gridView.setFocusableInTouchMode(false);
        gridView.setNestedScrollingEnabled(true);
        setNestedScrollingEnabled(true);

        host.handleClick(this);

        boolean visible = !layoutItem.isHidden();

        // An unlocked view becomes locked when the layout marks the property as locked. An
        // argument of true is never reversed.
        if (!locked)
            locked = ViewLayoutHelper.isPropertyLocked(dataObject, layoutItem, propName);

        xoneApp app = xoneApp.getInstance();
        Context context = getContext();

        // These two app values serve as the width and height references for every parseSizeScaled
        // call below, so all percentage sizes are resolved against them.
        int intWidth = app.getVersionCode();
        int intHeight = app.getStackSize();

        ViewLayoutHelper.applyMargins(this,
                dataObject,
                propName,
                layoutWidthBase,
                layoutHeightBase,
                layoutWidthPadding,
                layoutHeightPadding,
                widthMode,
                heightMode);

        autosave =
                StringUtils.toBoolean(
                        dataObject.FieldPropertyValue(propName, "autosave"), false);

        loadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(propName, "load-async"));

        // Width and height default to "100%", and both spacings default to "3dp".
        String propWidth =
                ViewStyler.firstNonEmpty(dataObject.FieldPropertyValue(propName, "width"), "100%");

        String propHeight =
                ViewStyler.firstNonEmpty(dataObject.FieldPropertyValue(propName, "height"), "100%");

        String verticalSpace =
                ViewStyler.firstNonEmpty(dataObject.FieldPropertyValue(propName, "vertical-space"), "3dp");

        String horizontalSpace =
                ViewStyler.firstNonEmpty(dataObject.FieldPropertyValue(propName, "horizontal-space"), "3dp");

        int gw = Utils.parseSizeScaled(context, propWidth, intWidth, layoutWidthBase, layoutWidthPadding);
        int gh = Utils.parseSizeScaled(context, propHeight, intHeight, layoutHeightBase, layoutHeightPadding);
        int vertical = Utils.parseSizeScaled(context, verticalSpace, intHeight, layoutHeightBase, layoutHeightPadding);
        int horizontal = Utils.parseSizeScaled(context, horizontalSpace, intWidth, layoutWidthBase, layoutWidthPadding);

        // The height is capped at the height base of the layout.
        if (gh > layoutHeightBase)
            gh = layoutHeightBase;

        // A width that parses to 0 or less falls back to "100%".
        if (gw <= 0)
            gw = Utils.parseSizeScaled(context, "100%", intWidth, layoutWidthBase, layoutWidthPadding);

        // A height that parses to 0 or less is sized from "lines". Below 10 lines it uses "50%",
        // and otherwise "100%". For example, lines=4 gives "50%", and the default of 10 gives
        // "100%".
        if (gh <= 0) {
            final int lines = Utils.decodeInt(dataObject.FieldPropertyValue(propName, "lines"), 10);
            final String defaultHeight;

            if (lines < 10)
                defaultHeight = "50%";
            else
                defaultHeight = "100%";

            gh = Utils.parseSizeScaled(context, defaultHeight, intHeight, layoutHeightBase, layoutHeightPadding);
        }

        // The column count defaults to 2. For example, gw 720 with 2 columns gives columnWidth
        // 360, and STRETCH_COLUMN_WIDTH lets the grid widen the columns to fill any leftover
        // space.
        final int gridColumns =
                ValueConverter.toIntOr(dataObject.FieldPropertyValue(propName, "gallery-columns"), 2);
        final int columnWidth = (gw / gridColumns);
        gridView.setNumColumns(gridColumns);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setHorizontalSpacing(horizontal);
        gridView.setVerticalSpacing(vertical);

        String allowView = dataObject.FieldPropertyValue(propName, "allow-view");
        boolean canView =
                StringUtils.toBoolean(allowView, false);

        // The mapping is: locked with allow-view gives 2, locked alone gives 0, unlocked with
        // allow-view gives 3, and unlocked alone gives 1.
        viewMode = 0;

        if (locked) {
            if (canView) {
                viewMode = 2;
            }
        }
        else {
            if (canView) {
                viewMode = 3;
            }
            else {
                viewMode = 1;
            }
        }

        // Existing layout params are kept and only resized. The sizes pass through scaleByPercent
        // with the width and height modes.
        ViewGroup.LayoutParams lp = getLayoutParams();

        if (lp == null) {
            lp = new ConstraintLayout.LayoutParams(Utils.scaleByPercent(gw, widthMode), Utils.scaleByPercent(gh, heightMode));
        }
        else {
            lp.width = Utils.scaleByPercent(gw, widthMode);
            lp.height = Utils.scaleByPercent(gh, heightMode);
        }

        setLayoutParams(lp);

        // Other code finds this view by its property name, and getSelectedProperty reads the same
        // kind of tag from cell views.
        setTag(propName);

        contentName = getContentsProperty(dataObject, this.propName);
        macros = getMacroNames(dataObject, this.propName);
        maskText = dataObject.FieldPropertyValue(this.propName, "mask");
        // Requires uiHandler to have been set by createView before this point.
        actionHelper = new EditInRowEvents(getHostActivity(), uiHandler);

        if (listPropData == null)
            listPropData = new ArrayList<>();
        else
            listPropData.clear();

        // These checks throw before created is set to true. A failed setup therefore leaves the
        // view uncreated, and the next Refresh calls createView again.
        if (TextUtils.isEmpty(contentName))
            throw new IllegalArgumentException("No content collection name specified");

        IXoneCollection coll = dataObject.Contents(contentName);

        if (coll == null)
            throw new NullPointerException("Cannot obtain content collection " + contentName + " in data object " + dataObject.toString());

        // The field's "mask" wins. Failing that, the collection's "editmask" is copied into
        // maskText and parsed. Failing both, the mask is 0xFF. Here Integer.parseInt throws
        // NumberFormatException on non-numeric text, unlike in reloadWithMode.
        if (TextUtils.isEmpty(maskText)) {
            String collMask = coll.CollPropertyValue("editmask");

            if (StringUtils.isEmpty(collMask)) {
                editMask = 0xFF; // All bits are on
            }
            else {
                maskText = collMask;
                editMask = Integer.parseInt(collMask);
            }
        }
        else {
            editMask = Integer.parseInt(maskText);
        }

        cellBackgroundImage = coll.CollPropertyValue("cell-imgbk");

        // start-from-bottom
        boolean startFromBottom =
                StringUtils.toBoolean(coll.CollPropertyValue("start-from-bottom"), false);

        // The rows stack from the bottom, and TRANSCRIPT_MODE_ALWAYS_SCROLL keeps the newest cells
        // in view each time the data changes.
        if (startFromBottom) {
            gridView.setStackFromBottom(true);
            gridView.setTranscriptMode(GridView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }

        listPropData = ListItemBuilder.getListItems(coll, 4);
        //SHOW SELECTED INDEX FOR CSS CLASS
        showSelectedItem = StringUtils.toBoolean(coll.CollPropertyValue("show-selected-item"), false);

        // The start index is used only when a selected-item node exists and "show-selected-item"
        // is on. Otherwise the value is -1.
        selectedIndex = (ItemLookup.getSelectedItem(dataObject, contentName) != null) && showSelectedItem
                        ? ValueConverter.toIntOr(coll.CollPropertyValue("selected-item-start-index"), 0)
                        : -1;

        recordsLimit = Utils.decodeInt(coll.CollPropertyValue("records-limit"), 20);
        // The footer options go through MacroUtils with both the data object and the collection,
        // so they can come from either of them.
        showNoData = StringUtils.toBoolean(MacroUtils.getPropertyValue(this.propName, "show-no-data", getDataObject(), coll), false);
        noDataText = MacroUtils.getPropertyValue(this.propName, "no-data-text", getDataObject(), coll);
        noDataFontSize = ValueConverter.toIntOr(MacroUtils.getPropertyValue(this.propName, "no-data-fontsize", getDataObject(), coll), 0);

        String fontName = StringUtils.emptyToDefault(MacroUtils.getPropertyValue(this.propName, "no-data-fontname", getDataObject(), coll), null);

        if (!TextUtils.isEmpty(fontName))
            noDataTypeface = ViewStyler.loadTypeface(app.getVersionName(), app.getLanguage(), fontName);

        noDataAlign = StringUtils.emptyToDefault(MacroUtils.getPropertyValue(this.propName, "no-data-align", getDataObject(), coll), null);

        showLoading =
                StringUtils.toBoolean(MacroUtils.getPropertyValue(this.propName, "show-loading", getDataObject(), coll), false);

        loadingText = MacroUtils.getPropertyValue(this.propName, "loading-text", getDataObject(), coll);
        rowOffset = 0;

        ViewLayout coll_layout = coll.getViewLayout();

        if (coll_layout == null)
            throw new NullPointerException("View layout data not found for collection " + coll.getName());

        // The cells use child "1" of page 4's root. ViewLayout.getMainPage replaces it when that
        // main page has contents.
        PageSource pageSource = coll_layout.getPage(4).getRoot().getChild("1");
        PageSource mainPage = ViewLayout.getMainPage(pageSource);

        if (mainPage.hasContents())
            pageSource = mainPage;

        this.pageSource = pageSource;

        // "edit-inrow" tells the adapter to give each cell a check box, and changes to those check
        // boxes arrive in onCheckedChanged.
        boolean showCheckBox = StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "edit-inrow"), false);

        // The cell width given to the adapter is the column width minus all the inner gaps. For
        // example, columnWidth 360 with horizontal 8 and 2 columns gives 360 - 8 = 352.
        listAdapter =
                new CollectionAdapter(context,
                    coll,
                    pageSource,
                    this,
                    showCheckBox,
                    selectedIndex,
                    columnWidth - (horizontal * (gridColumns - 1)),
                    layoutHeightBase,
                    layoutWidthPadding,
                    layoutHeightPadding,
                    widthMode,
                    heightMode,
                    0,
                    false);

        gridView.setAdapter(listAdapter);

        BoxStyle box =
                new BoxStyle(dataObject, this.layoutItem.getElement());
        ViewStyler.applyBackgroundStyle(
                getApp().getVersionName(), getApp().getLanguage(), this, box);

        // The first full load starts before the footer exists, and the footer methods skip a
        // missing footer.
        startLoadTask(null);

        //SET CELL-SELECTED-BGCOLOR
        String cellSelectedBgColor =
                dataObject.Contents(contentName).CollPropertyValue("cell-selected-bgcolor");

        // A selected colour is applied only when selected items are shown. Otherwise the selector
        // is a ColorDrawable of 0, which is fully transparent.
        if (showSelectedItem) {
            if (!TextUtils.isEmpty(cellSelectedBgColor))
                gridView.setSelector(new ColorDrawable(Color.parseColor(cellSelectedBgColor)));
        }
        else
            gridView.setSelector(new ColorDrawable(0));

        if (visible)
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);

        if (showNoData || showLoading)
            createFooterView();
    }

    /**
     * Starts a full reload. A running load is cancelled first, with a 100 ms pause when the cancel
     * succeeds, and the collection macros are applied before the new task is built. The task
     * differs from the one in getMoreRecords in its two boolean arguments and in taking
     * refreshIndex. Every exception, including an interrupted sleep, is rethrown through
     * Throwables.propagate.
     */
    private void startLoadTask(final String refreshIndex) {
        try {
            if (asyncTask != null)
                if (asyncTask.cancel(true))
                    Thread.sleep(100);

            IXoneCollection coll = dataObject.Contents(contentName);
            MacroUtils.applyMacros(dataObject, coll, macros);

            ContentLoadTask task =
                new ContentLoadTask(this, coll,
                                    pageSource, listAdapter, true,
                                    refreshIndex, recordsLimit, false);

            asyncTask = loadAsync ? task.startAsync() : task.runSeriallyAsyncTask();
        }
        catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    // ===== EXT ITERFACE SUPPORT =====

    @Override
    public synchronized void invokeArray(Object[] aobj, boolean flag) {
        // Reuses invokeNamed with the property of the selected cell. Both methods synchronize on
        // this view.
        invokeNamed(getSelectedProperty(), aobj, flag);
    }

    @Override
    public void setSelectedIndex(int position) {
        // Posts message 405 with the position in arg2 and the property name under "prop". The
        // handler does the selecting, so this is safe to call from any thread.
        Message msg = uiHandler.obtainMessage();
        msg.arg1 = 405;
        msg.arg2 = position;

        Bundle b = new Bundle();
        b.putString("prop", propName);
        msg.setData(b);
        uiHandler.sendMessage(msg);
    }

    @Override
    public void handleClick(final View v) { }

    /**
     * Hides the footer, shrinks it to 5 px and stops the loading animation by setting its duration
     * to 0 and detaching it.
     */
    public final void hideFooter() {
        View footer = getFooterView();

        if (null != footer) {
            footer.setVisibility(GONE);
            ViewGroup.LayoutParams lp = footer.getLayoutParams();

            if (null != lp) {
                lp.height = 5;
                footer.setLayoutParams(lp);
            }

            ImageView imageLoading = footer.findViewById(ViewIds.footer_image);
            if (null != imageLoading) {
                Animation a = imageLoading.getAnimation();

                if (null != a) {
                    a.setDuration(0);
                    imageLoading.setAnimation(null);
                }
            }
        }
    }

    /**
     * Shows the footer again at wrap-content height. It does not restart the loading animation;
     * updateLoadingFooter does that.
     */
    public final void showFooter() {
        View footer = getFooterView();

        if (null != footer) {
            footer.setVisibility(VISIBLE);
            ViewGroup.LayoutParams lp = footer.getLayoutParams();

            if (null != lp) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                footer.setLayoutParams(lp);
            }
        }
    }

    /**
     * Changes only the footer's content, not its visibility. With show-loading on, the icon
     * repeatedly slides from 36 px above its place back down over 1000 ms, and the text shows
     * "loading-text" or the default loading string. With show-loading off, the icon and text are
     * both hidden.
     */
    public final void updateLoadingFooter() {
        View footer = getFooterView();

        if (null != footer) {
            ImageView imageLoading = footer.findViewById(ViewIds.footer_image);

            if (null != imageLoading) {
                if (showLoading) {
                    imageLoading.setVisibility(VISIBLE);
                    TranslateAnimation a = new TranslateAnimation(0.0F, 0.0F, -36.0F, 0.0F);
                    a.setRepeatCount(Animation.INFINITE);
                    a.setDuration(1000L);
                    imageLoading.setAnimation(a);
                }
                else {
                    imageLoading.setVisibility(GONE);
                }
            }

            TextView textView = footer.findViewById(ViewIds.footer_text);

            if (null != textView) {
                if (showLoading) {
                    textView.setVisibility(VISIBLE);

                    if (!TextUtils.isEmpty(loadingText)) {
                        textView.setText(loadingText);
                    }
                    else {
                        textView.setText(StringIds.loading);
                    }
                }
                else {
                    textView.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Shows the footer, stops and hides the loading icon, and shows "no-data-text" or the default
     * string. The text stays hidden unless show-no-data is on.
     */
    public final void showNoDataFooter() {
        View footer = getFooterView();

        if (null != footer) {
            footer.setVisibility(VISIBLE);
            ImageView imageLoading = footer.findViewById(ViewIds.footer_image);

            if (null != imageLoading) {
                Animation a = imageLoading.getAnimation();

                if (null != a) {
                    a.setDuration(0);
                    imageLoading.setAnimation(null);
                }

                imageLoading.setVisibility(GONE);
            }

            TextView textView = footer.findViewById(ViewIds.footer_text);

            if (null != textView) {
                if (showNoData) {
                    textView.setVisibility(VISIBLE);

                    if (!TextUtils.isEmpty(noDataText)) {
                        textView.setText(noDataText);
                    }
                    else {
                        textView.setText(StringIds.no_data);
                    }
                }
                else {
                    textView.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Re-renders the single cell at an adapter position; it does not scroll. The cached item's key
     * is resolved back to a row object, the cache is refreshed from that object, and the child
     * view tagged with the item's hint, or its index when there is no hint, is rebound. Items that
     * are not ListItemCache, including null, are ignored. Other failures are rethrown.
     */
    @Override
    public void scrollTo2(final int position) {
        try {
            ScriptObject item = listAdapter.getItem(position);

            if (!(item instanceof ListItemCache))
                return;

            ListItemCache itemCache = (ListItemCache) item;

            Object objectKey = itemCache.getObjectKey();
            final IXoneObject object;

            // CharSequence keys are object ids. Long is tested before the general Number case, so
            // long indexes use get(long) and other numbers are narrowed to int.
            if (objectKey instanceof CharSequence) {
                String rowId = objectKey.toString();

                if (TextUtils.isEmpty(rowId))
                    throw new NullPointerException("refreshItem(): Error, cannot get object id");

                object = dataObject.Contents(contentName).get(rowId);
            }
            else if (objectKey instanceof Long) {
                long rowIndex = (long) objectKey;

                object = dataObject.Contents(contentName).get(rowIndex);
            }
            else if (objectKey instanceof Number) {
                int rowIndex = ((Number)objectKey).intValue();

                object = dataObject.Contents(contentName).get(rowIndex);
            }
            else {
                throw new NullPointerException("refreshItem(): Error, cannot get object");
            }

            itemCache.refresh(object);

            View view = Utils.findChildByTag(this, StringUtils.isEmpty(item.getHint()) ? item.getIndex()
                    : item.getHint());

            // Only a view that is a ContentFramePage is rebound. When nothing matches the tag,
            // only the cache is updated.
            if (view instanceof ContentFramePage) {
                listAdapter.rebindView(position, view);
            }
        }
        catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void startIntent(Intent intent) { }

    @Override
    public synchronized void invokeNamed(final String propName, Object[] args, boolean refreshAfter) {
        // A nested paging view handles the call itself, followed by message 404. Otherwise a
        // background job invokes the field method on the selected row, and refreshes that row
        // afterwards when refreshAfter is set.
        View child = this.selectedChild;

        if (child instanceof ListPagingView) {
            try {
                ((ListPagingView) child).invokeNamed(propName, args, refreshAfter);
                onLoadComplete();
            }
            catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }
        }
        else {
            // The host's activity is cast to XoneBaseActivity, and the error callback uses that
            // activity's handler.
            final XoneBaseActivity act = (XoneBaseActivity) host.getXoneActivity();

            CallbackJob.Callback cb = new CallbackJob.Callback() {
                @Override
                public void onError(Exception e) {
                    MessageDispatcher.postErrorMessage(act.getHandler(), "", e, xoneApp.getAppData());
                }

                @Override
                public void onStart() {
                    TaskEvents.start(this);
                }

                @Override
                public void doInBackground() throws InterruptedException, ParseException {
                    // The selected object is resolved inside the job, so a row that no longer
                    // resolves is simply skipped.
                    IXoneObject obj = getSelectedObject();

                    if (obj != null)
                        act.invokeFieldMethod(obj, propName, args, false, true);
                }

                @Override
                public void onSuccess() {
                    if (refreshAfter)
                        refreshList();
                }
            };

            new CallbackJob(cb).runParallel();
        }
    }

    @Override
    public void refreshList() {
        // Refreshes the cell at the adapter's current selection.
        scrollTo2(listAdapter.getSelection());
    }

    @Override
    public void setItemSelected(View view, boolean reportSelection) {
        // The view is stored for later lookups, and the activity records this view and its
        // property as the current selection. updateLastFocusedView2 is called only when
        // reportSelection is true.
        this.selectedChild = view;

        XoneBaseActivity act = getHostActivity();

        if (reportSelection)
            act.updateLastFocusedView2();

        act.setSelectedView(this);
        act.setSelectedPropName(propName);
    }

    @Override
    public void openUrl(Context ctx, View child, String propName) { }

    /**
     * Before the first creation this just forwards to createView. Afterwards it recomputes size,
     * mode and background from the arguments and reloads. The arguments drive only this pass: the
     * fields keep the host, data object and layout item from createView.
     */
    @Override
    public void Refresh(Context context, AppContext app, WebViewHost host, IXoneObject dataObject, PageSource layoutItem, Boolean locked, PropertyNamed containerProps, int layoutWidthBase, int layoutHeightBase, int layoutWidthPadding, int layoutHeightPadding, int pageNumber, List listPropData, int widthMode, int heightMode) {
        // Don't refresh page which wasn't created yet, refresh updated ones only
        if (!isCreated()) {
            createView(context, app, host, dataObject, layoutItem, false, false, false, locked, containerProps, layoutWidthBase, layoutHeightBase, layoutWidthPadding, layoutHeightPadding, pageNumber, listPropData, widthMode, heightMode);
            return;
        }

        String propName = layoutItem.getElement().getName();
        boolean visible = !layoutItem.isHidden();
        String rootWidth;
        String rootHeight;

        if (!locked)
            locked = ViewLayoutHelper.isPropertyLocked(dataObject, layoutItem, propName);

        // Margins are applied before sizing, as in setupView.
        ViewLayoutHelper.applyMargins(this, dataObject, propName, layoutWidthBase, layoutHeightBase, layoutWidthPadding, layoutHeightPadding, widthMode, heightMode);

        rootWidth = ViewStyler.firstNonEmpty(dataObject.FieldPropertyValue(propName, "width"), "100%");
        rootHeight = ViewStyler.firstNonEmpty(dataObject.FieldPropertyValue(propName, "height"), "100%");

        int intWidth = Utils.parseSizeScaled(context, rootWidth, app.getVersionCode(), layoutWidthBase, layoutWidthPadding);
        int intHeight = Utils.parseSizeScaled(context, rootHeight, app.getStackSize(), layoutHeightBase, layoutHeightPadding);

        if (intHeight > layoutHeightBase)
            intHeight = layoutHeightBase;

        // This gives the same mode mapping as setupView, built from bits. For example, unlocked
        // with allow-view gives 1 | 2 = 3.
        int viewMode = locked ? 0 : 1;
        boolean canView = StringUtils.toBoolean(dataObject.FieldPropertyValue(propName, "allow-view"), false);

        if (canView)
            viewMode |= 2;

        BoxStyle box =
                new BoxStyle(dataObject, layoutItem.getElement());
        ViewStyler.applyBackgroundStyle(
                app.getVersionName(), app.getLanguage(), this, box);

        // The reload runs even when the view is about to be hidden.
        reloadWithMode(viewMode, dataObject.FieldPropertyValue(propName, "mask"));

        // A hidden view returns early and keeps its previous layout size.
        if (!visible) {
            setVisibility(GONE);
            return;
        }
        else
            setVisibility(VISIBLE);

        ViewGroup.LayoutParams lp = getLayoutParams();

        if (null == lp)
            lp = new ConstraintLayout.LayoutParams(Utils.scaleByPercent(intWidth, widthMode), Utils.scaleByPercent(intHeight, heightMode));

        lp.width = Utils.scaleByPercent(intWidth, widthMode);
        lp.height = Utils.scaleByPercent(intHeight, heightMode);

        setLayoutParams(lp);
    }

    /**
     * Script entry point. It checks for exactly one argument, which must be a XoneDataObject. It
     * then adds the object to the content collection, builds its cell cache from the page's field
     * registry, and appends that cache to the adapter. The returned value is the grid child
     * showing the new cell.
     */
    @ScriptAllowed
    public View addItem(Object... args) throws InterruptedException {
        final String fnName = "AddItem";

        Utils.checkArgsPresent(fnName, args);
        Utils.checkArgCount(fnName, args, 1);

        Object arg = args[0];
        BaseAdapter adapter = getListAdapter();

        // With no adapter it returns null before the argument checks run.
        if (null == adapter)
            return null;

        if (null == arg)
            throw new NullPointerException(fnName + "(): Argument cannot be null");
        else if (!(arg instanceof XoneDataObject))
            throw new IllegalArgumentException(fnName + "(): Invalid argument of type " + arg.getClass().getSimpleName());

        XoneDataObject object = (XoneDataObject)arg;
        XoneDataCollection collection = (XoneDataCollection)dataObject.Contents(contentName);
        // The object joins the collection before the adapter, so a failed append still leaves it
        // in the data.
        collection.AddItem(object);

        FieldRegistry fields = new FieldRegistry(collection, pageSource, 2, false);
        Map containerMap = fields.getContainerMap();
        Map fieldMap = fields.getFieldMap();

        ListItemCache liObject = new ListItemCache(containerMap, fieldMap, object, pageSource, null);

        // Waits for findItemPosition, which appends the cache and returns the adapter position of
        // the new cell.
        int position = (Integer) TaskExecutors.callAndWait(() -> findItemPosition(liObject));

        // Child views are indexed from the first visible position. For example, position 25 with
        // first visible 20 gives child 5.
        View row = gridView.getChildAt(position - gridView.getFirstVisiblePosition());

        // The call returns once the grid has laid out the appended cell, polling every 100 ms, so
        // it blocks the calling thread until then. A cell off screen has no view and gives null.
        while (gridView.isLayoutRequested()) {
            // Short wait for event queue to complete UI refresh
            Thread.sleep(100);

            row = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
        }

        return row;
    }

    @Override
    public void logError(Throwable t) {
        // Falls back to printing the stack trace when there is no activity.
        XoneBaseActivity act = getHostActivity();

        if (null != act)
            act.logError(t);
        else
            t.printStackTrace();
    }

    @Override
    public void notifyPropertyChanged(IXoneObject dataObject, String propName) {
        // Replaces the data object and starts a full reload. contentName and macros are not read
        // again.
        this.dataObject = dataObject;

        startLoadTask(null);
    }

    @Override
    public void createView(Context context, AppContext app, WebViewHost host, IXoneObject dataObject, PageSource layoutItem, Boolean allowAlpha, Boolean allowChart, Boolean allowScroll, Boolean locked, PropertyNamed containerProps, int layoutWidthBase, int layoutHeightBase, int layoutWidthPadding, int layoutHeightPadding, int pageNumber, List listPropData, int widthMode, int heightMode) {
        // Every field must be set before setupView, which reads all of them. uiHandler is needed
        // because setupView passes it to EditInRowEvents.
        this.host = host;
        this.dataObject = dataObject;
        this.layoutItem = layoutItem;
        this.locked = locked;

        this.layoutWidthBase = layoutWidthBase;
        this.layoutHeightBase = layoutHeightBase;

        this.layoutWidthPadding = layoutWidthPadding;
        this.layoutHeightPadding = layoutHeightPadding;

        this.widthMode = widthMode;
        this.heightMode = heightMode;
        this.uiHandler = host.getUiHandler();

        this.propName = layoutItem.getElement().getName();

        setupView();
        // Reached only when setupView did not throw.
        created = true;
    }

    @Override
    public void setRowSelected(int position, boolean fMoreData) {
        // Position 0 only refreshes the loading footer. Any other value picks a footer state: no
        // data when nothing was shown, hidden at end of data, and shown otherwise. It then redraws
        // the cells unless a page load is running, and moves the grid to the selected row when
        // selection is shown.
        if (position == 0) {
            // Add loading footer
            updateLoadingFooter();
        }
        else {
            if (this.getLastIndexObjectView() == 0) {
                showNoDataFooter();
            } else if (this.getRecordsEof()) {
                hideFooter();
            }
            else
                showFooter();

            // Change selected item
            if (!isListViewRefreshing)
                getListAdapter().notifyDataSetChanged();

            if (selectedIndex >= 0) {
                if (showSelectedItem)
                    gridView.setSelection(selectedIndex);
            }
        }
    }

    @Override
    public boolean isChanged()
    {
        // Reports the autosave flag, not an actual check for changed data.
        return autosave;
    }

    /**
     * Opens a new item.
     *
     * @param c Caller context.
     * @param source Calling view.
     * @param obj Data object to use.
     * @param propName Property to use.
     * @param readOnly If true, locked mode.
     * @param viewMode Special mode for viewing.
     */
    @Override
    public void openItem(Context c, View source, IXoneObject obj, String propName, boolean readOnly, int viewMode) {
        host.openItem(c, source, obj, propName, readOnly, viewMode);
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
    public IXoneObject getDataObject(){
        return dataObject;
    }

    @Override
    public <T extends View> T getFooterView() {
        // An unchecked cast to whatever type the caller expects. A wrong type fails only at the
        // caller.
        return (T)footerView;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return isListViewRefreshing;
    }

    @Override
    public int getLastIndexObjectView() {
        return lastIndexObjectView;
    }

    @Override
    public List<CssStyle> getListPropData() {
        return listPropData;
    }

    /**
     * Appends the next page of up to recordsLimit records. It does not cancel a running load.
     * Failures are logged instead of being rethrown, unlike in startLoadTask.
     */
    @Override
    public void getMoreRecords() {
        try {
            ContentLoadTask task =
                    new ContentLoadTask(this, dataObject.Contents(contentName), pageSource, listAdapter, false, null, recordsLimit, true);

            // Marked now, as the task's pre-execute step runs only after the cells laid out
            // meanwhile have asked for more, so they start no second load
            isListViewRefreshing = true;
            asyncTask = loadAsync ? task.startAsync() : task.runSeriallyAsyncTask();
        }
        catch (Exception e) {
            logError(e);
        }
    }

    public Activity getParentActivity() {
        return getHostActivity();
    }

    @Override
    public String getPropName(){
        return this.propName;
    }

    @Override
    public boolean getRecordsEof() {
        return recordsEof;
    }

    @Override
    public int getScreenHeight() {
        return host.getScreenHeight();
    }

    @Override
    public int getScreenWidth() {
        return host.getScreenWidth();
    }

    /**
     * A nested paging view answers for itself. Otherwise the row id is read from the selected view
     * and resolved in the content collection. It returns null when no view is selected or the
     * lookup throws, and the error is logged.
     */
    @Override
    public IXoneObject getSelectedObject() {
        View view = this.selectedChild;

        if (view instanceof ListPagingView)
            return ((ListPagingView) view).getSelectedObject();

        if (null != view) {
            try {
                Object rowId = EditInRowEvents.getRowId(view);

                return EditInRowEvents.getRowObject(dataObject, contentName, rowId);
            }
            catch (Exception e) {
                XoneBaseActivity act = getHostActivity();

                if (null != act)
                    act.logError(e);
                else
                    e.printStackTrace();

                return null;
            }
        }

        return null;
    }

    @Override
    public String getSelectedProperty() {
        View child = this.selectedChild;

        // A nested view gives its own property. A field view that implements IXoneView gives its
        // tag. Any other view gives its parent's tag. It returns null when nothing is selected.
        if (child instanceof ListPagingView) {
            try {
                return ((ListPagingView) child).getSelectedProperty();
            }
            catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
                return null;
            }
        }
        else if (null == child)
            return null;
        else if (child instanceof IXoneView)
            return (String) child.getTag();
        else
            return (String) ((View)child.getParent()).getTag();
    }

    public View getSelectedView() {
        return gridView.getSelectedView();
    }

    @Override
    public Handler getUiHandler(){
        return host.getUiHandler();
    }

    /**
     * Retrieves the child view at the specified location (as the result of a script call from a page).
     */
    @ScriptAllowed
    public View getView(Object... args) {
        // Returns a child of this layout, not of the grid: index 0 is the grid, and a later index
        // can be the footer. An argument that converts to -1, or cannot be converted, gives null.
        final String fnName = "GetView";
        Utils.checkArgCount(fnName, args, 1);

        int index = ValueConverter.toIntOr(args[0], -1);

        if (-1 == index)
            return null;

        return getChildAt(index);
    }

    @Override
    public WebView getWebView() {
        return host.getWebView();
    }

    @Override
    public ActivityHost2 getXoneActivity(){
        return host.getXoneActivity();
    }

    /**
     * Skipped when "show-toolbar" is false, and the default is true. The toolbar is looked up by
     * id among the descendants, and a new one is inflated when none is found. Then it is styled
     * and its buttons wired to onClick.
     */
    public final void setupToolbar(IXoneCollection coll) {
        if (!StringUtils.toBoolean(coll.CollPropertyValue("show-toolbar"), true))
            return;

        View toolbarView = findViewById(ViewIds.toolbar);

        if (null == toolbarView)
            toolbarView = View.inflate(getContext(), LayoutIds.toolbar, null);

        applyToolbarStyle(coll, toolbarView);

        ImageButton reloadButton = toolbarView.findViewById(ViewIds.toolbar_refresh);

        if (null != reloadButton) {
            reloadButton.setOnClickListener(this);

            // The refresh button is shown unless "show-toolbar-icon-refresh" is false.
            if (StringUtils.toBoolean(coll.CollPropertyValue("show-toolbar-icon-refresh"), true)) {
                reloadButton.setVisibility(VISIBLE);
            }
            else {
                reloadButton.setVisibility(GONE);
            }
        }

        ImageButton newButton = toolbarView.findViewById(ViewIds.toolbar_new);

        if (null != newButton) {
            newButton.setOnClickListener(this);

            // The New button needs the editable bit. With no mask text it follows
            // "show-toolbar-icon-new", default true. Otherwise it follows flag 1 of the mask, and
            // in any non-editable mode it is hidden.
            if ((viewMode & 1) > 0) {
                String mask = maskText;

                if (StringUtils.isEmpty(mask)) {
                    if (StringUtils.toBoolean(coll.CollPropertyValue("show-toolbar-icon-new"), true)) {
                        newButton.setVisibility(VISIBLE);
                    }
                    else {
                        newButton.setVisibility(GONE);
                    }
                }
                else {
                    if (Utils.isFlagSet(mask, 1))
                        newButton.setVisibility(VISIBLE);
                    else
                        newButton.setVisibility(GONE);
                }
            }
            else
                newButton.setVisibility(GONE);
        }
    }

    /**
     * "title" is the key the dialog's SimpleAdapter shows, and "mask" is the value that
     * onActionSelected switches on.
     */
    public final void addActionItem(List<Map<String, Object>> retVal, int resText, int maskBit) {
        String itemText = getResourceString(resText);
        Map<String, Object> item = new HashMap<>();

        item.put("title", itemText);
        item.put("mask", maskBit);
        retVal.add(item);
    }

    // ===== MISC =====

    @Override
    public boolean isCreated() {
        return created;
    }

    // ===== EVENT HANDLERS =====

    @Override
    public synchronized void invokeMethod(final String dateValue, final String timeValue, boolean refreshAfter) {
        // A nested paging view handles the date and time update itself. Otherwise
        // FieldUpdateCallback writes the values into the selected row's field in a parallel job.
        // The field name and anchor view are read here, on the calling thread, before the job
        // starts.
        View child = this.selectedChild;

        if (child instanceof ListPagingView) {
            try {
                ((ListPagingView) child).invokeMethod(dateValue, timeValue, refreshAfter);
                onLoadComplete();
            }
            catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
            }
        }
        else {
            String fieldName = getSelectedProperty();
            View anchor = getSelectedView();
            final XoneBaseActivity act = (XoneBaseActivity) host.getXoneActivity();

            // The constructor takes the time before the date, the reverse of this method's
            // parameters.
            CallbackJob.Callback cb = new FieldUpdateCallback(timeValue, dateValue, fieldName, act, anchor, refreshAfter);
            new CallbackJob(cb).runParallel();
        }
    }

    public void onActionSelected(SimpleAdapter adapter, int index) {
        @SuppressWarnings("unchecked")
        Map<String, Object> item = (Map<String, Object>)adapter.getItem(index);
        // A map without "mask" is ignored. Open (512) and Edit (2) both start the edit activity,
        // Delete (4) asks for confirmation, and any other value does nothing.
        Integer mask = (Integer)item.get("mask");

        if (null == mask)
            return;

        switch (mask.intValue()) {
            case 512:
            case 2:
                openEditActivity();
                break;
            case 4:
                showDeleteConfirm();
                break;
        }
    }

    /**
     * Opens the long-pressed row with request code 503, passing viewMode as "maskedit". A String
     * key is sent as "ID" and any other key is cast to Integer and sent as "index". Mode 0 opens
     * nothing.
     */
    public final void openEditActivity() {
        if (!getViewOrEdit())
            return;

        XoneBaseActivity activity = getHostActivity();

        activity.setSelectedView(this);
        activity.setSelectedPropName(propName);

        IXoneCollection coll = dataObject.Contents(contentName);
        Intent intent = XoneBaseActivity.createActivityIntent(coll);

        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("contentName", contentName);

        intent.putExtra("parentID", host.getXoneActivity().getRequestCode());
        intent.putExtra("saveandquit", true);
        intent.putExtra("maskedit", viewMode);

        Object obj = longPressKey;

        if (obj instanceof String)
            intent.putExtra("ID", (String)obj);
        else
            intent.putExtra("index", (Integer)obj);

        activity.startActivityForResult(intent, 503);
    }

    @Override
    public void setTouchLocked(boolean reset, boolean locked) { }

    /**
     * Handles a tap on a field view inside a cell. An "onclick" script on the row object wins and
     * runs as an event task, in parallel when "execute-async" is true and serially otherwise.
     * Without a script, the field's "method" may name a node to run. Missing property names or row
     * objects end the call quietly, and errors are posted to the handler.
     */
    public final void handleViewAction(Object headerId, final IXoneView anchor, final String propName) {
        if (StringUtils.isEmpty(propName))
            return;

        IXoneObject header = getObjectFromView(headerId);

        if (null == header)
            return;

        try {
            List<ScriptSpec> spec = header.getEventCallback("onclick", propName);

            if (null != spec) {
                // Check whether the caller indicated async flag
                boolean fAsyncCall = StringUtils.toBoolean(header.FieldPropertyValue(propName, "execute-async"), false);

                EventOnClick callerEvent = new EventOnClick (header.getOwnerApp(), header, propName, null);
                callerEvent.view = anchor;

                EventArg e = new EventArg ("e", callerEvent);

                Object[] args = { e };
                ActivityHost2 act = getHostActivity();

                EventCallbackTask task = new EventCallbackTask.Builder()
                        .setActivity(act)
                        .setDataObject(header)
                        .setHandler(act.getHandler())
                        .setEventHolders(spec)
                        .setArguments(args)
                        .build();

                if (fAsyncCall)
                    task.runParallel();
                else
                    task.runSeriallyAsyncTask();

                return;
            }

            String method = header.FieldPropertyValue(propName, "method");

            if (!StringUtils.isEmpty(method)) {
                method = method.trim();
                String tmpMethod = method;

                // The prefix check ignores case. For "executenode(doSave)", '(' is at index 11 and
                // ')' at 18, so the node name is "doSave". The check pos1 > 10 requires the
                // bracket to come after the whole 11-letter prefix.
                if (tmpMethod.toLowerCase(Locale.US).startsWith("executenode")) {
                    int pos1 = tmpMethod.indexOf ("(");
                    int pos2 = tmpMethod.lastIndexOf (")");

                    if (pos1 > 10 && pos1 < pos2) {
                        tmpMethod = method.substring(pos1 + 1, pos2);

                        if (!StringUtils.isEmpty(tmpMethod)) {
                            // The node runs on the row object, but only when the collection
                            // defines an item property with that name.
                            if (null != ItemLookup.getItemProperty(dataObject, contentName, tmpMethod)) {
                                ExecuteNodeTask.Builder builder =
                                        new ExecuteNodeTask.Builder()
                                                .activity(getHostActivity())
                                                .target(header)
                                                .handler(uiHandler)
                                                .methodName(tmpMethod);

                                builder
                                        .build()
                                        .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        }
                    }
                }
                else if (tmpMethod.toLowerCase(Locale.US).startsWith("fireevent")) {
                    int pos1 = tmpMethod.indexOf ("(");
                    int pos2 = tmpMethod.lastIndexOf (")");

                    // "fireevent" has 9 letters, so '(' must come after index 8. Unlike
                    // executenode, this node runs on the owning data object, not on the row.
                    if (pos1 > 8 && pos1 < pos2) {
                        tmpMethod = method.substring(pos1 + 1, pos2);

                        if (!StringUtils.isEmpty(tmpMethod)) {
                            new ExecuteNodeTask.Builder()
                                    .activity(host.getXoneActivity())
                                    .target(dataObject)
                                    .handler(host.getUiHandler())
                                    .methodName(tmpMethod)
                                    .build()
                                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            MessageDispatcher.postErrorMessage(uiHandler, "", e, dataObject.getOwnerApp());
        }
    }

    @Override
    public void openItemDialog(Context context, View source, IXoneObject dataObject, String propName, boolean readOnly, int viewMode) {
        host.openItemDialog(context, source, dataObject, propName, readOnly, viewMode);
    }

    // ===== EVEN HANDLERS =====

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tapped check box's cell position becomes the selection, then the row change is
        // handed to actionHelper.
        int position = XOneGridView.findGridPosition(buttonView);
        selectedIndex = position - rowOffset;
        listAdapter.setSelection(selectedIndex);

        if (null != actionHelper)
            actionHelper.onCheckedChanged(buttonView, isChecked, this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) { }

    /**
     * Sorts clicks by source. The New button opens an empty edit activity, the refresh button
     * reloads, a field view in a cell runs handleViewAction with its tag as the property, and any
     * other view becomes a row event for actionHelper. Every exception is logged.
     */
    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();

            if (id == ViewIds.toolbar_new) {
                XoneBaseActivity act = getHostActivity();
                act.updateLastFocusedView2();

                // New objects need the editable bit. The intent carries "newobject" and uses the
                // same request code 503 as editing.
                if ((viewMode & 1) > 0) {
                    act.setSelectedView(this);
                    act.setSelectedPropName(propName);

                    IXoneCollection coll = getCollection(dataObject, contentName);

                    if (coll == null)
                        throw new NullPointerException("Cannot obtain content collection " + contentName + " in data object " + dataObject.toString());

                    Intent intent = XoneBaseActivity.createActivityIntent(coll);

                    intent.putExtra("contentName", contentName);

                    intent.putExtra("parentID", getHostActivity().getRequestCode());
                    intent.putExtra("newobject", true);
                    intent.putExtra("saveandquit", true);

                    act.startActivityForResult(intent, 503);
                }
            } else if (id == ViewIds.toolbar_refresh) {
                getHostActivity().updateLastFocusedView2();
                reloadWithMode(viewMode, maskText);
            }
            else if (v instanceof IXoneView) {
                Object headerId = XoneBaseActivity.getViewObjectId(v);

                if (null != headerId)
                    handleViewAction(headerId, (IXoneView) v, (String)v.getTag());
            }
            else if (actionHelper != null) {
                // The host is cast to View so its current scroll position can go with the row
                // event.
                actionHelper.handleRowEvent(dataObject, this, contentName, v,
                        ((View) host).getScrollX(), ((View) host).getScrollY());
            }
        }
        catch (Exception e) {
            getHostActivity().logError(e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) { return false; }

    /**
     * A tap runs the "selecteditem" node when the collection has one. Otherwise, in any mode above
     * 0, it opens the edit activity, and in mode 0 it marks the row through selectRow.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            setSelectedView(view);
            Object object_key = view.getTag();

            if (executeSelectItem(position, object_key))
                return;

            if ((viewMode & 1) > 0 || (viewMode & 2) > 0) {
                IXoneCollection coll = getCollection(dataObject, contentName);

                if (coll == null)
                    throw new NullPointerException("Cannot obtain content collection " + contentName + " in data object " + dataObject.toString());

                Intent intent = XoneBaseActivity.createActivityIntent(coll);

                intent.putExtra("contentName", contentName);
                // The host must be an XOneContentPager here. Any other host makes this cast throw,
                // and the exception is logged below.
                intent.putExtra("parentID", ((XOneContentPager)host).getBaseActivity().getRequestCode());
                intent.putExtra("saveandquit", true);
                intent.putExtra("maskedit", viewMode);

                // A null or empty tag sends the position as "index", for example position 3 sends
                // index 3. A non-empty String is sent as "ID", and any other tag is cast to
                // Integer.
                if (object_key == null || (object_key instanceof String && TextUtils.isEmpty((String)object_key))) {
                    int index = position - rowOffset;

                    intent.putExtra("index", index);
                }
                else if (object_key instanceof String) {
                    String objectId = (String)object_key;

                    intent.putExtra("ID", objectId);
                }
                else {
                    int index = (Integer)object_key;

                    intent.putExtra("index", index);
                }

                getHostActivity().startActivityForResult(intent, 503);

                return;
            }

            selectRow(position, object_key);
        }
        catch (Exception e) {
            XoneBaseActivity act = getHostActivity();

            if (null != act)
                act.logError(e);
            else
                e.printStackTrace();
        }
    }

    /**
     * Stores the row key with the same rules as onItemClick and shows the action menu. Returning
     * true consumes the long press, so no item click follows it, even after an error.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            getHostActivity().updateLastFocusedView2();
            Object object_key = view.getTag();

            if (object_key == null || (object_key instanceof String && TextUtils.isEmpty((String)object_key))) {
                int index = position - rowOffset;

                longPressKey = index;
            }
            else
                longPressKey = object_key;

            showActionMenu();
            return true;
        }
        catch (Exception e) {
            logError(e);
            return true;
        }
    }

    /**
     * Runs the row object's "onlongclick" script, or "onlongpress" when the first is absent,
     * always serially. It returns false, so normal long-press handling continues, when the view is
     * not an IXoneView, has no property tag, has no row or has no script.
     */
    @Override
    public boolean onLongClick(View v) {
        if (!(v instanceof IXoneView))
            return false;

        String propName = (String)v.getTag();

        if (TextUtils.isEmpty(propName))
            return false;

        Object headerId = XoneBaseActivity.getViewObjectId(v);

        if (null == headerId)
            return false;

        IXoneObject header = getObjectFromView(headerId);

        if (null == header || TextUtils.isEmpty(propName))
            return false;

        List<ScriptSpec> spec =
                header.getEventCallback("onlongclick", propName);

        if (null == spec) {
            spec = header.getEventCallback("onlongpress", propName);

            if (null == spec)
                return false;
        }

        EventOnClick callerEvent = new EventOnClick(header.getOwnerApp(), header, propName, null);
        callerEvent.view = (IXoneView)v;

        EventArg e = new EventArg("e", callerEvent);

        Object[] args = { e };
        ActivityHost2 act = getHostActivity();

        EventCallbackTask task =
                new EventCallbackTask.Builder()
                        .setActivity(act)
                        .setDataObject(header)
                        .setHandler(act.getHandler())
                        .setEventHolders(spec)
                        .setArguments(args)
                        .build();

        task.runSeriallyAsyncTask();

        return true;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Consume the fling once the last item is visible
        Adapter adapter = gridView.getAdapter();

        // For example, with 30 items and position 29 visible, the fling is consumed here and is
        // not passed on to the parent.
        if (null != adapter) {
            if (gridView.getChildCount() >= 0) {
                if (gridView.getLastVisiblePosition() == adapter.getCount() - 1)
                    return true;
            }
        }

        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getActionMasked();
        return super.onTouchEvent(event);
    }

    // ===== UTILS =====

    public final IXoneObject getObjectFromView(Object headerId) {
        // A String key looks up an object id, and any failure gives null. Any other key is cast to
        // an Integer index into the content collection.
        IXoneCollection coll = getCollection(dataObject, contentName);

        if (coll == null)
            return null;

        if (headerId instanceof String) {
            String objectId = (String)headerId;

            return getObjectById(coll, objectId);
        }
        else {
            int index = (Integer)headerId;

            return coll.get(index);
        }
    }

    public String getResourceString(int id) {
        return getResources().getString(id);
    }

    @Override
    public void setIsListViewRefreshing(boolean value){
        isListViewRefreshing = value;
    }

    @Override
    public void setLastIndexObjectView(int value){
        lastIndexObjectView = value;
    }

    /**
     * Every caller gets true, whatever the argument, so nested scrolling stays on for this layout.
     * The grid's own setting is separate.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // TRUE value should be set
        super.setNestedScrollingEnabled(true);
    }

    @Override
    public void setRecordsEof(boolean value){
        recordsEof = value;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
        // Not implemented
    }

    /**
     * Script entry point. An index that fails to convert, is out of range, or points to a null
     * item is ignored. Otherwise the selection is pushed and that cell is refreshed: directly on
     * the main thread, or through TaskExecutors.runAndWait with refreshItemAt from any other
     * thread.
     */
    @ScriptAllowed
    public void setSelectedItem(Object... args) {
        final String fnName = "SetSelectedItem";
        Utils.checkArgsPresent(fnName, args);
        Utils.checkArgCount(fnName, args, 1);

        if (null == listAdapter)
            return;
        else {
            int index = ValueConverter.toIntOr(args[0], -1);

            if (index < 0 || index >= listAdapter.getCount() || (null == listAdapter.getItem(index)))
                return;

            listAdapter.pushPosition(index);

            if (Utils.isMainThread())
                scrollTo2(index);
            else {
                TaskExecutors.runAndWait(() -> refreshItemAt(index));
            }
        }
    }

    @Override
    public void setSelectedView(View child) {
        setItemSelected(child, true);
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
    public List<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public void onLoadComplete() {
        // Message 404 tells the handler that a load or change finished for this property.
        Message msg = uiHandler.obtainMessage();
        msg.arg1 = 404;

        Bundle b = new Bundle();
        b.putString("prop", propName);
        msg.setData(b);
        uiHandler.sendMessage(msg);
    }

    public final Integer findItemPosition(ListItemCache liObject) {
        // ListAdder appends the cache to the adapter and returns the position used by the caller's
        // child lookup.
        return ListAdder.appendItem(listAdapter, liObject);
    }

    @ScriptAllowed
    public void clearSelectedItem() {
        // not implemented
    }

    @ScriptAllowed
    public void deleteItem(Object... args) {
        // not implemented
    }

    @ScriptAllowed
    public void removeFromDataset(Object... args) {
        // not implemented
    }

    @ScriptAllowed
    public void removeItem(Object... args) {
        // not implemented
    }

    @Override
    public String getFilter(){
        return null;
    }

    @ScriptAllowed
    public void scrollTo(Object... arg) {
        //not implemented
    }

    // Implementation of the generic AddToDataSet(jsDataSetObject) for inserting records asynchronously
    @ScriptAllowed
    public View addToDataset(Object... args) throws InterruptedException {
        final String fnName = "AddToDataset";

        Utils.checkArgsPresent(fnName, args);
        Utils.checkArgCount(fnName, args, 1);

        Object arg = args[0];
        BaseAdapter adapter = getListAdapter();

        if (null == adapter)
            return null;

        if (null == arg)
            throw new NullPointerException(fnName + "(): Argument cannot be null");
        else if (!(arg instanceof XoneDataObject))
            throw new IllegalArgumentException(fnName + "(): Invalid argument of type " + arg.getClass().getSimpleName());

        XoneDataObject object = (XoneDataObject)arg;
        XoneDataCollection collection = object.getOwnerCollection();

        FieldRegistry fields = new FieldRegistry(collection, pageSource, 2, false);
        Map containerMap = fields.getContainerMap();
        Map fieldMap = fields.getFieldMap();

        ListItemCache liObject = new ListItemCache(containerMap, fieldMap, object, pageSource, null);

        int position = (Integer) TaskExecutors.callAndWait(() -> findDatasetItemPosition(liObject));

        View row = gridView.getChildAt(position - gridView.getFirstVisiblePosition());

        // This polls every 100 ms until the grid has laid out the returned position; a cell off
        // screen has no view and gives null.
        while (gridView.isLayoutRequested()) {
            // Short wait for event queue to complete UI refresh
            Thread.sleep(100);

            row = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
        }

        return row;
    }

    public final Integer findDatasetItemPosition(ListItemCache liObject) {
        return ListAdder.appendItem(listAdapter, liObject);
    }

    // ====

    public class DialogItemClickListener implements DialogInterface.OnClickListener {
        /**
         * The tapped index maps to the dialog adapter's entry. The dialog is closed only when the
         * action itself succeeds; an exception is logged and leaves the dialog open.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                onActionSelected((SimpleAdapter)((AlertDialog)dialog).getListView().getAdapter(), which);
                dialog.dismiss();
            }
            catch (Exception e) {
                logError(e);
            }
        }
    }

    /**
     * A String key deletes by object id, and any other key is cast to Integer and removed by
     * index. Success clears the key and reloads. On failure the key is kept and the error is
     * posted. The dialog is closed in both cases.
     */
    public final void onDeleteConfirmed(DialogInterface di, int i) {
        if (null != longPressKey) {
            try {
                IXoneCollection collection = dataObject.Contents(contentName);

                Object key = longPressKey;

                if (key instanceof String) {
                    collection.DeleteItem((String)key);
                }
                else {
                    collection.RemoveItem((Integer)key);
                }

                longPressKey = null;
                reloadWithMode(viewMode, maskText);
            }
            catch (Exception e) {
                MessageDispatcher.postErrorMessage(uiHandler, "Error", e, dataObject.getOwnerApp());
            }
        }

        di.dismiss();
    }

    public final void refreshItemAt(int position) {
        scrollTo2(position);
    }

    /**
     * Sets the mode and, when the text is numeric, the edit mask, keeping the old mask for any
     * other text. It then rebuilds the toolbar and starts a full reload from the collection's
     * "refreshindex" variable. It does nothing else when there is no data object.
     */
    public final void reloadWithMode(int mode, String maskText) {
        viewMode = mode;

        if (!TextUtils.isEmpty(maskText)) {
            try {
                editMask = Integer.parseInt(maskText);
            }
            catch (NumberFormatException e) {
                // ignore
            }
        }

        if (null == dataObject) {
            return;
        }

        IXoneCollection coll = dataObject.Contents(contentName);
        setupToolbar(coll);

        // "selecteditem" is a one-shot variable: it is read, applied as the selection and then
        // cleared, so a later reload does not apply it again. A String that fails to parse is
        // printed, but the variable is still cleared and the old index is pushed.
        Object obj = coll.getVariables("selecteditem");

        if (obj != null) {
            if (obj instanceof String) {
                try {
                    selectedIndex = Integer.parseInt((String)obj);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                selectedIndex = ValueConverter.toInt(obj);

            coll.setVariables("selecteditem", null);
            listAdapter.pushPosition(selectedIndex);
        }

        startLoadTask(StringUtils.toStringOrNull(coll.getVariables("refreshindex")));
    }

    public XoneBaseActivity getHostActivity() {
        // Assumes the view's context is a XoneBaseActivity, and a ClassCastException results
        // otherwise.
        return (XoneBaseActivity)getContext();
    }

    // ===== Task callbacks =====
    public class FieldUpdateCallback implements CallbackJob.Callback {
        public final String timeValue;
        public final String dateValue;
        public final String fieldName;
        public final XoneBaseActivity activity;
        public final View anchorView;
        public final boolean refreshOnFinish;

        public FieldUpdateCallback(
                final String timeValue, final String dateValue,
                final String fieldName, final XoneBaseActivity activity,
                final View anchorView, final boolean refreshOnFinish) {
            this.timeValue = timeValue;
            this.dateValue = dateValue;
            this.fieldName = fieldName;
            this.activity = activity;
            this.anchorView = anchorView;
            this.refreshOnFinish = refreshOnFinish;
        }

        @Override
        public void onError(Exception e) {
            MessageDispatcher.postErrorMessage(activity.getHandler(), "", e, xoneApp.getAppData());
        }

        @Override
        public void onStart() {
            TaskEvents.start(this);
        }

        @Override
        public void onSuccess() {
            if (refreshOnFinish) {
                try {
                    refreshList();
                }
                catch (Exception e) {
                    // A failed refresh is logged, not rethrown, so the job still counts as
                    // successful.
                    XoneBaseActivity act = getHostActivity();

                    if (null != act)
                        act.logError(e);
                    else
                        e.printStackTrace();
                }
            }
        }

        @Override
        public void doInBackground() {
            IXoneObject obj = getSelectedObject();
            String selDate = dateValue;
            String selTime = timeValue;

            if ((obj != null) && !TextUtils.isEmpty(fieldName)) {
                try {
                    // Gaps are filled only when the date or the time is missing. With both values
                    // present, they are written unchanged.
                    if (TextUtils.isEmpty(selDate) || TextUtils.isEmpty(selTime)) {
                        String type = obj.FieldPropertyValue(fieldName, "type");
                        String mask = obj.FieldPropertyValue(fieldName, "mask");

                        // A time-only field, meaning a type starting with "T" and the mask
                        // "Hh#:#Mm", gets one value. That value is the given time, or the text of
                        // the time_value label beside the anchor view when no time was given.
                        if (type.startsWith("T") && StringUtils.areEqual("Hh#:#Mm", mask)) {
                            String timeString;

                            if (TextUtils.isEmpty(selTime)) {
                                LinearLayout linear = (LinearLayout) anchorView.getParent();
                                TextView textLabel = linear.findViewById(ViewIds.time_value);
                                timeString = String.valueOf(textLabel.getText());
                            }
                            else
                                timeString = selTime;

                            activity.setFieldValues(obj, fieldName, new String[]{timeString}, false, true);
                            return;
                        }

                        // A date without a time is written with "00:00:00". A time without a date
                        // takes the date from the date_value label beside the anchor. When both
                        // are empty, neither branch runs and two empty strings are written.
                        if (!TextUtils.isEmpty(selDate) && TextUtils.isEmpty(selTime))
                            selTime = "00:00:00";
                        else if (TextUtils.isEmpty(selDate) && !TextUtils.isEmpty(selTime)) {
                            LinearLayout linear = (LinearLayout) anchorView.getParent();
                            TextView textLabel = (TextView) linear.findViewById(ViewIds.date_value);
                            selDate = String.valueOf(textLabel.getText());
                        }
                    }

                    activity.setFieldValues(obj, fieldName, new String[]{selDate, selTime}, false, true);
                } catch (Exception e) {
                    // Errors go to the host activity's handler, with the row's owner app attached.
                    MessageDispatcher.postErrorMessage(getHostActivity().getHandler(), "", e, obj.getOwnerApp());
                }
            }
        }
    }
}
