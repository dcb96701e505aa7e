package ec;

import org.bouncycastle.math.ec.ECPoint;

/**
 * A point of an EcCurve from its affine coordinates; construction checks it lies on the curve.
 */
public final class EcPoint {
    private final EcCurve curve;
    private final ECPoint point;

    public EcPoint(EcCurve curve, FieldElement x, FieldElement y) {
        this.curve = curve;
        this.point = curve.getCurve().validatePoint(x.toBigInteger(), y.toBigInteger());
    }

    public EcCurve getCurve() {
        return curve;
    }

    public ECPoint getPoint() {
        return point;
    }
}
