package cipher;

import crypto.BlockCipher;
import crypto.BlockPadding;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

import dnie.util.ByteUtils;

/**
 * The secure messaging operations of ICAO 9303 / BSI TR-03110 over one block cipher.
 * encryptInto(key, ssc) keys the following encrypt, decrypt and processBlock calls with key and
 * the send sequence counter; encrypt/decrypt are CBC with ISO 7816-4 padding, processBlock is the
 * 8-byte MAC over the padded ssc || data; decryptBlock pads a block (the command header) to the
 * block size; the *WithIv forms are plain CBC with a zero IV and no padding (the PACE nonce).
 */
public abstract class SecureMessagingCipher implements BlockCipher {
    public byte[] key;
    public byte[] ssc;

    public abstract org.bouncycastle.crypto.BlockCipher newEngine();

    public abstract Mac newMac();

    /**
     * The IV of the data encryption for the current key and counter.
     */
    public abstract byte[] dataIv();

    @Override
    public int blockSize() {
        return newEngine().getBlockSize();
    }

    @Override
    public void encryptInto(byte[] key, byte[] ssc) {
        this.key = key.clone();
        this.ssc = ssc.clone();
    }

    @Override
    public byte[] encrypt(byte[] input) {
        return cbc(true, key, dataIv(), BlockPadding.padWithCipher(this, input));
    }

    @Override
    public byte[] decrypt(byte[] input) {
        return BlockPadding.unpad(cbc(false, key, dataIv(), input));
    }

    @Override
    public byte[] decryptBlock(byte[] message) {
        return BlockPadding.padWithCipher(this, message);
    }

    @Override
    public byte[] processBlock(byte[] data) {
        final byte[] input = BlockPadding.padWithCipher(this, ByteUtils.concatBytes(ssc, data));
        final Mac mac = newMac();
        mac.init(new KeyParameter(key));
        mac.update(input, 0, input.length);
        final byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return Arrays.copyOf(out, 8);
    }

    @Override
    public byte[] encryptWithIv(byte[] key, byte[] message) {
        return cbc(true, key, new byte[blockSize()], message);
    }

    @Override
    public byte[] decryptWithIv(byte[] key, byte[] data) {
        return cbc(false, key, new byte[blockSize()], data);
    }

    public final byte[] cbc(boolean forEncryption, byte[] key, byte[] iv, byte[] data) {
        final org.bouncycastle.crypto.BlockCipher cipher = CBCBlockCipher.newInstance(newEngine());
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        final int size = cipher.getBlockSize();
        if (data.length % size != 0)
            throw new IllegalArgumentException("Data is not a multiple of the block size");
        final byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += size)
            cipher.processBlock(data, i, out, i);
        return out;
    }

    /**
     * One block encrypted on its own (ECB), as the AES IV is made from the counter.
     */
    public final byte[] encryptBlock(byte[] key, byte[] block) {
        final org.bouncycastle.crypto.BlockCipher engine = newEngine();
        engine.init(true, new KeyParameter(key));
        final byte[] out = new byte[engine.getBlockSize()];
        engine.processBlock(block, 0, out, 0);
        return out;
    }
}
