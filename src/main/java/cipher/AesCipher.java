package cipher;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;

/**
 * AES secure messaging: CMAC, and data IV = E(K, SSC).
 */
public final class AesCipher extends SecureMessagingCipher {

    @Override
    public org.bouncycastle.crypto.BlockCipher newEngine() {
        return AESEngine.newInstance();
    }

    @Override
    public Mac newMac() {
        return new CMac(AESEngine.newInstance());
    }

    @Override
    public byte[] dataIv() {
        return encryptBlock(key, ssc);
    }
}
