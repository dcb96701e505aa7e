/*
 * Connection data for the "gps" DBMS tag, which keeps one lazily created CGSGPSConnection in the
 * connection field and shares it across every call. SQL text passes through unchanged: escaping,
 * quoting and name fixing all return their input. Queries run either as a parsed SqlQuery or as
 * built SQL text, depending on what the stored connection reports in acceptsParsedSentences. Row
 * ids, numeric keys, outer joins and ObjectHolder recordsets are not supported. Terminate closes
 * the stored connection and clears it, so the next call opens a new one.
 */
package app.data;

import android.content.Context;

import com.jaltemex.db.impl.gps.CGSGPSConnection;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import app.core.ObjectHolder;
import app.db.query.SqlQuery;

public final class GpsConnectionData extends XoneConnectionData {

    public final Context context;
    public DbConnection connection;

    public GpsConnectionData(Context context, String connString, IXoneApp m_owner) {
        super(connString, m_owner);
        // The application context is kept instead of the given one, and every CGSGPSConnection
        // created later receives it.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean HasEscapeChars() {
        return false;
    }

    @Override
    public String EscapeString(String sentence) {
        return sentence;
    }

    @Override
    public Object ExecuteParsedSql(DbConnection gpsConn, SqlQuery sqlObject, boolean ignored) throws Exception {
        // With no connection given, GetNewConnection returns the stored connection and creates it
        // on first use.
        DbConnection conn = (gpsConn == null) ? this.GetNewConnection(true) : gpsConn;
        // The check reads the stored connection, not conn. When the stored connection takes no
        // parsed sentences, the SqlQuery is rendered to plain SQL text first.
        if (!this.acceptsParsedSentences()) {
            return conn.execute(sqlObject.buildSql());
        }
        return conn.execute(sqlObject);
    }

    @Override
    public Object ExecuteSqlString(DbConnection gpsConn, String sentence, boolean ignored) {
        DbConnection conn = gpsConn;
        if (conn == null) {
            conn = this.GetNewConnection(true);
        }
        return conn.execute(sentence);
    }

    @Override
    public boolean acceptsEmptyQueries() {
        // Asking this question opens the shared connection if needed. If opening fails, the error
        // is printed and the answer is false.
        if (connection == null) {
            try {
                connection = this.GetNewConnection(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return connection != null && connection.acceptsEmptyQueries();
    }

    @Override
    public String PrepareSqlString(String input, boolean escape, boolean quote) {
        return input;
    }

    @Override
    public String FixObjectName(String sentence) {
        return sentence;
    }

    @Override
    public String QuoteFieldName(String fieldName) {
        return fieldName;
    }

    @Override
    public String getDbmsTag() {
        return "gps";
    }

    @Override
    public boolean acceptsParsedSentences() {
        if (connection == null) {
            try {
                connection = this.GetNewConnection(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Same lazy opening as acceptsEmptyQueries; a failed open yields false, so queries then
        // fall back to built SQL text.
        return connection != null && connection.acceptsParsedSentences();
    }

    public DbResultSet CreateRecordset(DbConnection gpsConn, SqlQuery sqlObject, int options) throws Exception {
        // A given connection replaces the stored one
        if (gpsConn != null) {
            // A given connection replaces the stored one, so later calls and Terminate act on it.
            connection = gpsConn;
        }
        if (connection == null) {
            connection = new CGSGPSConnection(context, this.m_strConnString);
        }
        if (!this.acceptsParsedSentences()) {
            return connection.executeQuery(sqlObject.buildSql());
        }
        return connection.executeQuery(sqlObject);
    }

    @Override
    public DbResultSet CreateRecordset(DbConnection gpsConn, String sentence) {
        if (gpsConn != null) {
            connection = gpsConn;
        }
        if (connection == null) {
            connection = new CGSGPSConnection(context, this.m_strConnString);
        }
        // The stored connection runs the raw sentence through a new statement, always passing 10
        // as the second argument.
        return connection.createStatement().executeQuery2(sentence, 10);
    }

    @Override
    public DbResultSet CreateRecordset(DbConnection gpsConn, SqlQuery sqlObject) throws Exception {
        // Delegates with options fixed at 1; the options value is not read by the three-argument
        // overload.
        return this.CreateRecordset(gpsConn, sqlObject, 1);
    }

    @Override
    public DbResultSet CreateRecordset(DbConnection gpsConn, ObjectHolder objRs, int options) {
        // Recordsets from an ObjectHolder are not supported here and always come back as null.
        return null;
    }

    @Override
    public boolean isUniqueRowID(String table, String rowid) {
        return true;
    }

    @Override
    public boolean retrievesAutonumericKeys() {
        return false;
    }

    @Override
    public long RetrieveNumericKey(String context, String field, String tableSeqName, String userName) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String GenerateRowId(String table) {
        return null;
    }

    @Override
    public boolean IsOuterJoinSupported() {
        return false;
    }

    @Override
    public String DevelopObjectValue(Object obj, boolean date) {
        return null;
    }

    @Override
    public String ReplaceCustomOper(CustomOperation customOper, String input, String args) {
        return input;
    }

    @Override
    public DbConnection GetNewConnection(boolean ignored) {
        // The boolean argument is ignored, and the same instance is returned on every call until
        // Terminate clears it.
        if (connection == null) {
            connection = new CGSGPSConnection(context, this.m_strConnString);
        }
        return connection;
    }

    @Override
    public void Terminate() {
        if (connection != null) {
            try {
                // A failure while closing is printed, and the field is still cleared below.
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connection = null;
    }
}
