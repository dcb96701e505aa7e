package app.keys;

import java.io.IOException;
import java.io.InputStream;

import dnie.util.ByteUtils;

/**
 * One BER-TLV read from a stream. At the end of the stream the tag number is 0 and the value
 * null.
 */
public final class BerTlv {

    /**
     * The identifier of the object; getNumber is its first octet as a signed byte (0x87 is -121).
     */
    public static final class Tag {
        private final int number;

        public Tag(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    private final Tag tag;
    private final byte[] value;

    public BerTlv(InputStream in) {
        try {
            final int first = in.read();
            if (first < 0) {
                tag = new Tag(0);
                value = null;
                return;
            }
            tag = new Tag((byte) first);
            if ((first & 0x1F) == 0x1F) {
                int b;
                do {
                    b = in.read();
                } while (b >= 0 && (b & 0x80) != 0);
            }
            int length = in.read();
            if (length < 0)
                throw new IOException("EOF found when length expected");
            if (length > 0x7F) {
                final int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    final int next = in.read();
                    if (next < 0)
                        throw new IOException("EOF found when length expected");
                    length = (length << 8) | next;
                }
            }
            value = new byte[length];
            if (ByteUtils.readFully(in, value) != length)
                throw new IOException("EOF found inside TLV value");
        } catch (IOException e) {
            throw ByteUtils.wrapException(e);
        }
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
