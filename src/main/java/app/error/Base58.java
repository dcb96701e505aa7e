package app.error;

import app.util.StringUtils;

import java.util.Arrays;

/**
 * Converts between bytes and base-58 text. Each leading zero byte maps one-to-one to a leading '1'
 * character.
 */
public abstract class Base58 {

    public static final char[] alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    public static final char zero = alphabet[0];
    /**
     * Only ASCII characters can be valid digits. Every other slot holds -1.
     */
    public static final int[] indexes = new int[128];

    static {
        Arrays.fill(indexes, -1);
        for (int i = 0; i < alphabet.length; i++) {
            indexes[alphabet[i]] = i;
        }
    }

    /**
     * Decodes the given base58 string into the original base58 data bytes.
     *
     * @param input the base58-encoded string to decode
     * @return the decoded data bytes
     */
    public static byte[] decode(final byte[] input) {
        // Convert the base58-encoded ASCII chars to a base58 byte sequence (base58 digits).
        byte[] input58;
        String inputString = StringUtils.bytesToString(input);
        if (inputString.length() == 0) {
            return new byte[0];
        }
        input58 = new byte[inputString.length()];
        for (int i = 0; i < inputString.length(); ++i) {
            char c = inputString.charAt(i);
            // Characters at 128 or above would overrun the table, so they are treated as invalid
            // here.
            int digit = c < 128 ? indexes[c] : -1;
            if (digit < 0) {
                throw new IllegalStateException("InvalidCharacter in base 58");
            }
            input58[i] = (byte) digit;
        }
        // Count leading zeroes
        int zeroCount = 0;
        // Leading '1' characters stand for zero bytes. They are counted here and restored at the
        // end instead of being converted.
        while (zeroCount < input58.length && input58[zeroCount] == 0) {
            ++zeroCount;
        }
        // The encoded string's length determine the temporary buffers' sizes.
        byte[] temp = new byte[inputString.length()];
        int j = temp.length;
        int startAt = zeroCount;
        while (startAt < input58.length) {
            // Each pass divides the base-58 number by 256 in place. The remainder is the next
            // byte, lowest first.
            byte mod = divmod(input58, startAt, 58, 256);
            // Once the leading digit becomes zero it is skipped, so later passes shorten as the
            // number shrinks.
            if (input58[startAt] == 0) {
                ++startAt;
            }
            temp[--j] = mod;
        }
        // Do not add any extra leading zeroes here!
        while (j < temp.length && temp[j] == 0) {
            ++j;
        }
        // Moving back zeroCount slots takes in zeros that are already in the buffer. Example: "1"
        // decodes to the single byte [0].
        return Arrays.copyOfRange(temp, j - zeroCount, temp.length);
    }

    /**
     * Divides a number, represented as an array of bytes each containing a single digit
     * in the specified base, by the given divisor. The given number is modified in-place
     * to contain the quotient, and the return value is the remainder.
     *
     * @param number     the number to divide
     * @param firstDigit the index within the array of the first non-zero digit
     *                   (this is used for optimization by skipping the leading zeros)
     * @param base       the base in which the number's digits are represented (up to 256)
     * @param divisor    the number to divide by (up to 256)
     * @return the remainder of the division operation
     */
    public static byte divmod(final byte[] number, final int firstDigit, final int base, final int divisor) {
        // this is just long division which accounts for the base of the input digits
        int remainder = 0;
        // This is long division, one digit at a time, from most significant to least. The
        // remainder is at most divisor - 1, so it fits a byte only for divisors up to 256.
        for (int i = firstDigit; i < number.length; i++) {
            int digit = (int) number[i] & 0xFF;
            int temp = remainder * base + digit;
            number[i] = (byte) (temp / divisor);
            remainder = temp % divisor;
        }
        return (byte) remainder;
    }

    /**
     * Encode the given base58 data bytes into the equivalent base58 string.
     *
     * @param input the raw data bytes to encode
     * @return the encoded base58 string
     */
    public static byte[] encode(final byte[] input) {
        // Empty input encodes to an empty result rather than to a zero digit.
        if (input.length == 0) {
            return new byte[0];
        }
        // Count leading zeroes.
        int zeroCount = 0;
        while (zeroCount < input.length && input[zeroCount] == 0) {
            ++zeroCount;
        }
        // Copy the input (including the leading zeroes).
        byte[] temp = Arrays.copyOf(input, input.length);
        // The temporary buffer's size determines the encoded string's length.
        char[] encoded = new char[temp.length * 2];
        int outputStart = encoded.length;
        int inputStart = zeroCount;
        while (inputStart < temp.length) {
            byte mod = divmod(temp, inputStart, 256, 58);
            if (temp[inputStart] == 0) {
                ++inputStart;
            }
            // Save the current base58 digit value computed by the 'divmod' inline function.
            encoded[--outputStart] = alphabet[mod];
        }
        // Note that we did not add any extra leading zeroes here!
        while (outputStart < encoded.length && encoded[outputStart] == zero) {
            // Skip the temporary buffer's leading zeroes (they were computed by the 'divmod' inline function).
            ++outputStart;
        }
        // Each leading zero byte becomes one '1'. Example: [0x00, 0x3A] encodes to "121".
        while (--zeroCount >= 0) {
            encoded[--outputStart] = zero;
        }
        // Return the encoded string.
        return StringUtils.stringToBytes(new String(encoded, outputStart, encoded.length - outputStart));
    }

}
