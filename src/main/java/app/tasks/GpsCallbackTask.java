/*
 * Runs one named node of an object as a background job, passing it the device location converted
 * to a script map. The constructor converts the Location up front, and call() then checks the node
 * name and the app, names the worker thread and executes the node. Any failure goes to the current
 * activity when it is an ErrorReporter and is otherwise printed. The lifecycle and scheduling
 * methods all hand this job to TaskRunner.
 */
package app.tasks;

import android.location.Location;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.task3.TaskRunner;
import app.task3.AsyncJob;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.mozilla.javascript.NativeObject;

import app.core.ErrorReporter;
import app.core.AppContext;

/**
 * Executes a GPS service callback node of an object, passing it the location.
 */
public final class GpsCallbackTask implements AsyncJob {

    public final NativeObject locationArgs;
    public final AppContext app;
    public final IXoneObject object;
    public final String nodeName;

    public GpsCallbackTask(
            AppContext app,
            IXoneObject object,
            String nodeName,
            Location location
    ) {
        this.object = object;
        this.app = app;
        this.nodeName = nodeName;
        // Converted once at construction, so call() passes the same prepared map on whichever
        // thread it later runs.
        this.locationArgs = GpsTools.locationToMap(location);
    }

    @Override
    public Void call() {

        try {
            // A null or empty name throws here and is caught below, so it ends up logged rather
            // than escaping call().
            if (TextUtils.isEmpty(nodeName)) {
                throw new IllegalArgumentException("Empty node name in GPS callback");
            }

            Thread.currentThread().setName("GpsServiceExecuteNodeAsyncTask::" + nodeName);

            IXoneApp xoneApp = app.getXoneApp();
            // Without an app nothing runs and nothing is reported; call() returns null on every
            // path.
            if (xoneApp == null) {
                return null;
            }

            // The node receives exactly one argument, the location map.
            object.ExecuteNode(nodeName, new NativeObject[]{locationArgs});
        } catch (Exception e) {
            FragmentActivity activity = app.getCurrentActivity();
            if (activity instanceof ErrorReporter) {
                ((ErrorReporter) activity).logError(e);
            } else {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        TaskRunner.dispatchResult(this, result);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        TaskRunner.publishProgress(this, values);
    }

    @Override
    public Future postToUiThread(Runnable action) {
        return TaskRunner.postToUiThread(this, action);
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
