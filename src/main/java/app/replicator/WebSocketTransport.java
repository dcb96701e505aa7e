/*
 * Sends replication commands and file requests as JSON text over a WebSocket and pairs each
 * asynchronous reply with the caller waiting for it. Before sending, a request registers a
 * PendingReply under its id. onMessage completes the entry whose key equals the reply's
 * "transacid", while onClose and connect fail or drop entries that are still waiting. send tries
 * each configured host URL, reconnecting only when the client is not open, and converts the reply
 * into a TransferResult. It always disconnects afterwards. downloadFile uses the settings'
 * download URL and writes the returned bytes to the destination file.
 */
package app.replicator;

import org.java_websocket.handshake.ServerHandshake;
import app.websocket.WebSocketClient;

import app.replica.AppDescriptor;
import app.replica.ReplicatorLog;

import app.transfer.FourStringParcel;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.util.Base64Codec;
import app.util.JsonUtils;
import app.util.RequestHeaders;

import app.error.Throwables;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.transport.JsonResults;
import app.transport.Transport;
import app.request.CommandRequest;
import app.request.FileRequest;
import app.result.TransferResult;

public final class WebSocketTransport implements Transport {
    /**
     * Shared instance, created lazily by getInstance on first use.
     */
    public static WebSocketTransport instance;

    /**
     * Waiting callers keyed by request id. It is a concurrent map because the socket callbacks
     * complete entries on another thread while callers add entries.
     */
    public final Map<String, PendingReply> pending = new ConcurrentHashMap<>();

    public WebSocketClient client;

    public AppDescriptor settings;

    /**
     * Flags set by the socket callbacks and by connect/disconnect. connect checks them to decide
     * whether an earlier session needs tearing down first.
     */
    public boolean socketOpen;
    public boolean socketReady;

    public static WebSocketTransport getInstance() {
        if (instance == null) {
            instance = new WebSocketTransport();
        }
        return instance;
    }

    @Override
    public void setSettings(AppDescriptor settings) {
        this.settings = settings;
    }

    /**
     * Completes every waiting caller with one shared failure object {result:false, error:reason},
     * so each caller's wait returns at once instead of running to its timeout.
     */
    public void failAllPending(String reason) {
        if (!this.pending.isEmpty()) {
            JSONObject obj = new JSONObject();
            JsonUtils.putBoolean(obj, "result", false);
            JsonUtils.putStringIfNotEmpty(obj, "error", reason);
            for (String k : this.pending.keySet()) {
                try {
                    // Entries are removed before being completed. Because the map's remove is
                    // atomic, a reply arriving through onMessage at the same moment cannot
                    // complete the same caller a second time.
                    PendingReply reply = this.pending.remove(k);
                    if (reply != null) {
                        reply.complete(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing request and a missing client both return the same error result without anything
     * being sent.
     */
    private JSONObject sendCommandRequest(CommandRequest request) {
        if (request == null) {
            return JsonResults.error("Data to send is null.");
        }
        if (this.client == null) {
            return JsonResults.error("Data to send is null.");
        }

        JSONObject payload = request.toJson();
        return sendPayload(payload);
    }

    /**
     * Adds routing fields from the remote config and writes the JSON as text. The returned
     * {result:true} means only that the message was handed to the client, not that the server
     * answered it.
     */
    private JSONObject sendPayload(JSONObject payload) {
        if (payload == null) {
            return JsonResults.error("Data to send is null.");
        }
        if (settings.isLogRequests()) {
            ReplicatorLog.logInfo(" *** RPL: Request: " + payload);
        }
        try {
            FourStringParcel remoteData = settings.getRemoteConfig();
            if (remoteData != null) {
                // When the first config string is non-empty, it is sent as the url with
                // mapped=true. Otherwise the fourth string is sent with mapped=false. The third
                // string always goes as tkey.
                String mappedUrl = remoteData.getFirst();
                payload.put("mapped", !TextUtils.isEmpty(mappedUrl));
                if (!TextUtils.isEmpty(mappedUrl)) {
                    payload.put("url", mappedUrl);
                } else {
                    payload.put("url", remoteData.getFourth());
                }
                payload.put("protocol", "replica");
                payload.put("tkey", remoteData.getThird());
            }
            String message = payload.toString();
            writeMessage(message);
            JSONObject result = new JSONObject();
            JsonUtils.putBoolean(result, "result", true);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return JsonResults.exception(e);
        }
    }

    /**
     * Registers the reply slot, waits for the socket to open, sends, then blocks for the reply.
     * The connection wait lasts at most half the timeout: timeout × 5 polls of 100 ms, so a
     * timeout of 10 gives 50 polls, about 5 seconds. The reply wait can then take up to the full
     * timeout.
     */
    private JSONObject sendAndWait(CommandRequest request) throws InterruptedException, JSONException {
        int timeoutSeconds = settings.getTimeout();
        int retries = 0;
        PendingReply replyFuture = new PendingReply();
        String id = request.getId();
        // The slot is registered before sending, so a reply that arrives immediately still finds
        // its waiter.
        this.pending.put(id, replyFuture);

        // Limitamos la espera a la conexion
        while (retries < ((timeoutSeconds * 5))) {
            if (client.isOpen()) {
                break;
            }
            Thread.sleep(100);
            retries++;
        }

        // A client that is closing or closed at this point is treated the same as one that never
        // opened.
        if (!client.isOpen() || client.isClosed() || client.isClosing()) {
            return JsonResults.error("WS:Processor. Error conecting. Max retry connection.");
        }

        JSONObject payload = sendCommandRequest(request);
        // A write failure comes back as result:false and is returned directly, with no wait for a
        // reply.
        if (payload.has("result") && !payload.getBoolean("result")) {
            return payload;
        }

        try {
            // A timeout or interruption while waiting becomes an exception-shaped JSON result
            // rather than being thrown.
            return replyFuture.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            return JsonResults.exception(e);
        }
    }

    /**
     * Returns true only when the reply carries "data" bytes and they have been written to
     * destFile. Every other outcome is logged and returns false.
     */
    @Override
    public boolean downloadFile(File destFile) {
        try {
            String serverUrl = settings.getDownloadUrl();
            if (TextUtils.isEmpty(serverUrl)) {
                ReplicatorLog.logError(" *** RPLFILE ERROR: No file download url set");
                return false;
            }

            // The download URL is used only when there is no open client; an already open
            // connection is reused as it is.
            if (needsReconnect()) {
                disconnect();
                connect(URI.create(serverUrl));
            }

            FileRequest request = new FileRequest(settings, destFile, null, null);
            JSONObject result = sendFileRequest(request, settings.getTimeout());
            byte[] data = JsonUtils.optBytes(result, "data");
            if (data != null) {
                FileOutputStream fos = new FileOutputStream(destFile);
                try {
                    fos.write(data);
                } finally {
                    Utils.closeQuietly(fos);
                }
                return true;
            }

            // The broker's message is taken from "error", then from "err", and "[empty]" is logged
            // when both are absent.
            String errorMessage = JsonUtils.optStringOr(result, "error", null);
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = JsonUtils.optStringOr(result, "err", "[empty]");
            }
            ReplicatorLog.logError(" *** RPLFILE ERROR: Remote broker response: " + errorMessage);

        } catch (Exception e) {
            e.printStackTrace();
            ReplicatorLog.logError(" *** RPLFILE ERROR: Internal error : " + Utils.describeException(e));
        }
        return false;
    }

    /**
     * Returns a TransferResult built from the base64 "data" of a successful reply. A null or
     * failed reply gives status 251. A reply of any other shape, or one that cannot be read, gives
     * status 220. Null is returned only when every host raised an exception.
     */
    @Override
    public TransferResult send(byte[] data) {
        try {
            ReplicatorLog.logDebug(" *** RPL: Initiating data transfer (WebSocket v2).");
            // The next host is tried only when connecting or waiting throws. An error reply from a
            // host returns at once without trying further hosts.
            for (String serverUrl : settings.getHosts()) {
                try {
                    // An open client is reused even though it may have connected to an earlier URL
                    // in the list.
                    if (needsReconnect()) {
                        disconnect();
                        connect(URI.create(serverUrl));
                    }
                    JSONObject result = sendAndWait(new CommandRequest(settings, "rplcommand", data));
                    if (result == null) {
                        return new TransferResult(251, "WS:RplCommand: Result null.");
                    }
                    try {
                        // Success requires result=true and a data field. The reply data is base64
                        // text that decodes to the bytes the TransferResult is built from.
                        if (result.has("result") && result.getBoolean("result") && result.has("data")) {
                            String transferStr = result.getString("data");
                            byte[] transferBytes = Base64Codec.decode(transferStr);
                            return new TransferResult(transferBytes, settings);
                        } else if (result.has("result") && !result.getBoolean("result")) {
                            String errorString = JsonUtils.optStringOr(result, "error", "No Message");
                            errorString = "WS:RplCommand. " + errorString;
                            return new TransferResult(251, errorString);
                        } else {
                            return new TransferResult(220, "WS:RplCommand. " + result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return new TransferResult(220, "WS:RplCommand: " + Utils.describeException(e));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Every send ends with the socket closed, so each call opens a fresh connection.
            disconnect();
        }
        return null;
    }

    /**
     * Waits for client to be non-null and open, for half the timeout in
     * seconds. Interruption is rethrown unchecked.
     */
    public final JSONObject sendFileRequest(FileRequest request, int timeout) {
        PendingReply replyFuture = new PendingReply();
        String id = request.getId();
        // Registered before the connection wait and the send, for the same reason as in
        // sendAndWait.
        this.pending.put(id, replyFuture);

        // Limitamos la espera a la conexion
        int retries = 0;
        while (retries < ((timeout * 5))) {
            if (client != null && client.isOpen()) {
                break;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                throw Throwables.propagate(e);
            }
            retries++;
        }

        if (client == null || !client.isOpen()) {
            return JsonResults.error("WS:Processor. Timeout connecting");
        }

        JSONObject payload = request.toJson();
        try {
            FourStringParcel remoteData = settings.getRemoteConfig();
            if (remoteData != null) {
                String url = remoteData.getSecond();
                // Here the second config string is the preferred url, with the fourth as fallback.
                // mapped is sent as true only when the second string was present.
                boolean mapped = TextUtils.isEmpty(url);
                if (mapped) {
                    url = remoteData.getFourth();
                }

                JsonUtils.putBoolean(payload, "mapped", !mapped);
                // putStringIfNotEmpty omits url entirely when both candidate strings are empty.
                JsonUtils.putStringIfNotEmpty(payload, "url", url);

                JsonUtils.putStringIfNotEmpty(payload, "protocol", "rpldfile");
                JsonUtils.putStringIfNotEmpty(payload, "tkey", remoteData.getThird());
            }
            String message = payload.toString();
            writeMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            return JsonResults.exception(e);
        }
        try {
            return replyFuture.get(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            return JsonResults.exception(e);
        }
    }

    public final boolean isSocketOpen() {
        return socketOpen;
    }

    public final boolean isSocketReady() {
        return socketReady;
    }

    /**
     * Based on the client's own state, not on the socketOpen/socketReady flags.
     */
    public final boolean needsReconnect() {
        return this.client == null || !this.client.isOpen();
    }

    /**
     * Called by the client on a successful handshake; from this point isOpen lets the waiting
     * loops proceed.
     */
    public final void onOpen(ServerHandshake handshake) {
        socketOpen = true;
        socketReady = true;
        ReplicatorLog.logDebug(" *** RPL: Socket open");
    }

    public final void onMessage(String payload) {
        try {
            final JSONObject data = new JSONObject(payload);
            final AppDescriptor settings = this.settings;
            if (settings != null && settings.isLogRequests()) {
                ReplicatorLog.logInfo(" *** RPL: Response: " + data);
            }

            // Replies without a non-empty "transacid", or whose id has no waiter, are dropped
            // after optional logging.
            String id = JsonUtils.optStringOr(data, "transacid", "");
            if (!TextUtils.isEmpty(id)) {
                PendingReply replyHandler = this.pending.remove(id);
                if (replyHandler != null) {
                    replyHandler.complete(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wakes every waiter with a "WS: Closed." failure. The open/ready flags are left unchanged
     * until disconnect or onError clears them.
     */
    public final void onClose(int code, String reason, boolean remote) {
        failAllPending("WS: Closed.");
        ReplicatorLog.logDebug(" *** RPL: Socket closed");
    }

    /**
     * Only clears the flags; waiting callers are released by onClose or by their own timeout.
     */
    public final void onError(Exception error) {
        ReplicatorLog.logThrowable(error);
        socketOpen = false;
        socketReady = false;
    }

    public final void writeMessage(String message) {
        this.client.send(message);
    }

    /**
     * Builds and starts a new client for serverUrl. A session that the flags still mark as open or
     * ready is failed, closed, and given 200 ms to settle first.
     */
    public final void connect(URI serverUrl) {
        if (isSocketOpen() || isSocketReady()) {
            // se cubre el caso que haya quedado una conexion abierta.
            String reason = "WS: Restarting.";
            failAllPending(reason);
            disconnect();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Anything still registered is dropped without being completed; those callers return only
        // when their timeout expires.
        this.pending.clear();
        this.socketOpen = false;
        // ready is set true while open stays false until onOpen. A second connect before the
        // handshake finishes will therefore tear this attempt down first.
        this.socketReady = true;

        // The user-agent string built from the context and app name is the only header passed to
        // the client.
        final String authHeader = RequestHeaders.buildUserAgentWith(settings.getContext(), settings.getAppName());

        this.client = new WebSocketClient.WebSocketClientBuilder()
                .setUri(serverUrl)
                .setHeader(authHeader)
                .setOnOpen(serverHandshake -> onOpen(serverHandshake))
                .setOnMessage(message -> onMessage(message))
                .setOnClose((code, reason, remote) -> onClose(code, reason, remote))
                .setOnError(error -> onError(error))
                .build();

        this.client.setTimeout(30L);
        this.client.connect();
    }

    /**
     * Closes the client if it is open or connecting, then polls for up to 300 × 100 ms (30 s) for
     * it to report closed. After that it drops the client and clears both flags.
     */
    public void disconnect() {
        try {
            if (client != null) {
                if (client.isOpen() || client.isConnecting()) {
                    client.close();
                }

                int attempts = 0;
                while (attempts < 300 && !client.isClosed()) {
                    Thread.sleep(100);
                    attempts++;
                }
            }
            // Cleared even when the close wait runs out, so needsReconnect then reports true and
            // the next call builds a new client.
            client = null;
            this.socketOpen = false;
            this.socketReady = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
