package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onCodeScanned for camera controls.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnCodeScanned extends EventParamObject
{
	/** JSDoc
	 * The scanned code.
	 */
	@ScriptAllowed
	public final String code;

	/** JSDoc
	 * Format of the scanned code.
	 */
	@ScriptAllowed
	public final String format;

	public EventOnCodeScanned(IXoneApp appData, IXoneObject objItem, String target, String code, String format)
	{
		super(appData, objItem, target);

		this.code = code;
		this.format = format;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onCodeScanned event object." + "\nCode: " + code + "\nFormat: " + format + super.toString();
	}
}
