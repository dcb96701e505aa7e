/*
 * Event object that reports a text length to scripts; length starts at 0 until setLength sets it,
 * and toString appends the base target and data text.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnTextLengthChanged extends EventParamObject
{
    @ScriptAllowed
    public int length;

    public EventOnTextLengthChanged(IXoneApp appData, IXoneObject objItem, String target)
    {
        super(appData, objItem, target);

    }

    public void setLength(int length)
    {
        this.length = length;
    }

    @Override
    @ScriptAllowed
    public String toString()
    {
        return "Event onTextLengthChanged.\nLength: " + length + super.toString();
    }

}
