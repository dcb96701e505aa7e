package asn1;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the first DER element of a byte array: an OCTET STRING gives its content bytes, a SEQUENCE
 * or SET gives the list of its decoded elements, an OBJECT IDENTIFIER gives an AsnObjectId and
 * anything else an AsnValue. Null input gives null.
 */
public final class AsnDecoder {
    public final byte[] data;
    public int position;

    public AsnDecoder(byte[] data, int position) {
        this.data = data;
        this.position = position;
    }

    public static Object decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return new AsnDecoder(data, 0).readElement();
    }

    public Object readElement() {
        int tag = data[position++] & 0xff;
        int length = readLength();
        int end = position + length;
        if (end > data.length) {
            throw new IllegalArgumentException("ASN.1 element longer than its data");
        }
        Object result;
        switch (tag) {
            case 0x04:
                result = copy(position, end);
                break;
            case 0x06:
                result = new AsnObjectId(readObjectId(position, end));
                break;
            case 0x30:
            case 0x31:
                List elements = new ArrayList();
                while (position < end) {
                    elements.add(readElement());
                }
                result = elements;
                break;
            default:
                result = new AsnValue(tag, copy(position, end));
                break;
        }
        position = end;
        return result;
    }

    /**
     * Short form (one byte below 0x80) or long form (0x8n followed by n length bytes).
     */
    public int readLength() {
        int first = data[position++] & 0xff;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7f;
        if (count == 0 || count > 4) {
            throw new IllegalArgumentException("Unsupported ASN.1 length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | (data[position++] & 0xff);
        }
        return length;
    }

    public byte[] copy(int start, int end) {
        byte[] bytes = new byte[end - start];
        System.arraycopy(data, start, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * The first byte holds the first two arcs (40 * first + second); each later arc is written in
     * base 128, with the high bit set on every byte but the last.
     */
    public String readObjectId(int start, int end) {
        StringBuilder builder = new StringBuilder();
        long arc = 0;
        boolean first = true;
        for (int i = start; i < end; i++) {
            int b = data[i] & 0xff;
            arc = (arc << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) {
                if (first) {
                    int top = arc < 80 ? (int) (arc / 40) : 2;
                    builder.append(top).append('.').append(arc - top * 40);
                    first = false;
                } else {
                    builder.append('.').append(arc);
                }
                arc = 0;
            }
        }
        return builder.toString();
    }
}
