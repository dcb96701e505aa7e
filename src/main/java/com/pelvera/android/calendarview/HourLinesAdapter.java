/*
 * Supplies a single HourLinesView to a list, reusing the recycled view when it is one and giving
 * it a dark grey background desaturated to 0.3. Any failure yields an empty FrameLayout so the
 * list still gets a view.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import app.error.ColorUtils;

public final class HourLinesAdapter extends BaseAdapter
{
	public final Context context;
	
	public HourLinesAdapter(final Context context)
	{
		this.context = context;
	}

	@Override
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, final View convertView, final ViewGroup parent) 
	{
		try {
			HourLinesView hlv = null;
			
			if (convertView instanceof HourLinesView)
				hlv = (HourLinesView) convertView;
			else
				hlv = new HourLinesView(context);
			
			int[] bkColor = new int[] { Color.DKGRAY };
			bkColor = ColorUtils.withSaturation(bkColor, 0.3f);
			hlv.setBackgroundColor(bkColor[0]);

			return hlv;
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return new FrameLayout(this.context);
	}

	@Override
	public int getCount() {
		// Exactly one row: the whole 24-hour scale is one view.
		return 1;
	}
}
