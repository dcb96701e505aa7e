/*
 * Draws one day cell of a calendar grid in day, week or month mode and turns taps and drops on it
 * into listener callbacks. bind must run first: it loads the settings, events and mode-specific
 * sizes, then installs the background and the listeners. onDraw then paints the hour grid or day
 * label, optional hour labels and the events. Each drawEvents pass rebuilds eventsByColumn and
 * drawnBounds, shifting each event rectangle right past those it overlaps. onTouchEvent hit-tests
 * drawnBounds to set selectedEvent and selectedHour before the click reaches the listener, and
 * drops are turned into hours from the view height and the start and end hours.
 */
package calendar.view;

import calendar.model.CalendarEvent;
import calendar.model.CalendarMode;
import calendar.model.CalendarSettings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelvera.android.utils.Utils;

import app.core.ErrorReporter;
import app.error.ColorUtils;
import app.grid.CellDropListener;
import app.util.CalendarUtils;
import app.util.ValueConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CalendarCellView extends View implements View.OnClickListener {

    /**
     * Static, so every instance reuses this one Rect as scratch space when measuring the day
     * label.
     */
    public static final Rect sharedBounds = new Rect();
    /**
     * Rectangles already placed in each column during the current drawEvents pass, keyed by the
     * event's column; placeRect checks new events against them when fullWidth is false.
     */
    public final Map<Integer, List<Rect>> eventsByColumn = new HashMap<>();
    public final float[] cellCornerRadii = new float[]{4, 4, 4, 4, 4, 4, 4, 4};
    public final float[] eventCornerRadii = new float[]{1, 1, 1, 1, 1, 1, 1, 1};

    public final Paint labelPaint = new Paint();
    /**
     * Every event rectangle in the order it was drawn; findEventAt returns indexes into this list,
     * which line up with the events list because each drawEvent call adds exactly one entry.
     */
    public final List<Rect> drawnBounds = new ArrayList<>();
    public final Paint gridPaint = new Paint();
    public final Rect gridTextBounds = new Rect();

    public List<CalendarEvent> events;
    public Calendar date;
    public CalendarSettings settings;
    public CalendarMode viewMode;
    public int cellHeight;
    public float strokeWidth;
    public float textSize;
    public int startHour;
    public int endHour;
    public int leftPadding;
    /**
     * Index into drawnBounds of the event under the last ACTION_DOWN, or -1 when none was hit or
     * after bind.
     */
    public int selectedEvent;
    public int selectedHour;
    /**
     * Multiplier on pixels per minute in drawEvent; bind always resets it to 1.
     */
    public int scale;
    public int textColor;
    public boolean showHourGrid;
    public CellDropListener cellListener;
    /**
     * Number of visible hours, used as the divisor of the time axis; it stays 24 in month mode.
     */
    public int hoursPerDay;
    /**
     * When true, events are laid out against every drawn event and share the cell width by total
     * event count, rather than only against their own column.
     */
    public boolean fullWidth;
    public int minWidth;
    public Rect eventBounds = new Rect();
    public String label;
    public String headerTitle;

    public CalendarCellView(Context context) {
        super(context);
    }

    /**
     * Draws the day-of-month label at the position named by settings.cellAlign, which is one of
     * five single words or a pair such as "top|left" in either order; any other value throws, and
     * onDraw catches and reports it. Right alignment puts the text at 95% of the free width, so a
     * 100 px cell and 20 px text give x = 76.
     */
    public final void drawCellLabel(Canvas canvas) {

        labelPaint.setColor(textColor);
        labelPaint.setTextSize(Utils.dpToPxCtx(getContext(), settings.cellTextSize));

        labelPaint.getTextBounds(label, 0, label.length(), sharedBounds);
        int text_width = sharedBounds.width();
        int textHeight = sharedBounds.height();
        float x = 0;
        float y = 0;

        final String newAlign = settings.cellAlign;

        // Split up front so that the default branch can accept a combined value in either order,
        // such as "right|bottom".
        String[] parts = newAlign.split("\\|");

        switch (newAlign) {
            case "top":
                x = (this.getWidth() - text_width) / 2f;
                y = textHeight;
                break;
            case "bottom":
                x = (this.getWidth() - text_width) / 2f;
                y = this.getHeight() - textHeight * 0.25f;
                break;
            case "center":
                x = (this.getWidth() - text_width) / 2f;
                // Baseline at half the free space below the text's height, which centres the glyph
                // box vertically.
                y = this.getHeight() - (this.getHeight() - textHeight) / 2f;
                break;
            case "left":
                y = this.getHeight() - (this.getHeight() - textHeight) / 2f;
                break;
            case "right":
                x = (this.getWidth() - text_width) * 0.95f;
                y = this.getHeight() - (this.getHeight() - textHeight) / 2f;
                break;
            default:
                if (parts.length == 2) {
                    List<String> asList = Arrays.asList(parts);

                    if (asList.contains("top")) {
                        if (asList.contains("left")) {
                            x = 0;
                        } else if (asList.contains("right")) {
                            x = (this.getWidth() - text_width) * 0.95f;
                        } else {
                            throw new IllegalArgumentException("Unknown cell align value: " + newAlign);
                        }
                        y = textHeight;
                    } else if (asList.contains("bottom")) {
                        if (asList.contains("left")) {
                            x = 0;
                        } else if (asList.contains("right")) {
                            x = (this.getWidth() - text_width) * 0.95f;
                        } else {
                            throw new IllegalArgumentException("Unknown cell align value: " + newAlign);
                        }
                        y = this.getHeight() - textHeight * 0.25f;
                    } else {
                        throw new IllegalArgumentException("Unknown cell align value: " + newAlign);
                    }
                } else {
                    throw new IllegalArgumentException("Unknown cell align value: " + newAlign);
                }
                break;
        }

        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(1);
        canvas.drawText(label, x, y, labelPaint);

    }

    /**
     * Writes hour numbers down the left edge, one per cellPx row, starting at startHour. The "MM"
     * bounds give a text height used to centre each number in its row: with cellPx 60 and a 10 px
     * height the offset is 25, so the label for row 2 has its top at 120 + 25 plus the stroke
     * width.
     */
    public final void drawHourLabels(Canvas canvas, int cellPx) {
        int hour;

        // Row count comes from the current height, so a partial row at the bottom gets no label.
        int currentHour = getHeight() / cellPx;
        Paint textPaint = new Paint();
        Rect bounds = new Rect();
        textPaint.setColor(textColor);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize((int) Utils.dpToPxCtx(getContext(), 10));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds("MM", 0, 2, bounds);

        Paint textBackgroundPaint = new Paint();
        int gray = ColorUtils.withSaturation(new int[]{Color.DKGRAY}, 0.3f)[0];
        textBackgroundPaint.setColor(gray);
        textBackgroundPaint.setAntiAlias(true);
        textBackgroundPaint.setStrokeWidth(1);
        textBackgroundPaint.setStyle(Paint.Style.FILL);

        Rect hourLabelBounds = new Rect(bounds);
        int verticalCenterOffset = (cellPx - bounds.height()) / 2;
        for (hour = 0; hour < currentHour; hour++) {
            hourLabelBounds.set(0, (int) (cellPx * hour + strokeWidth),
                    bounds.right + bounds.left, (int) (cellPx * (hour + 1) - strokeWidth));
            var hourLabel = String.valueOf(hour + startHour);
            canvas.drawText(hourLabel,
                    4 + Math.abs(bounds.left),
                    hourLabelBounds.top + (Math.abs(bounds.top) + verticalCenterOffset),
                    textPaint);
        }
    }

    /**
     * Draws every event in list order; totalInColumn sets how many equal slices the width is split
     * into. Nothing is drawn and the previous layout lists are kept when events is null or empty.
     */
    public final void drawEvents(Canvas canvas) {
        if ((events == null) || (events.isEmpty()))
            return;

        // Cleared each pass so that placement and hit-testing reflect only this draw.
        eventsByColumn.clear();
        drawnBounds.clear();
        int eventCount = events.size();

        for (int i = 0; i < eventCount; i++) {
            CalendarEvent event = events.get(i);
            // headerTitle is filled from the first event's color string only while it is empty;
            // later events do not change it.
            if (TextUtils.isEmpty(headerTitle))
                headerTitle = event.getColor();
            int column = event.getColumn();
            int totalInColumn = fullWidth ? eventCount : countEventsInColumn(column);
            drawEvent(canvas, event, totalInColumn);

        }
    }

    /**
     * Draws one horizontal line at the top of each full cellPx row across the full width; a cellPx
     * of zero throws ArithmeticException, which onDraw catches.
     */
    public final void drawHourGrid(Canvas canvas, int cellPx) {
        int currentHour;
        int width = getWidth();
        int currentHeight = getHeight() / cellPx;

        gridPaint.setColor(textColor);
        gridPaint.setStrokeWidth(strokeWidth);
        gridPaint.setTextSize(settings.cellTextSize);
        gridPaint.setTextAlign(Paint.Align.LEFT);
        gridPaint.setAntiAlias(true);

        gridPaint.getTextBounds("MM", 0, 2, gridTextBounds);
        for (currentHour = 0; currentHour < currentHeight; currentHour++) {
            int currentY = cellPx * currentHour;
            canvas.drawLine(0, currentY, width, currentY, gridPaint);
        }
    }

    /**
     * Places and paints one event as a gradient rectangle, then its text. Vertical position maps
     * minutes to pixels: with height 1200 and 10 hours, there are 2 px per minute, so an event at
     * 9:30 with startHour 8 begins 90 minutes in at y 180, and 45 minutes ends it at 270. All-day
     * events fill the whole height. Only the bottom is clamped to the view.
     */
    public final void drawEvent(Canvas canvas, CalendarEvent event, int totalInColumn) {
        int bgColor = event.getBorderColor();
        String bgColorStr = event.getColor();
        // Width is an equal share of the padded width, but never narrower than minWidth.
        int eventWidth = Math.max(
                (getWidth() - (leftPadding * 2)) / totalInColumn,
                minWidth);

        int canvasHeight = getHeight();
        int eventTop = 0;
        int eventBottom = canvasHeight;
        int start = startHour * 60;
        int scalePerHour = 60;
        int totalMinutes = scalePerHour * hoursPerDay;
        float pixelsPerMinute = (float) canvasHeight / (float) totalMinutes * scale;

        if (!event.isAllDay()) {
            int startOffset = event.getStartMinutes() - start;
            eventTop = (int) (startOffset * pixelsPerMinute);
            int durationMin = event.getDurationMinutes();
            eventBottom = (int) (eventTop + durationMin * pixelsPerMinute);
            if (eventBottom > canvasHeight)
                eventBottom = canvasHeight;
        }

        // An empty color string falls back to the pale default pair.
        int[] eventColors = ColorUtils.parseColorPair(TextUtils.isEmpty(bgColorStr) ? "#F2F5A9" : bgColorStr);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, eventColors);
        drawable.setCornerRadii(eventCornerRadii);
        drawable.setCornerRadius(1);
        drawable.setShape(GradientDrawable.RECTANGLE);

        // Border stroke only in day and week modes, and only for a nonzero border color.
        if (isDayOrWeekMode() && (bgColor != 0))
            drawable.setStroke(2, bgColor);

        int columnIndex = event.getColumn();

        // A new Rect each call matters: the lists keep references, and placeRect moves this object
        // in place.
        eventBounds = new Rect();
        eventBounds.top = eventTop;
        eventBounds.bottom = eventBottom;
        eventBounds.right = eventWidth + leftPadding;
        eventBounds.left = leftPadding;

        List<Rect> sameColumn = getColumnEvents(columnIndex);

        if (fullWidth) {
            if (!drawnBounds.isEmpty())
                eventBounds = placeRect(drawnBounds, eventBounds, 0);
        } else {
            if (!sameColumn.isEmpty())
                eventBounds = placeRect(sameColumn, eventBounds, 0);
        }

        // In week mode, an event flagged with a left inset that landed at the far left is pushed
        // 13 dp right; only the left edge moves, so the rectangle narrows.
        if (event.hasLeftInset() && isWeekMode())
            if (eventBounds.left == 0) {
                eventBounds.left = dpToPx(13);
            }

        sameColumn.add(eventBounds);
        drawnBounds.add(eventBounds);

        drawable.setBounds(eventBounds);
        drawable.draw(canvas);

        // Titles are skipped for rectangles 40 px wide or narrower.
        if (event.isTextVisible() && (eventBounds.width() > 40))
            drawEventTitle(canvas, event, eventBounds);

    }

    /**
     * Draws the bold title and then the subtitle below it, both wrapped to the event width less 6
     * dp, offset 4 dp from the corner and clipped to the event rectangle. save and restore undo
     * the clip and translations so that later events draw in normal coordinates.
     */
    public final void drawEventTitle(Canvas canvas, CalendarEvent event, Rect eventRect) {
        TextPaint eventPaint = new TextPaint();
        eventPaint.setColor(textColor);
        Typeface typeFace = event.getTypeface();

        if (typeFace != null)
            eventPaint.setTypeface(typeFace);

        eventPaint.setStrokeWidth(2);
        eventPaint.setTextSize(textSize);
        eventPaint.setFakeBoldText(true);
        eventPaint.setTextAlign(Paint.Align.LEFT);
        eventPaint.setAntiAlias(true);

        canvas.save();
        StaticLayout layout = new StaticLayout(
                event.getTitle(),
                eventPaint,
                eventRect.width() - ((int) Utils.dpToPxCtx(getContext(), 6)),
                Layout.Alignment.ALIGN_NORMAL,
                1.1f,
                0,
                false);

        int layoutHeight = layout.getHeight();

        canvas.clipRect(eventRect);

        int paddingPx = (int) Utils.dpToPxCtx(getContext(), 4f);
        canvas.translate(eventRect.left + paddingPx, eventRect.top + paddingPx);
        layout.draw(canvas);
        // This setTextSize takes pixels, so the subtitle size does not scale with density, unlike
        // the title's textSize.
        eventPaint.setTextSize(14);
        eventPaint.setFakeBoldText(false);

        StaticLayout layout2 = new StaticLayout(
                event.getSubtitle(),
                eventPaint,
                eventRect.width() - ((int) Utils.dpToPxCtx(getContext(), 6)),
                Layout.Alignment.ALIGN_NORMAL,
                1.1f,
                0,
                false);

        // Moves down by the title's full wrapped height so the subtitle starts just below it.
        canvas.translate(0, layoutHeight);
        layout2.draw(canvas);

        canvas.restore();
    }

    public Calendar getDate() {
        return this.date;
    }

    /**
     * Month cells cover the whole day, so 24 is returned regardless of endHour; onDrag relies on
     * this.
     */
    public int getEndHour() {
        if (isMonthMode())
            return 24;
        else
            return this.endHour;
    }

    public int getSelectedEvent() {
        return this.selectedEvent;
    }

    public int getSelectedHour() {
        return this.selectedHour;
    }

    public int getStartHour() {
        if (isMonthMode())
            return 0;
        else
            return this.startHour;
    }

    /**
     * Builds the cell background. When todayInMonth holds outside day mode, the border comes from
     * settings.currentCellBorder, with blue as fallback, and the fill is a diagonal gradient of
     * the color, a desaturated copy and the color again, unless currentCellBackground overrides
     * it. Otherwise the fill is a vertical gradient, desaturated when date lies outside month.
     */
    public final Drawable createCellBackground(boolean todayInMonth, Calendar date,
                                          int month, int strokeColor,
                                          String colorStr1, int backgroundColor,
                                          int strokeWidth) {
        int[] cellColors;
        final GradientDrawable.Orientation gradientOrientation;

        if (todayInMonth && isNotDayMode()) {
            final String currentCellBorder = settings.currentCellBorder;
            // Overwrites the strokeColor argument, so the caller's border color is ignored for
            // this highlighted cell.
            strokeColor = ColorUtils.parseColorFallback(currentCellBorder, "#0000FF");
            int[] basePair = ColorUtils.parseColorPair(colorStr1);
            int[] withShade = ColorUtils.concatColors(basePair, ColorUtils.withSaturation(ColorUtils.parseColorPair(colorStr1), 0.3f));
            cellColors = ColorUtils.concatColors(withShade, basePair);
            if (!TextUtils.isEmpty(settings.currentCellBackground))
                cellColors = ColorUtils.parseColorPair(settings.currentCellBackground);
            gradientOrientation = GradientDrawable.Orientation.TL_BR;
        } else {
            if (todayInMonth) {
                cellColors = ColorUtils.withSaturation(ColorUtils.parseColorPair(colorStr1), 0.7f);
            } else {
                if (month == date.get(Calendar.MONTH))
                    cellColors = ColorUtils.parseColorPair(colorStr1);
                else
                    cellColors = ColorUtils.withSaturation(ColorUtils.parseColorPair(colorStr1), 0.3f);
            }
            gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
        }

        GradientDrawable drawable = new GradientDrawable(gradientOrientation, cellColors);
        drawable.setCornerRadii(cellCornerRadii);
        drawable.setCornerRadius(4);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(strokeWidth, strokeColor);

        // In month mode a solid backgroundColor replaces the gradient for days of other months.
        if ((date.get(Calendar.MONTH) != month) && isMonthMode()) {
            drawable.setColor(backgroundColor);
        }
        return drawable;
    }

    /**
     * Returns the live list for the column, creating and storing an empty one on first use, so
     * rectangles added by the caller are stored in eventsByColumn.
     */
    public final List<Rect> getColumnEvents(int columnIndex) {
        List<Rect> sameColumn = eventsByColumn.get(columnIndex);

        if (sameColumn == null) {
            sameColumn = new ArrayList<>();
            eventsByColumn.put(columnIndex, sameColumn);
        }

        return sameColumn;
    }

    /**
     * Linear hit test in draw order; the first rectangle containing the point wins, and -1 means
     * none did.
     */
    public final int findEventAt(float x, float y) {
        if (drawnBounds == null)
            return -1;

        for (int i = 0; i < drawnBounds.size(); i++)
            if (drawnBounds.get(i).contains(((int) x), ((int) y)))
                return i;

        return -1;
    }

    public final int countEventsInColumn(int columnIndex) {
        int total = 0;

        for (CalendarEvent event : events)
            if (event.getColumn() == columnIndex)
                total++;

        return total;
    }

    /**
     * Row index from the top of the view, not an hour of day; startHour is not added.
     */
    public final int yToHour(float y) {
        return (int) (y / cellHeight);
    }

    public final int dpToPx(float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
        return (int) px;
    }

    /**
     * Forwards the click to the listener, which can read selectedEvent and selectedHour set by the
     * preceding touch.
     */
    @Override
    public void onClick(View v) {
        if (cellListener == null)
            return;

        cellListener.onCellItemClick(this);

    }

    /**
     * Grid first, events last, so events paint over lines and labels. Any exception from drawing,
     * such as a bad alignment value, is reported and not thrown, so one bad cell does not crash
     * the view.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {

            if (isDayOrWeekMode()) {
                drawHourGrid(canvas, cellHeight);
            }

            if (isMonthMode()) {
                drawCellLabel(canvas);
                drawEvents(canvas);
            } else {
                if (showHourGrid)
                    drawHourLabels(canvas, cellHeight);
                drawEvents(canvas);
            }


        } catch (Exception ex) {
            reportError(ex);
        }
    }

    /**
     * Records the hit event and row on press only, then defers to View so that normal click
     * handling still calls onClick.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                selectedEvent = findEventAt(x, y);
                selectedHour = yToHour(y);
            }

        } catch (Exception ex) {
            reportError(ex);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moves newRect right until it clears the rectangles from index i onward; a non-overlapping
     * entry just recurses with the next index. The slot depends on the index of the overlapped
     * entry: with width 50 and rectangles at 0–50 and 50–100 at the same time, a new one at 0–50
     * hits entry 0 and moves to 50–100, then hits entry 1 and moves to 100–150. Entries already
     * passed are not checked again after a move.
     */
    public final Rect placeRect(List<Rect> column, Rect newRect, int i) {

        int width;

        if ((column == null) || column.isEmpty())
            return newRect;

        width = newRect.right - newRect.left;
        int length = column.size();

        // Moves the rect one width further right for each rect it overlaps
        while (i < length) {
            var current = column.get(i);
            if (!Rect.intersects(current, newRect)) {
                i++;
                return placeRect(column, newRect, i);
            }
            newRect.left = leftPadding + width * (i + 1);
            newRect.right = leftPadding + width * (i + 2);
            i++;
        }

        return newRect;
    }

    /**
     * Sends the error to the hosting context when it implements ErrorReporter, and otherwise
     * prints the stack trace.
     */
    public final void reportError(Throwable ex) {
        var ctx = getContext();

        if (ctx instanceof ErrorReporter)
            ((ErrorReporter) ctx).logError(ex);
        else
            ex.printStackTrace();
    }

    public final boolean isNotDayMode() {
        return viewMode != CalendarMode.Day;
    }

    public final boolean isDayOrWeekMode() {
        return viewMode == CalendarMode.Day ||
                viewMode == CalendarMode.Week;
    }

    public final boolean isMonthMode() {
        return viewMode == CalendarMode.Month;
    }

    public final boolean isWeekMode() {
        return viewMode == CalendarMode.Week;
    }

    /**
     * On a drop, converts the drop's y into two hour values and hands them to the listener with
     * the target date and the drag's local state. With height 1200, start 8 and end 20, each hour
     * is 100 px, so y 350 gives hour 3 and passes 11. Other drag actions return true, so the view
     * keeps receiving the drag.
     */
    public boolean onDrag(View owner, DragEvent dev) {
        if ((dev.getAction() == DragEvent.ACTION_DROP) && (owner instanceof CalendarCellView)) {

            CalendarCellView destination = (CalendarCellView) owner;
            Calendar newDate = destination.getDate();
            Object state = dev.getLocalState();
            float y = dev.getY();
            int startHour = destination.getStartHour();
            int endHour = destination.getEndHour();
            // An end hour of zero or less counts as midnight, 24.
            int end_hour = endHour <= 0 ? 24 : endHour;
            int hoursPerDay = end_hour - startHour;
            int height = owner.getHeight();
            // height / hoursPerDay is integer division, so pixels per hour are rounded down before
            // y is divided.
            int hour = (int) (y / (height / hoursPerDay));

            // This second value ignores the start and end hours and maps y onto a full 1440-minute
            // day: y 350 in a 1200 px cell is 420 minutes, hour 7.
            int min = (int) (y / (height / 1440.0));
            int newHour = min / 60;

            return cellListener.onViewDroppedInCell(
                    destination,
                    newDate,
                    startHour + hour,
                    newHour,
                    state);

        }

        return true;
    }

    /**
     * Loads all the state needed for one day before drawing; it must run before onDraw, since
     * settings, events and date are read there. Day and week read cell height and hour range from
     * descriptionMap under mode-prefixed keys. Month keeps the 0–24 defaults and sizes the cell
     * from the grid height.
     */
    public void bind(CalendarSettings settings,
                     List<CalendarEvent> calendarEvents,
                     Calendar calendarDate,
                     boolean isToday,
                     CalendarMode viewMode,
                     int month,
                     float dayTextSize,
                     float weekTextSize,
                     float monthTextSize,
                     String textColor,
                     String bgColor,
                     int currentCellBorderColor,
                     int strokeWidth,
                     int noMonthBgrColor,
                     int totalRows,
                     int grid_height,
                     boolean show_hour_grid,
                     Boolean fullInMonth,
                     Map<String, ?> descriptionMap,
                     CellDropListener listener) {

        this.settings = settings;
        this.scale = 1;
        this.events = calendarEvents;
        this.date = calendarDate;
        this.strokeWidth = strokeWidth;
        this.showHourGrid = show_hour_grid;
        this.viewMode = viewMode;
        setTag(calendarDate);
        // Applied to the same Calendar object stored in date and set as the tag.
        CalendarUtils.clearTimeOfDay(date);

        // Defaults for month mode, which sets no hour range; endHour 0 is read as 24 by onDrag
        // through getEndHour.
        this.selectedEvent = -1;
        this.hoursPerDay = 24;
        this.startHour = 0;
        this.endHour = 0;

        switch (this.viewMode) {
            case Day:
                this.cellHeight = ValueConverter.toInt(descriptionMap.get("day-cell-height"));
                this.startHour = ValueConverter.toInt(descriptionMap.get("day-start-hour"));
                this.endHour = ValueConverter.toInt(descriptionMap.get("day-end-hour"));
                this.textSize = dayTextSize;
                this.hoursPerDay = ValueConverter.toInt(endHour - startHour);
                // Minimum height fits every visible hour at full cell height, for example 10 hours
                // of 60 px need 600 px.
                this.setMinimumHeight(cellHeight * hoursPerDay);
                this.leftPadding = (int) Utils.dpToPxCtx(getContext(), 20);
                this.minWidth = (int) Utils.dpToPxCtx(getContext(), 4);
                this.fullWidth = fullInMonth != null && fullInMonth;
                break;

            case Week:
                this.cellHeight = ValueConverter.toInt(descriptionMap.get("week-cell-height"));
                this.startHour = ValueConverter.toInt(descriptionMap.get("week-start-hour"));
                this.endHour = ValueConverter.toInt(descriptionMap.get("week-end-hour"));
                this.textSize = weekTextSize;
                this.hoursPerDay = ValueConverter.toInt(endHour - startHour);
                this.setMinimumHeight(cellHeight * hoursPerDay);
                this.leftPadding = 0;
                this.minWidth = (int) Utils.dpToPxCtx(getContext(), 4);
                this.fullWidth = fullInMonth != null && fullInMonth;
                break;

            case Month:
                this.cellHeight = ValueConverter.toInt(descriptionMap.get("month-cell-height"));
                this.textSize = monthTextSize;
                this.setMinimumHeight(grid_height / totalRows);
                this.leftPadding = (int) Utils.dpToPxCtx(getContext(), 5);
                this.minWidth = (int) Utils.dpToPxCtx(getContext(), 2);
                // A null fullInMonth means full width in month mode but not in day or week mode.
                this.fullWidth = (fullInMonth == null) || fullInMonth;
                break;
        }

        this.textColor = ColorUtils.parseColorOr(textColor, Color.BLACK);
        // Only month mode can highlight today, since the today flag is combined with isMonthMode.
        Drawable cellDrawable = createCellBackground(isMonthMode() && isToday, calendarDate, month, currentCellBorderColor, bgColor, noMonthBgrColor, strokeWidth);
        this.setBackgroundDrawable(cellDrawable);
        this.label = String.valueOf(calendarDate.get(Calendar.DAY_OF_MONTH));
        this.cellListener = listener;
        // Cleared first so that a rebound view keeps no stale drag handler; one is installed only
        // when the listener handles drops.
        setOnDragListener(null);
        if (listener != null) {
            setOnClickListener(this);
            if (listener.hasOnCellDropEvent())
                setOnDragListener(this::onDrag);
        }

    }
}
