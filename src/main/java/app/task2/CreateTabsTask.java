/*
 * Prepares the page layout of an EditViewHyper host off the main thread, then lets the host finish
 * initializing on the UI thread. start() lazily creates a private single-thread executor and
 * submits the task; call() checks that the host, its data collection, handler and view layout
 * exist, binds layout 1 to the host's data object and posts finishInitialization(). Whatever the
 * outcome, call() shuts that executor down and clears the field under the same lock start() uses,
 * so a later start() builds a fresh one.
 */
package app.task2;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import app.task3.AsyncJob;
import app.task3.NamedThreadFactory;
import app.task3.TaskRunner;
import app.layout.ViewLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class CreateTabsTask implements AsyncJob {
    /**
     * Weak so a queued task does not keep a destroyed host alive.
     */
    public final WeakReference hostRef;
    public ExecutorService executor;

    public CreateTabsTask(EditViewHyper editViewHyper) {
        this.hostRef = new WeakReference(editViewHyper);
    }

    /**
     * Returns null, with a log line saying why, when the host is collected or cancelled; call()
     * turns that null into an error.
     */
    public final EditViewHyper getHyper() {
        EditViewHyper editViewHyper = (EditViewHyper) this.hostRef.get();
        if (editViewHyper == null) {
            Utils.logLine("XOneUI.log", "CreateTabsTask.call(): No EditViewHyper found");
            return null;
        }
        if (editViewHyper.isCancelled()) {
            Utils.logLine("XOneUI.log", "CreateTabsTask.call(): EditViewHyper is destroyed");
            return null;
        }
        return editViewHyper;
    }

    @Override
    public Void call() {
        try {
            EditViewHyper hostOrThrow = getHyper();
            if (hostOrThrow == null) {
                throw new IllegalStateException("CreateTabsTask.call(): No EditViewHyper found");
            }
            IXoneCollection dataCollection = hostOrThrow.getDataCollection();
            if (dataCollection == null) {
                throw new NullPointerException("CreateTabsTask.call(): No data collection found");
            }
            if (hostOrThrow.getHandler() == null) {
                throw new NullPointerException("CreateTabsTask.call(): No handler found");
            }
            ViewLayout viewLayout = dataCollection.getViewLayout();
            if (viewLayout == null) {
                throw new NullPointerException("CreateTabsTask.call(): View layout data not found for collection " + dataCollection.getName());
            }
            if (!hostOrThrow.isEditViewActivity()) {
                viewLayout.reset();
            }
            // Page 1 becomes the host's page handler and is bound to the current data object
            // before the UI thread is asked to finish, so finishInitialization() sees a bound
            // layout.
            ViewLayout pageLayout = viewLayout.getLayout(1);
            hostOrThrow.setPageHandler(pageLayout);
            pageLayout.bindObject(hostOrThrow.getDataObject());
            postToUiThread(() -> hostOrThrow.finishInitialization());
        } catch (Exception e) {
            // The host is looked up again because it may have gone while the work failed; with no
            // host the error is only logged.
            EditViewHyper hyper = getHyper();
            if (hyper != null) {
                hyper.showErrorDialog(e, (dialog, which) -> hyper.onDialogDismissed(dialog, which));
                return null;
            }
            Utils.logLine("XOneAndroidFramework", "CreateTabsTask.call(): Exception happened and activity is null");
            e.printStackTrace();
            return null;
        } finally {
            // A start() that comes before this block queues onto the old executor, whose queued
            // work still runs after shutdown(); one that comes after finds null and creates a new
            // executor.
            synchronized (this) {
                ExecutorService executorService = this.executor;
                if (executorService != null) {
                    try {
                        executorService.shutdown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.executor = null;
                }
            }
        }
        return null;
    }

    public synchronized void start() {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CreateTabsExecutor"));
        }
        this.executor.submit(this);
    }

    @Override
    public void onPostExecute(Object obj) {
        TaskRunner.publishResult(this, obj);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        TaskRunner.publishProgress(this, values);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    @Override
    public Future runExecutor(ExecutorService executorService) {
        return TaskRunner.runOn(this, executorService);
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
