/*
 * Keeps at most one ScriptBroadcastReceiver per action in a map, which records the receiver needed
 * when unregistering. Register reads an options object with action, onReceive, local and exported,
 * removes any earlier receiver for that action, and registers the new one. Send builds an Intent
 * from the optional data object, sets its action and broadcasts it. VBScript calls through Invoke
 * are rejected; scripts reach the methods through the functions added in the constructor.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;

import app.receivers.ScriptBroadcastReceiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.StringUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import invocation.CallContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;

/**
 * Lets JavaScript register callbacks for broadcast actions and send broadcasts. It works
 * in-process through LocalBroadcastManager or system-wide through the context.
 */
@ScriptAllowed
@Keep
public final class AppBroadcastManager extends BaseFunction implements IRuntimeObject {
    private final Context context;
    private final LocalBroadcastManager localBroadcastManager;
    private final ScriptEnvironment scriptRuntime;
    /**
     * Maps each action to its receiver. Register replaces an existing entry; unregister removes
     * it.
     */
    private final Map<String, ScriptBroadcastReceiver> mapRegisteredReceivers;

    public AppBroadcastManager(final Context aContext, final ScriptEnvironment aRuntime) {
        context = aContext.getApplicationContext();
        scriptRuntime = aRuntime;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        mapRegisteredReceivers = new HashMap<>();
        XOneJavascript.addFunctions(this);
    }

    private void unregisterInternal(final String aAction) {
        if (!TextUtils.isEmpty(aAction)) {
            final ScriptBroadcastReceiver receiver = mapRegisteredReceivers.remove(aAction);

            if (receiver != null) {
                // A receiver must be removed from the manager it was registered with; isAsync()
                // decides whether that is the local manager or the context.
                if (receiver.isAsync()) {
                    localBroadcastManager.unregisterReceiver(receiver);
                } else {
                    context.unregisterReceiver(receiver);
                }
            }
        }
    }

    @Override
    public MethodSignature GetTypeInfo(final String sName) {
        // No VBScript signatures are exposed, which matches Invoke always throwing.
        return null;
    }

    @Override
    public Object Invoke(final String sName, final CallContext callType, final Object[] params) {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
        // The new instance starts with an empty map; receivers registered through this instance
        // stay registered.
        return new AppBroadcastManager(context, scriptRuntime);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return AppBroadcastManager.class.getSimpleName();
    }

    @Override
    public Object GetPropertyManager(final String aPropertyName, final Object[] params) {
        return null;
    }

    @Override
    public ScriptStack getScope() {
        // Unlike some sibling objects, this does not check scriptRuntime for null before use.
        return scriptRuntime.getStack();
    }

    @ScriptAllowed
    public AppBroadcastManager register(final Object... params) {
        Utils.checkArgsPresent("Register", params);
        Utils.checkArgCount("Register", params, 1);

        if (!(params[0] instanceof NativeObject)) {
            throw new IllegalArgumentException("Register" + "(): Argument must be a builder object");
        }

        final NativeObject receiverDataScriptObject = (NativeObject) params[0];
        final String functionName = ScriptUtils.getStringOr(receiverDataScriptObject, "action", null);
        final Object callback = ScriptUtils.getRawOr(receiverDataScriptObject, "onReceive", null);
        // Defaults: local is true and exported is false, so a bare {action, onReceive} registers
        // an in-process receiver.
        final boolean aLocal = ScriptUtils.getBoolean(receiverDataScriptObject, "local", true);
        final boolean aExported = ScriptUtils.getBoolean(receiverDataScriptObject, "exported", false);

        if (TextUtils.isEmpty(functionName)) {
            throw new IllegalArgumentException("Register" + "(): Error, empty action parameter");
        }

        if (callback == null) {
            throw new IllegalArgumentException("Register" + "(): Error, empty callback parameter");
        }

        //remove previous if existed
        unregisterInternal(functionName);

        final IntentFilter filter = new IntentFilter(functionName);
        final ScriptBroadcastReceiver receiver = new ScriptBroadcastReceiver(callback, aLocal);

        if (aLocal) {
            localBroadcastManager.registerReceiver(receiver, filter);
        } else {
            // On API 33 and above, a context-registered receiver is given an explicit exported or
            // not-exported flag; older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final int receiverFlags = aExported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED;
                context.registerReceiver(receiver, filter, receiverFlags);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }

        // The map is updated only after registration succeeds, so a failed registration leaves no
        // entry.
        mapRegisteredReceivers.put(functionName, receiver);

        // Returning this allows chained calls such as register({...}).send({...}).
        return this;
    }

    @ScriptAllowed
    public AppBroadcastManager send(final Object... params) throws JSONException {
        Utils.checkArgsPresent("Send", params);
        Utils.checkArgCount("Send", params, 1);

        if (!(params[0] instanceof NativeObject)) {
            throw new IllegalArgumentException("Send" + "(): Argument must be a builder object");
        }

        final NativeObject sendDataScriptObject = (NativeObject) params[0];
        final String aAction = ScriptUtils.getStringOr(sendDataScriptObject, "action", null);
        final NativeObject aData = ScriptUtils.getScriptObjectOr(sendDataScriptObject, "data", null);
        final boolean aLocal = ScriptUtils.getBoolean(sendDataScriptObject, "local", true);

        if (TextUtils.isEmpty(aAction)) {
            throw new IllegalArgumentException("Send" + "(): Error, empty action parameter");
        }

        final Intent receiverIntent = ScriptUtils.toIntent(aData);
        // The action is set after the Intent is built, so the given action is the one delivered.
        receiverIntent.setAction(aAction);

        if (aLocal) {
            // Because local defaults to true, a broadcast stays in-process unless the script
            // passes local: false.
            localBroadcastManager.sendBroadcast(receiverIntent);
        } else {
            context.sendBroadcast(receiverIntent);
        }

        return this;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        {
            builder.append("App broadcast manager script object to send messages app-wide.");

            if (mapRegisteredReceivers.isEmpty()) {
                builder.append("\nNo receivers registered yet");
            } else {
                builder.append("\nRegistered receivers:");

                // HashMap iteration order is unspecified, so receivers may be listed in any order.
                for(Map.Entry<String, ScriptBroadcastReceiver> entry : mapRegisteredReceivers.entrySet()) {
                    final String action = entry.getKey();
                    final ScriptBroadcastReceiver receiver = entry.getValue();

                    builder.append('\n');
                    builder.append(action);
                    builder.append(" -> ");
                    builder.append(receiver.toString());
                }
            }
        }

        return builder.toString();
    }

    @ScriptAllowed
    public AppBroadcastManager unregister(final Object... params) {
        Utils.checkArgsPresent("Unregister", params);
        Utils.checkArgCount("Unregister", params, 1);

        // A missing or non-string argument becomes null and is rejected by the check below.
        final String action = StringUtils.asStringOr(params[0], null);

        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("Unregister" + "(): Error, empty action parameter");
        }

        // An action with no registered receiver is silently ignored.
        unregisterInternal(action);

        return this;
    }
}
