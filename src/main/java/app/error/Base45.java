/*
 * Converts bytes to and from text over a 45-character alphabet, packing each pair of bytes into
 * three characters and a trailing odd byte into two. Encoder and decoder are shared static
 * instances, and the decoder builds its reverse lookup table from the encoder's alphabet in a
 * static block, so both sides use the same digit order. Malformed input makes decoding throw
 * IllegalArgumentException.
 */
package app.error;

import app.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base45 encoding and decoding.
 */
@SuppressWarnings("unused")
public abstract class Base45 {

    public static Base45Encoder getEncoder() {
        return Base45Encoder.instance;
    }

    public static Base45Decoder getDecoder() {
        return Base45Decoder.instance;
    }

    public static String encode(byte[] decoded) {
        return getEncoder().encodeToString(decoded);
    }

    public static class Base45Encoder {
        public static final Base45Encoder instance = new Base45Encoder();

        public static final byte[] alphabet =
                {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
                        'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
                        ' ', '$', '%', '*', '+', '-', '.', '/', ':'};

        public byte[] encode(byte[] decoded) {
            int N = decoded.length / 2;
            int rest = decoded.length % 2;
            // Example: 5 input bytes give N=2 and rest=1, so size is 2*3+2 = 8 characters.
            int size = N * 3 + (rest == 1 ? 2 : 0);

            byte[] encoded = new byte[size];

            for (int i = 0, j = 0, len = N * 2; i < len; i = i + 2, j = j + 3) {
                // The pair forms a value from 0 to 65535, written least significant digit first.
                // Example: bytes 0x01,0x02 give x=258, then digits 33, 5, 0, which encode as
                // "X50".
                int x = (decoded[i] & 0xFF) * 256 + (decoded[i + 1] & 0xFF);

                encoded[j] = alphabet[(x % 45)];
                encoded[j + 1] = alphabet[(x / 45 % 45)];
                encoded[j + 2] = alphabet[(x / 45 / 45)];
            }

            if (decoded.length % 2 != 0) {
                encoded[size - 2] = alphabet[((decoded[decoded.length - 1] & 0xFF) % 45)];
                // A single byte is below 256, so its high digit is value/45, at most 5, and '0'
                // when the value is under 45. Example: 255 encodes as "U5".
                encoded[size - 1] = (decoded[decoded.length - 1] & 0xFF) <
                                    45 ? alphabet[0] : alphabet[((decoded[decoded.length - 1] & 0xFF) / 45) % 45];
            }

            return encoded;
        }

        public String encodeToString(byte[] decoded) {
            byte[] encoded = encode(decoded);
            // Every alphabet entry is ASCII, so one byte maps to one character under UTF-8.
            return new String(encoded, StringUtils.utf8());
        }
    }

    public static class Base45Decoder {
        public static final int[] lookup = new int[256];

        public static final Base45Decoder instance;

        static {
            // Any byte outside the alphabet keeps -1, which decode treats as invalid.
            Arrays.fill(lookup, -1);
            for (int i = 0; i < Base45Encoder.alphabet.length; i++) {
                lookup[Base45Encoder.alphabet[i]] = i;
            }

            instance = new Base45Decoder();
        }

        public byte[] decode(String encoded) {
            return decode(encoded.getBytes(StandardCharsets.ISO_8859_1));
        }

        public byte[] decode(byte[] encoded) {
            int rest = encoded.length % 3;
            // Encoding never produces a length that leaves remainder 1, so such input cannot be
            // valid.
            if (rest == 1) throw new IllegalArgumentException();
            int[] map = new int[encoded.length];

            for (int i = 0; i < encoded.length; i++) {
                map[i] = lookup[encoded[i] & 0xFF];
                if (map[i] == -1) throw new IllegalArgumentException();
            }

            int N = encoded.length / 3;

            byte[] decoded = new byte[N * 2 + (rest == 2 ? 1 : 0)];

            for (int i = 0, j = 0, len = N * 3; i < len; i = i + 3, j = j + 2) {
                int x = map[i] + (map[i + 1] * 45) + (map[i + 2] * 45 * 45);
                // Three digits can reach 44+44*45+44*2025 = 91124, above what two bytes can hold.
                if (x > 0xFFFF) throw new IllegalArgumentException();

                decoded[j] = (byte) (x / 256);
                decoded[j + 1] = (byte) (x % 256);
            }

            if (rest != 0) {
                int x = map[encoded.length - 2] + (map[encoded.length - 1] * 45);
                // Two digits can reach 2024, but the tail must fit in a single byte.
                if (x > 0xFF) throw new IllegalArgumentException();
                decoded[N * 2] = (byte) x;
            }

            return decoded;
        }
    }
}
