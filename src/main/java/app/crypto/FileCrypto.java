/*
 * Encrypts files on disk and decrypts them into memory. encryptFile writes the source path plus
 * ".sec" as ivMarker, a one-byte IV length, the IV and the ciphertext, then deletes the source;
 * openDecryptedStream reads that header through readIv and decrypts the rest. Below API 23 the
 * cipher is AES/CBC with a key derived in createLegacyCipher from the caller's bytes; from API 23
 * it is AES/GCM with a key held in the Android keystore under one alias. A file with no header is
 * treated as the older CBC format with a zero IV, and from API 23 it is rewritten in the new
 * format by migrateLegacyFile before it is read. isSupportedFile and listSupportedFiles select
 * files by extension.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static app.crypto.CryptoUtils.closeQuietly;
import static app.crypto.CryptoUtils.propagate;

public abstract class FileCrypto {

    private static final String DEFAULT_KEY_ALIAS = "AppKey";
    /**
     * 8 KiB chunks for reading ciphertext into memory; the 128 KiB buffer below is for streaming
     * plaintext during encryption.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final int BUFFER_SIZE_BULK = 131072;

    /**
     * Compared against the lowercased text after the last dot, so entries must stay lowercase.
     */
    public static final List<String> supportedExtensions = Arrays.asList("xml", "xne", "css", "js", "vbs");

    public static boolean isSupportedFile(final File f) {
        if (f == null) {
            return false;
        }

        // A directory counts when listFiles, filtering with this same method, accepts at least one
        // child, so the check recurses and is true if any file at any depth below has a supported
        // extension; a null listing gives false.
        if (f.isDirectory()) {
            final File[] files = f.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    return isSupportedFile(pathname);
                }
            });
            return files != null && files.length != 0;
        } else if (f.isFile()) {
            final String absolutePath = f.getAbsolutePath();
            if (TextUtils.isEmpty(absolutePath)) {
                return false;
            }
            // The dot is searched in the whole absolute path, so for "/data/a.b/readme" the suffix
            // is "b/readme", which matches no entry.
            final int dotPosition = absolutePath.lastIndexOf(".");
            if (dotPosition < 0) {
                return false;
            }
            // Lowercasing lets "STYLE.CSS" match "css".
            final String filename = absolutePath.substring(dotPosition + 1).toLowerCase();
            return supportedExtensions.contains(filename);
        } else {
            return false;
        }
    }

    public static File[] listSupportedFiles(final File dir) {
        // Only direct children are returned, including subdirectories that hold supported files
        // somewhere below; a null listing becomes an empty array.
        final File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File pathname) {
                return isSupportedFile(pathname);
            }
        });
        if (files == null) {
            return new File[0];
        }
        return files;
    }

    public static void encryptFile(final Context context,
                                   final File src,
                                   final byte[] skey) {
        // The encrypted copy sits beside the source with ".sec" appended and is created or
        // overwritten.
        final File encFile = new File(src.getAbsolutePath() + ".sec");
        byte[] iv;

        // Both ciphers are initialised for encryption without parameters, so the IV comes from the
        // cipher itself and is read back with getIV below.
        final Cipher c = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                createLegacyCipher(Cipher.ENCRYPT_MODE, null, skey) :
                createKeystoreCipher(context, DEFAULT_KEY_ALIAS, Cipher.ENCRYPT_MODE, null, false);

        final byte[] buffer = new byte[BUFFER_SIZE_BULK];
        FileInputStream fin = null;
        FileOutputStream fos = null;
        CipherOutputStream out = null;
        try {
            fin = new FileInputStream(src);
            fos = new FileOutputStream(encFile);

            iv = c.getIV();
            if (iv == null) {
                // To avoid NullPointerException in
                // ##IV## + iv.length(1 byte) + iv(n bytes)
                iv = new byte[0];
            }

            fos.write(CryptoUtils.ivMarker);
            // write(int) keeps only the low 8 bits, so the header holds IV lengths of 0 to 255,
            // which readIv reads back as one unsigned byte.
            fos.write(iv.length);
            fos.write(iv);
            // The cipher stream wraps fos only after the header, so the marker, length and IV stay
            // in plain form ahead of the ciphertext.
            out = new CipherOutputStream(fos, c);
            int n;
            while ((n = fin.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The final cipher block is written when the CipherOutputStream is closed
            out.close();
            // The source is removed only after the ciphertext is fully written and closed; a
            // failed delete leaves both files in place and throws.
            if (!src.delete()) {
                throw new IOException("Cannot delete original file");
            }
        } catch (final IOException e) {
            throw propagate(e);
        } finally {
            closeQuietly(out, fos, fin);
        }
    }

    /**
     * Returns decrypted InputStream
     */
    public static InputStream openDecryptedStream(final Context context,
                                                  final File f,
                                                  final byte[] sKey) {
        byte[] iv;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(f);
            // readIv leaves fin just past the header, or rewinds it to position 0 when there is no
            // header.
            iv = readIv(fin);
            if (iv == null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Below API 23 a header-less file is decrypted from its first byte with a
                    // 16-byte all-zero IV, as the legacy CBC format expects.
                    iv = new byte[16];
                } else {
                    // Legacy file without an IV header: re-encrypt it with the keystore key
                    migrateLegacyFile(context, f, fin, sKey);
                    // Reopen the migrated file
                    fin = new FileInputStream(f);
                    // migrateLegacyFile closed the old stream and replaced the file, so the header
                    // is read from the fresh stream just opened, which the finally block closes.
                    iv = readIv(fin);
                }
            }
            // Chosen by the same API-level test as in encryptFile, with the IV taken from the
            // header.
            final Cipher c = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                    createLegacyCipher(Cipher.DECRYPT_MODE, iv, sKey) :
                    createKeystoreCipher(context, DEFAULT_KEY_ALIAS, Cipher.DECRYPT_MODE, iv, false);

            // The ciphertext is read fully into memory and decrypted in one doFinal call, so a GCM
            // tag mismatch or bad CBC padding throws here instead of partway through the returned
            // stream; memory use grows with file size.
            final ByteArrayOutputStream bufout = new ByteArrayOutputStream();
            final byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = fin.read(buffer)) != -1) {
                bufout.write(buffer, 0, n);
            }

            return new ByteArrayInputStream(c.doFinal(bufout.toByteArray()));

        } catch (final BadPaddingException e) {
            throw propagate(e);
        } catch (final IllegalBlockSizeException e) {
            throw propagate(e);
        } catch (final IOException e) {
            throw propagate(e);
        } finally {
            closeQuietly(fin);
        }
    }

    public static boolean hasIvMarker(final FileInputStream fis) {
        // Reads as many bytes as the marker holds and compares them; the stream advances whatever
        // the result, so a caller must rewind on a mismatch, as readIv does.
        final byte[] buf = new byte[CryptoUtils.ivMarker.length];
        try {
            fis.read(buf);
        } catch (final IOException e) {
            throw propagate(e);
        }
        return Arrays.equals(buf, CryptoUtils.ivMarker);
    }

    /**
     * Reads the IV header and returns the initialization vector. If there is no header,
     * rewinds the stream to position 0 and returns null.
     *
     * @param fin An {@link FileInputStream} positioned at the beginning of the file
     * @return IV or null if old format of encrypted file is detected
     */
    public static byte[] readIv(final FileInputStream fin) {
        try {
            if (hasIvMarker(fin)) {
                // read() returns the length byte as 0 to 255 and that many bytes become the IV;
                // for a 16-byte CBC IV the header is the marker, the value 16, then 16 IV bytes.
                final int ivLength = fin.read();
                final byte[] ivFile = new byte[ivLength];
                fin.read(ivFile);
                return ivFile;
            } else {
                // Old format without IV header - decrypt from the beginning of stream
                fin.getChannel().position(0);
                return null;
            }
        } catch (final IOException e) {
            throw propagate(e);
        }
    }

    public static void migrateLegacyFile(final Context context,
                                         final File f,
                                         final FileInputStream encrypted,
                                         final byte[] key) {
        // Expects encrypted to sit at the start of old ciphertext, as readIv leaves it, and closes
        // it in every case. The content is decrypted with the derived CBC key and zero IV,
        // re-encrypted with the keystore GCM key into f plus ".tmp", then renamed over f, so f is
        // replaced only once the new content is complete.
        byte[] decrypted = null;
        // First we need to decrypt the file, using the legacy zero IV
        try {
            final byte[] oldIv = new byte[16];
            final Cipher oldCipher = createLegacyCipher(Cipher.DECRYPT_MODE, oldIv, key);

            final ByteArrayOutputStream bufout = new ByteArrayOutputStream();
            final byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = encrypted.read(buffer)) != -1) {
                bufout.write(buffer, 0, n);
            }
            // A wrong key or corrupt data throws here, before anything is written, leaving f
            // untouched.
            decrypted = oldCipher.doFinal(bufout.toByteArray());
        } catch (final IOException | IllegalBlockSizeException | BadPaddingException e) {
            throw propagate(e);
        } finally {
            // The legacy stream is no longer needed
            closeQuietly(encrypted);
        }

        // Then the file must be encrypted again with the new IV
        final byte[] iv;
        Cipher newCipher = null;
        try {
            newCipher = createKeystoreCipher(context, DEFAULT_KEY_ALIAS, Cipher.ENCRYPT_MODE, null, false);

            final File tmp = new File(f.getAbsolutePath() + ".tmp");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tmp);
                // New IV must be written at the beginning of the file
                iv = newCipher.getIV();
                out.write(CryptoUtils.ivMarker);
                out.write(iv.length);
                out.write(iv);
                out.write(newCipher.doFinal(decrypted));
                out.close();
                // If the rename fails, f keeps its old content, the ".tmp" file remains, and the
                // exception is rethrown.
                if (!tmp.renameTo(f)) {
                    throw new IOException("Cannot replace migrated file");
                }
            } finally {
                closeQuietly(out);
            }
        } catch (final IOException | BadPaddingException | IllegalBlockSizeException e) {
            throw propagate(e);
        }
    }

/* ==== Lowlevel ==== */

    public static Cipher createLegacyCipher(final int mode, final byte[] iv, final byte[] key) {
        // Derives a 16-byte AES key from the KeyBytes data and, only through their byte sum and
        // length, the caller's key bytes, then returns an AES/CBC/PKCS5Padding cipher in the given
        // mode.
        try {
            final byte[] xkey;
            {
                final byte[] seed = KeyBytes.decodeSecret();
                int extrai;
                if (key != null) {
                    byte keySum = 0;
                    for (byte b : key) {
                        keySum += b;
                    }
                    final int keylen = key.length;
                    // Sum and length select an offset: for a 20-byte key with byte sum 4, 4 & 20
                    // is 4, 4 | 20 is 20, 20 << 3 is 160 and 160 % 64 is 32; results are multiples
                    // of 8 between -56 and 56.
                    extrai = ((byte) ((byte) (keySum & keylen) | keylen) << 3) % 64;
                } else {
                    // With no caller key the offset is the fixed 17.
                    extrai = 17;
                }
                final byte[] salt = KeyBytes.decodeAtOffset(extrai);
                for (int i = 0; i < seed.length; i++) {
                    // Seed byte i is added, with byte wraparound, to the salt byte counted from
                    // its end, so salt must be at least as long as seed.
                    seed[i] = (byte) (seed[i] + salt[salt.length - i - 1]);

                    // Reverse the bit order of the byte
                    int rap = 0;
                    // Each pass moves the current low bit into its mirrored position, so 0x01
                    // becomes 0x80 and 0x06 becomes 0x60; the sign-extending shift still brings
                    // the original eight bits to position 0 in order.
                    for (int b = 1; b < 9; ++b) {
                        if ((seed[i] & 1) != 0) {
                            rap |= 1 << (8 - b);
                        }
                        seed[i] >>>= 1;
                    }
                    seed[i] = (byte) rap;
                }
                final MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                // SHA-1 gives 20 bytes, and the first 16 become the AES-128 key.
                final byte[] dgst = sha1.digest(seed);
                xkey = new byte[16];
                System.arraycopy(dgst, 0, xkey, 0, xkey.length);
            }
            AlgorithmParameterSpec paramSpec = null;
            // In encrypt mode paramSpec stays null so the provider picks the IV, which callers
            // read with getIV; decrypt mode requires the stored IV.
            if (mode == Cipher.DECRYPT_MODE) {
                if (iv == null || iv.length == 0) {
                    throw new IllegalArgumentException("IV must not be null on decrypt mode");
                }
                paramSpec = new IvParameterSpec(iv);
            }
            final SecretKeySpec keyspec = new SecretKeySpec(xkey, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, keyspec, paramSpec);
            return cipher;
        } catch (final NoSuchAlgorithmException e) {
            throw propagate(e);
        } catch (final NoSuchPaddingException e) {
            throw propagate(e);
        } catch (final InvalidAlgorithmParameterException e) {
            throw propagate(e);
        } catch (final InvalidKeyException e) {
            throw propagate(e);
        }
    }

    public static Cipher createKeystoreCipher(final Context context,
                                              final String alias,
                                              final int mode,
                                              final byte[] iv,
                                              final boolean useStrongBox) {
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            GCMParameterSpec paramSpec = null;
            // The Android keystore must be loaded before aliases or keys can be queried.
            keyStore.load(null);
            final Key key;
            // An existing key under the alias is reused, so every file encrypted under that alias
            // shares one key; the API-level guard below applies only when a key must be generated.
            if (keyStore.containsAlias(alias)) {
                key = keyStore.getKey(alias, null);
            } else {
                final int sdk = Build.VERSION.SDK_INT;
                if (sdk < Build.VERSION_CODES.M) {
                    throw new UnsupportedOperationException("Not available on API levels below 23");
                }
                final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                // Purpose 3 = encrypt | decrypt
                final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, 3)
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .setRandomizedEncryptionRequired(true);
                // StrongBox is considered only from API 28; when requested on a device without the
                // feature the key is created without it, and context is required only in that
                // case.
                if (sdk >= Build.VERSION_CODES.P) {
                    if (useStrongBox) {
                        if (context == null) {
                            throw new IllegalArgumentException("Context argument must not be null when the key is being created");
                        }
                        if (context.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore")) {
                            builder.setIsStrongBoxBacked(true);
                        }
                    } else {
                        builder.setIsStrongBoxBacked(false);
                    }
                }
                keyGenerator.init(builder.build());
                key = keyGenerator.generateKey();
            }
            if (mode == Cipher.DECRYPT_MODE) {
                if (iv == null || iv.length == 0) {
                    throw new IllegalArgumentException("IV must not be null on decrypt mode");
                }
                // 128-bit authentication tag, with the IV read from the file header.
                paramSpec = new GCMParameterSpec(128, iv);
            }
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Randomized encryption is required on the key, so in encrypt mode with null
            // parameters the keystore generates the IV itself.
            cipher.init(mode, key, paramSpec);
            return cipher;
        } catch (final KeyStoreException | CertificateException | NoSuchProviderException
                | UnrecoverableKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | NoSuchPaddingException | InvalidKeyException | IOException e) {
            throw propagate(e);
        }
    }

}
