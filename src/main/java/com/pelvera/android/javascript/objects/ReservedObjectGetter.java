package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import app.core.AppContext;
import app.core.ScriptEnvironment;
import app.util.StringUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

// Script function that looks up the object with the stored name once and then returns it cached.
public final class ReservedObjectGetter extends BaseFunction
{
    /**
     * Transient: left out of serialization, so the lookup runs again afterwards.
     */
    public transient Object cachedObject;
    public final transient AppContext app;
    public final String objectName;

    @Keep
    public ReservedObjectGetter(AppContext app, String objectName)
    {
        this.app     = app;
        this.objectName = objectName;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // A null result is not cached, so the lookup repeats until an object is found; once found,
        // the same object is returned for the life of this function.
        if(cachedObject == null) // Lazy initialization
        {
            // Look up the object by name
            cachedObject = ((ScriptEnvironment) app.getXoneApp()).getSession().findObject(StringUtils.toText(objectName));
        }

        return cachedObject;
    }
}
