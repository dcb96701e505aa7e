/*
 * Runs a card authentication handshake over a CardChannel and returns a SecureMessaging session
 * built from the keys it derives. The constructor picks a key-exchange implementation and a block
 * cipher from the flags of a PaceInfo. establish then sends an access-key command, obtains and
 * decrypts a nonce with a password-derived key, and exchanges mapping data and key-agreement data
 * with the card. It derives encryption and MAC keys from the shared secret and compares
 * authentication tokens. Every General Authenticate exchange goes through sendGeneralAuthenticate,
 * and establish runs the steps in a fixed order, each output feeding the next step's input.
 */
package pace;

import apdu.GeneralAuthenticateCommand;
import apdu.MseSetAccessKeyCommand;
import apdu.ResponseApdu;
import app.keys.TlvItem;
import app.keys.TlvList;
import card.CardChannel;
import cipher.AesCipher;
import cipher.DesCipher;
import crypto.BlockCipher;
import exceptions.ApduException;
import dnie.util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PaceAuthenticator {
    public final CardChannel channel;
    public final String can;
    public final BlockCipher cipher;
    public final KeyExchange keyExchange;
    public final int keySize;
    public final byte[] passwordBytes;

    /**
     * Only parameter IDs 0 through 18 are accepted; any other value throws
     * UnsupportedOperationException. The Diffie-Hellman flag is checked before the elliptic-curve
     * flag, and AES before 3DES, so the first true flag wins. If neither flag of a pair is set,
     * the constructor throws IllegalArgumentException.
     */
    public PaceAuthenticator(CardChannel channel, PaceInfo paceInfo, String password) {
        KeyExchange keyExchange;
        BlockCipher blockCipher;
        this.channel = channel;
        int parameterId = paceInfo.getParameterId();
        if (parameterId >= 0 && parameterId <= 18) {
            // The field is filled from the OID string, and establish later passes it to
            // MseSetAccessKeyCommand.
            this.can = paceInfo.getOid();
            // These bytes are the secret for the counter-3 key that encrypt uses on the card's
            // nonce.
            this.passwordBytes = ByteUtils.toUtf8Bytes(password);
            if (paceInfo.isDiffieHellman()) {
                keyExchange = new DhKeyExchange(paceInfo);
            } else if (paceInfo.isDiffieHellmanEc()) {
                keyExchange = new EcdhKeyExchange(paceInfo);
            } else {
                throw new IllegalArgumentException("Unknown key exchange algorithm");
            }
            this.keyExchange = keyExchange;
            if (paceInfo.isAesCrypto()) {
                blockCipher = new AesCipher();
            } else if (paceInfo.is3DesCrypto()) {
                blockCipher = new DesCipher();
            } else {
                throw new IllegalArgumentException("Unknown crypto algorithm");
            }
            this.cipher = blockCipher;
            this.keySize = paceInfo.getKeySize();
            return;
        }
        throw new UnsupportedOperationException("Unsupported standardized domain parameters");
    }

    public final byte[] getNonce() {
        // Sends tag 124 with zero length as the body and returns the reply item tagged 0.
        return sendGeneralAuthenticate(true, new byte[]{124, 0}, 0);
    }

    public final byte[] mapNonce(byte[] mappingData) {
        // Mapping data goes out under tag 1, and the card's answer is read from tag 2.
        return sendGeneralAuthenticate(true, wrapTlv(1, mappingData), 2);
    }

    public final byte[] performKeyAgreement(byte[] publicKey) {
        // Our key-agreement data goes out under tag 3, and the card's key data comes back under
        // tag 4.
        return sendGeneralAuthenticate(true, wrapTlv(3, publicKey), 4);
    }

    public final byte[] sendAuthToken(byte[] token) {
        // This is the last command of the exchange, so chaining is off; the token goes out under
        // tag 5 and the card's token is read from tag 6.
        return sendGeneralAuthenticate(false, wrapTlv(5, token), 6);
    }

    /**
     * The encryption and MAC keys differ only in the derivation counter, 1 versus 2, applied to
     * the same shared secret.
     */
    public final byte[] deriveEncKey(byte[] sharedKey) {
        return deriveKey(this.keySize, sharedKey, 1);
    }

    public final byte[] deriveMacKey(byte[] sharedKey) {
        return deriveKey(this.keySize, sharedKey, 2);
    }

    /**
     * Derives a key from the password bytes with counter 3 and returns decryptWithIv of the card's
     * nonce under that key.
     */
    public final byte[] encrypt(byte[] encryptedNonce) {
        byte[] passwordKey = deriveKey(this.keySize, this.passwordBytes, 3);
        BlockCipher blockCipher = this.cipher;
        return blockCipher.decryptWithIv(passwordKey, encryptedNonce);
    }

    public SecureMessaging establish() {
        // A status word other than 36864 is only logged, and the handshake continues.
        ResponseApdu response = this.channel.transmit(new MseSetAccessKeyCommand(this.can, MseSetAccessKeyCommand.AccessKeyType.CAN));
        if (response.getStatusWord() != 36864) {
            StringBuilder sb = new StringBuilder();
            sb.append("MSE:Set AT failed. SW: ");
            sb.append(Integer.toHexString(response.getStatusWord()));
            ByteUtils.logDebug(sb.toString());
        }
        byte[] nonce = encrypt(getNonce());
        // The mapping key from the nonce is sent to the card, and the card's reply is turned into
        // our key-agreement data.
        byte[] keyAgreementData = this.keyExchange.generateKeyAgreementData(mapNonce(this.keyExchange.generateMappingKey(nonce)));
        byte[] cardKeyData = performKeyAgreement(keyAgreementData);
        byte[] sharedKey = this.keyExchange.deriveSharedKey(cardKeyData);
        byte[] encKey = deriveEncKey(sharedKey);
        byte[] macKey = deriveMacKey(sharedKey);
        // The card's token must match the one computed over our own key agreement data
        if (Arrays.equals(sendAuthToken(this.keyExchange.computeAuthToken(this.cipher, macKey, cardKeyData)), this.keyExchange.computeAuthToken(this.cipher, macKey, keyAgreementData))) {
            // The session starts with a send sequence counter of zero bytes, one cipher block
            // long.
            return new SecureMessaging(this.cipher, encKey, macKey, new byte[this.cipher.blockSize()]);
        }
        throw new ApduException("Autenticación fallida, los tokens son diferentes");
    }

    /**
     * Maps a bit length to a KeyDerivation method; for example 128 selects key128, while any other
     * size, such as 160, throws IllegalArgumentException.
     */
    public final byte[] deriveKey(int size, byte[] secret, int counter) {
        KeyDerivation keyDerivation = new KeyDerivation(secret, counter);
        if (size == 112) {
            return keyDerivation.key112();
        }
        if (size == 128) {
            return keyDerivation.key128();
        }
        if (size == 192) {
            return keyDerivation.key192();
        }
        if (size == 256) {
            return keyDerivation.key256();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Unknown key size: ");
        sb.append(size);
        throw new IllegalArgumentException(sb.toString());
    }

    public final byte[] sendGeneralAuthenticate(boolean commandChaining, byte[] data, int responseTag) {
        // 0x10 in the class byte marks a chained command
        GeneralAuthenticateCommand generalAuthenticateCommand = new GeneralAuthenticateCommand((byte) (!commandChaining ? 0 : 16), data);
        ResponseApdu response = this.channel.transmit(generalAuthenticateCommand);
        // For an unrecognized status, parseResponse may return an exception, which is thrown; a
        // null result lets processing continue.
        if (!response.isKnownStatus()) {
            ApduException error = generalAuthenticateCommand.parseResponse(response);
            if (error != null) {
                throw error;
            }
        }
        // Status 0x6883 asks for the command to be sent again
        ResponseApdu finalResponse = response.getStatusWord() == 26755 ? this.channel.transmit(generalAuthenticateCommand) : response;
        // The reply body is parsed as ASN.1, and from the items getItemsByTag(16) returns, the
        // value of the first one whose own tag equals responseTag is returned. The resent reply in
        // the 0x6883 case is not status-checked again.
        List items = ((TlvList) ByteUtils.parseAsn1(finalResponse.getBodyWithoutSw())).getItemsByTag(16);
        for (Object item : items) {
            TlvItem tlvItem = (TlvItem) item;
            if (responseTag == tlvItem.getTag()) {
                return (byte[]) tlvItem.getValue();
            }
        }
        // The exception is thrown when no returned item carries the requested tag.
        throw new NullPointerException("Cannot find item in general authenticate");
    }

    /**
     * Nests a single item of the given tag inside a list built with tag 28; for example,
     * wrapTlv(3, key) yields the outer encoding holding an inner item tagged 3.
     */
    public static byte[] wrapTlv(int tag, byte[] data) {
        ArrayList items = new ArrayList();
        items.add(new TlvItem(tag, data));
        return new TlvList(28, items).toBytes();
    }
}
