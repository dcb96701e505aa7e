package asn1;

/**
 * A decoded ASN.1 value of a type the decoder does not turn into a Java object (context-specific
 * tags, integers, strings...): its tag byte and its content octets.
 */
public final class AsnValue {
    public final int tag;
    public final byte[] value;

    public AsnValue(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public Object getValue() {
        return value;
    }
}
