package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onPageLoadFinished for web views.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnPageLoadFinished extends EventParamObject
{
	/** JSDoc
	 * URL of the loaded page.
	 */
	@ScriptAllowed
	public final String url;

	public EventOnPageLoadFinished(IXoneApp appData, IXoneObject objItem, String target, String url)
	{
		super(appData, objItem, target);

		this.url = url;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onPageLoadFinished event object." + "\nUrl: " + url + super.toString();
	}
}
