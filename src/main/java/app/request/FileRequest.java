package app.request;

import app.replica.AppDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.UUID;

/**
 * Asks the relay for an attached file, or for the part of it that starts at offset when a part
 * size is given. The reply carries {result, data (base64), eof} and the same "transacid".
 */
public final class FileRequest {

    public final String id = UUID.randomUUID().toString();
    public final AppDescriptor settings;
    public final File file;
    public final Long offset;
    public final Long size;

    public FileRequest(AppDescriptor settings, File file, Long offset, Long size) {
        this.settings = settings;
        this.file = file;
        this.offset = offset;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("transacid", id);
            json.put("cmd", "rpldfile");
            json.put("appname", settings.getAppName());
            json.put("file", file.getName());
            if (offset != null) {
                json.put("offset", offset.longValue());
            }
            if (size != null) {
                json.put("size", size.longValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
