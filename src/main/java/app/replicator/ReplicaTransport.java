/*
 * Sends replication commands and downloads files from a remote broker over HTTP POST with JSON
 * bodies. send tries each configured host in turn: sendAndWait registers a PendingReply under the
 * request id, posts through sendJson, and waits until onResponse completes that reply by its
 * "transacid" or the timeout passes. downloadFile fetches a file in parts, appending each part to
 * a cache-directory temp file whose size gives the next offset, then moves it to the target.
 * setSettings must be called before any other instance method, since nearly all of them read
 * settings.
 */
package app.replicator;

import app.replica.AppDescriptor;
import app.replica.ReplicatorLog;

import app.error.Throwables;

import http.HttpClient;
import http.HttpMethod;
import http.HttpRequest;

import http.HttpErrorResponse;
import http.HttpResponse;
import http.ResponseHandler;

import app.request.CommandRequest;
import app.request.FileRequest;

import app.result.TransferResult;

import app.transfer.FourStringParcel;

import app.transport.JsonResults;
import app.transport.Transport;

import app.util.Base64Codec;
import app.util.JsonUtils;
import app.util.RequestHeaders;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplicaTransport implements Transport {

    /**
     * Shared instance, created on the first getInstance call and returned unchanged after that.
     */
    public static ReplicaTransport instance;

    /**
     * Supplies hosts, context, timeout in seconds, download URI and packet size, and the optional
     * remote routing config; it is read on almost every call.
     */
    public AppDescriptor settings;
    /**
     * Maps a request id to the PendingReply its sender waits on. sendAndWait adds entries;
     * onResponse, failPending and resetHost remove them.
     */
    public final Map pendingReplies;
    public final HttpClient httpClient;
    /**
     * Target of every command post from sendJson; resetHost sets it before each host attempt in
     * send.
     */
    public Uri hostUri;

    public ReplicaTransport() {
        pendingReplies = new ConcurrentHashMap<String, PendingReply>();
        httpClient = HttpClient.create();
    }

    public static ReplicaTransport getInstance() {
        if (instance == null) {
            instance = new ReplicaTransport();
        }

        return instance;
    }

    /**
     * Returns false only when "result" is true. Anything else counts as an error, including a
     * missing "result". The message is read from "error", or from "err" when that is empty. For
     * example {"result":false,"err":"busy"} logs "busy" and returns true.
     */
    public static boolean hasError(JSONObject response) {
        if (JsonUtils.optBoolean(response, "result", false)) {
            return false;
        }

        String error = JsonUtils.optStringOr(response, "error", null);
        if (TextUtils.isEmpty(error)) {
            error = JsonUtils.optStringOr(response, "err", null);
        }

        if (!TextUtils.isEmpty(error)) {
            ReplicatorLog.logError(" *** RPLFILE ERROR: Remote broker responded: " + error);
        } else {
            ReplicatorLog.logError(" *** RPLFILE ERROR: Unknown error returned by remote broker");
        }

        return true;
    }

    @Override
    public synchronized boolean downloadFile(final File target) {
        FileOutputStream writer = null;
        try {
            Uri downloadUrl = settings.getDownloadUri();
            if (downloadUrl == null) {
                ReplicatorLog.logError(" *** RPLFILE ERROR: No file download url set");
                return false;
            }

            File tempDirectory = new File(settings.getContext().getCacheDir(), "temp_broker_files");
            if (!tempDirectory.exists()) {
                if (!tempDirectory.mkdirs()) {
                    throw new IOException("Cannot create temp broker files directory");
                }
            }

            long packetSize = settings.getDownloadPacketSize();
            // The temp file is named after the target, so targets with the same name in different
            // folders share it.
            File tempFile = new File(tempDirectory, target.getName());
            // Opened in append mode: the current temp file size is the offset of the next part
            writer = new FileOutputStream(tempFile, true);

            while (true) {
                // FileOutputStream is unbuffered, so the file length already includes every part
                // written earlier in this loop. For example, with 2500 bytes left from an earlier
                // attempt and a packet size of 1000, the first request asks for offset 2500 and
                // the next for 3500.
                long offset = getFileSize(tempFile);
                JSONObject response = downloadPart(downloadUrl, tempFile, offset, packetSize);
                if (hasError(response)) {
                    ReplicatorLog.logError(" *** RPLFILE: Error downloading file part at offset " + offset);
                    return false;
                }

                // A part without "data" writes nothing; the loop still goes on until the broker
                // sets "eof".
                byte[] bytes = JsonUtils.optBytes(response, "data");
                if (bytes != null) {
                    writer.write(bytes);
                }

                if (JsonUtils.optBoolean(response, "eof", false)) {
                    ReplicatorLog.logInfo(" *** RPLFILE: End of file reached");
                    break;
                }
            }

            // The stream is closed before the rename, and the field is cleared so the finally
            // block does not close it a second time.
            Utils.closeQuietly(writer);
            writer = null;
            // renameTo can fail, for example across filesystems. The fallback then copies the file
            // and deletes the temp file; a failed delete is only logged, and the download still
            // counts as done.
            if (tempFile.renameTo(target)) {
                ReplicatorLog.logInfo(" *** RPLFILE: Temporary file renaming OK");
            } else {
                ReplicatorLog.logInfo(" *** RPLFILE: Copying temporary file to target destination folder");
                Utils.copyFile(tempFile, target);
                if (!tempFile.delete()) {
                    ReplicatorLog.logError("File " + tempFile.getName() + " was copied successfully but source temporary broker file could not be deleted");
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ReplicatorLog.logError(" *** RPLFILE ERROR: An exception has been thrown: " + Utils.describeException(e));
            return false;
        } finally {
            if (writer != null) {
                Utils.closeQuietly(writer);
            }
        }
    }

    @Override
    public TransferResult send(byte[] data) {
        try {
            ReplicatorLog.logDebug(" *** RPL: Initiating data transfer (REST JSON).");

            List<String> remoteUrls = settings.getHosts();

            if (remoteUrls.isEmpty()) {
                ReplicatorLog.logError(" *** RPL: Error in transferData(), no replica URLs were configured. Returning null.");
                return null;
            }

            for (String remoteUrl : remoteUrls) {
                if (TextUtils.isEmpty(remoteUrl)) {
                    ReplicatorLog.logError(" *** RPL: Error in transferData(), empty URL received. Retrying with next URL, if there is any.");
                    continue;
                }

                ReplicatorLog.logDebug(" *** RPL: Transferring data to host " + remoteUrl);

                JSONObject result;
                try {
                    // Clears pending replies from any earlier host and points sendJson at this
                    // one.
                    resetHost(Uri.parse(remoteUrl));

                    result = sendAndWait(new CommandRequest(settings, "rplcommand", data));
                    if (result == null) {
                        ReplicatorLog.logError(" *** RPL: RestJsonTransport.sendRplCommand(): result == null");
                        return new TransferResult(251, "WS:RplCommand: Result null.");
                    }

                    ReplicatorLog.logInfo(" *** RPL: RestJsonTransport.sendRplCommand(): Data sent, reading result");
                } catch (Exception e) {
                    ReplicatorLog.logError(" *** RPL: Error in transferData(), an exception was thrown. Retrying with next URL, if there is any.");
                    e.printStackTrace();
                    continue;
                }

                try {
                    // Only {"result":true} together with "data" counts as success; the data is
                    // Base64-decoded into the result.
                    if ((result.has("result")) &&
                            (result.getBoolean("result")) &&
                            (result.has("data"))) {
                        return new TransferResult(Base64Codec.decode(result.getString("data")), settings);
                    }

                    ReplicatorLog.logError(" *** RPL: RestJsonTransport.sendRplCommand(): Adding error to cmd");

                    // An explicit false maps to code 251 with the remote's "error" text. A missing
                    // "result", or true without data, maps to 220 and carries the whole reply as
                    // text.
                    if (result.has("result") && !result.getBoolean("result")) {
                        if (result.has("error")) {
                            return new TransferResult(251, "WS:RplCommand. " + result.getString("error"));
                        } else {
                            return new TransferResult(251, "WS:RplCommand. " + "No Message");
                        }
                    } else {
                        return new TransferResult(220, "WS:RplCommand. " + result.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ReplicatorLog.logError(" *** RPL: RestJsonTransport.sendRplCommand(): " + Utils.describeException(e));
                    return new TransferResult(220, "WS:RplCommand: " + (e.getMessage() != null ? e.getMessage() : "Null pointer."));
                }
            }

            ReplicatorLog.logError(" *** RPL: Error in transferData(), cannot send data through any of the configured hosts. Returning null.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after every send, whatever its outcome. The method body is currently empty.
            cleanup();
        }

        return null;
    }

    @Override
    public void setSettings(AppDescriptor settings) {
        this.settings = settings;
    }

    public void cleanup() {
    }

    /**
     * postFilePart's returned HttpResponse is used as a Future of the reply JSON and waited on for
     * at most the settings timeout in seconds. A failure or timeout comes back as an error object
     * rather than an exception, so downloadFile's hasError check covers it. Interruption is
     * rethrown through Throwables.propagate.
     */
    public final JSONObject downloadPart(Uri downloadUrl, File target, long offset, long packetSize) {
        String fileName = target.getName();

        ReplicatorLog.logInfo(" *** RPLFILE: Rest JSON transport is downloading next file part. File: " + fileName + " Offset: " + offset + " Blocksize: " + packetSize);

        Future processor = postFilePart(downloadUrl, target, offset, packetSize);

        try {
            return (JSONObject) processor.get(settings.getTimeout(), TimeUnit.SECONDS);
        } catch (final ExecutionException | TimeoutException e) {
            ReplicatorLog.logError(" *** RPLFILE ERROR: File part download failed. File: " + fileName + " Offset: " + offset + " Blocksize: " + packetSize);
            e.printStackTrace();

            if (e instanceof ExecutionException) {
                return JsonResults.exception(Throwables.getCauseOrSelf((ExecutionException) e));
            } else {
                return JsonResults.error("WS:Processor. Timeout downloading file");
            }
        } catch (final InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Means only that the post was handed to the client, not that the remote answered.
     */
    public final JSONObject successResult() {
        JSONObject response = new JSONObject();
        JsonUtils.putBoolean(response, "result", true);
        return response;
    }

    /**
     * A transport exception fails every pending reply, not just the one this response belongs to.
     * A 401 gets a short log line instead of a stack trace. A reply without "transacid", or with
     * an id that is no longer pending, is ignored.
     */
    public final void onResponse(Exception exception, HttpErrorResponse errorResponse, JSONObject response) {
        if (settings.isLogRequests()) {
            ReplicatorLog.logInfo(" *** RPL: Response: " + response);
        }

        if (exception != null) {
            if (errorResponse != null && errorResponse.getStatusCode() == 401) {
                Utils.logLine("SyncReplicator", "Unauthorized access");
            } else {
                exception.printStackTrace();
            }

            failPending(exception);
            return;
        }

        try {
            String txId = JsonUtils.optStringOr(response, "transacid", "");
            if (TextUtils.isEmpty(txId)) {
                return;
            }

            PendingReply replies = (PendingReply) pendingReplies.remove(txId);
            if (replies != null) {
                replies.complete(response);
            }
        } catch (Exception e) {
            failPending(e);
            e.printStackTrace();
        }
    }

    /**
     * Every waiter receives the same shared {"result":false,"error":description} object. When
     * remove returns null, another thread has already taken that entry, so it is never completed
     * twice.
     */
    public void failPending(final Exception exception) {
        if (!pendingReplies.isEmpty()) {
            JSONObject errorResponse = new JSONObject();
            JsonUtils.putBoolean(errorResponse, "result", false);
            JsonUtils.putStringIfNotEmpty(errorResponse, "error", Utils.describeException(exception));

            // Iterating the ConcurrentHashMap while removing from it does not throw. Entries added
            // meanwhile may or may not be visited.
            for (Object key : pendingReplies.keySet()) {
                PendingReply replies;
                try {
                    if ((replies = (PendingReply) pendingReplies.remove(key)) != null) {
                        replies.complete(errorResponse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Exceptions are passed on to the caller, which turns them into an error reply. sendJson
     * ignores the returned value.
     */
    public final HttpResponse postSafe(Uri uri, JSONObject request, ResponseHandler responseHandler) {
        HttpResponse response = null;

        try {
            response = post(uri, request, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return response;
    }

    public final JSONObject sendRequest(CommandRequest request) {
        if (request == null) {
            return JsonResults.error("Data to send is null.");
        }
        return sendJson(request.toJson());
    }

    /**
     * Adds routing fields to the caller's own JSONObject when a remote config exists. "url" is the
     * first string when that is non-empty, which also sets "mapped" to true; otherwise it is the
     * fourth string. "tkey" is always the third string.
     */
    public final JSONObject sendJson(JSONObject request) {
        if (request == null) {
            return JsonResults.error("Data to send is null.");
        }

        if (settings.isLogRequests()) {
            ReplicatorLog.logInfo(" *** RPL: Request: " + request);
        }

        try {
            final FourStringParcel remoteConfig = settings.getRemoteConfig();
            if (remoteConfig != null) {
                final String mapped = remoteConfig.getFirst();
                final boolean isMapped = !TextUtils.isEmpty(mapped);

                request.put("mapped", isMapped);
                request.put("url", isMapped ? mapped : remoteConfig.getFourth());
                request.put("protocol", "replica");
                request.put("tkey", remoteConfig.getThird());
            }

            // The reply arrives asynchronously through the callback and is matched by transaction id
            postSafe(hostUri, request, new ResponseCallback(this));
            // This instance is passed to the ResponseCallback; onResponse is what matches the
            // later reply to its waiter.
            return successResult();
        } catch (Exception e) {
            e.printStackTrace();
            return JsonResults.exception(e);
        }
    }

    /**
     * The timeout is kept in seconds and converted to milliseconds for the client, so 30 becomes
     * 30000.
     */
    public final HttpResponse post(Uri uri, JSONObject json, ResponseHandler responseHandler) {
        Context context = settings.getContext();
        String appName = settings.getAppName();
        int timeout = settings.getTimeout();
        String defaultUserAgent = RequestHeaders.buildUserAgentWith(context, appName);

        return httpClient.send(new HttpRequest.Builder()
                .method(HttpMethod.Post)
                .url(uri)
                .body(json)
                .timeout(timeout * 1000)
                .header("User-Agent", defaultUserAgent)
                .build(), responseHandler);
    }

    /**
     * Mirrors sendJson's routing, but takes the mapped URL from the second string and uses
     * protocol "rpldfile". Empty url or tkey values are left out rather than written. No handler
     * is passed, because downloadPart reads the reply from the returned future.
     */
    public final HttpResponse postFilePart(Uri uri, File file, long offset, long packetSize) {
        JSONObject request = new FileRequest(settings, file, offset, packetSize).toJson();

        final FourStringParcel remoteHost = settings.getRemoteConfig();
        if (remoteHost != null) {
            final String mapped = remoteHost.getSecond();
            final boolean isMapped = !TextUtils.isEmpty(mapped);

            JsonUtils.putBoolean(request, "mapped", isMapped);
            JsonUtils.putStringIfNotEmpty(request, "url", isMapped ? mapped : remoteHost.getFourth());
            JsonUtils.putStringIfNotEmpty(request, "protocol", "rpldfile");
            JsonUtils.putStringIfNotEmpty(request, "tkey", remoteHost.getThird());
        }

        return post(uri, request, null);
    }

    public static long getFileSize(File file) {
        // A null, missing or non-regular file counts as empty, so the download starts at offset 0.
        return (file != null && file.exists() && file.isFile()) ? file.length() : 0L;
    }

    /**
     * The waiter is registered before the post so that a reply arriving quickly still finds it.
     * onResponse looks it up by "transacid", so a reply completes it only when that value equals
     * this request id. An immediate false from sendRequest is returned without waiting. A timeout
     * or failure while waiting is returned as an error object.
     */
    public final JSONObject sendAndWait(CommandRequest request) throws JSONException {
        PendingReply replies = new PendingReply();
        pendingReplies.put(request.getId(), replies);
        JSONObject response = sendRequest(request);
        if (response.has("result") && !response.getBoolean("result")) {
            return response;
        }

        long timeout = settings.getTimeout();
        try {
            return replies.get(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            return JsonResults.exception(e);
        }
    }

    public final void resetHost(Uri uri) {
        // Entries dropped here are never completed, so anyone still waiting on one simply runs out
        // its own timeout.
        pendingReplies.clear();
        hostUri = uri;
    }
}
