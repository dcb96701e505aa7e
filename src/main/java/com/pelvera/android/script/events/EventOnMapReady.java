package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onMapReady for maps.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnMapReady extends EventParamObject
{
	public EventOnMapReady(IXoneApp appData, IXoneObject objItem, String target)
	{
		super(appData, objItem, target);
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onMapReady event object." + super.toString();
	}
}
