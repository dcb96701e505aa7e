/*
 * Holds login details for an authentication call and serializes them to JSON under short keys. It
 * also sends a 16-byte random check key, made once per instance, as Base64 under "ck".
 */
package app.api;

import app.error.Throwables;
import app.util.Base64Codec;
import app.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

final public class AuthRequest {
  public final String deviceId;
  public final String user;
  public final String password;
  public final String sessionId;
  public final String appName;
  public final byte[] checkKey;

  public AuthRequest(String appName, String sessionId,
              String deviceId, String user, String password) {
    this.deviceId = deviceId;
    this.user = user;
    this.password = password;
    this.sessionId = sessionId;
    this.appName = appName;
    // The field is final, so each request keeps the one key drawn here for its whole life.
    this.checkKey = CryptoUtils.randomBytes(16);
  }

  /**
   * Returns the stored array itself, the same bytes toJson encodes, so changes made by the caller
   * alter later JSON output.
   */
  public byte[] getCheckKey() {
    return checkKey;
  }

  public JSONObject toJson() {
    try {
      JSONObject jsObj = new JSONObject();
      jsObj.put("did", StringUtils.safeString(this.deviceId));
      jsObj.put("user", StringUtils.safeString(this.user));
      jsObj.put("pwd", StringUtils.safeString(this.password));
      jsObj.put("sid", StringUtils.safeString(this.sessionId));
      jsObj.put("ck", Base64Codec.encode(checkKey));
      jsObj.put("appname", StringUtils.safeString(this.appName));

      return jsObj;
    } catch(JSONException jse) {
      throw Throwables.propagate(jse);
    }
  }

  public String toJsonString() {
    return toJson().toString();
  }
}
