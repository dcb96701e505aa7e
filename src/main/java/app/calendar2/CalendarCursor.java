/*
 * Adapts an Android Cursor to the DbResultSet interface. Typed reads use an int code: 0 gives a
 * Long, 1 a String, 2 a Double and 3 a Date built from a long millisecond value. A blob column in
 * an SQLiteCursor returns its byte[] whatever code is asked for. next and isNullAt set the
 * finished flag when the cursor cannot move, and isEmpty reports that flag. Once close has nulled
 * the cursor, the accessors return neutral defaults instead of reading.
 */
package app.calendar2;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import com.pelvera.db.commons.DbResultSet;

import java.util.Date;

public final class CalendarCursor implements DbResultSet {

    /**
     * Null after close or when constructed with null, and every method checks for that before
     * touching it.
     */
    public Cursor cursor;
    /**
     * Starts false, so isEmpty on a fresh non-null cursor is false before any move.
     */
    public boolean finished;

    public CalendarCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public static int columnIndexOf(Cursor cursor, String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    @Override
    public boolean isEmpty() {
        if (null == cursor) {
            return true;
        } else {
            return finished;
        }
    }

    @Override
    public Object getObjectAt(int columnIndex, int type) {
        Object objTmp;

        if (null == cursor) {
            return null;
        }

        // column indexes passed in are one-based
        if (columnIndex > 0) {
            // Index 0 is passed through unchanged, so 0 and 1 both read cursor column 0, and 3
            // reads column 2.
            columnIndex -= 1;
        }
        if (cursor.isNull(columnIndex)) {
            return null;
        }

        if (cursor instanceof SQLiteCursor) {

            SQLiteCursor sqlCursor = (SQLiteCursor) cursor;

            // The blob check runs before the type switch, so a blob comes back as byte[] even when
            // the code asks for a String or number.
            if (sqlCursor.isBlob(columnIndex)) {
                return cursor.getBlob(columnIndex);
            }
        }

        objTmp = null;
        // A type code outside 0 to 3 leaves objTmp null.
        switch (type) {
            case 0:
                objTmp = cursor.getLong(columnIndex);
                break;

            case 1:
                objTmp = cursor.getString(columnIndex);
                break;

            case 2:
                objTmp = cursor.getDouble(columnIndex);
                break;

            case 3:
                long timestamp = cursor.getLong(columnIndex);
                objTmp = new Date(timestamp);
                break;

        }

        return objTmp;
    }

    @Override
    public boolean isNullAt(int position) {

        if (null == cursor) {
            return false;
        }

        // Moves the cursor to the absolute position and returns true only when a row is there,
        // marking finished otherwise.
        if (!cursor.moveToPosition(position)) {
            this.finished = true;
            return false;
        }

        this.finished = false;
        return true;
    }

    @Override
    public void close() {

        if (null != cursor) {
            try {
                cursor.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            cursor = null;
        }
    }

    @Override
    public Object getObject(String columnName, int type) {
        int nCol;
        Object objTmp;

        if (null == cursor) {
            return null;
        }
        nCol = columnIndexOf(cursor, columnName);
        // An unknown column name gives -1, which returns null instead of reading.
        if (nCol < 0) {
            return null;
        }

        if (cursor.isNull(nCol)) {
            return null;
        }

        if (cursor instanceof SQLiteCursor) {

            SQLiteCursor sqlCursor = (SQLiteCursor) cursor;

            if (sqlCursor.isBlob(nCol)) {
                return cursor.getBlob(nCol);
            }
        }

        objTmp = null;
        switch (type) {
            case 0:
                objTmp = cursor.getLong(nCol);
                break;

            case 1:
                objTmp = cursor.getString(nCol);
                break;

            case 2:
                objTmp = cursor.getDouble(nCol);
                break;

            case 3:
                long timestamp = cursor.getLong(nCol);
                objTmp = new Date(timestamp);
                break;
        }

        return objTmp;
    }

    @Override
    public int getColumnIndex(String columnName) {
        int index;

        if (null == cursor) {
            return 0;
        }

        index = columnIndexOf(cursor, columnName);
        // Returns the int stored in the named column of the current row, not the column's
        // position.
        return cursor.getInt(index);
    }

    @Override
    public String getColumnString(String columnName) {
        int index;

        if (null == cursor) {
            return null;
        }

        index = columnIndexOf(cursor, columnName);
        return cursor.getString(index);
    }

    public final String columnNameOf(Cursor cursor, int index) {
        return cursor.getColumnName(index);
    }

    @Override
    public int getColumnCount() {

        if (null == cursor) {
            return 0;
        }
        return cursor.getColumnCount();
    }

    @Override
    public String getColumnName(int index) {

        if (null == cursor) {
            return "";
        }

        return columnNameOf(cursor, index);
    }

    @Override
    public boolean next() {

        if (null == cursor) {
            return false;
        }

        // moveToNext returns false once the cursor moves past the last row.
        if (!cursor.moveToNext()) {
            this.finished = true;
            return false;
        }

        this.finished = false;
        return true;

    }
}
