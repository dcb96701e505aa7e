/*
 * Wraps a local-only hotspot reservation for scripts, exposing its security type, SSID and
 * passphrase as strings and letting a script release the reservation. Two constructors fill the
 * same fields, one from a SoftApConfiguration and one from a WifiConfiguration. Each maps its
 * configuration's security setting to one of a small set of lowercase labels. The getters turn a
 * null field into an empty string, so scripts never receive null from them.
 */
package com.pelvera.android.script.data;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelvera.annotations.ScriptAllowed;

import java.util.BitSet;

/** JSDoc
 * Local-only hotspot network reserved on the device.
 *
 * @package data
 */
@ScriptAllowed
public final class LocalNetwork {
    public final WifiManager.LocalOnlyHotspotReservation reservation;

    public final String type;
    public final String ssid;
    public final String password;

    @ScriptAllowed
    public void close() {
        // Below Oreo the call fails with UnsupportedOperationException and the reservation is left
        // untouched.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            throw new UnsupportedOperationException("Close" + "(): Not available on Android versions below Oreo");

        reservation.close();
    }

    @ScriptAllowed
    public String getPassword() {
        return password == null ? "" : password;
    }

    @ScriptAllowed
    public String getSsid() {
        return ssid == null ? "" : ssid;
    }

    @ScriptAllowed
    public String getType() {
        return type == null ? "" : type;
    }

    public LocalNetwork(WifiManager.LocalOnlyHotspotReservation reservation,
                        SoftApConfiguration config) {
        this.reservation = reservation;

        String type;
        // Any security type other than the four listed here is reported as "unknown".
        switch(config.getSecurityType()) {
            case SoftApConfiguration.SECURITY_TYPE_OPEN:
                type = "open";
                break;
            case SoftApConfiguration.SECURITY_TYPE_WPA2_PSK:
                type = "wpa2_psk";
                break;
            case SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION:
                type = "wpa3_sae_transition";
                break;
            case SoftApConfiguration.SECURITY_TYPE_WPA3_SAE:
                type = "wpa3_sae";
                break;
            default:
                type = "unknown";
                break;
        }

        this.type = type;
        this.ssid = config.getSsid();
        this.password = config.getPassphrase();
    }

    public LocalNetwork(WifiManager.LocalOnlyHotspotReservation reservation,
                        WifiConfiguration config) {
        this.reservation = reservation;

        this.ssid = config.SSID;
        this.password = config.preSharedKey;

        String type;

        BitSet bs = config.allowedKeyManagement;
        // Checks run in order, so a configuration allowing both WPA_PSK and WPA_EAP is labelled
        // "wpa2_psk". Only when no listed key management bit is set does a non-null first WEP key
        // give "wep"; otherwise the network is "open".
        if(bs.get(WifiConfiguration.KeyMgmt.WPA_PSK))
            type = "wpa2_psk";
        else if(bs.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                bs.get(WifiConfiguration.KeyMgmt.IEEE8021X))
            type = "wpa_eap";
        else if(config.wepKeys[0] != null)
            type = "wep";
        else
            type = "open";

        this.type = type;
    }
}
