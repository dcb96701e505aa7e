/*
 * Background job that runs the login-fail node of one record of a collection, then reports back to
 * an entry screen held weakly. call() returns any exception instead of throwing it. onPostExecute
 * passes the result to handleResult, which shows an error dialog on failure or, on success, the
 * error message named by callbackName.
 */
package app.task2;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.task3.AsyncJob;
import app.task3.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class LoginFailTask implements AsyncJob {
    public final WeakReference<mainEntry> entryRef;
    public final IXoneCollection collection;
    public final long recordId;
    public final String callbackName;

    public LoginFailTask(mainEntry entry, IXoneCollection collection,
                               long recordId, String callbackName) {
        this.entryRef = new WeakReference<>(entry);
        this.collection = collection;
        this.recordId = recordId;
        this.callbackName = callbackName;
    }

    @Override
    public Exception call() {
        Thread.currentThread().setName("LoginFailTask");
        mainEntry entry = getEntry();
        if (entry == null) {
            return null;
        }
        // A missing record ends the job without an error, so handleResult takes the success path
        // and still shows the message.
        IXoneObject object = collection.get(recordId);
        if (object == null) {
            return null;
        }
        try {
            object.ExecuteNode("login-fail");
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Returns null when the entry has been collected or is closed, so call() and handleResult each
     * skip work for a gone screen.
     */
    public final mainEntry getEntry() {
        mainEntry entry = entryRef.get();
        if (entry == null || entry.isClosed()) {
            return null;
        }
        return entry;
    }

    public void handleResult(Exception e) {
        mainEntry entry = getEntry();
        if (e != null) {
            // Without a live entry the exception can only be printed. With one, closing the dialog
            // reports this job's name to onErrorDialogClosed.
            if (entry == null) {
                e.printStackTrace();
            } else {
                entry.showErrorDialog(e, (dialog, i) -> entry.onErrorDialogClosed("LoginFailTask"));
            }
        } else {
            if (entry == null) {
                return;
            }
            try {
                // Failures while showing the message go to the entry's own handleError.
                entry.showErrorMessage(callbackName);
            } catch (Exception ex) {
                entry.handleError(ex);
            }
        }
    }

    @Override
    public Future postToUiThread(Runnable runnable) {
        return TaskRunner.postToUiThread(this, runnable);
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
