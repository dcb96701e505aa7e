/*
 * Lists events day by day from a start date. setup must be called first: it stores the event map,
 * start date and limits, creates the adapter and dates list, and, when a data source is given,
 * registers a listener that refreshes and notifies the adapter before starting the source.
 * populate walks forward a day at a time, keeping each day found in the map.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.widget.ListView;

import app.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public final class DayListView extends ListView
{
	public int maxItems,
				visibleDays,
				itemCount;
	public Calendar startDate;
	public List dates;
	public Map cellItems;
	public CellItemAdapter adapter;
	
	public DayListView(final Context ctx)
	{
		super(ctx);
	}
	
	public void refresh()
	{
		populate(cellItems, startDate, visibleDays);
	}
	
	public void populate(final Map cellItems, final Calendar startDate, final int maxDays)
	{
		// An empty or null map returns early, leaving the previous dates and itemCount in place.
		if (cellItems == null || cellItems.isEmpty())
			return;
		
		try {
			dates.clear();
			// Works on a copy so startDate itself is not moved forward.
			Calendar date = (Calendar) startDate.clone();
			CalendarUtils.clearTimeOfDay(date);
			itemCount = 0;
			int dayCount = 0;
	
			while (itemCount < maxItems && dayCount < maxDays)
			{
				// key is the same object as date, which is why it is cloned before being stored
				// and date advanced.
				final Calendar key = date;
	
				if (cellItems.containsKey(key))
				{
					dates.add((Calendar) key.clone());
					final List cellItems2 = (List) cellItems.get(key);
	
					if (cellItems2 == null) 
						throw new NullPointerException("Cannot obtain cell item list");
					
					itemCount += cellItems2.size();
				}
				
				date.add(Calendar.DAY_OF_YEAR, 1);
				date.getTime(); // get new date values
				dayCount++;
			}
			
			// With maxItems 5 and days of 3 and 4 events the total 7 becomes 5, so the adapter
			// shows the first day fully and two events of the second.
			itemCount = Math.min(itemCount, maxItems);
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public List getDates() {
		return dates;
	}
	
	public int getItemCount() {
		return itemCount;
	}
	
	public CellItemAdapter getCellAdapter() {
		return adapter;
	}
	
	public Map getCellItems() {
		return cellItems;
	}
	
	public void setup(final EventDataSource serv, final Map cellItems, final Calendar startDate, final int maxDays, final int maxItems)
	{
		this.cellItems = cellItems;
		this.startDate = startDate;
		this.visibleDays = maxDays;
		this.maxItems = maxItems;
		
		adapter = new CellItemAdapter(this);
		dates = new ArrayList();
		
		this.setOverscrollFooter(null);
		
		setAdapter(adapter);
		
		if (serv != null)
		{
			serv.addListener(() -> { refresh(); adapter.notifyDataSetChanged(); });
			serv.start();
		}
	}
}
