/*
 * Adapts an Android Cursor to DbResultSet, reading columns as Long, String or Double by a numeric
 * type code and wrapping failures in DbException. It may own a RplFilesSession. close() closes the
 * cursor and then that session, and clears both references, so any later read fails. eof changes
 * only in next() and isNullAt(), so isEmpty() reports false until one of them fails to move.
 */
package db.replica;

import android.database.Cursor;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;

public final class RplFilesResultSet implements DbResultSet {
  public boolean eof;
  public Cursor cursor;
  public RplFilesSession owner;

  public RplFilesResultSet(Cursor cursor, RplFilesSession owner) {
    if (cursor == null) {
      throw new DbException("RplFilesResultSet(): cursor == null");
    }
    this.cursor = cursor;
    this.owner = owner;
  }

  @Override
  public boolean isEmpty() {
    return this.eof;
  }

  @Override
  public Object getObjectAt(int i, int type) {
    // Column numbers above zero are one-based
    if (i > 0) {
      // As a result, both 0 and 1 read column 0, and 3 reads column 2.
      i--;
    }
    try {
      if (this.cursor.isNull(i)) {
        return null;
      }
      // Type codes are 0 for Long, 1 for String and 2 for Double. Any other code returns null.
      // getObject uses the same codes.
      if (type == 0) {
        return Long.valueOf(this.cursor.getLong(i));
      }
      if (type == 1) {
        return this.cursor.getString(i);
      }
      if (type != 2) {
        return null;
      }
      return Double.valueOf(this.cursor.getDouble(i));
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public void close() {
    Utils.closeCursor(this.cursor);
    RplFilesSession rplFilesSession = this.owner;
    if (rplFilesSession != null) {
      rplFilesSession.close();
    }
    this.cursor = null;
    this.owner = null;
  }

  @Override
  public Object getObject(String columnName, int type) {
    try {
      int columnIndex = this.cursor.getColumnIndex(columnName);
      // An unknown column name gives null rather than an exception.
      if (columnIndex < 0) {
        return null;
      }
      if (this.cursor.isNull(columnIndex)) {
        return null;
      }
      if (type == 0) {
        return Long.valueOf(this.cursor.getLong(columnIndex));
      }
      if (type == 1) {
        return this.cursor.getString(columnIndex);
      }
      if (type != 2) {
        return null;
      }
      return Double.valueOf(this.cursor.getDouble(columnIndex));
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public int getColumnIndex(String columnName) {
    try {
      int columnIndex = this.cursor.getColumnIndex(columnName);
      // The return value is the column's int value on the current row, not its position.
      return this.cursor.getInt(columnIndex);
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public String getColumnString(String columnName) {
    try {
      int columnIndex = this.cursor.getColumnIndex(columnName);
      // This returns the string value of the named column on the current row.
      return this.cursor.getString(columnIndex);
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public int getColumnCount() {
    try {
      return this.cursor.getColumnNames().length;
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public String getColumnName(int i) {
    try {
      return this.cursor.getColumnName(i);
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public boolean next() {
    try {
      boolean moved = this.cursor.moveToNext();
      // eof becomes true once the cursor moves past the last row.
      this.eof = !moved;
      return moved;
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public boolean isNullAt(int i) {
    // Moves to the zero-based row i and returns whether that row exists, storing the opposite in
    // eof.
    boolean moved = this.cursor.moveToPosition(i);
    this.eof = !moved;
    return moved;
  }
}
