package app.keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import dnie.util.ByteUtils;

/**
 * An application-class data object, such as the dynamic authentication data 7C of GENERAL
 * AUTHENTICATE: TlvList(28, items) encodes as 7C len items.
 */
public final class TlvList {
    private final boolean constructed;
    private final int tag;
    private final byte[] contents;

    public TlvList(boolean constructed, int tag, byte[] contents) {
        this.constructed = constructed;
        this.tag = tag;
        this.contents = contents == null ? new byte[0] : contents.clone();
    }

    /**
     * A constructed object holding the encodings of the items (TlvItem, TlvList, ObjectIdentifier
     * or ready-encoded byte[]), in order.
     */
    public TlvList(int tag, List items) {
        this(true, tag, encodeItems(items));
    }

    public static byte[] encodeItems(List items) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            final byte[] encoded;
            if (item instanceof TlvItem)
                encoded = ((TlvItem) item).toBytes();
            else if (item instanceof TlvList)
                encoded = ((TlvList) item).toBytes();
            else if (item instanceof ObjectIdentifier)
                encoded = ((ObjectIdentifier) item).getEncoded();
            else if (item instanceof byte[])
                encoded = (byte[]) item;
            else
                throw new IllegalArgumentException("Unknown TLV item " + item);
            out.write(encoded, 0, encoded.length);
        }
        return out.toByteArray();
    }

    public int getTag() {
        return tag;
    }

    public boolean isConstructed() {
        return constructed;
    }

    public byte[] getContents() {
        return contents.clone();
    }

    public byte[] toBytes() {
        final int classAndForm = Asn1Tag.Application.getMask() | (constructed ? Asn1Tag.Constructed.getMask() : 0);
        return DerEncoder.encode(DerEncoder.identifier(classAndForm, tag), contents);
    }

    /**
     * Reads the contents as the elements of a SEQUENCE (16) or SET (17) would be read, giving the
     * decoded items in order (TlvItem for context-specific items).
     */
    public List getItemsByTag(int universalTag) {
        if (universalTag != Asn1Tag.Sequence.getNumber() && universalTag != Asn1Tag.Set.getNumber())
            throw new IllegalArgumentException("Contents can only be read as SEQUENCE or SET, not " + universalTag);
        final List items = new ArrayList();
        final ByteArrayInputStream in = new ByteArrayInputStream(contents);
        Object item;
        while ((item = ByteUtils.readAsn1Object(in, contents.length)) != null)
            items.add(item);
        return items;
    }
}
