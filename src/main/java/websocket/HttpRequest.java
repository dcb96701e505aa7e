package websocket;

import org.java_websocket.handshake.ClientHandshake;

/**
 * The HTTP request a client opened a WebSocket server connection with.
 */
public class HttpRequest {

    private final ClientHandshake handshake;

    public HttpRequest(ClientHandshake handshake) {
        this.handshake = handshake;
    }

    /**
     * The request path without its query.
     */
    public String getPath() {
        final String resource = handshake.getResourceDescriptor();
        final int query = resource.indexOf('?');
        return query >= 0 ? resource.substring(0, query) : resource;
    }

    public String getResourceDescriptor() {
        return handshake.getResourceDescriptor();
    }

    /**
     * Empty when the request has no such header.
     */
    public String getHeader(String name) {
        return handshake.getFieldValue(name);
    }

    public boolean hasHeader(String name) {
        return handshake.hasFieldValue(name);
    }
}
