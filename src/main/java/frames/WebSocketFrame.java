package frames;

import java.nio.ByteBuffer;

/**
 * A binary message received on a WebSocket connection.
 */
public final class WebSocketFrame {

    private final byte[] data;

    public WebSocketFrame(ByteBuffer buffer) {
        this.data = new byte[buffer.remaining()];
        buffer.get(this.data);
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return data.length;
    }
}
