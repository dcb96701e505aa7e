// Stand-in: replication server on 127.0.0.1 (ephemeral ports, raw TCP, HTTP /rsproxy/get_status.aspx, the JSON relay at /relay and over WebSocket) speaking the app's own packet format; refuses every licence logon. Not part of the product.
package app.standin;

import app.replica.AppDescriptor;
import app.result.TransferResult;

import com.sun.net.httpserver.HttpServer;

import data.batch.LittleEndianInputStream;
import data.batch.QueueOperation;
import data.batch.RowBatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the commands of the replicator with TransferResult packets. Logon (1) is always refused
 * with 210; the other commands need a session key that the test opened with openSession, else
 * they get 233. 46 stores the sent batch and answers the last operation id in "loid"; 30 hands out
 * the queued incoming batches (202 when none is left), and so does the confirmation 31 (nxt); 15 opens an upload (lb 0 and an id) that 16 fills block by block; 42 and 2 are acknowledged; 12 answers
 * 219 (no history). The JSON relay (HTTP POST /relay, or a WebSocket message) carries the same
 * packets base64-encoded in "data" and answers with the request's "transacid"; its "rpldfile"
 * requests get parts of brokerFiles.
 */
public final class ReplicationServer implements Closeable {
    public final AppDescriptor codec = new AppDescriptor(null, "standin", StandardCharsets.UTF_8);
    public final List<TransferResult> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<QueueOperation> received = Collections.synchronizedList(new ArrayList<>());
    public final LinkedList<byte[]> outgoing = new LinkedList<>();
    public final List<byte[]> sessions = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, ByteArrayOutputStream> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> uploadNames = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The files the relay hands out in parts ("rpldfile"), by name. */
    public final Map<String, byte[]> brokerFiles = Collections.synchronizedMap(new LinkedHashMap<>());
    public final ServerSocket tcp;
    public final HttpServer http;
    public final WebSocketServer ws;
    /** The JSON requests that came through the relay (HTTP or WebSocket). */
    public final List<JSONObject> relayed = Collections.synchronizedList(new ArrayList<>());

    public ReplicationServer() throws IOException {
        tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!tcp.isClosed()) {
                try (Socket socket = tcp.accept()) {
                    byte[] reply = answer(readPacket(socket.getInputStream()));
                    OutputStream out = socket.getOutputStream();
                    out.write(reply);
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "standin-replica-tcp");
        accept.setDaemon(true);
        accept.start();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/rsproxy/get_status.aspx", exchange -> {
            byte[] reply = answer(exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.createContext("/relay", exchange -> {
            byte[] reply = relay(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        final CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                conn.send(relay(message));
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                started.countDown();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public String getWebSocketUrl() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    /** Unwraps a relayed packet, answers it and wraps the answer with the same transacid. */
    public String relay(String text) {
        try {
            JSONObject request = new JSONObject(text);
            relayed.add(request);
            if ("rpldfile".equals(request.optString("cmd"))) {
                return filePart(request).toString();
            }
            byte[] reply = answer(java.util.Base64.getMimeDecoder().decode(request.getString("data")));
            JSONObject response = new JSONObject();
            response.put("transacid", request.getString("transacid"));
            response.put("result", true);
            response.put("data", java.util.Base64.getEncoder().encodeToString(reply));
            return response.toString();
        } catch (JSONException e) {
            return "{\"result\":false,\"error\":\"" + e.getMessage() + "\"}";
        }
    }

    /** One part of a file in brokerFiles: "size" bytes from "offset", base64 in "data", "eof" on the last. */
    public JSONObject filePart(JSONObject request) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("transacid", request.getString("transacid"));
        byte[] file = brokerFiles.get(request.getString("file"));
        if (file == null) {
            response.put("result", false);
            response.put("error", "File not found.");
            return response;
        }
        int offset = (int) Math.min(request.getLong("offset"), file.length);
        int end = (int) Math.min((long) offset + request.getLong("size"), file.length);
        response.put("result", true);
        response.put("data", java.util.Base64.getEncoder().encodeToString(Arrays.copyOfRange(file, offset, end)));
        response.put("eof", end == file.length);
        return response;
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public String getHttpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A session the server accepts, as if a logon had granted it. */
    public void openSession(byte[] key) {
        sessions.add(key.clone());
    }

    /** The bytes received so far for an uploaded file, or null. */
    public byte[] uploaded(String fileName) {
        synchronized (uploadNames) {
            for (Map.Entry<String, String> entry : uploadNames.entrySet()) {
                if (entry.getValue().equals(fileName)) {
                    return uploads.get(entry.getKey()).toByteArray();
                }
            }
        }
        return null;
    }

    public synchronized void queueIncoming(byte[] batch) {
        outgoing.add(batch);
    }

    public List<Integer> commands() {
        List<Integer> codes = new ArrayList<>();
        synchronized (requests) {
            for (TransferResult request : requests) {
                codes.add(request.getResultCode());
            }
        }
        return codes;
    }

    /** Reads until the bytes decode as one whole packet (the client does not close its side). */
    public byte[] readPacket(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
            try {
                new TransferResult(buffer.toByteArray(), codec);
                break;
            } catch (RuntimeException incomplete) {
                // wait for more
            }
        }
        return buffer.toByteArray();
    }

    public byte[] answer(byte[] packet) {
        TransferResult reply;
        try {
            TransferResult request = new TransferResult(packet, codec);
            requests.add(request);
            reply = handle(request);
        } catch (RuntimeException e) {
            reply = new TransferResult(244);
            reply.addField("msg", "CRC error.");
        }
        return reply.buildPacket(codec);
    }

    public boolean knows(byte[] key) {
        synchronized (sessions) {
            for (byte[] session : sessions) {
                if (Arrays.equals(session, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public TransferResult handle(TransferResult request) {
        int command = request.getResultCode();
        if (command == 1) {
            TransferResult reply = new TransferResult(210);
            reply.addField("msg", "Invalid license.");
            return reply;
        }
        if (!knows(request.getSessionKey())) {
            TransferResult reply = new TransferResult(233);
            reply.addField("msg", "No session.");
            return reply;
        }
        TransferResult reply;
        switch (command) {
            case 46: {
                RowBatch batch = new RowBatch(2, "ROWID", codec);
                batch.readFrom(new LittleEndianInputStream(new ByteArrayInputStream(request.getBytes("data"))));
                String last = "";
                QueueOperation operation;
                while ((operation = batch.readNextOperation()) != null) {
                    received.add(operation);
                    last = operation.getUid();
                }
                reply = new TransferResult(0);
                reply.addField("loid", last);
                return reply;
            }
            case 30:
            case 31: {
                byte[] batch;
                synchronized (this) {
                    batch = outgoing.poll();
                }
                if (batch == null) {
                    return new TransferResult(202);
                }
                reply = new TransferResult(0);
                reply.addBytes("data", batch);
                return reply;
            }
            case 15: {
                String id = String.valueOf(uploads.size() + 1);
                uploadNames.put(id, request.getField("file"));
                uploads.put(id, new ByteArrayOutputStream());
                reply = new TransferResult(0);
                reply.addField("lb", "0");
                reply.addField("id", id);
                return reply;
            }
            case 16: {
                ByteArrayOutputStream upload = uploads.get(request.getField("id"));
                if (upload == null) {
                    reply = new TransferResult(216);
                    reply.addField("msg", "Unknown file.");
                    return reply;
                }
                byte[] block = request.getBytes("data");
                upload.write(block, 0, block.length);
                return new TransferResult(0);
            }
            case 12:
                reply = new TransferResult(219);
                reply.addField("msg", "No history.");
                return reply;
            default:
                return new TransferResult(0);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        try {
            ws.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            tcp.close();
        } catch (IOException e) {
            // closed
        }
    }
}
