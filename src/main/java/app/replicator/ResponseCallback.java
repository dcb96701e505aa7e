package app.replicator;

import http.HttpErrorResponse;
import http.ResponseHandler;

import org.json.JSONObject;

/**
 * Hands the reply of a posted command back to the JSON transport.
 */
public final class ResponseCallback implements ResponseHandler<JSONObject> {

    public final ReplicaTransport transport;

    public ResponseCallback(ReplicaTransport transport) {
        this.transport = transport;
    }

    @Override
    public void onComplete(Exception error, HttpErrorResponse response, JSONObject result) {
        transport.onResponse(error, response, result);
    }
}
