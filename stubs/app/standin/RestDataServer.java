// Stand-in: REST/JSON data source on 127.0.0.1 (ephemeral port) for the app's JSON connector; not part of the product.
package app.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.api.CryptoUtils;

/**
 * Answers the SQL text it is sent: SELECT ... FROM t gives the rows of table t as a JSON array,
 * INSERT/UPDATE/DELETE give {"recordsaffected":1}, an unknown table {"hasError":true,"err":...}.
 * With credentials set, a request without the matching Basic header gets 401. The token request
 * (path ending in /Auth/) is refused: {"result":false,"err":"Invalid credentials."}, unless
 * acceptLogon was called: then its block, AES over the logon key (salt | iv | data), must hold
 * that user and password, and the reply block (iv | data, AES with the client's "ck") holds a
 * token. A request to /Action/ carries the same encrypted block with the token and the SQL in
 * "q"; its answer comes back encrypted with the logon key under "data" ("Session expired" for a
 * token put in expired).
 */
public final class RestDataServer extends StandInHttpServer {
    public static final Pattern FROM = Pattern.compile("(?i)\\b(?:from|into|update)\\s+([A-Za-z_][A-Za-z0-9_]*)");

    public final Map<String, JSONArray> tables = new LinkedHashMap<>();
    public String basicAuth;
    public String logonKey, logonUser, logonPassword;
    /** Tokens handed out by the token request, in order; those also in expired get "Session expired". */
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
    public final List<String> expired = Collections.synchronizedList(new ArrayList<>());
    /** The decrypted blocks of the /Action/ requests. */
    public final List<JSONObject> actions = Collections.synchronizedList(new ArrayList<>());

    public RestDataServer() throws IOException {
        super();
    }

    public void requireBasic(String user, String password) {
        basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    public void acceptLogon(String key, String user, String password) {
        logonKey = key;
        logonUser = user;
        logonPassword = password;
    }

    @Override
    protected Response handle(Request request) {
        try {
            return secure(request);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Response secure(Request request) throws JSONException {
        if (request.path.endsWith("/Auth/")) {
            JSONObject auth = logonKey == null ? null : new JSONObject(decrypt(new JSONObject(request.text()).getString("block")));
            if (auth == null || !logonUser.equals(auth.getString("user")) || !logonPassword.equals(auth.getString("pwd"))) {
                return json(new JSONObject(Map.of("result", false, "err", "Invalid credentials.")).toString());
            }
            String token = "standin-token-" + (tokens.size() + 1);
            tokens.add(token);
            String reply = new JSONObject(Map.of("token", token, "sk", Base64.getEncoder().encodeToString(CryptoUtils.randomBytes(16)), "expiration_token", 0)).toString();
            byte[] iv = CryptoUtils.randomBytes(16);
            byte[] data = aes(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getMimeDecoder().decode(auth.getString("ck")), "AES"), iv, reply.getBytes(StandardCharsets.UTF_8));
            return envelope(request, Base64.getEncoder().encodeToString(concat(iv, data)));
        }
        if (request.path.endsWith("/Action/") && logonKey != null) {
            JSONObject action = new JSONObject(decrypt(new JSONObject(request.text()).getString("block")));
            actions.add(action);
            if (expired.contains(action.optString("tk"))) {
                return json(new JSONObject(Map.of("hasError", true, "message", "Session expired")).toString());
            }
            if (!tokens.contains(action.optString("tk"))) {
                return json(new JSONObject(Map.of("hasError", true, "message", "Invalid token")).toString());
            }
            String answer = new String(answer(action.getString("q")).body, StandardCharsets.UTF_8);
            return envelope(request, encrypt(new JSONObject(Map.of("data", answer)).toString()));
        }
        if (basicAuth != null && !basicAuth.equals(request.header("Authorization"))) {
            return new Response(401, "text/plain", "Unauthorized");
        }
        return answer("GET".equals(request.method) ? String.valueOf(request.query) : request.text());
    }

    public Response answer(String sql) {
        Matcher matcher = FROM.matcher(sql);
        JSONArray rows = matcher.find() ? tables.get(matcher.group(1).toLowerCase(Locale.US)) : null;
        if (rows == null) {
            return json(new JSONObject(Map.of("hasError", true, "err", "Unknown table in: " + sql)).toString());
        }
        if (sql.trim().toUpperCase(Locale.US).startsWith("SELECT")) {
            return json(rows.toString());
        }
        return json(new JSONObject(Map.of("recordsaffected", 1)).toString());
    }

    public static Response json(String text) {
        return new Response(200, "application/json", text);
    }

    /** {"data":{"id": the request's id, "block": block}} */
    public static Response envelope(Request request, String block) throws JSONException {
        JSONObject data = new JSONObject(Map.of("id", new JSONObject(request.text()).getString("id"), "block", block));
        return json(new JSONObject(Map.of("data", data)).toString());
    }

    public String decrypt(String block) {
        byte[] data = Base64.getMimeDecoder().decode(block);
        byte[] plain = CryptoUtils.decryptAes(Arrays.copyOfRange(data, 32, data.length), CryptoUtils.deriveAesKey(logonKey, Arrays.copyOfRange(data, 0, 16)), Arrays.copyOfRange(data, 16, 32));
        return new String(plain, StandardCharsets.UTF_8);
    }

    public String encrypt(String text) {
        byte[] salt = CryptoUtils.randomBytes(16);
        byte[] iv = CryptoUtils.randomBytes(16);
        byte[] data = aes(Cipher.ENCRYPT_MODE, CryptoUtils.deriveAesKey(logonKey, salt), iv, text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(concat(concat(salt, iv), data));
    }

    public static byte[] aes(int mode, Key key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
