/*
 * Shows one data collection, named by the "collname" intent extra, as a paged list with an
 * optional header, an optional sliding filter drawer and a long-press action menu. onCreate builds
 * the views in a fixed order and ends with reloadList, which cancels any running load and stores
 * the new CollectionLoadTask future in task. The drawer's form and the header search box both
 * write the filter field that getFilter returns, and each change triggers reloadList. Row taps and
 * the menu take the object id from the row's view tag and act on it through EditViewHyper (request
 * code 503) or a delete confirmation. The mask extra decides which actions exist, paging state
 * lives in fields exposed through the ListPagingView accessors, and background work reports back
 * through handler.
 */
package com.pelvera.android.framework.activities;

import app.adapter.CollectionViewAdapter;
import app.adapter.SortOrderAdapter;
import app.core.BackPressCallback;
import app.core.ListPagingView;
import app.core.ListViewHelper;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.messaging.MessageDispatcher;
import app.image.DrawableHelper;
import app.error.WeakHandler;
import app.list.ListItemBuilder;
import app.list.ListItemCache2;
import app.messaging2.CollectionMessageHandler;
import app.task3.ResultFuture;
import app.util.StringUtils;
import app.task2.CollectionLoadTask;
import app.ui.CollectionView;
import app.ui.FilterFormLayout;
import app.ui.HeaderListView;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvera.android.framework.Drawables;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StringIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Implements ListPagingView so paging code can read and set the records-EOF flag, the refreshing
 * flag and the last shown index through the accessors below. Many of that interface's other
 * methods are empty here or return fixed values.
 */
public final class MapCollListCollectionActivity extends XoneBaseActivity
		implements ListPagingView, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, View.OnClickListener {

    /**
     * Future of the current CollectionLoadTask. reloadList replaces it, cancelTask clears it, and
     * waitForTask reads it from a background thread, which is why the field is volatile.
     */
    public volatile Future task;
    public SlidingDrawer drawer;
    public RelativeLayout headerLayout;
    public LinearLayout footerLayout;
    /**
     * collName comes from the "collname" intent extra and keys every GetCollection call. filter
     * holds either the where-clause built by buildFilter or the raw search text, is returned by
     * getFilter, and null means no filter.
     */
    public String collName, filter;
    public int listHeight;
    /**
     * Object id taken from the long-pressed row's view tag. The menu's view, edit and delete
     * actions use it, and onPrepareDialog closes the menu when it is empty.
     */
    public String selectedTag;
    public CollectionViewAdapter listAdapter;
    /**
     * drawerOpen and dialogShowing3 make onItemClick ignore taps while the drawer or the
     * long-press menu is up. paused follows onPause and onResume. isListViewRefreshing and
     * recordsEof are paging state, set through the ListPagingView setters.
     */
    public boolean drawerOpen, dialogShowing3, paused, isListViewRefreshing, recordsEof;
    /**
     * mask is a bit set from the "mask" intent extra and defaults to 255. Bit 1 shows the new
     * button, 2 allows edit, 4 delete, 16 the filter drawer and 512 read-only view. 255 covers
     * bits 1 through 128 only, so read-only view is off unless the extra sets bit 512.
     */
    public int lastIndexObjectView, mask;
    /**
     * True only when the collection has an asfilter node and the mask passes bit 16. onCreate sets
     * it before createHeaderView reads it.
     */
    public boolean hasFilterView;


    public String getCollName() {
        return collName;
    }

    public CollectionViewAdapter getListAdapter() {
        return listAdapter;
    }



    /**
     * Display height minus the status bar, computed in onCreate and handed to CollectionLoadTask
     * on every reload.
     */
    public int getListHeight() {
        return listHeight;
    }


    /**
     * Receives the error messages posted from this class and the arg1 702 message sent by
     * waitForTask. It is also given to SortOrderAdapter and MessageDispatcher.
     */
    public final WeakHandler handler = new CollectionMessageHandler(this);

    @Override
    public Handler getHandler() {
        return null;
    }

    /**
     * Method references, so the picker dialogs built in onCreateDialog write the chosen date or
     * time into getSelectedView.
     */
    public final DatePickerDialog.OnDateSetListener dateSetListener = this::onDateSet2;
    public final TimePickerDialog.OnTimeSetListener timeSetListener = this::onTimeSet2;

    /**
     * Both are set in onCreate. screenHeight equals listHeight, so it already excludes the status
     * bar. They are passed to CollectionView for the grid header.
     */
    public int screenWidth, screenHeight;

    /**
     * listPropData holds the collection's list item definitions, is returned by getListPropData
     * and is cleared in onDestroy. gridHeaderProps holds the items flagged grid-header; when it is
     * non-empty, the header shows a CollectionView grid in place of the sort list.
     */
    public List listPropData;
    public List gridHeaderProps;

    /**
     * Positive-button handler of the delete confirmation. It deletes the object whose id is
     * selectedTag, clears the tag and reloads the list. A failure is posted to handler as an
     * error.
     */
    private void onDeleteItem(DialogInterface dialog, int id) {

        IXoneApp appData = xoneApp.getAppData();

        if ((appData != null) && !TextUtils.isEmpty(this.selectedTag)) {
            try {
                appData.GetCollection(this.getCollName()).DeleteItem(this.selectedTag);
                this.selectedTag = null;
                this.reloadList();
            } catch (Exception ex) {
                MessageDispatcher.postErrorMessage(handler, "Error", ex, appData);
            }
        }

        // Dismissed in every case, including when the app data or the selected id was missing and
        // nothing was deleted.
        dialog.dismiss();
    }

    /**
     * Acts only when the app is available: it closes the filter drawer if one exists and is
     * open, then finishes. Otherwise the back press does nothing here.
     */
    private void checkForClose() {
        if (xoneApp.getAppData() == null)
            return;

        if (this.drawer != null && this.drawer.isOpened())
            this.drawer.close();

        this.finish();
    }

    /**
     * Builds the confirmation shown by the long-press menu's delete entry. OK runs onDeleteItem,
     * and Cancel only dismisses the dialog.
     */
    private void showExitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(StringIds.deleteTitle);
        builder.setMessage(StringIds.deleteMessage);

        builder.setPositiveButton(StringIds.ok, this::onDeleteItem);
        builder.setNegativeButton(StringIds.cancel, Utils::dismissDialogListener);

        Dialog exitConfirmDialog = builder.create();
        exitConfirmDialog.setOwnerActivity(this);
        exitConfirmDialog.show();
    }

    /**
     * Changes only the direct children of the group, not deeper descendants. It is used to lock
     * the header buttons while the drawer is open. The group must not be null, since getChildCount
     * is called on it.
     */
    private void setChildrenEnabled(ViewGroup pViewGroup,
                                    Boolean pEnabledStatus) {
        final int viewCount = pViewGroup.getChildCount();
        for (int counter = 0; counter < viewCount; counter++) {
            View view = pViewGroup.getChildAt(counter);
            view.setEnabled(pEnabledStatus);
        }
    }

    /**
     * Inflates the footer and keeps it in footerLayout for getFooterView. It also returns it, so
     * onCreate can pass the result straight to addFooterView.
     */
    private LinearLayout createFooterView() {
        return footerLayout = (LinearLayout) View.inflate(this,
                LayoutIds.layoutFooter, null);
    }

    /**
     * Builds the list header only when a filter drawer exists or Utils.hasBits accepts the mask
     * against 95. headerLayout is reset to null first, so when no header is built, onCreate adds
     * none.
     */
    private void createHeaderView() {
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return;

        headerLayout = null;

        if (hasFilterView || Utils.hasBits(this.mask, 95)) {
            headerLayout = (RelativeLayout) View.inflate(this,
                    LayoutIds.layoutHeader, null);

            if (headerLayout != null) {
                DrawableHelper.applyBorderBackground(xoneApp.getInstance().getBorderColor(), headerLayout);

                // The hidden sort list is added before the buttons are looked up. addListToLayout
                // itself returns early when grid-header items exist.
                this.addListToLayout(headerLayout);

                final View clearButton = headerLayout
                        .findViewById(ViewIds.clearButton);

                // The clear and toggle buttons are tested against a constant, not this.mask, so
                // the intent's mask does not change their visibility.
                if (clearButton != null) {
                    if (Utils.hasBits(16777215, 256)) {
                        clearButton.setOnClickListener(this);
                    } else
                        clearButton.setVisibility(View.GONE);
                }

                final View addButton = headerLayout
                        .findViewById(ViewIds.newButton);

                // The new button depends on bit 1 of the mask; its click opens EditViewHyper for a
                // new object.
                if (addButton != null) {
                    if (Utils.hasBits(this.mask, 1)) {
                        addButton.setOnClickListener(this);
                    } else
                        addButton.setVisibility(View.GONE);
                }

                final View searchButton = headerLayout
                        .findViewById(ViewIds.searchButton);

                // The button gets a click listener only when there is no filter drawer. With a
                // drawer, the search edit is hidden instead. In both branches the button itself
                // ends up GONE.
                if (searchButton != null) {
                    if (!hasFilterView)
                        searchButton.setOnClickListener(this);
                    else {
                        View editText = headerLayout.findViewById(ViewIds.searchEdit);
                        if (editText != null)
                            editText.setVisibility(View.GONE);
                    }
                    searchButton.setVisibility(View.GONE);
                }

                final View toggleListButton = headerLayout
                        .findViewById(ViewIds.toggleListButton);

                if (toggleListButton != null) {
                    if (Utils.hasBits(16777215, 128)) {
                        toggleListButton.setOnClickListener(this);
                    } else
                        toggleListButton.setVisibility(View.GONE);
                }

                // With grid-header items, a CollectionView bound to the collection goes into the
                // grid container. The optional grid-header-color property paints it with a
                // gradient whose three colors are the same.
                if ((this.gridHeaderProps != null)
                        && !this.gridHeaderProps.isEmpty()) {

                    LinearLayout gridLayout = headerLayout
                            .<LinearLayout>findViewById(ViewIds.gridContainer);

                    ListItemCache2 cache = new ListItemCache2(appData.GetCollection(
                            this.collName),
                            this.gridHeaderProps, 2, true);

                    CollectionView collView = new CollectionView(this);
                    collView.bind(appData.GetCollection(this.collName), cache,
                            this.gridHeaderProps, this.screenWidth,
                            this.screenHeight, 100, 100);

                    gridLayout.addView(collView);

                    String gridColor = appData
                            .GetCollection(this.collName)
                            .CollPropertyValue("grid-header-color");

                    if (!TextUtils.isEmpty(gridColor)) {
                        // Color.parseColor throws on a value it cannot parse. That exception
                        // escapes to onCreate's catch, and the rest of onCreate's setup after
                        // createHeaderView does not run.
                        int color = Color.parseColor(gridColor);

                        DrawableHelper.applyGradientBackground(
                                gridLayout, color,
                                color, color);
                    }
                }

                headerLayout.setFocusable(false);
            }
        }
    }

    /**
     * Adds a sort-order list, filled with the collection items filtered on the auto-sort
     * attribute, that stays hidden until the toggle button shows it. It is skipped when
     * grid-header items exist or when the header already holds a view with listViewId, so calling
     * it twice still yields one list.
     */
    private void addListToLayout(RelativeLayout headerLayout) {
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return;

        if ((this.gridHeaderProps != null) && !this.gridHeaderProps.isEmpty()) {
            return;
        }

        ListView listView = headerLayout.<ListView>findViewById(
                ViewIds.listViewId);

        if (listView == null) {
            listView = new ListView(this);
            listView.setId(ViewIds.listViewId);

            listView.setAdapter(new SortOrderAdapter(this, handler,
                    ListItemBuilder.getFilteredListItems(
                            appData.GetCollection(this.collName), 2,
                            "auto-sort", "true", "true")));

            listView.setTextFilterEnabled(false);

            // Row clicks in this list are consumed and do nothing here.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                }
            });

            RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Placed under the clear button; onClick later measures that button's height when it
            // sizes this list.
            headerLayoutParams.addRule(RelativeLayout.BELOW,
                    ViewIds.clearButton);

            headerLayout.addView(listView, headerLayoutParams);

            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the filter from the collection's asfilter field definitions. Each value is read
     * from the view that Utils.findViewUpwardsByTag finds from v under the field's name.
     */
    private void buildFilter(ViewParent v) {
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return;

        IXoneCollection coll = appData.GetCollection(collName);
        if (coll == null)
            return;

        // Without an asfilter node, the filter field keeps whatever value it had.
        XmlNode filterNode = coll.getProperties().selectNode("asfilter");
        if (filterNode != null) {
            StringBuilder sb = new StringBuilder();

            XmlNodeList filterFields = filterNode.getChildNodesByName("field");
            // Each field with a filled input adds one parenthesized clause, and clauses are joined
            // with AND. Fields whose view is missing or whose text is empty are skipped.
            for (int i = 0; i < filterFields.count(); i++) {
                XmlNode filter = filterFields.get(i);
                // name finds the input view by tag; fldname, when present, is the column written
                // into the clause.
                String tag = filter.getAttribute("name");
                String filterField = filter.getAttribute("fldname");
                if (TextUtils.isEmpty(filterField))
                    filterField = tag;
                // Only a missing oper attribute falls back to the contains-match template; an
                // empty oper is kept as it is.
                String oper = filter.getAttribute("oper");

                if (oper == null)
                    oper = "##FLD## like '%##VAL##%'";

                // v is cast to View, so the caller must pass a View; drawerLayout and a button's
                // parent are the callers shown.
                View view = Utils.findViewUpwardsByTag((View) v, tag);
                if (view != null) {
                    CharSequence value = Utils.getViewText(view);
                    if (!StringUtils.isEmpty(value)) {
                        // FFVAL and FTVAL are replaced before FVAL, which they contain
                        if (oper.contains("FFVAL"))
                            oper = oper.replace("##FFVAL##",
                                    escapeLiteral(Utils.formatDateValue(this, value, "##FFVAL##")));
                        if (oper.contains("FTVAL"))
                            oper = oper.replace("##FTVAL##",
                                    escapeLiteral(Utils.formatDateValue(this, value, "##FTVAL##")));
                        if (oper.contains("FVAL"))
                            oper = oper.replace("##FVAL##",
                                    escapeLiteral(Utils.formatDateValue(this, value, "##FVAL##")));

                        // When the template holds ##VAL##, ##FLD## is filled with the column name
                        // (the "fldname" attribute) before the value goes in. The "fldname"
                        // replacement below then only reaches templates without ##VAL##. With the
                        // default template, fldname "city" and a value formatted as O'Hara, the
                        // clause reads city like '%O''Hara%'.
                        if (oper.contains("##VAL##"))
                            oper = oper.replace("##FLD##", filterField).replace(
                                    "##VAL##",
                                    escapeLiteral(Utils.formatDateValue(this, value, "##VAL##")));

                        // Remaining ##FLD## markers take the column name from the fldname
                        // attribute, or the view tag without one.
                        oper = oper.replace("##FLD##", filterField);
                        // Two filled fields, city and zip with the default template and values
                        // that format to a and 1, give (city like '%a%') AND (zip like '%1%').
                        if (!TextUtils.isEmpty(sb))
                            sb.append(" AND ");

                        sb.append("(");
                        sb.append(oper);
                        sb.append(")");
                    }
                }
            }

            // The loop's filter variable is out of scope here, so this assigns the field. No
            // clauses leaves it null, which means no filter.
            filter = TextUtils.isEmpty(sb) ? null : sb.toString();
        }
    }

    /**
     * Doubles each single quote, so it's becomes it''s and stays inside a SQL string literal. A
     * null value stays null.
     */
    private static String escapeLiteral(CharSequence value) {
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and off non-secure displays. onCreate sets
     * it when the collection's secure-window property matches the app's value.
     */
    public final void setSecureWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Builds the screen in a fixed order: state reset, main list, collection lookup, mask,
     * optional drawer, then header, footer and adapter, then the first load. The drawer must come
     * before createHeaderView because that method reads hasFilterView. Any exception is logged and
     * leaves the screen partly built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.layoutMain);

        try {
            // Registered before the app data check, so back presses go through checkForClose even
            // if the rest of setup fails.
            getOnBackPressedDispatcher().addCallback(new BackPressCallback(this::checkForClose));

            IXoneApp appData = xoneApp.getAppData();
            // Thrown here so the missing app reaches the catch and logError instead of the setup
            // going on without it.
            if (appData == null)
                throw new NullPointerException("appData == null");

            this.filter = null;
            this.selectedTag = null;
            this.collName = this.getIntent().getStringExtra("collname");
            this.drawer = null;
            this.drawerOpen = false;
            this.dialogShowing3 = false;
            this.isListViewRefreshing = false;
            this.lastIndexObjectView = 0;
            this.recordsEof = false;

            HeaderListView listView = new HeaderListView(this);

            listView.setDivider(null);
            // Divider gap of 4 dp, converted to pixels for the device density.
            listView.setDividerHeight((int) Utils
                    .dpToPxCtx(getApplicationContext(), 4.0F));
            listView.setSelector(Drawables.listSelector);
            listView.setId(ViewIds.listViewMain);

            screenWidth = getResources().getDisplayMetrics().widthPixels;

            // For example, a 1920 px display with a 63 px status bar gives 1857, used both as the
            // paging height and as screenHeight.
            listHeight = getResources().getDisplayMetrics().heightPixels
                    - Utils.getStatusBarHeight(getWindow());

            screenHeight = listHeight;

            RelativeLayout rootLayout = (RelativeLayout) findViewById(ViewIds.rootContainer);
            rootLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            IXoneCollection coll = appData.GetCollection(this.collName);
            // An unknown collection name closes the screen immediately.
            if (coll == null) {
                this.finish();
                return;
            }

            if (StringUtils.equalsText(coll.CollPropertyValue("secure-window"),
                    xoneApp.getInstance().getSecureWindowValue())) {
                runOnUiThread(this::setSecureWindow);
            }

            // The list cleared or created here is then replaced by the result of getListItems.
            if (listPropData == null) {
                listPropData = new ArrayList();
            } else {
                listPropData.clear();
            }

            listPropData = ListItemBuilder
                    .getListItems(coll, 2);

            gridHeaderProps = ListItemBuilder.getFilteredListItems(
                    coll, 2, "grid-header",
                    "true", "false");

            // The default of 255 applies when the intent has no "mask" extra.
            this.mask = 255;
            try {
                this.mask = this.getIntent().getIntExtra("mask", 255);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // A non-empty bgcolor must be a value Color.parseColor can read; without one, the list
            // is white.
            String bgColor = coll.CollPropertyValue("bgcolor");
            if (TextUtils.isEmpty(bgColor))
                listView.setBackgroundColor(Color.WHITE);
            else
                listView.setBackgroundColor(Color.parseColor(bgColor));

            this.hasFilterView = false;
            // The drawer exists only when both conditions hold. The default mask of 255 passes the
            // bit 16 test.
            if (coll.getProperties().selectNode("asfilter") != null && Utils.hasBits(this.mask, 16)) {
                this.hasFilterView = true;

                RelativeLayout layout = (RelativeLayout) findViewById(ViewIds.rootContainer);

                if (layout != null) {
                    this.drawer = (SlidingDrawer) View.inflate(this,
                            LayoutIds.layoutDrawer, null);

                    LinearLayout drawerLayout = this.drawer
                            .<LinearLayout>findViewById(ViewIds.drawerContent);

                    if (drawerLayout != null) {
                        // The form is built from the collection and inserted at index 0, before
                        // the drawer's existing children such as the filter button.
                        FilterFormLayout mFormLayout = new FilterFormLayout(
                                this);
                        mFormLayout.setData(coll);

                        final Button button = drawerLayout
                                .<Button>findViewById(ViewIds.filterButton);

                        button.setOnClickListener(this);

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        drawerLayout.addView(mFormLayout, 0, layoutParams);

                        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        // The drawer is pinned to the bottom of the root container.
                        layout.addView(this.drawer, relativeParams);

                        // Builds the filter from whatever the form views hold at this point, so
                        // the first reloadList already applies it.
                        this.buildFilter(drawerLayout);

                        this.drawer.setOnDrawerOpenListener(this);
                        this.drawer.setOnDrawerCloseListener(this);
                    }
                }
            }

            this.createHeaderView();

            // Header rows are selectable; the footer added next is not.
            if (this.headerLayout != null)
                listView.addHeaderView(this.headerLayout, null, true);

            listView.addFooterView(this.createFooterView(), null, false);

            // This is the adapter that refreshAdapter unwraps and that reloadList passes to
            // CollectionLoadTask.
            this.listAdapter = new CollectionViewAdapter(this, appData.GetCollection(
                    this.collName), 0);

            listView.setAdapter(this.listAdapter);

            listView.setTextFilterEnabled(false);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);

            this.paused = false;
            this.reloadList();
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Managed dialogs: 2000 is a date picker set to today, 2001 a time picker seeded from the
     * selected view, 2007 a spinner progress dialog and 2009 the long-press action menu. Unknown
     * ids and any exception yield null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        try {
            switch (id) {
                case 2000: {
                    final Calendar c = Calendar.getInstance();
                    dialog = new DatePickerDialog(this, dateSetListener,
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));
                    break;
                }
                case 2001: {
                    final Calendar c = Calendar.getInstance();

                    // The selected view must be a TextView. Its text is parsed with the device
                    // time format, so 14:30 under a 24-hour format opens the picker at 14:30. Text
                    // that cannot be parsed throws ParseException, which the catch turns into no
                    // dialog.
                    View currentView = this.getSelectedView();
                    if (currentView != null) {
                        StringBuilder dateText = new StringBuilder(
                                ((TextView) currentView).getText());

                        if (!TextUtils.isEmpty(dateText)) {
                            Date date = DateFormat.getTimeFormat(this).parse(
                                    dateText.toString());
                            if (date != null) {
                                c.set(Calendar.HOUR_OF_DAY, date.getHours());
                                c.set(Calendar.MINUTE, date.getMinutes());
                            }
                        }
                    }

                    // The final true selects the 24-hour picker view.
                    dialog = new TimePickerDialog(this, timeSetListener,
                            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                    break;
                }
                case 2007: {
                    dialog = new ProgressDialog(this);
                    ((ProgressDialog) dialog)
                            .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    break;
                }
                case 2009: {
                    // Set when the menu is built, so onItemClick ignores taps until a choice or a
                    // cancel clears the flag.
                    this.dialogShowing3 = true;
                    String title = getResources().getString(
                            StringIds.chooseTitle);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(title);

                    // Entries follow the mask at build time. Android reuses a dialog created here
                    // for later showDialog calls with the same id.
                    List listEntries = buildMenuEntries();

                    SimpleAdapter adapter = new SimpleAdapter(this, listEntries,
                            LayoutIds.layoutMenuItem, new String[] { "title" },
                            new int[] { android.R.id.text1 });

                    // -1 means no entry starts checked.
                    builder.setSingleChoiceItems(adapter, -1,
                            this::onMenuEntryChosen);

                    builder.setOnCancelListener(this::onMenuCancelled);

                    dialog = builder.create();
                    break;
                }
                default:
                    dialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dialog = null;
        }

        return dialog;
    }

    /**
     * Cancels any running load, which can wait up to cancelTask's limit, then drops the view
     * references and empties the property list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            this.cancelTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.drawer = null;
        this.headerLayout = null;

        if (listPropData != null)
            listPropData.clear();
    }

    /**
     * Re-enables the header buttons that onDrawerOpened disabled.
     */
    @Override
    public void onDrawerClosed() {
        this.drawerOpen = false;
        this.setChildrenEnabled(this.headerLayout, Boolean.TRUE);
    }

    @Override
    public void onDrawerOpened() {
        this.drawerOpen = true;
        this.setChildrenEnabled(this.headerLayout, Boolean.FALSE);
    }

    /**
     * Opens the tapped row's object. It is editable when mask bit 2 is set, read-only when only
     * bit 512 is set, and nothing happens otherwise. With the default mask of 255, a tap edits.
     * Rows whose view tag is null are ignored, and a tag that is not a String throws into the
     * catch.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (!this.drawerOpen && !this.dialogShowing3) {
                if (view != null) {
                    String objectId = (String) view.getTag();
                    if (objectId != null) {
                        if ((this.mask & 2) > 0)
                            openEditor(objectId, false);
                        else if ((this.mask & 512) > 0)
                            openEditor(objectId, true);
                    }
                }
            }
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Stores the row's id and shows menu 2009. Returning true consumes the press, so no click
     * follows. The press is ignored while the drawer is open or when the row has no tag, and any
     * exception still reports the press as handled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {

        try {
            if (this.drawerOpen)
                return false;

            String objectId = (String) view.getTag();
            if (objectId == null)
                return false;

            this.selectedTag = objectId;

            this.showDialog(2009);

            return true;
        } catch (Exception ex) {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        this.paused = true;
    }

    /**
     * Runs before each showing of a managed dialog; the action menu closes at once when there is
     * no selected id.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        try {
            final String objectId = this.selectedTag;

            switch (id) {
                case 2009: {
                    if (TextUtils.isEmpty(objectId)) {
                        dialog.dismiss();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            logError(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.paused = false;
    }

    /**
     * Records the time of each user interaction when the app's inactivity check is on.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        if (xoneApp.getInstance().isInactivityCheck())
            xoneApp.getInstance().setLastInteraction(Calendar.getInstance());
    }

    @Override
    public View getFooterView() {
        return footerLayout;
    }

    /**
     * Refresh listview adapter.
     */
    public synchronized void refreshAdapter() {
        // Once header or footer views are added, ListView wraps its adapter in a
        // HeaderViewListAdapter, so the wrapped adapter is unwrapped before notifying. The cast
        // expects a CollectionViewAdapter, as set in onCreate.
        RelativeLayout rootLayout = (RelativeLayout) findViewById(ViewIds.rootContainer);
        ListView listView = rootLayout.<ListView>findViewById(
                ViewIds.listViewMain);

        // A plain CollectionViewAdapter is notified directly. Any other adapter type that is not a
        // header wrapper is left alone.
        if (listView.getAdapter() != null) {
            if (listView.getAdapter() instanceof CollectionViewAdapter)
                ((CollectionViewAdapter) listView.getAdapter())
                        .notifyDataSetChanged();
            else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                ((CollectionViewAdapter) ((HeaderViewListAdapter) listView
                        .getAdapter()).getWrappedAdapter())
                        .notifyDataSetChanged();
            }
        }
    }

    /**
     * Only results from the editor count (request 503, used by openEditor and the new button). The
     * list reloads when the collection's autorefresh property equals "true", whatever the result
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 503) {
            try {
                IXoneApp appData = xoneApp.getAppData();
                if (appData != null && StringUtils.equalsValue(
                        "true",
                        appData
                                .GetCollection(this.collName)
                                .CollPropertyValue("autorefresh"))) {
                    this.reloadList();
                    return;
                }

            } catch (Exception e) {
                this.logError(e);
            }
        }
    }

    @Override
    public String getCellBackgroundImage() {
        return null;
    }

    @Override
    public String getFieldName() {
        return null;
    }

    /**
     * Dispatches by view id among the header buttons and the drawer's filter button; exceptions
     * are logged.
     */
    @Override
    public void onClick(View v) {
        try {
            final int id = v.getId();

            // Opens the editor on a new object in this collection; the result returns under
            // request 503.
            if (id == ViewIds.newButton) {
                Intent intent = new Intent(this, EditViewHyper.class);

                intent.setAction("android.intent.action.MAIN");

                intent.putExtra("collname", this.getCollName());
                intent.putExtra("newobject", true);

                this.startActivityForResult(intent, 503);
            } else if (id == ViewIds.searchButton) {
                // The box's text replaces filter, so an empty box gives an empty filter string
                // rather than null.
                EditText filterEdit = headerLayout
                        .<EditText> findViewById(ViewIds.searchEdit);
                if (filterEdit != null) {

                    if (filterEdit.getText() != null)
                        MapCollListCollectionActivity.this.filter = filterEdit
                                .getText().toString();

                    this.reloadList();

                }
            } else if (id == ViewIds.clearButton) {
                // Empties the search box, then reloads with the current filter value.
                EditText filterEdit = headerLayout
                        .<EditText> findViewById(ViewIds.searchEdit);
                if (filterEdit != null)
                    filterEdit.setText(null);

                this.reloadList();
            } else if (id == ViewIds.toggleListButton) {
                // Toggles the sort list. Opening it sizes the list to fit under the clear button,
                // and closing it hides the list and lets the header shrink back.
                ListView listView = headerLayout
                        .<ListView> findViewById(ViewIds.listViewId);
                if (listView != null) {
                    if (listView.getVisibility() == View.GONE) {
                        ImageButton clearButton = headerLayout
                                .<ImageButton> findViewById(ViewIds.clearButton);

                        listView.setVisibility(View.VISIBLE);
                        listView.setEnabled(true);

                        clearButton.measure(View.MeasureSpec.UNSPECIFIED,
                                View.MeasureSpec.UNSPECIFIED);

                        int headerDP = clearButton.getMeasuredHeight();

                        int maxHeight = (int) (0.6F * ((float) getResources()
                                .getDisplayMetrics().heightPixels))
                                - Utils.getStatusBarHeight(getWindow());

                        ViewGroup.LayoutParams layoutParams = listView
                                .getLayoutParams();
                        int listViewHeight = ListItemBuilder
                                .getListHeight(listView);
                        int totalMeasuredHeight = listViewHeight + headerDP;

                        // Shrink to the content when it fits within 60% of the screen
                        if ((totalMeasuredHeight < maxHeight)
                                && (totalMeasuredHeight > headerDP)) {
                            maxHeight = totalMeasuredHeight;
                        }

                        // Example: a 2000 px display, a 60 px status bar and an 80 px button give
                        // a cap of 1140. A 500 px list makes 580, which is below 1140, so the list
                        // gets 500 and the header a minimum of 580. A 2000 px list keeps 1140, so
                        // the list gets 1060. An empty list keeps the cap.
                        layoutParams.height = maxHeight - headerDP;
                        listView.setLayoutParams(layoutParams);

                        headerLayout.setMinimumHeight(maxHeight);
                    } else {
                        listView.setVisibility(View.GONE);
                        headerLayout.setMinimumHeight(0);
                    }

                    listView.requestLayout();
                }
            } else if (id == ViewIds.filterButton) {
                // The button's parent is where buildFilter starts its upward tag search. The
                // filter is rebuilt from the drawer form, the search box is emptied, and the list
                // reloads.
                this.buildFilter(v.getParent());

                EditText filterEdit = headerLayout
                        .<EditText> findViewById(ViewIds.searchEdit);
                if (filterEdit != null)
                    filterEdit.setText(null);

                this.reloadList();
            }

        } catch (Exception e) {
            logError(e);
        }
    }


    @Override
    public void onLoadComplete() {
    }

    /**
     * Cancels the running load before leaving the screen. readonly travels as the "locked" extra,
     * and the result returns under request 503.
     */
    public final void openEditor(String objectId, boolean readonly) {
        this.cancelTask();

        Intent intent = new Intent(this, EditViewHyper.class);

        intent.setAction("android.intent.action.MAIN");

        intent.putExtra("collname", this.getCollName());
        intent.putExtra("ID", objectId);
        intent.putExtra("locked", readonly);

        this.startActivityForResult(intent, 503);
    }

    @Override
    public boolean getRecordsEof() {
        return recordsEof;
    }

    @Override
    public void setRecordsEof(boolean value) {
        this.recordsEof = value;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return isListViewRefreshing;
    }

    @Override
    public void setIsListViewRefreshing(boolean value) {
        this.isListViewRefreshing = value;
    }

    @Override
    public int getLastIndexObjectView() {
        return lastIndexObjectView;
    }

    @Override
    public void setLastIndexObjectView(int value) {
        this.lastIndexObjectView = value;
    }

    @Override
    public List getListPropData() {
        return listPropData;
    }

    /**
     * The wait runs on its own thread, so the caller does not block while the current task
     * finishes.
     */
    @Override
    public void getMoreRecords() {
        new Thread(this::waitForTask).start();
    }

    /**
     * Polls every 100 ms until the future is done, then sends a message with arg1 702 to handler.
     * An interrupt is logged and polling goes on. With no task, the message is sent right away.
     */
    public final void waitForTask() {
        // Wait for the running load task before notifying the handler
        final Future current = this.task;
        if (current != null) {
            while (!current.isDone()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Thread.yield();
            }
        }

        Message message = this.handler.obtainMessage();
        message.arg1 = 702;
        this.handler.sendMessage(message);
    }

    @Override
    public boolean updateLastFocusedView2() {
        return false;
    }

    /**
     * Writes the picked date, formatted by Utils.formatCalendar, into the selected view, which
     * must be a TextView. Errors are posted to handler.
     */
    public final void onDateSet2(DatePicker view, int year, int monthOfYear,
                            int dayOfMonth) {
        try {
            View currentView = this.getSelectedView();
            if (currentView != null) {
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);

                String strDate = Utils.formatCalendar(this, c);

                ((TextView) currentView).setText(strDate);
            }
        } catch (Exception ex) {
            MessageDispatcher.postErrorMessage(handler, "", ex, xoneApp.getAppData());
        }
    }

    /**
     * Only the hour and minute come from the picker; the rest of the calendar is the current time.
     * The text uses the device time format.
     */
    public final void onTimeSet2(TimePicker view, int hourOfDay, int minute) {
        try {
            View currentView = this.getSelectedView();
            if (currentView != null) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                String strTime = DateFormat.getTimeFormat(this).format(c.getTime());

                ((TextView) currentView).setText(strTime);
            }
        } catch (Exception ex) {
            MessageDispatcher.postErrorMessage(handler, "", ex, xoneApp.getAppData());
        }
    }

    @Override
    public void zoom() {
        Utils.startReplicator(this.getApplicationContext(),
                "MapCollListCollectionActivity", null, null);
    }

    /**
     * Content ##EXIT## or ##EXITAPP## closes this screen with result code 11 instead of showing an
     * alert; here both are handled alike. Any other content, including empty, goes to showAlert.
     */
    @Override
    public void showDialog2(int id, CharSequence title, CharSequence content) {
        if (!TextUtils.isEmpty(content)) {
            String contentString = content.toString();

            if ("##EXIT##".equals(contentString)) {
                this.setResult(11);
                this.finish();

                return;
            }

            if ("##EXITAPP##".equals(contentString)) {
                this.setResult(11);
                this.finish();

                return;
            }

            this.showAlert(id, title, content);
        } else
            this.showAlert(id, title, content);
    }

    /**
     * Id 0 gets the info icon and any other id the alert icon. The dialog is not cancelable, so
     * only OK dismisses it.
     */
    @Override
    public AlertDialog createAlertDialog(int id, CharSequence title,
                                         CharSequence content) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (id == 0)
            builder.setIcon(android.R.drawable.ic_dialog_info);
        else
            builder.setIcon(android.R.drawable.ic_dialog_alert);

        if (!StringUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setMessage(content);
        builder.setCancelable(false);
        builder.setPositiveButton(StringIds.ok,
                Utils::dismissDialogListener);

        return builder.create();
    }

    /**
     * The message TextView exists only after show(), so the typeface is applied afterwards.
     */
    @Override
    public void showAlert(int id, CharSequence title, CharSequence content) {
        Dialog dialog = this.createAlertDialog(id, title, content);
        dialog.show();

        TextView textView = ((TextView) dialog.findViewById(android.R.id.message));

        if (textView != null) {
            textView.setTypeface(getTypeface2());
        }
    }

    public void setTask(Future task) {
        this.task = task;
    }

    /**
     * Cancels any current load and starts a new CollectionLoadTask over the whole collection, with
     * both data flags true, and keeps the returned future in task. Without app data, nothing
     * happens.
     */
    public void reloadList() {
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return;

        this.cancelTask();

        IXoneCollection coll = appData.GetCollection(this.collName);

        boolean needsData = true;
        boolean force_getdata = true;

        this.task = new CollectionLoadTask(this, this.getListAdapter(), coll, needsData, force_getdata, this.getListHeight(), 30).
                runSeriallyAsyncTask();
    }

    /**
     * Stops after 5000 ms, which is 100 tries of 50 ms each. When the list is not refreshing,
     * cancel is never called and the future is simply dropped. The sleep runs on the calling
     * thread, and an interrupt is rethrown unchecked through sneakyThrow.
     */
    public void cancelTask() {
        try {
            if (this.task == null)
                return;

            long maxWait = 5 * 1000; // 5 seconds
            long waitInterval = 50;
            long currentlyWaiting = 0;

            // Keep cancelling while the list refreshes and the task accepts it
            while (this.isListViewRefreshing
                    && currentlyWaiting < maxWait
                    && this.task.cancel(true)) {
                Thread.sleep(waitInterval);
                currentlyWaiting += waitInterval;
            }

            this.task = null;
        } catch (InterruptedException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Entries appear in the order view, edit, delete. The default mask of 255 gives edit and
     * delete only, because 512 is outside 255. Each map holds the "title" shown by SimpleAdapter
     * and the "mask" value that handleMenuChoice reads.
     */
    public final List buildMenuEntries() {
        List entries = new ArrayList();
        if ((this.mask & 512) > 0)
            addMenuEntry(entries, getString(StringIds.viewLabel), 512);
        if ((this.mask & 2) > 0)
            addMenuEntry(entries, getString(StringIds.editLabel), 2);
        if ((this.mask & 4) > 0)
            addMenuEntry(entries, getString(StringIds.deleteTitle), 4);

        return entries;
    }

    public final void addMenuEntry(List entries, String label, int tag) {
        Map menuEntry = new HashMap();

        menuEntry.put("title", label);
        menuEntry.put("mask", tag);

        entries.add(menuEntry);
    }

    /**
     * Cancelling the menu clears the flag, so item taps work again.
     */
    public final void onMenuCancelled(DialogInterface dialog) {
        this.dialogShowing3 = false;
    }

    /**
     * which is the tapped position in the menu's adapter. The action starts before the menu is
     * dismissed.
     */
    public final void onMenuEntryChosen(DialogInterface dialog, int which) {
        try {
            this.dialogShowing3 = false;

            SimpleAdapter adapter = (SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter();
            this.handleMenuChoice(adapter, which);
            this.dismissDialog(2009);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the chosen entry's stored mask value back to an action: 2 edits, 4 asks to confirm a
     * delete, and 512 opens read-only. Any other value does nothing.
     */
    public void handleMenuChoice(SimpleAdapter adapter, int which) {
        Map item = (Map) adapter.getItem(which);

        Integer mask = (Integer) item.get("mask");
        if (mask == null)
            return;

        final int flags = mask;

        if (flags == 2)
            this.openEditor(this.selectedTag, false);
        else if (flags == 4)
            this.showExitConfirmDialog();
        else if (flags == 512)
            this.openEditor(this.selectedTag, true);
    }

    @Override
    public void applyGroupVisibility(String group, String inTransition, int inDuration,
                                     String outTransition, int outDuration) {
    }

    @Override
    public void updateGroupVisibility(boolean visible, String group, int inDuration,
                                      String outTransition, int outDuration) {
    }

    @Override
    public void dismissDialog2() {
    }

    @Override
    public ResultFuture findControl(IXoneObject object, int mode) {
        return new ResultFuture();
    }

    @Override
    public String getFilter() {
        return this.filter;
    }

    @Override
    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Paging moves are handed to ListViewHelper with this screen as the paging view.
     */
    @Override
    public void scrollTo2(int position) {
        ListViewHelper.onPageChanged(this, position);
    }

    @Override
    public void setRowSelected(int index, boolean value) {
    }

    @Override
    public void setProgressVisible(boolean status) {
    }

    @Override
    public void showToast(String text) {
    }

    @Override
    public int relayout() {
        return 0;
    }

    @Override
    public synchronized boolean setPropertyFlag(String name, boolean value) {
        return true;
    }

    @Override
    public void setSelectedItems(Set items) {

    }

    @Override
    public void refreshList() {
        ListViewHelper.onStart(this);
    }

    @Override
    public int getVisibleCount() {
        return 0;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void setMenuItemsEnabled(boolean enabled, Set items) {
    }

    @Override
    public void startIntent(Intent intent) {
    }

    @Override
    public IXoneObject getSelectedObject() {
        return null;
    }

    @Override
    public void setRequestedOrientation2(int code) {
    }

    @Override
    public void registerHandlers(Set handlers) {
    }

    @Override
    public void invokeMethod(String groupName, String params, boolean safeMode) {
    }

    @Override
    public void setDimensions(int maxWidth, int maxHeight) {
    }

    @Override
    public void invokeArray(Object[] params, boolean safeMode) {
    }

    @Override
    public void setSelectedIndex(int index) {
        ListViewHelper.onScrolled(this, index);
    }

    @Override
    public void invokeNamed(String methodName, Object[] params, boolean safeMode) {
    }

    @Override
    public void onChildViewChanged(View view, boolean value) {
    }

    @Override
    public boolean isDetached() {
        return false;
    }

    @Override
    public String getSelectedProperty() {
        return null;
    }

    @Override
    public int getLayoutMode() {
        return 0;
    }

    /**
     * Opens EditViewHyper in a new task on the object's index within its owner collection, with
     * saveandquit set. When that collection has an owner object, the object is registered with
     * putPushObject under a random int that also goes in the parentID extra. It returns a
     * ResultFuture holding the object, or an empty one on null input, on a missing collection or
     * on failure.
     */
    @Override
    public ResultFuture findControlFor(IXoneObject object) {
        if (object == null)
            return new ResultFuture();

        IXoneCollection ownerCollection = object.getOwnerCollection();
        if (ownerCollection == null)
            return new ResultFuture();

        try {
            final Intent intent = new Intent(this, EditViewHyper.class);


            intent.setAction("android.intent.action.MAIN");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("collname", ownerCollection.getName());
            intent.putExtra("saveandquit", true);
            intent.putExtra("index", Integer.valueOf(ownerCollection.ObjectIndex(object)));
            if (object.getOwnerCollection().getOwnerObject() != null) {
                intent.putExtra("pushobject", true);

                Integer parentID = xoneApp.getInstance().getRandom().nextInt();
                intent.putExtra("parentID", parentID);

                xoneApp.getInstance().putPushObject(object, parentID);
            }

            this.startActivity(intent);

            return new ResultFuture(object);

        } catch (Exception ex) {
            ex.printStackTrace();

            MessageDispatcher.postMessage(handler, 0, null,
                    "Error editando el objeto", ex.getMessage(), false);

            return new ResultFuture();
        }
    }

    /**
     * Rethrows any Throwable without declaring it: the cast to T is unchecked at run time, so the
     * original exception, such as an InterruptedException, propagates unchanged. The
     * RuntimeException return type only lets callers write throw sneakyThrow(ex); the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
