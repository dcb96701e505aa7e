/*
 * Background job that runs the login-ok node of one record, then, through onPostExecute, either
 * calls notifyEntryStart or loads the entry's default view. call() records the outcome in loggedIn
 * and needsReload, which handleResult reads afterwards, so these fields only mean something once
 * call() has finished. Exceptions are returned rather than thrown, and shown in an error dialog
 * when the entry is still open.
 */
package app.task2;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class LoginOkTask implements AsyncJob {
    public final WeakReference<mainEntry> entryRef;
    public final IXoneCollection collection;
    public final long recordId;
    /**
     * Stays false if the entry is gone, the record is missing or the node throws. In those cases
     * handleResult does nothing on the success path.
     */
    public boolean loggedIn;
    public boolean needsReload;

    public LoginOkTask(mainEntry entry, IXoneCollection collection, long objId) {
        this.entryRef = new WeakReference<>(entry);
        this.collection = collection;
        this.recordId = objId;
        this.loggedIn = false;
        this.needsReload = false;
    }

    private mainEntry getEntry() {
        mainEntry entry = entryRef.get();
        if (entry == null || entry.isClosed()) {
            return null;
        }
        return entry;
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("LoginOkTask");
        mainEntry entry = getEntry();
        if (entry == null) {
            return null;
        }
        IXoneObject object = collection.get(recordId);
        if (object == null) {
            return null;
        }
        try {
            object.ExecuteNode("login-ok");
            // The app-wide zoom flag and both result fields are set only after the node ran
            // without throwing.
            xoneApp.getInstance().zoom = true;
            loggedIn = true;
            // Whether the entry has an entry point is read here and acted on later in
            // handleResult.
            needsReload = entry.hasEntryPoint();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    public void handleResult(Exception e) {
        // The entry is looked up again, since it may have closed after call() ran.
        mainEntry entry = getEntry();
        if (e != null) {
            if (entry == null) {
                e.printStackTrace();
            } else {
                entry.showErrorDialog(e, (dialog, i) -> entry.onErrorDialogClosed("LoginOkTask"));
            }
        } else {
            try {
                if (entry != null && loggedIn) {
                    if (needsReload) {
                        entry.notifyEntryStart();
                    } else {
                        entry.loadDefaultView();
                    }
                }
            } catch (Exception ex) {
                // entry is not null here, because the calls that can throw run only after the null
                // check.
                entry.handleError(ex);
            }
        }
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object... progress) {
        TaskRunner.publishProgress(this, progress);
    }

    @Override
    public void onPostExecute(Object result) {
        handleResult((Exception) result);
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
    }

    @Override
    public Future runSerially() {
        return TaskRunner.runOnSerialExecutor(this);
    }

    @Override
    public Future runSeriallyAsyncTask() {
        return TaskRunner.runOnSerialAsyncTaskExecutor(this);
    }

    @Override
    public Future runExecutor(ExecutorService executor) {
        return TaskRunner.runOn(this, executor);
    }
}
