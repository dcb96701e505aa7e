/*
 * Connection data for the "rss" DBMS tag, which caches one CGSRSSConnection built from the
 * connection string, the context, and the owner's application name and path. Statements and
 * queries run on a given connection or, when none is given, on the cached one, which
 * GetNewConnection creates on first use. SQL text passes through unchanged, and whether a SqlQuery
 * is sent parsed or as built text depends on the cached connection. Row ids, outer joins and
 * numeric keys are not supported. Terminate closes the cached connection and drops it.
 */
package app.data;

import android.content.Context;

import com.jaltemex.db.impl.rss.CGSRSSConnection;
import com.pelvera.db.commons.CustomOperation;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;

import app.core.ObjectHolder;
import app.db.query.SqlQuery;

public final class RssConnectionData extends XoneConnectionData {

    public final Context context;
    public CGSRSSConnection connection;

    public RssConnectionData(Context context, String connString, IXoneApp m_owner) {
        super(connString, m_owner);
        // Unlike the GPS variant, the context is stored as passed in, not its application context.
        this.context = context;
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
    public Object ExecuteParsedSql(DbConnection dbConn, SqlQuery sqlObject, boolean ignored) throws Exception {
        // The boolean passed to GetNewConnection is ignored there, so false and true give the same
        // cached connection.
        DbConnection conn = (dbConn == null) ? GetNewConnection(false) : dbConn;
        // The parsed-sentence check always asks the cached connection, even when dbConn was
        // supplied.
        if (!acceptsParsedSentences()) {
            return conn.execute(sqlObject.buildSql());
        }
        return conn.execute(sqlObject);
    }

    @Override
    public Object ExecuteSqlString(DbConnection rssConn, String sentence, boolean ignored) {
        DbConnection con = rssConn;
        if (con == null) {
            con = GetNewConnection(false);
        }
        return con.execute(sentence);
    }

    @Override
    public boolean acceptsEmptyQueries() {
        // An existing cached connection answers directly. Otherwise GetNewConnection creates and
        // caches one, and a failure is printed and yields false.
        if (connection != null) {
            return connection.acceptsEmptyQueries();
        }
        DbConnection con = null;
        try {
            con = GetNewConnection(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return con != null && con.acceptsEmptyQueries();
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
        return "rss";
    }

    @Override
    public boolean acceptsParsedSentences() {
        if (connection != null) {
            return connection.acceptsParsedSentences();
        }
        DbConnection con = null;
        try {
            con = GetNewConnection(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return con != null && con.acceptsParsedSentences();
    }

    public DbResultSet CreateRecordset(DbConnection dbConn, SqlQuery sqlObject, int options) throws Exception {
        // A given connection is used only for this call and does not replace the cached one.
        DbConnection conn = (dbConn == null) ? GetNewConnection(false) : dbConn;
        if (!acceptsParsedSentences()) {
            return conn.executeQuery(sqlObject.buildSql());
        }
        return conn.executeQuery(sqlObject);
    }

    @Override
    public DbResultSet CreateRecordset(DbConnection dbConn, ObjectHolder objRs, int options) {
        // The ObjectHolder and options go straight to execute, and the result is cast to
        // DbResultSet, so a different return type fails with ClassCastException.
        final DbConnection connection = (dbConn != null) ? dbConn : GetNewConnection(false);
        return (DbResultSet) connection.execute(objRs, options);
    }

    @Override
    public DbResultSet CreateRecordset(DbConnection dbConn, String sentence) {
        DbConnection connection = dbConn;
        // Without a given connection the cached one is used, opened if needed
        if (connection == null) {
            connection = GetNewConnection(false);
        }
        // The raw sentence runs through a new statement, always with 10 as the second argument.
        return connection.createStatement().executeQuery2(sentence, 10);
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
    public long RetrieveNumericKey(String context, String field, String tableSeqName, String userName) throws Exception {
        // Always throws a plain checked Exception, so callers must be ready to catch it.
        throw new Exception("Unsupported feature.");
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
    public DbResultSet CreateRecordset(DbConnection dbConn, SqlQuery sqlObject) throws Exception {
        // Delegates with options fixed at 1, which the three-argument overload does not read.
        return this.CreateRecordset(dbConn, sqlObject, 1);
    }

    @Override
    public DbConnection GetNewConnection(boolean ignored) {
        CGSRSSConnection con = connection;
        if (con == null) {
            // The connection is built once with the owner's application name and path, and it is
            // stored before it is returned.
            connection = new CGSRSSConnection(m_strConnString, context, m_owner.getApplicationName(), m_owner.getAppPath());
            con = connection;
        }
        return con;
    }

    @Override
    public void Terminate() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The field is cleared only when a connection existed, and a close failure is printed,
            // not thrown.
            connection = null;
        }
    }
}
