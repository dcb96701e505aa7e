package com.pelvera.db.commons;

/**
 * Row cursor; values are read by column name, or by index plus a column type code.
 */
public interface DbResultSet {

    String getString(String columnName);

    Object getValueAt(int columnIndex, int columnType);

    void close();

    int getColumnCount();

    String getColumnName(int columnIndex);

    int getColumnIndex(String sColumnName);

    Object getValue(String columnName, int columnType);

    boolean next();

    boolean isClosed();

    boolean isNull(int fieldPosition);
}
