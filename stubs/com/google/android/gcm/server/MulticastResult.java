// Stand-in for the server side of the legacy GCM/FCM HTTP protocol (com.google.android.gcm.server, the
// gcm-server library), which no registry serves. Only the members the project calls.
package com.google.android.gcm.server;

import java.util.List;

public final class MulticastResult {

    private final List<Result> results;

    MulticastResult(List<Result> results) {
        this.results = results;
    }

    public List<Result> getResults() {
        return results;
    }
}
