package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onPageError for web views.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnPageError extends EventParamObject
{
	/** JSDoc
	 * Error code.
	 */
	@ScriptAllowed
	public final int errorCode;

	/** JSDoc
	 * Error description.
	 */
	@ScriptAllowed
	public final String description;

	/** JSDoc
	 * URL that failed.
	 */
	@ScriptAllowed
	public final String failingUrl;

	public EventOnPageError(IXoneApp appData, IXoneObject objItem, String target, int errorCode, String description, String failingUrl)
	{
		super(appData, objItem, target);

		this.errorCode = errorCode;
		this.description = description;
		this.failingUrl = failingUrl;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onPageError event object." + "\nErrorCode: " + errorCode + "\nDescription: " + description + "\nFailingUrl: " + failingUrl + super.toString();
	}
}
