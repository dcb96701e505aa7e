/*
 * Exposes an Android Cursor to scripts. Navigation methods pass straight through to the cursor.
 * Typed getters take a column name as their first argument, resolve it with getColumnIndexOrThrow
 * and read that column from the current row, so the cursor must first be positioned by
 * moveToFirst, moveToNext or moveToPosition. getBlob copies the bytes into a NativeArray, and
 * close releases the cursor.
 */
package com.pelvera.android.script.runtimeobjects;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import app.util.ValueConverter;
import app.util.StringUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;

@ScriptAllowed
@Keep
public final class ScriptCursorWrapper extends BaseFunction
{
    /**
     * May be null; only close checks for that, and every other method would throw
     * NullPointerException.
     */
    private final Cursor cursor;

    public ScriptCursorWrapper(final Cursor cursor) {
        this.cursor = cursor;
        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    public boolean close() {
        // Returns false when there is no cursor and true once close has been called on it.
        if(cursor == null) {
            return false;
        }

        cursor.close();
        return true;
    }

    @ScriptAllowed
    public NativeArray getBlob(final Object... arguments) {
        final int columnIndex = getColumnIndex(arguments);
        final byte[] data = cursor.getBlob(columnIndex);

        // A null or zero-length blob becomes an empty NativeArray rather than null.
        if(data == null || data.length == 0) {
            return new NativeArray(0L);
        }

        final Object[] result = new Object[data.length];

        // Each byte is boxed as a signed Byte, so values run from -128 to 127; for example, 0xFF
        // reaches the script as -1.
        for(int i = 0; i < data.length; i++) {
            result[i] = data[i];
        }

        return new NativeArray(result);
    }

    @ScriptAllowed
    public NativeArray getColumnNames() {
        return new NativeArray(cursor.getColumnNames());
    }

    @ScriptAllowed
    public int getCount() {
        return cursor.getCount();
    }

    @ScriptAllowed
    public double getDouble(final Object... arguments) {
        final int columnIndex = getColumnIndex(arguments);
        return cursor.getDouble(columnIndex);
    }

    @ScriptAllowed
    public float getFloat(final Object... arguments) {
        final int columnIndex = getColumnIndex(arguments);
        return cursor.getFloat(columnIndex);
    }

    @ScriptAllowed
    public int getInteger(final Object... arguments) {
        final int columnIndex = getColumnIndex(arguments);
        return cursor.getInt(columnIndex);
    }

    @ScriptAllowed
    public long getLong(final Object... arguments) {
        final int columnIndex = getColumnIndex(arguments);
        return cursor.getLong(columnIndex);
    }

    @ScriptAllowed
    public short getShort(final Object... arguments) {
        final int columnIndex = getColumnIndex(arguments);
        return cursor.getShort(columnIndex);
    }

    @ScriptAllowed
    public String getString(final Object... arguments) {
        final int columnIndex = getColumnIndex(arguments);
        return cursor.getString(columnIndex);
    }

    @ScriptAllowed
    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    @ScriptAllowed
    public boolean moveToLast() {
        return cursor.moveToLast();
    }

    @ScriptAllowed
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    @ScriptAllowed
    public boolean moveToPosition(final Object... arguments) {
        // The first argument is converted to an int row position; a position outside the result
        // set makes moveToPosition return false.
        final int position = ValueConverter.toInt(arguments[0]);

        return cursor.moveToPosition(position);
    }

    @ScriptAllowed
    public boolean moveToPrevious() {
        return cursor.moveToPrevious();
    }

    /**
     * Converts the first argument to a column name and rejects null or empty names. An unknown
     * name makes getColumnIndexOrThrow throw IllegalArgumentException. For example,
     * getString("title") resolves "title" to its index and then reads that column from the current
     * row.
     */
    private int getColumnIndex(final Object[] arguments) {
        final String columnName = StringUtils.asString(arguments[0]);

        if (TextUtils.isEmpty(columnName)) {
            throw new IllegalArgumentException("Empty column name");
        }

        return cursor.getColumnIndexOrThrow(columnName);
    }
}
