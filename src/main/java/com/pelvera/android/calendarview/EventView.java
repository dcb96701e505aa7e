/*
 * Draws one day's events as coloured blocks over a background chosen in bind, for month (0), day
 * (1) or week (2) mode. bind must run before drawing, since it sets date, the shared cellItems
 * map, padding and colours. onDraw adds an hour grid in day and week mode, then the event blocks,
 * then the day number in month mode. Each block's height follows its start and duration,
 * overlapping blocks are pushed into side-by-side columns, and the drawn rectangles are kept in
 * cellRects so a touch down can be mapped back to an event index and an hour.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.error.ColorUtils;
import app.util.CalendarUtils;

import com.pelvera.android.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventView extends FrameLayout
{
	/**
	 * Rectangles of the last drawn blocks, index i matching event i of the day's list.
	 */
	public List cellRects;
	/**
	 * cellItems maps day-start Calendars to event lists; paintCache holds one Paint per colour for
	 * getPaint.
	 */
	public Map cellItems,
				paintCache;
	public Calendar date;
	public String dayLabel, cellColor;
	/**
	 * selectedIndex is the touched block's index or -1; touchHour is the hour row under the last
	 * touch down.
	 */
	public int textColor, 
				viewMode,
				heightScale,
				selectedIndex,
				leftPadding,
				minCellWidth, touchHour;
	
	public EventView(final Context ctx)
	{
		super(ctx);
	}
	
	public final void drawEvents(final Canvas canvas)
    {
        final List cells = (List) cellItems.get(date);
        // cellRects is rebuilt on every draw so findCellAt sees the layout last painted.
        if(cellRects == null) cellRects = new ArrayList();
        else cellRects.clear();
        if(cells == null || cells.isEmpty()) return;
        int size = cells.size();
        for(int i = 0; i < size; i++)
        {
        	if (TextUtils.isEmpty(cellColor))
        			cellColor = ((CalendarEvent) cells.get(i)).getDescription();
        	
            drawCell(canvas, (CalendarEvent) cells.get(i), i, size);
        }
    }
	
	public final void drawHourGrid(final Canvas canvas)
	{
		final int h = getHeight();
		final int w = getWidth();
		// One line every 60 pixels, so a 1440-pixel view gets 24 lines at y 0 to 1380, one pixel
		// per minute.
		final int t = h / 60; 
		final Paint mPaintGrid = new Paint();
		mPaintGrid.setColor(textColor);
		mPaintGrid.setStrokeWidth(2);
		mPaintGrid.setTextSize(16);
		mPaintGrid.setTextAlign(Paint.Align.LEFT);
		mPaintGrid.setAntiAlias(true);
		Rect bounds = new Rect();
		final String grid = "MM";
		mPaintGrid.getTextBounds(grid, 0, grid.length(), bounds);
		
		for (int i = 0; i < t; i++)
		{
			final float yVal = i * 60;
			canvas.drawLine(0, yVal, w, yVal, mPaintGrid);
		}
	}

	/**
	 * Event index of cellCount gets an equal share of the padded width, with minCellWidth (already in
	 * pixels) as a lower limit.
	 */
	public final void drawCell(final Canvas canvas, final CalendarEvent cell, final int index, final int cellCount)
    {
		final String cellColor = cell.getDescription();
        // e.g. width 300, leftPadding 10 and 3 events give (300 - 20) / 3 = 93 pixels each.
        final int cellWidth = Math.max((getWidth() - leftPadding * 2) / cellCount, minCellWidth);
        final int h = getHeight();
        int top = 0;
        int bottom = h;
        
        // 24 hours (1440 minutes) span the view height
        final float timeScale = h / 1440f * heightScale; 
        
        if (!cell.isAllDay())
        {
	        // With height 1440 and heightScale 1 the scale is 1, so start 570 and duration 90 give
	        // top 570 and bottom 660; all-day blocks keep the full height.
	        top = (int) (cell.getStartMinute() * timeScale);
	        bottom = (int) (top + cell.getDurationMinutes() * timeScale);
        }
        
        int[] colors = ColorUtils.parseColorPair(TextUtils.isEmpty(cellColor) ? "#F2F5A9" : cellColor);
        
        GradientDrawable dr = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		float[] radii =
		{
				1, 1,
				1, 1,
				1, 1,
				1, 1
		};
		
		dr.setCornerRadii(radii);
		dr.setCornerRadius(1);
		dr.setShape(GradientDrawable.RECTANGLE);
        
		// The selected block gets a 2-pixel blue border; the others keep the same stroke width in
		// transparent so their sizes match.
		if (selectedIndex != index)
			dr.setStroke(2, Color.TRANSPARENT);
		else
			dr.setStroke(2, Color.BLUE);
		
		Rect bounds = new Rect(leftPadding, top, leftPadding + cellWidth, bottom);

		// A block that hits an earlier one is moved right into a free column before it is stored,
		// so later blocks and touch lookups see its final place.
		if (!cellRects.isEmpty())
			bounds = resolveOverlap(bounds, 0);
		
		cellRects.add(bounds);
		dr.setBounds(bounds);
		dr.draw(canvas);
		
		// text only in day (1) and week (2) modes
		if (((viewMode == 1) || (viewMode == 2)) 
				&& bounds.width() > 40)
			drawCellText(canvas, cell, bounds);
    }
	
	/**
	 * Draws the subject in bold 16-pixel text and the place in 14-pixel text below it, wrapped to
	 * the block width less 6dp and clipped to the block; save and restore undo the clip and
	 * offsets.
	 */
	public final void drawCellText(final Canvas canvas, final CalendarEvent cell, final Rect bounds)
	{
		final TextPaint mPaintText = new TextPaint();
		mPaintText.setColor(Color.BLACK);
		mPaintText.setStrokeWidth(2);
		mPaintText.setTextSize(16);
		mPaintText.setFakeBoldText(true);
		mPaintText.setTextAlign(Paint.Align.LEFT);
		mPaintText.setAntiAlias(true);
		
		canvas.save();
		StaticLayout txt = new StaticLayout(cell.getSubject(), mPaintText, bounds.width() - Utils.dpToPxContext(getContext(), 6f), 
				Layout.Alignment.ALIGN_NORMAL, 1.1f, 0, false);
		final int layout3height = txt.getHeight();
		canvas.clipRect(bounds);
		canvas.translate(bounds.left + Utils.dpToPxContext(getContext(), 4f), bounds.top + Utils.dpToPxContext(getContext(), 4f));
		txt.draw(canvas);
		mPaintText.setTextSize(14);
		mPaintText.setFakeBoldText(false);
		txt = new StaticLayout(cell.getPlace(), mPaintText, bounds.width() - Utils.dpToPxContext(getContext(), 6f), 
				Layout.Alignment.ALIGN_NORMAL, 1.1f, 0, false);
		// Shifts down by the subject's height so the place starts under it.
		canvas.translate(0, layout3height);
		txt.draw(canvas);
		canvas.restore();
	}

	public Calendar getDate() {
		return date;
	}
	
	/**
	 * Returns the index of the first rectangle containing the point, which is the event's index in
	 * the day's list, or -1.
	 */
	public final int findCellAt(final float x, final float y)
	{
		if (cellRects != null)
			for (int i = 0; i < cellRects.size(); i++)
				if (((Rect) cellRects.get(i)).contains((int) x, (int) y))
					return i;
		
		return -1;
	}
	
	public final Paint getPaint(final int color) {
		 Paint p;
		 if(paintCache == null) paintCache = new HashMap();
		 p = (Paint) paintCache.get(color);
		 if (p == null)
		 {
		    p = new Paint();
		    p.setColor(color);
		    p.setTextSize(16);
			 p.setTextAlign(Paint.Align.LEFT);
			 p.setAntiAlias(true);
		    p.setStrokeWidth(1);
		    paintCache.put(color, p);
		 }
		 
		 return p;
	}
	
	/**
	 * Moves the rect to column i + 1 at the first earlier rect it intersects, then checks again
	 * from i + 1, e.g. width 93 and padding 10 hitting rect 0 gives left 103, right 196.
	 */
	public final Rect resolveOverlap(Rect rect, int startIdx)
    {
        int cellWidth = rect.right - rect.left;
        int total = cellRects.size();
        for(int i = startIdx; i < total; i++)
        {
            if(!Rect.intersects((Rect)cellRects.get(i), rect)) 
            	continue;
            rect = new Rect(leftPadding + cellWidth * (i + 1), rect.top, leftPadding + cellWidth * (i + 2), rect.bottom);
            return resolveOverlap(rect, i + 1);
        }
        return rect;
    }
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public int getTouchHour() {
		return touchHour;
	}
	
	/**
	 * Matches the 60-pixel hour rows of the grid, e.g. y 615 gives hour 10.
	 */
	public final int yToHour(final float y) {
		return (int) (y / 60f);
	}
	
	public void bind(final Map cellItems, final Calendar cellDate, final boolean isToday, 
			final int viewMode, final int targetMonth, 
			final String bkColor, final String cellColor,
			final int startHour, final int spanHours) 
	{
	    this.viewMode = viewMode;
	    heightScale = 1;
		this.cellItems = cellItems;
		// The passed Calendar itself becomes date and tag and is cut to the start of its day, so
		// cellItems lookups use the day-start form.
		date = cellDate;
		setTag(cellDate);
		CalendarUtils.clearTimeOfDay(date);
		// Any earlier selection is dropped on rebind.
		selectedIndex = -1;

		switch (viewMode)
		{
			case 1: // day
				setMinimumHeight(1440);
				leftPadding = Utils.dpToPxContext(getContext(), 20f);
				minCellWidth = Utils.dpToPxContext(getContext(), 4f);
				break;
				
			case 2: // week
				setMinimumHeight(1440);
				leftPadding = Utils.dpToPxContext(getContext(), 5f);
				minCellWidth = Utils.dpToPxContext(getContext(), 4f);
				break;
				
			case 0: // month
				setMinimumHeight(spanHours / startHour);
				leftPadding = Utils.dpToPxContext(getContext(), 5f);
				minCellWidth = Utils.dpToPxContext(getContext(), 2f);
				break;
		}
		
		// Color.parseColor throws IllegalArgumentException on an unknown colour string; the same
		// colour serves for text, the grid and the border.
		final int mainColor = Color.parseColor(bkColor);
		
		textColor = mainColor; 
		
		// Today, outside day mode, gets a diagonal gradient of the cell colours, a faded copy and
		// the colours again, with a 3-pixel blue border.
		if (isToday && this.viewMode != 1)
		{
			int[] colors = ColorUtils.concat(
					ColorUtils.concat(ColorUtils.parseColorPair(cellColor),
							ColorUtils.withSaturation(ColorUtils.parseColorPair(cellColor), 0.3f)),
					ColorUtils.parseColorPair(cellColor));
			GradientDrawable dr = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
			float[] radii =
			{
					4, 4,
					4, 4,
					4, 4,
					4, 4
			};
			
			dr.setCornerRadii(radii);
			dr.setCornerRadius(4);
			dr.setShape(GradientDrawable.RECTANGLE);
			dr.setStroke(3, Color.BLUE);
			setBackgroundDrawable(dr);
		}
		else
		{
			int colors[] = null; 
			
			// Today in day mode gets a 0.7-saturation version instead of the highlight.
			if (isToday)
				colors = ColorUtils.withSaturation(ColorUtils.parseColorPair(cellColor), 0.7f);
			else
			{
				// Calendar.MONTH counts from 0, so targetMonth must use the same range; days
				// outside it are faded to 0.3 saturation.
				if (targetMonth == date.get(Calendar.MONTH))
					colors = ColorUtils.parseColorPair(cellColor);
				else
					colors = ColorUtils.withSaturation(ColorUtils.parseColorPair(cellColor), 0.3f);
			}
			
			GradientDrawable dr = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			float[] radii =
			{
					4, 4,
					4, 4,
					4, 4,
					4, 4
			};
			
			dr.setCornerRadii(radii);
			dr.setCornerRadius(4);
			dr.setShape(GradientDrawable.RECTANGLE);
			dr.setStroke(1, mainColor);
			setBackgroundDrawable(dr);
		}
		
		dayLabel = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
	}
	
	@Override
	public void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		
		if ((viewMode == 1) || (viewMode == 2))
			drawHourGrid(canvas);
		
		drawEvents(canvas);
		Paint p = getPaint(textColor);

		// month mode draws the day number
		if (viewMode == 0)
			canvas.drawText(dayLabel, Utils.dpToPxContext(getContext(), 4f), Utils.dpToPxContext(getContext(), 16f), p);
	}
	
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		try {
			if(ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				// On touch down records the touched block and hour; the event still goes to the
				// superclass, so children keep their normal handling.
				selectedIndex = findCellAt(ev.getX(), ev.getY());
				touchHour = yToHour(ev.getY());
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return super.onInterceptTouchEvent(ev);
	}
}
