package app.keys;

import java.io.ByteArrayOutputStream;

/**
 * DER encoding of identifier, length and contents.
 */
public abstract class DerEncoder {

    public static byte[] encode(Asn1Tag tag, byte[] content) {
        return encode(new byte[]{(byte) tag.getMask()}, content);
    }

    public static byte[] encode(byte[] identifier, byte[] content) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(identifier, 0, identifier.length);
        final byte[] length = encodeLength(content.length);
        out.write(length, 0, length.length);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    /**
     * Short form below 128, else 0x81/0x82/0x83 followed by the length bytes.
     */
    public static byte[] encodeLength(int length) {
        if (length < 0x80)
            return new byte[]{(byte) length};
        if (length <= 0xFF)
            return new byte[]{(byte) 0x81, (byte) length};
        if (length <= 0xFFFF)
            return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
        return new byte[]{(byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }

    /**
     * Identifier octets of a tag number in the given class and form (high tag numbers in base
     * 128).
     */
    public static byte[] identifier(int classAndForm, int tagNumber) {
        if (tagNumber < 0x1F)
            return new byte[]{(byte) (classAndForm | tagNumber)};
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(classAndForm | 0x1F);
        int shift = 28;
        while (shift > 0 && (tagNumber >>> shift) == 0)
            shift -= 7;
        for (; shift > 0; shift -= 7)
            out.write(0x80 | ((tagNumber >>> shift) & 0x7F));
        out.write(tagNumber & 0x7F);
        return out.toByteArray();
    }
}
