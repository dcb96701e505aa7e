/*
 * Holds drawable resource ids as mutable static ints for the calendar views.
 */
package com.pelvera.android.calendarview;

public abstract class DrawableIds 
{
	public static int calendarDrawable = 2131231000;
	public static int dayCellDrawable = 2131231004;
	public static int eventDrawable = 2131231005;
	public static int headerDrawable = 2131231006;
}
