/*
 * Gathers telephony and hardware identifiers once, in the constructor, into final fields, and
 * formats the non-empty ones as lines for DeviceInfo's report. The READ_PHONE_STATE permission and
 * the API level decide each telephony field. Without the permission the IDs stay empty. Below API
 * 23 the phone count is -1. From API 29 the per-slot IDs hold a fixed explanatory text instead of
 * a lookup. The Wi-Fi MAC address and Android ID are read through Utils whether or not the
 * permission is granted.
 */
package app.backup;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.permissions.PermissionsManager;

import com.pelvera.android.utils.Utils;

public final class DeviceIdentifiers
{
    public final String androidId;
    public final String deviceId;
    /**
     * -1 marks an API level below 23, where the count is not queried; toString leaves it out.
     */
    public final int phoneCount;
    public final String primaryDeviceId;
    public final String secondaryDeviceId;
    public final String wifiMacAddress;
    
    public DeviceIdentifiers(final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager)Utils.getSystemServiceOf(context, "phone");
        if (PermissionsManager.isSingleGranted(context, "android.permission.READ_PHONE_STATE")) {
            this.deviceId = Utils.getDeviceId(context);
        }
        else {
            this.deviceId = "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.phoneCount = telephonyManager.getPhoneCount();
        }
        else {
            this.phoneCount = -1;
        }
        if (PermissionsManager.isSingleGranted(context, "android.permission.READ_PHONE_STATE")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.primaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
                this.secondaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Slot 0 is read only when at least one phone is reported, and slot 1 only when
                // two or more are; for example, a count of 1 gives a primary ID and an empty
                // secondary ID.
                if (this.phoneCount >= 1) {
                    this.primaryDeviceId = telephonyManager.getDeviceId(0);
                    if (this.phoneCount >= 2) {
                        this.secondaryDeviceId = telephonyManager.getDeviceId(1);
                    }
                    else {
                        this.secondaryDeviceId = "";
                    }
                }
                else {
                    this.primaryDeviceId = "";
                    this.secondaryDeviceId = "";
                }
            }
            else {
                this.primaryDeviceId = "";
                this.secondaryDeviceId = "";
            }
        }
        else {
            this.primaryDeviceId = "";
            this.secondaryDeviceId = "";
        }
        this.wifiMacAddress = Utils.getWifiMacAddress(context);
        this.androidId = Utils.getDeviceIdentifier(context);
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Each line starts with a newline rather than ending with one, so the result can be
        // appended directly after other text, as DeviceInfo.toString does.
        if (!TextUtils.isEmpty(this.deviceId)) {
            sb.append("\nDevice ID: ");
            sb.append(this.deviceId);
        }
        if (!TextUtils.isEmpty(this.primaryDeviceId)) {
            sb.append("\nPrimary device ID: ");
            sb.append(this.primaryDeviceId);
        }
        if (!TextUtils.isEmpty(this.secondaryDeviceId)) {
            sb.append("\nSecondary device ID: ");
            sb.append(this.secondaryDeviceId);
        }
        // Both zero and the -1 marker are left out of the text.
        if (this.phoneCount > 0) {
            sb.append("\nPhone count: ");
            sb.append(this.phoneCount);
        }
        if (!TextUtils.isEmpty(this.wifiMacAddress)) {
            sb.append("\nWiFi MAC address: ");
            sb.append(this.wifiMacAddress);
        }
        if (!TextUtils.isEmpty(this.androidId)) {
            sb.append("\nAndroid ID: ");
            sb.append(this.androidId);
        }
        return sb.toString();
    }
}
