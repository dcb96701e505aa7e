package pace;

import ec.EcCurve;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

import dnie.util.ByteUtils;

/**
 * Elliptic-curve generic mapping over the standardized domain parameters 8 to 18.
 */
public final class EcdhKeyExchange extends KeyExchange {
    public final EcCurve curve;
    public BigInteger mappingPrivateKey;
    public ECPoint mappedGenerator;
    public BigInteger ephemeralPrivateKey;

    public EcdhKeyExchange(PaceInfo paceInfo) {
        super(paceInfo);
        final X9ECParameters parameters = ECNamedCurveTable.getByName(curveName(paceInfo.getParameterId()));
        this.curve = new EcCurve(parameters);
    }

    public static String curveName(int parameterId) {
        switch (parameterId) {
            case 8:
                return "secp192r1";
            case 9:
                return "brainpoolP192r1";
            case 10:
                return "secp224r1";
            case 11:
                return "brainpoolP224r1";
            case 12:
                return "secp256r1";
            case 13:
                return "brainpoolP256r1";
            case 14:
                return "brainpoolP320r1";
            case 15:
                return "secp384r1";
            case 16:
                return "brainpoolP384r1";
            case 17:
                return "brainpoolP512r1";
            case 18:
                return "secp521r1";
            default:
                throw new UnsupportedOperationException("Parameter ID " + parameterId + " is not an elliptic curve");
        }
    }

    public BigInteger newPrivateKey() {
        return BigIntegers.createRandomInRange(BigInteger.ONE, curve.getOrder().subtract(BigInteger.ONE), random);
    }

    public ECPoint decodePoint(byte[] encoded) {
        return ByteUtils.decodeEcPoint(encoded, curve).getPoint();
    }

    @Override
    public byte[] generateMappingKey(byte[] nonce) {
        this.nonce = nonce;
        mappingPrivateKey = newPrivateKey();
        return curve.getGenerator().multiply(mappingPrivateKey).normalize().getEncoded(false);
    }

    /**
     * G' = s * G + SK_map * PK_map(card); the result is our ephemeral key on G'.
     */
    @Override
    public byte[] generateKeyAgreementData(byte[] cardMappingKey) {
        final ECPoint shared = decodePoint(cardMappingKey).multiply(mappingPrivateKey);
        mappedGenerator = curve.getGenerator().multiply(new BigInteger(1, nonce)).add(shared).normalize();
        ephemeralPrivateKey = newPrivateKey();
        return mappedGenerator.multiply(ephemeralPrivateKey).normalize().getEncoded(false);
    }

    /**
     * The x coordinate of SK_eph * PK_eph(card).
     */
    @Override
    public byte[] deriveSharedKey(byte[] cardPublicKey) {
        final ECPoint shared = decodePoint(cardPublicKey).multiply(ephemeralPrivateKey).normalize();
        return BigIntegers.asUnsignedByteArray(curve.getFieldSize(), shared.getAffineXCoord().toBigInteger());
    }

    @Override
    public int publicKeyTag() {
        return 6;
    }
}
