package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onItemRemoved for chips.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnItemRemoved extends EventParamObject
{
	/** JSDoc
	 * Id of the removed item.
	 */
	@ScriptAllowed
	public final long id;

	/** JSDoc
	 * Text of the removed item.
	 */
	@ScriptAllowed
	public final String text;

	public EventOnItemRemoved(IXoneApp appData, IXoneObject objItem, String target, long id, String text)
	{
		super(appData, objItem, target);

		this.id = id;
		this.text = text;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onItemRemoved event object." + "\nId: " + id + "\nText: " + text + super.toString();
	}
}
