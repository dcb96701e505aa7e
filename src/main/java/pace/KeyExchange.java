package pace;

import app.keys.ObjectIdentifier;
import app.keys.TlvItem;
import app.keys.TlvList;

import crypto.BlockCipher;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The generic-mapping key agreement of PACE, in the order PaceAuthenticator runs it:
 * generateMappingKey (our mapping key, keeping the nonce), generateKeyAgreementData (map the
 * generator with the card's mapping key, our ephemeral key), deriveSharedKey (with the card's
 * ephemeral key), computeAuthToken (MAC of a public key data object).
 */
public abstract class KeyExchange {
    public final PaceInfo paceInfo;
    public final SecureRandom random = new SecureRandom();
    public byte[] nonce;

    public KeyExchange(PaceInfo paceInfo) {
        this.paceInfo = paceInfo;
    }

    public abstract byte[] generateMappingKey(byte[] nonce);

    public abstract byte[] generateKeyAgreementData(byte[] cardMappingKey);

    public abstract byte[] deriveSharedKey(byte[] cardPublicKey);

    /**
     * Context tag of the public value in the key data object: 86 for a point, 84 for a DH value.
     */
    public abstract int publicKeyTag();

    /**
     * 7F49 { 06 protocol OID, 86/84 public key }.
     */
    public byte[] encodePublicKeyDataObject(byte[] publicKey) {
        final List items = new ArrayList();
        items.add(new ObjectIdentifier(paceInfo.getOid()));
        items.add(new TlvItem(publicKeyTag(), publicKey));
        return new TlvList(0x49, items).toBytes();
    }

    /**
     * The 8-byte token: AES CMAC, or the 3DES retail MAC over the padded data.
     */
    public byte[] computeAuthToken(BlockCipher cipher, byte[] macKey, byte[] publicKey) {
        final byte[] data = encodePublicKeyDataObject(publicKey);
        final Mac mac = cipher.blockSize() == 16 ? new CMac(AESEngine.newInstance()) : new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        mac.init(new KeyParameter(macKey));
        mac.update(data, 0, data.length);
        final byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return Arrays.copyOf(out, 8);
    }
}
