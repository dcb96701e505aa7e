/*
 * Shared helpers for the crypto code: UTF-8 conversion between strings and bytes, file move, write
 * and delete that fail with unchecked exceptions, uppercase hex encoding, closing streams and
 * cursors without throwing, and rethrowing checked exceptions without declaring them. FileCrypto
 * writes ivMarker ahead of each stored IV and relies on closeQuietly and propagate, so its I/O and
 * cipher failures leave as unchecked throws.
 */
package app.crypto;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public abstract class CryptoUtils {

    public static final byte[] sqliteHeader = {0x53, 0x51, 0x4c, 0x69, 0x74, 0x65, 0x20, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74};
    public static final byte[] sqliteBanner = {0x2a, 0x2a, 0x20, 0x54, 0x68, 0x69, 0x73, 0x20, 0x66, 0x69, 0x6c, 0x65, 0x20, 0x63, 0x6f,
            0x6e, 0x74, 0x61, 0x69, 0x6e, 0x73, 0x20, 0x61, 0x6e, 0x20, 0x53, 0x51, 0x4c, 0x69, 0x74, 0x65};
    /**
     * Written at the start of each file FileCrypto encrypts, followed by a one-byte IV length and
     * the IV; a file whose first bytes differ is read as the older format without a header.
     */
    public static final byte[] ivMarker = {0x23, 0x23, 0x49, 0x56, 0x23, 0x23};

    /**
     * Indexed by a 4-bit value, so positions 0 to 15 each map to one uppercase digit.
     */
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * A null or empty string yields an empty array, and fromUtf8Bytes below likewise turns null or
     * empty input into an empty string, so neither ever returns null.
     */
    public static byte[] toUtf8Bytes(final String value) {
        if (TextUtils.isEmpty(value)) {
            return new byte[0];
        }
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromUtf8Bytes(final byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * File.renameTo reports failure only by returning false, so that result is turned into an
     * IllegalArgumentException naming both paths.
     */
    public static void moveFile(final File src, final File dst) {
        if (src == null) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }
        if (!src.renameTo(dst)) {
            throw new IllegalArgumentException("Cannot move file.\nSource path: " + src.getAbsolutePath() +
                    "\nTarget path: " + dst.getAbsolutePath());
        }
    }

    /**
     * An existing regular file at the target is deleted first, and a failed delete or write is
     * rethrown unchecked; the stream is closed on both paths.
     */
    public static void writeFile(final File to, final byte[] data) {
        if (to.isFile() && !to.delete()) {
            throw newIoException("Cannot delete file " + to.getAbsolutePath());
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(to);
            fos.write(data);
        } catch (final IOException e) {
            throw propagate(e);
        } finally {
            closeQuietly(fos);
        }
    }

    public static String toHex(final byte[] sha1) {
        final StringBuilder hex = new StringBuilder();
        // The mask is needed because bytes are signed: for 0xAF (-81), (b & 0xFF) >>> 4 is 10 and
        // b & 0x0F is 15, giving "AF".
        for (byte b : sha1) {
            hex.append(CryptoUtils.hexDigits[(b & 0xFF) >>> 4]);
            hex.append(CryptoUtils.hexDigits[b & 0x0F]);
        }
        String result = hex.toString();
        if (result.endsWith(", ")) {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }

    /**
     * Generate random hexadecimal string with the specified number of bytes
     */
    public static String randomHex(final int byteLen) {
        // Each byte becomes two characters, so byteLen 16 yields a 32-character string.
        final byte[] random = new byte[byteLen];
        new SecureRandom().nextBytes(random);
        return toHex(random);
    }

    /**
     * A failing close is printed and skipped, so the remaining closeables are still closed; a null
     * array or null entries are ignored.
     */
    public static void closeQuietly(final Closeable... closables) {
        if (closables != null) {
            for (Closeable c : closables) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same rule for cursors: each failure is printed and the loop goes on to the next.
     */
    public static void closeCursors(final Cursor... cursors) {
        if (cursors != null) {
            for (Cursor c : cursors) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A null or nonexistent file is left alone; only a failed delete of an existing file throws.
     */
    public static void deleteFileOrThrow(final File f) {
        if (f != null && f.exists() && !f.delete()) {
            throw newIoException("Cannot delete file " + f.getAbsolutePath());
        }
    }

    public static void logDebug(final String message) {
        Log.v("SecureStore", message);
    }

    /**
     * Never returns normally; the RuntimeException return type lets callers write throw
     * newIoException(...) so the compiler treats that branch as ending.
     */
    public static RuntimeException newIoException(final String message) {
        throw propagate(new IOException(message));
    }

    /**
     * Runtime exceptions are rethrown unchanged and all others go through sneakyThrow; the
     * AssertionError is never reached but satisfies the compiler.
     */
    public static RuntimeException propagate(final Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        sneakyThrow(t);
        throw new AssertionError("Dead code!");
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void sneakyThrow(final Throwable t) throws T {
        // T is inferred as an unchecked type at the call site, so the checked throwable passes
        // without a throws clause.
        throw (T) t;
    }

}
