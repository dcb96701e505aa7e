package com.pelvera.android.dniemanager.provider;

import java.security.PrivateKey;

/**
 * Private key that never leaves the card: it is a name on the card and signing is done by the
 * card.
 */
public final class DniePrivateKey implements PrivateKey {

    private final transient DnieCard card;
    private final String name;
    private final String algorithm;

    public DniePrivateKey(DnieCard card, String name, String algorithm) {
        this.card = card;
        this.name = name;
        this.algorithm = algorithm;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * The key cannot be exported.
     */
    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    public byte[] sign(byte[] data, String alg) {
        return card.sign(data, alg, name);
    }

    @Override
    public String toString() {
        return "DNIe private key " + name + " (" + algorithm + ")";
    }
}
