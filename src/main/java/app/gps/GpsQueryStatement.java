package app.gps;

import app.cache.ListResultSet;
import app.db.query.SqlQuery;

import com.jaltemex.db.impl.gps.CGSGPSConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.StatementHelper;

/**
 * Statement of a CGSGPSConnection. A query takes a fix through the connection's downloadData and
 * returns its rows (none when no fix came); the SQL text itself is not read. Writes do nothing
 * and report success.
 */
public final class GpsQueryStatement implements DbStatement {
    public final CGSGPSConnection connection;

    public GpsQueryStatement(CGSGPSConnection connection) {
        this.connection = connection;
    }

    @Override
    public void cancel(int processCookie) {
        StatementHelper.cancelStatement(this, processCookie);
    }

    @Override
    public Object execute(String query) {
        return Boolean.TRUE;
    }

    @Override
    public Object execute(SqlQuery queryModel) {
        return execute(queryModel.buildSql());
    }

    @Override
    public DbResultSet executeQuery2(String query, int receiveMode) {
        return new ListResultSet(connection.downloadData());
    }

    @Override
    public Object executeUpdate(String query) {
        return execute(query);
    }

    @Override
    public void close() {
    }
}
