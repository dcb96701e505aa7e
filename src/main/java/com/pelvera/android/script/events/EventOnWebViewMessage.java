package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for messages that a web page sends to the app. The message is in data.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnWebViewMessage extends EventParamObject
{
	public EventOnWebViewMessage(IXoneApp appData, IXoneObject objItem, String target, Object message)
	{
		super(appData, objItem, target, message);
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onWebViewMessage event object.\nData: " + data + super.toString();
	}
}
