package calendar.adapter;

import calendar.model.CalendarEvent;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.calendarcontent.views.XoneContentCalendar;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import app.task3.TaskExecutors;

import app.util.ValueConverter;
import app.util.CalendarUtils;
import app.util.StringUtils;

import app.error.ColorUtils;

import app.grid.CellDropListener;

import app.core.ActivityHost2;
import app.core.XmlNode;

import calendar.holder.CellViewHolder;
import calendar.model.CalendarMode;
import calendar.model.CalendarSettings;
import calendar.view.CalendarCellView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Recycler-view adapter that binds calendar cells. */
public final class CalendarGridAdapter extends RecyclerView.Adapter {

    /**
     * Lookups need keys equal to the normalized cell dates built in bindCell, since Calendar
     * equality includes the exact time. A key must not be mutated after insertion.
     */
    public final Map<Calendar, List<CalendarEvent>> eventsByDate = new HashMap<>();
    /**
     * Held weakly so the adapter does not keep the calendar view alive.
     */
    public final WeakReference<XoneContentCalendar> calendarRef;
    public final Context context;

    public CalendarMode calendarMode;
    public CalendarSettings style;
    public IXoneCollection collection;
    public int rowCount;
    public float cellWidth;
    public float cellHeight;
    public float textPadding;
    public boolean useClickedDate;
    public final Boolean highlightWeekends;
    public Calendar startDate;
    public Calendar selectedDate;
    public int dayCount;
    public int gridPadding;

    public Map eventStyles;
    public XmlNode drawListener;
    public CellDropListener cellRenderer;

    /**
     * Creates the grid adapter for one calendar view.
     *
     * @param calendarView owning calendar view
     * @param context activity context
     * @param calendarMode initial calendar mode
     * @param style cached style
     * @param collection data collection
     * @param rowCount configured rows
     * @param cellWidth logical cell width
     * @param cellHeight logical cell height
     * @param textPadding logical text padding
     * @param useClickedDate when set, the stored selected date is highlighted instead of the clicked or current day
     * @param highlightWeekends whether weekend cells should be highlighted
     * @param startDate initial visible start date
     * @param selectedDate initial selected date
     * @param dayCount total visible days
     * @param gridPadding logical cell padding
     * @param eventStyles style map
     * @param drawListener optional draw listener; when set, "oncelldraw" runs for each cell
     * @param cellRenderer optional custom draw action
     */
    public CalendarGridAdapter(
            XoneContentCalendar calendarView,
            Context context,
            CalendarMode calendarMode,
            CalendarSettings style,
            IXoneCollection collection,
            int rowCount,
            float cellWidth,
            float cellHeight,
            float textPadding,
            boolean useClickedDate,
            Boolean highlightWeekends,
            Calendar startDate,
            Calendar selectedDate,
            int dayCount,
            int gridPadding,
            Map eventStyles,
            XmlNode drawListener,
            CellDropListener cellRenderer) {
        this.calendarRef = new WeakReference<>(calendarView);
        this.context = context;
        this.calendarMode = calendarMode;
        this.style = style;
        this.collection = collection;
        this.rowCount = rowCount;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.textPadding = textPadding;
        this.useClickedDate = useClickedDate;
        this.highlightWeekends = highlightWeekends;
        this.startDate = startDate;
        this.selectedDate = selectedDate;
        this.dayCount = dayCount;
        this.gridPadding = gridPadding;
        this.eventStyles = eventStyles;
        this.drawListener = drawListener;
        this.cellRenderer = cellRenderer;
        // Normalized so the exact compareTo in bindCell can match normalized cell dates.
        // setSelectedDate stores its argument as given, so callers must pass a normalized date.
        CalendarUtils.clearTimeOfDay(selectedDate);
    }

    /**
     * Checks whether two calendars represent the same day.
     *
     * @param source source date
     * @param target target date
     * @return <code>true</code> when both dates match
     */
    public static boolean isSameDay(Calendar source, Calendar target) {
        // Compares year, month and day in each calendar's own zone, ignoring time of day.
        if (source.get(Calendar.DAY_OF_MONTH) != target.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }

        if (source.get(Calendar.MONTH) != target.get(Calendar.MONTH)) {
            return false;
        }

        return source.get(Calendar.YEAR) == target.get(Calendar.YEAR);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCell((CellViewHolder) holder, position);
    }

    /**
     * Adds one event, directly on the main thread or through TaskExecutors otherwise.
     *
     * @param event event to add
     */
    public void addItem(final CalendarEvent event) {
        // Off the main thread the add is deferred, so the event may not be present when this
        // returns.
        if (Utils.isMainThread()) {
            addItemNow(event);
        } else {
            TaskExecutors.submitRunnable(() -> addItemDirect(event));
        }
    }

    /**
     * Adds one event directly to the in-memory adapter model.
     *
     * @param event event to add
     */
    public void addItemNow(CalendarEvent event) {
        Calendar date = event.getDate();

        List<CalendarEvent> eventsList = this.eventsByDate.get(date);
        if (eventsList == null) {
            // A new list is created only for the first event on a date; later events append to it.
            eventsList = new ArrayList<>();
        }

        eventsList.add(event);
        this.eventsByDate.put(date, eventsList);
        // Each added event repaints every cell.
        notifyDataSetChanged();
    }

    /**
     * Clears all local events and requests a repaint.
     */
    public void clearItemsNow() {
        this.eventsByDate.clear();
        notifyDataSetChanged();
    }

    /**
     * Resolves one cell background color from overrides and fallback style.
     *
     * @param style cached calendar style
     * @param isSelected whether the cell is selected
     * @return background color value
     */
    public final String resolveBackground(CalendarSettings style, boolean isSelected) {
        // A non-empty collection variable overrides the style for every cell; the selected state
        // only matters on fallback.
        String background = StringUtils.stringOr(this.collection.getVariables("cell-bgcolor"), "");
        if (!TextUtils.isEmpty(background)) {
            return background;
        }

        return isSelected ? style.selectedCellBackground : style.cellBackgroundColor;
    }

    /**
     * Resolves one cell border width from overrides and fallback style.
     *
     * @param style cached calendar style
     * @param isSelected whether the cell is selected
     * @return border width value
     */
    public final int resolveBorderWidth(CalendarSettings style, boolean isSelected) {
        // Only a positive override wins; zero, negative or unparsable (-1) values fall back to the
        // style widths.
        int borderWidth = ValueConverter.toIntOr(this.collection.getVariables("cell-border-width"), -1);
        if (borderWidth > 0) {
            return borderWidth;
        }

        return isSelected ? style.selectedCellBorderWidth : style.cellBorderWidth;
    }

    /**
     * Resolves one cell text color from overrides and fallback style.
     *
     * @param style cached calendar style
     * @param isSelected whether the cell is selected
     * @return text color value
     */
    public final String resolveTextColor(CalendarSettings style, boolean isSelected) {
        String textColor = StringUtils.stringOr(this.collection.getVariables("cell-forecolor"), "");
        if (!TextUtils.isEmpty(textColor)) {
            return textColor;
        }

        return isSelected ? style.selectedCellTextColor : style.cellTextColor;
    }

    /**
     * Resolves the currently clicked calendar date from the owning control.
     *
     * @return clicked date or <code>null</code>
     */
    public final Calendar getClickedCalendar() {
        XoneContentCalendar calendar = getCalendar();
        if (calendar == null) {
            return null;
        }

        // Null when the view is gone or its host is closing; bindCell then falls back to today.
        return calendar.getClickedCalendar();
    }

    /**
     * Resolves the owning calendar if still valid.
     *
     * @return active calendar or <code>null</code>
     */
    public final XoneContentCalendar getCalendar() {
        XoneContentCalendar calendar = this.calendarRef.get();
        if (calendar == null) {
            return null;
        }

        Context context = calendar.getContext();
        // A closing host is treated like a collected view, so no calls reach a finishing activity.
        if (context instanceof ActivityHost2 && ((ActivityHost2) context).isClosing()) {
            return null;
        }

        return calendar;
    }

    /**
     * Returns the adapter context.
     *
     * @return adapter context
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Returns the configured row count.
     *
     * @return configured row count
     */
    public int getRowCount() {
        return this.rowCount;
    }

    /**
     * Returns the bound collection.
     *
     * @return collection instance or <code>null</code>
     */
    public IXoneCollection getCollection() {
        return this.collection;
    }

    /**
     * Returns the visible range start date.
     *
     * @return visible range start date
     */
    public Calendar getStartDate() {
        return this.startDate;
    }

    /**
     * Returns the event text for one row index on the requested date.
     *
     * @param date target date
     * @param row event row
     * @return event text or <code>null</code>
     */
    public String getItemText(Calendar date, int row) {
        // Missing dates and out-of-range rows, including negative ones, give null.
        List<CalendarEvent> eventsList = this.eventsByDate.get(date);
        if (eventsList != null && row >= 0 && eventsList.size() > row) {
            CalendarEvent event = eventsList.get(row);
            if (event == null) {
                return null;
            }

            return event.getHint();
        }
        return null;
    }

    /**
     * Returns the stored selected date.
     *
     * @return selected date
     */
    public Calendar getSelectedDate() {
        return this.selectedDate;
    }

    /**
     * Returns the current day according to the owning calendar.
     *
     * @return today date
     */
    public final Calendar getToday() {
        XoneContentCalendar calendar = getCalendar();
        if (calendar == null) {
            // The device's current time; isSameDay ignores the time part, so it need not be
            // normalized.
            return Calendar.getInstance();
        }

        return calendar.getTodayCalendar();
    }

    /**
     * Returns the visible day count.
     *
     * @return visible day count
     */
    public int getDayCount() {
        return this.dayCount;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemCount() {
        return this.dayCount;
    }

    /**
     * Logs recoverable adapter errors against the host when available.
     *
     * @param error failure to report
     */
    public void handleError(Exception error) {
        if (this.context instanceof ActivityHost2) {
            ((ActivityHost2) this.context).logError(error);
        } else {
            error.printStackTrace();
        }
    }

    /**
     * Removes every local event and refreshes the view.
     */
    public void clear() {
        if (Utils.isMainThread()) {
            clearItemsNow();
        } else {
            // Off the main thread the clear is deferred, not done before return.
            TaskExecutors.submitRunnable(this::clearItemsNow);
        }
    }

    /**
     * Adds the event; used as the deferred task of {@link #addItem(CalendarEvent)}.
     *
     * @param event event to add
     */
    public final void addItemDirect(CalendarEvent event) {
        addItemNow(event);
    }

    /**
     * Binds one grid cell view.
     *
     * @param holder target holder
     * @param position adapter position
     */
    public void bindCell(CellViewHolder holder, int position) {
        CalendarCellView cellView = holder.getCellView();
        try {
            // Guards positions past dayCount, e.g. when a bind arrives after dayCount has shrunk.
            if (position >= this.dayCount) {
                return;
            }

            // Example: 42 days gives 6; 10 days gives 1; fewer than 7 days gives 0, which is
            // raised to 1.
            int weekCount = this.dayCount / 7;
            int columnCount = weekCount <= 0 ? 1 : weekCount;

            Calendar cellDate = (Calendar) this.startDate.clone();
            // Adding DAY_OF_YEAR rolls over into the next year as needed.
            cellDate.add(Calendar.DAY_OF_YEAR, position);
            // Normalized so both the event lookup and the selected-date compareTo match by key.
            CalendarUtils.clearTimeOfDay(cellDate);

            if (this.drawListener != null) {
                Object[] calendarObj = {cellDate};

                // Runs before the resolve calls so that values it leaves in "cell-bgcolor",
                // "cell-forecolor" or "cell-border-width" apply to this cell.
                this.collection.ExecuteCollAction("oncelldraw", "", calendarObj);
            }

            // Falls back to black when the grid color is missing or unparsable.
            int gridColor = ColorUtils.parseColorOr(this.style.gridColor, Color.BLACK);
            int cornerRadius = (int) this.style.cornerRadius;

            boolean isActiveDay;
            // Without useClickedDate, the clicked date is highlighted, or today if nothing is
            // clicked. With it, only the stored selected date counts.
            if (!this.useClickedDate) {
                Calendar clickedDate = getClickedCalendar();
                if (clickedDate == null) {
                    isActiveDay = isSameDay(getToday(), cellDate);
                } else {
                    isActiveDay = isSameDay(clickedDate, cellDate);
                }
            } else {
                // compareTo is an exact instant comparison, so both sides must be normalized the
                // same way.
                isActiveDay = selectedDate.compareTo(cellDate) == 0;
            }

            String background = resolveBackground(this.style, isActiveDay);
            String textColor = resolveTextColor(this.style, isActiveDay);
            int borderWidth = resolveBorderWidth(this.style, isActiveDay);

            // Null when the date has no events.
            List<CalendarEvent> eventsList = this.eventsByDate.get(cellDate);

            cellView.bind(
                    style,
                    eventsList,
                    cellDate,
                    isActiveDay,
                    this.calendarMode,
                    this.rowCount,
                    cellWidth,
                    cellHeight,
                    textPadding,
                    textColor,
                    background,
                    gridColor,
                    borderWidth,
                    cornerRadius,
                    columnCount,
                    gridPadding,
                    position == 0,
                    highlightWeekends,
                    eventStyles,
                    cellRenderer
            );
        } catch (Exception bindError) {
            // Logged and swallowed, so one failing cell does not stop the others from binding.
            handleError(bindError);
        }
    }

    /** {@inheritDoc} */
    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CellViewHolder(new CalendarCellView(this.context));
    }

    /**
     * Replaces the bind data used by the adapter.
     *
     * @param calendarMode new calendar mode
     * @param style new cached style
     * @param collection new collection
     * @param rowCount new row count
     * @param cellWidth logical cell width
     * @param cellHeight logical cell height
     * @param textPadding logical text padding
     * @param useClickedDate when set, the stored selected date is highlighted instead of the clicked or current day
     * @param startDate new range start date
     * @param dayCount total visible days
     * @param gridPadding logical cell padding
     * @param eventStyles style map
     * @param drawListener optional draw listener
     * @param cellRenderer optional custom draw action
     */
    public void updateConfig(
            CalendarMode calendarMode,
            CalendarSettings style,
            IXoneCollection collection,
            int rowCount,
            float cellWidth,
            float cellHeight,
            float textPadding,
            boolean useClickedDate,
            Calendar startDate,
            int dayCount,
            int gridPadding,
            Map eventStyles,
            XmlNode drawListener,
            CellDropListener cellRenderer) {
        // Neither events, selected date nor weekend highlighting are touched, and no refresh is
        // requested; callers must notify the adapter themselves.
        this.calendarMode = calendarMode;
        this.style = style;
        this.collection = collection;
        this.rowCount = rowCount;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.textPadding = textPadding;
        this.useClickedDate = useClickedDate;
        this.startDate = startDate;
        this.dayCount = dayCount;
        this.gridPadding = gridPadding;
        this.eventStyles = eventStyles;
        this.drawListener = drawListener;
        this.cellRenderer = cellRenderer;
    }

    /**
     * Updates the selected date used for highlighting.
     *
     * @param selectedDate new selected date
     */
    public void setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
    }

}
