/*
 * Runs queued tasks one at a time on a host Activity. start launches the first task on the main
 * thread, and runNext wraps each task in a TaskRunner given this queue. The callbacks onSucceeded,
 * onFailed and onDismissed finish a runner and may call runNext. The running flag blocks a second
 * start while tasks are in flight, autoAdvance decides whether a failure moves on, and dismissible
 * decides whether a dismissal counts as a failure.
 */
package app.tasks2;

import android.app.Activity;
import android.app.Dialog;

import com.pelvera.android.utils.Utils;

import app.task3.TaskExecutors;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.Callable;

public final class ActivityTaskQueue {
    public final Queue pending;

    public boolean autoAdvance;
    public boolean running;
    public boolean dismissible;

    public TaskRunner current;
    public final Activity hostActivity;
    /**
     * The only constructor sets this to null, so runNext takes the Activity branch.
     */
    public final Dialog hostDialog;

    public ActivityTaskQueue(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("Activity is null");

        hostActivity = activity;
        hostDialog = null;

        pending = new LinkedList();
    }

    public ActivityTaskQueue enqueue(QueuedTask task) {
        pending.add(task);
        return this;
    }

    public void onDismissed(TaskRunner runner) {
        // A dismissal counts as a failure only when enabled
        if (dismissible) onFailed(runner);
    }

    /**
     * A failure stops the queue unless autoAdvance is set. Remaining tasks stay in pending, and a
     * later start resumes with the next one because running is false again.
     */
    public void onFailed(TaskRunner runner) {
        runner.finish(false);

        if (autoAdvance) runNext();
        else running = false;
    }

    /**
     * A success always advances, regardless of autoAdvance.
     */
    public void onSucceeded(TaskRunner runner) {
        runner.finish(true);

        runNext();
    }

    public ActivityTaskQueue setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;

        return this;
    }

    public void runNext() {
        try {
            // On an empty queue, remove throws NoSuchElementException, and that is how the queue
            // ends: the catch clears current and resets running.
            QueuedTask task = (QueuedTask) pending.remove();

            if (hostActivity != null) {
                current = new TaskRunner(hostActivity, task, this);
            } else if (hostDialog != null) {
                current = new TaskRunner(hostDialog, task, this);
            } else {
                throw new IllegalStateException("No host activity/dialog found");
            }

            current.execute();
        } catch (NoSuchElementException noElements) {
            current = null;
            running = false;
        }
    }

    public void start() {
        // Returns early when pending is empty or tasks are already running, so repeated calls do
        // not start a second chain.
        if (pending.isEmpty() || running) return;

        running = true;

        if (Utils.isMainThread()) {
            runNext();
        } else {
            // Off the main thread, runNext is posted through RunNextCallable instead of being
            // called directly.
            TaskExecutors.runOnUiThread(new RunNextCallable(this));
        }
    }

    public static class RunNextCallable implements Callable<Void> {
        public final ActivityTaskQueue owner;

        public RunNextCallable(ActivityTaskQueue queue) {
            owner = queue;
        }

        @Override
        public Void call() {
            owner.runNext();

            return null;
        }
    }
}
