/*
 * Scroll event object that exposes horizontal and vertical deltas, scroll offsets and size to
 * scripts. Its static initializer adds a lowercase-keyed descriptor for each of the six values to
 * the base class's shared mapTypeInfo. Invoke answers those same names case-insensitively and
 * falls back to the base class for target and scope. The constructor leaves the public fields
 * unset, so the code raising the event fills them after construction.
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
public final class EventOnScroll extends EventParamObject
{
    @ScriptAllowed
    public int dx;
    @ScriptAllowed
    public int dy;
    @ScriptAllowed
    public int scrollX;
    @ScriptAllowed
    public int scrollY;
    @ScriptAllowed
    public int width;
    @ScriptAllowed
    public int height;

    /**
     * Keys are lowercased to match GetTypeInfo's lowercase lookup, so "scrollX" is stored as
     * "scrollx"; calling this again overwrites the same six keys.
     */
    public static void registerTypeInfo()
    {
        ScriptDescriptor scriptDescriptor = new ScriptDescriptor("dx", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("dy", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("scrollX", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("scrollY", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("width", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

        scriptDescriptor = new ScriptDescriptor("height", StateConstants.secondState);
        mapTypeInfo.put(scriptDescriptor.getName().toLowerCase(Locale.US), scriptDescriptor);

    }

    /**
     * Runs once when the class loads; mapTypeInfo already exists by then, because the superclass's
     * static block runs first.
     */
    static
    {
        registerTypeInfo();
    }

    @Override
    public Object Invoke(String strItem, CallContext cx, Object[] args)
    {
        // The case labels are lowercase because the name is lowercased first, so "ScrollY" and
        // "scrolly" both return scrollY.
        switch (strItem.toLowerCase(Locale.US))
        {
            case "dx":
            {
                return dx;
            }

            case "dy":
            {
                return dy;
            }

            case "scrollx":
            {
                return scrollX;
            }

            case "scrolly":
            {
                return scrollY;
            }

            case "width":
            {
                return width;
            }

            case "height":
            {
                return height;
            }

        }

        return super.Invoke(strItem, cx, args);
    }

	public EventOnScroll(IXoneApp appData, IXoneObject objItem, String target)
	{
		super(appData, objItem, target);
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onScroll event object.\n" +
				"DX: " + dx +"\n" +
				"DY: " + dy + "\n" +
				"Scroll X: " + scrollX + "\n" +
				"Scroll Y: " + scrollY + "\n" +
				"Width: " + width + "\n" +
				"Height: " + height +
				super.toString();
	}

}
