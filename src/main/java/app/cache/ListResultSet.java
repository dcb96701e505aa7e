package app.cache;

import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Read-only result set over a list of rows given as maps (RSS items, GPS fixes). Columns are the
 * keys in first-seen order plus an "ID" column holding the 1-based row number when the rows have
 * none. Like XmlResultSet, getters take 1-based column indexes and isNullAt moves to a row.
 */
public final class ListResultSet implements DbResultSet {

    public final Vector columnNames = new Vector();
    public final Vector rows = new Vector();
    public int positionLimit = -1000;
    public int currentRow = -1;

    public ListResultSet(List rowMaps) {
        if (rowMaps == null) {
            return;
        }
        for (Object oRow : rowMaps) {
            for (Object oKey : ((Map) oRow).keySet()) {
                if (!columnNames.contains(oKey)) {
                    columnNames.addElement(oKey);
                }
            }
        }
        boolean bAddIdField = !columnNames.contains("ID");
        if (bAddIdField) {
            columnNames.addElement("ID");
        }
        for (int i = 0; i < rowMaps.size(); i++) {
            Map oRow = (Map) rowMaps.get(i);
            Object[] values = new Object[columnNames.size()];
            for (int c = 0; c < values.length; c++) {
                values[c] = oRow.get(columnNames.elementAt(c));
            }
            if (bAddIdField) {
                values[values.length - 1] = i + 1;
            }
            rows.addElement(values);
        }
    }

    @Override
    public boolean isEmpty() {
        return positionLimit == currentRow;
    }

    public Object getRowValue(int idx) {
        if (idx > 0 && currentRow >= 0 && currentRow < rows.size()) {
            return ((Object[]) rows.elementAt(currentRow))[idx - 1];
        }
        return null;
    }

    @Override
    public Object getObjectAt(int idx, int convertToString) {
        try {
            Object oObject = getRowValue(idx);
            if (convertToString != 0) {
                return null != oObject ? String.valueOf(oObject) : null;
            }
            return oObject;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public Object getObject(String sName, int convertToString) {
        return getObjectAt(columnNames.indexOf(sName) + 1, convertToString);
    }

    @Override
    public String getColumnString(String sName) {
        return String.valueOf(getObjectAt(columnNames.indexOf(sName) + 1, 0));
    }

    @Override
    public int getColumnIndex(String sName) {
        try {
            return Integer.parseInt(getColumnString(sName));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int idx) {
        return idx >= 0 && idx < columnNames.size() ? (String) columnNames.elementAt(idx) : "";
    }

    @Override
    public boolean isNullAt(int idx) {
        if (idx >= 0 && idx < rows.size()) {
            currentRow = idx;
            return true;
        }
        positionLimit = currentRow;
        return false;
    }

    @Override
    public boolean next() {
        if (currentRow + 1 < rows.size()) {
            currentRow++;
            return true;
        }
        positionLimit = currentRow;
        return false;
    }

    @Override
    public void close() {
        rows.removeAllElements();
        columnNames.removeAllElements();
    }
}
