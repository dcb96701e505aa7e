package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import app.core.AppContext;
import app.core.ScriptEnvironment;
import app.util.StringUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

// Script function that creates and returns a new object for the stored object name.
public final class CreateObjectGetter extends BaseFunction
{
    /**
     * Transient, so Java serialization of this function skips it and it is null after
     * deserialization.
     */
    public final transient AppContext app;
    public final String objectName;

    @Keep
    public CreateObjectGetter(AppContext app, String objectName)
    {
        this.app = app;
        this.objectName = objectName;
    }

    /**
     * Ignores script arguments and creates a new object on every call; getXoneApp() must return a
     * ScriptEnvironment or the cast throws.
     */
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Create and return new object
        return ((ScriptEnvironment) app.getXoneApp()).getSession().createObject(StringUtils.toText(objectName));
    }
}
