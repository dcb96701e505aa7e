/*
 * Hosts a calendar widget that reads the layout properties of one field on a data object, resolves
 * the collection linked to it, and shows that collection's records in a pager of day, week or
 * month grids, with an optional toolbar header above. createView, or Refresh until the first build
 * succeeds, fills the size, mode, font and flag fields from those properties. createCalendarView
 * then builds the pager and hands this instance, a start date and the extended-property map to a
 * CalendarPagerAdapter. The public create… and refresh… methods each build or update one page for
 * a given date: they filter a collection to the dates shown and start a CalendarLoadTask through
 * runDataLoadTask, which keeps at most one live task per collection-and-period key in a static map
 * shared by all instances. onPageSelected binds calendarAdapter to the grid of the visible page.
 * Clicks, drops and page changes run script callbacks or open an edit activity.
 */
package com.pelvera.android.calendarcontent.views;

import app.calendar.CalendarLoadTask;
import calendar.model.CalendarMode;
import calendar.model.CalendarSettings;
import settings.ExtendedProperties;
import settings.ExtendedProperty;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.Disposable;
import app.core.PropertyNamed;
import app.core.WebViewHost;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.css.CssStyle;
import app.error.Reflect;
import app.error.Throwables;
import app.events.EventArg;
import app.grid.CellDropListener;
import helpers.CallbackTask;
import app.image.DrawableHelper;
import app.image.ViewLayoutHelper;
import app.list.ListItemBuilder;
import app.macro.MacroUtils;
import pager.CalendarViewPager;
import app.map.listener.PageChangeListener;
import app.page.PageSource;
import app.layout.XonePropertyCollection;
import res.CalendarDrawables;
import res.CalendarIds;
import res.CalendarLayouts;
import res.CalendarStrings;
import app.script.ScriptSpec;
import app.style.ViewStyler;
import app.task3.TaskExecutors;
import app.task4.ViewInfo;
import app.util.CalendarUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import calendar.adapter.CalendarGridAdapter;
import calendar.adapter.CalendarPagerAdapter;
import calendar.adapter.DayStripAdapter;
import calendar.view.CalendarCellView;

import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnCellDrop;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Implements the view contract together with cell-drop, list-scroll and page-change callbacks. The
 * list-scroll and page-scroll callbacks are empty, so onPageSelected is the only pager callback
 * that does any work.
 */
@Keep
@ScriptAllowed
public final class XoneContentCalendar extends LinearLayout implements IXoneView, CellDropListener,
        AbsListView.OnScrollListener, PageChangeListener, Disposable {
    /**
     * Names of event nodes looked up in the collection's properties. The presence of the first two
     * sets bOnDateSelected and bOnPageSelected, and the oncelldraw node itself is passed to every
     * grid adapter.
     */
    public static final String CALENDAR_EVENT_ONDATESELECTED = "ondateselected";
    public static final String CALENDAR_EVENT_ONPAGESELECTED = "onpageselected";
    public static final String CALENDAR_EVENT_ONCELLDRAW = "oncelldraw";

    public static final String CALENDAR_PROP_DATEFROM = "datefrom";
    public static final String CALENDAR_PROP_DATETO = "dateto";
    public static final String CALENDAR_PROP_SUBJECT = "subject";
    public static final String CALENDAR_PROP_TIMEFROM = "timefrom";
    public static final String CALENDAR_PROP_TIMETO = "timeto";
    public static final String CALENDAR_PROP_DURATION = "duration";
    public static final String CALENDAR_PROP_ALLDAY = "allday";
    public static final String CALENDAR_PROP_TOOLTIP = "calendar-tooltip";
    public static final String CALENDAR_PROP_DESCRIPTION = "calendar-description";
    public static final String CALENDAR_PROP_PLACE = "calendar-place";

    /**
     * Placeholders that month pages replace with the formatted first date and end date of the
     * page, both in collection macros and in the remote link filter.
     */
    private static final String SYS_DATE_FROM = "##SYS_DATEFROM##";
    private static final String SYS_DATE_TO = "##SYS_DATETO##";
    /**
     * Record limit for a load task when the collection has no usable records-limit value.
     */
    private static final int DEFAULT_RECORDS_LIMIT = 100;
    /**
     * Returned as is by getCellFontSize when no size is configured, whereas configured sizes are
     * converted from sp to pixels.
     */
    private static final float DEFAULT_CELL_FONTSIZE = 16;
    /**
     * Static, so it is shared by every calendar instance. The key is the collection name plus a
     * period number, and the value weakly holds the Future of the latest load task for that key,
     * so finished or collected tasks can be pruned.
     */
    private static final Map<String, WeakReference<Future<Exception>>> mapDataLoadTasks = new HashMap<>();

    /**
     * Tri-state setting: null when event-line-width-split is unset or not recognised. It is handed
     * to grid adapters unchanged.
     */
    private Boolean bEventLineWidthSplit;
    /**
     * True when nWidth is at most 600. It makes the header show its second row and makes
     * refreshHeader write into that row's description view.
     */
    private boolean bHeaderExtended;
    /**
     * Set only at the end of a successful build. Refresh keeps calling createView while it is
     * false.
     */
    private boolean bIsCreated;
    private boolean bIsDayEvents;
    /**
     * Re-entry guard for editItem, cleared in that method's finally block.
     */
    private boolean bIsEditOneObject;
    private boolean bMonthSelectTodayOnMove;
    /**
     * True when the collection declares an ondateselected or onpageselected node, respectively.
     * The handlers themselves run through CallbackTask.
     */
    private boolean bOnDateSelected;
    private boolean bOnPageSelected;
    /**
     * When false, the pager consumes every touch and keeps no off-screen pages.
     */
    private boolean bPageSwipe;
    /**
     * Makes the page filters compare the datefrom field with epoch milliseconds instead of
     * formatted date strings.
     */
    private boolean bUseUnixEpoch;
    /**
     * Grid adapter of the page currently shown. onPageSelected replaces it, and it is null until a
     * page has been bound or when a page has no adapter.
     */
    private CalendarGridAdapter calendarAdapter;
    private Calendar calendarClicked;
    private CalendarMode calendarMode;
    /**
     * Created lazily by getTodayCalendar. It is not the same object as the local today values used
     * in the build methods.
     */
    private Calendar calendarToday;
    /**
     * Date of the last clicked cell, kept until a page whose adapter reports the same month
     * becomes current.
     */
    private Calendar clickViewDate;
    /**
     * Calendar settings. This class reads pageLimit, datePattern, dateMacro and useLinkFilter from
     * it.
     */
    private CalendarSettings cssItem;
    private Calendar currentViewDate;
    private IXoneCollection dataCollection;
    private PageSource dataLayout;
    private IXoneObject dataObject;
    private Handler handler;
    private List<CssStyle> lstPropData;
    /**
     * Bit mask parsed from the collection's editmask. A blank mask gives 0xff, and the bit checked
     * with value 1 decides whether the insert button is shown.
     */
    private int nCollMask;
    private float nDayCellFontSize;
    private int nHeight;
    private float nMonthCellFontSize;
    private int nOrientation;
    private int nParentHeight;
    private int nParentWidth;
    private int nScreenHeight;
    private int nScreenWidth;
    private float nWeekCellFontSize;
    private int nWidth;
    private int nZoomX;
    private int nZoomY;
    private CalendarPagerAdapter pagerAdapter;
    /**
     * Collection that pages query: the per-mode remote collection when one is configured,
     * otherwise dataCollection itself.
     */
    private IXoneCollection remoteCollection;
    private String sCellFontName;
    private String sContentsName;
    /**
     * Macro names taken from the contents node. MacroUtils applies them to each page's query
     * collection.
     */
    private String[] sMacros;
    private String sPropName;
    private CalendarViewPager vCalendarViewAnimator;
    private LinearLayout vHeader;
    private WebViewHost vParent;
    /**
     * The collection's oncelldraw node, or null. It is passed to every grid adapter.
     */
    private XmlNode xmlOnCellDraw;

    public XoneContentCalendar(Context context) {
        super(context);
    }

    public XoneContentCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XoneContentCalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XoneContentCalendar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Moves cal backward in place, one day at a time, until it falls on its own first day of week.
     * For example, a Thursday with Monday as first day steps back three days, and a date already
     * on that day is left unchanged.
     */
    public static void setCalendarToFirstDayOfWeek(Calendar cal) {
        final int firstDayOfWeek = cal.getFirstDayOfWeek();
        while (cal.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    /**
     * Rebuilds the whole content. It drops all children, adds the header when the collection's
     * show-toolbar is true, then adds a new pager and its adapter. calendarAdapter is not rebound
     * here; doCreateInternal and the today button follow up with onPageSelected.
     */
    private void createCalendarView(Calendar date, Map<String, String> config) {
        // All children are removed, so createHeader does not find the old header among them and
        // builds a new one.
        removeAllViews();

        // Header
        boolean showToolbar = getSafeCollPropertyValueBoolean(dataCollection, "show-toolbar", false);
        if (showToolbar) {
            // Added before the pager, so the header sits above it in this vertical layout.
            createHeader(date, calendarMode);
        } else if (null != vHeader) {
            vHeader.setVisibility(View.GONE);
        }

        vCalendarViewAnimator = new CalendarViewPager(getContext());
        addView(vCalendarViewAnimator, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Transparent background
        vCalendarViewAnimator.setBackgroundColor(0x00000000);

        if (!bPageSwipe) {
            // onTouchDisabled consumes every touch, so the user cannot swipe between pages. Moves
            // requested through setCurrentItem are not affected.
            vCalendarViewAnimator.setOnTouchListener(this::onTouchDisabled);
        }

        // Resolved for the current mode before the adapter exists, because the page builders query
        // remoteCollection.
        remoteCollection = getRemoteCollection();

        // Stored here because the page builders choose container orientation and grid sizes from
        // nOrientation.
        nOrientation = getActivityOrientation();
        pagerAdapter = new CalendarPagerAdapter(this, date, config);
        vCalendarViewAnimator.setAdapter(pagerAdapter, 1200);
        // With swiping off, no neighbouring pages are retained.
        vCalendarViewAnimator.setOffscreenPageLimit(bPageSwipe ? cssItem.pageLimit : 0);
        vCalendarViewAnimator.setOnPageChangeListener(this);
    }

    /**
     * Touch listener that reports every event as handled, which blocks pager swipes.
     */
    public boolean onTouchDisabled(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Adds one 48dp ImageButton into the given row for each child of the collection's coll-actions
     * node, starting at nPos. Each button's id is 100 plus its index and its tag is the action
     * name, which onItemClick uses to route the click to executeCollAction. It does nothing when
     * there is no collection, no row or no action children.
     */
    private void createCollActions(LinearLayout ll_list_row_right, int nPos) {
        XmlNodeList actionsGroup;
        if (null != dataCollection && null != ll_list_row_right) {
            XmlNode collAction = dataCollection.getProperties().selectNode("coll-actions");
            if (null != collAction && null != (actionsGroup = collAction.getChildNodes()) &&
                    actionsGroup.count() != 0) {

                for (int nCondition = 0; nCondition < actionsGroup.count(); nCondition++) {
                    XmlNode action = actionsGroup.get(nCondition);
                    String actionName = action.getAttribute("name");
                    String actionIcon = action.getAttribute("icon");

                    // Margins are parsed against nWidth and then treated as dp values below. For
                    // example, a parsed 10 becomes 10dp converted to pixels.
                    int lMargin = Utils.parseDimension(getContext(), action.getAttribute("lmargin"), nWidth);
                    int tMargin = Utils.parseDimension(getContext(), action.getAttribute("tmargin"), nWidth);

                    ImageButton editButton = new ImageButton(getContext());

                    // A zero left margin, which includes a missing attribute, becomes 5dp.
                    if (0 == lMargin) {
                        lMargin = 5;
                    }

                    int nSizeValue = (int) Utils.dpToPxCtx(getContext(), 48F);
                    final LayoutParams layoutParams = new LayoutParams(nSizeValue, nSizeValue);
                    layoutParams.setMargins((int) Utils.dpToPxCtx(getContext(), lMargin), (int) Utils.dpToPxCtx(getContext(), tMargin),
                            0, 0);

                    // Every button is inserted at the same index nPos. Each later action pushes
                    // the earlier ones to the right, so the row shows actions in reverse document
                    // order.
                    ll_list_row_right.addView(editButton, nPos, layoutParams);

                    // With no icon, the default selector is the background. Otherwise the icon
                    // file is loaded from the app path, with that selector passed to
                    // loadFileDrawable.
                    if (TextUtils.isEmpty(actionIcon)) {
                        editButton.setBackgroundResource(CalendarDrawables.selector_3);
                    } else {
                        final String sCurrentCatalog = dataCollection.getOwnerApp().getAppPath();
                        editButton.setBackgroundDrawable(DrawableHelper.loadFileDrawable(getContext(), sCurrentCatalog,
                                actionIcon, CalendarDrawables.selector_3));
                    }

                    // Ids from 100 upward fall inside the 1..999 range that onItemClick treats as
                    // coll actions.
                    editButton.setId(nCondition + 100);
                    editButton.setTag(actionName);
                    editButton.setOnClickListener(this::onItemClick);
                }
            }
        }
    }

    /**
     * Finds or inflates the toolbar header and points its buttons at onItemClick, each tagged with
     * the date. It highlights the button of the active mode, adds coll-action buttons after the
     * insert button, and writes the title through refreshHeader.
     */
    private void createHeader(Calendar date, CalendarMode mode) {
        vHeader = findViewById(CalendarIds.ll_calendar_header);

        // A new horizontal row is added and the header layout is inflated into it when no header
        // is found among the children.
        if (null == vHeader) {
            vHeader = new LinearLayout(getContext());
            vHeader.setOrientation(LinearLayout.HORIZONTAL);
            addView(vHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LayoutInflater.from(getContext()).inflate(CalendarLayouts.element_calendar_header, vHeader, true);
        }

        vHeader.setVisibility(View.VISIBLE);

        ImageButton btn = vHeader.findViewById(CalendarIds.btn_calendar_today);
        if (null != btn) {
            btn.setTag(date);
            btn.setOnClickListener(this::onItemClick);
        }

        btn = vHeader.findViewById(CalendarIds.btn_calendar_next);
        if (null != btn) {
            btn.setTag(date);
            btn.setOnClickListener(this::onItemClick);
        }

        btn = vHeader.findViewById(CalendarIds.btn_calendar_insert_item);
        if (null != btn) {
            LinearLayout ll_list_row_right = vHeader.findViewById(CalendarIds.ll_list_row_right);
            // indexOfChild returns -1 when the insert button is not a direct child of that row;
            // the actions are then inserted from index 0.
            int pos = (ll_list_row_right).indexOfChild(btn);
            createCollActions(ll_list_row_right, pos + 1);

            btn.setTag(date);
            btn.setOnClickListener(this::onItemClick);

            // The insert button shows only when the mask passes hasBits with 1. A blank editmask
            // gives 0xff, which passes.
            if (Utils.hasBits(nCollMask, 1)) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }

        btn = vHeader.findViewById(CalendarIds.btn_calendar_day);
        if (null != btn) {
            // The day button gets shape_1 while Day mode is active and shape_2 otherwise. The
            // month button below does the same with shape_1 and selector_2.
            if (calendarMode == CalendarMode.Day) {
                btn.setBackgroundResource(CalendarDrawables.shape_1);
            } else {
                btn.setBackgroundResource(CalendarDrawables.shape_2);
            }

            btn.setTag(date);
            btn.setOnClickListener(this::onItemClick);
        }

        btn = vHeader.findViewById(CalendarIds.btn_calendar_month);
        if (null != btn) {
            if (calendarMode == CalendarMode.Month) {
                btn.setBackgroundResource(CalendarDrawables.shape_1);
            } else {
                btn.setBackgroundResource(CalendarDrawables.selector_2);
            }

            btn.setTag(date);
            btn.setOnClickListener(this::onItemClick);
        }

        LinearLayout vRow = vHeader.findViewById(CalendarIds.ll_list_row_normal);
        // Compared with nWidth, the scaled width in pixels. For example, a 540-pixel view shows
        // the extra row and a 720-pixel view hides it.
        bHeaderExtended = nWidth <= 600;
        if (bHeaderExtended) {
            vRow.setVisibility(View.VISIBLE);
            TextView tv = vHeader.findViewById(CalendarIds.tv_calendar_header);
            // The main title is cleared because refreshHeader then writes into the description
            // view of the extra row instead.
            tv.setText(null);
        } else {
            vRow.setVisibility(View.GONE);
        }

        refreshHeader(date, mode);
    }

    /**
     * Reads the macros declared on the contents node linked to the property
     */
    private static String[] createMacrosArray(IXoneObject dataObject, String sPropName) {
        // Returns null when either argument is null, when the macros attribute is empty, or when
        // any lookup throws. Otherwise it returns the names split on ';', so "A;B" gives two
        // entries.
        if (null == dataObject || null == sPropName) return null;

        try {
            /* get contents */
            final String sContents =
                    dataObject.FieldPropertyValue(sPropName, "contents");
            // The field's contents attribute names a contents node of the owning collection, and
            // that node's macros attribute is read.
            final IXoneCollection dataCollection =
                    dataObject.getOwnerCollection();
            final String sMacros =
                    dataCollection.NodePropertyValue("contents", sContents, "macros");

            if (TextUtils.isEmpty(sMacros)) {
                return null;
            }

            return sMacros.split(";");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Full build from the layout passed to createView. It fills settings, sizes, mode, collection,
     * flags and fonts, builds the pager, binds the first page, then applies margins and the zoomed
     * layout size. It returns early, with bIsCreated still false, when the contents collection is
     * missing.
     */
    private void doCreateInternal() {
        WebViewHost activity = vParent;
        activity.handleClick(this);
        setBackgroundColor(0x00000000);

        final XonePropertyCollection props = dataLayout.getProperties();

        // Settings passed to createView are kept. recreateCalendarInternal nulls them so they are
        // rebuilt here from the layout properties.
        if (null == cssItem) {
            cssItem = new CalendarSettings(dataObject, props);
        }

        final String sWidth =
                dataObject.FieldPropertyValue(sPropName, "width");
        final String sHeight =
                dataObject.FieldPropertyValue(sPropName, "height");

        AppContext ctx = getApp();
        nWidth = Utils.parseSizeScaled(getContext(), sWidth, ctx.getBaseWidth(), nParentWidth, nScreenWidth);

        nHeight = Utils.parseSizeScaled(getContext(), sHeight, ctx.getBaseHeight(), nParentHeight, nScreenHeight);

        // Non-positive sizes fall back to the screen size here, whereas the CssStyle overload of
        // createView falls back to the parent size.
        if (nWidth <= 0) {
            nWidth = nScreenWidth;
        }

        if (nHeight <= 0) {
            nHeight = nScreenHeight;
        }

        calendarMode = CalendarMode.fromProperties(dataObject, sPropName);

        setOrientation(LinearLayout.VERTICAL);

        sContentsName = getContentName(dataObject, sPropName);

        if (null == lstPropData) {
            lstPropData = new ArrayList<>();
        } else {
            lstPropData.clear();
        }

        dataCollection = dataObject.Contents(sContentsName);

        // Without a collection no pager is created and bIsCreated stays false, so a later Refresh
        // tries the build again.
        if (null == dataCollection) {
            return;
        }

        final String editMask =
                dataCollection.CollPropertyValue("editmask");

        // A blank mask means 0xff. An unparsable one leaves nCollMask unchanged, which is 0 on the
        // first build and so hides the insert button.
        try {
            if (StringUtils.isBlank(editMask)) nCollMask = 0xff;
            else nCollMask = Integer.parseInt(editMask);
        } catch (NumberFormatException ignored) {
        }

        final XmlNode props1 = dataCollection.getProperties();
        final XmlNode onCellDraw = props1.selectNode(CALENDAR_EVENT_ONCELLDRAW);
        xmlOnCellDraw = onCellDraw;
        // Only whether these nodes exist is recorded here.
        bOnPageSelected = null != props1.selectNode(CALENDAR_EVENT_ONPAGESELECTED);
        bOnDateSelected = null != props1.selectNode(CALENDAR_EVENT_ONDATESELECTED);

        lstPropData = ListItemBuilder.getListItems(dataCollection, 4);

        // Setting a listener makes the view long-clickable, but returning false leaves the long
        // press unconsumed.
        setOnLongClickListener(v -> false);

        // This local shadows the calendarToday field, which is left untouched.
        final Calendar calendarToday = Calendar.getInstance();
        CalendarUtils.clearTimeOfDay(calendarToday);
        currentViewDate = calendarToday;

        bIsDayEvents = StringUtils.toBooleanOr(dataObject.FieldPropertyValue(sPropName, "show-events"), false);
        // Page swiping defaults to on, and the day-events layout defaults to off.
        bPageSwipe = StringUtils.toBooleanOr(dataObject.FieldPropertyValue(sPropName, "page-swipe"), true);

        sCellFontName = getSafeFieldPropertyValue(dataObject, sPropName, "cell-fontname", "");
        nDayCellFontSize = getDayCellFontSize();
        nWeekCellFontSize = getWeekCellFontSize();
        nMonthCellFontSize = getMonthCellFontSize();
        bMonthSelectTodayOnMove = getMonthSelectTodayOnMove();
        // A null default keeps the setting tri-state when the attribute is missing or not
        // recognised.
        bEventLineWidthSplit = getSafeFieldPropertyValueBooleanWithNull(dataObject, sPropName, "event-line-width-split", null);
        bUseUnixEpoch = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "use-unix-epoch", false);
        sMacros = createMacrosArray(dataObject, sPropName);

        // The pager has to exist before onPageSelected reads its current item. That call binds
        // calendarAdapter and fires onpageselected for the first page.
        createCalendarView(calendarToday, getExtendedPropertyMap());
        onPageSelected(vCalendarViewAnimator.getCurrentItem());

        // Marked as created before the margins and size are applied.
        bIsCreated = true;

        ViewLayoutHelper.applyMargins(this, dataObject, sPropName, nWidth, nHeight, nScreenWidth, nScreenHeight,
                nZoomX, nZoomY);

        android.view.ViewGroup.LayoutParams vg = getLayoutParams();

        // Width and height are scaled by the zoom values through scaleByPercent, whether new
        // params are created or existing ones are reused.
        if (null == vg) {
            vg =
                    new LinearLayout.LayoutParams(Utils.scaleByPercent(nWidth, nZoomX), Utils.scaleByPercent(nHeight, nZoomY));
        } else {
            vg.width = Utils.scaleByPercent(nWidth, nZoomX);
            vg.height = Utils.scaleByPercent(nHeight, nZoomY);
        }

        setLayoutParams(vg);

        setTag(sPropName);
    }

    /**
     * @param direction Direzione di navigazione
     * @return Ritorna il mese da evidenziare
     */
    private int doInternalMoveCalendar(int direction) {
        // Without a pager or a pager adapter, nothing moves and 0 is returned.
        if (vCalendarViewAnimator == null) {
            return 0;
        }

        PagerAdapter adapter = vCalendarViewAnimator.getAdapter();

        if (adapter == null) {
            return 0;
        }

        // On the main thread the page changes at once. On other threads the change is handed to
        // TaskExecutors.submitRunnable.
        if (Utils.isMainThread()) {
            vCalendarViewAnimator.setCurrentItem(vCalendarViewAnimator
                    .getCurrentItem() + direction, true);
        } else {
            TaskExecutors.submitRunnable(() -> vCalendarViewAnimator.setCurrentItem(vCalendarViewAnimator
                    .getCurrentItem() + direction, true));
        }

        // calendarAdapter is read right after the move is requested, so the result depends on
        // whichever adapter onPageSelected has bound by then.
        CalendarGridAdapter ca = calendarAdapter;

        if (ca == null) {
            return 0;
        }

        // Adds direction to getRowCount() and wraps once at each end. For example, 11 + 1 gives
        // JANUARY (0) and 0 - 1 gives DECEMBER (11); any sum above 11, such as 2 + 12, also gives
        // JANUARY.
        int mth = ca.getRowCount() + direction;

        if (mth < Calendar.JANUARY) {
            return Calendar.DECEMBER;
        }

        if (mth > Calendar.DECEMBER) {
            return Calendar.JANUARY;
        }

        return mth;
    }

    /**
     * Opens the edit view for the given object id, or for a new object when the id is empty
     */
    private void editItem(String sObjectRowId) {
        // Returns at once when a call is already inside this method. The flag is cleared in
        // finally, so it only blocks calls made while the launch itself runs.
        if (bIsEditOneObject) {
            return;
        }

        try {
            bIsEditOneObject = true;

            android.content.Intent intent = new android.content.Intent();

            // The edit activity class is resolved by name at run time, trying the first name and
            // then the second. An IllegalArgumentException is thrown when neither is found.
            Class clazz =
                    Reflect.loadClass("com.pelvera.android.framework.activities.EditViewHyper");

            if (null == clazz) {
                clazz =
                        Reflect.loadClass("com.pelvera.android.framework.EditView");
            }

            if (null == clazz) {
                throw new IllegalArgumentException("Cannot find valid EditView activity");
            }

            intent.setClass(getContext(), clazz);
            intent.setAction(android.content.Intent.ACTION_MAIN);
            intent.putExtra("collname", dataCollection.getName());

            // A null or empty id requests a new object; otherwise the id is sent as the ID extra.
            if (TextUtils.isEmpty(sObjectRowId)) {
                intent.putExtra("newobject", true);
            } else {
                intent.putExtra("ID", sObjectRowId);
            }

            intent.putExtra("locked", false);

            // The activity is vParent itself, or the context of vParent as a view, unwrapping a
            // single ContextThemeWrapper level when needed.
            Activity activity = null;
            if (vParent instanceof Activity) activity = (Activity) vParent;
            else if (vParent instanceof View) {
                Context c = ((View) vParent).getContext();

                if (c instanceof Activity) {
                    activity = (Activity) c;
                } else if (c instanceof ContextThemeWrapper) {
                    c = ((ContextThemeWrapper) c).getBaseContext();

                    if (c instanceof Activity) {
                        activity = (Activity) c;
                    }
                }
            }

            if (null == activity) throw
                    new IllegalArgumentException("Cannot find suitable activity");
            // The result comes back to that activity under request code 503.
            activity.startActivityForResult(intent, 503);
        } finally {
            bIsEditOneObject = false;
        }
    }

    /**
     * Esecuzione del control coll-actions
     */
    private void executeCollAction(View v) {
        // The tag holds the action name that createCollActions set on the button.
        final String sName = (String) v.getTag();

        if (TextUtils.isEmpty(sName)) return;

        if (dataCollection == null) {
            return;
        }

        final XmlNode collAction = dataCollection.getProperties().selectNode("coll-actions");

        if (null == collAction) {
            return;
        }

        // Returns when createChildNode gives no action node for that name.
        final XmlNode action = collAction.createChildNode("action", "name", sName);

        if (null == action) {
            return;
        }

        // Runs the action by name. A value it leaves on the app's stack is popped and, when it is
        // not null, passed to the host's findControlFor, which requires vParent to be an
        // ActivityHost2.
        try {
            /*
             * Azione da eseguippare
             */
            dataCollection.ExecuteAction(sName);

            /*
             * If an object is left on the stack, hand it to the parent
             */
            IXoneObject res = (IXoneObject) dataCollection.getOwnerApp().PopValue();

            if (null != res) {
                ((ActivityHost2) vParent).findControlFor(res);
            }

        } catch (Exception ex) {
            // An app error whose number is -8100 ends the call silently; every other failure is
            // logged through handleError.
            if (null != dataCollection && dataCollection.getOwnerApp().getError() != null &&
                    dataCollection.getOwnerApp().getError().getNumber() == -8100) {
                return;
            }

            handleError(ex);
        }
    }

    /**
     * When a handler is declared, runs the collection's ondateselected handler with the date, hour
     * and event index, and returns true so that onCellItemClick skips its default handling.
     * Returns false when no handler is declared.
     */
    private boolean executeOnDateSelected(Calendar calendarSelected,
                                          int nHour, int nEvent) {
        if (!bOnDateSelected) {
            return false;
        }

        final AppContext app = getApp();
        final ActivityHost2 activity = vParent.getXoneActivity();
        final CallbackTask oTask = new CallbackTask(app, activity, dataCollection,
                handler, CALENDAR_EVENT_ONDATESELECTED, calendarSelected, nHour, nEvent);
        oTask.runSeriallyAsyncTask();
        return true;
    }

    /**
     * Executes the OnPageSelected callback event on position changed
     */
    private void executeOnPageSelected() {
        CalendarGridAdapter calAdapter;

        // Only with an onpageselected handler and a bound adapter: it syncs currentViewDate to the
        // adapter's selected date, then runs the handler with that date, getRowCount() as
        // nCurrentMonth, the start date and getDayCount() as nCurrentYear.
        if (bOnPageSelected && (null != (calAdapter = calendarAdapter))) {
            currentViewDate = calAdapter.getSelectedDate();

            final int nCurrentMonth = calAdapter.getRowCount();
            final int nCurrentYear = calAdapter.getDayCount();
            final Calendar current = calAdapter.getStartDate();
            final AppContext app = getApp();
            final ActivityHost2 activity = vParent.getXoneActivity();
            final CallbackTask oTask = new CallbackTask(app, activity, dataCollection,
                    handler, CALENDAR_EVENT_ONPAGESELECTED, currentViewDate, nCurrentMonth, current, nCurrentYear);
            oTask.runSeriallyAsyncTask();
        }
    }

    /**
     * Restituisce l'orientamento dell'activity
     */
    private int getActivityOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Casts the application context to AppContext, so any other application class fails here with
     * ClassCastException.
     */
    private AppContext getApp() {
        return (AppContext) getContext().getApplicationContext();
    }

    /**
     * The parameter names the size attribute and shadows the field, so the value is read from the
     * field property this.sPropName. Missing values, or values that toIntOr turns into 0, return
     * DEFAULT_CELL_FONTSIZE as is. Other values are converted from sp to pixels; for example, "14"
     * on a display with scaled density 2 gives 28.
     */
    private float getCellFontSize(String sPropName) {
        try {
            final String sSize = dataObject.FieldPropertyValue(this.sPropName, sPropName);
            if (TextUtils.isEmpty(sSize)) {
                return DEFAULT_CELL_FONTSIZE;
            }

            final int nSize = ValueConverter.toIntOr(sSize, 0);

            if (nSize == 0) {
                return DEFAULT_CELL_FONTSIZE;
            }

            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, nSize, getResources().getDisplayMetrics());
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Null when no cell-fontname is set. Otherwise the typeface is loaded by app name and path,
     * and any failure is rethrown unchecked.
     */
    private Typeface getCellTypeface() {
        if (TextUtils.isEmpty(sCellFontName)) {
            return null;
        }

        AppContext appContext = (AppContext) getContext().getApplicationContext();
        try {
            return ViewStyler.loadTypeface(appContext.getAppName(), appContext.getAppPath(), sCellFontName);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Name of the contents collection linked to the field, or null when either argument is null.
     */
    private static String getContentName(IXoneObject dataObject, String sPropName) {
        if (null == dataObject || null == sPropName) {
            return null;
        }

        return dataObject.FieldPropertyValue(sPropName, "contents");
    }

    /**
     * Scans the collection's properties in order and returns the first whose datefrom attribute
     * reads as true, or null when none does. Page builders then return an empty page, and
     * refreshDataset throws.
     */
    private static String getDateFromProperty(IXoneCollection collection) {
        if (null == collection) {
            return null;
        }

        try {
            for (int nI = 0; nI < collection.getPropertyCount(); nI++) {
                String propertyName = collection.PropertyName(nI);
                String isDateFromString = collection.FieldPropertyValue(propertyName, "datefrom");

                final boolean isDateFrom = StringUtils.toBooleanOr(isDateFromString, false);
                if (isDateFrom) return propertyName;
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }

        return null;
    }

    /**
     * Same scan for the dateto attribute. A null result is passed on to CalendarLoadTask
     * unchanged.
     */
    private static String getDateToProperty(IXoneCollection collection) {
        if (null == collection) {
            return null;
        }

        try {
            for (int nI = 0; nI < collection.getPropertyCount(); nI++) {
                String propertyName = collection.PropertyName(nI);
                String isDateToString = collection.FieldPropertyValue(propertyName, "dateto");

                final boolean isDateFrom = StringUtils.toBooleanOr(isDateToString, false);
                if (isDateFrom) return propertyName;
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }

        return null;
    }

    private float getDayCellFontSize() {
        return getCellFontSize("day-cell-fontsize");
    }

    /**
     * Maps each extended property key to the field's value for it. The property's default is used
     * when the value is empty or cannot be read.
     */
    private Map<String, String> getExtendedPropertyMap() {
        final ExtendedProperties extended = ExtendedProperties.load();
        final Map<String, String> map = new HashMap<>();
        for (ExtendedProperty prop : extended) {
            final String the_key = prop.getKey();
            final String defaultValue = prop.getDefaultValue();
            final String value = getSafeFieldPropertyValue(dataObject, sPropName, the_key, defaultValue);
            map.put(the_key, value);
        }
        return map;
    }

    private float getMonthCellFontSize() {
        return getCellFontSize("month-cell-fontsize");
    }

    /**
     * Defaults to true when the attribute is missing or is not a recognised boolean; lookup errors
     * are rethrown unchecked.
     */
    private boolean getMonthSelectTodayOnMove() {
        try {
            String sValue = dataObject.FieldPropertyValue(sPropName, "month-select-today-on-move");
            return StringUtils.toBooleanOr(sValue, true);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Day grid. Its ##GRIDVIEW## tag is how onPageSelected and refreshDataset find it inside a
     * page view.
     */
    private static RecyclerView getNewCalendar(Context context, int nDaysInRow) {
        RecyclerView gridView = new RecyclerView(context);
        gridView.setLayoutManager(new GridLayoutManager(context, nDaysInRow));
        gridView.setBackgroundColor(0x00000000);
        gridView.setTag("##GRIDVIEW##");
        gridView.setHasFixedSize(true);
        return gridView;
    }

    /**
     * Weekday header strip. It is left untagged and disabled, so tag lookups only ever find the
     * day grid.
     */
    private static RecyclerView getNewCalendarHeader(Context context, int nDaysInRow) {
        RecyclerView gridView = new RecyclerView(context);
        gridView.setBackgroundColor(0x00000000);
        gridView.setLayoutManager(new GridLayoutManager(context, nDaysInRow));
        gridView.setEnabled(false);
        gridView.setHasFixedSize(true);
        return gridView;
    }

    /**
     * Picks remote-coll-day, -week, -month or -events by mode. When dataCollection names another
     * collection under that attribute, that collection is fetched and given dataCollection's
     * developed filter and link filter; otherwise dataCollection itself is returned.
     */
    private IXoneCollection getRemoteCollection() {
        String sCollPropName = null;

        switch (calendarMode) {
            case Day:
                sCollPropName = "remote-coll-day";
                break;
            case Week:
                sCollPropName = "remote-coll-week";
                break;
            case Month:
                sCollPropName = "remote-coll-month";
                break;
            case DayEvents:
                sCollPropName = "remote-coll-events";
                break;
        }

        // Reached when the mode matches none of the cases above.
        if (TextUtils.isEmpty(sCollPropName)) {
            return dataCollection;
        }

        try {
            if (null == dataCollection || StringUtils.isBlank(dataCollection.CollPropertyValue(sCollPropName))) {
                return dataCollection;
            }

            IXoneCollection oColl = dataCollection.getOwnerApp().
                    GetCollection(dataCollection.CollPropertyValue(sCollPropName));

            if (null != oColl) {
                oColl.setLinkFilter(dataCollection.getDevelopedLinkFilter());
                oColl.setFilter(dataCollection.getDevelopedFilter());
                return oColl;
            }

            return dataCollection;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Reads a collection attribute as a boolean; errors are printed and the default is returned.
     */
    private static boolean getSafeCollPropertyValueBoolean(IXoneCollection collection, String name, boolean defaultValue) {
        try {
            String sValue = collection.CollPropertyValue(name);
            return StringUtils.toBooleanOr(sValue, defaultValue);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Integer version used for records-limit; errors give the default.
     */
    private static int getSafeCollPropertyValueInt(IXoneCollection collection, String name, int defaultValue) {
        try {
            String sValue = collection.CollPropertyValue(name);
            return ValueConverter.toIntOr(sValue, defaultValue);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Empty values count as missing, so an attribute set to an empty string also yields the
     * default.
     */
    private static String getSafeFieldPropertyValue(IXoneObject dataObject, String sPropName, String sName, String sDefaultValue) {
        try {
            if (null != dataObject && !TextUtils.isEmpty(sPropName)) {
                final String sValue = dataObject.FieldPropertyValue(sPropName, sName);
                if (!TextUtils.isEmpty(sValue)) return sValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sDefaultValue;
    }

    /**
     * An empty value gives defaultValue. Anything else goes through StringUtils.toBooleanOr with
     * the same default.
     */
    private static boolean getSafeFieldPropertyValueBoolean(IXoneObject dataObject, String sPropName, String sName, boolean defaultValue) {
        try {
            if (null != dataObject && !TextUtils.isEmpty(sPropName)) {
                final String sValue = dataObject.FieldPropertyValue(sPropName, sName);
                if (!TextUtils.isEmpty(sValue)) return StringUtils.toBooleanOr(sValue, defaultValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Try to parse string field property, returning true or false if a match is found, else defaultValue.
     * Checked values are: <br />true/false, 1/0, yes/no, -1
     *
     * @param dataObject    Data object
     * @param sPropName     Layout property name
     * @param sName         Layout field name
     * @param defaultValue  Default value
     * @return true, false or defaultValue
     */
    private static Boolean getSafeFieldPropertyValueBooleanWithNull(IXoneObject dataObject, String sPropName, String sName, Boolean defaultValue) {
        try {
            final String STR_0 = "0";
            final String STR_NO = "no";
            final String STR_FALSE = "false";
            final String STR_1 = "1";
            final String STR_YES = "yes";
            final String STR_TRUE = "true";
            final String STR_M1 = "-1";

            // A null dataObject throws here and the exception is caught, so defaultValue is
            // returned.
            final String sValue = dataObject.FieldPropertyValue(sPropName, sName);

            // Matching ignores case: "YES" lowercases to yes and gives TRUE, while "2" or "maybe"
            // fall through to defaultValue.
            if (!StringUtils.isBlank(sValue)) {
                final String sTest = sValue.toLowerCase(Locale.US);

                switch (sTest) {
                    case STR_NO:
                    case STR_FALSE:
                    case STR_0:
                        return Boolean.FALSE;
                    case STR_YES:
                    case STR_TRUE:
                    case STR_1:
                    case STR_M1:
                        return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * A present key returns its mapped value even when that value is null; only an absent key or a
     * null map gives the default.
     */
    private static String getSafeListValue(Map<String, String> list, String sKey, String sDefaultValue) {
        return null != list && !TextUtils.isEmpty(sKey) && list.containsKey(sKey) ? list.get(sKey) : sDefaultValue;
    }

    private float getWeekCellFontSize() {
        return getCellFontSize("week-cell-fontsize");
    }

    /**
     * Logs through the host when the context is an ActivityHost2 and prints the trace otherwise; a
     * null argument is ignored.
     */
    private void handleError(Throwable t) {
        if (null == t) {
            return;
        }

        final Context ctx = getContext();
        if (ctx instanceof ActivityHost2) {
            ((ActivityHost2) ctx).logError(t);
        } else {
            t.printStackTrace();
        }
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Treated as visible when there is no layout; errors from the layout are rethrown unchecked.
     */
    private boolean isHidden() {
        if (dataLayout == null) {
            return false;
        }

        try {
            return dataLayout.isHidden();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Routes header and coll-action clicks by view id. Exceptions go to handleError instead of
     * being thrown.
     */
    @SuppressLint("ResourceType")
    private void onItemClick(View v) {
        try {
            // Ids 1..999 belong to coll-action buttons, whose ids start at 100, so this check has
            // to stay ahead of the header-button checks.
            if (v.getId() > 0 && v.getId() < 1000) {
                executeCollAction(v);
                return;
            }

            if (v.getId() == CalendarIds.btn_calendar_insert_item) {
                editItem(null);
                return;
            }

            // Today rebuilds the whole pager around today's date with its time cleared, then
            // rebinds calendarAdapter through onPageSelected.
            if (v.getId() == CalendarIds.btn_calendar_today) {
                final Calendar today = Calendar.getInstance();
                CalendarUtils.clearTimeOfDay(today);
                currentViewDate = today;
                createCalendarView(today, getExtendedPropertyMap());
                onPageSelected(vCalendarViewAnimator.getCurrentItem());
                return;
            }

            // Next moves forward one page; the month value returned is ignored here.
            if (v.getId() == CalendarIds.btn_calendar_next) {
                doInternalMoveCalendar(1);
                return;
            }

            // Day toggles between Day and Week, and month toggles between Month and Week.
            // refreshData then runs, and it acts only when a moveto variable is pending.
            if (v.getId() == CalendarIds.btn_calendar_day) {
                if (calendarMode == CalendarMode.Day) {
                    calendarMode = CalendarMode.Week;
                } else {
                    calendarMode = CalendarMode.Day;
                }

                refreshData();
                return;
            }

            if (v.getId() == CalendarIds.btn_calendar_month) {
                if (calendarMode == CalendarMode.Month) {
                    calendarMode = CalendarMode.Week;
                } else {
                    calendarMode = CalendarMode.Month;
                }

                refreshData();
                return;
            }

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Moves the pager as requested by the "moveto" collection variable.
     */
    private void refreshData() {
        if (dataObject == null) {
            return;
        }
        // Reads the one-shot moveto variable. "next" gives 1, "prev" gives -1, any other string
        // gives 0, and non-strings go through ValueConverter.toInt, so 3 moves three pages ahead.
        // Nothing happens when the variable is unset.
        Object $oMoveTo = dataCollection.getVariables("moveto");

        if (null == $oMoveTo) {
            return;
        }

        int nMoveTo;

        if ($oMoveTo instanceof String) {
            String sMoveTo = (String) $oMoveTo;
            if (sMoveTo.equals("next")) {
                nMoveTo = 1;
            } else if (sMoveTo.equals("prev")) {
                nMoveTo = -1;
            } else {
                nMoveTo = 0;
            }
        } else {
            nMoveTo = ValueConverter.toInt($oMoveTo);
        }

        // Cleared before moving, so the next refresh does not apply the same request again.
        dataCollection.setVariables("moveto", null);
        PagerAdapter adapter = vCalendarViewAnimator.getAdapter();

        if (adapter == null) {
            return;
        }

        vCalendarViewAnimator.setCurrentItem(vCalendarViewAnimator.getCurrentItem() + nMoveTo, true);
        // The adapter is notified even for a move of 0, so setting moveto to any value refreshes
        // the pages.
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes the header title for the mode: the full date with weekday for Day and DayEvents, the
     * week number with its month span for Week, and month and year for Month. It writes into the
     * extra row's description view when bHeaderExtended is set, and does nothing if that view is
     * missing.
     */
    private void refreshHeader(Calendar date, CalendarMode mode) {
        final int desc_resid = bHeaderExtended ? CalendarIds.tv_calendar_header_desc :
                CalendarIds.tv_calendar_header;

        TextView tv = vHeader.findViewById(desc_resid);

        if (null == tv) {
            return;
        }

        switch (mode) {
            case Day:
            case DayEvents:
                tv.setText(android.text.format.DateUtils.formatDateTime(getContext(),
                        date.getTimeInMillis(),
                        android.text.format.DateUtils.FORMAT_SHOW_DATE |
                                android.text.format.DateUtils.FORMAT_NO_YEAR |
                                android.text.format.DateUtils.FORMAT_SHOW_YEAR |
                                android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY));

                break;

            case Week:
                Calendar itdate = (Calendar) date.clone();
                // Moves the clone to the first day of its week. The getTimeInMillis calls make
                // Calendar recompute its fields after set and add.
                itdate.set(Calendar.DAY_OF_WEEK, itdate.getFirstDayOfWeek());

                itdate.getTimeInMillis();
                StringBuilder sb = new StringBuilder();
                sb.append(getContext().getString(CalendarStrings.txt_week_header));
                sb.append(" ");
                // The text is the week label and week number followed, in brackets, by the start
                // month and year. " - " and the end month are added only when the seven days span
                // two months.
                sb.append(date.get(Calendar.WEEK_OF_YEAR));
                sb.append(" (");
                sb.append(android.text.format.DateUtils.formatDateTime(getContext(),
                        itdate.getTimeInMillis(),
                        android.text.format.DateUtils.FORMAT_NO_MONTH_DAY | android.text.format.DateUtils.FORMAT_SHOW_DATE |
                                android.text.format.DateUtils.FORMAT_SHOW_YEAR));

                Calendar end = (Calendar) itdate.clone();
                // The end is six days after the start, the last day of the same week.
                end.add(Calendar.DAY_OF_YEAR, 6);
                end.getTimeInMillis();

                if (itdate.get(Calendar.MONTH) != end.get(Calendar.MONTH)) {
                    sb.append(" - ");
                    sb.append(android.text.format.DateUtils.formatDateTime(getContext(),
                            end.getTimeInMillis(), android.text.format.DateUtils.FORMAT_NO_MONTH_DAY |
                                    android.text.format.DateUtils.FORMAT_SHOW_DATE |
                                    android.text.format.DateUtils.FORMAT_SHOW_YEAR));
                }

                sb.append(")");
                tv.setText(sb.toString());

                break;

            case Month:
                tv.setText(android.text.format.DateUtils.formatDateTime(getContext(),
                        date.getTimeInMillis(), android.text.format.DateUtils.FORMAT_NO_MONTH_DAY |
                                android.text.format.DateUtils.FORMAT_SHOW_DATE |
                                android.text.format.DateUtils.FORMAT_SHOW_YEAR));
                break;
        }
    }

    /**
     * Syncs visibility with the layout's hidden state, changing it only when it differs. Nothing
     * happens without a layout.
     */
    private void refreshVisibility() {
        if (dataLayout == null) return;
        if (isHidden()) {
            if (getVisibility() != View.GONE) {
                setVisibility(View.GONE);
            }
        } else {
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Prunes finished or collected entries from the static task map, cancels with interruption any
     * unfinished task under the same key, then starts this task and records it weakly. For
     * example, collection coll with period 4 gives coll##4##. Month pages pass a month index and
     * partial pages a week of year, so the two kinds of page can share a key.
     */
    private void runDataLoadTask(IXoneCollection collection, int month, CalendarLoadTask task) {
        final List<String> taskList = new ArrayList<>();

        // Removal is done in a second loop, so the map is not modified while its entry set is
        // being iterated.
        for (Map.Entry<String, WeakReference<Future<Exception>>> task_ref : mapDataLoadTasks.entrySet()) {
            final String task_id = task_ref.getKey();
            final WeakReference<Future<Exception>> task_ref_item = task_ref.getValue();
            if (null == task_ref_item) {
                taskList.add(task_id);
                continue;
            }

            final Future<Exception> task_instance = task_ref_item.get();
            if (null == task_instance) {
                taskList.add(task_id);
                continue;
            }

            if (task_instance.isDone()) {
                taskList.add(task_id);
            }
        }

        for (String task_id : taskList) {
            mapDataLoadTasks.remove(task_id);
        }

        final String full_task_id = collection.getName() + "##" + month + "##";

        // remove takes the old entry out, so the put below leaves only the new task under that
        // key.
        final WeakReference<Future<Exception>> old_task_ref = mapDataLoadTasks.remove(full_task_id);
        if (old_task_ref != null) {
            final Future<Exception> old_task_instance = old_task_ref.get();
            if (old_task_instance != null) {
                if (!old_task_instance.isDone()) {
                    old_task_instance.cancel(true);
                }
            }
        }

        final Future<Exception> task_instance = task.runSeriallyAsyncTask();
        mapDataLoadTasks.put(full_task_id, new WeakReference<>(task_instance));
    }

    @SuppressLint("NotifyDataSetChanged")
    private void safeNotifyAdapter() {
        if (calendarAdapter == null) return;
        calendarAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the record whose id the adapter returns as item text for that date and event index.
     */
    private void showEvent(Calendar calCalendar, int pos) {
        editItem(calendarAdapter.getItemText(calCalendar, pos));
    }

    /**
     * Script entry point. It accepts exactly one argument, month, week or day (case-sensitive),
     * stores it as calendar-viewmode, and rebuilds through recreateCalendarInternal, waiting in
     * TaskExecutors.callAndWait. Empty or other values throw IllegalArgumentException.
     */
    @ScriptAllowed
    public void changeMode(Object... objects) {
        Utils.checkArgsPresent("ChangeMode", objects);
        Utils.checkArgCount("ChangeMode", objects, 1);

        final String mode = StringUtils.toStringOr(objects[0], "");
        if (TextUtils.isEmpty(mode)) {
            throw new IllegalArgumentException("ChangeMode" + "(): Empty mode argument");
        }

        switch (mode) {
            case "month":
            case "week":
            case "day":
                break;
            default:
                throw new IllegalArgumentException("ChangeMode" + "(): Unknown mode argument " + mode);
        }

        try {
            dataObject.SetFieldPropertyValue(sPropName, "calendar-viewmode", mode);
            TaskExecutors.callAndWait(this::recreateCalendarInternal);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Clears the views, the settings and the created flag, so doCreateInternal rebuilds everything
     * from the layout properties. It returns null to fit a callable.
     */
    public Void recreateCalendarInternal() {
        removeAllViews();
        cssItem = null;
        bIsCreated = false;
        doCreateInternal();
        return null;
    }

    /**
     * Builds one month page: a weekday header strip above a 7-column day grid that covers whole
     * weeks around the month. The grid's adapter is filled by a CalendarLoadTask on a collection
     * filtered to that span.
     */
    public LinearLayout createCalendarGridMonthView(Calendar currentViewDate, Map<String, String> config) {
        final Context context = getContext();

        final CalendarMode mode = CalendarMode.Month;

        // Starts from the first of the month, with hours, minutes and seconds set to zero.
        final Calendar dateFirst = (Calendar) currentViewDate.clone();
        dateFirst.set(Calendar.DAY_OF_MONTH, 1);
        dateFirst.set(Calendar.HOUR_OF_DAY, 0);
        dateFirst.set(Calendar.MINUTE, 0);
        dateFirst.set(Calendar.SECOND, 0);

        final GregorianCalendar dateLast = (GregorianCalendar) Calendar.getInstance();
        dateLast.setTime(dateFirst.getTime());
        // dateLast goes to the month's last day, then forward to the day with the highest
        // DAY_OF_WEEK value, then ahead by firstDayOfWeek - 1 days. It therefore ends on the last
        // day of that week for both Sunday-first and Monday-first calendars.
        dateLast.set(Calendar.DAY_OF_MONTH, dateFirst.getActualMaximum(Calendar.DAY_OF_MONTH));
        final int nLastDayOfWeek = dateLast.getActualMaximum(Calendar.DAY_OF_WEEK);
        while (dateLast.get(Calendar.DAY_OF_WEEK) < nLastDayOfWeek) {
            dateLast.add(Calendar.DATE, 1);
        }

        dateLast.add(Calendar.DAY_OF_YEAR, dateLast.getFirstDayOfWeek() - 1);

        // dateFirst is moved back only after dateLast has been derived from it, so dateLast stays
        // tied to the displayed month.
        setCalendarToFirstDayOfWeek(dateFirst);

        // Container LinearLayout
        LinearLayout container = new LinearLayout(context);
        container.setBackgroundColor(0x00000000);

        // Portrait stacks children vertically; landscape places them side by side.
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Calendar LinearLayout
        LinearLayout calendarLayout = new LinearLayout(context);
        calendarLayout.setBackgroundColor(0x00000000);
        calendarLayout.setOrientation(LinearLayout.VERTICAL);

        // The header's column count comes from month-days, default 7, but the day grid below
        // always has 7 columns.
        final String sDaysInRow = getSafeListValue(config, "month-days", "7");
        final int nDaysInRow = ValueConverter.toInt(sDaysInRow);
        final String sHeaderMask = getSafeListValue(config, "month-show-header-mask", "1");
        final int nHeaderMask = ValueConverter.toInt(sHeaderMask);

        RecyclerView calHeaderView = getNewCalendarHeader(context, nDaysInRow);

        DayStripAdapter headerAdapter = new DayStripAdapter(context);
        headerAdapter.setData(dateFirst, cssItem, nHeaderMask, nDaysInRow, CalendarMode.Month);

        calHeaderView.setAdapter(headerAdapter);
        calendarLayout.addView(calHeaderView);

        /*
         * Calendar grid view
         */
        RecyclerView calendarView = getNewCalendar(context, 7);

        // The cell count is the whole days from dateFirst to dateLast plus one, rounded up to full
        // weeks. For example, take a 30-day month whose 1st is a Tuesday, with Sunday first:
        // dateFirst is 2 days before the 1st and dateLast 3 days after the 30th, giving 34 + 1 =
        // 35 cells, or five weeks. A count of 36 would become 42.
        int nRowSize =
                ((int) ((dateLast.getTimeInMillis() - dateFirst.getTimeInMillis()) / 86400000l)) + 1;
        final int nWeekSize = nRowSize / 7;

        if ((nWeekSize * 7) < nRowSize) {
            nRowSize = (nWeekSize + 1) * 7;
        }

        IXoneCollection colCloned;
        // Cloning defaults to on, so the filters below change only the copy and not
        // remoteCollection.
        final String cloneFlag = getSafeListValue(config, "use-clone", "true");

        if (StringUtils.toBooleanOr(cloneFlag, true)) {
            colCloned = remoteCollection.CreateClone();
        } else {
            colCloned = remoteCollection;
        }

        final String datefromName = getDateFromProperty(colCloned);
        final String datetoName = getDateToProperty(colCloned);

        // Without a datefrom property, the container is returned before calendarLayout is added to
        // it, leaving an empty page.
        if (TextUtils.isEmpty(datefromName)) {
            return container;
        }

        // lastDay is nRowSize days after dateFirst, the day after the last grid cell, and it
        // serves as the inclusive upper bound.
        final Calendar lastDay = (Calendar) dateFirst.clone();
        lastDay.add(Calendar.DAY_OF_YEAR, nRowSize);

        // The placeholder macros are set on the query collection only when the remote collection
        // already defines them.
        if (null != remoteCollection.getMacro(SYS_DATE_FROM)) {
            colCloned.setMacro(SYS_DATE_FROM, CalendarUtils.formatCalendar(dateFirst, cssItem.datePattern));
        }

        if (null != remoteCollection.getMacro(SYS_DATE_TO)) {
            colCloned.setMacro(SYS_DATE_TO, CalendarUtils.formatCalendar(lastDay, cssItem.datePattern));
        }

        if (!TextUtils.isEmpty(cssItem.dateMacro)) {
            colCloned.setMacro(cssItem.dateMacro, CalendarUtils.formatCalendar(currentViewDate, cssItem.datePattern));
        }

        // With link filtering, the placeholders in the remote link filter are replaced by the
        // formatted bounds, and no filter or sort is set. Otherwise a datefrom range filter and a
        // sort on datefrom are set.
        if (cssItem.useLinkFilter) {
            String collSrv = remoteCollection.getLinkFilter();

            if (!TextUtils.isEmpty(collSrv)) {
                colCloned.setLinkFilter(collSrv.replace(SYS_DATE_FROM, CalendarUtils.formatCalendar(dateFirst, cssItem.datePattern))
                        .replace(SYS_DATE_TO, CalendarUtils.formatCalendar(lastDay, cssItem.datePattern)));
            }

        } else {
            // Epoch mode compares raw millisecond values. Text mode quotes dates formatted with
            // datePattern, giving the shape F>='first' AND F<='lastDay'.
            if (bUseUnixEpoch) {
                colCloned.setFilter(datefromName + ">=" + dateFirst.getTimeInMillis() + " AND " +
                        datefromName + "<=" + lastDay.getTimeInMillis());
            } else {
                colCloned.setFilter(datefromName + ">='" + CalendarUtils.formatCalendar(dateFirst, cssItem.datePattern) + "' AND " +
                        datefromName + "<='" + CalendarUtils.formatCalendar(lastDay, cssItem.datePattern) + "'");
            }
            colCloned.setSort(datefromName);
        }

        // The grid height leaves 18dp for the header strip. The adapter gets another 18dp less, or
        // half the grid in portrait with day events. For example, nHeight 1000 at density 2 gives
        // a grid of 964, an effective height of 928, or 482 with events.
        int nGridHeight = (int) (nHeight - Utils.dpToPxCtx(context, 18F));

        // Despite its name this holds the month index. It goes to the adapter and into the
        // load-task key.
        int nActualWeek = currentViewDate.get(Calendar.MONTH);

        int nLnUser = (int) Utils.dpToPxCtx(context, 18F);
        int nEffHeight;

        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            nEffHeight = bIsDayEvents ? (nGridHeight / 2) : (nGridHeight - nLnUser);

        } else {
            nEffHeight = nGridHeight - nLnUser;
        }

        CalendarGridAdapter calGridAdapter = new CalendarGridAdapter(this,
                context, mode, cssItem, colCloned, nActualWeek,
                nDayCellFontSize, nWeekCellFontSize, nMonthCellFontSize, bMonthSelectTodayOnMove, bEventLineWidthSplit,
                dateFirst, currentViewDate, nRowSize, nEffHeight, config, xmlOnCellDraw, this);
        calendarView.setAdapter(calGridAdapter);
        // Macros are applied after the adapter is attached and before the load task reads the
        // collection.
        MacroUtils.applyMacros(dataObject, colCloned, sMacros);

        final int nRecordsLimit = getSafeCollPropertyValueInt(colCloned, "records-limit", DEFAULT_RECORDS_LIMIT);
        final CalendarLoadTask dataLoadTask = new CalendarLoadTask(calGridAdapter, colCloned, null, lstPropData,
                datefromName, datetoName, nHeight, nRecordsLimit, getCellTypeface());
        runDataLoadTask(colCloned, nActualWeek, dataLoadTask);

        // With day events, the grid takes half the height in portrait and half the width in
        // landscape.
        if (bIsDayEvents) {
            if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
                calendarLayout.addView(calendarView, LayoutParams.WRAP_CONTENT, nGridHeight / 2);
            } else {
                calendarLayout.addView(calendarView, (nWidth / 2), nGridHeight);
            }
        } else {
            calendarLayout.addView(calendarView, nWidth, nGridHeight);
        }

        container.addView(calendarLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        return container;
    }

    /**
     * Builds a Day or Week style page: a header strip and a grid with week-days columns. The grid
     * starts on the given day in Day mode, or on the first day of its week otherwise, and a load
     * task fills it from a collection filtered to that many days.
     */
    public LinearLayout createPartialCalendarView(Calendar currentViewDate, Map<String, String> config) {

        final Context context = getContext();

        final Calendar dateFirst = (Calendar) currentViewDate.clone();

        CalendarUtils.clearTimeOfDay(dateFirst);

        final GregorianCalendar dateLast = (GregorianCalendar) Calendar.getInstance();
        dateLast.setTime(dateFirst.getTime());

        // In Day mode dateFirst stays on the given day; other modes widen it to the start of its
        // week.
        if (calendarMode != CalendarMode.Day) {
            final int nLastDayOfWeek = dateLast.getActualMaximum(Calendar.DAY_OF_WEEK);
            while (dateLast.get(Calendar.DAY_OF_WEEK) < nLastDayOfWeek) {
                dateLast.add(Calendar.DATE, 1);
            }

            dateLast.add(Calendar.DAY_OF_YEAR, dateLast.getFirstDayOfWeek() - 1);

            setCalendarToFirstDayOfWeek(dateFirst);
        }

        // Container LinearLayout
        LinearLayout container = new LinearLayout(context);
        container.setBackgroundColor(0x00000000);

        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Calendar LinearLayout
        LinearLayout calendarLayout = new LinearLayout(context);
        calendarLayout.setBackgroundColor(0x00000000);
        calendarLayout.setOrientation(LinearLayout.VERTICAL);

        // week-days sets the column count of both header and grid. The header mask defaults to 3.
        final String sDaysInRow = getSafeListValue(config, "week-days", "");
        final int nDaysInRow = ValueConverter.toInt(sDaysInRow);
        final String sHeaderMask = getSafeListValue(config, "week-show-header-mask", "3");
        final int nHeaderMask = ValueConverter.toInt(sHeaderMask);

        RecyclerView calHeaderView = getNewCalendarHeader(context, nDaysInRow);

        DayStripAdapter headerAdapter = new DayStripAdapter(context);
        headerAdapter.setData(dateFirst, cssItem, nHeaderMask, nDaysInRow, calendarMode);

        calHeaderView.setAdapter(headerAdapter);
        calendarLayout.addView(calHeaderView);

        RecyclerView calendarView = getNewCalendar(context, nDaysInRow);

        IXoneCollection colCloned;
        // Cloning defaults to off here, so without use-clone the filter and sort are set on
        // remoteCollection itself, which can be dataCollection.
        final String cloneFlag = String.valueOf(getSafeListValue(config, "use-clone", "false"));

        if (StringUtils.toBooleanOr(cloneFlag, false)) {
            colCloned = remoteCollection.CreateClone();
        } else {
            colCloned = remoteCollection;
        }

        final String datefromName = getDateFromProperty(colCloned);
        final String datetoName = getDateToProperty(colCloned);

        if (TextUtils.isEmpty(datefromName)) {
            return container;
        }

        // The range runs from dateFirst to nDaysInRow days later, inclusive. For example, 7
        // columns starting on a Monday are bounded by the following Monday.
        StringBuilder sbFilter = new StringBuilder(datefromName);

        if (bUseUnixEpoch) {
            sbFilter
                    .append(">=")
                    .append(dateFirst.getTimeInMillis())
                    .append(" AND ")
                    .append(datefromName)
                    .append("<=");

            final Calendar last_day = (Calendar) dateFirst.clone();
            last_day.add(Calendar.DAY_OF_YEAR, nDaysInRow);

            sbFilter.append(last_day.getTimeInMillis());
        } else {
            sbFilter
                    .append(">='")
                    .append(CalendarUtils.formatCalendar(dateFirst, cssItem.datePattern))
                    .append("' AND ")
                    .append(datefromName)
                    .append("<='");

            final Calendar last_day = (Calendar) dateFirst.clone();
            last_day.add(Calendar.DAY_OF_YEAR, nDaysInRow);

            sbFilter.append(CalendarUtils.formatCalendar(last_day, cssItem.datePattern))
                    .append("'");
        }

        colCloned.setFilter(sbFilter.toString());
        colCloned.setSort(datefromName);

        int nGridHeight = nHeight - (int) Utils.dpToPxCtx(context, 18F);

        // Week of year keys the load task, while the month index goes to the adapter.
        int nActualWeek = currentViewDate.get(Calendar.WEEK_OF_YEAR);
        int nActualMonth = currentViewDate.get(Calendar.MONTH);

        int nLnUser = (int) Utils.dpToPxCtx(context, 18F);
        int nEffHeight;

        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            nEffHeight = bIsDayEvents ? (nGridHeight / 2) : (nGridHeight - nLnUser);

        } else {
            nEffHeight = nGridHeight - nLnUser;
        }

        CalendarGridAdapter calGridAdapter = new CalendarGridAdapter(this, context, calendarMode,
                cssItem, colCloned, nActualMonth, nDayCellFontSize, nWeekCellFontSize, nMonthCellFontSize, bMonthSelectTodayOnMove, bEventLineWidthSplit,
                dateFirst, currentViewDate, nDaysInRow, nEffHeight, config, xmlOnCellDraw, this);
        calendarView.setAdapter(calGridAdapter);
        MacroUtils.applyMacros(dataObject, colCloned, sMacros);

        final int nRecordsLimit = getSafeCollPropertyValueInt(colCloned, "records-limit", DEFAULT_RECORDS_LIMIT);
        final CalendarLoadTask dataLoadTask = new CalendarLoadTask(calGridAdapter, colCloned, null, lstPropData,
                datefromName, datetoName, nHeight, nRecordsLimit, getCellTypeface());
        runDataLoadTask(colCloned, nActualWeek, dataLoadTask);

        int gridWidth = nWidth;
        int gridHeight = nGridHeight;

        if (bIsDayEvents) {
            if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
                gridWidth = LayoutParams.WRAP_CONTENT;
                gridHeight = nGridHeight / 2;
            } else {
                gridWidth = nWidth / 2;
            }
        }

        LinearLayout.LayoutParams gridViewParams = new LinearLayout.LayoutParams(gridWidth, gridHeight);
        // Weight 1 lets the grid take the space left over in calendarLayout.
        gridViewParams.weight = 1;

        calendarLayout.addView(calendarView, gridViewParams);
        container.addView(calendarLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        return container;
    }

    /**
     * Before the first successful build this forwards to createView with all three mode flags
     * false. Afterwards it stores the new host, object, layout, settings, sizes and zoom, then
     * runs doRefreshInternal.
     */
    @Override
    public void Refresh(Context context, AppContext ctx, WebViewHost activity, IXoneObject dataObject, PageSource dataLayout,
                        Boolean hasMask, PropertyNamed cssItemIn, int widthPar, int heightPar, int widthScreen,
                        int heightScreen, int nMenuHeight, List<ViewInfo> childs, int nZoomX, int nZoomY) {
        if (!bIsCreated) {
            final Boolean bFalse = Boolean.FALSE;
            createView(context, ctx, activity, dataObject, dataLayout, bFalse, bFalse, bFalse, hasMask, cssItemIn,
                    widthPar, heightPar, widthScreen, heightScreen, nMenuHeight, childs, nZoomX, nZoomY);
            return;
        }

        this.vParent = activity;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;

        if (cssItemIn instanceof CalendarSettings) {
            this.cssItem = (CalendarSettings) cssItemIn;
        }

        this.nParentWidth = widthPar;
        this.nParentHeight = heightPar;
        this.nScreenWidth = widthScreen;
        this.nScreenHeight = heightScreen;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        this.sPropName = dataLayout.getProperties().getName();
        this.handler = activity.getUiHandler();

        doRefreshInternal();
    }

    /**
     * Stores the host, object, layout, any CalendarSettings passed, the parent and screen sizes
     * and the zoom, then builds everything in doCreateInternal.
     */
    @Override
    public void createView(Context context, AppContext ctx, WebViewHost activity, IXoneObject dataObject, PageSource dataLayout,
                           Boolean isLoaded, Boolean isListMode, Boolean isEditMode, Boolean hasMask, PropertyNamed cssItemIn,
                           int widthPar, int heightPar, int widthScreen, int heightScreen,
                           int nMenuHeight, List<ViewInfo> childs, int nZoomX, int nZoomY) {

        this.vParent = activity;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;

        if (cssItemIn instanceof CalendarSettings) {
            this.cssItem = (CalendarSettings) cssItemIn;
        }

        this.nParentWidth = widthPar;
        this.nParentHeight = heightPar;
        this.nScreenWidth = widthScreen;
        this.nScreenHeight = heightScreen;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        this.sPropName = dataLayout.getProperties().getName();
        this.handler = activity.getUiHandler();

        doCreateInternal();
    }

    /**
     * Builds from a CssStyle instead of a layout. Settings come from the item passed or are made
     * from the style, sizes fall back to the parent size, and no margins or layout params are
     * applied. The remaining steps match doCreateInternal.
     */
    public void createView(Context context, AppContext ctx, WebViewHost frag,
                           IXoneObject dataObject, CssStyle cssStyle, PropertyNamed cssItem,
                           int widthPar, int heightPar, int widthScreen, int heightScreen) {
        this.bIsCreated = false;
        this.clickViewDate = null;
        this.setBackgroundColor(0x00000000);

        // Reset first, so settings from an earlier build are reused only when passed in again.
        this.cssItem = null;

        if (cssItem instanceof CalendarSettings) {
            this.cssItem = (CalendarSettings) cssItem;
        }

        if (null == this.cssItem) {
            this.cssItem = new CalendarSettings(dataObject, cssStyle);
        }

        sPropName = cssStyle.getName();
        this.dataObject = dataObject;
        nParentWidth = widthPar;
        nParentHeight = heightPar;
        nScreenWidth = widthScreen;
        nScreenHeight = heightScreen;

        final String sWidth = dataObject.FieldPropertyValue(sPropName, "width");
        final String sHeight = dataObject.FieldPropertyValue(sPropName, "height");

        nWidth = Utils.parseSizeScaled(context, sWidth, ctx.getBaseWidth(), widthPar, widthScreen);
        nHeight = Utils.parseSizeScaled(context, sHeight, ctx.getBaseHeight(), heightPar, heightScreen);

        // Non-positive sizes fall back to the parent size.
        if (nWidth <= 0) nWidth = widthPar;
        if (nHeight <= 0) nHeight = heightPar;

        this.handler = frag.getUiHandler();
        vParent = frag;

        calendarMode = CalendarMode.fromProperties(dataObject, sPropName);

        this.setOrientation(LinearLayout.VERTICAL);

        sContentsName = getContentName(dataObject, sPropName);

        if (null == lstPropData) {
            lstPropData = new ArrayList<>();
        } else {
            lstPropData.clear();
        }

        dataCollection = dataObject.Contents(sContentsName);

        if (null == dataCollection) {
            return;
        }

        final String editMask = dataCollection.CollPropertyValue("editmask");

        try {
            if (StringUtils.isBlank(editMask)) nCollMask = 0xff;
            else nCollMask = Integer.parseInt(editMask);
        } catch (NumberFormatException ignored) {
        }

        final XmlNode props = dataCollection.getProperties();

        final XmlNode onCellDraw = props.selectNode(CALENDAR_EVENT_ONCELLDRAW);
        xmlOnCellDraw = onCellDraw;

        bOnPageSelected = null != props.selectNode(CALENDAR_EVENT_ONPAGESELECTED);
        bOnDateSelected = null != props.selectNode(CALENDAR_EVENT_ONDATESELECTED);
        lstPropData = ListItemBuilder.getListItems(dataCollection, 4);

        setOnLongClickListener(v -> false);

        final Calendar today = Calendar.getInstance();
        CalendarUtils.clearTimeOfDay(today);

        currentViewDate = today;
        bIsDayEvents = StringUtils.toBooleanOr(dataObject.FieldPropertyValue(sPropName, "show-events"), false);
        bPageSwipe = StringUtils.toBooleanOr(dataObject.FieldPropertyValue(sPropName, "page-swipe"), true);

        sCellFontName = getSafeFieldPropertyValue(dataObject, sPropName, "cell-fontname", "");

        nDayCellFontSize = getDayCellFontSize();
        nWeekCellFontSize = getWeekCellFontSize();
        nMonthCellFontSize = getMonthCellFontSize();
        bMonthSelectTodayOnMove = getMonthSelectTodayOnMove();
        bEventLineWidthSplit = getSafeFieldPropertyValueBooleanWithNull(dataObject, sPropName, "event-line-width-split", null);
        bUseUnixEpoch = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "use-unix-epoch", false);

        sMacros = createMacrosArray(getDataObject(), sPropName);

        createCalendarView(today, getExtendedPropertyMap());
        onPageSelected(vCalendarViewAnimator.getCurrentItem());

        bIsCreated = true;
    }

    /**
     * Drops references so the view no longer holds data or host objects. Load tasks already
     * started stay in the static map until they finish and are pruned.
     */
    @Override
    public void dispose() {
        sContentsName = null;
        sPropName = null;
        vHeader = null;
        dataObject = null;

        if (null != lstPropData) {
            lstPropData.clear();
            lstPropData = null;
        }

        handler = null;
        vParent = null;
        dataCollection = null;
        vCalendarViewAnimator = null;
        currentViewDate = null;
        calendarAdapter = null;
        xmlOnCellDraw = null;

        cssItem = null;
        pagerAdapter = null;
    }

    /**
     * On a mode change, re-reads flags and fonts and rebuilds the pager from the current view date
     * with its time cleared, returning without rebinding calendarAdapter. Otherwise it updates
     * visibility and, when the view is visible, applies any pending moveto and reloads the current
     * page's data.
     */
    public void doRefreshInternal() {
        final CalendarMode newCalendarMode = CalendarMode.fromProperties(dataObject, sPropName);

        if (calendarMode != newCalendarMode) {
            calendarMode = newCalendarMode;
            final Calendar calendarToday = currentViewDate;
            // clearTimeOfDay changes currentViewDate itself, because the local refers to the same
            // object.
            CalendarUtils.clearTimeOfDay(calendarToday);

            currentViewDate = calendarToday;
            bIsDayEvents = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "show-events", false);
            bPageSwipe = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "page-swipe", true);
            sCellFontName = getSafeFieldPropertyValue(dataObject, sPropName, "cell-fontname", "");
            nDayCellFontSize = getDayCellFontSize();
            nWeekCellFontSize = getWeekCellFontSize();
            nMonthCellFontSize = getMonthCellFontSize();
            bMonthSelectTodayOnMove = getMonthSelectTodayOnMove();
            bEventLineWidthSplit = getSafeFieldPropertyValueBooleanWithNull(dataObject, sPropName, "event-line-width-split", null);
            bUseUnixEpoch = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "use-unix-epoch", false);

            createCalendarView(calendarToday, getExtendedPropertyMap());
            return;
        }

        refreshVisibility();

        if (isHidden()) {
            return;
        }

        // refreshDataset reads the pager's current item after refreshData may have moved it.
        refreshData();
        refreshDataset();
    }

    public CalendarMode getCalendarMode() {
        return calendarMode;
    }

    public Calendar getClickedCalendar() {
        return calendarClicked;
    }

    @Override
    public PropertyNamed getCssItem() {
        return cssItem;
    }

    @Override
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Calendar field that identifies a page's period in refreshDataset: day of year, week of year
     * or month. Any other mode throws IncompatibleClassChangeError.
     */
    public int getIntervalType() {
        switch (calendarMode) {
            case Day:
            case DayEvents:
                return Calendar.DAY_OF_YEAR;
            case Week:
                return Calendar.WEEK_OF_YEAR;
            case Month:
                return Calendar.MONTH;
        }
        throw new IncompatibleClassChangeError();
    }

    public CalendarGridAdapter getListAdapter() {
        return calendarAdapter;
    }

    /**
     * Stored view mode, or month when none is set; lookup errors are rethrown unchecked.
     */
    @ScriptAllowed
    public String getMode() {
        try {
            final String sValue = dataObject.FieldPropertyValue(sPropName, "calendar-viewmode");
            return TextUtils.isEmpty(sValue) ? "month" : sValue;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns the bound adapter's getRowCount(), or 0 when no adapter is bound.
     */
    @ScriptAllowed
    public int getMonth() {
        CalendarGridAdapter ca = calendarAdapter;

        if (ca == null) {
            return 0;
        }

        return ca.getRowCount();
    }

    /**
     * Adds one and wraps 12 to JANUARY; returns 0 when no adapter is bound.
     */
    @ScriptAllowed
    public int getNextMonth() {
        CalendarGridAdapter ca = calendarAdapter;

        if (ca == null) {
            return 0;
        }

        int mth = ca.getRowCount() + 1;

        if (mth > Calendar.DECEMBER) {
            return Calendar.JANUARY;
        }

        return mth;
    }

    /**
     * Subtracts one and wraps -1 to DECEMBER; returns 0 when no adapter is bound.
     */
    @ScriptAllowed
    public int getPreviousMonth() {
        CalendarGridAdapter ca = calendarAdapter;

        if (ca == null) {
            return 0;
        }

        int mth = ca.getRowCount() - 1;

        if (mth < Calendar.JANUARY) {
            return Calendar.DECEMBER;
        }

        return mth;
    }

    @Override
    public String getPropName() {
        return sPropName;
    }

    /**
     * Month name at index getRowCount(), in the locale given as a language tag in the first
     * argument; for example, es gives Spanish names. No tag or an empty tag uses the default
     * locale, and the result is an empty string when no adapter is bound.
     */
    @ScriptAllowed
    public String getStringMonth(Object... objects) {
        String sLocale = (String) Utils.getArgOrNull(objects, 0, null);
        CalendarGridAdapter ca = calendarAdapter;

        if (ca == null) {
            return "";
        }

        Locale loc;
        if (TextUtils.isEmpty(sLocale)) loc = null;
        else loc = Locale.forLanguageTag(sLocale);

        if (null == loc) loc = Locale.getDefault();
        DateFormatSymbols dfs = new DateFormatSymbols(loc);

        final String[] sMonthNames = dfs.getMonths();
        return sMonthNames[ca.getRowCount()];
    }

    /**
     * Same lookup with the index plus one, wrapping 12 to 0.
     */
    @ScriptAllowed
    public String getStringNextMonth(Object... objects) {
        String sLocale = (String) Utils.getArgOrNull(objects, 0, null);
        CalendarGridAdapter ca = calendarAdapter;

        if (ca == null) {
            return "";
        }

        Locale loc;
        if (TextUtils.isEmpty(sLocale)) loc = null;
        else loc = Locale.forLanguageTag(sLocale);

        if (null == loc) loc = Locale.getDefault();
        DateFormatSymbols dfs = new DateFormatSymbols(loc);

        final String[] sMonthNames = dfs.getMonths();

        int mth = ca.getRowCount() + 1;

        if (mth > Calendar.DECEMBER) {
            mth = Calendar.JANUARY;
        }

        return sMonthNames[mth];
    }

    /**
     * Same lookup with the index minus one, wrapping -1 to 11.
     */
    @ScriptAllowed
    public String getStringPreviousMonth(Object... objects) {
        String sLocale = (String) Utils.getArgOrNull(objects, 0, null);
        CalendarGridAdapter ca = calendarAdapter;

        if (ca == null) {
            return "";
        }

        Locale loc;
        if (TextUtils.isEmpty(sLocale)) loc = null;
        else loc = Locale.forLanguageTag(sLocale);

        if (null == loc) loc = Locale.getDefault();
        DateFormatSymbols dfs = new DateFormatSymbols(loc);

        final String[] sMonthNames = dfs.getMonths();

        int mth = ca.getRowCount() - 1;

        if (mth < Calendar.JANUARY) {
            mth = Calendar.DECEMBER;
        }

        return sMonthNames[mth];
    }

    /**
     * Created on the first call and kept, time of day included.
     */
    public Calendar getTodayCalendar() {
        if (null == calendarToday) {
            calendarToday = Calendar.getInstance();
        }
        return calendarToday;
    }

    /**
     * True when an oncelldrop callback exists for this field.
     */
    @Override
    public boolean hasOnCellDropEvent() {
        return dataObject != null && !TextUtils.isEmpty(sPropName)
                && dataObject.getEventCallback("oncelldrop", sPropName) != null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Moves by the first script argument, default 1; the argument is cast to Integer. Returns the
     * month computed by doInternalMoveCalendar.
     */
    @ScriptAllowed
    public int moveNext(Object... objects) {
        int amount = (Integer) Utils.getArgOrNull(objects, 0, 1);
        return doInternalMoveCalendar(amount);
    }

    /**
     * Default -1; a positive argument moves forward instead.
     */
    @ScriptAllowed
    public int movePrevious(Object... objects) {
        int amount = (Integer) Utils.getArgOrNull(objects, 0, -1);
        return doInternalMoveCalendar(amount);
    }

    /**
     * Handles a cell click. It stores the cell date as both the current and the pending clicked
     * date, exposes DATECALENDAR and TIMECALENDAR to the collection, selects the date in the
     * adapter, then either runs ondateselected or acts according to the mode. Failures go to
     * handleError.
     */
    @Override
    public void onCellItemClick(CalendarCellView cell) {
        try {
            final Calendar value = (Calendar) cell.getTag();

            // Cells without a tag are ignored.
            if (value == null) {
                return;
            }

            final Calendar selected = cell.getDate();
            this.currentViewDate = selected;
            this.clickViewDate = selected;

            dataCollection.setVariables("DATECALENDAR", selected);
            dataCollection.setVariables("TIMECALENDAR", cell.getSelectedHour());
            int nSelectedEvent = cell.getSelectedEvent();

            CalendarGridAdapter ca = calendarAdapter;
            if (ca != null) {
                // The tag value is recorded through setClickedCalendar only when an adapter is
                // bound.
                ca.setSelectedDate(currentViewDate);
                setClickedCalendar(value);
            }

            // A declared ondateselected handler replaces the default handling below.
            if (executeOnDateSelected(currentViewDate, cell.getSelectedHour(), nSelectedEvent)) {
                safeNotifyAdapter();
                return;
            }

            switch (calendarMode) {
                // Day mode: an event index of 0 or more opens that event, and a negative index
                // opens a new item.
                case Day:
                    if (nSelectedEvent >= 0) {
                        showEvent(value, nSelectedEvent);
                    } else {
                        editItem(null);
                    }
                    break;

                // Week mode: clicking an empty slot switches the mode to Day and applies any
                // pending moveto.
                case Week:
                    if (nSelectedEvent >= 0) {
                        showEvent(value, nSelectedEvent);
                    } else {
                        calendarMode = CalendarMode.Day;
                        refreshData();
                    }
                    break;

                // Month mode: the mode becomes Day when default-day-view is exactly day, and
                // DayEvents otherwise. Only the field changes here.
                case Month:
                    final String defDayViewStr = dataCollection.CollPropertyValue("default-day-view");

                    if (TextUtils.equals("day", defDayViewStr)) {
                        calendarMode = CalendarMode.Day;
                    } else {
                        calendarMode = CalendarMode.DayEvents;
                    }

                    break;
            }

            safeNotifyAdapter();
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Finds the page view at position through instantiateItem, locates its grid by tag, and binds
     * calendarAdapter to the grid's adapter. It then applies a pending clicked date whose month
     * equals the adapter's getRowCount() and runs the onpageselected handler.
     */
    @Override
    public void onPageSelected(int position) {
        PagerAdapter adapter = vCalendarViewAnimator.getAdapter();
        if (adapter == null) {
            return;
        }

        Object item = adapter.instantiateItem(vCalendarViewAnimator, position);
        ViewGroup layout;

        if (item instanceof ViewGroup) {
            layout = (ViewGroup) item;
        } else {
            return;
        }

        View colGrid = layout.findViewWithTag("##GRIDVIEW##");

        if ((!(colGrid instanceof RecyclerView))) {
            return;
        }

        CalendarGridAdapter gridAdapter = (CalendarGridAdapter) ((RecyclerView) colGrid).getAdapter();
        // Assigned before the null check, so a page without an adapter leaves calendarAdapter
        // null.
        calendarAdapter = gridAdapter;

        if (gridAdapter == null) {
            return;
        }

        // For example, a date clicked in month 3 is selected again once a page with getRowCount()
        // equal to 3 becomes current, and the pending date is then cleared.
        if (clickViewDate != null && gridAdapter.getRowCount() == clickViewDate.get(Calendar.MONTH)) {
            gridAdapter.setSelectedDate(clickViewDate);
            clickViewDate = null;
        }

        executeOnPageSelected();
    }

    /**
     * Handles a drop on a cell. If oncelldrop callbacks exist, it runs them asynchronously with an
     * event holding day, zero-based month, year, hour, mark and value, and returns true once they
     * are scheduled. It returns false when there are no callbacks or when any step, including a
     * null date, fails.
     */
    @Override
    public boolean onViewDroppedInCell(CalendarCellView cell, Calendar date, int hourInDay, int mark, Object value) {
        try {
            List<ScriptSpec> cb = dataObject.getEventCallback("oncelldrop", sPropName);

            if (cb == null) {
                return false;
            }

            if (null == date) {
                throw new IllegalArgumentException("Empty calendar argument");
            }

            final int nDay = date.get(Calendar.DAY_OF_MONTH);
            final int nMonth = date.get(Calendar.MONTH);
            final int nYear = date.get(Calendar.YEAR);

            final EventOnCellDrop e = new EventOnCellDrop(dataObject.getOwnerApp(), dataObject,
                    sPropName, nDay, nMonth, nYear, hourInDay, mark, value);

            // The host is taken from this view's context, which has to be an ActivityHost2.
            ActivityHost2 activity = (ActivityHost2) getContext();

            new EventCallbackTask.Builder()
                    .setActivity(activity)
                    .setDataObject(dataObject)
                    .setHandler(activity.getHandler())
                    .setEventHolders(cb)
                    .setArguments(new Object[]{new EventArg("e", e)})
                    .build()
                    .runSeriallyAsyncTask();

            return true;
        } catch (Exception E) {
            handleError(E);
            return false;
        }
    }

    /**
     * Same steps as doRefreshInternal. Here mode, show-events and page-swipe come from the
     * argument, while the font, month-select and flag getters read the dataObject field.
     */
    public void refresh(IXoneObject dataObject) {
        final CalendarMode newCalendarMode = CalendarMode.fromProperties(dataObject, sPropName);

        if (calendarMode != newCalendarMode) {
            calendarMode = newCalendarMode;
            final Calendar calendarToday = currentViewDate;
            CalendarUtils.clearTimeOfDay(calendarToday);

            currentViewDate = calendarToday;
            bIsDayEvents = StringUtils.toBooleanOr(dataObject.FieldPropertyValue(sPropName, "show-events"), false);
            bPageSwipe = StringUtils.toBooleanOr(dataObject.FieldPropertyValue(sPropName, "page-swipe"), true);
            sCellFontName = getSafeFieldPropertyValue(dataObject, sPropName, "cell-fontname", "");
            nDayCellFontSize = getDayCellFontSize();
            nWeekCellFontSize = getWeekCellFontSize();
            nMonthCellFontSize = getMonthCellFontSize();
            bMonthSelectTodayOnMove = getMonthSelectTodayOnMove();
            bEventLineWidthSplit = getSafeFieldPropertyValueBooleanWithNull(dataObject, sPropName, "event-line-width-split", null);
            bUseUnixEpoch = getSafeFieldPropertyValueBoolean(dataObject, sPropName, "use-unix-epoch", false);

            createCalendarView(calendarToday, getExtendedPropertyMap());
            return;
        }

        refreshVisibility();

        if (isHidden()) {
            return;
        }

        refreshData();
        refreshDataset();
    }

    /**
     * Updates a month page built by createCalendarGridMonthView for a new date. Child 0 of the
     * container must hold the header strip at 0 and the grid at 1. The grid adapter is
     * reconfigured through updateConfig instead of being replaced, and the load task is restarted.
     */
    public LinearLayout refreshCalendarGridMonthView(LinearLayout tableLayout, Calendar currentViewDate, Map<String, String> config) {

        final Context context = getContext();

        final CalendarMode mode = CalendarMode.Month;

        final Calendar dateFirst = (Calendar) currentViewDate.clone();
        dateFirst.set(Calendar.DAY_OF_MONTH, 1);
        dateFirst.set(Calendar.HOUR_OF_DAY, 0);
        dateFirst.set(Calendar.MINUTE, 0);
        dateFirst.set(Calendar.SECOND, 0);

        final GregorianCalendar dateLast = (GregorianCalendar) Calendar.getInstance();
        dateLast.setTime(dateFirst.getTime());
        dateLast.set(Calendar.DAY_OF_MONTH,
                dateFirst.getActualMaximum(Calendar.DAY_OF_MONTH));
        final int nLastDayOfWeek = dateLast.getActualMaximum(Calendar.DAY_OF_WEEK);

        while (dateLast.get(Calendar.DAY_OF_WEEK) < nLastDayOfWeek) {
            dateLast.add(Calendar.DATE, 1);
        }

        dateLast.add(Calendar.DAY_OF_YEAR, dateLast.getFirstDayOfWeek() - 1);

        setCalendarToFirstDayOfWeek(dateFirst);

        // Container LinearLayout
        LinearLayout container = tableLayout;
        container.setBackgroundColor(0x00000000);

        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Calendar LinearLayout
        LinearLayout calendarLayout = (LinearLayout) container.getChildAt(0);
        calendarLayout.setBackgroundColor(0x00000000);
        calendarLayout.setOrientation(LinearLayout.VERTICAL);

        // region CALENDAR HEADER VIEW
        final String sDaysInRow = getSafeListValue(config, "month-days", "7");
        final int nDaysInRow = ValueConverter.toInt(sDaysInRow);
        final String sHeaderMask = getSafeListValue(config, "month-show-header-mask", "1");
        final int nHeaderMask = ValueConverter.toInt(sHeaderMask);

        RecyclerView calHeaderView = (RecyclerView) calendarLayout.getChildAt(0);
        DayStripAdapter headerAdapter = (DayStripAdapter) calHeaderView.getAdapter();

        // A missing header or grid adapter throws, here and below.
        if (headerAdapter == null) {
            throw new NullPointerException("headerAdapter == null");
        }

        headerAdapter.setData(dateFirst, cssItem, nHeaderMask, nDaysInRow, mode);
        // endregion

        // region CALENDAR GRID VIEW
        RecyclerView calendarView = (RecyclerView) calendarLayout.getChildAt(1);

        // A fresh 7-column layout manager and the lookup tag are set again on the reused grid.
        calendarView.setLayoutManager(new GridLayoutManager(context, 7));
        calendarView.setBackgroundColor(0x00000000);
        calendarView.setTag("##GRIDVIEW##");

        int nRowSize =
                ((int) ((dateLast.getTimeInMillis() - dateFirst.getTimeInMillis()) / 86400000l)) + 1;
        final int nWeekSize = nRowSize / 7;

        if ((nWeekSize * 7) < nRowSize) {
            nRowSize = (nWeekSize + 1) * 7;
        }

        IXoneCollection colCloned;
        final String cloneFlag = String.valueOf(getSafeListValue(config, "use-clone", "true"));

        if (StringUtils.toBooleanOr(cloneFlag, true)) {
            colCloned = remoteCollection.CreateClone();
        } else {
            colCloned = remoteCollection;
        }

        final String datefromName = getDateFromProperty(colCloned);
        final String datetoName = getDateToProperty(colCloned);

        if (TextUtils.isEmpty(datefromName)) {
            return container;
        }

        final Calendar lastDay = (Calendar) dateFirst.clone();
        lastDay.add(Calendar.DAY_OF_YEAR, nRowSize);

        if (null != remoteCollection.getMacro(SYS_DATE_FROM)) {
            colCloned.setMacro(SYS_DATE_FROM, CalendarUtils.formatCalendar(dateFirst, cssItem.datePattern));
        }

        if (null != remoteCollection.getMacro(SYS_DATE_TO)) {
            colCloned.setMacro(SYS_DATE_TO, CalendarUtils.formatCalendar(lastDay, cssItem.datePattern));
        }

        if (!TextUtils.isEmpty(cssItem.dateMacro)) {
            colCloned.setMacro(cssItem.dateMacro, CalendarUtils.formatCalendar(currentViewDate, cssItem.datePattern));
        }

        // Same filter rules as createCalendarGridMonthView: link-filter placeholders, or a
        // datefrom range with a sort.
        if (cssItem.useLinkFilter) {
            String collSrv = remoteCollection.getLinkFilter();

            if (!TextUtils.isEmpty(collSrv)) {
                colCloned.setLinkFilter(collSrv.replace(SYS_DATE_FROM, CalendarUtils.formatCalendar(dateFirst, cssItem.datePattern))
                        .replace(SYS_DATE_TO, CalendarUtils.formatCalendar(lastDay, cssItem.datePattern)));
            }
        } else {
            String fullFilter;

            if (bUseUnixEpoch) {
                fullFilter = datefromName + ">=" + dateFirst.getTimeInMillis() + " AND " +
                        datefromName + "<=" + lastDay.getTimeInMillis();
            } else {
                fullFilter = datefromName + ">='" + CalendarUtils.formatCalendar(dateFirst, cssItem.datePattern) + "' AND " +
                        datefromName + "<='" + CalendarUtils.formatCalendar(lastDay, cssItem.datePattern) + "'";
            }

            colCloned.setFilter(fullFilter);
            colCloned.setSort(datefromName);
        }

        int nGridHeight = (int) (nHeight - Utils.dpToPxCtx(context, 18F));

        int nActualWeek = currentViewDate.get(Calendar.MONTH);
        int nLnUser = (int) Utils.dpToPxCtx(context, 18F);
        int nEffHeight;

        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            nEffHeight = bIsDayEvents ? (nGridHeight / 2) : (nGridHeight - nLnUser);

        } else {
            nEffHeight = nGridHeight - nLnUser;
        }

        final CalendarGridAdapter calGridAdapter = (CalendarGridAdapter) calendarView.getAdapter();

        if (calGridAdapter == null) {
            throw new IllegalStateException("Cannot find calendar grid adapter while refreshing");
        }

        // updateConfig receives no event-line-width-split value, unlike the constructor used when
        // the page was created.
        calGridAdapter.updateConfig(mode, cssItem, colCloned, nActualWeek,
                nDayCellFontSize, nWeekCellFontSize, nMonthCellFontSize, bMonthSelectTodayOnMove,
                dateFirst, nRowSize, nEffHeight, config, xmlOnCellDraw, this);

        MacroUtils.applyMacros(dataObject, colCloned, sMacros);

        // records-limit is read directly here, so a lookup error propagates instead of giving the
        // default.
        final int nRecordsLimit = ValueConverter.toIntOr(colCloned.CollPropertyValue("records-limit"), DEFAULT_RECORDS_LIMIT);
        final CalendarLoadTask dataLoadTask = new CalendarLoadTask(calGridAdapter, colCloned, null, lstPropData,
                datefromName, datetoName, nHeight, nRecordsLimit, getCellTypeface());
        runDataLoadTask(colCloned, nActualWeek, dataLoadTask);

        // The existing layout params are changed in place, using the same sizing rules as at
        // creation.
        ViewGroup.LayoutParams gridLayout = calendarView.getLayoutParams();

        if (bIsDayEvents) {
            if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayout.width = LayoutParams.WRAP_CONTENT;
                gridLayout.height = nGridHeight / 2;
            } else {
                gridLayout.width = nWidth / 2;
                gridLayout.height = nGridHeight;
            }
        } else {
            gridLayout.width = nWidth;
            gridLayout.height = nGridHeight;
        }

        // endregion
        return container;
    }

    /**
     * Reloads data for the current page's grid adapter, using the adapter's own collection and its
     * current filter. The task key uses getRowCount(), replaced by the selected date's day of
     * year, week of year or month when the pager adapter is a CalendarPagerAdapter. For example,
     * Week mode with a date in week 14 gives name##14##.
     */
    public void refreshDataset() {
        PagerAdapter adapter = vCalendarViewAnimator.getAdapter();
        Object item =
                adapter.instantiateItem(vCalendarViewAnimator, vCalendarViewAnimator.getCurrentItem());
        ViewGroup layout;

        if (item instanceof ViewGroup) {
            layout = (ViewGroup) item;
        } else {
            return;
        }

        View colGrid = layout.findViewWithTag("##GRIDVIEW##");

        if ((!(colGrid instanceof RecyclerView))) {
            return;
        }

        CalendarGridAdapter gridAdapter = (CalendarGridAdapter) ((RecyclerView) colGrid).getAdapter();

        if (gridAdapter == null) {
            return;
        }

        IXoneCollection colQuery = gridAdapter.getCollection();

        int nYearOrMonth = gridAdapter.getRowCount();

        // The selected date's field is chosen by getIntervalType, so the key matches the page's
        // period type.
        if (vCalendarViewAnimator.getAdapter() instanceof CalendarPagerAdapter) {
            Calendar cal = gridAdapter.getSelectedDate();
            nYearOrMonth = cal.get(getIntervalType());
        }

        final String datefromName = getDateFromProperty(colQuery);
        final String datetoName = getDateToProperty(colQuery);

        if (TextUtils.isEmpty(datefromName)) {
            // Unlike the page builders, which return an empty page, this throws when no datefrom
            // property exists.
            throw new IllegalArgumentException("No datefrom property specified");
        }

        final int nRecordsLimit = getSafeCollPropertyValueInt(colQuery, "records-limit", DEFAULT_RECORDS_LIMIT);
        final CalendarLoadTask dataLoadTask = new CalendarLoadTask(gridAdapter, colQuery, null, lstPropData,
                datefromName, datetoName, nHeight, nRecordsLimit, getCellTypeface());
        runDataLoadTask(colQuery, nYearOrMonth, dataLoadTask);
    }

    /**
     * Updates a Day or Week page built by createPartialCalendarView, reusing its header and grid.
     * It resets the grid's layout manager to week-days columns and reattaches the reconfigured
     * adapter.
     */
    public LinearLayout refreshPartialCalendarView(LinearLayout tableLayout, Calendar currentViewDate, Map<String, String> config) {
        final Context context = getContext();

        final Calendar dateFirst = (Calendar) currentViewDate.clone();

        CalendarUtils.clearTimeOfDay(dateFirst);

        final GregorianCalendar dateLast = (GregorianCalendar) Calendar.getInstance();
        dateLast.setTime(dateFirst.getTime());

        if (calendarMode != CalendarMode.Day) {
            final int nLastDayOfWeek = dateLast.getActualMaximum(Calendar.DAY_OF_WEEK);
            while (dateLast.get(Calendar.DAY_OF_WEEK) < nLastDayOfWeek) {
                dateLast.add(Calendar.DATE, 1);
            }

            dateLast.add(Calendar.DAY_OF_YEAR, dateLast.getFirstDayOfWeek() - 1);

            setCalendarToFirstDayOfWeek(dateFirst);
        }

        // Container LinearLayout
        LinearLayout container = tableLayout;
        container.setBackgroundColor(0x00000000);

        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            container.setOrientation(LinearLayout.VERTICAL);
        } else {
            container.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Calendar LinearLayout
        LinearLayout calendarLayout = (LinearLayout) container.getChildAt(0);
        calendarLayout.setBackgroundColor(0x00000000);
        calendarLayout.setOrientation(LinearLayout.VERTICAL);

        final String sDaysInRow = getSafeListValue(config, "week-days", "");
        final int nDaysInRow = ValueConverter.toInt(sDaysInRow);
        final String sHeaderMask = getSafeListValue(config, "week-show-header-mask", "3");
        final int nHeaderMask = ValueConverter.toInt(sHeaderMask);

        RecyclerView headerView = (RecyclerView) calendarLayout.getChildAt(0);
        DayStripAdapter headerAdapter = (DayStripAdapter) headerView.getAdapter();

        if (headerAdapter == null) {
            throw new NullPointerException("headerAdapter == null");
        }

        headerAdapter.setData(dateFirst, cssItem, nHeaderMask, nDaysInRow, calendarMode);

        RecyclerView calendarView = (RecyclerView) calendarLayout.getChildAt(1);
        calendarView.setLayoutManager(new GridLayoutManager(context, nDaysInRow));
        calendarView.setBackgroundColor(0x00000000);
        calendarView.setTag("##GRIDVIEW##");

        IXoneCollection colCloned;
        // Cloning defaults to off, so filters go onto remoteCollection unless use-clone is true.
        final String cloneFlag = String.valueOf(getSafeListValue(config, "use-clone", "false"));

        if (StringUtils.toBooleanOr(cloneFlag, false)) {
            colCloned = remoteCollection.CreateClone();
        } else {
            colCloned = remoteCollection;
        }

        final String datefromName = getDateFromProperty(colCloned);
        final String datetoName = getDateToProperty(colCloned);

        if (TextUtils.isEmpty(datefromName)) {
            return container;
        }

        StringBuilder sbFilter = new StringBuilder();
        sbFilter.append(datefromName);

        if (bUseUnixEpoch) {
            sbFilter
                    .append(">=")
                    .append(dateFirst.getTimeInMillis())
                    .append(" AND ")
                    .append(datefromName)
                    .append("<=");

            final Calendar last_day = (Calendar) dateFirst.clone();
            last_day.add(Calendar.DAY_OF_YEAR, nDaysInRow);

            sbFilter.append(last_day.getTimeInMillis());
        } else {
            sbFilter
                    .append(">='")
                    .append(CalendarUtils.formatCalendar(dateFirst, cssItem.datePattern))
                    .append("' AND ")
                    .append(datefromName)
                    .append("<='");

            final Calendar last_day = (Calendar) dateFirst.clone();
            last_day.add(Calendar.DAY_OF_YEAR, nDaysInRow);

            sbFilter.append(CalendarUtils.formatCalendar(last_day, cssItem.datePattern))
                    .append("'");
        }

        colCloned.setFilter(sbFilter.toString());
        colCloned.setSort(datefromName);

        int nGridHeight = nHeight - (int) Utils.dpToPxCtx(context, 18F);

        int nActualWeek = currentViewDate.get(Calendar.WEEK_OF_YEAR);
        int nActualMonth = currentViewDate.get(Calendar.MONTH);
        int nLnUser = (int) Utils.dpToPxCtx(context, 18F);
        int nEffHeight;

        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            nEffHeight = bIsDayEvents ? (nGridHeight / 2) : (nGridHeight - nLnUser);
        } else {
            nEffHeight = nGridHeight - nLnUser;
        }

        final CalendarGridAdapter calGridAdapter = (CalendarGridAdapter) calendarView.getAdapter();

        if (calGridAdapter == null) {
            throw new IllegalStateException("Cannot find calendar grid adapter while refreshing");
        }

        calGridAdapter.updateConfig(calendarMode, cssItem, colCloned, nActualMonth,
                nDayCellFontSize, nWeekCellFontSize, nMonthCellFontSize, bMonthSelectTodayOnMove,
                dateFirst, nDaysInRow, nEffHeight, config, xmlOnCellDraw, this);

        // Reattached after updateConfig.
        calendarView.setAdapter(calGridAdapter);
        MacroUtils.applyMacros(dataObject, colCloned, sMacros);

        final int nRecordsLimit = getSafeCollPropertyValueInt(colCloned, "records-limit", DEFAULT_RECORDS_LIMIT);
        final CalendarLoadTask dataLoadTask = new CalendarLoadTask(calGridAdapter, colCloned, null, lstPropData,
                datefromName, datetoName, nHeight, nRecordsLimit, getCellTypeface());
        runDataLoadTask(colCloned, nActualWeek, dataLoadTask);

        ViewGroup.LayoutParams gridLayout = calendarView.getLayoutParams();

        if (bIsDayEvents) {
            if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
                gridLayout.width = LayoutParams.WRAP_CONTENT;
                gridLayout.height = nGridHeight / 2;
            } else {
                gridLayout.width = nWidth / 2;
                gridLayout.height = nGridHeight;
            }
        } else {
            gridLayout.width = nWidth;
            gridLayout.height = nGridHeight;
        }

        return container;
    }

    public void setClickedCalendar(Calendar calendarClicked) {
        this.calendarClicked = calendarClicked;
    }

    /**
     * Enabling from outside has no effect on this view.
     */
    @Override
    public void setExternalEnabled(boolean bEnabled) {
    }
}
