package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onParentClick for expandable lists.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnParentClick extends EventParamObject
{
	/** JSDoc
	 * True when the group is expanded.
	 */
	@ScriptAllowed
	public final boolean expanded;

	/** JSDoc
	 * Position of the group.
	 */
	@ScriptAllowed
	public final int groupPosition;

	public EventOnParentClick(IXoneApp appData, IXoneObject objItem, String target, boolean expanded, int groupPosition)
	{
		super(appData, objItem, target);

		this.expanded = expanded;
		this.groupPosition = groupPosition;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onParentClick event object." + "\nExpanded: " + expanded + "\nGroupPosition: " + groupPosition + super.toString();
	}
}
