/*
 * Lets scripts call the @ScriptAllowed methods of any object. The constructor collects those
 * methods by reflection, registers them with XOneJavascript, and builds a table from lower-cased
 * name to signature. GetTypeInfo answers lookups from that table. Invoke scans the same method
 * list for a case-insensitive name match and calls the match reflectively, passing the whole
 * script argument array as one parameter. Names are lower-cased with Locale.US, so matching does
 * not depend on the device language.
 */
package com.pelvera.android.script.plugins;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.error.Reflect;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.script.ScriptDescriptor;

import invocation.CallContext;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

@Keep
public final class RuntimeObjectWrapper extends BaseFunction implements IRuntimeObject {
    private final Context context;
    private final Class<?> clazz;
    private final IXoneApp appData;
    private final Object object;
    private final Map<String, MethodSignature> mapTypeInfo;
    private final List<Method> lstScriptAllowedMethods;

    public RuntimeObjectWrapper(Context ctx, IXoneApp app, Object wrappedObject) {
        if (wrappedObject == null) {
            throw new NullPointerException("Error while wrapping plugin object, object is null");
        }
        context = ctx.getApplicationContext();
        appData = app;
        clazz = wrappedObject.getClass();
        object = wrappedObject;
        // This list must be set before createTypeInfoData and addFunctions run, because both read
        // it.
        lstScriptAllowedMethods = Reflect.getAnnotatedMethods(clazz, ScriptAllowed.class);
        mapTypeInfo = createTypeInfoData();
        XOneJavascript.addFunctions(lstScriptAllowedMethods, this, wrappedObject);
    }

    private Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> ret = new Hashtable<>();

        for (final Method method : lstScriptAllowedMethods) {
            if (method == null) {
                continue;
            }

            final String sMethodName = method.getName();
            final ScriptDescriptor methodSignature = new ScriptDescriptor(sMethodName, StateConstants.firstState);
            // Any number of arguments, all handed on to the method as its Object[] (see Invoke).
            methodSignature.addParameter("args", 7, true);

            // Overloads share a lower-cased key, so a later method in the list overwrites an
            // earlier one here.
            ret.put(sMethodName.toLowerCase(Locale.US), methodSignature);
        }

        return ret;
    }

    @Override
    public MethodSignature GetTypeInfo(String sName) {
        // sName must not be null, because toLowerCase would throw a NullPointerException.
        final String  name = sName.toLowerCase(Locale.US);

        if (mapTypeInfo.containsKey(name)) {
            return mapTypeInfo.get(name);
        }

        return null;
    }

    @Override
    public Object Invoke(String sName, CallContext callType, Object[] params) {
    	if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("Empty function name argument");

        if (callType != CallContext.Method) {
            throw new UnsupportedOperationException("Only method invocations is supported on this object");
        }

        final String sNameToInvoke = sName.toLowerCase(Locale.US);
        Method methodToInvoke = null;

        for(final Method method : lstScriptAllowedMethods) {
            if (method == null) {
                continue;
            }

            // The first match in list order wins, so only one method of an overloaded name is
            // reachable. Lookup is a linear scan of the list, not a use of mapTypeInfo.
            if (method.getName().toLowerCase(Locale.US).compareTo(sNameToInvoke) == 0) {
                methodToInvoke = method;
                break;
            }
        }
        
        if (methodToInvoke != null) {
            try {
                // The cast passes params as one argument instead of spreading it as varargs. For
                // example, a script call with ("a", 1) reaches the method as a single Object[] of
                // length 2, so the target is expected to declare one array parameter.
                return methodToInvoke.invoke(object, (Object) params);
            } catch (Throwable e) {
                // sneakyThrow never returns; the throw only satisfies the compiler. Reflection
                // exceptions such as InvocationTargetException leave unchanged.
                throw sneakyThrow(e);
            }
        }

        throw new UnsupportedOperationException("Method " + sName + " not implemented on " + clazz.getName());
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the wrapper as a JavaScript function returns a new wrapper around the same
        // object, which repeats the reflection and registration done in the constructor.
        return new RuntimeObjectWrapper(context, appData, object);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return clazz.getSimpleName();
    }

    @Override
    public Object GetPropertyManager(String sName, Object[] params) {
        return null;
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    // Rethrows the given throwable as it is, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
