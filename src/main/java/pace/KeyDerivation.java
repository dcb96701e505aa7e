package pace;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import dnie.util.ByteUtils;

/**
 * Key derivation of BSI TR-03110: hash(secret || counter), counter as a 32-bit big-endian
 * number. 3DES and AES-128 keys use SHA-1, AES-192 and AES-256 keys SHA-256.
 */
public final class KeyDerivation {
    private final byte[] input;

    public KeyDerivation(byte[] secret, int counter) {
        this.input = ByteUtils.concatBytes(secret, ByteBuffer.allocate(4).putInt(counter).array());
    }

    public byte[] digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (Exception e) {
            throw ByteUtils.wrapException(e);
        }
    }

    /**
     * Two-key 3DES key (16 bytes) with odd parity in every byte.
     */
    public byte[] key112() {
        final byte[] key = Arrays.copyOf(digest("SHA-1"), 16);
        for (int i = 0; i < key.length; i++) {
            final int b = key[i] & 0xFE;
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
        return key;
    }

    public byte[] key128() {
        return Arrays.copyOf(digest("SHA-1"), 16);
    }

    public byte[] key192() {
        return Arrays.copyOf(digest("SHA-256"), 24);
    }

    public byte[] key256() {
        return digest("SHA-256");
    }
}
