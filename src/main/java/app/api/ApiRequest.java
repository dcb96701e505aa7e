/*
 * Builds the JSON body of a service request. A constructor fixes a request id, a block name and an
 * optional session id; when a mapped URL is given, it also fixes that URL, a fixed login and a
 * random password. toJson writes these under short keys through putJsonValue, which skips null or
 * empty input and turns object arrays, including nested ones, into JSONArray values.
 */
package app.api;

import android.text.TextUtils;

import app.error.Throwables;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest {
    public final String sid;

    public String url;
    public String login;
    public String password;
    public String useContent;
    public boolean mapped;

    public final String requestId;
    public final String block;
    public final String command = "";

    public ApiRequest(String sid, String urlMapped, String urlCapab,
                      String block, String useContent) {
        this.requestId = generateRequestId();
        this.block = block;
        this.sid = sid;
        // A non-empty urlMapped selects mapped mode. Otherwise url keeps urlCapab, which toJson
        // never writes because url is only sent for mapped requests.
        this.mapped = ! TextUtils.isEmpty(urlMapped);
        this.url = (mapped) ? urlMapped : urlCapab;
        this.login = "usersecurity";
        this.password = randomToken();
        this.useContent = useContent;
    }

    public ApiRequest(String sid, String urlMapped,
                      String urlCapab, String block) {
        this(sid, urlMapped, urlCapab, block, null);
    }

    /**
     * This constructor and the one-argument one leave url, login, password and useContent null and
     * mapped false, so toJson sends only id, any sid and block.
     */
    public ApiRequest(String sid, String block) {
        this.requestId = generateRequestId();
        this.block = block;
        this.sid = sid;
    }

    public ApiRequest(String block) {
        this.requestId = generateRequestId();
        this.block = block;
        this.sid = null;
    }

    public static void putJsonValue(JSONObject jsObj, String key, Object value) {
        if (jsObj == null ||
                TextUtils.isEmpty(key) || value == null) {
            return;
        }

        Object jsValue = value;

        if (value.getClass().isArray()) {
            jsValue = toJsonArray((Object[]) value);
        }

        try {
            jsObj.put(key, jsValue);
        } catch(JSONException jsonEx) {
            throw Throwables.propagate(jsonEx);
        }
    }

    public static JSONArray toJsonArray(Object[] array) {
        final JSONArray jsArray = new JSONArray();

        for(int i=0; i< array.length; i++) {
            Object item = array[i];

            // A null element throws NullPointerException at getClass. A nested object array
            // becomes a nested JSONArray at the same index.
            if (item.getClass().isArray()) {
                item = toJsonArray((Object[]) item);
            }

            try {
                jsArray.put(i, item);
            } catch(Exception jsonEx) {
                throw Throwables.propagate(jsonEx);
            }
        }

        return jsArray;
    }

    public final String randomToken() {
        SecureRandom random = new SecureRandom();
        // 130 random bits printed in base 32 give at most 26 digits, and fewer when the top bits
        // are zero.
        return new BigInteger(130, random).toString(32);
    }

    public final String generateRequestId() {
        String uuid = UUID.randomUUID().toString();
        // The canonical UUID form is 8-4-4-4-12, so the first 20 characters are the first three
        // groups, their three hyphens and one digit of the fourth group.
        return uuid.substring(0, 20);
    }

    public String getRequestId() {
        return this.requestId;
    }

    public JSONObject toJson() {
        final JSONObject jsObj = new JSONObject();

        if (! TextUtils.isEmpty(this.command)) {
            putJsonValue(jsObj, "cmd", this.command);
        }

        if (! TextUtils.isEmpty(this.requestId)) {
            putJsonValue(jsObj, "id", this.requestId);
        }

        if (this.sid != null) {
            putJsonValue(jsObj, "sid", this.sid);
        }

        if (this.mapped) {
            putJsonValue(jsObj, "mapped", true);
            putJsonValue(jsObj, "url", this.url);
            putJsonValue(jsObj, "protocol", "json");
            // A fresh token is drawn on every call, so two toJson results for one request differ
            // in tkey while pass stays the same.
            putJsonValue(jsObj, "tkey", randomToken());
            putJsonValue(jsObj, "login", this.login);
            putJsonValue(jsObj, "pass", this.password);
        }

        putJsonValue(jsObj, "block", block);

        if (! TextUtils.isEmpty(this.useContent)) {
            putJsonValue(jsObj, "useContent", this.useContent);
        }

        return jsObj;
    }

    public String toJsonString() {
        return toJson().toString();
    }
}
