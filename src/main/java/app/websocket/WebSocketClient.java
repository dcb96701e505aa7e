package app.websocket;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * WebSocket client (Java-WebSocket) whose events go to the listeners given to its builder. The
 * header given to the builder is sent as User-Agent in the opening handshake.
 */
public final class WebSocketClient {

    public interface CloseListener {
        void onClose(int code, String reason, boolean remote);
    }

    public final org.java_websocket.client.WebSocketClient socket;

    public WebSocketClient(WebSocketClientBuilder builder) {
        Map<String, String> headers = new HashMap<>();
        if (builder.header != null) {
            headers.put("User-Agent", builder.header);
        }
        socket = new org.java_websocket.client.WebSocketClient(builder.uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (builder.onOpen != null) {
                    builder.onOpen.accept(handshake);
                }
            }

            @Override
            public void onMessage(String message) {
                if (builder.onMessage != null) {
                    builder.onMessage.accept(message);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (builder.onClose != null) {
                    builder.onClose.onClose(code, reason, remote);
                }
            }

            @Override
            public void onError(Exception error) {
                if (builder.onError != null) {
                    builder.onError.accept(error);
                }
            }
        };
    }

    /**
     * Seconds without an answer to a ping after which the connection counts as lost.
     */
    public void setTimeout(long seconds) {
        socket.setConnectionLostTimeout((int) seconds);
    }

    public void connect() {
        socket.connect();
    }

    public void send(String message) {
        socket.send(message);
    }

    public void close() {
        socket.close();
    }

    public boolean isOpen() {
        return socket.isOpen();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public boolean isClosing() {
        return socket.isClosing();
    }

    public boolean isConnecting() {
        return socket.getReadyState() == ReadyState.NOT_YET_CONNECTED;
    }

    public static final class WebSocketClientBuilder {
        public URI uri;
        public String header;
        public Consumer<ServerHandshake> onOpen;
        public Consumer<String> onMessage;
        public CloseListener onClose;
        public Consumer<Exception> onError;

        public WebSocketClientBuilder setUri(URI uri) {
            this.uri = uri;
            return this;
        }

        public WebSocketClientBuilder setHeader(String header) {
            this.header = header;
            return this;
        }

        public WebSocketClientBuilder setOnOpen(Consumer<ServerHandshake> onOpen) {
            this.onOpen = onOpen;
            return this;
        }

        public WebSocketClientBuilder setOnMessage(Consumer<String> onMessage) {
            this.onMessage = onMessage;
            return this;
        }

        public WebSocketClientBuilder setOnClose(CloseListener onClose) {
            this.onClose = onClose;
            return this;
        }

        public WebSocketClientBuilder setOnError(Consumer<Exception> onError) {
            this.onError = onError;
            return this;
        }

        public WebSocketClient build() {
            return new WebSocketClient(this);
        }
    }
}
