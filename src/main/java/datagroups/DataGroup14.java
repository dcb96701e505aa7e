package datagroups;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/**
 * DG14, the chip's SecurityInfos (a SET of SEQUENCEs led by the protocol OID).
 */
public final class DataGroup14 extends LdsFile {

    public DataGroup14(byte[] bytes) {
        super(bytes);
    }

    /**
     * One line per SecurityInfo: its protocol OID.
     */
    @Override
    public String toString() {
        final byte[] set = find(0x31);
        if (set == null)
            return "";
        final StringBuilder sb = new StringBuilder();
        try {
            final ASN1Set infos = ASN1Set.getInstance(ASN1Primitive.fromByteArray(encodeSet(set)));
            for (ASN1Encodable info : infos) {
                final ASN1Encodable first = ASN1Sequence.getInstance(info).getObjectAt(0);
                if (sb.length() > 0)
                    sb.append('\n');
                sb.append(ASN1ObjectIdentifier.getInstance(first).getId());
            }
        } catch (Exception e) {
            return sb.toString();
        }
        return sb.toString();
    }

    public static byte[] encodeSet(byte[] contents) {
        return app.keys.DerEncoder.encode(app.keys.Asn1Tag.Set, contents);
    }
}
