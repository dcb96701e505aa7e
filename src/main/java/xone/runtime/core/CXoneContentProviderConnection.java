/*
 * Serves SELECT statements by querying an Android content provider and returning the rows as a
 * result set. setNodeData must run before CreateRecordset(conn, String), because it reads the
 * provider URI and debug flag from the connection string. That CreateRecordset parses the SQL,
 * turns the selected columns into a projection, calls ContentResolver.query on the configured URI
 * and wraps the cursor in CursorRecordset. The debug flag decides whether a missing resolver or a
 * null cursor throws or yields a recordset over a null cursor.
 */
package xone.runtime.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;

import androidx.annotation.Keep;

import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.db.query.TableRef;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import app.util.StringUtils;

import java.util.Map;
import java.util.Vector;

import app.core.ObjectHolder;
import app.core.XmlNode;

@Keep
public final class CXoneContentProviderConnection extends XoneConnectionData {

    /**
     * Application context taken from the context passed to the constructor; it is used only to
     * reach the content resolver.
     */
    private final Context context;

    /**
     * Content URI string from the "data source" key of the connection string; it stays null until
     * setNodeData has run.
     */
    private String sDataSource;
    /**
     * From the "debug" key, defaulting to false; when true, a missing resolver or a null cursor
     * throws instead of giving back an empty recordset.
     */
    private boolean bDebug;

    public CXoneContentProviderConnection(Context context, String connIdent, IXoneApp xoneApp) {
        super(connIdent, xoneApp);
        this.context = context.getApplicationContext();
    }

    @Override
    public String QuoteFieldName(String fieldName) {
        return null;
    }

    @Override
    public long RetrieveNumericKey(String tableName, String field, String identFilter, String identValue) {
        return 0;
    }

    @Override
    public String EscapeString(String source) {
        return null;
    }

    @Override
    public boolean HasEscapeChars() {
        return false;
    }

    /**
     * Every row id is reported as unique, whatever table or field is named.
     */
    @Override
    public boolean isUniqueRowID(String strTableName, String strRowFieldName) {
        return true;
    }

    @Override
    public String GenerateRowId(String strTableName) {
        return null;
    }

    @Override
    public void Terminate() {

    }

    @Override
    public boolean acceptsEmptyQueries() {
        return false;
    }

    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    public boolean LimitAllowed() {
        return false;
    }

    public boolean TopAllowed() {
        return false;
    }

    @Override
    public String getDbmsTag() {
        return null;
    }

    public String InsertTop(String orignalString, int topElements) {
        return null;
    }

    public com.pelvera.db.commons.DbResultSet CreateRecordset(com.pelvera.db.commons.DbConnection conn, SqlQuery sqlQuery, int nMaxRec) {
        return null;
    }

    @Override
    public com.pelvera.db.commons.DbResultSet CreateRecordset(com.pelvera.db.commons.DbConnection conn, ObjectHolder holder, int nMaxRec) {
        return null;
    }

    public com.pelvera.db.commons.DbResultSet CreateRecordset(com.pelvera.db.commons.DbConnection conn, String sqlQuery, int nMaxRec) {
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public com.pelvera.db.commons.DbResultSet CreateRecordset(com.pelvera.db.commons.DbConnection conn, String sqlQuery) {
        // The URI is parsed from sDataSource on every call, so this depends on setNodeData having
        // set it.
        final Uri uri = Uri.parse(sDataSource);
        final ContentResolver resolver = context.getContentResolver();
        // Outside debug mode the caller still gets a recordset, but one over a null cursor, so it
        // reads as empty with zero columns.
        if (resolver == null) {
            if(bDebug) {
                throw new IllegalStateException("Cannot obtain content resolver");
            }
            return new CursorRecordset(null);
        }

        // The parse checks throw whether or not debug is on: a parse error or any statement type
        // other than SELECT is rejected.
        final SqlQuery query = new SqlQuery((String) null);
        SqlStatementType type = query.parseSql(sqlQuery);
        if(type == SqlStatementType.Error) {
            throw new IllegalArgumentException("Error parsing SQL sentence");
        }
        if(type != SqlStatementType.Select) {
            throw new IllegalArgumentException("SQL sentence must be a SELECT statement");
        }
        // The projection keeps the select-list order, taking the getTable() value of each column
        // reference; selection, arguments and sort order are passed as null, so only the column
        // list reaches the provider.
        final Vector<TableRef> selectedColumns = query.getSelectColumns();
        final int ncols = selectedColumns.size();
        final String[] columns = new String[ncols];
        for(int i=0;i<ncols;i++) {
            columns[i] = selectedColumns.get(i).getTable();
        }

        // ContentResolver.query may return null; only in debug mode does that throw, otherwise the
        // null is wrapped.
        final Cursor cursor = resolver.query(uri, columns, null, null, null);
        if(bDebug && cursor == null) {
            throw new IllegalArgumentException("Cannot obtain results");
        }
        return new CursorRecordset(cursor);
    }

    @Override
    public com.pelvera.db.commons.DbResultSet CreateRecordset(com.pelvera.db.commons.DbConnection conn, SqlQuery sqlQuery) {
        return null;
    }

    @Override
    public com.pelvera.db.commons.DbConnection GetNewConnection(boolean bAppend) {
        return null;
    }

    @Override
    public boolean IsOuterJoinSupported() {
        return false;
    }

    @Override
    public String ReplaceCustomOper(CustomOperation op, String strLeft, String strRight) {
        return null;
    }

    @Override
    public Object ExecuteSqlString(com.pelvera.db.commons.DbConnection conn, String strSql, boolean bReturnRows) {
        return null;
    }

    @Override
    public Object ExecuteParsedSql(com.pelvera.db.commons.DbConnection conn, SqlQuery sql, boolean bReturnRows) {
        return null;
    }

    @Override
    public void setNodeData(XmlNode nodeData) {
        super.setNodeData(nodeData);
        // The raw connection string is kept in the inherited field before its key/value pairs are
        // parsed.
        m_strConnString = GetNodeValue("connstring");

        // A missing "data source" key leaves sDataSource null, and a missing "debug" key leaves
        // bDebug false.
        final Map<String, String> params = ConnectionDefaults.parseConnString(m_strConnString);
        sDataSource = params.get("data source");
        bDebug = StringUtils.parseBoolean(params.get("debug"), false);
    }

    @Override
    public boolean retrievesAutonumericKeys() {
        return false;
    }

    /**
     * Adapts an Android Cursor to DbResultSet; every method first checks for a null cursor and
     * returns an empty, false, zero or null answer.
     */
    public static class CursorRecordset implements com.pelvera.db.commons.DbResultSet {

        /**
         * Whoever holds the recordset must call close(), which releases this cursor through
         * Utils.closeCursor.
         */
        public final Cursor cursor;

        public CursorRecordset(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public void close() {
            Utils.closeCursor(cursor);
        }

        @Override
        public boolean isEmpty() {
            if(cursor == null) {
                return true;
            }
            // For a provider that returned no rows, isAfterLast is true even before the first
            // next(); otherwise it becomes true only after next() moves past the final row.
            return cursor.isAfterLast();
        }

        @Override
        public boolean isNullAt(int offset) {
            if(cursor == null) {
                return false;
            }

            return cursor.move(offset);
        }

        @Override
        public boolean next() {
            if(cursor == null) {
                return false;
            }
            // A fresh cursor sits before the first row, so the first call lands on row 0; it
            // returns false once it moves past the last row.
            return cursor.moveToNext();
        }

        @Override
        public Object getObject(String strName, int nFormat) {
            if(cursor == null) {
                return null;
            }

            // The column is looked up by name on each call, and the value always comes back as a
            // String whatever nFormat asks for.
            final int index = cursor.getColumnIndex(strName);
            return cursor.getString(index);
        }

        @Override
        public Object getObjectAt(int nCol, int nFormat) {
            if(cursor == null) {
                return null;
            }

            final Cursor c = cursor;
            // Positive column numbers are 1-based
            final int nPos = nCol > 0? nCol-1 : nCol;
            // With this mapping, nCol 1 reads cursor column 0 and nCol 3 reads column 2, while 0
            // is used unchanged; a NULL value returns null before any type check.
            if(c.isNull(nPos)) {
                return null;
            }

            // Blob detection is possible only on an SQLiteCursor; other cursor types go straight
            // to the nFormat switch.
            if(cursor instanceof SQLiteCursor && ((SQLiteCursor)cursor).isBlob(nPos)) {
                return cursor.getBlob(nPos);
            }

            // nFormat 0 gives a Long, 2 a Double, and 1 or 3 a String; any other value falls
            // through to null.
            switch (nFormat) {
                case 0:
                    return cursor.getLong(nPos);

                case 2:
                    return cursor.getDouble(nPos);

                case 1:
                case 3:
                    return cursor.getString(nPos);
            }
            return null;
        }

        @Override
        public int getColumnIndex(String strName) {
            if(cursor == null) {
                return 0;
            }

            int position = cursor.getColumnIndex(strName);
            return cursor.getInt(position);
        }

        @Override
        public String getColumnString(String strName) {
            if(cursor == null) {
                return null;
            }

            int position = cursor.getColumnIndex(strName);
            return cursor.getString(position);
        }

        @Override
        public int getColumnCount() {
            if(cursor == null) {
                return 0;
            }
            // Matches the projection length sent to the provider unless the provider returns other
            // columns.
            return cursor.getColumnCount();
        }

        @Override
        public String getColumnName(int nIndex) {
            if(cursor == null) {
                return null;
            }
            // nIndex goes straight to the cursor, so it is 0-based, unlike the column numbers
            // taken by getObjectAt.
            return cursor.getColumnName(nIndex);
        }
    }
}
