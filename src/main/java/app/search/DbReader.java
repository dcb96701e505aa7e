/*
 * Reads a named column from a database result set and turns a DbException into a default instead
 * of passing it on: 0 for the long reader and an empty string for the string reader.
 */
package app.search;

import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;

public abstract class DbReader {
    public static long readLong(DbResultSet resultSet, String columnName) {
        try {
            return resultSet.getColumnIndex(columnName);
        } catch (DbException dbException) {
            return 0L;
        }
    }

    public static String readString(DbResultSet resultSet, String columnName) {
        try {
            String columnString = resultSet.getColumnString(columnName);
            // A null column value also becomes the empty string, so callers never receive null.
            if (columnString == null) {
                return "";
            }
            return columnString;
        } catch (DbException exception) {
            return "";
        }
    }
}
