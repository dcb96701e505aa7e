package app.crypto;

/**
 * Key material of the legacy (before API 23) file cipher. That material is not part of the
 * sources, so files written by that cipher cannot be read; from API 23 on FileCrypto uses the
 * AndroidKeyStore key and never comes here.
 */
public abstract class KeyBytes {

    public static byte[] decodeSecret() {
        throw new UnsupportedOperationException("Legacy file encryption key is not available");
    }

    public static byte[] decodeAtOffset(final int offset) {
        throw new UnsupportedOperationException("Legacy file encryption key is not available");
    }
}
