package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onEditorAction for edit texts.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnEditorAction extends EventParamObject
{
	/** JSDoc
	 * Text of the control.
	 */
	@ScriptAllowed
	public final String text;

	public EventOnEditorAction(IXoneApp appData, IXoneObject objItem, String target, String text)
	{
		super(appData, objItem, target);

		this.text = text;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onEditorAction event object." + "\nText: " + text + super.toString();
	}
}
