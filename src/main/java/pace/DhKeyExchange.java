package pace;

import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * Diffie-Hellman generic mapping over the standardized groups 0 to 2 (RFC 5114), given their
 * parameters.
 */
public final class DhKeyExchange extends KeyExchange {
    public final DHParameters parameters;
    public BigInteger mappingPrivateKey;
    public BigInteger mappedGenerator;
    public BigInteger ephemeralPrivateKey;

    public DhKeyExchange(PaceInfo paceInfo) {
        super(paceInfo);
        parameters = standardGroup(paceInfo.getParameterId());
    }

    /**
     * Groups 0 to 2 are the RFC 5114 groups, which the BouncyCastle release in use no longer
     * ships; any other ID is not a DH group.
     */
    public static DHParameters standardGroup(int parameterId) {
        if (parameterId >= 0 && parameterId <= 2)
            throw new UnsupportedOperationException("RFC 5114 DH group " + parameterId + " is not available");
        throw new UnsupportedOperationException("Parameter ID " + parameterId + " is not a DH group");
    }

    public int size() {
        return (parameters.getP().bitLength() + 7) / 8;
    }

    public BigInteger newPrivateKey() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, parameters.getQ().subtract(BigInteger.ONE), random);
    }

    @Override
    public byte[] generateMappingKey(byte[] nonce) {
        this.nonce = nonce;
        mappingPrivateKey = newPrivateKey();
        return BigIntegers.asUnsignedByteArray(size(), parameters.getG().modPow(mappingPrivateKey, parameters.getP()));
    }

    /**
     * g' = g^s * PK_map(card)^SK_map mod p; the result is our ephemeral key on g'.
     */
    @Override
    public byte[] generateKeyAgreementData(byte[] cardMappingKey) {
        final BigInteger p = parameters.getP();
        final BigInteger h = new BigInteger(1, cardMappingKey).modPow(mappingPrivateKey, p);
        mappedGenerator = parameters.getG().modPow(new BigInteger(1, nonce), p).multiply(h).mod(p);
        ephemeralPrivateKey = newPrivateKey();
        return BigIntegers.asUnsignedByteArray(size(), mappedGenerator.modPow(ephemeralPrivateKey, p));
    }

    @Override
    public byte[] deriveSharedKey(byte[] cardPublicKey) {
        return BigIntegers.asUnsignedByteArray(size(), new BigInteger(1, cardPublicKey).modPow(ephemeralPrivateKey, parameters.getP()));
    }

    @Override
    public int publicKeyTag() {
        return 4;
    }
}
