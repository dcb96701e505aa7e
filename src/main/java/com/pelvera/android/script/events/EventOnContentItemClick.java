package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onContentItemClick for contents.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnContentItemClick extends EventParamObject
{
	/** JSDoc
	 * Position of the clicked item.
	 */
	@ScriptAllowed
	public final int position;

	public EventOnContentItemClick(IXoneApp appData, IXoneObject objItem, String target, int position)
	{
		super(appData, objItem, target);

		this.position = position;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onContentItemClick event object." + "\nPosition: " + position + super.toString();
	}
}
