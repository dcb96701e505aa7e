package websocket;

import frames.WebSocketFrame;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

/**
 * One WebSocket connection, opened by connect() or accepted by a WebSocketServer. Text and binary
 * messages and the close go to the handlers set on it; messages that arrive before a handler is
 * set are dropped.
 */
public final class WebSocketClient {

    public interface StringHandler {
        void onString(String text);
    }

    public interface DataHandler {
        void onData(ValueParser emitter, WebSocketFrame frame);
    }

    public interface CloseHandler {
        void onClose(Exception error);
    }

    public interface ConnectCallback {
        void onCompleted(Exception error, WebSocketClient client);
    }

    private final WebSocket socket;
    private volatile StringHandler stringHandler;
    private volatile DataHandler dataHandler;
    private volatile CloseHandler closeHandler;

    public WebSocketClient(WebSocket socket) {
        this.socket = socket;
    }

    public void setStringHandler(StringHandler handler) {
        this.stringHandler = handler;
    }

    public void setDataHandler(DataHandler handler) {
        this.dataHandler = handler;
    }

    public void setCloseHandler(CloseHandler handler) {
        this.closeHandler = handler;
    }

    public void sendText(String text) {
        socket.send(text);
    }

    public void sendData(byte[] data) {
        socket.send(data);
    }

    public boolean isOpen() {
        return socket.isOpen();
    }

    /**
     * Starts the closing handshake (normal closure).
     */
    public void end() {
        socket.close(1000);
    }

    /**
     * Drops the connection at once, if end() has not closed it already.
     */
    public void close() {
        if (!socket.isClosed())
            socket.closeConnection(1000, "");
    }

    public void dispatchString(String text) {
        final StringHandler handler = stringHandler;
        if (handler != null)
            handler.onString(text);
    }

    public void dispatchData(ByteBuffer data) {
        final DataHandler handler = dataHandler;
        if (handler != null)
            handler.onData(new ValueParser(this), new WebSocketFrame(data));
    }

    /**
     * A clean close (1000, or closed from this side) reports no error.
     */
    public void dispatchClose(int code, String reason, boolean remote) {
        final CloseHandler handler = closeHandler;
        if (handler != null)
            handler.onClose(code == 1000 || !remote ? null : new IOException("Connection closed (" + code + ") " + reason));
    }

    /**
     * Opens a client connection to a ws:// or wss:// URL, asking for the sub-protocol when one is
     * given. The callback gets the connection once the handshake is done, or the error that kept it
     * from opening. sslContext, if any, makes the wss:// sockets.
     */
    public static void connect(String url, String protocol, SSLContext sslContext, ConnectCallback callback) {
        final List<IProtocol> protocols = TextUtils.isEmpty(protocol)
                ? Collections.singletonList(new Protocol(""))
                : Collections.singletonList(new Protocol(protocol));
        final Draft_6455 draft = new Draft_6455(Collections.<IExtension>emptyList(), protocols);
        final WebSocketClient[] opened = new WebSocketClient[1];
        final AtomicBoolean failed = new AtomicBoolean(false);

        final org.java_websocket.client.WebSocketClient client = new org.java_websocket.client.WebSocketClient(URI.create(url), draft) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                opened[0] = new WebSocketClient(this);
                callback.onCompleted(null, opened[0]);
            }

            @Override
            public void onMessage(String message) {
                if (opened[0] != null)
                    opened[0].dispatchString(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                if (opened[0] != null)
                    opened[0].dispatchData(bytes);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (opened[0] != null)
                    opened[0].dispatchClose(code, reason, remote);
                else if (failed.compareAndSet(false, true))
                    callback.onCompleted(new IOException("Connection refused (" + code + ") " + reason), null);
            }

            @Override
            public void onError(Exception ex) {
                if (opened[0] == null && failed.compareAndSet(false, true))
                    callback.onCompleted(ex, null);
            }
        };
        if (sslContext != null && url.startsWith("wss"))
            client.setSocketFactory(sslContext.getSocketFactory());
        client.connect();
    }
}
