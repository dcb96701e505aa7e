/*
 * DbStatement over a RplFilesConnection. executeQuery2 parses a query, limits master_replica_files
 * rows to the connection's application name, and runs it into an in-memory cursor. The returned
 * RplFilesResultSet owns this session, so closing the result set closes the session and its
 * connection. Updates and raw statements pass straight to the connection's execute.
 */
package db.replica;

import android.text.TextUtils;

import app.db.query.SqlQuery;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.StatementHelper;
import com.pelvera.db.impl.replicafiles.RplFilesConnection;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

public final class RplFilesSession implements DbStatement {
  public RplFilesConnection connection;

  public RplFilesSession(RplFilesConnection connection) {
    this.connection = connection;
  }

  @Override
  public void cancel(int i) {
    StatementHelper.cancelStatement(this, i);
  }

  @Override
  public Object executeUpdate(String str) {
    return execute(str);
  }

  @Override
  public DbResultSet executeQuery2(String str, int i) {
    DbResultSet result;
    try {
      SqlQuery sqlQuery = new SqlQuery("ROWID");
      sqlQuery.reset();
      sqlQuery.parseSql(str);
      String whereClause = sqlQuery.getWhereClause();
      String tableName = sqlQuery.getSource().getTableName();
      StringBuilder sb = new StringBuilder();
      // Rows of this table are restricted to the current application
      if (tableName.compareTo("master_replica_files") == 0) {
        String appName = this.connection.getAppName();
        sb.append("APPNAME = '");
        // Single quotes are doubled so the name stays one SQL literal; for example, O'Neil becomes
        // 'O''Neil'. A null name yields the text null.
        sb.append(appName == null ? null : appName.replace("'", "''"));
        sb.append('\'');
        if (!TextUtils.isEmpty(whereClause)) {
          sb.append(" AND ");
        }
      }
      if (!TextUtils.isEmpty(whereClause)) {
        // Parentheses keep an OR in the caller's clause from bypassing the filter. For example,
        // app X with "ID > 5" becomes APPNAME = 'X' AND (ID > 5).
        sb.append('(').append(whereClause).append(')');
      }
      sqlQuery.setWhereClause(sb);
      try {
        result = new RplFilesResultSet(DatabaseFilesHelper.executeSqlWithMemoryCursor(this.connection.getContext(), sqlQuery.buildSql()), this);
      } catch (Exception e) {
        RplFilesConnection rplFilesConnection = this.connection;
        if (rplFilesConnection != null && !rplFilesConnection.isClosed()) {
          this.connection.close();
        }
        throw new DbException(e);
      }
      return result;
    } catch (Exception e2) {
      throw new DbException(e2);
    }
  }

  @Override
  public void close() {
    RplFilesConnection rplFilesConnection = this.connection;
    if (rplFilesConnection != null) {
      rplFilesConnection.close();
      // Clearing the reference makes a second close do nothing. Later executes then fail, and the
      // failure is wrapped in DbException.
      this.connection = null;
    }
  }

  @Override
  public Object execute(String str) {
    try {
      return this.connection.execute(str);
    } catch (Exception e) {
      throw new DbException(e);
    }
  }

  @Override
  public Object execute(SqlQuery sqlQuery) {
    // A null query returns null without touching the connection.
    if (sqlQuery == null) {
      return null;
    }
    return execute(sqlQuery.buildSql());
  }
}
