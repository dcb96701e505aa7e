/*
 * Adapts the DbConnection contract to a store reached through the static DatabaseFilesHelper
 * calls, always passing the Android context kept from the constructor. Raw SQL and table
 * operations go straight to DatabaseFilesHelper. Queries and statements run through new
 * RplFilesSession objects built around this connection. Transactions, tokens, crypto data, last
 * ids and capability questions are handed to ConnectionDefaults with this instance. No open or
 * closed state is kept: close does nothing and isClosed reports false, so calls need no particular
 * order.
 */
package com.pelvera.db.impl.replicafiles;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.Keep;

import app.core.ObjectHolder;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;

import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbException;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.TokenData;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;
import db.replica.RplFilesSession;

import java.util.Map;

@Keep
public final class RplFilesConnection implements DbConnection {
    private final String sAppName;
    private final Context context;

    @Keep
    public RplFilesConnection(final String sConnString, final Context oContext, final String sAppName, final String sPassword) {
        super();
        this.context = oContext;
        this.sAppName = sAppName;
    }

    public Context getContext() {
        return this.context;
    }

    public String getAppName() {
        return this.sAppName;
    }

    @Override
    public long LastInsertedRowId() {
        return ConnectionDefaults.getLastInsertId(this);
    }

    @Override
    public long LastRowsAffected() {
        return ConnectionDefaults.getLastAffectedRecords(this);
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return ConnectionDefaults.acceptsEmptyQueries(this);
    }

    @Override
    public boolean acceptsParsedSentences() {
        return ConnectionDefaults.acceptsParsedSentences(this);
    }

    @Override
    public void beginTrans() {
        ConnectionDefaults.beginTrans(this);
    }

    @Override
    public void cancelProcesses(int iType) {
        ConnectionDefaults.cancelProcesses(this, iType);
    }

    @Override
    public void clearAuthenticationToken() {
        ConnectionDefaults.clearAuthenticationToken(this);
    }

    @Override
    public Object commit() {
        return ConnectionDefaults.commit(this);
    }

    @Override
    public DbStatement createStatement() {
        // Each call returns a new RplFilesSession bound to this connection; nothing is cached or
        // shared between statements.
        return new RplFilesSession(this);
    }

    @Override
    public String decryptBlock(String data, String algorithm) {
        return ConnectionDefaults.decryptBlock(this, data, algorithm);
    }

    /**
     * Runs the SQL text through DatabaseFilesHelper and returns Boolean.TRUE whenever no exception
     * escapes. Exceptions propagate unwrapped here, unlike executeUpdate, which wraps them in
     * DbException. The close() in the finally block does nothing in this class.
     */
    @Override
    public Object execute(String sql) {
        try {
            DatabaseFilesHelper.execute(getContext(), sql);
        } finally {
            close();
        }
        return Boolean.TRUE;
    }

    @Override
    public Object execute(ObjectHolder oDataHolder, int options) {
        // Object holders get no handling on this connection; the call returns null for any holder
        // and options.
        return null;
    }

    @Override
    public Object execute(SqlQuery oSqlQuery) {
        return execute(oSqlQuery.buildSql());
    }

    @Override
    public int executeOperation(SqlStatementType opcode, String sTableName, ContentValues objectToInsert, String sWhereClause) {
        // nResult stays 0 for Select, Error and Unknown, so those opcodes return 0 without
        // touching the store. The long helper results are narrowed by the int cast on return, and
        // any exception from a helper is rethrown wrapped in DbException.
        long nResult = 0;
        try {
            switch (opcode) {
                case Select:
                case Error:
                case Unknown: {
                } break;
                case Insert: {
                    nResult = DatabaseFilesHelper.insert(getContext(), sTableName, objectToInsert);
                } break;
                case Update: {
                    nResult = DatabaseFilesHelper.update(getContext(), sTableName, objectToInsert, sWhereClause);
                } break;
                case Delete: {
                    nResult = DatabaseFilesHelper.delete(getContext(), sTableName, sWhereClause);
                } break;
            }
        } catch(Exception ex) {
            throw new DbException(ex);
        }
        return (int)nResult;
    }

    @Override
    public DbResultSet executeQuery(String sQuery) {
        // Each query uses a fresh RplFilesSession, with 100 passed as the second executeQuery2
        // argument.
        return new RplFilesSession(this).executeQuery2(sQuery, 100);
    }

    @Override
    public DbResultSet executeQuery(SqlQuery oSqlQuery) {
        return executeQuery(oSqlQuery.buildSql());
    }

    /**
     * Unlike execute(String), failures are wrapped in DbException. The return value is always 1
     * whenever no exception occurs, because the helper's result is not read.
     */
    public int executeUpdate(String sQuery) {
        try {
            DatabaseFilesHelper.execute(getContext(), sQuery);
        } catch(Exception ex) {
            throw new DbException(ex);
        }
        return 1;
    }

    public int executeUpdate(SqlQuery oSqlQuery) {
        return executeUpdate(oSqlQuery.buildSql());
    }

    @Override
    public void close() {
    }

    /**
     * Returns false on every call because close keeps no state to check.
     */
    public boolean isClosed() {
        return false;
    }

    public Map getCryptoData() {
        return ConnectionDefaults.getExtendedList(this);
    }

    @Override
    public TokenData getTokenFromAuth(String authCode, String password) {
        return ConnectionDefaults.getTokenFromAuth(this, authCode, password);
    }

    @Override
    public boolean isCryptoSupported() {
        return ConnectionDefaults.isCryptoSupported(this);
    }

    public boolean outerJoinsSupported() {
        return ConnectionDefaults.outerJoinsSupported(this);
    }

    @Override
    public TokenData refreshAuthenticationToken() {
        return ConnectionDefaults.refreshAuthenticationToken(this);
    }

    @Override
    public void rollback() {
        ConnectionDefaults.rollBack(this);
    }

    @Override
    public void setCryptoData(Map oExtended) {
        ConnectionDefaults.setExtendedProperties(this, oExtended);
    }

    @Override
    public void setOnTokenExpiredCallback(Object oCallback) {
        ConnectionDefaults.setOnTokenExpiredCallback(this, oCallback);
    }
}
