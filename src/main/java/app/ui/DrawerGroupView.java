/*
 * Layout that carries a drawer group id and a touch scroll margin, both held in plain fields with
 * accessors.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;

/**
 * Drawer group view.
 */
public final class DrawerGroupView extends PageGroupLayout
{
	public String drawerGroupId;
	public float touchScrollMargin;

	public DrawerGroupView (Context context)
	{
		super (context);
	} // DrawerGroupView

	public String getDrawerGroupId()
	{
		return drawerGroupId;
	} // getDrawerGroupId

	public float getTouchScrollMargin()
	{
		return touchScrollMargin;
	} // getTouchScrollMargin

	public void setDrawerGroupId (String drawerGroupId)
	{
		this.drawerGroupId = drawerGroupId;
	} // setDrawerGroupId

	public void setTouchScrollMargin (float px)
	{

		// The argument is treated as dp and stored as pixels, so the getter returns pixels. For
		// example, 10 on a display with density 2.0 stores 20.
		touchScrollMargin = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, px, getContext().getResources().getDisplayMetrics());

	} // setTouchScrollMargin
} // DrawerGroupView
