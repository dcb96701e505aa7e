package websocket;

/**
 * The connection that emitted a binary message.
 */
public final class ValueParser {

    private final WebSocketClient client;

    ValueParser(WebSocketClient client) {
        this.client = client;
    }

    public WebSocketClient getClient() {
        return client;
    }
}
