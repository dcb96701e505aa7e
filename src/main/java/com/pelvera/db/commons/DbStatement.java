/*
 * Closeable statement that runs raw or modelled queries, updates and result reads, cancellable by
 * process cookie.
 */
package com.pelvera.db.commons;

import java.io.Closeable;

import app.db.query.SqlQuery;

public interface DbStatement extends Closeable {

    void cancel(int processCookie);

    Object execute(String query);

    Object execute(SqlQuery queryModel);

    DbResultSet executeQuery2(String query, int receiveMode);

    Object executeUpdate(String query);
}
