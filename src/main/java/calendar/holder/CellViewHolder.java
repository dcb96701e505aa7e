package calendar.holder;

import androidx.recyclerview.widget.RecyclerView;

import calendar.view.CalendarCellView;

/**
 * Holder of one day cell of the calendar grid.
 */
public final class CellViewHolder extends RecyclerView.ViewHolder {
    public final CalendarCellView cellView;

    public CellViewHolder(CalendarCellView cellView) {
        super(cellView);
        this.cellView = cellView;
    }

    public CalendarCellView getCellView() {
        return cellView;
    }
}
