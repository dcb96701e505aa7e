/*
 * Fills a calendar grid adapter with events from a collection on a background task. call clears
 * the adapter, then either loads the whole collection and walks it by index (loadAllItems) or
 * walks it with a browse cursor (browseItems). Both turn each object into one event per day
 * between its from and to dates via addEventsFor, using the field map built by collectProperties.
 * Failures are returned from call rather than thrown, and onPostExecute passes them to
 * handleResult, which reports the error or refreshes the adapter. Scheduling and cancellation are
 * delegated to TaskRunner.
 */
package app.calendar;

import calendar.model.CalendarEvent;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.TaskRunner;
import app.task3.AsyncJob;

import app.util.CalendarUtils;
import app.util.StringUtils;

import app.error.Throwables;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.ActivityHost2;

import calendar.adapter.CalendarGridAdapter;

public final class CalendarLoadTask implements AsyncJob {
    public final CalendarGridAdapter view;
    public final IXoneCollection collection;
    public final IXoneObject owner;
    public final List objects;
    public final String dateFromField;
    public final String dateToField;
    public final int offset;
    /**
     * A limit of 0 or less means no cap. A positive limit still lets limit + 1 objects through in
     * both loops, for example 6 objects for a limit of 5.
     */
    public final int limit;
    public final Typeface typeface;

    public CalendarLoadTask(CalendarGridAdapter view, IXoneCollection collection, IXoneObject owner, List objects, String dateFromField, String dateToField, int offset, int limit, Typeface typeface) {
        this.view = view;
        this.collection = collection;
        this.owner = owner;
        this.objects = objects;
        this.dateFromField = dateFromField;
        this.dateToField = dateToField;
        this.offset = offset;
        this.limit = limit;
        this.typeface = typeface;
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("CalendarLoadDataTask::" + this.collection.getName());

        try {
            // The adapter is emptied before any cancellation check, so a cancelled run leaves it
            // empty.
            this.view.clear();
            if (this.isCancelled()) {
                return null;
            }
            // An owner that has not been saved yet forces loading everything
            IXoneObject owner = this.owner;
            boolean unsavedOwner = owner != null && owner.GetObjectIdString() == null
                    && !StringUtils.areEqual(this.collection.CollPropertyValue("check-owner"), "false");
            // A full load happens for an unsaved owner or when loadall is true. Otherwise the
            // collection is cleared first unless manual-load is true, and then it is browsed.
            if (!unsavedOwner && !StringUtils.parseBoolean(this.collection.CollPropertyValue("loadall"), false)) {
                if (!StringUtils.parseBoolean(this.collection.CollPropertyValue("manual-load"), false)) {
                    this.collection.Clear();
                }

                if (this.isCancelled()) {
                    return null;
                } else {
                    this.browseItems();
                    return null;
                }
            } else {
                this.loadAllItems();
                return null;
            }
        } catch (Exception ex) {
            // Any exception is returned as the result so onPostExecute can report it; null means
            // success.
            return ex;
        }
    }

    public final void loadAllItems() {
        Map fieldNames = this.getEventFields();
        // LoadAll runs only when the collection is not yet full, the owner is not empty by
        // isOwnerEmpty's rules, and manual-load is off.
        if (!this.collection.getFull() && !this.isOwnerEmpty() && !StringUtils.parseBoolean(this.collection.CollPropertyValue("manual-load"), false)) {
            this.collection.LoadAll();
        }

        for (int i = 0; i < this.collection.getCount(); ++i) {
            this.addEventsFor(fieldNames, this.collection.get(i));
            // Cancellation and the limit are checked after the current object is added, so with
            // limit 5 indices 0 to 5 are processed.
            if (this.isCancelled() || this.limit > 0 && i >= this.limit) {
                break;
            }
        }

        // The collection is cleared after use unless manual-load is true, as call does before a
        // browse.
        if (!StringUtils.parseBoolean(this.collection.CollPropertyValue("manual-load"), false)) {
            this.collection.Clear();
        }

    }

    public final void browseItems() {
        if (!this.isCancelled()) {
            Map fieldNames = this.getEventFields();

            try {
                this.collection.StartBrowse();

                int i = 0;
                // The cursor is advanced with MoveNext before the checks, and the loop ends when
                // getCurrentItem returns null.
                for (IXoneObject item = this.collection.getCurrentItem(); item != null; item = this.collection.getCurrentItem()) {
                    this.addEventsFor(fieldNames, item);
                    this.collection.MoveNext();
                    if (this.isCancelled()) {
                        break;
                    }
                    ++i;
                    // i counts processed objects, so with limit 5 the sixth object is added before
                    // this breaks.
                    if (this.limit > 0 && i > this.limit) {
                        break;
                    }
                }

            } finally {
                // EndBrowse runs even when addEventsFor throws, closing the browse opened by
                // StartBrowse.
                this.collection.EndBrowse();
            }

        }
    }

    public final void addEventsFor(Map fieldNames, IXoneObject object) {
        try {
            Object fromValue = object.get(this.dateFromField);
            Calendar dtFrom = CalendarUtils.toCalendar(fromValue);
            CalendarUtils.clearTimeOfDay(dtFrom);
            // An object whose from field gives no Calendar adds no event.
            if (dtFrom != null) {
                if (TextUtils.isEmpty(this.dateToField)) {
                    this.addEvent(object, fieldNames, dtFrom);
                } else {
                    Object toValue = object.get(this.dateToField);
                    Calendar dtTo = CalendarUtils.toCalendar(toValue);
                    CalendarUtils.clearTimeOfDay(dtTo);
                    // A missing to date, or one on the same day as the from date, gives a single
                    // event.
                    if (dtTo == null) {
                        this.addEvent(object, fieldNames, dtFrom);
                    } else if (dtTo.equals(dtFrom)) {
                        this.addEvent(object, fieldNames, dtFrom);
                    } else {
                        if (dtTo.before(dtFrom)) {
                            // A to date earlier than the from date fails the whole load. The catch
                            // below rethrows it, and call returns it.
                            throw new IllegalArgumentException("Date from value (" + fromValue + ") cannot be after date to value (" + toValue + ")");
                        }

                        // Adds one event per day with both ends included: from day D to day D + 2
                        // adds D, D + 1 and D + 2. Cloning before add leaves the Calendar given to
                        // the previous addEvent call unchanged.
                        while (!dtFrom.after(dtTo)) {
                            this.addEvent(object, fieldNames, dtFrom);
                            dtFrom = (Calendar) dtFrom.clone();
                            dtFrom.add(Calendar.DATE, 1);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    public final void addEvent(IXoneObject object, Map eventFields, Calendar calendar) {
		try {
			CalendarEvent calendarEvent = new CalendarEvent(calendar, this.offset, object, this.objects, eventFields, 2, this.typeface);
			this.view.addItem(calendarEvent);
		} catch (Exception ex) {
			throw Throwables.propagate(ex);
		}

    }

    public final Map getEventFields() {
        // Finds, for each of ten attribute names, which collection properties have that attribute
        // set to true.
        return this.collectProperties("datefrom", "dateto", "timeto", "timefrom", "duration", "allday", "calendar-tooltip", "subject", "calendar-place", "calendar-description");
    }

    public final boolean isOwnerEmpty() {
        try {
            // With check-owner set to false, the owner is never treated as empty; a missing value
            // counts as true.
            if (!StringUtils.parseBoolean(this.collection.CollPropertyValue("check-owner"), true)) {
                return false;
            }
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }

        try {
            if (this.collection.getOwnerObject() == null) {
                return false;
            } else {
                try {
                    // The owner counts as empty only when it exists and its id string is null or
                    // empty. An error while reading the id counts as not empty.
                    return TextUtils.isEmpty(this.collection.getOwnerObject().GetObjectIdString());
                } catch (Exception ex) {
                    return false;
                }
            }
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    public final Map collectProperties(String... fieldNames) {
        try {
            Map fieldValues = new HashMap();
            int count = this.collection.getPropertyCount();

            for (int i = 0; i < count; ++i) {
                String name = this.collection.PropertyName(i);
                for (String fieldName : fieldNames) {
                    String val = this.collection.FieldPropertyValue(name, fieldName);
                    if (StringUtils.parseBoolean(val, false)) {
                        String presval = (String) fieldValues.get(fieldName);
                        // Several properties with the same attribute are joined with semicolons.
                        // For example, if start and begin both mark datefrom true, the map holds
                        // datefrom mapped to start;begin. Attributes that no property marks true
                        // are absent from the map.
                        fieldValues.put(fieldName, presval == null ? name : presval + ";" + name);
                    }
                }
            }

            return fieldValues;
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    public final Context getContext() {
        Context ctx = this.view.getContext();
        // A destroyed ActivityHost2 is reported as null, so handleResult falls back to printing
        // the stack trace instead of calling into that activity.
        return ctx instanceof ActivityHost2 && ((ActivityHost2) ctx).isDestroyed() ? null : ctx;
    }

    public void handleResult(Exception e) {
        if (e != null) {
            Context ctx = this.getContext();
            if (ctx instanceof ActivityHost2) {
                ((ActivityHost2) ctx).handleError(e);
            } else {
                e.printStackTrace();
            }
        } else {
            // A null result means the load finished without error, so the adapter is told its data
            // changed.
            this.view.notifyDataSetChanged();
        }

    }

    public boolean isCancelled() {
        return TaskRunner.isCancelled(this);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return TaskRunner.runOn(this, executor);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public void onProgressUpdate(Object... result) {
        TaskRunner.publishProgress(this, result);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onPostExecute(Object result) {
        // The result is cast to Exception, so it must be null or an Exception, as call returns.
        this.handleResult((Exception) result);
    }
}
