package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onFocusChanged for controls.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnFocusChanged extends EventParamObject
{
	/** JSDoc
	 * True when the control gained focus.
	 */
	@ScriptAllowed
	public final boolean hasFocus;

	public EventOnFocusChanged(IXoneApp appData, IXoneObject objItem, String target, boolean hasFocus)
	{
		super(appData, objItem, target);

		this.hasFocus = hasFocus;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onFocusChanged event object." + "\nHasFocus: " + hasFocus + super.toString();
	}
}
