package app.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.util.IniFile;

/**
 * Parsed once from license.ini. A 24-character license number carries the mid at positions 18–21
 * and the pin at 22–23.
 */
public final class TrackingLicense {
    public final String deviceId;
    public final String licenseNumber;
    public final int mid;
    public final int pin;
    public final int operIdLength;

    public TrackingLicense(Context context, IniFile ifhLicense) {
        super();
        if (ifhLicense == null) {
            throw new NullPointerException("ifhLicense == null");
        }
        final String sLicenseNumber = ifhLicense.getString("license");
        // An empty or absent license throws NullPointerException, not IllegalArgumentException.
        if (TextUtils.isEmpty(sLicenseNumber)) {
            throw new NullPointerException("sLicenseNumber == null");
        }
        if (sLicenseNumber.length() != 24) {
            throw new IllegalArgumentException("sLicenseNumber.length() != 24");
        }
        deviceId = Utils.getDeviceId(context);
        licenseNumber = sLicenseNumber;
        // Both slices must be digits, or NumberFormatException is thrown. Example: a license
        // ending in "123407" gives mid 1234 and pin 7.
        mid = Integer.parseInt(licenseNumber.substring(18, 22));
        pin = Integer.parseInt(licenseNumber.substring(22, 24));
        // Length of the OPERID value built by createOperId; 100 when the key is unset.
        operIdLength = ifhLicense.getInt("OperIdLength", 100);
    }

    public int getPin() {
        return pin;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public int getMid() {
        return mid;
    }

    public int getOperIdLength() {
        return operIdLength;
    }
}
