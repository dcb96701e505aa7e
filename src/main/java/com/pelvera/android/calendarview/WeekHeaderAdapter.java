/*
 * Supplies seven header cells, where cell n shows the day n days after firstDay as a short weekday
 * name and a day-of-month number. visibilityFlags chooses which of the two texts is shown, so 3
 * shows both and 0 hides both. A cell is inflated from weekHeaderLayout or recycled, and any error
 * yields an empty LinearLayout.
 */
package com.pelvera.android.calendarview;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public final class WeekHeaderAdapter extends BaseAdapter
{
	public final Calendar firstDay;
	public final WeekHeaderView calendarView;
	public final int visibilityFlags;
	
	public WeekHeaderAdapter(final WeekHeaderView calendarView, final Calendar firstDay, final int visibilityFlags)
    {
		super();
		this.calendarView = calendarView;
		this.firstDay = firstDay;
		this.visibilityFlags = visibilityFlags;
	}

	@Override
	public int getCount() {
		return 7;
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, final View convertView, final ViewGroup parent) 
	{
		try {
			// Works on a copy so firstDay stays fixed across calls; adding days rolls over months,
			// e.g. from the 30th of a 31-day month position 2 gives day number 1.
			final Calendar day = (Calendar) firstDay.clone();
			day.add(Calendar.DAY_OF_MONTH, position);
			final String weekdayStr = DateUtils.getDayOfWeekString(day.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT); 
			final String dayNrStr = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
			LinearLayout view = null;
			
			if (convertView == null)
			{
				// Only newly inflated cells get the black background; recycled ones keep what they
				// had.
				view = (LinearLayout) View.inflate(calendarView.getContext(), LayoutIds.weekHeaderLayout, null);
				view.setBackgroundColor(Color.BLACK);
			}
			else
				view = (LinearLayout) convertView;
			
			TextView txtView = (TextView) view.findViewById(ViewIds.weekdayText);
			
			// Either text view may be absent from the layout; hidden texts use GONE rather than
			// INVISIBLE, so they take no space in the cell.
			if (txtView != null)
			{
				txtView.setBackgroundColor(Color.TRANSPARENT);
				txtView.setText(weekdayStr);

				// bit 1: show the weekday name
				if ((visibilityFlags & 1) > 0) 
					txtView.setVisibility(View.VISIBLE);
				else 
					txtView.setVisibility(View.GONE);
			}
			
			txtView = (TextView) view.findViewById(ViewIds.dayNumberText);
			
			if (txtView != null)
			{
				txtView.setBackgroundColor(Color.TRANSPARENT);
				txtView.setText(dayNrStr);

				// bit 2: show the day number
				if ((visibilityFlags & 2) > 0) 
					txtView.setVisibility(View.VISIBLE);
				else 
					txtView.setVisibility(View.GONE);
			}
			
			return view;
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return new LinearLayout(calendarView.getContext());
	}
}
