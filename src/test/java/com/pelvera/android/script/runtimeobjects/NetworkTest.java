package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import app.standin.LoopbackServers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

/** $http, Socket and DebugTools (database upload) against stand-in servers on 127.0.0.1; WebSocket client against the WebSocket server of the program. */
public class NetworkTest extends RuntimeObjectTestBase {

    @Test
    public void httpGetsAndPostsToAServer() throws Exception {
        try (LoopbackServers.HttpEcho server = new LoopbackServers.HttpEcho()) {
            HttpRuntimeObject http = (HttpRuntimeObject) app.findObject("$http");
            NativeObject got = (NativeObject) http.get(server.url("/items"), "id=7").get(new Object[] { 10_000 });
            assertEquals("GET", got.get("method"));
            assertEquals("/items?id=7", got.get("path"));

            NativeObject posted = (NativeObject) http.post(server.url("/items"), "nombre=uno").get(new Object[] { 10_000 });
            assertEquals("POST", posted.get("method"));
            assertEquals("nombre=uno", posted.get("body"));
        }
    }

    @Test
    public void socketSendsAndReceivesOverTcp() throws Exception {
        try (LoopbackServers.TcpEcho server = new LoopbackServers.TcpEcho()) {
            XOneSocket socket = create("Socket");
            socket.setProtocol("tcp").setAddress("127.0.0.1").setPort(server.getPort()).connect();
            byte[] hello = "hola".getBytes(StandardCharsets.US_ASCII);
            NativeArrayBuffer buffer = new NativeArrayBuffer(hello.length);
            System.arraycopy(hello, 0, buffer.getBuffer(), 0, hello.length);
            socket.send(buffer);
            NativeInt8Array back = socket.receive(4);
            byte[] received = new byte[4];
            for (int i = 0; i < 4; i++) {
                received[i] = ((Number) back.get(i)).byteValue();
            }
            assertArrayEquals(hello, received);
            socket.disconnect();
        }
    }

    @Test
    public void socketReceivesOnlyTheBytesThatArrivedOverTcp() throws Exception {
        try (LoopbackServers.TcpEcho server = new LoopbackServers.TcpEcho()) {
            XOneSocket socket = create("Socket");
            socket.setProtocol("tcp").setAddress("127.0.0.1").setPort(server.getPort()).connect();
            NativeArrayBuffer buffer = new NativeArrayBuffer(2);
            buffer.getBuffer()[0] = 7;
            buffer.getBuffer()[1] = 9;
            socket.send(buffer);
            NativeInt8Array back = socket.receive(16);
            assertEquals(2, back.size());
            assertEquals(9, ((Number) back.get(1)).intValue());
            socket.disconnect();
        }
    }

    @Test
    public void debugToolsSendsTheAppDatabaseToTheDebugServer() throws Exception {
        File db = new File(app.getLanguage(), "bd/gestion.db");
        db.getParentFile().mkdirs();
        SQLiteDatabase.openOrCreateDatabase(db, null).close();
        try (LoopbackServers.HttpEcho server = new LoopbackServers.HttpEcho("{}")) {
            XOneDebugTools debug = create("DebugTools");
            assertEquals(0, debug.sendDatabase(server.url("/upload")));
            assertTrue(server.lastBody.contains("bd_demo_"));
        }
    }

    @Test
    public void webSocketClientTalksToTheWebSocketServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        BlockingQueue<Object> serverMessages = new LinkedBlockingQueue<>();
        BlockingQueue<Object> clientOpened = new LinkedBlockingQueue<>();
        XOneWebSocket webSocket = create("WebSocket");
        XOneWebSocket server = (XOneWebSocket) webSocket.call(cx, scope, null, new Object[] {
                obj("port", port, "path", "/chat", "listenInsecure", true, "onMessage", collect(serverMessages)) });
        XOneWebSocket client = (XOneWebSocket) webSocket.call(cx, scope, null, new Object[] {
                obj("url", "ws://127.0.0.1:" + port + "/chat", "onOpen", collect(clientOpened)) });
        try {
            assertTrue(clientOpened.poll(10, TimeUnit.SECONDS) != null);
            client.send("hola");
            assertEquals("hola", serverMessages.poll(10, TimeUnit.SECONDS));
        } finally {
            client.close();
            server.close();
        }
    }
}
