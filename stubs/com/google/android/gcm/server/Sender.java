// Stand-in for the server side of the legacy GCM/FCM HTTP protocol (com.google.android.gcm.server, the
// gcm-server library), which no registry serves. Only the members the project calls. It posts the legacy JSON request ("registration_ids", "priority", "data") with the header
// "Authorization: key=..." to the message's URL and reads the "results" array of the answer.
package com.google.android.gcm.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Sender {

    public static final String DEFAULT_URL = "https://fcm.googleapis.com/fcm/send";

    private final String key;

    public Sender(String key) {
        this.key = key;
    }

    /**
     * Tries once more after each IOException, up to retries more times.
     */
    public MulticastResult send(Message message, List<String> registrationIds, int retries) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return send(message, registrationIds);
            } catch (IOException e) {
                if (attempt >= retries)
                    throw e;
            }
        }
    }

    public MulticastResult send(Message message, List<String> registrationIds) throws IOException {
        final String body;
        try {
            final JSONObject request = new JSONObject();
            request.put("registration_ids", new JSONArray(registrationIds));
            if (message.getPriority() != null)
                request.put("priority", message.getPriority());
            final JSONObject data = new JSONObject();
            for (Map.Entry<String, String> entry : message.getData().entrySet())
                data.put(entry.getKey(), entry.getValue());
            request.put("data", data);
            body = request.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        final HttpURLConnection connection = (HttpURLConnection) new URL(message.getUrl() != null ? message.getUrl() : DEFAULT_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "key=" + key);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP status " + status);

            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0)
                    answer.write(buffer, 0, n);
            }
            final JSONArray results = new JSONObject(answer.toString("UTF-8")).optJSONArray("results");
            final List<Result> list = new ArrayList<>();
            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    final JSONObject result = results.getJSONObject(i);
                    list.add(new Result(result.optString("message_id", null), result.optString("error", null)));
                }
            }
            return new MulticastResult(list);
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }
}
