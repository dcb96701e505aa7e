/*
 * Handles the result of an activity started with request code 4000 by running a script callback
 * with the result code and a wrapper around the returned extras. The script runs as a
 * JavascriptTask on an executor that this handler creates on first use. Errors from setting up the
 * task are logged through the host.
 */
package app.callbacks2;

import android.content.Intent;
import android.os.Bundle;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.RequestResultHandler;
import app.task3.NamedThreadFactory;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ScriptActivityCallback implements RequestResultHandler {

    /**
     * Created on the first result, with zero core threads, one maximum thread and an unbounded
     * queue. Scripts from successive results therefore run one at a time in arrival order on at
     * most one thread, which is not kept alive when idle.
     */
    public ExecutorService executor;

    public final AppContext host;
    public final IXoneObject dataObject;
    public final Object callback;

    public ScriptActivityCallback(final AppContext host, final IXoneObject dataObject, final Object callback) {
        this.host = host;
        this.dataObject = dataObject;
        this.callback = callback;
    }

    public void handleError(final Exception error) {
        if (error == null) {
            return;
        }

        final ActivityHost2 fragmentManager = (ActivityHost2) this.host.getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.logError(error);

            return;
        }

        error.printStackTrace();
    }

    @Override
    public int getRequestCode() {
        return 4000;
    }

    @Override
    public void onActivityResult(final int resultCode, final Intent data) {
        try {
            // A null intent gives a null bundle, which is still wrapped and passed to the script.
            final Bundle bundle = data != null ? data.getExtras() : null;

            if (executor == null) {
                executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("ScriptStartActivityThread"));
            }

            // Not silent, so the task logs script failures itself; this catch only sees errors
            // raised while starting it.
            new JavascriptTask(this.host, this.dataObject, false,
                    this.callback, resultCode, new ScriptBundleWrapper(bundle))
                    .runExecutor(executor);
        } catch (final Exception error) {
            handleError(error);
        }
    }
}
