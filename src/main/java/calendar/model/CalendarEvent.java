package calendar.model;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.error.ColorUtils;
import app.list.ListItemCache2;
import app.util.CalendarUtils;
import app.util.StringUtils;

import com.pelvera.interfaces.IXoneObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * One event of the calendar control on one day. eventFields maps each calendar binding (timefrom,
 * timeto, duration, allday, calendar-description...) to the ';'-joined fields that carry it; an
 * event spanning several days gets one instance per day.
 */
public final class CalendarEvent extends ListItemCache2 {
    public final Calendar date;
    public final Typeface typeface;
    public final boolean allDay;
    public final int startMinutes;
    public final int durationMinutes;
    public final String color;

    public CalendarEvent(Calendar date, int height, IXoneObject object, List styleProps, Map eventFields, int nestingLevel,
                         Typeface typeface) {
        super(height, object, styleProps, nestingLevel, false);
        this.date = (Calendar) date.clone();
        CalendarUtils.clearTimeOfDay(this.date);
        this.typeface = typeface;

        final String allDayValue = fieldValue(object, eventFields, "allday");
        final String timeFrom = fieldValue(object, eventFields, "timefrom");
        final String timeTo = fieldValue(object, eventFields, "timeto");
        final String duration = fieldValue(object, eventFields, "duration");
        color = fieldValue(object, eventFields, "calendar-description");

        allDay = StringUtils.parseBoolean(allDayValue, false);
        if (allDay) {
            startMinutes = 0;
            durationMinutes = 24 * 60;
        } else {
            startMinutes = com.pelvera.android.calendarview.CalendarEvent.parseMinutes(timeFrom);
            int minutes = TextUtils.isEmpty(duration) ? 0 : (int) Double.parseDouble(duration);
            if (minutes == 0 && !TextUtils.isEmpty(timeTo)) {
                minutes = com.pelvera.android.calendarview.CalendarEvent.parseMinutes(timeTo) - startMinutes;
            }
            durationMinutes = minutes;
        }
    }

    /**
     * Raw text of the first field bound to the key, or null.
     */
    public static String fieldValue(IXoneObject object, Map eventFields, String key) {
        final String field = com.pelvera.android.calendarview.CalendarEvent.firstToken((String) eventFields.get(key));
        if (object == null || TextUtils.isEmpty(field)) {
            return null;
        }
        try {
            return object.GetRawStringField(field);
        } catch (Exception e) {
            return null;
        }
    }

    public Calendar getDate() {
        return date;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public int getStartMinutes() {
        return startMinutes;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * The colour text of the event (its calendar-description), as the cell gradients take it.
     */
    public String getColor() {
        return color;
    }

    public int getBorderColor() {
        return ColorUtils.parseColorOr(color, Color.GRAY);
    }

    public boolean isTextVisible() {
        return !allDay;
    }

    /**
     * All-day events span the cell; timed ones leave room for the hour labels in week view.
     */
    public boolean hasLeftInset() {
        return !allDay;
    }
}
