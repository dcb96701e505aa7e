package com.pelvera.android.calendarview;

import android.content.Context;
import android.widget.GridView;

/**
 * Grid of the day columns in day view; CalendarLayout scrolls it along with the time column.
 */
public final class DayGridView extends GridView
{
	public DayGridView(final Context context)
	{
		super(context);
		setVerticalScrollBarEnabled(false);
	}
}
