/*
 * Backs the day list by mapping each flat row position onto events grouped per day in
 * DayListView's cellItems map, walking the days in the order of its dates list. The row count is
 * the list view's itemCount, which populate caps at maxItems, so later events of the last listed
 * day can be left out. Each row is inflated from cellItemLayout or recycled, filled with the
 * event's date, times, subject and place, and coloured from the event description.
 */
package com.pelvera.android.calendarview;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.error.ColorUtils;

import java.util.List;
import java.util.Map;

public final class CellItemAdapter extends BaseAdapter
{
	public final DayListView listView;
	
	public CellItemAdapter(DayListView listView)
	{
		this.listView = listView;
	}

	/**
	 * Counts through the days in order, e.g. with 2 events on the first listed day and 3 on the
	 * second, position 3 skips the first day (pos becomes 2) and returns the second day's item at
	 * index 1; positions past the end, an empty map or any error give null.
	 */
	public final CalendarEvent findItemAt(final Map cellMap, final int position)
	{
		if (cellMap == null || cellMap.isEmpty())
			return null;
		
		try {
			final List dates = listView.getDates();
			int pos = 0;
			
			for (int i = 0, j = dates.size(); i < j; i++)
			{
				if (!cellMap.containsKey(dates.get(i)))
					continue;
				
				final List cellItems = (List) cellMap.get(dates.get(i));
				
				if (cellItems == null) 
					throw new NullPointerException("Cannot obtain cell item list");
				
				if (position < pos + cellItems.size())
					return (CalendarEvent) cellItems.get(position - pos);
					
				pos += cellItems.size();
			}
			
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public int getCount()
	{
		return listView.getItemCount();
	}
	
	@Override
	public View getView(final int position, final View potentialView, final ViewGroup parent)
	{
		View view = potentialView;
		
		if (view == null)
			view = View.inflate(listView.getContext(), LayoutIds.cellItemLayout, null);
		
		LinearLayout cellLayout = (LinearLayout) view;
		CalendarEvent item = findItemAt(listView.getCellItems(), position);
		
		// With no matching event the view is returned unfilled, as inflated or as recycled.
		if (item != null)
		{
			cellLayout.setTag(item.getIdValue());
			TextView txtView = (TextView) cellLayout.findViewById(ViewIds.startTimeText);
			// The startTimeText field shows the event's day as weekday plus date without year, not
			// a time.
			txtView.setText(DateUtils.formatDateTime(listView.getContext(), item.getDate().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
			txtView = (TextView) cellLayout.findViewById(ViewIds.timeFromText);
			txtView.setText(item.getTimeFrom());
			txtView = (TextView) cellLayout.findViewById(ViewIds.timeToText);
			txtView.setText(item.getTimeTo());
			txtView = (TextView) cellLayout.findViewById(ViewIds.subjectText);
			txtView.setText(item.getSubject());
			txtView = (TextView) cellLayout.findViewById(ViewIds.placeText);
			
			// Place takes precedence; the tooltip fills the same field only when no place is set.
			if (TextUtils.isEmpty(item.getPlace()))
			{
				if (TextUtils.isEmpty(item.getTooltip()))
					txtView.setText("");
				else
					txtView.setText(item.getTooltip());
			}
			else
				txtView.setText(item.getPlace());
			
			try {
				if (!TextUtils.isEmpty(item.getDescription()))
				{
					// A description holding one colour paints the row flat; otherwise the colours
					// become a top-to-bottom gradient.
					int[] colors = ColorUtils.parseColorPair(item.getDescription());
					
					if (colors.length == 1) 
						cellLayout.setBackgroundColor(colors[0]);
					else
					{
						GradientDrawable dr = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
						float[] radii =
						{
								0, 0,
								0, 0,
								0, 0,
								0, 4
						};
						
						dr.setCornerRadii(radii);
						dr.setCornerRadius(0);
						dr.setShape(GradientDrawable.RECTANGLE);
						dr.setStroke(0, Color.WHITE);
						cellLayout.setBackgroundDrawable(dr);
					}
				}
				else
					cellLayout.setBackgroundColor(Color.parseColor("#F2F5A9"));
			}
			catch (Exception e) {
				e.printStackTrace();
				cellLayout.setBackgroundColor(Color.parseColor("#F2F5A9"));
			}
		}
		
		return view;
	}
	
	@Override
	public long getItemId(final int position)
	{
		return 0;
	}
	
	@Override
	public Object getItem(final int position)
	{
		// Rows resolve their events through findItemAt, so getItem and getItemId return fixed
		// values.
		return null;
	}
}
