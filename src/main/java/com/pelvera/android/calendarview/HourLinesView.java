/*
 * Draws a 24-hour scale: the minimum height of 1440 leaves 60 pixels per hour, and onDraw draws a
 * white line every 60 pixels with the hour number 24dp below it, the same spacing that EventView's
 * grid and yToHour use.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.pelvera.android.utils.Utils;

public final class HourLinesView extends FrameLayout
{
	public final Paint gridPaint;
	
	public HourLinesView(final Context context) 
	{
		super(context);
		
		this.setMinimumHeight(1440); // 24h
		
		gridPaint = new Paint();
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStrokeWidth(2);
		gridPaint.setTextSize(16);
		gridPaint.setTextAlign(Paint.Align.LEFT);
		gridPaint.setAntiAlias(true);
	}
	
	@Override
	public void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		final int h = getHeight();
		final int w = getWidth();
		final int t = h / 60; 
		
		for (int i = 0; i < t; i++)
		{
			final float yVal = i * 60;
			canvas.drawLine(0, yVal, w, yVal, gridPaint);
			canvas.drawText(String.valueOf(i), Utils.dpToPxContext(getContext(), 4f), (i * 60) + Utils.dpToPxContext(getContext(), 24f), gridPaint);
		}
	}
}
