package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onChildClick for expandable lists.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnChildClick extends EventParamObject
{
	/** JSDoc
	 * Position of the group.
	 */
	@ScriptAllowed
	public final int groupPosition;

	/** JSDoc
	 * Position of the child inside its group.
	 */
	@ScriptAllowed
	public final int childPosition;

	public EventOnChildClick(IXoneApp appData, IXoneObject objItem, String target, int groupPosition, int childPosition)
	{
		super(appData, objItem, target);

		this.groupPosition = groupPosition;
		this.childPosition = childPosition;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onChildClick event object." + "\nGroupPosition: " + groupPosition + "\nChildPosition: " + childPosition + super.toString();
	}
}
