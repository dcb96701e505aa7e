/*
 * Adapts a background GPS download to the shared DbConnection interface so that query code can use
 * it like any other data source. Queries go through executeQuery or createStatement to a
 * GpsQueryStatement built on this connection. downloadData runs a GpsDownloadThread and waits for
 * its rows. Writes get fixed answers (true or 0), the SqlQuery overloads throw, and transaction,
 * token, crypto and status calls pass this connection to ConnectionDefaults. The only per-instance
 * state is the application context and the parsed timeout.
 */
package com.jaltemex.db.impl.gps;

import android.content.ContentValues;
import android.content.Context;

import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.core.ObjectHolder;

import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.TokenData;

import app.gps.GpsDownloadThread;
import app.gps.GpsQueryStatement;

import app.util.ValueConverter;

import java.util.List;
import java.util.Map;

public final class CGSGPSConnection implements DbConnection {

  private final int nTimeout;
  private final Context context;

  public CGSGPSConnection(Context context, String connString) {
    // Storing the application-wide context rather than the caller's means the connection does not
    // hold on to a shorter-lived component such as an Activity; downloadData passes this context
    // to each GpsDownloadThread.
    this.context = context.getApplicationContext();
    final Map< String, String > extendedProperties = ConnectionDefaults.parseConnString(connString);
    // A missing "timeout" entry falls back to 30. The value is only exposed through getTimeout,
    // because downloadData waits for a fixed number of rounds instead.
    this.nTimeout = ValueConverter.toIntOr(extendedProperties.get("timeout"), 30);
  }

  @Override
  public long LastInsertedRowId() {

    // Always 0, unlike the other connections, which ask ConnectionDefaults.
    return 0L;
  }

  @Override
  public boolean acceptsEmptyQueries() {

    return true;
  }

  @Override
  public long LastRowsAffected() {
    return ConnectionDefaults.getLastAffectedRecords(this);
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
  public void cancelProcesses(int timeout) {
    ConnectionDefaults.cancelProcesses(this, timeout);
  }

  @Override
  public void clearAuthenticationToken() {
    ConnectionDefaults.clearAuthenticationToken(this);
  }

  @Override
  public void close() {
    // Closing only cancels running processes with a zero timeout; the connection holds nothing
    // else to release.
    cancelProcesses(0);
  }

  @Override
  public Object commit() {
    return ConnectionDefaults.commit(this);
  }

  @Override
  public DbStatement createStatement() {
    return new GpsQueryStatement(this);
  }

  @Override
  public String decryptBlock(String sEncryptedString, String sCryptoFunctionName) {
    return ConnectionDefaults.decryptBlock(this, sEncryptedString, sCryptoFunctionName);
  }

  /**
   * Starts a GpsDownloadThread and polls it every 500 ms for at most 40 rounds, about 20 seconds.
   * It returns the thread's results if the thread reported done; if the rounds run out or the wait
   * is interrupted, it interrupts the thread and returns null.
   * This blocks the calling thread for up to that long.
   */
  public List< Map< String, String > > downloadData() {

    GpsDownloadThread downloadthread = new GpsDownloadThread(context);
    downloadthread.start();

    int timeout = 0;

    while (!downloadthread.isDone() && timeout < 40) {

      try {

        // An interrupted sleep stops the download and ends the wait.
        Thread.sleep(500);
        Thread.yield();

      }
      catch (InterruptedException exception) {

        Thread.currentThread().interrupt();
        // The worker is stopped as well, so that it does not keep running after the caller has
        // given up on it.
        downloadthread.interrupt();
        return null;

      }
      catch (Exception exception) {

        // Any other failure is only printed, and that round still counts toward the 40-round
        // limit.
        exception.printStackTrace();

      }

      timeout++;

    }

    // If the thread is still unfinished here, the round limit has run out, so the worker is
    // stopped and no partial results are returned.
    if (!downloadthread.isDone()) {

      downloadthread.interrupt();
      return null;

    }

    return downloadthread.getResults();


  }

  @Override
  public Object execute(String sSql) {
    // A statement is answered with true without being run.
    return true;
  }

  @Override public int executeOperation(SqlStatementType operation, String tableOrView,
      ContentValues values, String whereClause) {
    return 0;
  }

  @Override public DbResultSet executeQuery(String sSql) {

    // Each call builds a fresh statement on this connection, so no query state carries over from
    // one call to the next.
    return new GpsQueryStatement(this).executeQuery2(sSql, 1000);

  }

  @Override
  public Object execute(SqlQuery oQuery) {
    // Prepared SqlQuery objects are refused with an unchecked exception.
    throw new UnsupportedOperationException("Not implemented");
  }

  public int executeUpdate(SqlQuery oQuery) {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public DbResultSet executeQuery(SqlQuery oQuery) {
    throw new UnsupportedOperationException("Not implemented");
  }

  public int executeUpdate(String sSql) {
    // Updates report zero rows changed and do nothing.
    return 0;
  }

  public Map getCryptoData() {

    return ConnectionDefaults.getExtendedList(this);

  }

  public int getTimeout() {
    return this.nTimeout;
  }

  @Override
  public TokenData getTokenFromAuth(String sUserId, String sPassword) {

    return ConnectionDefaults.getTokenFromAuth(this, sUserId, sPassword);

  }

  public boolean isClosed() {

    return !ConnectionDefaults.isConnected(this);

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
  public void setCryptoData(Map oExtendedProperties) {

    ConnectionDefaults.setExtendedProperties(this, oExtendedProperties);


  }

  @Override
  public void setOnTokenExpiredCallback(Object onTokenExpiredCallbackListener) {

    ConnectionDefaults.setOnTokenExpiredCallback(this, onTokenExpiredCallbackListener);

  }

  @Override
  public Object execute(ObjectHolder holder, int flags) {
    return null;
  }
}
