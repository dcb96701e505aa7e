package app.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.error.Throwables;

/**
 * Base64 blocks and whole buffers, as Base64InputStream and Base64OutputStream use them. Option
 * bits: 1 encode, 8 break lines at 76 characters, 16 URL-safe alphabet, 32 ordered alphabet.
 * Decoding tables give the 6-bit value of each character, -5 for white space, -1 for '=' and -9
 * for anything else.
 */
public final class Base64Codec {

    public static final int ENCODE = 1;
    public static final int DO_BREAK_LINES = 8;
    public static final int URL_SAFE = 16;
    public static final int ORDERED = 32;

    public static final byte EQUALS_SIGN = (byte) '=';
    public static final byte WHITE_SPACE_ENC = -5;
    public static final byte EQUALS_SIGN_ENC = -1;
    public static final byte INVALID_ENC = -9;

    private static final byte[] STANDARD_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] URL_SAFE_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ORDERED_ALPHABET =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII);

    private static final byte[] STANDARD_DECODABET = buildDecodabet(STANDARD_ALPHABET);
    private static final byte[] URL_SAFE_DECODABET = buildDecodabet(URL_SAFE_ALPHABET);
    private static final byte[] ORDERED_DECODABET = buildDecodabet(ORDERED_ALPHABET);

    private Base64Codec() {
    }

    private static byte[] buildDecodabet(byte[] alphabet) {
        final byte[] table = new byte[256];
        java.util.Arrays.fill(table, INVALID_ENC);
        for (int i = 0; i < alphabet.length; i++) {
            table[alphabet[i]] = (byte) i;
        }
        table['\t'] = WHITE_SPACE_ENC;
        table['\n'] = WHITE_SPACE_ENC;
        table['\f'] = WHITE_SPACE_ENC;
        table['\r'] = WHITE_SPACE_ENC;
        table[' '] = WHITE_SPACE_ENC;
        table['='] = EQUALS_SIGN_ENC;
        return table;
    }

    private static byte[] encodingAlphabet(int options) {
        if ((options & URL_SAFE) == URL_SAFE) {
            return URL_SAFE_ALPHABET;
        } else if ((options & ORDERED) == ORDERED) {
            return ORDERED_ALPHABET;
        }
        return STANDARD_ALPHABET;
    }

    /**
     * The decoding table for the alphabet the options select.
     */
    public static byte[] getAlphabet(int options) {
        if ((options & URL_SAFE) == URL_SAFE) {
            return URL_SAFE_DECODABET;
        } else if ((options & ORDERED) == ORDERED) {
            return ORDERED_DECODABET;
        }
        return STANDARD_DECODABET;
    }

    /**
     * Encodes the first numSigBytes (1 to 3) of threeBytes into b4 and returns b4.
     */
    public static byte[] encode3to4(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
        encodeBlock(threeBytes, 0, numSigBytes, b4, 0, options);
        return b4;
    }

    /**
     * Encodes numSigBytes (1 to 3) bytes of source into four characters of destination, padding
     * with '='.
     */
    public static byte[] encodeBlock(byte[] source, int srcOffset, int numSigBytes, byte[] destination, int destOffset, int options) {
        final byte[] alphabet = encodingAlphabet(options);
        final int inBuff = (numSigBytes > 0 ? ((source[srcOffset] << 24) >>> 8) : 0)
                | (numSigBytes > 1 ? ((source[srcOffset + 1] << 24) >>> 16) : 0)
                | (numSigBytes > 2 ? ((source[srcOffset + 2] << 24) >>> 24) : 0);
        destination[destOffset] = alphabet[(inBuff >>> 18) & 0x3f];
        destination[destOffset + 1] = alphabet[(inBuff >>> 12) & 0x3f];
        destination[destOffset + 2] = numSigBytes > 1 ? alphabet[(inBuff >>> 6) & 0x3f] : EQUALS_SIGN;
        destination[destOffset + 3] = numSigBytes > 2 ? alphabet[inBuff & 0x3f] : EQUALS_SIGN;
        return destination;
    }

    /**
     * Decodes four characters of source into destination and returns the number of bytes
     * written: 1 or 2 for a padded block, else 3.
     */
    public static int decode4to3(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        final byte[] decodabet = getAlphabet(options);
        if (source[srcOffset + 2] == EQUALS_SIGN) {
            final int outBuff = ((decodabet[source[srcOffset] & 0xff] & 0xff) << 18)
                    | ((decodabet[source[srcOffset + 1] & 0xff] & 0xff) << 12);
            destination[destOffset] = (byte) (outBuff >>> 16);
            return 1;
        } else if (source[srcOffset + 3] == EQUALS_SIGN) {
            final int outBuff = ((decodabet[source[srcOffset] & 0xff] & 0xff) << 18)
                    | ((decodabet[source[srcOffset + 1] & 0xff] & 0xff) << 12)
                    | ((decodabet[source[srcOffset + 2] & 0xff] & 0xff) << 6);
            destination[destOffset] = (byte) (outBuff >>> 16);
            destination[destOffset + 1] = (byte) (outBuff >>> 8);
            return 2;
        } else {
            final int outBuff = ((decodabet[source[srcOffset] & 0xff] & 0xff) << 18)
                    | ((decodabet[source[srcOffset + 1] & 0xff] & 0xff) << 12)
                    | ((decodabet[source[srcOffset + 2] & 0xff] & 0xff) << 6)
                    | (decodabet[source[srcOffset + 3] & 0xff] & 0xff);
            destination[destOffset] = (byte) (outBuff >> 16);
            destination[destOffset + 1] = (byte) (outBuff >> 8);
            destination[destOffset + 2] = (byte) outBuff;
            return 3;
        }
    }

    /**
     * Standard alphabet, padded, without line breaks.
     */
    public static String encode(byte[] data) {
        final byte[] out = new byte[((data.length + 2) / 3) * 4];
        int e = 0;
        for (int d = 0; d < data.length; d += 3, e += 4) {
            encodeBlock(data, d, Math.min(3, data.length - d), out, e, 0);
        }
        return new String(out, StandardCharsets.US_ASCII);
    }

    /**
     * Decodes standard Base64 text; white space is skipped, other characters outside the alphabet
     * raise IOException (rethrown unchecked).
     */
    public static byte[] decode(String text) {
        final byte[] source = text.getBytes(StandardCharsets.US_ASCII);
        final byte[] decodabet = getAlphabet(0);
        final byte[] out = new byte[source.length * 3 / 4 + 3];
        final byte[] b4 = new byte[4];
        int outPos = 0;
        int b4Pos = 0;
        for (byte b : source) {
            final byte value = decodabet[b & 0xff];
            if (value >= WHITE_SPACE_ENC) {
                if (value >= EQUALS_SIGN_ENC) {
                    b4[b4Pos++] = b;
                    if (b4Pos > 3) {
                        outPos += decode4to3(b4, 0, out, outPos, 0);
                        b4Pos = 0;
                        if (b == EQUALS_SIGN) {
                            break;
                        }
                    }
                }
            } else {
                throw Throwables.throwIo("Bad Base64 input character '" + (char) (b & 0xff) + "'");
            }
        }
        return java.util.Arrays.copyOf(out, outPos);
    }

    public static byte[] toBytes(String text) {
        return decode(text);
    }

    /**
     * The file's content as Base64 text.
     */
    public static String encodeFile(File file) {
        try {
            return encode(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }
}
