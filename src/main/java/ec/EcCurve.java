package ec;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * The domain parameters of a prime curve: the curve, its generator and order.
 */
public final class EcCurve {
    private final ECCurve curve;
    private final ECPoint generator;
    private final BigInteger order;

    public EcCurve(X9ECParameters parameters) {
        this(parameters.getCurve(), parameters.getG(), parameters.getN());
    }

    public EcCurve(ECCurve curve, ECPoint generator, BigInteger order) {
        this.curve = curve;
        this.generator = generator;
        this.order = order;
    }

    /**
     * The prime of the field.
     */
    public BigInteger getQ() {
        return curve.getField().getCharacteristic();
    }

    public ECCurve getCurve() {
        return curve;
    }

    public ECPoint getGenerator() {
        return generator;
    }

    public BigInteger getOrder() {
        return order;
    }

    /**
     * Bytes of one coordinate.
     */
    public int getFieldSize() {
        return (curve.getFieldSize() + 7) / 8;
    }
}
