/*
 * Carries the fields of a token request and writes them to a JSONObject through
 * JsonUtils.putStringIfNotEmpty, under the keys did, tk, sid, appname, cpl and q.
 */
package app.api;

import app.util.JsonUtils;
import app.util.StringUtils;

import org.json.JSONObject;

public final class TokenRequest {
    public final String deviceId;
    public final String token;
    public final String sessionId;
    public final String appName;
    public final String query;

    public TokenRequest(String appName, String sessionId, String token,
                 String deviceId, String query) {
        // Each null argument becomes an empty string, so these fields are never null and toJson
        // never passes null on.
        this.deviceId = (deviceId == null) ? "" : deviceId;
        this.token = (token == null) ? "" : token;
        this.sessionId = (sessionId == null) ? "" : sessionId;
        this.appName = (appName == null) ? "" : appName;
        this.query = (query == null) ? "" : query;
    }

    public JSONObject toJson() {
        JSONObject jsObj = new JSONObject();

        JsonUtils.putStringIfNotEmpty(jsObj, "did",
                StringUtils.safeString(this.deviceId));

        JsonUtils.putStringIfNotEmpty(jsObj, "tk",
                StringUtils.safeString(this.token));

        JsonUtils.putStringIfNotEmpty(jsObj, "sid",
                StringUtils.safeString(this.sessionId));

        JsonUtils.putStringIfNotEmpty(jsObj, "appname",
                StringUtils.safeString(this.appName));

        // Unlike the other keys, cpl takes a fixed literal rather than a constructor argument.
        JsonUtils.putStringIfNotEmpty(jsObj, "cpl",
                "YOUR_CAPABILITY_PROFILE_KEY");

        JsonUtils.putStringIfNotEmpty(jsObj, "q",
                StringUtils.safeString(this.query));

        return jsObj;
    }
}
