/*
 * Exposes one script-callable debug action, WriteStringToLog, which writes a string to the
 * platform log. Callers can reach it two ways. VBScript-style callers go through GetTypeInfo and
 * Invoke, which match the method name case-insensitively against a one-entry signature table.
 * JavaScript callers reach the annotated writeStringToLog directly once the constructor has
 * registered the object's functions. Calling the object as a JavaScript function yields a fresh
 * instance sharing the same app and data references.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.script.ScriptDescriptor;

import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;

import app.util.StringUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import invocation.CallContext;

@Keep
public final class SystemDebug extends BaseFunction implements IRuntimeObject {

    private final AppContext app;
    private final IXoneApp appData;

    public SystemDebug(AppContext app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        return null;
    }

    /// region Type info

    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    /**
     * Builds the signature table once at class load. Keys are lower-cased with Locale.US, and
     * GetTypeInfo lowers its input the same way, so WriteStringToLog is found whatever casing the
     * script uses.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature> map = new Hashtable<>();
        ScriptDescriptor descriptor;

        descriptor = new ScriptDescriptor("WriteStringToLog", StateConstants.firstState);
        descriptor.addParameter("Value", 1, false);
        map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        return map;
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        methodName = methodName.toLowerCase(Locale.US);
        if(mapTypeInfo.containsKey(methodName))
            return mapTypeInfo.get(methodName);
        return null;
    }

    /// endregion

    @Override
    public Object Invoke(String methodName, CallContext callContext, Object[] args) {
        // Only method calls are served; a property read or write of any name is refused before the
        // name is looked at.
        if(callContext != CallContext.Method)
            throw new UnsupportedOperationException("This object has no properties, only methods");

        if(methodName.toLowerCase(Locale.US).equals("writestringtolog")) {
            return writeStringToLog(args);
        }

        throw new UnsupportedOperationException(methodName + " not implemented");
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Each script-side call gets a new object bound to the same app and data, rather than this
        // instance.
        return new SystemDebug(app, appData);
    }

    @Override
    public String getName() {
        return "SystemDebug";
    }

    ////////////////////////////////////////////////////////
    // Object implementation
    ///////////////////////////////////////////////////////
    @Override
    public ScriptStack getScope() {
        // Requires appData to also be a ScriptEnvironment; any other IXoneApp fails the cast here.
        return ((ScriptEnvironment) appData).getStack();
    }

    /**
     * Writes to logcat the given string data.
     */
    @ScriptAllowed
    public Object writeStringToLog(Object... args) {

        Utils.checkArgsPresent("WriteStringToLog", args);
        Utils.checkArgCount("WriteStringToLog", args, 1);

        String s = StringUtils.safeToString(args[0], null);
        // A null argument, or one whose text is empty, writes nothing. Both cases return null,
        // just as a logged write does.
        if(TextUtils.isEmpty(s)) return null;

        Utils.logLine("XOneAndroidFramework", s);
        return null;
    }

}
