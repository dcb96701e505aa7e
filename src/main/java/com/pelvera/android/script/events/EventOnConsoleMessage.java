package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onConsoleMessage for web views. The caller fills the fields.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnConsoleMessage extends EventParamObject
{
	/** JSDoc
	 * Console message.
	 */
	@ScriptAllowed
	public String message;

	/** JSDoc
	 * Level of the message (LOG, DEBUG, TIP, WARNING, ERROR).
	 */
	@ScriptAllowed
	public String messageLevel;

	/** JSDoc
	 * Line number in the source.
	 */
	@ScriptAllowed
	public int lineNumber;

	/** JSDoc
	 * Source that wrote the message.
	 */
	@ScriptAllowed
	public String sourceId;

	public EventOnConsoleMessage(IXoneApp appData, IXoneObject objItem, String target)
	{
		super(appData, objItem, target);
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onConsoleMessage event object.\nMessage: " + message + "\nMessageLevel: " + messageLevel + "\nLineNumber: " + lineNumber + "\nSourceId: " + sourceId + super.toString();
	}
}
