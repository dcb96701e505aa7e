/*
 * Displays a collection's records as a calendar in four view modes: a month grid with an event
 * list (0), a day (1), a week (2), and a single-date event list (3). initialize must run first. It
 * stores the sizes, host activity, handler and collection, reads the edit mask and the cell-draw
 * script, then calls showView. showView picks a per-mode collection, rebuilds the header and
 * inflates a body whose CurlViewAnimator receives date-tagged pages. Each page builder filters the
 * collection to the page's date range and wraps it in an EventDataSource plus a CalendarAdapter or
 * DayListView. Clicks route through onClick and onItemClick, which add neighbouring pages, switch
 * modes through rebuild, run collection actions or open the edit screen, all sharing currentDate,
 * viewMode, adapter, animator and headerLayout.
 */
package com.pelvera.android.calendarview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.ActivityHost2;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.error.Throwables;
import app.image.DrawableHelper;
import app.list.ListItemBuilder;
import app.list.ListItemCache2;
import app.messaging.MessageDispatcher;
import app.util.CalendarUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import com.pelvera.android.framework.DrawableIds;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.StyleIds;
import com.pelvera.android.framework.ViewIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class CalendarLayout extends LinearLayout implements
    View.OnCreateContextMenuListener,
    View.OnClickListener, View.OnLongClickListener,
    AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
  /**
   * Posts fireDateSelected and error messages, and is handed to every EventDataSource so it can
   * post work back to the UI thread.
   */
  public Handler handler;
  /**
   * Width and height come from initialize. They size the pages, decide narrowLayout (width of 600
   * or less) and serve as the base for action-button margins.
   */
  public int width;
  public int height;
  /**
   * Main collection. Its DATECALENDAR and TIMECALENDAR variables are rewritten whenever a page is
   * added or a date cell is clicked.
   */
  public IXoneCollection collection;
  /**
   * Set by the day, week and month-page builders. It is nulled by rebuild and createMonthGrid, so
   * mode 3 runs with no adapter.
   */
  public CalendarAdapter adapter;
  /**
   * Re-read from the inflated body by every show*View call. The add*View methods append pages to
   * it, and each page's tag holds that page's date.
   */
  public CurlViewAnimator animator;
  /**
   * Date of the last page added or cell clicked. It is the same Calendar object that was tagged on
   * the page, not a copy.
   */
  public Calendar currentDate;
  /**
   * 0 = month page with events, 1 = day, 2 = week, 3 = single-date list. Other values build
   * nothing in showView.
   */
  public int viewMode;
  /**
   * Only created by createDayGrid. onScroll mirrors scrolling onto it.
   */
  public DayGridView dayGridView;
  /**
   * Event list of the latest month page or single-date page. refresh(true) refreshes it.
   */
  public DayListView eventView;
  /**
   * Bit 1 controls the add button's visibility. An empty editmask property gives 0xff, so every
   * bit is set.
   */
  public int editMask;
  public Activity activity;
  public OnObjectSelectedListener objectSelectedListener;
  /**
   * Items from ListItemBuilder, passed to every EventDataSource built here.
   */
  public List events;
  /**
   * Re-entry guard for startEditActivity.
   */
  public boolean editing;
  public LinearLayout headerLayout;
  /**
   * Set in setupHeader. It decides whether updateTitle writes to the narrow title or the wide
   * title.
   */
  public boolean narrowLayout;
  /**
   * The collection's "oncelldraw" node, possibly null, handed to each CalendarAdapter.
   */
  public XmlNode cellDrawScript;

  /**
   * Only the base view is built here. Nothing is shown until initialize is called.
   */
  public CalendarLayout(Context context) {
    super(context);
  }

  /**
   * Returns the name of the first property whose "datefrom" attribute parses as true. It returns
   * null for a null collection or when no property qualifies. Every page builder returns an empty
   * page in that case. Checked exceptions from the collection are rethrown unchecked.
   */
  public static String findDateField(IXoneCollection collection) {
    if (collection == null)
      return null;

    try {
      for (int i = 0; i < collection.getPropertyCount(); i++) {
        String name = collection.PropertyName(i);
        if (StringUtils.parseBoolean(collection.FieldPropertyValue(name, "datefrom"), false))
          return name;
      }
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }

    return null;
  }

  /**
   * Looks up the adapter's item list under the exact Calendar key, then uses hour as an index into
   * that list and returns the item's hint, which openItem treats as an object id. For example,
   * with three items, hour 3 or hour -1 gives null, as does a date with no list. Needs a non-null
   * adapter.
   */
  public final String getItemTitle(Calendar currentDate, int hour) {
    List items = (List) adapter.getItemsByDate().get(currentDate);
    if (items == null)
      return null;

    if (hour < 0)
      return null;

    if (items.size() <= hour)
      return null;

    ListItemCache2 lic = (CalendarEvent) items.get(hour);
    if (lic == null)
      return null;

    //Return Object ID
    return lic.getHint();
  }

  /**
   * Maps the mode to a collection property: 0 is remote-coll-month, 1 remote-coll-day, 2
   * remote-coll-week and 3 remote-coll-events. When that property names a collection, the named
   * collection inherits the source's developed link filter and filter. In every other case,
   * including an unknown mode, an empty property or an exception (printed), the source collection
   * itself is returned.
   */
  public final IXoneCollection getRemoteCollection(IXoneCollection collection, int mode) {
    IXoneCollection retColl = null;
    try {
      String collectionName;
      switch (mode) {
        case 0:
          if (collection != null && !StringUtils.isEmpty(collection.CollPropertyValue("remote-coll-month"))) {
            collectionName = collection.CollPropertyValue("remote-coll-month");
            retColl = collection.getOwnerApp().GetCollection(collectionName);
          }
          break;
        case 1:
          if (collection != null && !StringUtils.isEmpty(collection.CollPropertyValue("remote-coll-day"))) {
            collectionName = collection.CollPropertyValue("remote-coll-day");
            retColl = collection.getOwnerApp().GetCollection(collectionName);
          }
          break;
        case 2:
          if (collection != null && !StringUtils.isEmpty(collection.CollPropertyValue("remote-coll-week"))) {
            collectionName = collection.CollPropertyValue("remote-coll-week");
            retColl = collection.getOwnerApp().GetCollection(collectionName);
          }
          break;
        case 3:
          if (collection != null && !StringUtils.isEmpty(collection.CollPropertyValue("remote-coll-events"))) {
            collectionName = collection.CollPropertyValue("remote-coll-events");
            retColl = collection.getOwnerApp().GetCollection(collectionName);
          }
          break;
      }

      if (retColl != null) {
        retColl.setLinkFilter(collection.getDevelopedLinkFilter());
        retColl.setFilter(collection.getDevelopedFilter());
        return retColl;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return collection;
  }

  /**
   * Hands the error to the hosting ActivityHost2 when there is one, otherwise only prints the
   * stack trace.
   */
  public final void handleError(Exception e) {
    Context context = getContext();
    if (context instanceof ActivityHost2) {
      ((ActivityHost2) context).handleError(e);
    } else {
      e.printStackTrace();
    }
  }

  /**
   * Runs the collection's "ondateselected" action, then pops the app's result value. An object
   * result goes to the selection listener. Any failure, including a popped value that is not an
   * object, goes to handleError. It is run through the handler by postDateSelectedEvent.
   */
  public final void fireDateSelected() {
    try {
      collection.ExecuteCollAction("ondateselected");

      IXoneObject obj = (IXoneObject) collection.getOwnerApp().PopValue();
      if (obj != null && objectSelectedListener != null)
        objectSelectedListener.onObjectSelected(obj);

    } catch (Exception e) {
      handleError(e);
    }
  }

  /**
   * A soft refresh only notifies the adapter. A hard refresh also reloads the event list and its
   * cell adapter, locating the list by id when eventView is unset.
   */
  public void refresh(boolean bHard) {
    if (adapter != null)
      adapter.notifyDataSetChanged();

    if (bHard) {
      DayListView listView = eventView;
      if (listView == null)
        listView = (DayListView) findViewById(com.pelvera.android.calendarview.ViewIds.eventList);

      if (listView != null) {
        listView.refresh();
        listView.getCellAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * A String tag is taken as an object id and opened for editing. A missing tag or a tag of
   * another type is ignored.
   */
  public final void handleTagClick(View child) {
    Object tag = child.getTag();
    if (tag == null || !(tag instanceof String))
      return;

    String collId = (String) tag;
    startEditActivity(collId);
  }

  public void reloadCurrent() {
    rebuild(currentDate);
  }

  /**
   * Dropping adapter and animator before showView makes the views rebuild from scratch for the
   * current viewMode.
   */
  public final void rebuild(Calendar base) {
    adapter = null;
    animator = null;
    showView(collection, base, viewMode);
  }

  /**
   * Order matters: the collection has to be resolved before the edit mask, cell script and list
   * items are read from it. With no collection the layout stays empty and currentDate stays unset.
   * The base date is cloned before its time of day is cleared, so the caller's Calendar is left
   * unchanged.
   */
  public void initialize(Activity parent,
                  CalendarHostListener hostListener,
                  OnObjectSelectedListener ofListener,
                  Handler parentHandler,
                  IXoneObject parentObject,
                  String field,
                  int startMode,
                  Calendar base,
                  IXoneCollection collection,
                  int width,
                  int height) {
    this.width = width; this.height = height;
    this.activity = parent;
    this.objectSelectedListener = ofListener;
    this.viewMode = startMode;
    this.handler = parentHandler;

    setOrientation(VERTICAL);

    String contents = getContents(parentObject, field);
    if (events == null)
      events = new ArrayList();
    else
      events.clear();

    // An explicit collection takes priority. Otherwise the parent object's contents named by the
    // field's "contents" property is used.
    if (collection != null)
      this.collection = collection;
    else
      this.collection = parentObject.Contents(contents);

    if (this.collection == null)
      return;

    // A non-numeric editmask makes Integer.parseInt throw NumberFormatException out of initialize.
    String cEditMask = this.collection.CollPropertyValue("editmask");
    if (StringUtils.isEmpty(cEditMask))
      editMask = 0xff;
    else
      editMask = Integer.parseInt(cEditMask);

    cellDrawScript = this.collection.getProperties().selectNode("oncelldraw");

    List listAux = ListItemBuilder.getListItems(this.collection, 4);
    events = listAux;

    // onLongClick returns false, so long presses on this layout are not consumed.
    this.setOnLongClickListener(this);

    Calendar libBase = (Calendar) base.clone();
    CalendarUtils.clearTimeOfDay(libBase);
    currentDate = libBase;
    showView(this.collection, currentDate, this.viewMode);
  }

  public final void openItem(Calendar currentDate, int hour) {
    startEditActivity(getItemTitle(currentDate, hour));
  }

  /**
   * The header must already exist, since setupHeader runs before this. Modes 1 and 3 share one
   * weekday-and-date format, and mode 0 shows the month and year. Mode 2 shows the week label, the
   * week number and the starting month. It adds the ending month when the week crosses a month
   * boundary: a week starting on the 29th of a 31-day month ends on the 4th of the next, so both
   * months appear.
   */
  public final void updateTitle(Calendar currentDate, int mode) {
    TextView titleView;
    if (narrowLayout)
      titleView = headerLayout.findViewById(ViewIds.narrowTitle);
    else
      titleView = headerLayout.findViewById(ViewIds.title);

    if (titleView == null)
      return;

    Context ctx = getContext();
    String dateText;
    switch (mode) {
      case 0:
        Calendar ci = (Calendar) currentDate.clone();
        String fullTitle = DateUtils.formatDateTime(ctx, ci.getTimeInMillis(),
            DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_NO_MONTH_DAY |
                DateUtils.FORMAT_SHOW_YEAR);

        titleView.setText(fullTitle);
        break;
      case 1:

        dateText = DateUtils.formatDateTime(ctx, currentDate.getTimeInMillis(),
            DateUtils.FORMAT_SHOW_WEEKDAY |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_NO_YEAR);

        titleView.setText(dateText);
        break;
      case 2:
        Calendar start = (Calendar) currentDate.clone();
        // Moves to the locale's first day of the week that holds currentDate.
        start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());

        // Calling getTimeInMillis forces Calendar to recompute its fields after set(), so the
        // later get() calls see the moved date. The same idiom recurs throughout this class.
        start.getTimeInMillis();

        StringBuilder sb = new StringBuilder();
        sb.append(getContext().getString(StyleIds.weekLabel)).
            append(" ").
            append(currentDate.get(Calendar.WEEK_OF_YEAR)).
            append(" (");


        sb.append(DateUtils.formatDateTime(ctx, start.getTimeInMillis(),
            DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_NO_MONTH_DAY |
                DateUtils.FORMAT_SHOW_YEAR));

        Calendar end = (Calendar) start.clone();
        // Six days after the first day gives the last day of that week.
        end.add(Calendar.DAY_OF_YEAR, 6);

        end.getTimeInMillis();

        if (start.get(Calendar.MONTH) != end.get(Calendar.MONTH)) {
          sb.append(" - ").append(DateUtils.formatDateTime(ctx,
              end.getTimeInMillis(),
              DateUtils.FORMAT_SHOW_DATE |
                  DateUtils.FORMAT_NO_MONTH_DAY |
                  DateUtils.FORMAT_SHOW_YEAR));
        }

        sb.append(")");
        titleView.setText(sb.toString());
        break;
      case 3:
        dateText = DateUtils.formatDateTime(ctx, currentDate.getTimeInMillis(),
            DateUtils.FORMAT_SHOW_WEEKDAY |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_NO_YEAR);
        titleView.setText(dateText);
        break;
    }
  }

  /**
   * The add*View methods share one sequence: build the page, tag it with its date so onClick can
   * recover the date from animator.getCurrentPage(), make the date current and publish it to the
   * collection, then append the page to the animator. The animator must already be set by a
   * show*View call.
   */
  public final void addMonthView(IXoneCollection collection, Calendar date) {
    View view = createMonthGrid(collection, date);
    view.setTag(date);
    setCurrentViewDate(date);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT);

    animator.addView(view, lp);
  }

  /**
   * Same sequence as addMonthView, with a day page.
   */
  public final void addDayView(IXoneCollection collection, Calendar date) {
    View view = createDayGrid(collection, date);
    view.setTag(date);
    setCurrentViewDate(date);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT);

    animator.addView(view, lp);
  }

  /**
   * Same sequence, with a month grid plus an event list built from eventCollection.
   */
  public final void addMonthWithEventsView(IXoneCollection collection,
                                      IXoneCollection eventCollection,
                                      Calendar date) {
    View view = createMonthPage(collection, eventCollection, date);
    view.setTag(date);
    setCurrentViewDate(date);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT);

    animator.addView(view, lp);
  }

  /**
   * Same sequence, with a week page.
   */
  public final void addWeekView(IXoneCollection collection, Calendar date) {
    View view = createWeekGrid(collection, date);
    view.setTag(date);
    setCurrentViewDate(date);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT);

    animator.addView(view, lp);
  }

  public Calendar getCurrentViewDate() {
    return currentDate;
  }

  public int getViewMode() {
    return viewMode;
  }

  /**
   * Returns false when the collection defines no "ondateselected" node, which lets onItemClick
   * apply its default per-mode behaviour. Otherwise the action is queued on the handler and runs
   * after the click handler returns.
   */
  public final boolean postDateSelectedEvent() {
    XmlNode node = collection.getProperties().selectNode("ondateselected");
    if (node == null)
      return false;

    handler.post(this::fireDateSelected);

    return true;
  }

  /**
   * Builds the mode-3 page: an event list for the single date in base, with the time cleared. Both
   * ends of the filter are renderings of that same day. The method sets eventView and nulls
   * adapter, so a later refresh only touches the list.
   */
  public final View createMonthGrid(IXoneCollection coll,
                               Calendar base) {
    Context ctx = getContext();

    Calendar ciDayLimit = (Calendar) base.clone();
    CalendarUtils.clearTimeOfDay(ciDayLimit);

    LinearLayout parent = new LinearLayout(ctx);
    parent.setOrientation(VERTICAL);

    EventDataSource eventDataSource;

    String dateProp = findDateField(coll);
    if (TextUtils.isEmpty(dateProp))
      return parent;

    String filter = dateProp + ">='" +
        coll.variantToString(ciDayLimit, 8) +
        "' AND " + dateProp + "<='" +
        coll.variantToString(ciDayLimit, 12) + "'";
    // setFilter changes the collection in place. When getRemoteCollection returned the main
    // collection, this replaces the main collection's own filter.
    coll.setFilter(filter);

    // Starts empty and is shared by the data source and the list, which then read the same
    // date-to-id map.
    Map<Calendar, List<Long>> eventsIdMap = new HashMap<>();
    eventDataSource = new EventDataSource(handler, height,
        coll, events, eventsIdMap, dateProp, 0);

    DayListView listView = new DayListView(ctx);
    listView.setup(eventDataSource, eventsIdMap, base, 31, 30);
    listView.setBackgroundColor(Color.DKGRAY);
    listView.setOnItemClickListener(this);
    // The id lets refresh(true) find this list again when eventView is unset.
    listView.setId(com.pelvera.android.calendarview.ViewIds.eventList);

    parent.addView(listView,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    eventView = listView;
    adapter = null;

    return parent;
  }

  /**
   * Builds the mode-1 page. A ScrollView holds a fixed-height horizontal row with a time column of
   * gutter width next to a single-column DayGridView, whose adapter covers one day. The adapter
   * height subtracts the header's current height, so setupHeader must have run before this.
   */
  public final View createDayGrid(IXoneCollection coll,
                             Calendar base) {
    Context ctx = getContext();
    Calendar libBase = (Calendar) base.clone();

    LinearLayout parent = new LinearLayout(ctx);
    parent.setOrientation(LinearLayout.VERTICAL);

    EventDataSource eventDataSource;

    Paint mTextPaint = new Paint();
    mTextPaint.setColor(Color.WHITE);
    mTextPaint.setStrokeWidth(2);
    mTextPaint.setTextSize(16);
    mTextPaint.setTextAlign(Paint.Align.LEFT);
    mTextPaint.setAntiAlias(true);
    // The gutter is as wide as "MM" drawn at text size 16, which keeps it in step with the week
    // page's gutter.
    int gutterWidth = (int) mTextPaint.measureText("MM");

    ScrollView scroll = new ScrollView(ctx);
    parent.addView(scroll,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    LinearLayout container = new LinearLayout(ctx);
    container.setOrientation(LinearLayout.HORIZONTAL);
    scroll.addView(container,
        ViewGroup.LayoutParams.MATCH_PARENT,
        1440);

    TimeColumnView time = new TimeColumnView(ctx);
    time.setEnabled(false);
    time.setFocusable(false);
    time.setFocusableInTouchMode(false);
    container.addView(time, gutterWidth,
        ViewGroup.LayoutParams.MATCH_PARENT);

    dayGridView = new DayGridView(ctx);
    dayGridView.setOnItemClickListener(this);
    dayGridView.setNumColumns(1);

    String dateProp = findDateField(coll);
    // Without a date field the page keeps its time column but gets no grid. dayGridView is still
    // replaced, but with a grid that has no adapter.
    if (TextUtils.isEmpty(dateProp))
      return parent;

    String filter = dateProp + ">='" +
        coll.variantToString(libBase, 8) +
        "' AND " + dateProp + "<='" +
        coll.variantToString(libBase, 12) + "'";
    coll.setFilter(filter);

    Map<Calendar, List<Long>> eventsIdMap = new HashMap<>();
    eventDataSource = new EventDataSource(handler, height,
        coll, events, eventsIdMap, dateProp, 0);
    adapter = new CalendarAdapter(ctx,
                                  eventDataSource,
                                  coll,
                                  eventsIdMap,
                                  viewMode,
                                  base.get(Calendar.MONTH),
                                  libBase,
                                  currentDate,
                                  1,
                                  height - headerLayout.getHeight(),
                                  cellDrawScript);
    dayGridView.setAdapter(adapter);

    container.addView(dayGridView,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    return parent;
  }

  /**
   * Builds the mode-0 page: a 7-column month grid padded out to whole weeks, plus an event list.
   * The grid is stacked above the list in portrait and placed beside it in landscape. The event
   * list reuses the page's data when eventColl equals coll; otherwise eventColl gets its own data
   * source over the same date range.
   */
  public final View createMonthPage(IXoneCollection coll, IXoneCollection eventColl, Calendar base) {
    Context ctx = getContext();

    Calendar ciDayLimit = (Calendar) base.clone();
    // Start from the first day of base's month at midnight. The millisecond field is not cleared
    // here.
    ciDayLimit.set(Calendar.DAY_OF_MONTH, 1);
    ciDayLimit.set(Calendar.HOUR_OF_DAY, 0);
    ciDayLimit.set(Calendar.MINUTE, 0);
    ciDayLimit.set(Calendar.SECOND, 0);

    ciDayLimit.getTimeInMillis();

    GregorianCalendar libEndDay = (GregorianCalendar) Calendar.getInstance();
    libEndDay.setTime(ciDayLimit.getTime());
    libEndDay.set(Calendar.DAY_OF_MONTH,
        ciDayLimit.getActualMaximum(Calendar.DAY_OF_MONTH));

    libEndDay.getTimeInMillis();

    // The end moves forward to the highest DAY_OF_WEEK, then by firstDayOfWeek - 1 days, so it
    // lands on the locale's last weekday. With a Sunday start the offset is 0; with a Monday start
    // it is one extra day, moving from Saturday to Sunday.
    int lastDayWeek = libEndDay.getActualMaximum(Calendar.DAY_OF_WEEK);
    while (libEndDay.get(Calendar.DAY_OF_WEEK) < lastDayWeek)
      libEndDay.add(Calendar.DAY_OF_MONTH, 1);

    libEndDay.getTimeInMillis();
    libEndDay.add(Calendar.DAY_OF_YEAR, libEndDay.getFirstDayOfWeek() - 1);

    libEndDay.getTimeInMillis();

    // Moves the start back to the locale's first weekday, so the grid begins on a full week.
    int firstDayWeek = ciDayLimit.getFirstDayOfWeek();
    while (ciDayLimit.get(Calendar.DAY_OF_WEEK) != firstDayWeek)
      ciDayLimit.add(Calendar.DAY_OF_MONTH, -1);

    ciDayLimit.getTimeInMillis();

    LinearLayout parent = new LinearLayout(ctx);
    // Portrait stacks the month grid above the event list. Landscape places them side by side.
    int mOrientation = getResources().getConfiguration().orientation;
    if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
      parent.setOrientation(LinearLayout.VERTICAL);
    else
      parent.setOrientation(LinearLayout.HORIZONTAL);

    LinearLayout monthLayout = new LinearLayout(ctx);
    monthLayout.setOrientation(LinearLayout.VERTICAL);

    WeekHeaderView weekHeaderView = new WeekHeaderView(ctx);
    weekHeaderView.setStartDate(ciDayLimit, 1);
    monthLayout.addView(weekHeaderView,
        ViewGroup.LayoutParams.MATCH_PARENT,
        (int) Utils.dpToPxCtx(getContext(), 18));

    GridView grid = new GridView(ctx);
    grid.setOnItemClickListener(this);
    grid.setNumColumns(7);

    //Prepare Data for this month

    int numberOfDays = (int) ((libEndDay.getTimeInMillis() - ciDayLimit.getTimeInMillis()) / 86400000) + 1;
    // Days between the two limits, inclusive, rounded up to whole weeks. For example, a 31-day
    // month starting on a Wednesday with a Monday start gives 2 + 31 + 2 = 35 days, five weeks,
    // unchanged. A count of 36 would become 42.
    int numberOfDaysMM = numberOfDays / 7;
    if (numberOfDaysMM * 7 < numberOfDays)
      numberOfDays = (numberOfDaysMM + 1) * 7;

    String dateProp = findDateField(coll);
    if (TextUtils.isEmpty(dateProp))
      return parent;

    String filter = dateProp + ">='" +
        coll.variantToString(ciDayLimit, 8) +
        "' AND " + dateProp + "<='";

    // The upper filter bound is start plus numberOfDays, one day past the last visible cell. Both
    // bounds use the same rendering.
    Calendar endLimit = (Calendar) ciDayLimit.clone();
    endLimit.add(Calendar.DAY_OF_YEAR, numberOfDays);
    endLimit.getTime();

    filter += coll.variantToString(endLimit, 8) + "'";
    coll.setFilter(filter);
    // Sorts by the date field so the data source reads records in date order.
    coll.setSort(dateProp);

    Map<Calendar, List<Long>> eventsIdMap = new HashMap<>();
    EventDataSource eventDataSource = new EventDataSource(handler, height,
        coll, events, eventsIdMap, dateProp, 0);

    // Cell height base: half the height in portrait. In landscape it is the full height minus 48dp
    // and 22dp.
    adapter = new CalendarAdapter(ctx,
                                  eventDataSource,
                                  coll,
                                  eventsIdMap,
                                  viewMode,
                                  base.get(Calendar.MONTH),
                                  ciDayLimit,
                                  currentDate,
                                  numberOfDays,
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                (height / 2) :
                (int) (height - Utils.dpToPxCtx(ctx, 48f) - Utils.dpToPxCtx(ctx, 22f)),
                                  cellDrawScript);

    grid.setAdapter(adapter);

    // The grid gets half the height in portrait, or half the width at full height in landscape.
    // These match the adapter's height choice above.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
      monthLayout.addView(grid,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          height / 2);
    else
      monthLayout.addView(grid,
          width / 2,
          height);

    parent.addView(monthLayout,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);


    String sMaxEvents;
    try {
      sMaxEvents = coll.CollPropertyValue("max-events");
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }

    // The max-events property goes through ValueConverter.toIntOr, with 20 on large screens and 10
    // otherwise as the fallback.
    int maxEvents = ValueConverter.toIntOr(sMaxEvents, Utils.isLargeScreen(getContext()) ? 20 : 10);
    DayListView listView;
    // Same collection: the list gets no data source of its own and reads the page's eventsIdMap.
    // Otherwise the event collection is given the page's range, filtered on the date field found
    // in coll, so that field must also exist in eventColl.
    if (coll.equals(eventColl)) {
      listView = createEventGrid(null, eventsIdMap, base, maxEvents);
    } else {
      Map<Calendar, List<Long>> eventMapColl = new HashMap<>();
      eventColl.setFilter(
          dateProp +
              ">='" +
          coll.variantToString(ciDayLimit, 8) +
          "' AND " +
          dateProp +
          "<='" +
          coll.variantToString(endLimit, 8) +
          "'");
      eventColl.setSort(dateProp);
      EventDataSource eventDataSourceColl = new EventDataSource(handler,
              height,
              eventColl,
              events,
              eventMapColl,
              dateProp,
          10);

      listView = createEventGrid(eventDataSourceColl, eventMapColl, base, maxEvents);
    }

    listView.setOnItemClickListener(this);
    // Shares the event-list id with the mode-3 page so refresh(true) can find either one.
    listView.setId(com.pelvera.android.calendarview.ViewIds.eventList);

    parent.addView(listView,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    eventView = listView;

    return parent;
  }

  /**
   * Builds the mode-2 page. A header row holds a black spacer of gutter width and a
   * WeekHeaderView. Below it, a scrolling row holds a time column and a 7-column grid. The grid
   * starts on the locale's first weekday on or before base, and the adapter covers seven days.
   */
  public final View createWeekGrid(IXoneCollection coll, Calendar base) {
    Context ctx = getContext();

    Calendar startDay = (Calendar) base.clone();
    CalendarUtils.clearTimeOfDay(startDay);

    startDay.getTimeInMillis();

    GregorianCalendar endDay = (GregorianCalendar) Calendar.getInstance();
    endDay.setTime(startDay.getTime());

    int lastDayWeek = endDay.getActualMaximum(Calendar.DAY_OF_WEEK);
    while (endDay.get(Calendar.DAY_OF_WEEK) < lastDayWeek)
      endDay.add(Calendar.DAY_OF_MONTH, 1);

    endDay.getTimeInMillis();
    endDay.add(Calendar.DAY_OF_YEAR, endDay.getFirstDayOfWeek() - 1);

    endDay.getTimeInMillis();

    int firstDayWeek = startDay.getFirstDayOfWeek();
    // Steps back one day at a time until the locale's first weekday is reached. For example, with
    // a Monday start, a Thursday base moves back three days.
    while (startDay.get(Calendar.DAY_OF_WEEK) != firstDayWeek)
      startDay.add(Calendar.DAY_OF_MONTH, -1);

    startDay.getTimeInMillis();

    LinearLayout parent = new LinearLayout(ctx);
    parent.setOrientation(LinearLayout.VERTICAL);

    LinearLayout weekHeaders = new LinearLayout(ctx);
    weekHeaders.setOrientation(LinearLayout.HORIZONTAL);
    parent.addView(weekHeaders,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    ImageView gutterSpace = new ImageView(ctx);
    gutterSpace.setBackgroundColor(Color.BLACK);

    Paint mTextPaint = new Paint();
    mTextPaint.setColor(Color.WHITE);
    mTextPaint.setStrokeWidth(2);
    mTextPaint.setTextSize(16);
    mTextPaint.setTextAlign(Paint.Align.LEFT);
    mTextPaint.setAntiAlias(true);

    int gutterWidth = (int) mTextPaint.measureText("MM");
    weekHeaders.addView(gutterSpace, gutterWidth,
        ViewGroup.LayoutParams.MATCH_PARENT);

    WeekHeaderView weekHeaderView = new WeekHeaderView(ctx);
    weekHeaderView.setStartDate(startDay, 3);
    weekHeaders.addView(weekHeaderView,
        ViewGroup.LayoutParams.MATCH_PARENT,
        (int) Utils.dpToPxCtx(getContext(), 18));

    ScrollView scroll = new ScrollView(ctx);
    parent.addView(scroll,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    LinearLayout container = new LinearLayout(ctx);
    container.setOrientation(LinearLayout.HORIZONTAL);
    scroll.addView(container,
        ViewGroup.LayoutParams.MATCH_PARENT,
        1440);

    TimeColumnView time = new TimeColumnView(ctx);
    time.setEnabled(false);
    time.setFocusable(false);
    time.setFocusableInTouchMode(false);

    container.addView(time, gutterWidth,
        ViewGroup.LayoutParams.MATCH_PARENT);

    GridView grid = new GridView(ctx);
    grid.setOnItemClickListener(this);
    grid.setNumColumns(7);
    grid.setOnScrollListener(this);

    //Prepare Data for one week

    String dateProp = findDateField(coll);
    // Without a date field the page keeps its headers and time column but gets no grid.
    if (TextUtils.isEmpty(dateProp))
      return parent;

    String filter = dateProp + ">='" +
        coll.variantToString(startDay, 8) +
        "' AND " + dateProp + "<='";

    // Seven days after the start, one day past the week's last cell, is the upper bound.
    Calendar endLimit = (Calendar) startDay.clone();
    endLimit.add(Calendar.DAY_OF_YEAR, 7);
    endLimit.getTime();

    filter += coll.variantToString(endLimit, 8) + "'";
    coll.setFilter(filter);

    Map<Calendar, List<Long>> eventsIdMap = new HashMap<>();
    EventDataSource eventDataSource = new EventDataSource(handler, height,
        coll, events, eventsIdMap, dateProp, 0);

    // The adapter height subtracts the header's current height, which setupHeader must already
    // have laid out.
    adapter = new CalendarAdapter(ctx,
                                  eventDataSource,
                                  coll,
                                  eventsIdMap,
                                  viewMode,
                                  base.get(Calendar.MONTH),
                                  startDay,
                                  currentDate,
                                  7,
                                  height - headerLayout.getHeight(),
                                  cellDrawScript);
    grid.setAdapter(adapter);

    container.addView(grid,
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    return parent;
  }

  /**
   * Each mode gets its own per-mode collection. Mode 0 also fetches the "events" collection for
   * its list. For modes 0 to 3 the show*View call sets animator before the curl effect is hidden
   * here.
   */
  public final void showView(IXoneCollection coll, Calendar date, int mode) {
    IXoneCollection collToShow;
    switch (mode) {
      case 0:
        collToShow = getRemoteCollection(coll, mode);
        IXoneCollection collToShow2 = getRemoteCollection(coll, 3);
        showMonthWithEventsView(collToShow, collToShow2, date);
        break;
      case 1:
        collToShow = getRemoteCollection(coll, mode);
        showDayView(collToShow, date);
        break;
      case 2:
        collToShow = getRemoteCollection(coll, mode);
        showWeekView(collToShow, date);
        break;
      case 3:
        collToShow = getRemoteCollection(coll, mode);
        showMonthView(collToShow, date);
        break;
    }

    animator.setCurlVisible(false);
  }

  /**
   * Ids 1 to 999 are collection-action buttons, since addActionButtons numbers them from 100.
   * Previous and next read the date from the visible page's tag and clone it, because the tag
   * object is the same one held in currentDate. They step back or forward by one month in mode 0,
   * one week in mode 2, or one day in modes 1 and 3. The local currentDate shadows the field, but
   * the add*View call still updates the field.
   */
  @Override
  public void onClick(View v) {
    try {
      Calendar currentDate;
      CurlViewAnimator animator = (CurlViewAnimator) findViewById(ViewIds.curlAnimator);

      if (v.getId() > 0 && v.getId() < 1000) {
        runAction(v);
      } else if (v.getId() == ViewIds.previousButton) {
        // Show previous
        currentDate = (Calendar) animator.getCurrentPage().getTag();
        currentDate = (Calendar) currentDate.clone();

        switch (viewMode) {
          case 0:
            currentDate.add(Calendar.MONTH, -1);
            currentDate.getTimeInMillis();

            addMonthWithEventsView(getRemoteCollection(collection, viewMode),
                getRemoteCollection(collection, 3),
                currentDate);
            break;
          case 1:
            currentDate.add(Calendar.DATE, -1);
            currentDate.getTimeInMillis();

            addDayView(getRemoteCollection(collection, viewMode), currentDate);
            break;
          case 2:
            currentDate.add(Calendar.WEEK_OF_YEAR, -1);
            currentDate.getTimeInMillis();

            addWeekView(getRemoteCollection(collection, viewMode), currentDate);
            break;
          case 3:
            currentDate.add(Calendar.DATE, -1);
            currentDate.getTimeInMillis();

            addMonthView(getRemoteCollection(collection, viewMode), currentDate);
            break;
          default:
            return;
        }

        updateTitle(currentDate, viewMode);
        animator.advanceFlip();
      } else if (v.getId() == ViewIds.nextButton) {
        // Show next
        currentDate = (Calendar) animator.getCurrentPage().getTag();
        currentDate = (Calendar) currentDate.clone();

        switch (viewMode) {
          case 0:
            currentDate.add(Calendar.MONTH, 1);
            currentDate.getTimeInMillis();

            addMonthWithEventsView(getRemoteCollection(collection, viewMode),
                getRemoteCollection(collection, 3),
                currentDate);
            break;
          case 1:
            currentDate.add(Calendar.DATE, 1);
            currentDate.getTimeInMillis();

            addDayView(getRemoteCollection(collection, viewMode), currentDate);
            break;
          case 2:
            currentDate.add(Calendar.WEEK_OF_YEAR, 1);
            currentDate.getTimeInMillis();

            addWeekView(getRemoteCollection(collection, viewMode), currentDate);
            break;
          case 3:
            currentDate.add(Calendar.DATE, 1);
            currentDate.getTimeInMillis();

            addMonthView(getRemoteCollection(collection, viewMode), currentDate);
            break;
          default:
            return;
        }

        updateTitle(currentDate, viewMode);
        animator.showNextPage();
      } else if (v.getId() == ViewIds.addButton) {
        // A null id opens the edit screen for a new object.
        startEditActivity(null);
      } else if (v.getId() == ViewIds.dayWeekButton) {
        // The day/week button toggles between modes 1 and 2. From mode 0 or 3 it goes to day mode.
        if (viewMode == 1)
          viewMode = 2;
        else
          viewMode = 1;

        rebuild(this.currentDate);
      } else if (v.getId() == ViewIds.monthButton) {
        // The month button toggles between modes 0 and 2. From mode 1 or 3 it goes to month mode.
        if (viewMode == 0)
          viewMode = 2;
        else
          viewMode = 0;

        rebuild(this.currentDate);
      }
    } catch (Exception e) {
      handleError(e);
    }
  }

  /**
   * Starts the EditView activity in the host package for this collection. It passes the id, or
   * "newobject" when the id is empty, plus locked = false. Failures go to handleError. The flag is
   * cleared in finally, so it only blocks re-entry while this call is still running.
   */
  public final void startEditActivity(String id) {
    if (editing)
      return;

    try {
      editing = true;

      final Intent intent = new Intent();
      intent.setClassName(activity.getPackageName(), "com.pelvera.android.framework.EditView");
      intent.setAction(Intent.ACTION_MAIN);
      intent.putExtra("collname", collection.getName());

      if (TextUtils.isEmpty(id)) {
        intent.putExtra("newobject", true);
      } else {
        intent.putExtra("ID", id);
      }

      intent.putExtra("locked", Boolean.FALSE);
      activity.startActivityForResult(intent, 503);

    } catch (Exception e) {
      handleError(e);
    } finally {
      editing = false;
    }
  }

  /**
   * Only EventView cells tagged with a date are handled here; other views go to handleTagClick.
   * The clicked date becomes current and is published with the touched hour. If "ondateselected"
   * is defined, that action runs instead of the defaults. Defaults: mode 0 switches to day mode
   * when default-day-view is "day" and to mode 3 otherwise. Mode 1 opens the selected item or
   * creates one. Mode 2 opens the item or switches to day mode. Mode 3 does nothing. The adapter
   * must be non-null for the unselect step.
   */
  @Override
  public void onItemClick(AdapterView parent, View v, int position, long id) {
    try {
      if (v instanceof EventView) {
        Calendar clickedDate = (Calendar) v.getTag();
        if (clickedDate == null)
          return;

        adapter.unselectDate(currentDate);
        currentDate = ((EventView) v).getDate();
        collection.setVariables("DATECALENDAR", currentDate);
        collection.setVariables("TIMECALENDAR", ((EventView) v).getTouchHour());
        int hour = ((EventView) v).getSelectedIndex();

        if (!postDateSelectedEvent()) {
          switch (viewMode) {
            case 0:
              String sJustDay = collection.CollPropertyValue("default-day-view");
              if (TextUtils.equals("day", sJustDay))
                viewMode = 1;
              else
                viewMode = 3;

              rebuild(currentDate);
              break;
            case 1:
              if (hour >= 0) {
                openItem(clickedDate, hour);
              } else {
                startEditActivity(null);
              }
              break;
            case 2:
              if (hour >= 0) {
                openItem(clickedDate, hour);
              } else {
                viewMode = 1;
                rebuild(currentDate);
              }
              break;
          }

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      } else {
        handleTagClick(v);
      }
    } catch (Exception e) {
      handleError(e);
    }
  }

  @Override
  public boolean onLongClick(View view) {
    return false;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scroll) {
  }

  /**
   * Acts only for a TimeColumnView that has children. It scrolls dayGridView to the negated top
   * offset of the first visible child, so the grid follows the time column. For example, a child
   * whose top is -40 scrolls the grid to y = 40.
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    if (!(view instanceof TimeColumnView))
      return;

    if (dayGridView == null)
      return;

    if (view.getChildCount() <= 0)
      return;

    View scrolledView = view.getChildAt(firstVisibleItem);
    int top = scrolledView.getTop();

    dayGridView.scrollTo(scrolledView.getScrollX(), -top);
  }

  /**
   * The show*View methods share one order: clear all children, rebuild the header, inflate the
   * calendar body into a fresh FrameLayout, fetch its animator, then add the first page. The
   * header has to come first because the page builders read headerLayout's height, and updateTitle
   * needs the title views.
   */
  public final void showDayView(IXoneCollection collection, Calendar date) {
    Context ctx = getContext();

    // Removing all children also drops the old header, so setupHeader inflates a new one and adds
    // the action buttons only once.
    removeAllViews();
    setupHeader(date, viewMode);

    FrameLayout parent = new FrameLayout(ctx);
    this.addView(parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    LayoutInflater li = LayoutInflater.from(ctx);
    li.inflate(LayoutIds.calendarBody, parent, true);

    animator = (CurlViewAnimator) findViewById(ViewIds.curlAnimator);

    addDayView(collection, date);
  }

  /**
   * Same order as showDayView, with the single-date page.
   */
  public final void showMonthView(IXoneCollection collection, Calendar date) {
    Context ctx = getContext();

    removeAllViews();
    setupHeader(date, viewMode);

    FrameLayout parent = new FrameLayout(ctx);
    this.addView(parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    LayoutInflater li = LayoutInflater.from(ctx);
    li.inflate(LayoutIds.calendarBody, parent, true);

    animator = (CurlViewAnimator) findViewById(ViewIds.curlAnimator);

    addMonthView(collection, date);
  }

  /**
   * Same order as showDayView, with the month grid and event list.
   */
  public final void showMonthWithEventsView(IXoneCollection collection, IXoneCollection eventCollection,
                                            Calendar date) {
    Context ctx = getContext();

    removeAllViews();
    setupHeader(date, viewMode);

    FrameLayout parent = new FrameLayout(ctx);
    this.addView(parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    LayoutInflater li = LayoutInflater.from(ctx);
    li.inflate(LayoutIds.calendarBody, parent, true);

    animator = (CurlViewAnimator) findViewById(ViewIds.curlAnimator);

    addMonthWithEventsView(collection, eventCollection, date);
  }

  /**
   * Same order as showDayView, with the week page.
   */
  public final void showWeekView(IXoneCollection collection, Calendar date) {
    Context ctx = getContext();

    removeAllViews();
    setupHeader(date, viewMode);

    FrameLayout parent = new FrameLayout(ctx);
    this.addView(parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    LayoutInflater li = LayoutInflater.from(ctx);
    li.inflate(LayoutIds.calendarBody, parent, true);

    animator = (CurlViewAnimator) findViewById(ViewIds.curlAnimator);

    addWeekView(collection, date);
  }

  /**
   * Stores the given Calendar without copying it. It publishes the date and a fixed "8:00" time to
   * the collection's variables. Because the collection must be set, this cannot run before
   * initialize has resolved it.
   */
  public void setCurrentViewDate(Calendar viewDate) {
    this.currentDate = viewDate;
    collection.setVariables("DATECALENDAR", viewDate);
    collection.setVariables("TIMECALENDAR", "8:00");
  }

  /**
   * Only stores the mode. Nothing changes on screen until rebuild or showView runs.
   */
  public void setViewMode(int mode) {
    this.viewMode = mode;
  }

  /**
   * Adds a 48dp button for each child of the collection's "coll-actions" node. Each button is
   * inserted at the same initialPosition, so later actions end up before earlier ones. Margins are
   * parsed against width and then treated as dp; a zero left margin becomes 5. The id is the index
   * plus 100, which sends clicks to runAction, and the tag is the action name.
   */
  public final void addActionButtons(LinearLayout layout, int initialPosition, IXoneCollection collection) {
    if (collection == null)
      return;

    if (layout == null)
      return;

    XmlNode node = collection.getProperties().selectNode("coll-actions");
    if (node == null)
      return;

    XmlNodeList nodes = node.getChildNodes();
    if (nodes == null || nodes.count() == 0)
      return;

    Context ctx = getContext();
    for (int i = 0; i < nodes.count(); i++) {
      XmlNode actNode = nodes.get(i);
      String sName = actNode.getAttribute("name");
      String sIcon = actNode.getAttribute("icon");
      String lMargin = actNode.getAttribute("lmargin");
      String tMargin = actNode.getAttribute("tmargin");

      int leftMargin = Utils.parseSize(getContext(), lMargin, width);
      int topMargin = Utils.parseSize(getContext(), tMargin, width);
      if (leftMargin == 0)
        leftMargin = 5;

      ImageButton actionButton = new ImageButton(ctx);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          (int) Utils.dpToPxCtx(ctx, 48),
          (int) Utils.dpToPxCtx(ctx, 48));

      int dp1 = (int) Utils.dpToPxCtx(ctx, (float) leftMargin);
      int dp2 = (int) Utils.dpToPxCtx(ctx, (float) topMargin);
      lp.setMargins(dp1, dp2, 0, 0);

      layout.addView(actionButton, initialPosition, lp);

      if (TextUtils.isEmpty(sIcon)) {
        actionButton.setBackgroundResource(DrawableIds.actionIcon);
      } else {
        // A named icon is loaded from the app path, with actionIcon as the fallback drawable.
        actionButton.setBackgroundDrawable(DrawableHelper.loadFileDrawable(ctx, collection.getOwnerApp().getAppPath(),
            sIcon, DrawableIds.actionIcon));
      }

      actionButton.setId(i + 100);
      actionButton.setTag(sName);
      actionButton.setOnClickListener(this);
    }
  }

  /**
   * The data source may be null, as it is when the month page reuses its own map. The caller sets
   * the click listener and the id.
   */
  public final DayListView createEventGrid(EventDataSource eventDataSource, Map<Calendar, List<Long>> events, Calendar base, int max) {
    Context ctx = getContext();

    DayListView listView = new DayListView(ctx);
    listView.setup(eventDataSource, events, base, 31, max);
    listView.setBackgroundColor(Color.DKGRAY);

    return listView;
  }

  /**
   * Reuses the header when one with this id is found. Otherwise it creates a horizontal layout and
   * inflates the header into it. Every button is tagged with the date and wired to onClick. Action
   * buttons are placed right after the add button. Each toggle shows the icon of the mode it
   * switches to. The header must be set up before updateTitle runs at its end.
   */
  public final void setupHeader(Calendar date, int mode) {
    Context ctx = getContext();

    headerLayout = (LinearLayout) findViewById(ViewIds.header);

    if (headerLayout == null) {
      headerLayout = new LinearLayout(ctx);
      headerLayout.setOrientation(LinearLayout.HORIZONTAL);
      this.addView(headerLayout,
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);

      LayoutInflater li = LayoutInflater.from(ctx);
      li.inflate(LayoutIds.calendarHeader, headerLayout, true);
    }

    ImageButton previousButton = (ImageButton) headerLayout.findViewById(ViewIds.previousButton);
    if (previousButton != null) {
      previousButton.setTag(date);
      previousButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) headerLayout.findViewById(ViewIds.nextButton);
    if (nextButton != null) {
      nextButton.setTag(date);
      nextButton.setOnClickListener(this);
    }

    ImageButton addButton = (ImageButton) headerLayout.findViewById(ViewIds.addButton);
    if (addButton != null) {
      LinearLayout headerLeft = (LinearLayout) headerLayout.findViewById(ViewIds.headerLeft);
      int currentPos = headerLeft.indexOfChild(addButton);
      addActionButtons(headerLeft, currentPos + 1, collection);
      addButton.setTag(date);
      addButton.setOnClickListener(this);

      // Bit 1 of editMask decides whether new records can be added from the header.
      if (Utils.hasBits(editMask, 1))
        addButton.setVisibility(View.VISIBLE);
      else
        addButton.setVisibility(View.GONE);
    }

    ImageButton viewButton = (ImageButton) headerLayout.findViewById(ViewIds.dayWeekButton);
    if (viewButton != null) {
      if (viewMode == 1)
        viewButton.setBackgroundResource(DrawableIds.weekIcon);
      else
        viewButton.setBackgroundResource(DrawableIds.dayIcon);

      viewButton.setTag(date);
      viewButton.setOnClickListener(this);
    }

    ImageButton viewButtonMonth = (ImageButton) headerLayout.findViewById(ViewIds.monthButton);
    if (viewButtonMonth != null) {
      if (viewMode == 0)
        viewButtonMonth.setBackgroundResource(DrawableIds.weekIcon);
      else
        viewButtonMonth.setBackgroundResource(DrawableIds.monthIcon);

      viewButtonMonth.setTag(date);
      viewButtonMonth.setOnClickListener(this);
    }

    // With a width of 600 or less, the narrow header is shown and the wide title is blanked, so
    // updateTitle writes only to the narrow title.
    narrowLayout = width <= 600;

    if (narrowLayout) {
      LinearLayout left = (LinearLayout) headerLayout.findViewById(ViewIds.narrowHeader);
      left.setVisibility(View.VISIBLE);

      TextView titleView = (TextView) headerLayout.findViewById(ViewIds.title);
      titleView.setText(null);
    } else {
      LinearLayout left = (LinearLayout) headerLayout.findViewById(ViewIds.narrowHeader);
      left.setVisibility(View.GONE);
    }

    updateTitle(date, mode);
  }

  /**
   * Returns the "contents" property of the field, or null when either argument is null.
   */
  public final String getContents(IXoneObject parentObject, String field) {
    if (parentObject == null)
      return null;

    if (field == null)
      return null;

    return parentObject.FieldPropertyValue(field, "contents");
  }

  /**
   * Runs the collection action named by the view's tag. Nothing runs if the tag is empty, there is
   * no collection or action list, or no action node is returned. It polls every 50 ms until the
   * app reports no running script, blocking the calling thread meanwhile. A popped object result
   * goes to the selection listener. Errors with number -8100 are dropped; any other error posts an
   * "Error" message with the exception text through the handler.
   */
  public final void runAction(View v) {
    String strActionName = (String) v.getTag();
    if (TextUtils.isEmpty(strActionName))
      return;

    if (collection == null)
      return;

    XmlNode XNActions = collection.getProperties().selectNode("coll-actions");
    if (XNActions == null)
      return;

    XmlNode XNAction = XNActions.createChildNode("action", "name", strActionName);
    if (XNAction == null)
      return;

    try {
      while (collection.getOwnerApp().IsScriptExecute())
        Thread.sleep(50);

      collection.ExecuteAction(strActionName);
      Object result = collection.getOwnerApp().PopValue();

      IXoneObject xObj = (IXoneObject) result;
      if (xObj != null && objectSelectedListener != null)
        objectSelectedListener.onObjectSelected(xObj);

    } catch (Exception ex) {
      if (collection != null &&
          collection.getOwnerApp().getError() != null &&
          collection.getOwnerApp().getError().getNumber() == -8100) {
        return;
      }

      MessageDispatcher.postMessage(handler,
          0,
          null, "Error",
          ex.getMessage(), false);
    }
  }

  public abstract interface CalendarHostListener {
  }

  /**
   * Receives the object popped from the app after an "ondateselected" or collection action runs.
   */
  public interface OnObjectSelectedListener {
    void onObjectSelected(IXoneObject xObj);
  }
}
