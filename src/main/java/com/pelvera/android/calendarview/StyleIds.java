/*
 * Holds the calendar style resource id as a mutable static int.
 */
package com.pelvera.android.calendarview;

public abstract class StyleIds
{
	public static int calendarStyle = 2131952393;
}
