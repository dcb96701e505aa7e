/*
 * Exposes one reflected Java method, bound to a fixed target object, as a callable Rhino function.
 * The call method adapts the script's argument array to the method's parameter shape, invokes it
 * reflectively, and rethrows every failure as a Rhino WrappedException so the script engine
 * reports it as a script error.
 */
package com.pelvera.android.javascript;

import app.javascript.MethodFunction;

import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

@ScriptAllowed
public final class BaseFunctionJavaMethodWrapper extends BaseFunction {

    @SuppressWarnings("WeakerAccess")
    public final Object target;

    @SuppressWarnings("WeakerAccess")
    public final Method method;

    public BaseFunctionJavaMethodWrapper(Object target, Method method) {
        this.target = target;
        this.method = method;
        MethodFunction methodFunction = new MethodFunction(method);
        // The function object's own "toString" property is set to a MethodFunction built from the
        // same method, so scripts reading "toString" on this function get that object instead of
        // the inherited one.
        ScriptableObject.putProperty(this, "toString", methodFunction);
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisArg, Object[] args) {
        // Turning an empty array into null routes a call like f() to the no-argument invoke, or
        // hands null to a varargs method.
        if ((args != null) && (args.length == 0))
            args = null;

        try {
            // A varargs method receives the whole script argument array, or null when there were
            // none, as its single array parameter; Java objects in it are unwrapped.
            if (method.isVarArgs()) {
                for (int i = 0; args != null && i < args.length; i++)
                    if (args[i] instanceof Wrapper)
                        args[i] = ((Wrapper) args[i]).unwrap();
                // The cast to Object makes reflection pass the array as the one varargs parameter
                // instead of spreading its elements as separate arguments.
                return method.invoke(target, (Object) args);
            }
            else if (args == null)
                return method.invoke(target);
            else {
                // Script values that do not fit a parameter (numbers arrive as Double) are
                // converted to its type
                Class<?>[] types = method.getParameterTypes();
                // Only positions present in both arrays are checked, and nulls pass through
                // unchanged. For an int parameter, a script value 3 arrives as Double 3.0;
                // int.class.isInstance is false for any object, so jsToJava converts it to Integer
                // 3.
                for (int i = 0; i < args.length && i < types.length; i++)
                    if (args[i] != null && !types[i].isInstance(args[i]))
                        args[i] = Context.jsToJava(args[i], types[i]);
                return method.invoke(target, args);
            }
        }
        catch (InvocationTargetException e) {
            // The exception thrown inside the method itself is what the script sees, not the
            // reflection wrapper around it.
            Throwable cause = e.getCause();
            if (cause != null) {
                throw new WrappedException(cause);
            } else {
                throw new WrappedException(e);
            }
        }
        catch (Throwable t) {
            // Covers reflection errors such as a wrong argument count or type, and conversion
            // errors from jsToJava.
            throw new WrappedException(t);
        }
    }
}
