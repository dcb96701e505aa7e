/*
 * Runs simple SQL statements against the Android calendar Events provider. Each string entry point
 * parses its text into a SqlQuery and delegates to execute(SqlQuery). That method maps the
 * statement type to an insert, query, update or delete on CalendarContract.Events.CONTENT_URI,
 * using the parsed values and WHERE body. A Select returns a CalendarCursor that the caller
 * closes, because close here does nothing.
 */
package app.calendar2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;

import com.pelvera.android.calendarlink.CalendarConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.StatementHelper;

public final class CalendarEventStore implements DbStatement {

    public final CalendarConnection connection;

    public CalendarEventStore(CalendarConnection connection) {
        this.connection = connection;
    }

    @Override
    public void cancel(int iReqId) {
        // Cancellation is handed to StatementHelper with this statement and the request id.
        StatementHelper.cancelStatement(this, iReqId);
    }

    @Override
    public Object executeUpdate(String statement) {

        SqlQuery query = new SqlQuery("ROWID");
        query.parseSql(statement);

        return execute(query);
    }

    @Override
    public DbResultSet executeQuery2(String statement, int dialect) {

        SqlQuery query = new SqlQuery("ROWID");
        query.parseSql(statement);

        // The cast succeeds only for a Select; other types yield a String or Integer and throw
        // ClassCastException here.
        return (DbResultSet) execute(query);
    }

    @Override
    public DbResultSet execute(String s) {

        SqlQuery query = new SqlQuery("ROWID");
        query.parseSql(s);

        return (DbResultSet) execute(query);
    }

    @Override
    public Object execute(SqlQuery sqlQuery) {

        SqlStatementType type = sqlQuery.getType();
        ContentValues cv = SqlQuery.toContentValues(sqlQuery.getValues());
        String selection = sqlQuery.getWhereBody();

        ContentResolver resolver = this.connection.getContentResolver();

        switch (type) {
            case Insert:
                // Returns the new row's URI as text, or an empty string when the provider returns
                // null.
                Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, cv);
                if (null != uri) {
                    return uri.toString();
                }
                return "";

            case Select:
                // A null projection selects all columns, and null selection arguments mean the
                // WHERE body must carry its values inline.
                Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, null, selection, null, null);
                return new CalendarCursor(cursor);

            case Update:
                // Returns the number of rows changed, boxed as an Integer.
                return resolver.update(CalendarContract.Events.CONTENT_URI, cv, selection, null);

            case Delete:
                return resolver.delete(CalendarContract.Events.CONTENT_URI, selection, null);

            case Unknown:
                throw new IllegalArgumentException("Unknown SQL type");

            case Error:
                throw new IllegalArgumentException("SQL type argument error");
        }

        return null;
    }

    @Override
    public void close() {

    }


}
