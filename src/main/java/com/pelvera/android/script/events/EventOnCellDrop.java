package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/** JSDoc
 * Arguments for event onCellDrop for calendar cells.
 *
 * @package events
 */
@ScriptAllowed
public final class EventOnCellDrop extends EventParamObject
{
	/** JSDoc
	 * Day of month of the cell.
	 */
	@ScriptAllowed
	public final int day;

	/** JSDoc
	 * Zero-based month of the cell.
	 */
	@ScriptAllowed
	public final int month;

	/** JSDoc
	 * Year of the cell.
	 */
	@ScriptAllowed
	public final int year;

	/** JSDoc
	 * Hour of the day of the cell.
	 */
	@ScriptAllowed
	public final int hour;

	/** JSDoc
	 * Mark of the dropped view.
	 */
	@ScriptAllowed
	public final int mark;

	/** JSDoc
	 * Value carried by the dropped view.
	 */
	@ScriptAllowed
	public final Object value;

	public EventOnCellDrop(IXoneApp appData, IXoneObject objItem, String target, int day, int month, int year, int hour, int mark, Object value)
	{
		super(appData, objItem, target);

		this.day = day;
		this.month = month;
		this.year = year;
		this.hour = hour;
		this.mark = mark;
		this.value = value;
	}

	@Override
	@ScriptAllowed
	public String toString()
	{
		return "onCellDrop event object." + "\nDay: " + day + "\nMonth: " + month + "\nYear: " + year + "\nHour: " + hour + "\nMark: " + mark + "\nValue: " + value + super.toString();
	}
}
