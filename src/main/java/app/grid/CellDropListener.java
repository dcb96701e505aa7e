/*
 * Callbacks for a view dropped into a dated calendar cell, for clicks on cell items, and a check
 * for whether drops are handled at all.
 */
package app.grid;

import calendar.view.CalendarCellView;

import java.util.Calendar;

public interface CellDropListener {
  
  public boolean hasOnCellDropEvent();
  
  public boolean onViewDroppedInCell(CalendarCellView view, Calendar date, int currentX, int currentY, Object tag);
  
  public void onCellItemClick(CalendarCellView view);

}
