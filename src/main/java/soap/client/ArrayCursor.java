package soap.client;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory cursor whose cells keep the objects that were added, readable with get(column).
 */
public final class ArrayCursor extends MatrixCursor {

    public final List<Object[]> rows = new ArrayList<>();

    public ArrayCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public void addRow(Object[] columnValues) {
        super.addRow(columnValues);
        rows.add(columnValues);
    }

    public Object get(int column) {
        int position = getPosition();
        if (position < 0 || position >= rows.size() || column < 0 || column >= getColumnCount()) {
            return null;
        }
        Object[] row = rows.get(position);
        return column < row.length ? row[column] : null;
    }
}
