/*
 * Implements a script prompt(message, default) by calling the user interface's prompt(Object[])
 * method through reflection. The first two arguments are converted to Strings in place, the prompt
 * method is found once and cached, and reflection failures are rethrown as RuntimeException.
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

public final class NativePromptFunction extends BaseFunction
{
    public Method promptMethod;
    public final AppContext app;

    @Keep
    public NativePromptFunction(AppContext app)
    {
        this.app = app;

        if(app == null)
        {
            throw new NullPointerException("NativePromptFunction(): mApp == null");
        }
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Convert the first two arguments to strings
        args[0] = Context.jsToJava(args[0], String.class);
        // At least two arguments are required; a shorter array throws
        // ArrayIndexOutOfBoundsException here or on the line above.
        args[1] = Context.jsToJava(args[1], String.class);

        IRuntimeObject userInterface = app.getXoneApp().getUserInterface();

        try
        {
            if(promptMethod == null)
            {
                promptMethod = userInterface.getClass().getMethod("prompt", Object[].class);
            }

            // The converted array, extra arguments included, is passed as the single Object[]
            // parameter; the cast keeps reflection from spreading it.
            return promptMethod.invoke(userInterface, (Object)args);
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
