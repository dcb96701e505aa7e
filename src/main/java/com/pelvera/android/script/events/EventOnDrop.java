package com.pelvera.android.script.events;

import android.content.ClipData;
import android.view.DragEvent;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onDrop for contents.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnDrop extends EventParamObject
{
	/** JSDoc
	 * The X-coordinate of the drop.
	 */
	@ScriptAllowed
	public final float x;

	/** JSDoc
	 * The Y-coordinate of the drop.
	 */
	@ScriptAllowed
	public final float y;

	/** JSDoc
	 * Text of the first item of the dropped clip, or null.
	 */
	@ScriptAllowed
	public final String text;

	public EventOnDrop(IXoneApp appData, IXoneObject objItem, String target, DragEvent event)
	{
		// The local state of the drag, if any, is handed on as data
		super(appData, objItem, target, event == null ? null : event.getLocalState());

		if (event == null)
		{
			x = 0;
			y = 0;
			text = null;
			return;
		}
		x = event.getX();
		y = event.getY();
		final ClipData clipData = event.getClipData();
		if (clipData != null && clipData.getItemCount() > 0 && clipData.getItemAt(0).getText() != null)
			text = clipData.getItemAt(0).getText().toString();
		else
			text = null;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onDrop event object.\nX: " + x + "\nY: " + y + "\nText: " + text + super.toString();
	}
}
