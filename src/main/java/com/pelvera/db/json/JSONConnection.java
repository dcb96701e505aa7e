/*
 * Implements DbConnection for a remote JSON web service that is configured by a connection string.
 * The constructors set defaults, then parseConnectionString overwrites them from the parsed
 * key/value map. The getters expose that configuration to RemoteDbConnection, which the query,
 * execute and token methods create around this object. Nested transactions share one
 * RemoteDbConnection, and nTransactionCounter tracks the nesting, so statements are grouped only
 * between beginTrans and the matching commit or rollback. Auth tokens and the client and server
 * keys come from getTokenFromAuth and are cached in fields, while download runs HTTP requests on a
 * lazily created thread pool and returns a Future of the response bytes.
 */
package com.pelvera.db.json;

import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ConnectionDefaults;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.StatementRegistry;
import com.pelvera.db.commons.TokenData;
import com.pelvera.interfaces.IXoneObject;

import app.task3.NamedThreadFactory;

import app.util.Base64Codec;
import app.util.JsonUtils;
import app.util.JwtParser;
import app.util.RequestHeaders;
import app.util.StringUtils;
import app.util.ValueConverter;

import app.error.Throwables;

import app.core.ObjectHolder;

import app.db.query.SqlQuery;
import app.db.query.SqlStatementType;

import app.javascript.JsConversions;

import app.net.tls.PinningTrustManager;
import app.net.tls.PinningUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import app.api.RemoteDbConnection;
import app.api.JsonServiceException;
import app.api.CryptoUtils;
import app.api.TrustAllManager;

import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

@Keep
public final class JSONConnection implements DbConnection {

    /**
     * Fallback for the "action" key when the connection string has none; getAction returns it.
     */
    private static final String DEFAULT_ACTION_NAME = "Action";

    /**
     * Fallback for the "authaction" key when the connection string has none; getAuthAction returns
     * it.
     */
    private static final String DEFAULT_AUTHACTION_NAME = "Auth";

    /**
     * Used by parseConnectionString when "content-type" is missing; the constructors set the same
     * literal before parsing.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Bit values OR-ed into nFlags: 1 for SQL, 2 for OData and 4 for custom format; getFlags
     * exposes the combined mask.
     */
    private static final int FLAG_XONEJSONCUSTOM = 4;
    public static final int FLAG_XONEJSONODATA = 2;

    private static final int FLAG_XONEJSONSQL = 1;

    /**
     * Passed to TrafficStats.setThreadStatsTag so socket traffic from download threads is counted
     * under this tag.
     */
    private static final int THREAD_SOCKET_STATS_TAG = 1000;
    /**
     * Random per-instance id: a UUID string with its hyphens replaced by underscores.
     */
    @NonNull
    private final String sSessionId;

    private String sUrlAddress;

    private int nTimeout;

    private int nFlags;

    /**
     * Nesting depth of beginTrans calls; only the outermost beginTrans and the commit that brings
     * the depth back to zero reach transactionStatement.
     */
    private int nTransactionCounter;
    /**
     * Shared by every execute call while a transaction is open; created on first need and kept
     * after commit or rollback so later transactions reuse it.
     */
    @Nullable
    private RemoteDbConnection transactionStatement;

    private String sMethod;

    private boolean bIsCertificatePinningEnabled;

    @Nullable
    private File fLocalCertPath;
    private boolean bIsSqlQuery;
    private boolean bPostUrlEncode;
    private String sContentType;
    @NonNull
    private final StatementRegistry statementHolder;
    private boolean bAllowUnsafeCertificates;
    private boolean bAuthenticate;
    private String sAuthenticationUsername;
    private String sAuthenticationPassword;
    private boolean bUseRemoteBroker;
    private String sRemoteMapped;
    private String sRemoteDest;

    /**
     * Decoded from the Base64 "sk" field of the auth response in getTokenFromAuth; null until a
     * token has been fetched.
     */
    private byte[] serverKeyBuffer;

    /**
     * Decoded from the Base64 "ck" field of the auth response in getTokenFromAuth; null until a
     * token has been fetched.
     */
    private byte[] clientKeyBuffer;

    private String sToken;
    private String sAction;
    private String sAuthAction;

    private boolean bIsJWTCall;
    private String sUsername;
    private String sPassword;
    private String sEndpoint;
    /**
     * Set by beginTrans and cleared by rollback or by the commit that reaches depth zero; execute
     * routes calls to transactionStatement while it is true.
     */
    private boolean bStartTransaction;
    private int nSecurityLevel;

    private boolean bIsLoginCall;

    /**
     * Cached result of getTokenFromAuth; clearAuthenticationToken nulls it so the next
     * getAuthToken fetches again when auth is enabled.
     */
    @Nullable
    private TokenData authTokenData;

    /**
     * JavaScript function registered by setOnTokenExpiredCallback; getToken calls it to renew an
     * expired JWT.
     */
    @Nullable
    private Object jsCallback;

    /**
     * Map from the second constructor or from setCryptoData; decryptBlock uses its "logonkey"
     * entry as the fallback key.
     */
    @Nullable
    private Map<String, Object> cryptoData;

    @NonNull
    private final String sAppName;

    @NonNull
    private final String sExecutionPath;

    @NonNull
    private final Context context;

    /**
     * Created on the first download call and reused by later ones.
     */
    private ExecutorService executor;

    @Keep
    public JSONConnection(@NonNull String connString, @NonNull Context context, @NonNull String sAppName,
                          @NonNull String sExecutionPath
    ) {
        // Defaults first; parseConnectionString at the end overwrites most of these from the
        // connection string.
        sUrlAddress = "";
        nTimeout = 60;
        nFlags = 1;
        nTransactionCounter = 0;
        transactionStatement = null;
        sMethod = "POST";
        bIsCertificatePinningEnabled = false;
        fLocalCertPath = null;
        bIsSqlQuery = true;
        bPostUrlEncode = false;
        sContentType = "application/x-www-form-urlencoded";
        statementHolder = new StatementRegistry();
        bAllowUnsafeCertificates = false;
        sSessionId = UUID.randomUUID().toString().replace("-", "_");
        this.context = context;
        this.sAppName = sAppName;
        this.sExecutionPath = sExecutionPath;
        this.bIsLoginCall = false;

        // Must run last, because it reads sExecutionPath to resolve the local certificate file.
        parseConnectionString(connString);
    }

    @Keep
    public JSONConnection(@NonNull String connString, @NonNull Context context, @NonNull String sAppName,
                          @NonNull String sExecutionPath,
                          HashMap<String, Object> cryptoData
    ) {
        sUrlAddress = "";
        nTimeout = 60;
        nFlags = 1;
        nTransactionCounter = 0;
        transactionStatement = null;
        sMethod = "POST";
        bIsCertificatePinningEnabled = false;
        fLocalCertPath = null;
        bIsSqlQuery = true;
        bPostUrlEncode = false;
        sContentType = "application/x-www-form-urlencoded";
        statementHolder = new StatementRegistry();
        bAllowUnsafeCertificates = false;
        sSessionId = UUID.randomUUID().toString().replace("-", "_");
        this.context = context;
        this.sAppName = sAppName;
        this.sExecutionPath = sExecutionPath;
        this.bIsLoginCall = false;
        // Set before parsing so the map is available from construction; unlike setCryptoData, this
        // does not fetch a token.
        this.cryptoData = cryptoData;

        parseConnectionString(connString);
    }

    /**
     * Decodes Base64 key material from the auth response and rethrows any RuntimeException through
     * Throwables.propagate.
     */
    private byte[] decode(String s) {
        try {
            return Base64Codec.decode(s);
        } catch (RuntimeException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Resolves "localcertificatepath" under executionPath/certificates, so name "srv.cer" with
     * path "/app" gives /app/certificates/srv.cer. The file is returned only if it exists and is a
     * regular file; otherwise the result is null.
     */
    @Nullable
    private static File getCertificatePath(@Nullable Map<String, String> extendedProperties, @NonNull String executionPath) {
        if (extendedProperties == null) return null;

        String certificateName = StringUtils.asString(extendedProperties.get("localcertificatepath"));
        if (TextUtils.isEmpty(certificateName)) return null;

        File certificatePath = new File(executionPath, "certificates/" + certificateName);
        if (
            certificatePath.exists() &&
            certificatePath.isFile()
        ) return certificatePath;
        else return null;

    }

    /**
     * Reads the parsed map into fields by exact key names such as "data source" and "security
     * level"; a missing key falls back to the default shown beside it.
     */
    private void parseConnectionString(String connString) {
        Map<String, String> extendedProperties = ConnectionDefaults.parseConnString(connString);
        this.bIsLoginCall = Boolean.parseBoolean(extendedProperties.get("logincall"));
        this.bIsJWTCall = Boolean.parseBoolean(extendedProperties.get("jwtcall"));
        this.sToken = StringUtils.asStringOrDefault(extendedProperties.get("token"), "");
        // nFlags starts at 1, so the SQL bit always stays set. For example, odataformat=true with
        // customformat=false gives 1|2|1 = 3, and both true gives 1|2|4 = 7.
        nFlags |= Boolean.parseBoolean(extendedProperties.get("odataformat")) ? FLAG_XONEJSONODATA : FLAG_XONEJSONSQL;
        nFlags |= Boolean.parseBoolean(extendedProperties.get("customformat")) ? FLAG_XONEJSONCUSTOM : FLAG_XONEJSONSQL;

        // Exposed through getTimeout; download ignores it and uses its own fixed connect timeout.
        nTimeout = ValueConverter.toIntOr(extendedProperties.get("timeout"), 60);

        nSecurityLevel = ValueConverter.toIntOr(extendedProperties.get("security level"), 0);

        this.sUrlAddress = extendedProperties.get("data source");
        if (this.sUrlAddress == null) {
            this.sUrlAddress = "";
        } else {
            this.sUrlAddress = this.sUrlAddress.trim();
            // After trimming, one trailing '?' is removed, so a value ending in "??" still keeps
            // one.
            if (this.sUrlAddress.endsWith("?")) {
                this.sUrlAddress = this.sUrlAddress
                    .substring(0, this.sUrlAddress.length() - 1);
            }
        }

        this.sMethod = extendedProperties.get("method");
        if (this.sMethod == null) {
            this.sMethod = "POST";
        }

        this.sUsername = extendedProperties.get("xoneuser");
        if (sUsername == null) {
            sUsername = "";
        }

        this.sPassword = extendedProperties.get("xonepass");
        if (sPassword == null) {
            sPassword = "";
        }

        this.sEndpoint = extendedProperties.get("endpoint");

        if (this.sEndpoint == null) {
            this.sEndpoint = "";
        }

        this.sAction = StringUtils.asStringOrDefault(extendedProperties.get("action"), DEFAULT_ACTION_NAME);
        this.sAuthAction = StringUtils.asStringOrDefault(extendedProperties.get("authaction"), DEFAULT_AUTHACTION_NAME);

        sContentType = StringUtils.asStringOrDefault(extendedProperties.get("content-type"), DEFAULT_CONTENT_TYPE);

        bIsSqlQuery = StringUtils.parseBoolean(extendedProperties.get("sqlquery"), true);

        bPostUrlEncode = StringUtils.parseBoolean(extendedProperties.get("postencode"), false);

        bIsCertificatePinningEnabled = Boolean.parseBoolean(extendedProperties.get("enablecertificatepinning"));

        // Relies on sExecutionPath already being assigned, which both constructors do before
        // calling this method.
        fLocalCertPath = getCertificatePath(extendedProperties, sExecutionPath);

        bAuthenticate = StringUtils.parseBoolean(extendedProperties.get("auth"), false);
        // Credentials are read only when "auth" is true; otherwise both stay null.
        if (bAuthenticate) {
            sAuthenticationUsername = extendedProperties.get("user id");
            sAuthenticationPassword = extendedProperties.get("password");
        }

        bUseRemoteBroker = StringUtils.parseBoolean(extendedProperties.get("remote broker"), false);
        sRemoteMapped = StringUtils.asString(extendedProperties.get("remote mapped"));
        sRemoteDest = StringUtils.asString(extendedProperties.get("remote destination"));

        bAllowUnsafeCertificates = StringUtils.parseBoolean(extendedProperties.get("allowunsafecertificates"), false);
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
        return true;
    }

    @Override
    public void beginTrans() {
        // Marks a transaction as open. For example, begin, begin, commit, commit gives depths 1,
        // 2, 1, 0, and only the first begin calls transactionStatement.beginTrans.
        bStartTransaction = true;
        if (transactionStatement == null) {
            transactionStatement = new RemoteDbConnection(this);
        }
        if (nTransactionCounter == 0) {
            transactionStatement.beginTrans();
        }

        nTransactionCounter++;
    }

    @Override
    public void cancelProcesses(int processCookie) {
        statementHolder.cancelAll(processCookie);
    }

    @Override
    public void clearAuthenticationToken() {
        authTokenData = null;
    }

    @Override
    public void close() {
    }

    @Override
    public Object commit() {
        // Each commit lowers the depth. With two open levels, the first commit returns null and
        // the second commits transactionStatement and returns its result. A commit at depth zero
        // is clamped back to zero and still commits if a statement exists.
        nTransactionCounter--;
        if (nTransactionCounter <= 0) {
            nTransactionCounter = 0;
            bStartTransaction = false;
        }
        if (nTransactionCounter <= 0 && transactionStatement != null) {
            return transactionStatement.commit();
        } else {
            return null;
        }
    }

    @Override
    public DbStatement createStatement() {
        // Returns a new, independent RemoteDbConnection, not the one shared by transactions.
        return new RemoteDbConnection(this);
    }

    @Override
    public String decryptBlock(String secret, String data) {
        // An empty secret is replaced by cryptoData's "logonkey" entry when that entry is a
        // CharSequence. Empty data, or no usable key, throws IllegalArgumentException.
        if (TextUtils.isEmpty(secret)) {
            if (cryptoData != null) {
                Object obj = cryptoData.get("logonkey");
                if (obj instanceof CharSequence) {
                    secret = obj.toString();
                }
            }

            if (TextUtils.isEmpty(secret)) {
                throw new IllegalArgumentException("Empty key argument");
            }
        }

        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("Empty data argument");
        }

        try {
            // Block layout: 16-byte salt, 16-byte IV, then the cipher text
            byte[] bytes = Base64Codec.decode(data);
            byte[] salt = new byte[16];
            byte[] iv = new byte[16];
            // With 80 decoded bytes, the salt and IV take 32 and cipherText gets 48; with fewer
            // than 32 bytes the negative length throws before any decryption starts.
            byte[] cipherText = new byte[bytes.length - 32];
            System.arraycopy(bytes, 0, salt, 0, 16);
            System.arraycopy(bytes, 16, iv, 0, 16);
            System.arraycopy(bytes, 32, cipherText, 0, bytes.length - 32);
            // The AES key is derived from the secret and the salt carried in the block, so one
            // secret yields different keys for blocks with different salts.
            Key key = CryptoUtils.deriveAesKey(secret, salt);

            byte[] aesResult = CryptoUtils.decryptAes(cipherText, key, iv);

            return StringUtils.bytesToString(aesResult);
        } catch (RuntimeException e) {
            throw Throwables.propagate(e);
        }
    }

    public String getAction() {
        return sAction;
    }

    @NonNull
    public String getAppName() {
        return sAppName;
    }

    public String getAuthAction() {
        return sAuthAction;
    }

    /**
     * Fetches a token lazily when "auth" is enabled; with auth off and nothing cached, it returns
     * null.
     */
    public TokenData getAuthToken() {
        if (authTokenData == null) {
            if (bAuthenticate) {
                this.authTokenData = getTokenFromAuth(sAuthenticationUsername, sAuthenticationPassword);
            }
            if (authTokenData == null) {
                return null;
            }
        }

        // An expiration of zero or less is treated as never expiring; any other value is compared
        // as epoch milliseconds through Date.
        long expirationTime = authTokenData.getExpirationTime();
        if (expirationTime <= 0) {
            return authTokenData;
        }

        // After expiry, a new token is fetched only when auth is enabled; without auth, the
        // expired token is still returned.
        if (new Date().after(new Date(expirationTime))
            && bAuthenticate) {
            authTokenData = getTokenFromAuth(sAuthenticationUsername, sAuthenticationPassword);
        }
        return authTokenData;
    }

    public byte[] getClientKey() {
        return clientKeyBuffer;
    }

    public String getContentType() {
        return this.sContentType;
    }

    @NonNull
    public Context getContext() {
        return this.context;
    }

    public Map<String, Object> getCryptoData() {
        return this.cryptoData;
    }

    public String getEndPoint() {
        return this.sEndpoint;
    }

    @NonNull
    public String getExecutionPath() {
        return sExecutionPath;
    }

    public int getFlags() {
        return this.nFlags;
    }

    @NonNull
    public StatementRegistry getHolder() {
        return statementHolder;
    }

    @Nullable
    public File getLocalCertPath() {
        return fLocalCertPath;
    }

    public String getMethod() {
        return this.sMethod;
    }

    public String getRemoteDest() {
        return this.sRemoteDest;
    }

    public String getRemoteMapped() {
        return this.sRemoteMapped;
    }

    public int getSecurityLevel() {
        return this.nSecurityLevel;
    }

    public byte[] getServerKey() {
        return serverKeyBuffer;
    }

    @NonNull
    public String getSessionId() {
        return sSessionId;
    }

    public int getTimeout() {
        return this.nTimeout;
    }

    /**
     * Returns the configured token unchanged when it is empty or no callback is registered;
     * otherwise it checks the JWT expiry first.
     */
    public String getToken() {
        if (TextUtils.isEmpty(sToken)) {
            return sToken;
        }

        if (jsCallback == null) {
            return sToken;
        }

        try {
            JwtParser jwtParser = new JwtParser(sToken);
            JSONObject jsonHeader = jwtParser.toJson();
            JSONObject jsonClaims = jsonHeader.getJSONObject("claims");
            // The exp claim is in seconds, so currentTimeMillis is divided by 1000 before the
            // comparison.
            long tokenExpirationDate = jsonClaims.getLong("exp");
            long secondsNow = System.currentTimeMillis() / 1000;
            if (secondsNow > tokenExpirationDate) {
                // The callback receives the whole parsed JWT, including its "claims" object, plus
                // the old token; its return value, cast to String, replaces sToken for later
                // calls.
                Scriptable jsonObj = JsConversions.jsonObjectToScriptable(jsonHeader);
                sToken = (String) XOneJavascript.invokeOnObject(jsCallback, jsonObj, sToken);
            }
        } catch (Exception e) {
            // Any parse, claim or callback failure is printed, and the current token is returned
            // unchanged.
            e.printStackTrace();
        }
        return sToken;
    }

    @Override
    public TokenData getTokenFromAuth(String userName, String password) {
        // Fetches credentials through a fresh RemoteDbConnection; a true "hasError" flag in the
        // reply becomes a SecurityException.
        RemoteDbConnection remoteDbConnection = new RemoteDbConnection(this);
        JSONObject jSONObject = remoteDbConnection.fetchAuthToken(userName, password);
        if (JsonUtils.optBoolean(jSONObject, "hasError", false)) {
            throw new SecurityException("An error has happened while obtaining security token");
        }

        String client_key = JsonUtils.getRequiredStringUnchecked(jSONObject, "ck");
        // Both key buffers are stored before the token is checked, so they change even when an
        // empty token then throws.
        clientKeyBuffer = decode(client_key);

        String server_key = JsonUtils.getRequiredStringUnchecked(jSONObject, "sk");
        serverKeyBuffer = decode(server_key);

        String token = JsonUtils.getRequiredStringUnchecked(jSONObject, "token");
        if (TextUtils.isEmpty(token)) {
            throw new SecurityException("An error has happened while obtaining security token, empty token received");
        }

        // Paired with the token in TokenData; getAuthToken later compares this value as epoch
        // milliseconds.
        long expiration = JsonUtils.optLong(jSONObject, "expiration_token");
        return new TokenData(token, expiration);
    }

    public String getUrlAddress() {
        return sUrlAddress;
    }

    public String getUserName() {
        return this.sUsername;
    }

    public String getUserPass() {
        return this.sPassword;
    }

    public boolean isAllowingUnsafeCertificates() {
        return bAllowUnsafeCertificates;
    }

    public boolean isCertificatePinningEnabled() {
        return bIsCertificatePinningEnabled;
    }

    public boolean isClosed() {
        return !ConnectionDefaults.isConnected(this);
    }

    @Override
    public boolean isCryptoSupported() {
        return true;
    }

    public boolean isJWTCall() {
        return bIsJWTCall;
    }

    public boolean isLoginCall() {
        return bIsLoginCall;
    }

    public boolean isPostUrlEncode() {
        return bPostUrlEncode;
    }

    public boolean isSqlQueryDisabled() {
        return !bIsSqlQuery;
    }

    public boolean outerJoinsSupported() {
        return ConnectionDefaults.outerJoinsSupported(this);
    }

    @Override
    public TokenData refreshAuthenticationToken() {
        // Fetches unconditionally, even with "auth" off, in which case the credentials passed are
        // null.
        return this.authTokenData = getTokenFromAuth(sAuthenticationUsername, sAuthenticationPassword);
    }

    @Override
    public void rollback() {
        if (transactionStatement != null) {
            transactionStatement.rollback();
        }
        // The depth resets to zero whatever the nesting, so one rollback ends all open levels;
        // transactionStatement is kept for reuse.
        nTransactionCounter = 0;
        bStartTransaction = false;
    }

    @Override
    public void setCryptoData(@NonNull Map map) {
        // With auth enabled, this also fetches a new token right away through a remote call on the
        // caller's thread.
        this.cryptoData = map;
        if (bAuthenticate) {
            this.authTokenData = getTokenFromAuth(sAuthenticationUsername, sAuthenticationPassword);
        }
    }

    @Override
    public void setOnTokenExpiredCallback(@Nullable Object functionRef) {
        jsCallback = functionRef;
    }

    public boolean useRemoteBroker() {
        return bUseRemoteBroker;
    }

    public int executeUpdate(String query) {
        return 0;
    }

    public int executeUpdate(SqlQuery sqlQuery) {
        return 0;
    }

    @Override
    public DbResultSet executeQuery(String query) {
        return (new RemoteDbConnection(this)).executeQuery2(query, 1000);
    }

    @Override
    public DbResultSet executeQuery(SqlQuery sqlQuery) {
        return (new RemoteDbConnection(this)).executeQuery(sqlQuery);
    }

    @Override
    public Object execute(String query) {
        // Parses the text into an SqlQuery built with "ROWID", then goes through the same
        // transaction routing as the overload below.
        SqlQuery sqlQuery = new SqlQuery("ROWID");
        sqlQuery.parseSql(query);
        return execute(sqlQuery);
    }

    @Override
    public Object execute(SqlQuery sqlQuery) {
        // Outside a transaction, each call gets its own RemoteDbConnection; inside one, all calls
        // go through transactionStatement, the statement that commit and rollback act on.
        if (!bStartTransaction) {
            return new RemoteDbConnection(this).execute(sqlQuery);
        }

        if (transactionStatement == null) {
            transactionStatement = new RemoteDbConnection(this);
        }

        return transactionStatement.execute(sqlQuery);
    }

    @Override
    public Object execute(ObjectHolder objectHolder, int requestType) {
        // Only IXoneObject holders are sent; anything else yields null, and requestType is not
        // used.
        Object object = objectHolder.getObject();
        if (object instanceof IXoneObject) {
            return (new RemoteDbConnection(this)).executeObject((IXoneObject) object);
        }
        return null;
    }

    @Override
    public int executeOperation(SqlStatementType sqlStatementType, String modelName, ContentValues contentValues, String wherePredicate) {
        return 0;
    }

    /**
     * Submits one HTTP request per call and returns its Future. The task resolves to the response
     * body, to an empty array when it is interrupted or has no connection, or fails with the
     * propagated exception.
     */
    public Future<byte[]> download(@NonNull Context context, String url, @NonNull String method, @Nullable String body, @Nullable List<Pair<String, String>> headerList, boolean certificatePinning, @Nullable File certificate, boolean allowUnsafeCerts, String contentType) {
        if (executor == null) {
            // A cached pool reuses idle threads and creates new ones as needed, so concurrent
            // downloads do not wait for each other.
            executor = Executors.newCachedThreadPool(new NamedThreadFactory("JsonDownloadThread"));
        }
        return executor.submit(() -> {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            OutputStreamWriter writer = null;
            try {
                try {
                    // A failure to tag the thread is printed and ignored, so the request still
                    // goes ahead.
                    TrafficStats.setThreadStatsTag(THREAD_SOCKET_STATS_TAG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                URL siteUrl = new URL(url);
                String method_name = method;

                Utils.logLine("XOneAndroidFramework", "URL: " + siteUrl);
                Utils.logLine("XOneAndroidFramework", "Method: " + method_name);
                if (!TextUtils.isEmpty(body))
                    Utils.logLine("XOneAndroidFramework", "Request body: " + body);

                // With pinning on, PinningUtil opens the connection using the given certificate
                // file, and allowUnsafeCerts is not consulted.
                if (certificatePinning) {
                    urlConnection = PinningUtil.openPinnedConnection(context, certificate, siteUrl, null);
                } else {
                    if(allowUnsafeCerts){
                        urlConnection = (HttpURLConnection) siteUrl.openConnection();
                        try {
                            if (urlConnection instanceof HttpsURLConnection) {
                                HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
                                SSLContext sc = SSLContext.getInstance("TLS");
                                sc.init(null, new TrustAllManager[] { new TrustAllManager() }, new SecureRandom());
                                httpsUrlConnection.setSSLSocketFactory(sc.getSocketFactory());
                                httpsUrlConnection.setHostnameVerifier((hostname, session) -> true);
                            }
                        } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                            throw Throwables.propagate(ex);
                        }
                    }else {
                        // Default branch: HTTPS connections get a socket factory from a
                        // PinningTrustManager that also trusts the built-in CAs; plain HTTP
                        // connections are used as opened.
                        urlConnection = (HttpURLConnection) siteUrl.openConnection();
                        if (urlConnection instanceof HttpsURLConnection) {
                            // set socket factory
                            PinningTrustManager ptm = new PinningTrustManager.Builder()
                                .setContext(context)
                                .setIncludeBuiltInCas(true)
                                .build();
                            SSLSocketFactory sc = ptm.getSocketFactory();
                            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc);
                        }
                    }
                }

                // An interrupt during setup, such as Future.cancel(true), ends the task with an
                // empty array before anything is sent.
                if (Thread.currentThread().isInterrupted()) {
                    return new byte[]{};
                }

                if (urlConnection == null) {
                    return new byte[]{};
                }

                // setDoOutput has to be set before the body is written, so POST requests enable it
                // first.
                if (method_name.equals("POST")) {
                    urlConnection.setDoOutput(true);
                }

                urlConnection.setRequestMethod(method_name);

                RequestHeaders.setDefaultUserAgent(context, urlConnection);

                urlConnection.setRequestProperty("Content-Language", "es");

                urlConnection.setRequestProperty("Cache-Control", "no-cache");

                // Caller headers are applied after the defaults, so a header with the same name
                // replaces the default value.
                if (headerList != null && !headerList.isEmpty()) {
                    for (int i = 0; i < headerList.size(); i++) {
                        urlConnection.setRequestProperty(headerList.get(i).first, headerList.get(i).second);
                    }
                }

                urlConnection.setDefaultUseCaches(false);
                // The connect timeout is fixed at 60 s regardless of nTimeout, and no read timeout
                // is set here.
                urlConnection.setConnectTimeout(60000);

                if (method_name.equals("POST")) {

                    // A POST without a body only declares text/plain and sends nothing.
                    if (body == null) {
                        urlConnection.setRequestProperty("content-type", "text/plain");
                    } else {
                        // The length uses the platform default charset, the same one the
                        // OutputStreamWriter below encodes with, so the declared length matches
                        // the bytes written.
                        urlConnection.setRequestProperty("content-length", String.valueOf(body.getBytes().length));
                        urlConnection.setRequestProperty("content-type", contentType);

                        outputStream = urlConnection.getOutputStream();
                        writer = new OutputStreamWriter(outputStream);
                        writer.write(body);
                        writer.flush();

                    }

                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int status = urlConnection.getResponseCode();

                // Only 200 counts as success; 201 or 204, for example, also throw
                // JsonServiceException with the status and the connection.
                if (status != HttpURLConnection.HTTP_OK)
                    throw new JsonServiceException(status, urlConnection);

                inputStream = urlConnection.getInputStream();

                int read;

                // The body is copied in 8 KB chunks until read returns -1 at end of stream.
                byte[] data = new byte[8192];

                while (-1 != (read = inputStream.read(data))) {
                    buffer.write(data, 0, read);
                }

                return buffer.toByteArray();

            } catch (SocketTimeoutException e) {
                // SocketTimeoutException extends InterruptedIOException, so it must be caught
                // first to be rethrown rather than turned into an empty result.
                throw Throwables.propagate(e);
            } catch (InterruptedIOException e) {
                // Any other interrupted I/O is treated as cancellation and returns an empty array.
                return new byte[]{};
            } catch (IOException e) {
                throw Throwables.propagate(e);
            } finally {
                // Runs on every path, after the response is read or an exception is thrown, and
                // also on the early empty-array returns.
                Utils.disconnectQuietly(urlConnection);
                Utils.closeAll(inputStream, outputStream, writer);
            }
        });
    }
}
