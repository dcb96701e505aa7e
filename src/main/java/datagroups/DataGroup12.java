package datagroups;

/**
 * DG12, additional document details: issuing authority (5F19), date of issue (5F26), other
 * persons (5F1A), endorsements (5F1B), tax or exit requirements (5F1C) and personalization date
 * and system (5F55, 5F56).
 */
public final class DataGroup12 extends LdsFile {

    public DataGroup12(byte[] bytes) {
        super(bytes);
    }

    public String getIssuingAuthority() {
        return unfill(findText(0x5F19));
    }

    public String getDateOfIssue() {
        return findText(0x5F26);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        append(sb, "issuingAuthority", getIssuingAuthority());
        append(sb, "dateOfIssue", getDateOfIssue());
        append(sb, "otherPersons", unfill(findText(0x5F1A)));
        append(sb, "endorsements", unfill(findText(0x5F1B)));
        append(sb, "taxOrExitRequirements", unfill(findText(0x5F1C)));
        append(sb, "personalizationDate", findText(0x5F55));
        append(sb, "personalizationSystem", findText(0x5F56));
        return sb.toString();
    }

    public static void append(StringBuilder sb, String name, String value) {
        if (value == null || value.isEmpty())
            return;
        if (sb.length() > 0)
            sb.append('\n');
        sb.append(name).append(": ").append(value);
    }
}
