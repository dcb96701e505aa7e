/*
 * Touch event object that exposes position, translation and scale to scripts. Its static
 * initializer registers descriptors for the five values in the base class's shared mapTypeInfo.
 * Invoke answers those names case-insensitively and defers target, scope and any other name to the
 * base class. The values stay at zero until setPositionAndScale is called after construction.
 */
package com.pelvera.android.script.events;

import app.core.StateConstants;
import app.script.ScriptDescriptor;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Locale;

import invocation.CallContext;

@ScriptAllowed
public final class EventOnTouch extends EventParamObject
{
    @ScriptAllowed
    public int x;

    @ScriptAllowed
    public int y;

    @ScriptAllowed
    public int translateX;

    @ScriptAllowed
    public int translateY;

    @ScriptAllowed
    public float scale;

    public EventOnTouch(IXoneApp appData, IXoneObject objItem, String target)
    {
        super(appData, objItem, target);

    }

    /**
     * "X" and "Y" are stored under the keys "x" and "y", because every name is lowercased to match
     * GetTypeInfo and the Invoke labels.
     */
    private static void registerTypeInfo()
    {

        ScriptDescriptor scriptDescriptor = new ScriptDescriptor("X", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("Y", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("translateX", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("translateY", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("scale", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    }

    /**
     * Registration happens once per class load; mapTypeInfo already exists, since the superclass
     * is initialized before this block runs.
     */
    static
    {
        registerTypeInfo();
    }

    /**
     * Overwrites all five values together, so a partial update must pass the current values for
     * the rest.
     */
    public void setPositionAndScale(int x, int y, int translateX, int translateY, float scale)
    {
        this.x = x;
        this.y = y;
        this.translateX = translateX;
        this.translateY = translateY;
        this.scale = scale;
    }

    @Override
    public Object Invoke(String strItem, CallContext cx, Object[] args)
    {
        // Lowercasing lets scripts use any case, so "TranslateX" returns translateX; unknown names
        // reach the base class, which throws when objItem is set.
        switch (strItem.toLowerCase(Locale.US))
        {
            case "x":
            {
                return x;
            }

            case "y":
            {
                return y;
            }

            case "translatex":
            {
                return translateX;
            }

            case "translatey":
            {
                return translateY;
            }

            case "scale":
            {
                return scale;
            }

        }

        return super.Invoke(strItem, cx, args);
    }

    @Override
    @ScriptAllowed
    public String toString()
    {
        return "onTouch event object.\n" +
                "X: " + x + "\n" +
                "Y: " + y + "\n" +
                "Translate X: " + translateX + "\n" +
                "Translate Y: " + translateY + "\n" +
                "Scale: " + scale +
                super.toString();
    }
}
