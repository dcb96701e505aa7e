/*
 * Produces random 16-byte tokens from one shared SecureRandom, encoded as Base64 text.
 */
package app.remote;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

public abstract class TokenUtil {

    public static final Random random = new SecureRandom();

    public static String generateToken() {
        // With 16 bytes, the unpadded encoding is always 22 characters long: 128 bits divided into
        // 6-bit symbols, rounded up.
        final byte[] token = new byte[16];
        random.nextBytes(token);
        // URL-safe, unpadded, single-line Base64
        return Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

}
