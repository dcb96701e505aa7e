/*
 * Prepares an edit view and then either runs the supplied before-edit script callbacks or falls
 * back to the data object's onback node. doInBackground only calls prepareEdit. onSuccess chooses
 * the path by whether callbacks is null. A list builds an EventOnBeforeEdit, passed as argument
 * "e" to an EventCallbackTask that runs serially. Otherwise an ExecuteNodeTask for "onback" runs
 * on the serial executor. onStart reports the task through TaskEvents, and errors are logged by
 * the edit view.
 */
package app.callbacks3;

import app.task2.ExecuteNodeTask;

import android.os.AsyncTask;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.script.events.EventCallbackTask;
import com.pelvera.android.script.events.EventOnBeforeEdit;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.CallbackJob;
import app.task3.TaskEvents;

import app.events.EventArg;

import java.text.ParseException;
import java.util.List;

public final class BeforeEditTask implements CallbackJob.Callback {

    public final EditViewHyper editView;
    public final IXoneObject dataObject;
    public final IXoneCollection collection;
    public final List callbacks;

    public BeforeEditTask(
            EditViewHyper editView,
            IXoneObject dataObject,
            IXoneCollection collection,
            List callbacks
    ) {
        this.editView   = editView;
        this.dataObject = dataObject;
        this.collection = collection;
        this.callbacks  = callbacks;
    }

    @Override
    public void onError(Exception error) {
        editView.logError(error);
    }

    @Override
    public void onStart() {
        TaskEvents.start(this);
    }

    @Override
    public void onSuccess() {
        // Only null selects the onback fallback; an empty list still goes through
        // EventCallbackTask.
        if (callbacks != null) {
            EventOnBeforeEdit eventBeforeEdit = new EventOnBeforeEdit(
                    dataObject.getOwnerApp(),
                    dataObject,
                    collection
            );
            new EventCallbackTask
                    .Builder()
                    .setActivity(editView)
                    .setDataObject(dataObject)
                    .setHandler(editView.getHandler())
                    .setEventHolders(callbacks)
                    .setArguments(
                        new Object[]{new EventArg("e", eventBeforeEdit)}
                    )
                    .build()
                    .runSeriallyAsyncTask();
        } else {
            // SERIAL_EXECUTOR runs this after AsyncTasks already queued on it, one at a time, so
            // the onback node does not overlap them.
            new ExecuteNodeTask.Builder()
                    .activity(editView)
                    .target(dataObject)
                    .handler(editView.getHandler())
                    .methodName("onback")
                    .build()
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    public void doInBackground() throws InterruptedException, ParseException {
        editView.prepareEdit();
    }

}
