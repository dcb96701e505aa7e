package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onBeforeEdit of edit views.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnBeforeEdit extends EventParamObject
{
	/** JSDoc
	 * Collection of the object about to be edited.
	 */
	@ScriptAllowed
	public final IXoneCollection collection;

	public EventOnBeforeEdit(IXoneApp appData, IXoneObject objItem, IXoneCollection collection)
	{
		super(appData, objItem, null);

		this.collection = collection;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onBeforeEdit event object.\nCollection: " + collection + super.toString();
	}
}
