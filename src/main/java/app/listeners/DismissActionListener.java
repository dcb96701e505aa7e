/*
 * Runs a named node action when a swipe-dismiss gesture removes a view. On dismiss it resolves the
 * hosting XoneBaseActivity from the view's context, then builds an ExecuteNodeTask that targets
 * that activity's data object and handler, with the stored action id as the method name. The task
 * runs on AsyncTask's serial executor, so dismiss actions queue behind other serially run tasks
 * and execute one at a time.
 */
package app.listeners;

import app.task2.ExecuteNodeTask;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.pelvera.android.framework.activities.XoneBaseActivity;

/**
 * Class to handle Views which trigger actions after a dismiss gesture.
 */
public final class DismissActionListener implements SwipeDismissBehavior.OnDismissListener {
    /**
     * Node method name to execute; it is passed unchanged as methodName to the task.
     */
    public final String actionId;

    public DismissActionListener(String actionId) {
        this.actionId = actionId;
    }

    @Override
    public void onDragStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onDismiss(View view) {
        Context context = view.getContext();

        XoneBaseActivity activity = null;

        if (context instanceof XoneBaseActivity) {
            activity = (XoneBaseActivity)context;
        } else {
            // Only one level of ContextWrapper is unwrapped, so an activity nested under two
            // wrappers reaches the ClassCastException below.
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper)context).getBaseContext();
            }

            if (context instanceof XoneBaseActivity) {
                activity = (XoneBaseActivity)context;
            } else {
                throw new ClassCastException("Context not an instance of XoneBaseActivity");
            }
        }

        try {
            new ExecuteNodeTask.Builder()
              .activity(activity)
              .target(activity.getDataObject())
              .handler(activity.getHandler())
              .methodName(actionId)
              .build()
              .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        } catch(Exception ex) {
            // Failures while building or starting the task are logged through the activity instead
            // of leaving the dismiss callback.
            activity.logError(ex);
        }
    }
}
