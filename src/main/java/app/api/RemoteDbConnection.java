/*
 * Runs database statements against a remote HTTP endpoint that answers in JSON. Each call turns
 * SQL text, query conditions or a serialized object into a request body and sends it through the
 * connection's download future with a timeout. The reply is normalized into lastResponse, which
 * batch counts and JsonCursor results then read. While a transaction is open, execute only queues
 * SQL, and commit sends the whole queue in one request. Security level above 1 wraps the body in
 * an AES-encrypted token request, broker mode posts to a SendMessage route, and in-flight futures
 * are tracked weakly so that cancel can abort them.
 */
package app.api;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.DbStatement;
import com.pelvera.db.commons.TokenData;
import com.pelvera.db.json.JSONConnection;
import com.pelvera.interfaces.IXoneObject;

import app.error.Throwables;
import app.db.query.SqlQuery;
import app.util.Base64Codec;
import app.util.JsonUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statement that sends SQL and queries to a remote JSON endpoint.
 */
public final class RemoteDbConnection implements DbStatement {
    /**
     * Queued SQL strings, joined by sendBatch into one newline-separated body. Every send clears
     * it in a finally block, and beginTrans and rollback clear it too, so entries never outlive
     * one request or one transaction.
     */
    public final List batch;
    public final JSONConnection connection;
    /**
     * While true, execute(String) only appends to batch and returns true. beginTrans sets it;
     * commit and rollback clear it.
     */
    public boolean inTransaction;
    /**
     * Normalized reply of the most recent request, replaced by every send path. It is null when
     * the download returned nothing, no token was available or the decrypted payload was empty. A
     * JSON array reply is wrapped under "##ROWS##" and non-JSON text under "result". Callers must
     * read it right after the send that filled it.
     */
    public JSONObject lastResponse;
    /**
     * Weak references to download futures still waiting for a reply. A copy-on-write list lets
     * cancel take a snapshot while download adds and removes entries.
     */
    public final List pendingFutures = new CopyOnWriteArrayList();

    public RemoteDbConnection(JSONConnection jsonConnection) {
        this.connection = jsonConnection;
        this.batch = new ArrayList();
    }

    /**
     * Exceptions from clearing are printed and swallowed, so finally blocks that call this never
     * replace the exception of a failed send.
     */
    public final void clearBatch() {
        try {
            this.batch.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Input layout: salt (16 bytes) | iv (16 bytes) | ciphertext, Base64 encoded.
    public final String decrypt(String password, String encoded) {
        try {
            byte[] data = Base64Codec.decode(encoded);
            InputStream byteArrayInputStream = new ByteArrayInputStream(data);
            byte[] salt = new byte[16];
            byteArrayInputStream.read(salt);
            byte[] iv = new byte[16];
            byteArrayInputStream.read(iv);
            // The cipher text is everything after the 32-byte salt and IV header. For example, 64
            // decoded bytes leave 32 bytes of cipher text. The key comes from the password and the
            // salt, the same pairing that encrypt writes.
            byte[] cipherText = new byte[data.length - 32];
            byteArrayInputStream.read(cipherText);
            byte[] decrypted = CryptoUtils.decryptAes(cipherText, CryptoUtils.deriveAesKey(password, salt), iv);
            // The bytes are turned into text with the platform default charset, matching the plain
            // getBytes call in encrypt.
            return new String(decrypted);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    // Input layout: iv (16 bytes) | ciphertext, Base64 encoded.
    public final String decryptWithKey(byte[] key, String encoded) {
        try {
            byte[] data = Base64Codec.decode(encoded);
            InputStream byteArrayInputStream = new ByteArrayInputStream(data);
            byte[] iv = new byte[16];
            byteArrayInputStream.read(iv);
            // Only a 16-byte IV precedes the cipher text here, and the raw key bytes are used
            // directly as an AES key with no derivation. fetchAuthToken uses this path with the
            // auth request's check key.
            byte[] cipherText = new byte[data.length - 16];
            byteArrayInputStream.read(cipherText);
            byte[] decrypted = CryptoUtils.decryptAes(cipherText, new SecretKeySpec(key, "AES"), iv);
            return new String(decrypted);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Gathers method, auth headers, certificate options, content type and timeout from the
     * connection, starts the download and blocks on its future. Cancellation or interruption
     * yields null, which every caller treats as "no reply". An execution failure is rethrown as
     * its cause, and a timeout is rethrown as is, both unchecked.
     */
    public final byte[] download(String url, String body) {
        Context context = this.connection.getContext();
        String method = this.connection.getMethod();
        List authHeaders = buildAuthHeaders();
        boolean certificatePinningEnabled = this.connection.isCertificatePinningEnabled();
        File localCertPath = this.connection.getLocalCertPath();
        boolean allowingUnsafeCertificates = this.connection.isAllowingUnsafeCertificates();
        String contentType = this.connection.getContentType();
        String upperCase = method.toUpperCase(Locale.US);
        // The method is upper-cased first, so "get" also counts. For GET the body is appended to
        // the URL with no separator, while the body is still passed on as well.
        String requestUrl = upperCase.equals("GET") ? url + body : url;
        int timeout = this.connection.getTimeout();
        Future future = this.connection.download(context, requestUrl, upperCase, body, authHeaders, certificatePinningEnabled, localCertPath, allowingUnsafeCertificates, contentType);
        // A weak reference does not keep the future reachable, and it gives cancel a handle to it.
        Reference futureReference = new WeakReference(future);
        this.pendingFutures.add(futureReference);
        long timeoutSeconds = timeout;
        try {
            // The connection's timeout value is read as seconds.
            return (byte[]) future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (CancellationException | InterruptedException e) {
            return null;
        } catch (ExecutionException | TimeoutException e) {
            Throwable cause = e;
            // Throwables.getCauseOrSelf strips the ExecutionException wrapper, so callers see the
            // failure raised inside the download task.
            throw Throwables.propagate(cause instanceof ExecutionException ? Throwables.getCauseOrSelf((ExecutionException) cause) : cause);
        } finally {
            // Runs on every exit path, so a finished, failed or cancelled request never stays in
            // the list.
            this.pendingFutures.remove(futureReference);
        }
    }

    // Output layout: salt (16 bytes) | iv (16 bytes) | ciphertext, Base64 encoded.
    public final String encrypt(String password, String plainText) {
        // A fresh random 16-byte salt and IV are drawn on each call, so the same text encrypts
        // differently every time. With CBC and PKCS5 padding, a 20-byte plain text pads to 32
        // bytes. Together with the 32-byte header that makes 64 bytes, or 88 Base64 characters.
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byte[] bytes = plainText.getBytes();
            byte[] salt = CryptoUtils.randomBytes(16);
            byte[] iv = CryptoUtils.randomBytes(16);
            Key aesKey = CryptoUtils.deriveAesKey(password, salt);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, aesKey, ivParameterSpec);
            byte[] encrypted = cipher.doFinal(bytes);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(salt);
            byteArrayOutputStream.write(iv);
            byteArrayOutputStream.write(encrypted);
            return Base64Codec.encode(byteArrayOutputStream.toByteArray());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException e) {
            throw Throwables.propagate(e);
        } finally {
            // Also runs after the Base64 result has been computed on success.
            Utils.closeQuietly(byteArrayOutputStream);
        }
    }

    /**
     * Joins the statements with '\n', so ["A", "B"] becomes the body "A\nB". The count comes from
     * the "recordsaffected" field of the normalized reply and falls back to 0 when there is no
     * reply or no such field. An "error" field becomes an SQLException.
     */
    public final int sendBatch(String url, List list) {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append((String) list.get(i));
            }
            sendRequest(url, sb.toString());
            JSONObject response = this.lastResponse;
            if (response == null) {
                return 0;
            }
            if (response.has("error")) {
                throw new SQLException(response.getString("error"));
            }
            if (response.has("recordsaffected")) {
                // ValueConverter.toIntOr is given 0 as its fallback value.
                return ValueConverter.toIntOr(response.get("recordsaffected"), 0);
            }
            return 0;
        } catch (Throwable t) {
            // rethrowUnchecked lets checked exceptions such as JSONException escape unchanged
            // without being declared.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Picks a transport in a fixed order: security level above 1 goes to sendSecure, broker mode
     * goes to sendViaBroker, and anything else uses a plain download. The url argument is used
     * only on the plain path, because the other two build their own URLs.
     */
    public final void sendRequest(String url, String body) {
        try {
            int i = 0;
            if (this.connection.getSecurityLevel() > 1) {
                sendSecure(body, 0);
                return;
            }
            if (this.connection.useRemoteBroker()) {
                sendViaBroker(body);
                return;
            }
            byte[] data = download(url, body);
            // Deregisters this statement from the connection's holder as soon as the download
            // returns, even when it returned null. It is skipped only when download throws.
            this.connection.getHolder().removeStatement(this);
            if (data == null) {
                this.lastResponse = null;
                return;
            }
            String text = new String(data).trim();
            // Skip anything before the first JSON object or array.
            while (true) {
                if (i >= text.length()) {
                    break;
                }
                // Scans for the first '{' or '['. Any leading text, such as a prefix before the
                // JSON, is dropped. For example, "ok {\"a\":1}" is parsed from "{\"a\":1}".
                if ('{' == text.charAt(i) || '[' == text.charAt(i)) {
                    break;
                } else {
                    i++;
                }
            }
            // No bracket at all: the whole text is kept under "result", so the reply "OK" becomes
            // {"result":"OK"}.
            if (i >= text.length()) {
                this.lastResponse = new JSONObject();
                this.lastResponse.put("result", text);
                return;
            }
            if (i > 0) {
                text = text.substring(i);
            }
            // A top-level array is wrapped under "##ROWS##", because lastResponse is always an
            // object.
            if (text.startsWith("[")) {
                this.lastResponse = new JSONObject();
                this.lastResponse.put("##ROWS##", new JSONArray(text));
                return;
            }
            this.lastResponse = new JSONObject(text);
            // A non-empty "error" string wins. "err" is consulted only when "error" is empty and
            // "hasError" is true, and either one becomes an SQLException.
            boolean hasError = JsonUtils.optBoolean(this.lastResponse, "hasError", false);
            String errorMessage = JsonUtils.optStringOr(this.lastResponse, "error", null);
            if (TextUtils.isEmpty(errorMessage) && hasError) {
                errorMessage = JsonUtils.optStringOr(this.lastResponse, "err", null);
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                throw new SQLException(errorMessage);
            }
            // A reply whose only key is "d" is moved under "##ROWS##", so {"d":[...]} becomes
            // {"##ROWS##":[...]}. If any other key is present, "d" is left as it is.
            if (this.lastResponse.has("d") && this.lastResponse.length() == 1) {
                this.lastResponse.put("##ROWS##", this.lastResponse.get("d"));
                this.lastResponse.remove("d");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Encrypts the body inside a token request under the "logonkey" password and posts it to the
     * action route. Broker mode adds the mapped and destination fields to the wrapper. The reply
     * block is accepted only if its id equals this request's id. It is decrypted with the same
     * password, and its "data" string is then normalized like a plain reply. Without an auth
     * token, lastResponse becomes null and nothing is sent.
     */
    public final void sendSecure(String body, int attempt) throws JSONException {
        TokenData authToken = this.connection.getAuthToken();
        if (authToken == null) {
            this.lastResponse = null;
            return;
        }
        String token = authToken.getToken();
        String deviceId = Utils.getDeviceId(this.connection.getContext());
        TokenRequest tokenRequest = new TokenRequest(this.connection.getAppName(), this.connection.getSessionId(), token, deviceId, body);
        String encrypted = encrypt(StringUtils.asString(this.connection.getCryptoData().get("logonkey")), tokenRequest.toJson().toString());
        ApiRequest apiRequest;
        if (this.connection.useRemoteBroker()) {
            apiRequest = new ApiRequest(this.connection.getSessionId(), this.connection.getRemoteMapped(), this.connection.getRemoteDest(), encrypted);
        } else {
            apiRequest = new ApiRequest(this.connection.getSessionId(), encrypted);
        }
        byte[] data = download(this.connection.getUrlAddress() + "/" + this.connection.getAction() + "/", apiRequest.toJsonString());
        this.connection.getHolder().removeStatement(this);
        if (data == null) {
            this.lastResponse = null;
            return;
        }
        String text = new String(data).trim();
        JSONObject response = new JSONObject(text);
        // Retry once after the session token was refreshed.
        if (refreshSessionIfExpired(response) != null && attempt <= 0) {
            sendSecure(body, attempt + 1);
            return;
        }
        JSONObject dataObject = JsonUtils.optJsonObjectOr(response, "data", null);
        String decrypted;
        // A reply missing the data object or block, or carrying a different request id, leaves
        // decrypted null, and lastResponse then ends up null.
        if (dataObject != null && dataObject.has("id") && dataObject.getString("id").equals(apiRequest.getRequestId()) && dataObject.has("block")) {
            decrypted = decrypt(StringUtils.asString(this.connection.getCryptoData().get("logonkey")), dataObject.getString("block"));
            if (!TextUtils.isEmpty(decrypted)) {
                // The decrypted block is itself JSON, and its "data" string carries the payload.
                // getString throws JSONException when that key is absent.
                decrypted = new JSONObject(decrypted).getString("data");
            }
        } else {
            decrypted = null;
        }
        if (TextUtils.isEmpty(decrypted)) {
            this.lastResponse = null;
            return;
        }
        int i = 0;
        while (true) {
            if (i >= decrypted.length()) {
                break;
            }
            if ('{' == decrypted.charAt(i) || '[' == decrypted.charAt(i)) {
                break;
            } else {
                i++;
            }
        }
        if (i >= decrypted.length()) {
            this.lastResponse = new JSONObject();
            this.lastResponse.put("result", decrypted);
            return;
        }
        if (i > 0) {
            decrypted = decrypted.substring(i);
        }
        if (decrypted.startsWith("[")) {
            this.lastResponse = new JSONObject();
            this.lastResponse.put("##ROWS##", new JSONArray(decrypted));
            return;
        }
        this.lastResponse = new JSONObject(decrypted);
        // Unlike the plain path, only the "error" key is checked here. "hasError" and "err" are
        // not consulted.
        if (this.lastResponse.has("error")) {
            throw new SQLException(this.lastResponse.getString("error"));
        }
        if (this.lastResponse.has("d") && this.lastResponse.length() == 1) {
            this.lastResponse.put("##ROWS##", this.lastResponse.get("d"));
            this.lastResponse.remove("d");
        }
    }

    /**
     * Sends the body without encryption, wrapped with the mapped and destination fields and a
     * "block" argument, to urlAddress + "/SendMessage/". If the reply has no data object, the
     * whole reply becomes lastResponse. If the data object has no matching id and block, the data
     * object itself becomes lastResponse.
     */
    public final void sendViaBroker(String body) throws JSONException {
        String urlAddress = this.connection.getUrlAddress();
        String sessionId = this.connection.getSessionId();
        String remoteMapped = this.connection.getRemoteMapped();
        String remoteDest = this.connection.getRemoteDest();
        ApiRequest apiRequest = new ApiRequest(sessionId, remoteMapped, remoteDest, body, "block");
        byte[] data = download(urlAddress + "/SendMessage/", apiRequest.toJsonString());
        this.connection.getHolder().removeStatement(this);
        String decrypted = null;
        if (data == null) {
            this.lastResponse = null;
            return;
        }
        String text = new String(data).trim();
        JSONObject response = new JSONObject(text);
        JSONObject dataObject = JsonUtils.optJsonObjectOr(response, "data", null);
        if (dataObject != null) {
            if (dataObject.has("id") && dataObject.getString("id").equals(apiRequest.getRequestId()) && dataObject.has("block")) {
                decrypted = decrypt(StringUtils.asString(this.connection.getCryptoData().get("logonkey")), dataObject.getString("block"));
                if (!TextUtils.isEmpty(decrypted)) {
                    // When the block decrypts to JSON whose "data" string is empty, this decrypted
                    // wrapper object becomes lastResponse through the check below.
                    response = new JSONObject(decrypted);
                    decrypted = response.getString("data");
                } else {
                    response = dataObject;
                }
            } else {
                response = dataObject;
            }
        }
        if (TextUtils.isEmpty(decrypted)) {
            this.lastResponse = response;
            return;
        }
        int i = 0;
        while (true) {
            if (i >= decrypted.length()) {
                break;
            }
            if ('{' == decrypted.charAt(i) || '[' == decrypted.charAt(i)) {
                break;
            } else {
                i++;
            }
        }
        if (i >= decrypted.length()) {
            this.lastResponse = new JSONObject();
            this.lastResponse.put("result", decrypted);
            return;
        }
        if (i > 0) {
            decrypted = decrypted.substring(i);
        }
        if (decrypted.startsWith("[")) {
            this.lastResponse = new JSONObject();
            this.lastResponse.put("##ROWS##", new JSONArray(decrypted));
            return;
        }
        this.lastResponse = new JSONObject(decrypted);
        if (this.lastResponse.has("error")) {
            throw new SQLException(this.lastResponse.getString("error"));
        }
        if (this.lastResponse.has("d") && this.lastResponse.length() == 1) {
            this.lastResponse.put("##ROWS##", this.lastResponse.get("d"));
            this.lastResponse.remove("d");
        }
    }

    /**
     * Returns null unless "hasError" is true and "message" is exactly "Session expired". In that
     * case it returns whatever refreshAuthenticationToken yields.
     */
    public final TokenData refreshSessionIfExpired(JSONObject response) {
        if (!JsonUtils.optBoolean(response, "hasError", false) || !TextUtils.equals(JsonUtils.optStringOr(response, "message", ""), "Session expired")) {
            return null;
        }
        return this.connection.refreshAuthenticationToken();
    }

    /**
     * Matches case-insensitively by searching a lower-cased copy and splicing the same index into
     * both the original and the copy, which keeps their positions aligned. ("a AND b", " and ",
     * ";") gives "a;b". Empty or null text returns "". An empty search and a null replacement are
     * rejected.
     */
    public static String replaceAllIgnoreCase(String text, String search, String replacement) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (TextUtils.isEmpty(search)) {
            throw new IllegalArgumentException("Search argument cannot be empty");
        }
        if (replacement == null) {
            throw new IllegalArgumentException("Replacement argument cannot be null");
        }
        String lowerCase = text.toLowerCase();
        String lowerCaseSearch = search.toLowerCase();
        while (true) {
            int index = lowerCase.indexOf(lowerCaseSearch);
            if (index < 0) {
                return text;
            }
            text = text.substring(0, index) + replacement + text.substring(search.length() + index);
            lowerCase = lowerCase.substring(0, index) + replacement + lowerCase.substring(index + search.length());
        }
    }

    /**
     * Any statements left in the batch are discarded before queueing starts.
     */
    public void beginTrans() {
        clearBatch();
        this.inTransaction = true;
    }

    @Override // com.pelvera.db.commons.DbStatement
    public void cancel(int i) {
        // Works on a snapshot of the list. cancel(true) may interrupt the waiting thread, and
        // download then returns null for that request. References whose future was already
        // collected are skipped.
        List handled = new ArrayList(this.pendingFutures);
        Iterator iterator = handled.iterator();
        while (iterator.hasNext()) {
            Reference reference = (WeakReference) iterator.next();
            if (reference == null) {
                continue;
            }
            Future future = (Future) reference.get();
            if (future != null) {
                future.cancel(true);
            }
        }
        // Removing only the references handled here keeps them from being revisited while
        // futures added meanwhile stay in the list.
        this.pendingFutures.removeAll(handled);
    }

    @Override // com.pelvera.db.commons.DbStatement
    public void close() {
        this.connection.close();
    }

    /**
     * The flag is cleared first, so even a failing send ends the transaction. An empty batch
     * returns 0 without a request. Otherwise the batch is sent to the connection's URL, cleared in
     * finally whether the send succeeds or not, and the affected count is returned.
     */
    public Object commit() {
        this.inTransaction = false;
        if (this.batch.isEmpty()) {
            return 0;
        }
        int affected;
        try {
            affected = sendBatch(this.connection.getUrlAddress(), this.batch);
        } finally {
            clearBatch();
        }
        return Integer.valueOf(affected);
    }

    @Override // com.pelvera.db.commons.DbStatement
    public Object execute(SqlQuery sqlQuery) {
        if (sqlQuery == null) {
            return null;
        }
        return execute(sqlQuery.buildSql());
    }

    @Override // com.pelvera.db.commons.DbStatement
    public Object executeUpdate(String sql) {
        // Same as execute, so inside a transaction it returns true rather than a count.
        return execute(sql);
    }

    /**
     * Only drops the queued statements on this side. Nothing has reached the server yet, so there
     * is nothing to undo there.
     */
    public void rollback() {
        clearBatch();
        this.inTransaction = false;
    }

    @Override // com.pelvera.db.commons.DbStatement
    public Object execute(String sql) {
        // Inside a transaction the statement is only queued and Boolean true is returned. Outside
        // one, the batch is sent right away and cleared, and the affected count is returned as an
        // Integer.
        if (this.inTransaction) {
            this.batch.add(sql);
            return true;
        }
        this.batch.add(sql);
        int affected;
        try {
            affected = sendBatch(this.connection.getUrlAddress(), this.batch);
        } finally {
            clearBatch();
        }
        return Integer.valueOf(affected);
    }

    public DbResultSet executeObject(IXoneObject xoneObject) {
        if (xoneObject == null) {
            return null;
        }
        // The object is serialized by JsonConverter and sent as the body. The normalized reply is
        // wrapped in a JsonCursor together with the connection flags.
        sendRequest(this.connection.getUrlAddress(), JsonConverter.toJsonString(xoneObject));
        return new JsonCursor(this, this.lastResponse, this.connection.getFlags());
    }

    /**
     * Chooses the body by connection mode, checked in this order. With bit 2 of the flags set, the
     * WHERE clause goes as a key=value query string. With SQL disabled, the bare condition goes,
     * optionally as a query string. With GET, the condition values go as a '/'-separated path.
     * Otherwise the full built SQL goes.
     */
    public DbResultSet executeQuery(SqlQuery sqlQuery) {
        if (sqlQuery == null) {
            return null;
        }
        if ((this.connection.getFlags() & 2) > 0) {
            String queryString = toQueryString(sqlQuery.getWhereClause());
            sendRequest(this.connection.getUrlAddress(), queryString);
            return new JsonCursor(this, this.lastResponse, this.connection.getFlags());
        }
        boolean sqlQueryDisabled = this.connection.isSqlQueryDisabled();
        String where = "";
        if (sqlQueryDisabled) {
            try {
                String whereClause = sqlQuery.getWhereClause();
                if (!TextUtils.isEmpty(whereClause)) {
                    where = whereClause.trim();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Strips a leading "where " keyword of 6 characters, so "WHERE id=5" becomes "id=5".
            // An empty clause falls back to the source's own condition.
            if (where.toLowerCase().startsWith("where ")) {
                where = where.substring(6).trim();
            } else if (TextUtils.isEmpty(where)) {
                where = sqlQuery.getSource().getCondition();
            }
            // With post URL encoding enabled, the condition is rewritten by toQueryString, so
            // "id=5" becomes the same "id=5", while "(a=1 AND b='x')" becomes "a=1&b=x".
            String body = this.connection.isPostUrlEncode() ? toQueryString(where) : where;
            sendRequest(this.connection.getUrlAddress(), body);
            return new JsonCursor(this, this.lastResponse, this.connection.getFlags());
        }
        // Compared case-sensitively here, unlike the upper-cased check in download.
        if ("GET".equals(this.connection.getMethod())) {
            try {
                String whereClause = sqlQuery.getWhereClause();
                if (!TextUtils.isEmpty(whereClause)) {
                    where = whereClause.trim();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same "where " prefix is stripped before the values are turned into path
            // segments.
            String params = where.toLowerCase().startsWith("where ") ? where.substring(6).trim() : where;
            sendRequest(this.connection.getUrlAddress(), encodeWhereParams(params));
        } else {
            sendRequest(this.connection.getUrlAddress(), sqlQuery.buildSql());
        }
        return new JsonCursor(this, this.lastResponse, this.connection.getFlags());
    }

    @Override // com.pelvera.db.commons.DbStatement
    public DbResultSet executeQuery2(String sql, int i) {
        int flags = this.connection.getFlags();
        boolean sqlQueryDisabled = this.connection.isSqlQueryDisabled();
        String method = this.connection.getMethod();
        if ((flags & 2) <= 0 && !sqlQueryDisabled && !"GET".equals(method)) {
            sendRequest(this.connection.getUrlAddress(), sql);
            return new JsonCursor(this, this.lastResponse, flags);
        }
        SqlQuery sqlQuery = new SqlQuery("ROWID");
        sqlQuery.parseSql(sql);
        return executeQuery(sqlQuery);
    }

    /**
     * Simplifies the clause, splits it on ';' and keeps each condition that contains '='. Each
     * kept condition is rebuilt as key=value, with one pair of single quotes removed from the
     * value, and the conditions are joined by '&'. "(a=1 AND b='x')" becomes "a=1;b='x'" and then
     * "a=1&b=x". Values are not URL-encoded, and empty input yields "".
     */
    public static String toQueryString(String where) {
        if (TextUtils.isEmpty(where)) {
            return "";
        }
        String[] conditions = simplifyWhere(where).split(";");
        StringBuilder sb = new StringBuilder();
        for (String condition : conditions) {
            // 61 is the character code of '=', and the condition is split at its first occurrence
            // only.
            int index = condition.indexOf(61);
            if (index >= 0) {
                sb.append(condition.substring(0, index)).append('=').append(unquote(condition.substring(index + 1))).append('&');
            }
        }
        String string = sb.toString();
        if (string.endsWith("&")) {
            return string.substring(0, string.length() - 1);
        }
        return string;
    }

    // Turns a WHERE clause into "key=value" conditions separated by ';'.
    public static String simplifyWhere(String where) {
        // Parentheses go first, then " AND " and " OR " become ';' (spaces required, case
        // ignored), and finally '>' and '<' become '='. So "(a>5 AND b<3)" becomes "a=5;b=3".
        return replaceAllIgnoreCase(replaceAllIgnoreCase(replaceAllIgnoreCase(replaceAllIgnoreCase(replaceAllIgnoreCase(replaceAllIgnoreCase(where, "(", ""), ")", ""), " AND ", ";"), " OR ", ";"), ">", "="), "<", "=");
    }

    /**
     * Trims the value and removes one surrounding pair of single quotes when at least two
     * characters remain, so " 'x' " becomes "x" while a lone "'" stays as it is. Null or empty
     * input is returned unchanged.
     */
    public static String unquote(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        String trimmed = value.trim();
        return (trimmed.length() < 2 || !trimmed.startsWith("'") || !trimmed.endsWith("'")) ? trimmed : trimmed.substring(1, trimmed.length() - 1);
    }

    // Builds a "/"-separated path of URL-encoded values from the conditions of a WHERE clause.
    public static String encodeWhereParams(String where) {
        // Scans character by character. A '=' outside quotes ends the key, single quotes toggle
        // quoting and are dropped, and a space or parenthesis outside quotes ends a value. Only
        // values are emitted, URL-encoded and joined by '/'; keys are not. "(id=5) AND (code='a
        // b')" gives "5/a+b".
        if (TextUtils.isEmpty(where)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder token = new StringBuilder();
        if (!TextUtils.isEmpty(where)) {
            String key = "";
            // Is 1 while inside single quotes. Spaces, '=' and parentheses are then kept as part
            // of the value.
            int inQuotes = 0;
            for (int i = 0; i < where.length(); i++) {
                char ch = where.charAt(i);
                if (ch != ' ') {
                    if (ch == '=') {
                        if (inQuotes != 0) {
                            token.append(ch);
                            continue;
                        }
                        key = token.toString();
                        token = new StringBuilder();
                        continue;
                    }
                    switch (ch) {
                        case '\'':
                            // XOR with 1 flips between 0 and 1, so quotes open and close in pairs
                            // and never reach the output.
                            inQuotes ^= 1;
                            continue;
                        case '(':
                        case ')':
                            // Outside quotes, a parenthesis with no pending key is simply dropped.
                            // With a key pending, it ends the value, which is then emitted.
                            if (inQuotes == 0) {
                                if (!TextUtils.isEmpty(key)) {
                                    String value = token.toString();
                                    token = new StringBuilder();
                                    if (key.indexOf('.') != -1) {
                                        key = key.substring(key.indexOf('.') + 1);
                                    }
                                    key.replace('>', ' ').replace('<', ' ');
                                    if (sb.length() > 0) {
                                        sb.append("/");
                                    }
                                    // Uses the one-argument URLEncoder.encode, which uses the
                                    // platform default charset and turns spaces into '+'.
                                    sb.append(URLEncoder.encode(value));
                                    break;
                                }
                                continue;
                            }
                            token.append(ch);
                            continue;
                        default:
                            token.append(ch);
                            continue;
                    }
                } else {
                    if (inQuotes != 0) {
                        token.append(ch);
                        continue;
                    }
                    // A bare AND or OR token only resets the key and token, acting as a separator
                    // between conditions.
                    if ("AND".equalsIgnoreCase(token.toString()) || "OR".equalsIgnoreCase(token.toString())) {
                        token = new StringBuilder();
                        key = "";
                        continue;
                    }
                    String value = token.toString();
                    token = new StringBuilder();
                    if (!TextUtils.isEmpty(key)) {
                        if (key.indexOf('.') != -1) {
                            key = key.substring(key.indexOf('.') + 1);
                        }
                        key.replace('>', ' ').replace('<', ' ');
                        if (sb.length() > 0) {
                            sb.append("/");
                        }
                        sb.append(URLEncoder.encode(value));
                    }
                }
                // Reached after a value has been flushed by a space or parenthesis, so each key
                // pairs with at most one value.
                key = "";
            }
        }
        return sb.toString();
    }

    public JSONObject fetchAuthToken(String userName, String password) {
        // Builds a login request from app name, session id, device id, user name and password, and
        // encrypts it under the "logonkey" password. In broker mode the wrapper's session id is
        // the empty string.
        AuthRequest authRequest = new AuthRequest(this.connection.getAppName(), this.connection.getSessionId(), Utils.getDeviceId(this.connection.getContext()), userName, password);
        String encrypted = encrypt(StringUtils.asString(this.connection.getCryptoData().get("logonkey")), authRequest.toJsonString());
        ApiRequest apiRequest;
        if (this.connection.useRemoteBroker()) {
            apiRequest = new ApiRequest("", this.connection.getRemoteMapped(), this.connection.getRemoteDest(), encrypted);
        } else {
            apiRequest = new ApiRequest(encrypted);
        }
        byte[] data = download(this.connection.getUrlAddress() + "/" + this.connection.getAuthAction() + "/", apiRequest.toJsonString());
        String defaultError = "Cannot get security auth token!";
        if (data == null) {
            // A missing reply, including one cancelled through cancel, becomes a SecurityException
            // rather than null.
            throw new SecurityException("Cannot get security auth token!");
        }
        JSONObject response = JsonUtils.parseJsonObject(new String(data).trim());
        // An explicit false "result" fails right away, using the "err" text when it is non-empty
        // and the default message otherwise.
        if (response.has("result") && !JsonUtils.optBoolean(response, "result", false)) {
            String error = JsonUtils.getRequiredStringUnchecked(response, "err");
            String message = !TextUtils.isEmpty(error) ? error : defaultError;
            throw new SecurityException(message);
        }
        JSONObject dataObject = JsonUtils.optJsonObjectOr(response, "data", null);
        if (dataObject != null) {
            if (dataObject.has("id") && JsonUtils.getRequiredStringUnchecked(dataObject, "id").equals(apiRequest.getRequestId()) && dataObject.has("block")) {
                // The reply block is decrypted with the auth request's own check key through
                // decryptWithKey, not with the logon key. Success requires a "token" field in the
                // decrypted object.
                response = JsonUtils.parseJsonObject(decryptWithKey(authRequest.getCheckKey(), JsonUtils.getRequiredStringUnchecked(dataObject, "block")));
                if (response.has("token")) {
                    // The check key is added as Base64 under "ck" in the returned object, next to
                    // the token.
                    JsonUtils.putStringIfNotEmpty(response, "ck", Base64Codec.encode(authRequest.getCheckKey()));
                    return response;
                }
            } else {
                response = dataObject;
            }
        }
        // Reached when the data object is missing, its id or block does not match, or the
        // decrypted object has no token. A non-empty "err" is quoted in the message; otherwise the
        // default message is used.
        if (response.has("err")) {
            String error = JsonUtils.optStringOr(response, "err", null);
            if (!TextUtils.isEmpty(error)) {
                throw new SecurityException("Cannot get security auth token. Error returned: " + error);
            }
        }
        throw new SecurityException("Cannot get security auth token!");
    }

    /**
     * Level 1 sends either a LoginCall marker or Basic credentials, so user "a" with password "b"
     * gives "Basic YTpi". Level 2 may send the LoginCall marker, a Bearer token, or both. Any
     * other level sends neither. An EndPoint header is added at every level whenever one is
     * configured.
     */
    public final List buildAuthHeaders() {
        ArrayList headers = new ArrayList();
        if (this.connection.getSecurityLevel() == 1) {
            if (this.connection.isLoginCall()) {
                headers.add(new Pair("LoginCall", "true"));
            } else {
                headers.add(new Pair("Authorization", "Basic " + Base64Codec.encode((this.connection.getUserName() + ":" + this.connection.getUserPass()).getBytes())));
            }
        } else if (this.connection.getSecurityLevel() == 2) {
            if (this.connection.isLoginCall()) {
                headers.add(new Pair("LoginCall", "true"));
            }
            if (this.connection.isJWTCall()) {
                headers.add(new Pair("Authorization", "Bearer " + this.connection.getToken()));
            }
        }
        if (!TextUtils.isEmpty(this.connection.getEndPoint())) {
            headers.add(new Pair("EndPoint", this.connection.getEndPoint()));
        }
        return headers;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T does nothing at run time, so the original throwable is thrown unchanged.
        // The RuntimeException return type lets call sites write "throw rethrowUnchecked(t)" so
        // the method's flow ends there.
        throw (T) thrown;
    }
}
