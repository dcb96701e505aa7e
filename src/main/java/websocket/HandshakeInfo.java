package websocket;

import org.java_websocket.handshake.ClientHandshake;

/**
 * The accepted handshake of a WebSocket server connection: its request and the sub-protocol the
 * client asked for.
 */
public final class HandshakeInfo extends HttpRequest {

    public HandshakeInfo(ClientHandshake handshake) {
        super(handshake);
    }

    /**
     * Empty when the client asked for none.
     */
    public String getProtocol() {
        return getHeader("Sec-WebSocket-Protocol");
    }
}
