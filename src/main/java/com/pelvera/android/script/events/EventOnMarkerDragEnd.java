package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onMarkerDragEnd for maps.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnMarkerDragEnd extends EventParamObject
{
	/** JSDoc
	 * Latitude where the marker was dropped.
	 */
	@ScriptAllowed
	public final double latitude;

	/** JSDoc
	 * Longitude where the marker was dropped.
	 */
	@ScriptAllowed
	public final double longitude;

	/** JSDoc
	 * The dragged marker.
	 */
	@ScriptAllowed
	public Object marker;

	public EventOnMarkerDragEnd(IXoneApp appData, IXoneObject objItem, String target, double latitude, double longitude, Object marker)
	{
		super(appData, objItem, target);

		this.latitude = latitude;
		this.longitude = longitude;
		this.marker = marker;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onMarkerDragEnd event object.\nLatitude: " + latitude + "\nLongitude: " + longitude + "\nMarker: " + marker + super.toString();
	}
}
