package datagroups;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * DG1: the machine readable zone (5F1F). The ID card form (TD1) has three lines of 30
 * characters: document type, issuer, document number and optional data (the DNI number); birth
 * date, sex, expiry date, nationality; then SURNAMES<<NAMES.
 */
public final class DataGroup1 extends LdsFile {
    public final String mrz;

    public DataGroup1(byte[] bytes) {
        super(bytes);
        final byte[] value = find(0x5F1F);
        mrz = value == null ? "" : new String(value, StandardCharsets.US_ASCII).replace("\n", "").replace("\r", "");
    }

    public String field(int start, int end) {
        return mrz.length() >= end ? mrz.substring(start, end) : "";
    }

    public boolean isTd1() {
        return mrz.length() == 90;
    }

    public String getMrz() {
        return mrz;
    }

    public String getDocumentType() {
        return unfill(field(0, 2));
    }

    public String getIssuer() {
        return unfill(field(2, 5));
    }

    public String getDocumentNumber() {
        return unfill(isTd1() ? field(5, 14) : field(44, 53));
    }

    public String getOptionalData() {
        return unfill(isTd1() ? field(15, 30) : field(72, 86));
    }

    /**
     * Spanish cards carry the DNI number at the start of the optional data.
     */
    public String getDniNumber() {
        final String optional = getOptionalData();
        final int space = optional.indexOf(' ');
        return space < 0 ? optional : optional.substring(0, space);
    }

    public String getDateOfBirthAsString() {
        return isTd1() ? field(30, 36) : field(57, 63);
    }

    public String getSex() {
        return unfill(isTd1() ? field(37, 38) : field(64, 65));
    }

    public String getDateOfExpiryAsString() {
        return isTd1() ? field(38, 44) : field(65, 71);
    }

    public String getNationality() {
        return unfill(isTd1() ? field(45, 48) : field(54, 57));
    }

    public String getNameField() {
        return isTd1() ? field(60, 90) : field(5, 44);
    }

    public String getSurname() {
        final String names = getNameField();
        final int separator = names.indexOf("<<");
        return unfill(separator < 0 ? names : names.substring(0, separator));
    }

    public String getName() {
        final String names = getNameField();
        final int separator = names.indexOf("<<");
        return separator < 0 ? "" : unfill(names.substring(separator + 2));
    }

    /**
     * YYMMDD; birth years after the current one are read as 19YY.
     */
    public Date getDateOfBirth() {
        return parseDate(getDateOfBirthAsString(), true);
    }

    public Date getDateOfExpiry() {
        return parseDate(getDateOfExpiryAsString(), false);
    }

    public static Date parseDate(String yymmdd, boolean past) {
        if (yymmdd == null || yymmdd.length() != 6 || yymmdd.contains("<"))
            return null;
        try {
            final int yy = Integer.parseInt(yymmdd.substring(0, 2));
            final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            int year = 2000 + yy;
            if (past && year > currentYear)
                year -= 100;
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(year + yymmdd.substring(2));
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return mrz;
    }
}
