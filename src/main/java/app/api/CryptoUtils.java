package app.api;

import app.error.Throwables;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static helpers. Checked crypto exceptions are rethrown unchecked through
 * Throwables.propagate.
 */
public abstract class CryptoUtils {
    /**
     * Decrypts data using an AES key
     * @param data the data to decrypt (encrypted)
     * @param key the AES key
     * @param iv the AES initialization vector
     * @return the data
     */
    public static byte[] decryptAes(byte[] data, Key key, byte[] iv) {
        // Throws SecurityException before any cipher work when no key is set.
        if (key == null) {
            throw new SecurityException("Cryptography error. Key not " +
                    "initialized, cannot perform operation.");
        }

        try {
            // CBC needs the same IV that was used to encrypt. AES takes 16 bytes, and other
            // lengths fail in init.
            AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, algorithmParameterSpec);
            // A wrong key or IV usually shows up here as BadPaddingException from the padding
            // check.
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException |
                NoSuchPaddingException | InvalidKeyException | BadPaddingException |
                IllegalBlockSizeException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Derives an AES key using the specified password and a salt
     * @param password the password
     * @param salt the salt
     * @return the AES key
     */
    public static Key deriveAesKey(String password, byte[] salt) {
        try {
            SecretKeyFactory secretKeyFactory =
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            // PBKDF2 with 1000 iterations and a 128-bit output gives a 16-byte AES-128 key. The
            // same password and salt always give the same key.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(),
                    salt, 1000, 128);

            Key key = secretKeyFactory.generateSecret(keySpec);
            // The raw bytes are wrapped again so the key reports algorithm "AES", which the AES
            // cipher needs.
            return new SecretKeySpec(key.getEncoded(), "AES");
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Generates random bytes provided using a SecureRandom
     * @param size size in octets (bytes) of random data to generate
     * @return the random bytes
     */
    public static byte[] randomBytes(int size) {
        SecureRandom randomGenerator = new SecureRandom();
        // size must not be negative. Zero gives an empty array.
        byte[] data = new byte[size];
        randomGenerator.nextBytes(data);
        return data;
    }
}
