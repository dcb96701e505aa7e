package datagroups;

import android.text.TextUtils;

import dnie.util.ByteUtils;

/**
 * DG11, additional personal details: full name (5F0E), personal number (5F10), place of birth
 * (5F11), address (5F42, STREET<LOCALITY<PROVINCE), telephone (5F12), profession (5F13), title
 * (5F14), personal summary (5F15), other travel document numbers (5F17) and custody information
 * (5F18).
 */
public final class DataGroup11 extends LdsFile {

    public DataGroup11(byte[] bytes) {
        super(bytes);
    }

    public String getIcaoName() {
        return unfill(findText(0x5F0E).replace("<<", ", "));
    }

    public String getDniNumber() {
        return unfill(findText(0x5F10));
    }

    public String getBirthPlace() {
        return joinParts(findText(0x5F11));
    }

    public String[] getAddressParts() {
        return findText(0x5F42).split("<");
    }

    public String getAddress() {
        return joinParts(findText(0x5F42));
    }

    public String getStreet() {
        return ByteUtils.getStringAt(getAddressParts(), 0).trim();
    }

    public String getLocality() {
        return ByteUtils.getStringAt(getAddressParts(), 1).trim();
    }

    public String getProvince() {
        return ByteUtils.getStringAt(getAddressParts(), 2).trim();
    }

    public String getPhone() {
        return unfill(findText(0x5F12));
    }

    public String getProfession() {
        return unfill(findText(0x5F13));
    }

    public String getTitle() {
        return unfill(findText(0x5F14));
    }

    public String getSummary() {
        return unfill(findText(0x5F15));
    }

    public String getOtherInfo() {
        return unfill(findText(0x5F17));
    }

    public String getCustodyInfo() {
        return unfill(findText(0x5F18));
    }

    /**
     * "A<B<<C" gives "A, B, C".
     */
    public static String joinParts(String text) {
        final StringBuilder sb = new StringBuilder();
        for (String part : text.split("<")) {
            if (TextUtils.isEmpty(part.trim()))
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(part.trim());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getIcaoName() + " (" + getDniNumber() + "), " + getAddress();
    }
}
