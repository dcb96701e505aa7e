/*
 * Holds one value of any type in a public final field that cannot be reassigned.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.annotations.ScriptAllowed;

@ScriptAllowed
public final class ScriptObjectWrapper<T>
{
    public final Object value;

    public ScriptObjectWrapper(Object value)
    {
        super();
        this.value = value;
    }
}
