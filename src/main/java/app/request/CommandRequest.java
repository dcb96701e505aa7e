package app.request;

import app.replica.AppDescriptor;
import app.util.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * A replication packet wrapped for the JSON relay. The server answers with the same
 * "transacid".
 */
public final class CommandRequest {

    public final String id = UUID.randomUUID().toString();
    public final AppDescriptor settings;
    public final String command;
    public final byte[] data;

    public CommandRequest(AppDescriptor settings, String command, byte[] data) {
        this.settings = settings;
        this.command = command;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("transacid", id);
            json.put("cmd", command);
            json.put("appname", settings.getAppName());
            json.put("data", Base64Codec.encode(data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
