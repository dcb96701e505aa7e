package com.pelvera.android.javascript.objects;

import androidx.annotation.Keep;

import app.core.AppContext;
import app.error.Reflect;

import java.lang.reflect.Constructor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

// This class is a function for javascript. Instances of such classes could be used as
// mozilla js runtime function implementations
public final class NativeJavascriptObjectGetter extends BaseFunction
{
    /**
     * Transient, so after deserialization the constructor is looked up again.
     */
    public transient Constructor constructor;

    public final transient AppContext app;
    public final Class targetClass;

    @Keep
    public NativeJavascriptObjectGetter(AppContext app, Class<?> targetClass)
    {
        this.app = app;
        this.targetClass = targetClass;
    }

    /**
     * Builds a new targetClass instance on every call, passing app to its single-AppContext
     * constructor.
     */
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Lazy initialization
        if(constructor == null)
        {
            // Only a found constructor is cached; a failed lookup is retried on every call.
            constructor = Reflect.findConstructor(targetClass, AppContext.class); // Get constructor with AppContext parameter

            if(constructor == null)
            {
                throw new NullPointerException("Cannot get constructor for class " + targetClass.getName());
            }
        }

        // Create and return new object
        final Object newObject = Reflect.newInstanceWith(constructor, app);

        if(newObject == null)
        {
            throw new NullPointerException("Cannot instantiate object of type " + constructor.getName());
        }

        return newObject;
    }
}
