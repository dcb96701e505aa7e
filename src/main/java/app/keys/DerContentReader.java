package app.keys;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most length bytes of the underlying stream: the contents of one element, so nested
 * reads cannot run past it.
 */
public final class DerContentReader extends InputStream {
    private final InputStream in;
    private int remaining;

    public DerContentReader(InputStream in, int length) {
        this.in = in;
        this.remaining = length;
    }

    /**
     * Bytes left in the element.
     */
    public int getLength() {
        return remaining;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0)
            return -1;
        final int b = in.read();
        if (b < 0)
            throw new IOException("EOF found inside element contents");
        remaining--;
        return b;
    }

    /**
     * The rest of the contents.
     */
    public byte[] readBytes() throws IOException {
        final byte[] data = new byte[remaining];
        int offset = 0;
        while (offset < data.length) {
            final int count = in.read(data, offset, data.length - offset);
            if (count < 0)
                throw new IOException("EOF found inside element contents");
            offset += count;
        }
        remaining = 0;
        return data;
    }
}
