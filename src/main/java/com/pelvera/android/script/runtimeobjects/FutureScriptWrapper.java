/*
 * Wraps a java.util.concurrent Future so scripts can cancel it, poll its state and wait for its
 * value. get blocks, optionally with a millisecond timeout, and then converts the value through
 * convertResult. getResult returns the raw value, and getResultObject is get with no timeout. An
 * ExecutionException is unwrapped, so the script sees the task's own failure rather than the
 * wrapper around it.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import app.util.JsonUtils;
import app.util.ValueConverter;

import app.error.Throwables;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
@Keep
public final class FutureScriptWrapper<T> extends BaseFunction {
    /**
     * Never null, because the constructor rejects null before storing it.
     */
    private final Future<T> future;

    public FutureScriptWrapper(Future<T> future) {
        if (future == null) {
            throw new IllegalArgumentException("Future object must not be null");
        }
        this.future = future;

        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    public boolean cancel() {
        // Passing true lets a task that is already running be interrupted; returns false if the
        // task had already finished or been cancelled.
        return future.cancel(true);
    }

    @ScriptAllowed
    public Object get(Object... args) throws InterruptedException, TimeoutException {
        try {
            Utils.checkArgRange("Get", args, 0, 1);

            long timeout = 0;
            if (args != null && args.length > 0) {
                // The optional argument is a timeout in milliseconds; a value that cannot be
                // converted falls back to the default 0.
                timeout = ValueConverter.toLongOr(args[0], 0);
            }

            T result;

            // Zero or a negative value means wait without limit; for example 1500 waits at most
            // 1.5 seconds and then throws TimeoutException to the script.
            if (timeout > 0) {
                result = future.get(timeout, TimeUnit.MILLISECONDS);
            } else {
                result = future.get();
            }

            // Result type in Xone is variable, it is necessary to do conversion
            return convertResult(result);
        } catch (ExecutionException e) {
            // Rethrows the exception raised inside the task instead of the ExecutionException that
            // wraps it.
            throw Throwables.propagateCause(e);
        }
    }

    @ScriptAllowed
    public Object getResult() throws InterruptedException {
        try {
            // The result is returned directly, without conversion
            return future.get();
        } catch (ExecutionException e) {
            throw Throwables.propagateCause(e);
        }
    }

    @ScriptAllowed
    public Object getResultObject() throws InterruptedException, TimeoutException {
        return get();
    }

    @ScriptAllowed
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @ScriptAllowed
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "Future (" + future.getClass().getSimpleName() + ")";
    }

    // Conversiones para devolver el valor en JavaScript
    private Object convertResult(Object result) {
        // The checks run in order, so a ScriptableObject is returned untouched before any JSON
        // handling. Text is tried first as a JSON object, then as a JSON array, and is otherwise
        // kept as plain text: {"a":1} becomes a script object, [1,2] becomes a script array, and
        // hello stays hello.
        if (result == null) {
            return null;
        }

        // The result may be:
        // - ScriptableObject scope object
        // - JSONObject
        // - JSONArray
        // - CharSequence (string, basic conversions) or CharSequence that could be parsed into a JSONObject or JSONArray
        // - Number
        // - Boolean
        // - Other: Convert to Scriptable

        if (result instanceof ScriptableObject) {
            return result;
        } else if (result instanceof JSONObject) {
            return JsConversions.jsonObjectToScriptable((JSONObject) result);
        } else if (result instanceof JSONArray) {
            return JsConversions.jsonArrayToScriptable((JSONArray) result);
        } else if (result instanceof CharSequence) {
            String strResult = result.toString();
            JSONObject objResult = JsonUtils.parseJsonObjectOrNull(strResult);
            if (objResult != null) {
                return JsConversions.jsonObjectToScriptable(objResult);
            } else {
                JSONArray arrResult = JsonUtils.parseJsonArray(strResult);
                return arrResult == null ? strResult : JsConversions.jsonArrayToScriptable(arrResult);
            }
        } else if (result instanceof Number || result instanceof Boolean) {
            return result;
        } else {
            // Any other value, such as a plain Java object, is handed to
            // JsConversions.toScriptable.
            return JsConversions.toScriptable(result);
        }
    }
}
