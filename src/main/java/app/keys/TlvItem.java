package app.keys;

/**
 * A primitive context-specific data object: TlvItem(7, x) encodes as 87 len x.
 */
public final class TlvItem {
    private final int tag;
    private final byte[] value;

    public TlvItem(int tag, byte[] value) {
        this.tag = tag;
        this.value = value == null ? new byte[0] : value.clone();
    }

    /**
     * The tag number, without the class bits.
     */
    public int getTag() {
        return tag;
    }

    public Object getValue() {
        return value.clone();
    }

    public byte[] toBytes() {
        return DerEncoder.encode(DerEncoder.identifier(Asn1Tag.Tagged.getMask(), tag), value);
    }

    public byte[] getEncoded() {
        return toBytes();
    }

    @Override
    public String toString() {
        return "[" + tag + "] " + value.length + " bytes";
    }
}
