package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onMarkerClick of map markers.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnMarkerClick extends EventParamObject
{
	/** JSDoc
	 * The clicked marker.
	 */
	@ScriptAllowed
	public final Object marker;

	public EventOnMarkerClick(IXoneObject objItem, Object marker)
	{
		super(objItem == null ? null : objItem.getOwnerApp(), objItem, null);

		this.marker = marker;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onMarkerClick event object.\nMarker: " + marker + super.toString();
	}
}
