/*
 * Describes an RSS data source behind the shared DbConnection interface. The constructor turns a
 * connection string into a feed address and cache settings, and it stores the app name and
 * execution path it is given. Reads go through an RssStatement built on this connection, by
 * createStatement or executeQuery, which can read these values back through the getters. Writes
 * return fixed results, the SqlQuery overloads throw UnsupportedOperationException, and
 * transaction, token, crypto and status calls are passed to ConnectionDefaults.
 */
package com.jaltemex.db.impl.rss;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.Keep;

import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.core.ObjectHolder;

import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.TokenData;

import app.rss.RssStatement;

import app.util.StringUtils;
import app.util.ValueConverter;

import java.util.Map;

public final class CGSRSSConnection implements DbConnection {

  private final String sAppName;
  private final String sExecutionPath;
  private final String sUrlAddress;
  private final boolean bCache;
  private final int nCacheTimeout;

  @Keep
  public CGSRSSConnection(String connString, Context app, String appName, String executionPath) {

    this.sAppName = appName;
    this.sExecutionPath = executionPath;
    final Map< String, String > props = ConnectionDefaults.parseConnString(connString);
    // Never null: a missing data source becomes an empty string.
    this.sUrlAddress = getUrlAddress(props);
    // Both settings fall back when absent: caching is off and the cache timeout is 30.
    this.bCache = StringUtils.booleanOr(props.get("cache"), false);
    this.nCacheTimeout = ValueConverter.toIntOr(props.get("cache-timeout"), 30);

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
    // The GPS and proxy connections always answer true here, whereas this connection asks
    // ConnectionDefaults.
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
  public void cancelProcesses(int timeout) {
    ConnectionDefaults.cancelProcesses(this, timeout);
  }

  @Override
  public void clearAuthenticationToken() {
    ConnectionDefaults.clearAuthenticationToken(this);
  }

  @Override
  public void close() {
    cancelProcesses(0);
  }

  @Override
  public Object commit() {
    return ConnectionDefaults.commit(this);
  }

  @Override
  public DbStatement createStatement() {
    return new RssStatement(this);
  }

  @Override
  public String decryptBlock(String sEncryptedString, String sCryptoFunctionName) {
    return ConnectionDefaults.decryptBlock(this, sEncryptedString, sCryptoFunctionName);
  }

  @Override
  public Object execute(String sSql) {
    // A statement is answered with true without anything being run.
    return true;
  }

  @Override public int executeOperation(SqlStatementType operation, String tableOrView,
      ContentValues values, String whereClause) {
    return 0;
  }

  @Override public DbResultSet executeQuery(String sSql) {

    // A new statement is created for each query, so nothing is shared between calls.
    RssStatement stm = new RssStatement(this);

    return stm.executeQuery2(sSql, 1000);
  }

  @Override
  public Object execute(SqlQuery oQuery) {
    // Prepared SqlQuery objects are not handled by this source.
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(SqlQuery oQuery) {
    throw new UnsupportedOperationException();
  }

  @Override
  public DbResultSet executeQuery(SqlQuery oQuery) {
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(String sSql) {
    // Updates report zero rows changed and do nothing.
    return 0;
  }

  public String getAppName() {
    return this.sAppName;
  }

  public int getCacheTimeout() {
    return this.nCacheTimeout;
  }

  public Map getCryptoData() {
    return ConnectionDefaults.getExtendedList(this);
  }

  public String getExecutionPath() {
    return this.sExecutionPath;
  }

  @Override
  public TokenData getTokenFromAuth(String sUserId, String sPassword) {

    return ConnectionDefaults.getTokenFromAuth(this, sUserId, sPassword);

  }

  public String getUrlAddress() {
    return this.sUrlAddress;
  }

  public boolean getUseCache() {
    return this.bCache;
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

  private static String getUrlAddress(Map< String, String > connProperties) {

    // A null map or a missing key gives an empty address instead of null.
    if (connProperties == null) {
      return "";
    }
    String sAddress = connProperties.get("data source");
    if (sAddress == null) {
      return "";
    }
    if (sAddress.endsWith("?")) {
      return sAddress.substring(0, sAddress.length() - 1).trim();
    }
    return sAddress.trim();


  }

  @Override
  public Object execute(ObjectHolder holder, int flags) {
    return null;
  }
}
