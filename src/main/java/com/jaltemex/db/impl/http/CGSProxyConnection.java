/*
 * Connects the shared DbConnection interface to an HTTP endpoint whose address, method,
 * credentials, cache flags and certificate options come from a connection string parsed once in
 * the constructor. createStatement and executeQuery hand this connection to a CachedQueryExecutor,
 * which can then reach downloadData, getUrlAddress, getMethod and the cache flags. downloadData
 * runs a DownloadThread with the stored settings and polls it once per second, throwing
 * SQLException on a timeout or an interruption. Transaction, token and crypto calls go to
 * ConnectionDefaults, writes return fixed values, and the SqlQuery overloads throw.
 */
package com.jaltemex.db.impl.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;
import app.core.AppContext;
import app.core.ObjectHolder;

import app.cache.CachedQueryExecutor;
import app.cache.DownloadThread;

import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.TokenData;
import com.pelvera.interfaces.IXoneApp;

import app.util.StringUtils;
import app.util.ValueConverter;

import java.io.File;
import java.util.Map;

public final class CGSProxyConnection implements DbConnection {

  private final boolean bOfflineCache;
  private final String sUserName;
  private final String sPassword;
  private final int nTimeout;
  private final boolean bAlwaysUseOfflineCache;
  private final boolean bIsUseLocalCertificate;
  private final boolean bIsCertificatePinningEnabled;
  private final File fLocalCertPath;

  private final AppContext app;

  /**
   * Not final: setMethod can change it after construction, and every later downloadData call uses
   * the current value.
   */
  private String sMethod;
  private String sUrlAddress;

  public CGSProxyConnection(IXoneApp appInterface, String sConnString) {

    this.app = appInterface.getAndroidApp();
    final Map< String, String > extendedProperties = ConnectionDefaults.parseConnString(sConnString);
    this.sUrlAddress = extendedProperties.get("data source");

    // An empty or missing data source makes construction fail, so getUrlAddress never returns
    // null.
    if (TextUtils.isEmpty(this.sUrlAddress)) {

      throw new IllegalArgumentException("Empty data source argument");

    }

    // The trim happens after the emptiness check, so a value made only of spaces passes the check
    // and is stored as an empty string.
    this.sUrlAddress = this.sUrlAddress.trim();
    this.nTimeout = ValueConverter.toIntOr(extendedProperties.get("timeout"), 30);
    this.sMethod = StringUtils.stringOr(extendedProperties.get("method"), "GET");
    // Boolean.parseBoolean gives false for a missing entry or for any text other than "true" in
    // any letter case, so each of these flags is off by default.
    this.bOfflineCache = Boolean.parseBoolean(extendedProperties.get("cache"));
    this.bAlwaysUseOfflineCache =
        Boolean.parseBoolean(extendedProperties.get("alwaysusecache"));

    this.bIsCertificatePinningEnabled = Boolean.parseBoolean(extendedProperties.get(
        "enablecertificatepinning"));
    this.bIsUseLocalCertificate = Boolean.parseBoolean(extendedProperties.get("uselocalcertificate"));
    // May be null; DownloadThread receives it unchanged, together with the local-certificate flag.
    this.fLocalCertPath = CGSProxyConnection.getCertificatePath(extendedProperties, appInterface.getAppPath());

    // The credentials are null when absent and are passed unchanged to every download.
    this.sUserName = StringUtils.stringOr(extendedProperties.get("username"), null);
    this.sPassword = StringUtils.stringOr(extendedProperties.get("password"), null);

  }

  /**
   * Resolves the file named by "localcertificatepath" under the app's certificates folder; for
   * example, "server.crt" becomes <app path>/certificates/server.crt.
   */
  private static File getCertificatePath(Map< String, String > extendedProperties, String sAppPath){

    if(extendedProperties == null){

      return null;

    }

    String sCertFile = StringUtils.asString(extendedProperties.get("localcertificatepath"));

    if(TextUtils.isEmpty(sCertFile)){

      return null;

    }

    String sFilePath = "certificates/" + sCertFile;

    File fileCert = new File(sAppPath, sFilePath);

    // A missing file, or a directory with that name, gives null rather than an error.
    if(!(fileCert.exists() && fileCert.isFile())){

      return null;

    }

    return fileCert;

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

    return true;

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
    // Each statement wraps this connection, so it sees the current method and settings.
    return new CachedQueryExecutor(this);
  }

  @Override
  public String decryptBlock(String sEncryptedString, String sCryptoFunctionName) {
    return ConnectionDefaults.decryptBlock(this, sEncryptedString, sCryptoFunctionName);
  }

  /**
   * Fetches the response body for one request and blocks the caller until it arrives or the
   * timeout runs out.
   */
  public byte[] downloadData(String sURL, String sPostData) {

    DownloadThread d = new DownloadThread((Context) this.app, sURL, this.sMethod, sPostData,
        this.sUserName, this.sPassword, this.bIsCertificatePinningEnabled,
        this.bIsUseLocalCertificate, this.fLocalCertPath);

    d.start();

    int timeout = 0;
    // Polls once per second. The counter is raised before each sleep, so with the default of 30
    // the wait ends after the 31st sleep, about 31 seconds; with 0 it ends after the first sleep.
    while (!d.isDone()) {

      try {

        timeout++;
        Thread.sleep(1000);
        Thread.yield();

        if (timeout > this.nTimeout) {

          // The worker is stopped before the loop exits, so it does not go on in the background
          // after the caller gets the timeout.
          d.interrupt();
          break;

        }

      }
      catch (Exception e) {

        if (e instanceof InterruptedException) {
          // Restoring the interrupt flag lets the caller see the interruption.
          // android.database.SQLException is unchecked, so callers need not declare it.
          Thread.currentThread().interrupt();
          d.interrupt();
          throw new SQLException("Interrupted.");
        }
        // Any other failure is printed, and polling continues.
        e.printStackTrace();
      }
    }

    // Only the break path leaves the counter above the limit, so this check tells a timeout apart
    // from a finished download.
    if (timeout > this.nTimeout) {

      throw new SQLException("Connection timeout.");

    }

    // Returned as raw bytes; decoding is left to the caller.
    return d.getResponse();
  }

  @Override
  public Object execute(String sSql) {
    return true;
  }

  @Override public int executeOperation(SqlStatementType operation, String tableOrView,
      ContentValues values, String whereClause) {
    return 0;
  }

  @Override public DbResultSet executeQuery(String sSql) {

    // A new executor is created for each query, so no state is shared between calls.
    return new CachedQueryExecutor(this).executeQuery2(sSql, 1000);
  }

  @Override
  public Object execute(SqlQuery oQuery) throws Exception {

    // SqlQuery objects are refused with a checked Exception, whereas the GPS and RSS connections
    // throw an unchecked one.
    throw new Exception("Unsupported feature.");

  }

  public int executeUpdate(SqlQuery oQuery) throws Exception {

    throw new Exception("Unsupported feature.");
  }

  @Override
  public DbResultSet executeQuery(SqlQuery oQuery) throws Exception {

    throw new Exception("Unsupported feature.");
  }

  public int executeUpdate(String sSql) {
    return 0;
  }

  public Map getCryptoData() {

    return ConnectionDefaults.getExtendedList(this);
  }

  public String getMethod() {
    return this.sMethod;
  }

  @Override
  public TokenData getTokenFromAuth(String sUserId, String sPassword) {

    return ConnectionDefaults.getTokenFromAuth(this, sUserId, sPassword);
  }

  public String getUrlAddress() {

    return this.sUrlAddress;
  }

  /**
   * Only stored and exposed here; this class does not read either cache flag itself.
   */
  public boolean isAlwaysUseOfflineCache() {
    return this.bAlwaysUseOfflineCache;
  }

  public boolean isClosed() {

    return !ConnectionDefaults.isConnected(this);

  }

  @Override
  public boolean isCryptoSupported() {

    return ConnectionDefaults.isCryptoSupported(this);

  }

  public boolean isOfflineCacheEnabled() {
    return this.bOfflineCache;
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

  /**
   * Takes effect on the next downloadData call; downloads already running keep the method they
   * were started with.
   */
  public void setMethod(String sMethod) {

    this.sMethod = sMethod;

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
