/*
 * Runs a named view's invoke step for a data object and then refreshes that view. doInBackground
 * runs an InvokeTask with the single argument. onSuccess calls the activity's refresh with the
 * same view name, and errors are logged through the activity.
 */
package app.callbacks3;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.interfaces.IXoneObject;

import app.editview2.InvokeTask;
import app.task3.CallbackJob;
import app.task3.TaskEvents;

public final class RefreshTask implements CallbackJob.Callback {

    public final XoneBaseActivity activity;
    public final IXoneObject dataObject;
    public final String viewName;
    public final String argument;

    public RefreshTask(
            XoneBaseActivity activity,
            IXoneObject dataObject,
            String viewName,
            String argument
    ) {
        this.activity = activity;
        this.dataObject = dataObject;
        this.viewName = viewName;
        this.argument = argument;
    }

    @Override
    public void onError(Exception error) {
        activity.logError(error);
    }

    @Override
    public void onStart() {
        TaskEvents.start(this);
    }

    @Override
    public void onSuccess() {
        activity.refresh(viewName);
    }

    @Override
    public void doInBackground() {
        // run() is called directly, so the InvokeTask executes on whichever thread calls
        // doInBackground rather than being scheduled on its own.
        new InvokeTask(
                activity,
                dataObject,
                viewName,
                new String[] { argument },
                false,
                null
        ).run();
    }

}
