/*
 * Runs either a script function or a named node of a data object as an asynchronous job and
 * returns its result. With a function, the function's parent scope has "self" bound to the data
 * object for the call and restored afterwards; without one, the data object's ExecuteNode runs the
 * named node. Failures yield null and are logged through the host's fragment manager unless the
 * task is silent. Lifecycle hooks and the ways to schedule the job are delegated to TaskRunner.
 */
package app.callbacks2;

import android.text.TextUtils;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.task3.AsyncJob;
import app.task3.TaskRunner;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class JavascriptTask implements AsyncJob {
    public final AppContext host;
    public final IXoneObject dataObject;
    public final boolean silent;
    public final Object callback;
    public final String nodeName;
    public final Object[] args;

    /**
     * Each constructor sets exactly one of callback and nodeName. This one requires a non-null
     * callback and rejects null after the fields are assigned.
     */
    public JavascriptTask(final AppContext host, final IXoneObject dataObject, final boolean silent, final Object callback, final Object... args) {
        this.host = host;
        this.dataObject = dataObject;
        this.silent = silent;
        this.callback = callback;
        this.nodeName = null;
        this.args = args;

        if (callback == null) {
            throw new IllegalArgumentException("Empty javascript callback argument");
        }
    }

    /**
     * Requires a non-empty node name. The data object is checked only when the task runs, so a
     * null one fails in call rather than here.
     */
    public JavascriptTask(final AppContext host, final IXoneObject dataObject, final boolean silent, final String nodeName, final Object... args) {
        this.host = host;
        this.dataObject = dataObject;
        this.silent = silent;
        this.callback = null;
        this.nodeName = nodeName;
        this.args = args;

        if (TextUtils.isEmpty(nodeName)) {
            throw new IllegalArgumentException("Empty callback node argument");
        }
    }

    @Override
    public Object call() {
        try {
            if (this.callback != null) {
                Scriptable parentScope = null;

                if (this.callback instanceof Function) {
                    parentScope = ((Function) this.callback).getParentScope();
                }

                if (parentScope == null) {
                    // A non-Function callback, or one without a parent scope, is called without
                    // touching any "self".
                    return XOneJavascript.invokeOnObject(this.callback, args);
                }

                final Object objBackup = ScriptableObject.getProperty(parentScope, "self");
                ScriptableObject.putProperty(parentScope, "self", this.dataObject);

                try {
                    // The return sits inside try, so the finally restores the previous "self"
                    // after the result is computed, including when the script throws.
                    return XOneJavascript.invokeOnObject(this.callback, args);
                } finally {
                    ScriptableObject.putProperty(parentScope, "self", objBackup);
                }
            } else if (TextUtils.isEmpty(nodeName)) {
                throw new IllegalArgumentException("Nothing to execute");
            } else if (this.dataObject == null) {
                throw new IllegalArgumentException("Data object must not be null");
            }

            return this.dataObject.ExecuteNode(this.nodeName, args);
        } catch (final Exception e) {
            // Silent tasks return null without logging anything.
            if (this.silent) {
                return null;
            }

            final ActivityHost2 fragmentManager = (ActivityHost2) host.getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.logError(e);

                return null;
            }

            // With no fragment manager the trace is printed, and control falls through to the
            // final null.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(final Object result) {
        TaskRunner.publishResult(this, result);
    }

    @Override
    public void onPreExecute() {
        TaskRunner.onPreExecute(this);
    }

    @Override
    public void onProgressUpdate(final Object... values) {
        TaskRunner.publishProgress(this, values);
    }

    @Override
    public Future postToUiThread(final Runnable job) {
        return TaskRunner.postToUiThread(this, job);
    }

    /**
     * runExecutor uses the given executor, while runSerially and runSeriallyAsyncTask go through
     * TaskRunner's serial executors.
     */
    @Override
    public Future runExecutor(final ExecutorService executor) {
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
