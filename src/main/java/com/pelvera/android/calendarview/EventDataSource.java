package com.pelvera.android.calendarview;

import android.os.Handler;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.TaskExecutors;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the events of a (filtered) collection in the background and files them by day in the
 * given map, then tells its listeners on the handler's thread.
 */
public final class EventDataSource
{
	/**
	 * Collection properties bound to the event fields, as CalendarEvent reads them.
	 */
	public static final String[] BINDINGS = { "datefrom", "timefrom", "timeto", "duration",
			"calendar-tooltip", "allday", "subject", "calendar-place" };

	public final Handler handler;
	public final int height;
	public final IXoneCollection collection;
	public final List styleProps;
	public final Map itemsByDate;
	public final String dateProp;
	/**
	 * At most this many objects are read; 0 reads them all.
	 */
	public final int maxCount;
	public final List<Runnable> listeners = new ArrayList<>();

	public EventDataSource(final Handler handler, final int height, final IXoneCollection collection,
						   final List styleProps, final Map itemsByDate, final String dateProp, final int maxCount)
	{
		this.handler = handler;
		this.height = height;
		this.collection = collection;
		this.styleProps = styleProps;
		this.itemsByDate = itemsByDate;
		this.dateProp = dateProp;
		this.maxCount = maxCount;
	}

	public void addListener(final Runnable listener)
	{
		listeners.add(listener);
	}

	public void start()
	{
		TaskExecutors.getDataProviderExecutor().submit(this::load);
	}

	/**
	 * Reads the events and publishes them; a failure is printed and leaves the map as it was.
	 */
	public void load()
	{
		try {
			final Map<Calendar, List<CalendarEvent>> result = readEvents();
			final Runnable publish = () -> {
				itemsByDate.clear();
				itemsByDate.putAll(result);
				for (Runnable listener : listeners)
					listener.run();
			};
			if (handler != null)
				handler.post(publish);
			else
				publish.run();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public Map<Calendar, List<CalendarEvent>> readEvents() throws Exception
	{
		final Map<Calendar, List<CalendarEvent>> result = new HashMap<>();
		final Map bindings = getBindings();
		if (!collection.getFull())
			collection.LoadAll();

		final int count = collection.getCount();
		final int limit = maxCount > 0 ? Math.min(maxCount, count) : count;
		for (int i = 0; i < limit; i++)
		{
			final IXoneObject object = collection.get(i);
			final CalendarEvent event = new CalendarEvent(height, object, styleProps, bindings, 0);
			if (event.getDate() == null)
				continue;
			List<CalendarEvent> day = result.get(event.getDate());
			if (day == null)
			{
				day = new ArrayList<>();
				result.put(event.getDate(), day);
			}
			day.add(event);
		}
		return result;
	}

	/**
	 * For each binding, the ';'-joined names of the properties that declare it; the date property
	 * given at construction is always the date.
	 */
	public Map getBindings() throws Exception
	{
		final Map<String, String> bindings = new HashMap<>();
		for (int i = 0; i < collection.getPropertyCount(); i++)
		{
			final String name = collection.PropertyName(i);
			for (String binding : BINDINGS)
			{
				if (!StringUtils.parseBoolean(collection.FieldPropertyValue(name, binding), false))
					continue;
				final String present = bindings.get(binding);
				bindings.put(binding, present == null ? name : present + ";" + name);
			}
		}
		bindings.put("datefrom", dateProp);
		return bindings;
	}
}
