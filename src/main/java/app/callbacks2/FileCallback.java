/*
 * Adapts an HTTP response handler to script callbacks for a request whose result is a string. On
 * completion it calls the error callback on failure or the success callback with the result, and
 * it turns progress into a whole percentage for the progress callback. Each script call runs with
 * the function's "self" temporarily pointed at the given data object. Exceptions from the scripts
 * are logged through the host's fragment manager or printed.
 */
package app.callbacks2;

import http.HttpErrorResponse;
import http.ResponseHandler;

import android.content.Context;

import app.core.ActivityHost2;
import app.core.AppContext;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class FileCallback implements ResponseHandler {

    public final Context context;
    public final Object successCallback;
    public final Object progressCallback;
    public final Object errorCallback;
    public final IXoneObject dataObject;

    public FileCallback(
            final Context context,
            final Object successCallback,
            final Object progressCallback,
            final Object errorCallback,
            final IXoneObject dataObject
    ) {

        this.context = context;
        this.successCallback = successCallback;
        this.progressCallback = progressCallback;
        this.errorCallback = errorCallback;
        this.dataObject = dataObject;
    }

    @Override
    public void onResponse(final HttpErrorResponse response) {
        ResponseHandler.super.onResponse(response);
    }

    @Override
    public void onComplete(final Exception error, final HttpErrorResponse response, final Object result) {
        // The result object is cast to String, so a non-string result throws ClassCastException
        // here, before handleResult's own try.
        handleResult(error, response, (String) result);
    }

    @Override
    public void onProgress(final HttpErrorResponse response, final long bytesCompleted, final long bytesTotal) {
        try {
            // Integer percentage: 300 of 1200 bytes gives 100*300/1200 = 25. A zero total throws
            // ArithmeticException, which goes to notifyError instead of the progress callback.
            final long progress = 100 * bytesCompleted / bytesTotal;
            invokeCallback(this.progressCallback, progress);
        } catch (Exception e) {
            notifyError(e);
            return;
        }
    }

    public final AppContext getHost() {
        // Relies on the application context being the app's AppContext; otherwise the cast throws
        // ClassCastException.
        return ((AppContext) getAppContext());
    }

    public final Context getAppContext() {
        return this.context.getApplicationContext();
    }

    public final void notifyError(final Throwable error) {
        if (error == null) {
            return;
        }

        final ActivityHost2 fragmentManager = (ActivityHost2) getHost().getFragmentManager();
        if (fragmentManager == null) {
            error.printStackTrace();
        } else {
            fragmentManager.logError(error);
        }
    }

    public final void invokeCallback(final Object callback, final Object... args) {
        if (callback == null) {
            return;
        }

        // Only a Function carries a parent scope; any other callback, or a function without one,
        // is invoked directly with no "self" swap.
        Scriptable parentScope = null;

        if (callback instanceof Function) {
            parentScope = ((Function) callback).getParentScope();
        }

        if (parentScope == null) {
            XOneJavascript.invokeOnObject(callback, args);

            return;
        }

        // The scope's previous "self" is saved and restored in finally, so the swap lasts only for
        // this call, even if the script throws.
        final Object objBackup = ScriptableObject.getProperty(parentScope, "self");
        ScriptableObject.putProperty(parentScope, "self", this.dataObject);

        try {
            XOneJavascript.invokeOnObject(callback, args);
        } finally {
            ScriptableObject.putProperty(parentScope, "self", objBackup);
        }
    }

    public void handleResult(final Exception error, final HttpErrorResponse response, final String result) {
        try {
            if (error != null) {
                error.printStackTrace();
                // Every error, whatever its kind, is reported with a fixed 404 code and a fixed
                // message; the exception itself is only printed.
                invokeCallback(this.errorCallback, 404, "No hay fichero");
            } else {
                invokeCallback(this.successCallback, result);
            }
        } catch (final Exception error2) {
            notifyError(error2);
        }
    }
}
