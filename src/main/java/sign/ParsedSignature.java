package sign;

/**
 * The signed value (the OCTET STRING) of a parsed signature block.
 */
public final class ParsedSignature {
    private final byte[] value;

    public ParsedSignature(byte[] value) {
        this.value = value.clone();
    }

    public byte[] getValue() {
        return value.clone();
    }
}
