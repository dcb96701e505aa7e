/*
 * Holds the parameters of one SOA session and renders them as a JSON request object. The
 * constructor fixes a random 20-character id, chooses the mapped URL when one is given (otherwise
 * the SOA URL), sets a fixed login, and draws a random password token. toJSON always writes block
 * and action when they are non-null, and writes the id and server sid when present. Only mapped
 * sessions add the URL, protocol "soap", a fresh token, the login and the password. putIfPresent
 * skips null values and empty keys and turns object arrays into nested JSONArray values.
 */
package soap.client;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoaSession {
    /**
     * JSON key names used in the request object.
     */
    private static final String REQUEST_KEY_BLOCK = "block";
    private static final String REQUEST_KEY_SOA_ACTION = "soaaction";
    private static final String REQUEST_KEY_TOKEN = "tkey";
    private static final String REQUEST_KEY_SESSION_ID = "id";
    private static final String REQUEST_KEY_SERVER_SID = "sid";
    private static final String REQUEST_KEY_USE_MAPPED = "mapped";
    private static final String REQUEST_KEY_URL = "url";
    private static final String REQUEST_KEY_PROTOCOL = "protocol";
    private static final String REQUEST_KEY_SECURE_LOGIN = "login";
    private static final String REQUEST_KEY_SECURE_PASSWORD = "pass";
    private static final String REQUEST_KEY_USE_CONTENT = "useContent";

    public static void putIfPresent(JSONObject jsonObject, String key, Object value) {
        if (jsonObject == null || TextUtils.isEmpty(key) || value == null) return;

        try {
            if (value.getClass().isArray())
                jsonObject.put(key, toJsonArray((Object[]) value));
            else
                jsonObject.put(key, value);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static JSONArray toJsonArray(Object[] array) throws JSONException {
        JSONArray jA = new JSONArray();
        for (int i = 0; i < array.length; i++) {
            Object val = array[i];
            // Nested arrays are converted recursively and kept at the same index.
            if (val.getClass().isArray())
                val = toJsonArray((Object[]) val);
            jA.put(i, val);
        }

        return jA;
    }

    public final String uuid;
    public final String sid;
    public final boolean mapped;
    public final String url;
    public final String login;
    public final String pass;
    public final String soaAction;
    public final String block;
    public final String useContent;


    public SoaSession(String serverSid, String mappedUrl, String soaUrl, String block, String soaAction, String useContent) {
        this.uuid = generateUuid();
        this.block = block;
        this.soaAction = soaAction;
        this.sid = serverSid;

        // The session counts as mapped whenever mappedUrl is non-empty.
        this.mapped = !TextUtils.isEmpty(mappedUrl);
        this.url = this.mapped ? mappedUrl : soaUrl;

        this.login = "usersecurity";
        this.pass = generateToken();
        // The password is random and fixed for the life of the session.
        this.useContent = useContent;
    }

    public final String generateToken() {
        final SecureRandom random = new SecureRandom();
        // 130 random bits written in base 32 give at most 26 digits, since 32^26 = 2^130; the
        // result is shorter when the leading bits are zero.
        return new BigInteger(130, random).toString(32);
    }

    public final String generateUuid() {
        // The first 20 characters of the canonical UUID text are 8 hex digits, a hyphen, 4 digits,
        // a hyphen, 4 digits, a hyphen and 1 digit.
        return UUID
                .randomUUID()
                .toString()
                .substring(0, 20);
    }

    public JSONObject toJSON() {
        final JSONObject jsonObject = new JSONObject();

        if (!TextUtils.isEmpty(uuid)) {
            putIfPresent(jsonObject, REQUEST_KEY_SESSION_ID, uuid);
        }

        // An empty sid is still written, because putIfPresent rejects only null values.
        if (sid != null) {
            putIfPresent(jsonObject, REQUEST_KEY_SERVER_SID, sid);
        }

        if (mapped) {
            putIfPresent(jsonObject, REQUEST_KEY_USE_MAPPED, Boolean.TRUE);

            putIfPresent(jsonObject, REQUEST_KEY_URL, url);

            putIfPresent(jsonObject, REQUEST_KEY_PROTOCOL, "soap");

            // A new token is drawn on each call, so two toJSON calls differ in "tkey" while "pass"
            // stays the same.
            putIfPresent(jsonObject, REQUEST_KEY_TOKEN, generateToken());
            putIfPresent(jsonObject, REQUEST_KEY_SECURE_LOGIN, login);
            putIfPresent(jsonObject, REQUEST_KEY_SECURE_PASSWORD, pass);
        }

        putIfPresent(jsonObject, REQUEST_KEY_BLOCK, block);
        putIfPresent(jsonObject, REQUEST_KEY_SOA_ACTION, soaAction);

        // useContent is written only when it is non-empty.
        if (!TextUtils.isEmpty(useContent))
            putIfPresent(jsonObject, REQUEST_KEY_USE_CONTENT, useContent);

        return jsonObject;
    }

    public String toJSONString() {
        return toJSON().toString();
    }
}
