package cipher;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;

/**
 * Two-key 3DES secure messaging: retail MAC (ISO 9797-1 algorithm 3), zero data IV.
 */
public final class DesCipher extends SecureMessagingCipher {

    @Override
    public org.bouncycastle.crypto.BlockCipher newEngine() {
        return new DESedeEngine();
    }

    @Override
    public Mac newMac() {
        return new ISO9797Alg3Mac(new DESEngine());
    }

    @Override
    public byte[] dataIv() {
        return new byte[8];
    }
}
