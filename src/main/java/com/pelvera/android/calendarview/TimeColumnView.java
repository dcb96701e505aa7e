package com.pelvera.android.calendarview;

import android.content.Context;
import android.widget.ListView;

/**
 * The hour labels at the left of the day and week views: one HourLinesView row.
 */
public final class TimeColumnView extends ListView
{
	public TimeColumnView(final Context context)
	{
		super(context);
		setDivider(null);
		setAdapter(new HourLinesAdapter(context));
	}
}
