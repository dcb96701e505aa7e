package ec;

import java.math.BigInteger;

/**
 * An element of the prime field of q.
 */
public final class FieldElement {
    private final BigInteger q;
    private final BigInteger value;

    public FieldElement(BigInteger q, BigInteger value) {
        if (value.signum() < 0 || value.compareTo(q) >= 0)
            throw new IllegalArgumentException("Value not in the field");
        this.q = q;
        this.value = value;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger toBigInteger() {
        return value;
    }
}
