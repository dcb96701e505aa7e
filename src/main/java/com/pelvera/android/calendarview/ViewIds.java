/*
 * Holds view resource ids as mutable static ints for findViewById lookups. CellItemAdapter fills
 * placeText, subjectText, timeFromText, timeToText and startTimeText, the last with the event's
 * formatted date, and WeekHeaderAdapter fills weekdayText and dayNumberText.
 */
package com.pelvera.android.calendarview;

public abstract class ViewIds 
{
	public static int calendarContainer = 2131427419;
	public static int weekdayText = 2131427476;
	public static int dayNumberText = 2131427477;
	public static int gridCell1 = 2131427478;
	public static int gridCell2 = 2131427479;
	public static int gridCell3 = 2131427480;
	public static int gridCell4 = 2131427481;
	public static int gridCell5 = 2131427482;
	public static int gridCell6 = 2131427483;
	public static int gridCell7 = 2131427484;	
	public static int gridCell8 = 2131427485;
	public static int gridCell9 = 2131427486;
	public static int gridCell10 = 2131427487;
	public static int gridCell11 = 2131427488;
	public static int gridCell12 = 2131427489;
	public static int eventList = 2131427547;
	
	public static int placeText = 2131427559;
	public static int subjectText = 2131427560;
	public static int timeFromText = 2131427561;
	public static int timeToText = 2131427563;
	public static int startTimeText = 2131427564;
}
