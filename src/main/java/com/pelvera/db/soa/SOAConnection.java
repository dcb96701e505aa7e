/*
 * Links the app's database interface to a SOAP web service. Queries and object lookups go to
 * SoaDatabase statements, and downloadData sends SOAP envelopes on a cached thread pool, blocking
 * the caller for at most the configured timeout. A request goes one of two ways. Without the
 * remote broker it goes straight through SoapTransport, with an optional username-token security
 * header. With the broker, the serialized envelope is wrapped in a JSON session message and the
 * payload is taken from the JSON reply. A nesting counter keeps one shared SoaDatabase in use from
 * beginTrans through execute until commit or rollback.
 */
package com.pelvera.db.soa;

import app.soap.SoapEnvelopeInfo;
import app.soap.SoapMessage;
import app.soap.SoapTransport;
import app.soap.XmlElement;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Keep;

import app.db.query.SqlStatementType;
import app.db.query.SqlQuery;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.TokenData;
import com.pelvera.interfaces.IXoneObject;

import app.task3.NamedThreadFactory;

import app.util.ValueConverter;
import app.util.StringUtils;
import app.util.RequestHeaders;

import app.error.Throwables;

import app.core.ObjectHolder;

import app.net.tls.PinningUtil;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import soap.client.SoaDatabase;
import soap.client.SoapHttpException;
import soap.client.SoaSession;

/**
 * Stateful and not synchronized: the transaction fields and the lazily created executor and
 * session id are changed without locks.
 */
@Keep
public final class SOAConnection implements DbConnection
{
  /**
   * Standard Base64 alphabet, indexed by 6-bit values in encodeBase64.
   */
  private static final char[] CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /**
   * Bit flags combined into nFlags and exposed through getFlags.
   */
  public static final int FLAG_XONEJSONSQL   = 0b0001;
  public static final int FLAG_XONEJSONODATA = 0b0010;
  public static final int FLAG_XONEJSONCUSTOM = 0b0100;

  private final Context context;
  /**
   * Seconds that doHttpCall waits for each request's result; the default is 60.
   */
  private final int nTimeout;
  private final String sContentType;
  private final String sUsername;
  private final String sPassword;
  private final String sBasicHttpUsername;
  private final String sBasicHttpPassword;
  private final File fLocalCertPath;
  private final boolean bUseRemoteBroker;
  private final String sRemoteMapped;
  private final String sRemoteDest;
  private final String sUserAgent;

  /**
   * Starts with the SQL bit set, and the constructor only ORs further bits in, so getFlags always
   * includes FLAG_XONEJSONSQL.
   */
  private int nFlags = FLAG_XONEJSONSQL;

  /**
   * Created on the first doHttpCall and reused for every later request.
   */
  private ExecutorService executor;
  private boolean bStartTrans;
  /**
   * Depth of nested beginTrans calls; only the outermost begin and the matching final commit reach
   * statementTrans.
   */
  private int nTransCounter = 0;
  private SoaDatabase statementTrans;
  /**
   * Weak references let finished futures be garbage-collected, and the copy-on-write list lets
   * cancelProcesses iterate while worker-driven calls add entries.
   */
  private final List<WeakReference<Future<Object>>> lstTasks = new CopyOnWriteArrayList<>();
  private String sUrlAddress;
  private String sHttpMethod;
  private String sSoaNamespace;
  private String sSoaAction;
  /**
   * Stays null unless "addversiontag" is true; passed to SoapTransport as the XML declaration.
   */
  private String sXmlVersionTag;
  /**
   * Generated on the first broker request and then reused, so every broker message from this
   * connection carries the same session id.
   */
  private String sSessionId;

  /**
   * Reads all settings from the parsed connection string; the requestTag argument is not used.
   */
  @Keep
  public SOAConnection(String connUrl, Context context, String requestTag, String storagePath)
  {

    // Keeps the application context so the connection does not hold on to a shorter-lived context
    // such as an Activity.
    this.context = context.getApplicationContext();
    final Map<String, String> connProps = ConnectionDefaults.parseConnString(connUrl);

    boolean qUseXoneSqlJson = Boolean.parseBoolean(connProps.get("odataformat"));
    // Either branch only adds a bit: "odataformat"=true and "customformat"=false gives 1|2|1 = 3.
    nFlags |= qUseXoneSqlJson ? FLAG_XONEJSONODATA : FLAG_XONEJSONSQL;

    boolean qUseCustomJson = Boolean.parseBoolean(connProps.get("customformat"));
    nFlags |= qUseCustomJson ? FLAG_XONEJSONCUSTOM : FLAG_XONEJSONSQL;

    nTimeout = ValueConverter.toIntOr(connProps.get("timeout"),60);
    this.sUrlAddress = connProps.get("data source");
    if (sUrlAddress != null) {
      sUrlAddress = sUrlAddress.trim();
      // A trailing "?" is removed because the broker path appends "/SendMessage/" to this address.
      if (sUrlAddress.endsWith("?")) {
        sUrlAddress = sUrlAddress.substring(0, sUrlAddress.length() - 1);
      }
    }
    this.sContentType = connProps.get("content type");

    sHttpMethod = connProps.get("method");
    if (sHttpMethod == null) {
      sHttpMethod = "POST";
    }

    this.sUsername = connProps.get("username");
    this.sPassword = connProps.get("password");
    this.sBasicHttpUsername = connProps.get("basichttpusername");
    this.sBasicHttpPassword = connProps.get("basichttppassword");

    sSoaNamespace = connProps.get("namespace");
    if (sSoaNamespace == null)
    {
      sSoaNamespace = "";
    }

    sSoaAction = connProps.get("soapaction");
    if (sSoaAction == null)
    {
      sSoaAction = "";
    }

    String sAddDeclaration = connProps.get("addversiontag");
    if (Boolean.parseBoolean(sAddDeclaration))
    {
      sXmlVersionTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    }

    final String enabledCertificatePinning = connProps.get("enablecertificatepinning");
    // Pinning is on only when the flag is true and getCertificatePath finds an existing file;
    // otherwise the value is null and plain connections are opened.
    this.fLocalCertPath = Boolean.parseBoolean(enabledCertificatePinning) ? getCertificatePath(connProps, storagePath) : null;

    this.bUseRemoteBroker = StringUtils.toBoolean(connProps.get("remote broker"), false);
    this.sRemoteMapped = StringUtils.asString(connProps.get("remote mapped"));
    this.sRemoteDest = StringUtils.asString(connProps.get("remote destination"));

    this.sUserAgent = RequestHeaders.getUserAgent(context);
  }

  @Override
  public long LastInsertedRowId()
  {
    return ConnectionDefaults.getLastAffectedRecords(this);
  }

  @Override
  public long LastRowsAffected()
  {
    return ConnectionDefaults.getLastInsertId(this);
  }

  @Override
  public boolean acceptsEmptyQueries()
  {
    return ConnectionDefaults.acceptsEmptyQueries(this);
  }

  @Override
  public boolean acceptsParsedSentences() {
    return true;
  }

  public int executeUpdate(String sSql)
  {
    return 0;
  }

  public int executeUpdate(SqlQuery sqlQuery)
  {
    return 0;
  }

  @Override
  public void beginTrans()
  {
    // Sets the flag before the counter so that execute routes every statement to statementTrans
    // from here on.
    bStartTrans = true;
    if (statementTrans == null) {
      statementTrans = new SoaDatabase(this);
    }
    // Only the outermost call starts the transaction on SoaDatabase; inner calls only deepen the
    // count.
    if (nTransCounter == 0){
      statementTrans.beginTrans();
    }
    nTransCounter++;
  }

  @Override
  public void cancelProcesses(int nPID)
  {
    // Cancels every tracked request with interruption, whatever nPID is; entries whose future was
    // already collected are skipped.
    for (WeakReference<Future<Object>> futureWeakReference : lstTasks)
    {
      if (futureWeakReference == null)
      {
        continue;
      }
      Future<Object> future = futureWeakReference.get();
      if (future !=  null)
      {
        future.cancel(true);
      }
    }
    lstTasks.clear();
  }

  @Override
  public Object commit() {
    // Each commit undoes one beginTrans. Only when the count drops to zero or below is the flag
    // cleared and endTrans called, returning 0; nested commits and commits with no shared
    // statement return null.
    nTransCounter--;
    if (nTransCounter > 0) {
      return null;
    }
    bStartTrans = false;
    if (statementTrans != null) {
      statementTrans.endTrans();
      return 0;
    }
    return null;
  }

  @Override
  public DbStatement createStatement() {
    return new SoaDatabase(this);
  }

  @Override
  public Object execute(String sSql)
  {
    // The text is parsed into a SqlQuery with "ROWID" given to its constructor, then handled like
    // any parsed query, so it joins an open transaction.
    final SqlQuery sqlQuery = new SqlQuery("ROWID");
    sqlQuery.parseSql(sSql);
    return execute(sqlQuery);
  }

  @Override
  public DbResultSet executeQuery(String sSql)
  {
    return new SoaDatabase(this).executeQuery2(sSql, 1000);
  }

  @Override
  public DbResultSet executeQuery(SqlQuery sqlQuery)
  {
    return new SoaDatabase(this).executeQuery(sqlQuery);
  }

  @Override
  public int executeOperation(SqlStatementType nCommand, String sTable, ContentValues newValues, String sWhereClause) {
    return 0;
  }

  @Override
  public Object execute(SqlQuery sqlQuery)
  {
    // Outside a transaction each query gets its own short-lived SoaDatabase. Inside one, all
    // queries share statementTrans so they belong to the same transaction.
    if (!bStartTrans) {
      return new SoaDatabase(this).execute(sqlQuery);
    }
    if (statementTrans == null) {
      statementTrans = new SoaDatabase(this);
    }
    return statementTrans.execute(sqlQuery);
  }

  @Override
  public Object execute(ObjectHolder objectHolder, int nOptions)
  {
    // Only IXoneObject holders are queried; anything else yields null, and nOptions is ignored.
    final Object xoneObject = objectHolder.getObject();
    if (xoneObject instanceof IXoneObject)
    {
      final SoaDatabase auxConnection = new SoaDatabase(this);
      return auxConnection.queryObject((IXoneObject) xoneObject);
    }
    return null;
  }

  public String getSoaNamespace()
  {
    return sSoaNamespace;
  }

  public boolean outerJoinsSupported()
  {
    return ConnectionDefaults.outerJoinsSupported(this);
  }

  @Override
  public void rollback(){
    // Rolls back the shared statement and resets the count fully, so a rollback at any nesting
    // depth ends every level at once.
    if (statementTrans != null){
      statementTrans.rollback();
    }
    nTransCounter = 0;
    bStartTrans = false;
  }

  @Override
  public void setOnTokenExpiredCallback(Object onTokenExpiredCallback)
  {
    ConnectionDefaults.setOnTokenExpiredCallback(this, onTokenExpiredCallback);
  }

  public XmlElement getSecurityHeader()
  {
    // The header is built only when both username and password are non-empty; otherwise null is
    // returned and doKsoaRequest sends the envelope without it.
    if (!TextUtils.isEmpty(sUsername) && !TextUtils.isEmpty(sPassword))
    {
      String sCreationDate = getCreationDate();
      String sNonce = getNewNonce();
      // The digest must use the same nonce and timestamp strings that are placed in the Nonce and
      // Created elements below, so the server can recompute it.
      String passwordDigest = getPasswordDigest(sPassword, sNonce, sCreationDate);

      XmlElement wsseSecurity = new XmlElement("", "wsse:Security");
      wsseSecurity.setAttribute(null, "soap:mustUnderstand", "1");
      wsseSecurity.setAttribute(null, "xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
      wsseSecurity.setAttribute(null, "xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

      XmlElement wsseUserNameToken = new XmlElement("", "wsse:UsernameToken");
      XmlElement wsseUserName = new XmlElement("", "wsse:Username");
      XmlElement wssePassword = new XmlElement("", "wsse:Password");
      XmlElement wsseNonce = new XmlElement("", "wsse:Nonce");
      XmlElement wsuCreated = new XmlElement("", "wsu:Created");

      wsseUserNameToken.setAttribute(null, "wsu:Id", "UsernameToken-1");
      wsseUserName.addText(sUsername);
      wsseUserNameToken.addChild(wsseUserName);

      wssePassword.setAttribute(null, "Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");
      wssePassword.addText(passwordDigest);
      wsseUserNameToken.addChild(wssePassword);

      wsseNonce.setAttribute(null, "EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
      // The nonce is sent as Base64 of the bytes of its 8-digit decimal text, not as a raw number.
      wsseNonce.addText(Base64.encodeToString(StringUtils.toBytes(sNonce), Base64.NO_WRAP));
      wsseUserNameToken.addChild(wsseNonce);

      wsuCreated.addText(sCreationDate);
      wsseUserNameToken.addChild(wsuCreated);

      wsseSecurity.addChild(wsseUserNameToken);

      return wsseSecurity;
    }
    return null;
  }

  private Object doHttpCall(Callable<Object> callable){
    // Lazy creation; the pool grows with concurrent requests, and its threads carry the name
    // "SoapDownloadThread".
    if (executor == null) executor = Executors.newCachedThreadPool(new NamedThreadFactory("SoapDownloadThread"));
    Future<Object> future = executor.submit(callable);
    // Registered before waiting so cancelProcesses can interrupt a request that is still blocking
    // the caller.
    lstTasks.add(new WeakReference<>(future));
    try
    {
      // A TimeoutException after nTimeout seconds is propagated; the task itself is not cancelled
      // here.
      return future.get(nTimeout, TimeUnit.SECONDS);
    }
    catch (CancellationException ignore) {
    }
    catch (ExecutionException | InterruptedException | TimeoutException e)
    {
      // A cancelled future returns null through the catch above; any other failure, including one
      // thrown by the request, is rethrown through Throwables.propagate.
      throw Throwables.propagate(e);
    }
    return null;
  }

  public Object downloadData(final String sBody, final List<Pair<String,String>>headers)
  {
    if (bUseRemoteBroker) {
      // sBody becomes the envelope's method name, and each header pair becomes a property of the
      // envelope, in list order.
      return doHttpCall(() -> doBrokerRequest(this.sUrlAddress + "/SendMessage/", this.sSoaNamespace, this.sSoaAction, null, sBody, headers));
    }
    else
    {
      return doHttpCall(() -> doKsoaRequest(this.sUrlAddress, this.sXmlVersionTag, this.sSoaNamespace, this.sSoaAction, null, sBody, headers, this.sBasicHttpUsername, this.sBasicHttpPassword));
    }
  }

  public Object downloadData(final SoapEnvelopeInfo soapEnvelopeInfo)
  {
    if (bUseRemoteBroker)
    {
      // A prebuilt envelope is passed as-is, so the null header list is never iterated in the
      // request methods.
      return doHttpCall(() -> doBrokerRequest(this.sUrlAddress + "/SendMessage/", null, this.sSoaAction, soapEnvelopeInfo, "", null));
    }
    return doHttpCall(() -> doKsoaRequest(this.sUrlAddress, this.sXmlVersionTag, null, this.sSoaAction, soapEnvelopeInfo, null, null, this.sBasicHttpUsername, this.sBasicHttpPassword));
  }

  /**
   * Serializes the envelope and sends it as the "Message" inside a SoaSession JSON body. It then
   * parses the JSON reply. It returns null if the thread was interrupted or the I/O was
   * interrupted by cancellation.
   */
  private Object doBrokerRequest(String baseUrl, String namespace, String action, SoapEnvelopeInfo nativeContent, String requestTag, List<Pair<String,String>> headersList)
  {
    Object parseResult = null;
    OutputStream os = null;
    OutputStreamWriter osr = null;
    InputStream is = null;
    HttpURLConnection httpConn = null;

    try
    {
      URL url = new URL(baseUrl);
      Utils.logLine("AcmeAndroidFramework", "URL: " + url);
      Utils.logLine("AcmeAndroidFramework", "Soap Method: " + requestTag);
      SoapEnvelopeInfo soapEnvelopeInfo = nativeContent;
      if (nativeContent == null)
      {
        soapEnvelopeInfo = new SoapEnvelopeInfo(namespace, requestTag);
        // headersList is read only when no envelope was supplied; the downloadData overload with
        // prebuilt envelopes is the one that passes null here.
        for (Pair<String, String> header : headersList)
        {
          soapEnvelopeInfo.addProperty(header.first, header.second);
        }
      }
      SoapMessage soapMessage = new SoapMessage(120, soapEnvelopeInfo, null, "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      String sXml = soapMessage.serialize();
      sXml = StringUtils.normalize(sXml);

      if (TextUtils.isEmpty(sSessionId))
      {
        sSessionId = UUID.randomUUID().toString().replace("-", "_");
      }

      SoaSession soaSession = new SoaSession(sSessionId, sRemoteMapped, sRemoteDest, sXml, action, null);

      if (!TextUtils.isEmpty(sXml))
      {
        Utils.logLine("AcmeAndroidFramework", "Request body: " + sXml);
      }
      if (fLocalCertPath != null)
      {
        httpConn = PinningUtil.openPinnedConnection(context, fLocalCertPath, url, null);
      }
      else
      {
        httpConn = (HttpURLConnection) url.openConnection();
      }

      // Skips the network work when cancelProcesses has already interrupted this worker.
      if (Thread.currentThread().isInterrupted()) return null;

      if (httpConn != null)
      {
        // Only POST writes a body; for any other method the session JSON is built and logged but
        // not sent.
        if (sHttpMethod.equals("POST")) httpConn.setDoOutput(true);
        httpConn.setRequestMethod(sHttpMethod);
        RequestHeaders.setDefaultUserAgent(context, httpConn);
        httpConn.setRequestProperty("Content-Language", "es");
        // disable caches
        httpConn.setRequestProperty("Cache-Control", "no-cache");
        httpConn.setDefaultUseCaches(false);
        httpConn.setConnectTimeout(60000);

        String sBody = soaSession.toJSONString();
        Utils.logLine("AcmeAndroidFramework", "Message JSON Body: " + sBody);

        if (sHttpMethod.equals("POST")) {
          // The length is counted with the platform default charset, the same one the
          // OutputStreamWriter below uses, so the header matches the bytes written.
          httpConn.setRequestProperty("Content-Length", String.valueOf(sBody.getBytes().length));
          httpConn.setRequestProperty("Content-Type", TextUtils.isEmpty(this.sContentType) ? "application/x-www-form-urlencoded" : this.sContentType);
          os = httpConn.getOutputStream();
          osr = new OutputStreamWriter(os);
          osr.write(sBody);
          osr.flush();
        }

        int nCode = httpConn.getResponseCode();
        // Any status other than 200 becomes a SoapHttpException before the body is read.
        if (nCode != HttpURLConnection.HTTP_OK) throw new SoapHttpException(nCode, httpConn);

        is = httpConn.getInputStream();
        byte[] BUFFER = new byte[8192];
        int bytesRead = 0;
        ByteArrayOutputStream fileOutputStream = new ByteArrayOutputStream();
        // The whole response is gathered in memory in 8 KB chunks before it is parsed.
        while ((bytesRead = is.read(BUFFER)) != -1)
        {
          fileOutputStream.write(BUFFER, 0, bytesRead);
        }
        String sText = fileOutputStream.toString();
        sText = sText.trim();
        parseResult = parseResult(soapMessage, sText);
      }
    }
    catch (SocketTimeoutException e)
    {
      // SocketTimeoutException extends InterruptedIOException, so it must be caught first to be
      // propagated instead of being swallowed by the next catch.
      throw Throwables.propagate(e);
    }
    catch (InterruptedIOException ignore)
    {
    }
    catch (Exception e)
    {
      throw Throwables.propagate(e);
    }
    finally
    {
      Utils.disconnectQuietly(httpConn);
      Utils.closeAll(is, os, osr);
    }

    return parseResult;
  }


  /**
   * Direct path: builds the envelope if none was given, then calls SoapTransport with basic HTTP
   * credentials, pinning and the WS-Security header.
   */
  private Object doKsoaRequest(
    String baseUrl,
    String versionTag,
    String namespace,
    String action,
    SoapEnvelopeInfo nativeContent,
    String requestTag,
    List<Pair<String,String>> headersList,
    String basicHttpUsername,
    String basicHttpPassword)
  {
    SoapEnvelopeInfo soapEnvelopeInfo = nativeContent;
    if (nativeContent == null) {
      soapEnvelopeInfo = new SoapEnvelopeInfo(namespace, requestTag);
      for (Pair<String, String> header : headersList) {
        soapEnvelopeInfo.addProperty(header.first, header.second);
      }
    }

    SoapTransport soapTransport = new SoapTransport(context, baseUrl, versionTag, null, basicHttpUsername, basicHttpPassword, sUserAgent, fLocalCertPath, new HashSet<String>());
    String soapAction = action;
    // An empty action falls back to the envelope namespace, and an action ending in "/" gets the
    // method name appended. For example, namespace "urn:svc/" with method "GetItems" gives
    // "urn:svc/GetItems".
    if (TextUtils.isEmpty(soapAction)) soapAction = soapEnvelopeInfo.getNamespace();
    if (soapAction.endsWith("/")) soapAction += soapEnvelopeInfo.getName();
    SoapMessage soapMessage = soapTransport.invoke(soapAction, soapEnvelopeInfo, getSecurityHeader());

    return soapMessage.getResult();
  }

  private static File getCertificatePath(final  Map<String, String> connProps, final String storagePath)
  {
    if (connProps == null) return null;
    final String sLocalCertificatePath = StringUtils.asString(connProps.get("localcertificatepath"));
    if (TextUtils.isEmpty(sLocalCertificatePath)) return null;
    // Looked up under a "certificates" folder in storagePath; a missing name, missing file or
    // directory returns null, which leaves pinning off.
    final File fCertPath = new File(storagePath, "certificates/" + sLocalCertificatePath);
    if (fCertPath.exists() && fCertPath.isFile())
    {
      return fCertPath;
    }
    return null;
  }

  @SuppressLint("SimpleDateFormat")
  private static String getCreationDate()
  {
    // A new formatter on every call, since SimpleDateFormat is not thread-safe and headers are
    // built on pool threads. The result is UTC to the second with a literal Z.
    SimpleDateFormat creationDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    creationDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
    return creationDateFormat.format(new Date());
  }

  private static String getNewNonce()
  {
    // 8 digit number
    int nextInt = new SecureRandom().nextInt(90000000);
    // nextInt(90000000) gives 0 to 89,999,999; adding 10,000,000 maps that to 10,000,000 to
    // 99,999,999, so the nonce always has exactly eight digits.
    nextInt = nextInt + 10000000;
    return String.valueOf(nextInt);
  }

  private static String getPasswordDigest(String password, String nonce, String createdDate)
  {
    try
    {
      byte[] password_nonce_DateTime_bytes = StringUtils.toBytes(nonce);
      byte[] createdDate_bytes = StringUtils.toBytes(createdDate);
      byte[] passwordBytes = StringUtils.toBytes(password);

      // Digest input order is nonce, then creation time, then password, and the SHA-1 result is
      // Base64-encoded.
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
      messageDigest.update(password_nonce_DateTime_bytes, 0, password_nonce_DateTime_bytes.length);
      messageDigest.update(createdDate_bytes, 0, createdDate_bytes.length);
      messageDigest.update(passwordBytes, 0, passwordBytes.length);
      byte[] digest = messageDigest.digest();

      return encodeBase64(digest);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw Throwables.propagate(e);
    }
  }

  /**
   * <p>Encodes an array of bytes as Base64, inserting a line break
   * after every 15 quartets (60 characters).</p>
   *
   * @param input the byte array to encode
   *
   * @return encoded string
   */
  private static String encodeBase64(byte[] input)
  {
    int c1, c2, c3;
    int j = 0, nbBytesDirty = input.length;
    StringBuilder sb = new StringBuilder(input.length * 3 / 2);

    // The loop consumes full 3-byte groups while at least three bytes remain at j.
    int nbBytes = nbBytesDirty - 3;
    int count = 0;
    while (j <= nbBytes)
    {
      c1 = ((input[j]) & 0xff) << 16;
      c2 = ((input[j + 1]) & 0xff) << 8;
      c3 = ((input[j + 2]) & 0xff);
      int triple = c1 | c2 | c3;
      j += 3;
      sb.append(CHARACTERS[(triple >> 18) & 0x3f]);
      sb.append(CHARACTERS[(triple >> 12) & 0x3f]);
      sb.append(CHARACTERS[(triple >> 6) & 0x3f]);
      sb.append(CHARACTERS[(triple & 0x3f)]);

      // Post-increment: the check sees 0 through 14, so a CRLF follows the 15th quartet. A 20-byte
      // SHA-1 digest gives only six quartets and never gets a break.
      if (count++ >= 14)
      {
        count = 0;
        sb.append("\r\n");
      }
    }
    // Exactly two bytes are left: 18 data bits give three characters plus one "=". A 20-byte
    // digest ends here, giving 24 + 4 = 28 characters.
    if (j == nbBytesDirty - 2)
    {
      c1 = ((input[j]) & 0xff) << 16;
      c2 = ((input[++j]) & 0xff) << 8;
      sb.append(CHARACTERS[(c1 >> 18) & 0x3f]);
      sb.append(CHARACTERS[((c1 | c2) >> 12) & 0x3f]);
      sb.append(CHARACTERS[(c2 >> 6) & 0x3f]);
      sb.append("=");
    }
    else if (j == --nbBytesDirty)
    {
      c1 = ((input[j]) & 0xff) << 16;
      sb.append(CHARACTERS[(c1 >> 18) & 0x3f]);
      sb.append(CHARACTERS[(c1 >> 12) & 0x3f]);
      sb.append("==");
    }

    return sb.toString();
  }

  public Map getCryptoData() {
    return ConnectionDefaults.getExtendedList(this);
  }

  @Override
  public String decryptBlock(String value, String algorithm)
  {
    return ConnectionDefaults.decryptBlock(this,value,algorithm);
  }

  @Override
  public void clearAuthenticationToken()
  {
    ConnectionDefaults.clearAuthenticationToken(this);
  }

  @Override
  public TokenData refreshAuthenticationToken()
  {
    return ConnectionDefaults.refreshAuthenticationToken(this);
  }

  @Override
  public void setCryptoData(Map cryptoData)
  {
    ConnectionDefaults.setExtendedProperties(this, cryptoData);
  }

  @Override
  public boolean  isCryptoSupported()
  {
    return ConnectionDefaults.isCryptoSupported(this);
  }

  public boolean isClosed()
  {
    return !ConnectionDefaults.isConnected(this);
  }


  @Override
  public TokenData getTokenFromAuth(String userToken, String password)
  {
    return ConnectionDefaults.getTokenFromAuth(this, userToken, password);
  }

  @Override
  public void close()
  {

  }

  /**
   * The broker reply must be JSON with a "data" string holding the SOAP response. A missing key
   * throws JSONException, which doBrokerRequest rethrows. An empty value, or a SOAP payload that
   * fails to parse, yields null.
   */
  private static Object parseResult(SoapMessage soapMessage, String sText) throws JSONException {
    JSONObject jResult = new JSONObject(sText);
    String sData = jResult.getString("data");
    if (TextUtils.isEmpty(sData)){
      Utils.logLine("AcmeAndroidFramework", "Empty response.");
      return null;
    }
    Utils.logLine("AcmeAndroidFramework", sData);
    try {
      soapMessage.parseResponse(sData);
      return soapMessage.getResult();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public int getFlags() {
    return nFlags;
  }

}
