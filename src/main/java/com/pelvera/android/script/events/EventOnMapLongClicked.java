package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onMapLongClicked for maps.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnMapLongClicked extends EventParamObject
{
	/** JSDoc
	 * Latitude of the point.
	 */
	@ScriptAllowed
	public final double latitude;

	/** JSDoc
	 * Longitude of the point.
	 */
	@ScriptAllowed
	public final double longitude;

	public EventOnMapLongClicked(IXoneApp appData, IXoneObject objItem, String target, double latitude, double longitude)
	{
		super(appData, objItem, target);

		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onMapLongClicked event object." + "\nLatitude: " + latitude + "\nLongitude: " + longitude + super.toString();
	}
}
