package app.editview2;

import com.pelvera.interfaces.IXoneObject;

import java.util.Set;

import app.core.ActivityHost2;

/**
 * Runs a node (or function) of an object on the current thread, reporting through the screen's
 * handler as ExecuteNodeTask does. Callers start it on a thread of their own.
 */
public final class InvokeTask implements Runnable {
    public final ActivityHost2 activity;
    public final IXoneObject dataObject;
    public final String node;
    public final Object[] args;
    public final boolean useMessage;
    public final Set<String> refreshKeys;

    public InvokeTask(ActivityHost2 activity, IXoneObject dataObject, String node, Object[] args,
                      boolean useMessage, Set<String> refreshKeys) {
        this.activity = activity;
        this.dataObject = dataObject;
        this.node = node;
        this.args = args;
        this.useMessage = useMessage;
        this.refreshKeys = refreshKeys;
    }

    @Override
    public void run() {
        ExecuteNodeTask.create(activity, dataObject, activity.getHandler(), node, 0, useMessage, args, refreshKeys).run();
    }
}
