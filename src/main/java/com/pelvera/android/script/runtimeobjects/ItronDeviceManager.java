/*
 * Exposes a script object that binds a driver service, sends JSON commands to it, and passes its
 * connection and status events back to script callbacks. A script calls connect with an object
 * holding onConnected, onDisconnected and onMessage. connect stores those callbacks, creates a
 * DriverServiceConnection with this object as its callback, and binds it. send works only after
 * connect has created the connection; status replies come back through a StatusListener into
 * onStatusUpdated, which parses them and calls onMessage. onDisconnected, reached from the service
 * or from disconnect, runs the script callback and then clears all connection state, so the script
 * must call connect again.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;

import invocation.CallContext;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.driver.DriverInterface;
import app.driver.DriverCallback;
import app.script.ScriptDescriptor;
import app.service.DriverServiceCallback;
import app.service.DriverServiceConnection;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

@ScriptAllowed
public final class ItronDeviceManager extends BaseFunction implements IRuntimeObject, DriverServiceCallback {
    public final Context context;
    public final IXoneApp xoneApp;
    /**
     * Taken from the global scope's "self" at connect time and set as "self" while callbacks run;
     * clear() leaves it as it is.
     */
    public IXoneObject selfObject;
    /**
     * Script values read from connect's parameter object; this one and the next two are null
     * before connect and after clear().
     */
    public Object messageCallback;
    public Object connectCallback;
    public Object disconnectCallback;
    /**
     * Null until connect; clear() drops it, so the next connect builds a new one.
     */
    public DriverServiceConnection connection;
    /**
     * Created by the first send and reused for later sends until clear() drops it.
     */
    public StatusListener sendListener;
    /**
     * Descriptors keyed by lower-cased method name, so GetTypeInfo can match any casing.
     */
    public static final Map typeInfo = ItronDeviceManager.createTypeInfoData();

    private static final String NAME = "ItronDeviceManager";

    private static void log(String msg) {
        Utils.logLine(NAME, msg);
    }

    /**
     * Keeps the application context rather than the caller's, which getApp later casts to
     * AppContext.
     */
    public ItronDeviceManager(final Context context, final IXoneApp xoneApp) {
        this.context = context.getApplicationContext();
        this.xoneApp = xoneApp;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Only drops references and does not unbind, so a caller holding a bound connection must
     * unbind first.
     */
    private void clear() {
        connection = null;
        sendListener = null;
        connectCallback = null;
        disconnectCallback = null;
        messageCallback = null;
    }

    /**
     * An unbind failure is printed and ignored so the fields are reset anyway.
     */
    private void unbindAndClear() {
        if (connection != null) {
            try {
                connection.unbindDriverService();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        clear();
    }

    private static Map createTypeInfoData() {
        final Map map = new Hashtable();
        {
            ScriptDescriptor descriptor = new ScriptDescriptor("Connect",
                    StateConstants.firstState);
            map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
        }
        {
            ScriptDescriptor descriptor = new ScriptDescriptor("Disconnect",
                    StateConstants.firstState);
            map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
        }

        {
            ScriptDescriptor descriptor = new ScriptDescriptor("Send",
                    StateConstants.firstState);

            descriptor.addParameter("JsonCommand", 1, false);

            map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);
        }
        return map;
    }

    private AppContext getApp() {
        return (AppContext) context.getApplicationContext();
    }

    /**
     * Returns null when there is no global scope or its "self" is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) {
            return null;
        }
        final Object obj = scope.get("self");
        if (obj instanceof IXoneObject) {
            return (IXoneObject) obj;
        }
        return null;
    }

    /**
     * Errors go to the hosting activity if it is an ActivityHost2, otherwise to the settings
     * reporter, otherwise to the stack trace.
     */
    private void handleError(final Exception any) {
        if (any == null) {
            return;
        }
        final AppContext app = getApp();
        final FragmentActivity fm = app.getFragmentManager();
        if (fm instanceof ActivityHost2) {
            ((ActivityHost2) fm).handleError(any);
            return;
        }
        final ErrorReporter reporter = app.getSettings();
        if (reporter != null) {
            reporter.logError(any);
        } else {
            any.printStackTrace();
        }
    }

    /**
     * Callbacks that are not Functions, or have no parent scope, are invoked without touching
     * "self". Otherwise the scope's previous "self" is restored in finally, even if the callback
     * throws. Exceptions go to handleError instead of reaching the driver service thread that
     * called in.
     */
    private void invokeCallback(final Object callback, final Object... args) {
        try {
            if (!(callback instanceof Function)) {
                XOneJavascript.invokeOnObject(callback, args);
                return;
            }
            final Function cb = (Function) callback;
            final Scriptable scope = cb.getParentScope();
            if (scope == null) {
                XOneJavascript.invokeOnObject(callback, args);
                return;
            }
            final Object prev = ScriptableObject.getProperty(scope, "self");
            ScriptableObject.putProperty(scope, "self", selfObject);
            try {
                XOneJavascript.invokeOnObject(callback, args);
            } finally {
                ScriptableObject.putProperty(scope, "self", prev);
            }
        } catch (Exception any) {
            handleError(any);
        }
    }

    /**
     * Calling the function from script yields a new manager with the same context and app but its
     * own connection and callbacks.
     */
    @Override
    public Object call(final org.mozilla.javascript.Context ctx, final Scriptable scope,
                       final Scriptable thisObj, final Object[] args) {
        return new ItronDeviceManager(context, xoneApp);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return NAME;
    }

    @Override
    public final MethodSignature GetTypeInfo(String funcName) {
        final String name = funcName.toLowerCase(Locale.US);
        if (typeInfo.containsKey(name)) {
            return (MethodSignature) typeInfo.get(name);
        }
        return null;
    }

    @Override
    public Object GetPropertyManager(String memberName, Object[] args) {
        return null;
    }

    @ScriptAllowed
    public ItronDeviceManager connect(final Object... args) {
        Utils.checkArgsPresent("Connect", args);
        Utils.checkArgCount("Connect", args, 1);

        // A first argument that is not a NativeObject fails here with a ClassCastException.
        final NativeObject params = (NativeObject) args[0];
        connectCallback = ScriptUtils.getRawOr(params, "onConnected", null);
        disconnectCallback = ScriptUtils.getRawOr(params, "onDisconnected", null);
        messageCallback = ScriptUtils.getRawOr(params, "onMessage", null);

        // All three callbacks are required. If any is missing, any bound connection is unbound and
        // every field is reset, so no partial callback set survives the exception.
        if (connectCallback == null) {
            unbindAndClear();
            throw new IllegalArgumentException("Connect" + "(): Empty onConnected callback argument");
        }
        if (disconnectCallback == null) {
            unbindAndClear();
            throw new IllegalArgumentException("Connect" + "(): Empty onDisconnected callback argument");
        }
        if (messageCallback == null) {
            unbindAndClear();
            throw new IllegalArgumentException("Connect" + "(): Empty onMessage callback argument");
        }
        // Captured before binding so that the onConnected callback already sees this "self".
        selfObject = getSelfObject();
        // A repeated connect reuses the existing connection and binds it again.
        if (connection == null) {
            connection = new DriverServiceConnection(context, this);
        }
        connection.bindDriverService();
        return this;
    }

    @ScriptAllowed
    public boolean isConnected(final Object... args) {
        if (connection == null) {
            return false;
        }
        return connection.isConnected();
    }

    @ScriptAllowed
    public ItronDeviceManager disconnect(final Object... args) {
        if (connection == null) {
            return this;
        }
        try {
            connection.unbindDriverService();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        onDisconnected();
        return this;
    }

    /**
     * Accepts a NativeObject, serialized to JSON, or any CharSequence, passed through as is. The
     * argument is checked before the connection, so a bad argument is reported even when not
     * connected. It returns "" at once; replies arrive later through sendListener.
     */
    @ScriptAllowed
    public String send(final Object... args) {
        Utils.checkArgsPresent("Send", args);
        Utils.checkArgCount("Send", args, 1);
        final Object json = args[0];
        if (json == null) {
            throw new IllegalArgumentException("Send" + "(): Parameter cannot be null");
        }
        final String jsonString;
        if (json instanceof NativeObject) {
            jsonString = ScriptUtils.toJsonString(json);
        } else if (json instanceof CharSequence) {
            jsonString = json.toString();
        } else {
            throw new IllegalArgumentException("Send" + "(): Unknown parameter of type " + json.getClass().getSimpleName());
        }

        if (connection == null) {
            throw new IllegalStateException("Service not connected");
        }
        if (sendListener == null) {
            sendListener = new StatusListener(this);
        }
        connection.sendRequest(jsonString, sendListener);
        return "";
    }

    @Override
    public final Object Invoke(String memberName, CallContext context, Object[] args) {
        // Lower-casing lets "Send" and "SEND" reach the same case; any other name throws.
        final String name = memberName.toLowerCase(Locale.US);

        switch (name) {
            case "connect":
                return connect(args);
            case "send":
                return send(args);
            case "disconnect":
                return disconnect(args);
        }

        throw new IllegalArgumentException(getName() + ": " +
                "Function/method/property " + memberName + " not implemented.");
    }

    @Override
    public final ScriptStack getScope() {
        return null;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final String getDefaultMethod() {
        return "";
    }

    @Override
    public void onConnected(DriverInterface desc) {
        log("ItronDriverConnection.onConnected()");
        if (connectCallback != null) {
            invokeCallback(connectCallback);
        }
    }

    @Override
    public void onDisconnected() {
        log("ItronDriverConnection.onDisconnected()");
        if (disconnectCallback != null) {
            invokeCallback(disconnectCallback);
        }
        clear();
    }

    /**
     * For example "{\"ok\":true}" reaches onMessage as a script object, "ready" as the plain
     * string, and null or "" as "".
     */
    public void onStatusUpdated(final String src) {
        log("ItronDriverConnection.onStatusUpdated(): " + src);
        if (messageCallback != null) {
            final Object obj = parseJson(src);
            invokeCallback(messageCallback, obj);
        }
    }

    /**
     * Only JSON objects are converted; a top-level JSON array fails the JSONObject parse and is
     * returned as raw text.
     */
    public final Object parseJson(final String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }
        try {
            final JSONObject json = new JSONObject(src);
            return JsConversions.jsonObjectToScriptable(json);
        } catch (JSONException any) {
            // Not a JSON object: hand the raw text to the callback
        }
        return src;
    }

    /**
     * Driver-side callback that forwards each status string to its owner manager.
     */
    public static class StatusListener extends DriverCallback.Stub {
        public final ItronDeviceManager owner;

        public StatusListener(final ItronDeviceManager owner) {
            this.owner = owner;
        }

        @Override
        public void onStatusUpdated(String statusAsJson) {
            owner.onStatusUpdated(statusAsJson);
        }
    }
}
