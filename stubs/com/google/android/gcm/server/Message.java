// Stand-in for the server side of the legacy GCM/FCM HTTP protocol (com.google.android.gcm.server, the
// gcm-server library), which no registry serves. Only the members the project calls.
package com.google.android.gcm.server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Message {

    private final Map<String, String> data;
    private final String priority;
    private final String url;

    private Message(Builder builder) {
        this.data = new LinkedHashMap<>(builder.data);
        this.priority = builder.priority;
        this.url = builder.url;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getPriority() {
        return priority;
    }

    /**
     * Null when the message goes to the default send URL.
     */
    public String getUrl() {
        return url;
    }

    public static final class Builder {
        private final Map<String, String> data = new LinkedHashMap<>();
        private String priority;
        private String url;

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setPriority(String priority) {
            this.priority = priority;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }
}
