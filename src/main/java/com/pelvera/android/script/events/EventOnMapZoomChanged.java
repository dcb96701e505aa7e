/*
 * Immutable event object handed to scripts when a map's zoom changes, carrying the new zoom level
 * and the visible bounds as a script array; toString adds the base target and data text.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.NativeArray;

@ScriptAllowed
public final class EventOnMapZoomChanged extends EventParamObject
{
	@ScriptAllowed
	public final double zoom;

	@ScriptAllowed
	public final NativeArray bounds;

	public EventOnMapZoomChanged(IXoneApp appData, IXoneObject objItem, String target, double zoom, NativeArray bounds)
	{
		super(appData, objItem, target);

		this.zoom = zoom;
		this.bounds = bounds;

	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onMapZoomChanged event object.\nZoom: " + zoom + "\nBounds: " + bounds + super.toString();
	}
}
