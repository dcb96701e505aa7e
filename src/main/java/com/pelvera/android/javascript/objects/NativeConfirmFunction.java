/*
 * Implements a script confirm(message) by calling the user interface's confirm(Object[]) method
 * through reflection; the method is found on first use and cached in confirmMethod. The first
 * argument is converted to a String in place and the whole argument array is forwarded. Reflection
 * failures are rethrown as RuntimeException.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import app.core.AppContext;

import com.pelvera.interfaces.IRuntimeObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class NativeConfirmFunction extends BaseFunction
{
    public Method confirmMethod;
    public final AppContext app;

    @Keep
    public NativeConfirmFunction(AppContext app)
    {
        this.app = app;

        if(app == null)
        {
            throw new NullPointerException("NativeConfirmFunction(): app == null");
        }
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // First is message parameter
        args[0] = Context.jsToJava(args[0], String.class);

        IRuntimeObject userInterface = app.getXoneApp().getUserInterface();

        try
        {
            if(confirmMethod == null)
            {
                confirmMethod = userInterface.getClass().getMethod("confirm", Object[].class);
            }

            // The script's own array, extra arguments included, goes through as the one Object[]
            // parameter, and the cast stops reflection from spreading it. At least one argument is
            // needed, or the conversion above throws.
            return confirmMethod.invoke(userInterface, (Object)args);
        }
        catch(NoSuchMethodException noSuchMethodEx)
        {
            throw new RuntimeException(noSuchMethodEx);
        }
        catch(InvocationTargetException invokeTargetEx)
        {
            throw new RuntimeException(invokeTargetEx);
        }
        catch(IllegalAccessException accessEx)
        {
            throw new RuntimeException(accessEx);
        }
    }
}
