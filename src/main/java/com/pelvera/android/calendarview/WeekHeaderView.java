package com.pelvera.android.calendarview;

import android.content.Context;
import android.widget.GridView;

import java.util.Calendar;

/**
 * Row of seven day headers; visibilityFlags bit 1 shows the weekday name, bit 2 the day number.
 */
public final class WeekHeaderView extends GridView
{
	public WeekHeaderView(final Context context)
	{
		super(context);
		setNumColumns(7);
		setEnabled(false);
	}

	public void setStartDate(final Calendar firstDay, final int visibilityFlags)
	{
		setAdapter(new WeekHeaderAdapter(this, (Calendar) firstDay.clone(), visibilityFlags));
	}
}
