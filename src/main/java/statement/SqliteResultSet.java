package statement;

import android.database.Cursor;

import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;

/**
 * DbResultSet over an SQLite cursor. Type codes: 0 reads a Long, 2 a Double, 1 and 3 a String
 * (SQLite keeps dates as text); a blob column is returned as byte[] whatever the code, and SQL
 * NULL as null.
 */
public final class SqliteResultSet implements DbResultSet {
    /**
     * False until a cursor move fails, so isEmpty reports false before the first next().
     */
    public boolean eof;
    public Cursor cursor;

    public SqliteResultSet(Cursor cursor) {
        if (cursor == null) {
            throw new DbException("SqliteResultSet(): cursor == null");
        }
        this.cursor = cursor;
    }

    @Override
    public boolean isEmpty() {
        return this.eof;
    }

    /**
     * Column numbers above zero are one-based, as in the other result sets.
     */
    @Override
    public Object getObjectAt(int columnIndex, int columnType) {
        if (columnIndex > 0) {
            columnIndex--;
        }
        try {
            return readValue(columnIndex, columnType);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public Object getObject(String columnName, int columnType) {
        try {
            final int columnIndex = this.cursor.getColumnIndex(columnName);
            // An unknown column name yields null rather than an exception.
            if (columnIndex < 0) {
                return null;
            }
            return readValue(columnIndex, columnType);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private Object readValue(int position, int columnType) {
        final int fieldType = this.cursor.getType(position);
        if (fieldType == Cursor.FIELD_TYPE_NULL) {
            return null;
        }
        if (fieldType == Cursor.FIELD_TYPE_BLOB) {
            return this.cursor.getBlob(position);
        }
        switch (columnType) {
            case 0:
                return Long.valueOf(this.cursor.getLong(position));
            case 2:
                return Double.valueOf(this.cursor.getDouble(position));
            case 1:
            case 3:
                return this.cursor.getString(position);
        }
        return null;
    }

    /**
     * Returns the integer value of the named column in the current row.
     */
    @Override
    public int getColumnIndex(String columnName) {
        try {
            return this.cursor.getInt(this.cursor.getColumnIndex(columnName));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public String getColumnString(String columnName) {
        try {
            return this.cursor.getString(this.cursor.getColumnIndex(columnName));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public int getColumnCount() {
        try {
            return this.cursor.getColumnCount();
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Takes the cursor's zero-based index, unlike getObjectAt.
     */
    @Override
    public String getColumnName(int columnIndex) {
        try {
            return this.cursor.getColumnName(columnIndex);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public boolean next() {
        try {
            final boolean moved = this.cursor.moveToNext();
            this.eof = !moved;
            return moved;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public boolean isForwardOnly() {
        return false;
    }

    @Override
    public boolean moveToRow(int row) {
        final boolean moved = this.cursor.moveToPosition(row);
        this.eof = !moved;
        return moved;
    }

    /**
     * Moves to the given row, as the other result sets do.
     */
    @Override
    public boolean isNullAt(int row) {
        try {
            final boolean moved = this.cursor.moveToPosition(row);
            this.eof = !moved;
            return moved;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public void close() {
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
    }
}
