package helpers;

import android.os.Handler;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs a calendar event node (ondateselected, onpageselected) of the collection in the
 * background. The date and its details are set as collection variables first; an object the
 * script leaves on the stack is opened by the activity.
 */
public final class CallbackTask implements AsyncJob {
    public final AppContext app;
    public final ActivityHost2 activity;
    public final IXoneCollection collection;
    public final Handler handler;
    public final String eventName;
    public final Calendar date;
    public final Calendar startDate;
    public final int hour;
    public final int event;
    public final int rowCount;
    public final int dayCount;

    /**
     * A date chosen in a cell, with its hour and event index.
     */
    public CallbackTask(AppContext app, ActivityHost2 activity, IXoneCollection collection, Handler handler,
                        String eventName, Calendar date, int hour, int event) {
        this(app, activity, collection, handler, eventName, date, null, hour, event, 0, 0);
    }

    /**
     * A page shown: its selected date, row count, first day and day count.
     */
    public CallbackTask(AppContext app, ActivityHost2 activity, IXoneCollection collection, Handler handler,
                        String eventName, Calendar date, int rowCount, Calendar startDate, int dayCount) {
        this(app, activity, collection, handler, eventName, date, startDate, -1, -1, rowCount, dayCount);
    }

    public CallbackTask(AppContext app, ActivityHost2 activity, IXoneCollection collection, Handler handler,
                        String eventName, Calendar date, Calendar startDate, int hour, int event, int rowCount, int dayCount) {
        this.app = app;
        this.activity = activity;
        this.collection = collection;
        this.handler = handler;
        this.eventName = eventName;
        this.date = date;
        this.startDate = startDate;
        this.hour = hour;
        this.event = event;
        this.rowCount = rowCount;
        this.dayCount = dayCount;
    }

    @Override
    public Object call() {
        try {
            collection.setVariables("DATECALENDAR", date);
            if (startDate == null) {
                collection.setVariables("TIMECALENDAR", hour);
                collection.setVariables("EVENTCALENDAR", event);
            } else {
                collection.setVariables("STARTDATECALENDAR", startDate);
                collection.setVariables("ROWSCALENDAR", rowCount);
                collection.setVariables("DAYSCALENDAR", dayCount);
            }
            collection.ExecuteCollAction(eventName);
            final Object result = collection.getOwnerApp().PopValue();
            if (result instanceof IXoneObject && activity != null) {
                activity.findControlFor((IXoneObject) result);
            }
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Object... values) {
        TaskRunner.publishProgress(this, values);
    }

    @Override
    public void onPostExecute(Object result) {
        if (result instanceof Throwable && activity != null) {
            activity.handleError((Throwable) result);
        }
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
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }
}
