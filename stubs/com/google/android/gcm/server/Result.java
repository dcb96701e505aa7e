// Stand-in for the server side of the legacy GCM/FCM HTTP protocol (com.google.android.gcm.server, the
// gcm-server library), which no registry serves. Only the members the project calls.
package com.google.android.gcm.server;

public final class Result {

    private final String messageId;
    private final String error;

    Result(String messageId, String error) {
        this.messageId = messageId;
        this.error = error;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getError() {
        return error;
    }
}
