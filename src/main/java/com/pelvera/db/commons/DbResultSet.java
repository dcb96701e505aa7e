package com.pelvera.db.commons;

/**
 * Row cursor; values are read by column name, or by index plus a column type code.
 */
public interface DbResultSet {

    boolean isEmpty();

    String getColumnString(String columnName);

    Object getObjectAt(int columnIndex, int columnType);

    void close();

    int getColumnCount();

    String getColumnName(int columnIndex);

    int getColumnIndex(String sColumnName);

    Object getObject(String columnName, int columnType);

    boolean next();

    boolean isNullAt(int fieldPosition);

    /** Scrollable sets override both; a forward-only set cannot move to a given row. */
    default boolean isForwardOnly() {
        return true;
    }

    default boolean moveToRow(int row) {
        return false;
    }
}
