package apdu;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import dnie.util.ByteUtils;

/**
 * The raw bytes of an APDU with the 3DES helpers of the DNIe secure channel: retail MAC (ISO
 * 9797-1 algorithm 3) and 3DES-CBC with a zero IV.
 */
public abstract class CryptoBytes {
    public byte[] bytes;

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Status 6A82.
     */
    public boolean isFileNotFound() {
        return bytes != null && bytes.length >= 2 && bytes[bytes.length - 2] == (byte) 0x6A && bytes[bytes.length - 1] == (byte) 0x82;
    }

    /**
     * MAC over ssc followed by the (already padded) data, keyed with the 16-byte key.
     */
    public static byte[] retailMac(byte[] data, byte[] key, byte[] ssc) {
        final ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(key));
        mac.update(ssc, 0, ssc.length);
        mac.update(data, 0, data.length);
        final byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /**
     * 3DES-CBC, zero IV, no padding; the 16-byte key is used as K1 K2 K1. mode is
     * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     */
    public static byte[] tripleDesCbc(byte[] data, byte[] key, int mode) {
        try {
            final byte[] key24 = ByteUtils.concatBytes(key, Arrays.copyOf(key, 8));
            final Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key24)), new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw ByteUtils.wrapException(e);
        }
    }
}
