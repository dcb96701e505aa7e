package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onMapClicked for maps.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnMapClicked extends EventParamObject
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

	public EventOnMapClicked(IXoneApp appData, IXoneObject objItem, String target, double latitude, double longitude)
	{
		super(appData, objItem, target);

		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onMapClicked event object." + "\nLatitude: " + latitude + "\nLongitude: " + longitude + super.toString();
	}
}
