package app.keys;

/**
 * ASN.1 identifier bits and the universal tag numbers the DER code reads and writes. For the
 * class and form bits getMask is the bit to test in an identifier octet; for a universal type it
 * is the identifier octet itself (SEQUENCE and SET with the constructed bit).
 */
public enum Asn1Tag {
    Constructed(0x20, -1),
    Application(0x40, -1),
    Tagged(0x80, -1),
    Integer(0x02, 2),
    BitString(0x03, 3),
    OctetString(0x04, 4),
    Null(0x05, 5),
    ObjectIdentifier(0x06, 6),
    Utf8String(0x0C, 12),
    Sequence(0x30, 16),
    Set(0x31, 17),
    PrintableString(0x13, 19),
    UtcTime(0x17, 23),
    Unknown(0x00, -1);

    private final int mask;
    private final int number;

    Asn1Tag(int mask, int number) {
        this.mask = mask;
        this.number = number;
    }

    public int getMask() {
        return mask;
    }

    public int getNumber() {
        return number;
    }

    /**
     * The universal type with this tag number, or Unknown.
     */
    public static Asn1Tag fromTagNumber(int tagNumber) {
        for (Asn1Tag tag : values()) {
            if (tag.number == tagNumber)
                return tag;
        }
        return Unknown;
    }
}
