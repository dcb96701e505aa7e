package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import app.core.AppContext;
import app.core.ScriptEnvironment;
import app.util.StringUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

// Script function that creates and returns a new object named by its first argument.
public final class NativeCreateObjectFunction extends BaseFunction
{
    public final transient AppContext app;

    @Keep
    public NativeCreateObjectFunction(AppContext app)
    {
        this.app = app;

        if(app == null)
        {
            throw new NullPointerException("NativeCreateObjectFunction(): app == null");
        }
    }

    /**
     * Needs at least one argument, the object name; each call creates a new object, unlike
     * ReservedObjectGetter, which caches what it finds.
     */
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Create and return new script object
        return ((ScriptEnvironment) app.getXoneApp()).getSession().createObject(StringUtils.toText(args[0]));
    }
}
