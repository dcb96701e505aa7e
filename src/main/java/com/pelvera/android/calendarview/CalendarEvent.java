/*
 * Builds one calendar entry from a data object, using a binding map whose values ("datefrom",
 * "timefrom", "timeto", "duration", "allday", "subject", "calendar-tooltip", "calendar-place")
 * name the object's fields to read. The date is cut to the start of its day, the same day-start
 * form that DayListView and EventView use for their map lookups. Start minute and duration are
 * worked out once in the constructor from "HH:mm" strings, or fixed to a whole day when allDay is
 * set. Text getters turn empty or null into "", while the two time getters return the raw strings.
 */
package com.pelvera.android.calendarview;

import android.text.TextUtils;

import app.list.ListItemCache2;
import app.util.CalendarUtils;
import app.util.StringUtils;

import com.pelvera.interfaces.IXoneObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CalendarEvent extends ListItemCache2
{
	/**
	 * subject, tooltip and place are joined from several fields, and timeTo and timeFrom hold the
	 * raw strings; each stays null when its binding is missing.
	 */
	public String subject, tooltip, timeTo, timeFrom, place;
	public boolean allDay;
	/**
	 * Length in minutes: the bound duration field, else timeTo minus the start, or 1440 for
	 * all-day; stays 0 when none of these applies.
	 */
	public int durationMinutes;
	/**
	 * Minutes after midnight where the event begins; 0 for all-day events or when no start time is
	 * bound.
	 */
	public final int startMinute;
	public Calendar date;
	
	public CalendarEvent(final int idValue, final IXoneObject object, final List msgList, final Map dataBinding, final int bkColor) 
	{
		super(idValue, object, msgList, bkColor, false);
		// Only the first ";"-separated field name counts for these bindings, while subject,
		// tooltip and place keep the full list for joinFieldValues.
		final String dateField = firstToken((String) dataBinding.get("datefrom"));
		final String timeFromField = firstToken((String) dataBinding.get("timefrom"));
		final String timeToField = firstToken((String) dataBinding.get("timeto"));
		final String durationField = firstToken((String) dataBinding.get("duration"));
		final String tooltipField = (String) dataBinding.get("calendar-tooltip");
		final String allDayField = firstToken((String) dataBinding.get("allday"));
		final String subjectField = (String) dataBinding.get("subject");
		final String placeField = (String) dataBinding.get("calendar-place");
		
		if (!TextUtils.isEmpty(dateField))
		{
			// date stays null when no date field is bound.
			date = CalendarUtils.toCalendar(object.get(dateField));
			CalendarUtils.clearTimeOfDay(date);
		}
		
		if (!TextUtils.isEmpty(timeFromField))
			timeFrom = object.GetRawStringField(timeFromField);
		
		if (!TextUtils.isEmpty(timeToField))
			timeTo = object.GetRawStringField(timeToField);
		
		if (!TextUtils.isEmpty(durationField))
			durationMinutes = object.GetRawNumberField(durationField);
		
		if (!TextUtils.isEmpty(tooltipField))
			tooltip = joinFieldValues(object, tooltipField, " - ");
		
		if (!TextUtils.isEmpty(subjectField))
			subject = joinFieldValues(object, subjectField, " - ");
		
		if (!TextUtils.isEmpty(placeField))
			place = joinFieldValues(object, placeField, "\n");
		
		if (!TextUtils.isEmpty(allDayField))
			allDay = StringUtils.parseBoolean(object.GetRawStringField(allDayField), false);
		
		if (allDay)
		{
			// All-day events cover the whole 1440-minute day, whatever duration or times were
			// read.
			durationMinutes = 24 * 60;
			startMinute = 0;
		}
		else
		{
			startMinute = (TextUtils.isEmpty(timeFrom)) ? 0 : parseMinutes(timeFrom);
			// A bound duration wins; otherwise the end time is used, e.g. timeFrom "09:30" (570)
			// and timeTo "11:00" (660) give 90 minutes.
			if (durationMinutes == 0 && !TextUtils.isEmpty(timeTo))
				durationMinutes = parseMinutes(timeTo) - startMinute;
		}
	}
	
	/**
	 * Reads each ";"-separated field name in turn and joins only the non-empty values, so with
	 * names "a;b;c" and b empty the result is the a and c values with one separator between them;
	 * empty names or any exception give "".
	 */
	private static String joinFieldValues(final IXoneObject _object, final String fieldNames, final String separator)
	{
		try {
			String valStr = "";
			if (TextUtils.isEmpty(fieldNames))
				return valStr;
			final String fields[] = fieldNames.split(";");
			
			if (fields.length == 0)
				return valStr;
			
			final StringBuilder text = new StringBuilder();
			
			for (int i = 0; i < fields.length; i++)
			{
				valStr = _object.GetRawStringField(fields[i]);
				
				if (!TextUtils.isEmpty(valStr))
				{
					if (text.length() > 0)
						text.append(separator);
						
					text.append(valStr);
				}
			}
			
			return text.toString();
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return "";
	}
	
	/**
	 * Converts "HH:mm" text into minutes after midnight, e.g. "14:05" gives 14 * 60 + 5 = 845;
	 * empty or unparseable text gives 0.
	 */
	public static int parseMinutes(final String timeStr)
	{
		if (TextUtils.isEmpty(timeStr))
			return 0;
		
		final DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		
		try {
			final Date date = sdf.parse(timeStr);
			
			if (date == null)
				throw new NullPointerException("Cannot obtain parsed date: " + timeStr);
			return date.getHours() * 60 + date.getMinutes();
		}
		catch (ParseException e) { }
		
		return 0;
	}

	/**
	 * Returns the part before the first ";", so "start;end" gives "start"; null or empty input
	 * gives "".
	 */
	public static String firstToken(final String val)
	{
		try {
			if (TextUtils.isEmpty(val))
				return "";
			final String fields[] = val.split(";");
			return (fields.length == 0) ? "" : fields[0];
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return "";
	}
	
	public String getTooltip() {
		return TextUtils.isEmpty(tooltip) ? "" : tooltip;
	}
	
	public String getSubject() {
		return TextUtils.isEmpty(subject) ? "" : subject;
	}
	
	public boolean isAllDay() {
		return allDay;
	}
	
	public Calendar getDate() {
		return date;
	}
	
	public int getDurationMinutes() {
		return durationMinutes;
	}
	
	public int getStartMinute() {
		return startMinute;
	}
	
	public String getTimeTo()
	{
		return timeTo;
	}
	
	public String getTimeFrom() {
		return timeFrom;
	}
	
	public String getPlace() {
		return TextUtils.isEmpty(place) ? "" : place;
	}
}
