package asn1;

/**
 * A decoded ASN.1 OBJECT IDENTIFIER, kept in dotted form such as "1.3.6.1.5.5.7.48.2".
 */
public final class AsnObjectId {
    public final String id;

    public AsnObjectId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
