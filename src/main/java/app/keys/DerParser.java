package app.keys;

import exceptions.ApduException;

import java.util.Arrays;

/**
 * The first DER element of a buffer with a one-byte identifier: its tag byte, contents and sizes.
 */
public final class DerParser {
    private final int tag;
    private final int headerLength;
    private final int length;
    private final byte[] value;

    public DerParser(byte[] der) {
        if (der == null || der.length < 2)
            throw new ApduException("Empty DER element");
        this.tag = der[0];
        int first = der[1] & 0xFF;
        if (first < 0x80) {
            length = first;
            headerLength = 2;
        } else {
            final int count = first & 0x7F;
            if (count == 0 || count > 3 || der.length < 2 + count)
                throw new ApduException("Invalid DER length");
            int len = 0;
            for (int i = 0; i < count; i++)
                len = (len << 8) | (der[2 + i] & 0xFF);
            length = len;
            headerLength = 2 + count;
        }
        if (der.length < headerLength + length)
            throw new ApduException("DER element exceeds buffer");
        value = Arrays.copyOfRange(der, headerLength, headerLength + length);
    }

    /**
     * The identifier byte, signed (0x80 reads as -128).
     */
    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public byte[] readBytes() {
        return getValue();
    }

    public int getLength() {
        return length;
    }

    /**
     * Identifier, length and contents together.
     */
    public int getTotalLength() {
        return headerLength + length;
    }
}
