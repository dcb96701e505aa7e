package http;

import android.net.Uri;

import multipart.MultipartBody;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request of the app's HTTP client, made with its Builder.
 */
public final class HttpRequest {

    public final HttpMethod method;
    public final Uri uri;
    public final Map<String, String> headers;
    public final byte[] body;
    public final String contentType;
    public final int timeout;
    public final boolean resume;

    public HttpRequest(Builder builder) {
        this.method = builder.method;
        this.uri = builder.uri;
        this.headers = new LinkedHashMap<>(builder.headers);
        this.body = builder.body;
        this.contentType = builder.contentType;
        this.timeout = builder.timeout;
        this.resume = builder.resume;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Uri getUri() {
        return uri;
    }

    public int getTimeout() {
        return timeout;
    }

    public static class Builder {
        public HttpMethod method = HttpMethod.Get;
        public Uri uri;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
        public String contentType;
        public int timeout = 30000;
        public boolean resume;

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder url(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder url(String url) {
            return url(Uri.parse(url));
        }

        public Builder uri(Uri uri) {
            return url(uri);
        }

        /**
         * Milliseconds, for the connection and for each read.
         */
        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder body(JSONObject json) {
            return body(json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public Builder body(String text) {
            return body(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        /**
         * A multipart/form-data body; the files are read now.
         */
        public Builder body(MultipartBody multipart) {
            try {
                return body(multipart.toBytes(), multipart.getContentType());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public Builder body(byte[] data, String contentType) {
            this.body = data;
            this.contentType = contentType;
            return this;
        }

        /**
         * Continue a download into the existing file instead of starting it again.
         */
        public Builder resume(boolean resume) {
            this.resume = resume;
            return this;
        }

        /**
         * Adds the members of the object to the query string.
         */
        public Builder params(JSONObject params) {
            if (params != null && uri != null) {
                Uri.Builder builder = uri.buildUpon();
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    builder.appendQueryParameter(key, params.optString(key));
                }
                uri = builder.build();
            }
            return this;
        }

        public HttpRequest build() {
            if (uri == null) {
                throw new IllegalArgumentException("HttpRequest: empty URL");
            }
            return new HttpRequest(this);
        }
    }

    /**
     * The same builder under its other name.
     */
    public static class HttpRequestBuilder extends Builder {
    }
}
