package statement;

import android.database.Cursor;

import app.crypto.DatabaseWrapper;
import app.db.query.SqlQuery;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.StatementHelper;

/**
 * Statement of a SqliteConnection. Queries return a SqliteResultSet over the cursor of the
 * connection's database; the statement owns no resources, so close() leaves the connection open.
 */
public final class SqliteStatement implements DbStatement {
    public final SqliteConnection connection;

    public SqliteStatement(SqliteConnection connection) {
        this.connection = connection;
    }

    @Override
    public void cancel(int processCookie) {
        StatementHelper.cancelStatement(this, processCookie);
    }

    @Override
    public Object execute(String query) {
        return connection.execute(query);
    }

    @Override
    public Object execute(SqlQuery queryModel) {
        if (queryModel == null) {
            return null;
        }
        return execute(queryModel.buildSql());
    }

    /**
     * The receive mode is not used by SQLite: the cursor pages its rows by itself.
     */
    @Override
    public DbResultSet executeQuery2(String query, int receiveMode) {
        final DatabaseWrapper database = connection.getDatabase();
        if (database == null) {
            throw new DbException("SqliteStatement.executeQuery2(): database is not open");
        }
        try {
            final Cursor cursor = database.rawQuery(query, null);
            return new SqliteResultSet(cursor);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public Object executeUpdate(String query) {
        return connection.executeUpdate(query);
    }

    @Override
    public void close() {
    }
}
