package app.keys;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * An OBJECT IDENTIFIER from its DER contents or its dotted text.
 */
public final class ObjectIdentifier {
    private final String id;
    private final byte[] contents;

    public ObjectIdentifier(byte[] contents) {
        this.contents = contents.clone();
        this.id = decode(contents);
    }

    public ObjectIdentifier(String id) {
        this.id = id;
        this.contents = encodeArcs(id);
    }

    public String getId() {
        return id;
    }

    /**
     * The whole DER element (tag 06, length, contents).
     */
    public byte[] getEncoded() {
        return DerEncoder.encode(Asn1Tag.ObjectIdentifier, contents);
    }

    public byte[] getContents() {
        return contents.clone();
    }

    public static String decode(byte[] data) {
        final StringBuilder sb = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        boolean first = true;
        for (byte b : data) {
            value = value.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            if ((b & 0x80) != 0)
                continue;
            if (first) {
                // The first octet group holds the first two arcs as 40 * a + b.
                final int v = value.min(BigInteger.valueOf(80)).intValue();
                final int a = v < 40 ? 0 : (v < 80 ? 1 : 2);
                sb.append(a).append('.').append(value.subtract(BigInteger.valueOf(40L * a)));
                first = false;
            } else {
                sb.append('.').append(value);
            }
            value = BigInteger.ZERO;
        }
        return sb.toString();
    }

    public static byte[] encodeArcs(String id) {
        final String[] arcs = id.split("\\.");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        BigInteger[] values = new BigInteger[arcs.length - 1];
        values[0] = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1]));
        for (int i = 2; i < arcs.length; i++)
            values[i - 1] = new BigInteger(arcs[i]);
        for (BigInteger v : values) {
            final int groups = Math.max(1, (v.bitLength() + 6) / 7);
            for (int g = groups - 1; g >= 0; g--) {
                int bits = v.shiftRight(7 * g).intValue() & 0x7F;
                out.write(g > 0 ? (bits | 0x80) : bits);
            }
        }
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && ((ObjectIdentifier) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
