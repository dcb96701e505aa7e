/*
 * Declares what a closeable database connection offers: the row id and affected count of the last
 * change, and execution of query models, raw strings or holders. It also covers result-set
 * queries, transactions, statement creation, crypto helpers and authentication tokens.
 * ContactsConnection implements each member, and its close calls cancelProcesses with cookie 0.
 */
package com.pelvera.db.commons;

import android.content.ContentValues;

import app.core.ObjectHolder;
import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;

import java.io.Closeable;
import java.util.Map;

/**
 *
 * Database connection interface
 *
 **/
public interface DbConnection extends Closeable {

    long LastInsertedRowId();

    long LastRowsAffected();

    Object execute(SqlQuery queryModel) throws Exception;

    Object execute(String query);

    Object execute(ObjectHolder query, int requestType);

    int executeOperation(SqlStatementType statementType, String modelName, ContentValues data, String wherePredicate);

    DbResultSet executeQuery(SqlQuery queryModel) throws Exception;

    DbResultSet executeQuery(String queryString);

    /**
     * ContactsConnection passes cookie 0 here from close.
     */
    void cancelProcesses(int processCookie);

    void beginTrans();

    void rollback();

    Object commit();

    DbStatement createStatement();

    boolean isCryptoSupported();

    String decryptBlock(String data, String secret);

    boolean acceptsParsedSentences();

    boolean acceptsEmptyQueries();

    void setCryptoData(Map data);

    TokenData getTokenFromAuth(String token, String conString);

    void setOnTokenExpiredCallback(Object listener);

    TokenData refreshAuthenticationToken();

    void clearAuthenticationToken();
}
