package datagroups;


/**
 * EF.COM: LDS version (5F01), Unicode version (5F36) and the tag list of the data groups
 * present (5C).
 */
public final class DocumentData extends LdsFile {

    public DocumentData(byte[] bytes) {
        super(bytes);
    }

    /**
     * The LDS version, such as "0107".
     */
    public String getId() {
        return findText(0x5F01);
    }

    /**
     * The Unicode version, such as "040000".
     */
    public String getLabel() {
        return findText(0x5F36);
    }

    /**
     * The tag list (one tag byte per data group present).
     */
    public byte[] getHash() {
        final byte[] list = find(0x5C);
        return list == null ? new byte[0] : list;
    }

    public boolean hasTag(int tag) {
        for (byte b : getHash()) {
            if ((b & 0xFF) == tag)
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "EF.COM LDS " + getId() + ", Unicode " + getLabel() + ", tags " + bytesToHex(getHash());
    }

    public static String bytesToHex(byte[] data) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
