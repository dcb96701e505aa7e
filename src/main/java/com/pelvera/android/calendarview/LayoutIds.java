/*
 * Holds layout resource ids as mutable static ints; CellItemAdapter inflates cellItemLayout and
 * WeekHeaderAdapter weekHeaderLayout.
 */
package com.pelvera.android.calendarview;

public abstract class LayoutIds
{
	public static int calendarLayout = 2131624013;
	public static int dayLayout = 2131624014;
	public static int cellItemLayout = 2131624015;
	public static int weekHeaderLayout = 2131624017;
	public static int weekLayout = 2131624018;
}
