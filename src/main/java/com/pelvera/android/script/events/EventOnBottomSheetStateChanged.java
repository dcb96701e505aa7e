package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onBottomSheetStateChanged for a frame bottom sheet.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnBottomSheetStateChanged extends EventParamObject
{
	/** JSDoc
	 * New state name of the bottom sheet.
	 */
	@ScriptAllowed
	public final String state;

	public EventOnBottomSheetStateChanged(IXoneApp appData, IXoneObject objItem, String target, String state)
	{
		super(appData, objItem, target);

		this.state = state;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onBottomSheetStateChanged event object." + "\nState: " + state + super.toString();
	}
}
