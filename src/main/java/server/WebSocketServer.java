package server;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import websocket.HandshakeInfo;
import websocket.HttpRequest;
import websocket.WebSocketClient;

/**
 * A WebSocket server on all interfaces. Each route is a request path; a client that asks for
 * another path is refused and reported to the handshake error handler, a request without a
 * WebSocket upgrade to the not-HTTP handler. Accepted connections go to their route's handler.
 */
public final class WebSocketServer {

    public interface RouteHandler {
        void onConnected(WebSocketClient client, HandshakeInfo handshake);
    }

    public interface NotHttpHandler {
        void onRequest(HttpRequest request);
    }

    public interface HandshakeErrorHandler {
        void onError(Exception error, HttpRequest request);
    }

    public interface DataErrorHandler {
        void onError(Exception error);
    }

    private final Map<String, RouteHandler> routes = new ConcurrentHashMap<>();
    private NotHttpHandler notHttpHandler;
    private HandshakeErrorHandler handshakeErrorHandler;
    private DataErrorHandler dataErrorHandler;
    private Server server;

    public void addRoute(String path, RouteHandler handler) {
        routes.put(path, handler);
    }

    public void setNotHttpHandler(NotHttpHandler handler) {
        this.notHttpHandler = handler;
    }

    public void setHandshakeErrorHandler(HandshakeErrorHandler handler) {
        this.handshakeErrorHandler = handler;
    }

    public void setDataErrorHandler(DataErrorHandler handler) {
        this.dataErrorHandler = handler;
    }

    public void listen(int port) {
        start(new Server(port));
    }

    public void listenSecure(int port, SSLContext sslContext, String[] cipherSuites, String[] protocols) {
        final Server secure = new Server(port);
        secure.setWebSocketFactory(new SSLParametersWebSocketServerFactory(sslContext, new SSLParameters(cipherSuites, protocols)));
        start(secure);
    }

    private void start(Server newServer) {
        setActive(false);
        newServer.setReuseAddr(true);
        server = newServer;
        newServer.start();
    }

    /**
     * Only stopping does anything: a server runs from listen until it is deactivated.
     */
    public void setActive(boolean active) {
        if (active || server == null)
            return;
        try {
            server.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
    }

    public int getPort() {
        return server == null ? -1 : server.getPort();
    }

    private final class Server extends org.java_websocket.server.WebSocketServer {

        Server(int port) {
            super(new InetSocketAddress(port));
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            final HttpRequest httpRequest = new HttpRequest(request);
            if (!"websocket".equalsIgnoreCase(request.getFieldValue("Upgrade"))) {
                if (notHttpHandler != null)
                    notHttpHandler.onRequest(httpRequest);
                throw new InvalidDataException(CloseFrame.PROTOCOL_ERROR, "Not a WebSocket request");
            }
            if (!routes.containsKey(httpRequest.getPath())) {
                final InvalidDataException error = new InvalidDataException(CloseFrame.POLICY_VALIDATION, "No route for " + httpRequest.getPath());
                if (handshakeErrorHandler != null)
                    handshakeErrorHandler.onError(error, httpRequest);
                throw error;
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            final HandshakeInfo info = new HandshakeInfo(handshake);
            final RouteHandler handler = routes.get(info.getPath());
            final WebSocketClient client = new WebSocketClient(conn);
            conn.setAttachment(client);
            if (handler != null)
                handler.onConnected(client, info);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            final WebSocketClient client = conn.getAttachment();
            if (client != null)
                client.dispatchClose(code, reason, remote);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            final WebSocketClient client = conn.getAttachment();
            if (client != null)
                client.dispatchString(message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            final WebSocketClient client = conn.getAttachment();
            if (client != null)
                client.dispatchData(message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (dataErrorHandler != null)
                dataErrorHandler.onError(ex);
        }

        @Override
        public void onStart() {
        }
    }
}
