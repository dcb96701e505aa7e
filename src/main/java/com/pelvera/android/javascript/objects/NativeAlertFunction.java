/*
 * Implements a script alert(message) that shows the message through the application user
 * interface's msgBox method, found by reflection. call converts the first argument to a String,
 * looks up msgBox(Object[]) on first use and caches it in msgBoxMethod, then invokes it with a
 * fixed argument array. Reflection failures are rethrown as RuntimeException.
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

/**
 * This class is a function for javascript. It allow to show a javascript-like alert() function
 * which will use application's MsgBox().
 */
public final class NativeAlertFunction
    extends BaseFunction
{
    /**
     * Filled on the first call from the runtime class of the user interface; later calls reuse it
     * without another lookup.
     */
    public Method msgBoxMethod;
    public final AppContext app;

    @Keep
    public NativeAlertFunction(AppContext app)
    {
        this.app = app;

        if(app == null)
        {
            throw new NullPointerException("NativeAlertFunction(): app == null");
        }
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] objects)
    {
        // First is message
        objects[0] = Context.jsToJava(objects[0], String.class);

        // Extract parameters
        Object msg = objects[0];
        String title = "";
        int type = 0;

        // Get the application's user interface
        IRuntimeObject userInterface = app.getXoneApp().getUserInterface();

        try
        {
            if(msgBoxMethod == null)
            {
                msgBoxMethod = userInterface.getClass().getMethod("msgBox", Object[].class);
            }

            // Only the message comes from the script, so extra script arguments are dropped; title
            // and type are always "" and 0.
            Object[] args = new Object[] { msg, title, type };

            // The Object cast makes reflection pass the array as the single Object[] parameter
            // instead of spreading its three elements as separate arguments.
            return msgBoxMethod.invoke(userInterface, (Object)args);
        }
        catch(NoSuchMethodException noSuchMethodEx)
        {
            throw new RuntimeException(noSuchMethodEx);
        }
        catch(InvocationTargetException invokeTargetEx)
        {
            final Throwable cause = invokeTargetEx.getCause();

            // Restores the thread's interrupt flag so code further up still sees the interruption
            // after it is wrapped.
            if(cause instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }

            throw new RuntimeException(invokeTargetEx);
        }
        catch(IllegalAccessException accessEx)
        {
            throw new RuntimeException(accessEx);
        }
    }
}
