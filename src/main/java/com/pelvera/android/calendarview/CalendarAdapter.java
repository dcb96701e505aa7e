package com.pelvera.android.calendarview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.pelvera.interfaces.IXoneCollection;

import app.core.XmlNode;
import app.util.CalendarUtils;

import java.util.Calendar;
import java.util.Map;

/**
 * One EventView per day from startDate: the month, week or day grid of CalendarLayout. It redraws
 * when its data source has loaded.
 */
public final class CalendarAdapter extends BaseAdapter
{
	public final Context context;
	public final EventDataSource dataSource;
	public final IXoneCollection collection;
	public final Map itemsByDate;
	public final int viewMode;
	public final int targetMonth;
	public final Calendar startDate;
	public Calendar selectedDate;
	public final int dayCount;
	public final int height;
	public final XmlNode cellDrawScript;

	public CalendarAdapter(final Context context, final EventDataSource dataSource, final IXoneCollection collection,
						   final Map itemsByDate, final int viewMode, final int targetMonth, final Calendar startDate,
						   final Calendar selectedDate, final int dayCount, final int height, final XmlNode cellDrawScript)
	{
		this.context = context;
		this.dataSource = dataSource;
		this.collection = collection;
		this.itemsByDate = itemsByDate;
		this.viewMode = viewMode;
		this.targetMonth = targetMonth;
		this.startDate = (Calendar) startDate.clone();
		CalendarUtils.clearTimeOfDay(this.startDate);
		this.selectedDate = selectedDate == null ? null : (Calendar) selectedDate.clone();
		CalendarUtils.clearTimeOfDay(this.selectedDate);
		this.dayCount = dayCount;
		this.height = height;
		this.cellDrawScript = cellDrawScript;

		if (dataSource != null)
		{
			dataSource.addListener(this::notifyDataSetChanged);
			dataSource.start();
		}
	}

	public Map getItemsByDate()
	{
		return itemsByDate;
	}

	public void unselectDate(final Calendar date)
	{
		if (selectedDate != null && date != null && CalendarUtils.valuesEqual(selectedDate.getTime(), date.getTime()))
			selectedDate = null;
	}

	@Override
	public int getCount()
	{
		return dayCount;
	}

	@Override
	public Calendar getItem(final int position)
	{
		final Calendar day = (Calendar) startDate.clone();
		day.add(Calendar.DAY_OF_YEAR, position);
		day.getTime();
		return day;
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	/**
	 * Month cells share the height among the weeks shown; day and week cells span 24 h.
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final EventView view = convertView instanceof EventView ? (EventView) convertView : new EventView(context);
		final Calendar day = getItem(position);
		final boolean selected = selectedDate != null && selectedDate.equals(day);
		final int rows = Math.max(1, dayCount / 7);
		view.bind(itemsByDate, day, selected, viewMode, targetMonth, "#FFFFFF", "#3C3C3C", rows, height);
		final int cellHeight = viewMode == 0 || viewMode == 3 ? height / rows : 1440;
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
		return view;
	}
}
