package gnss;

import android.location.GnssStatus;

import com.pelvera.maps.services.XoneGPSService;

/**
 * GNSS status callback of the GPS service on Android 11 and later: it keeps the service's count
 * of satellites used in the last fix.
 */
public final class SatelliteCountCallback extends GnssStatus.Callback {
    public final XoneGPSService service;

    public SatelliteCountCallback(XoneGPSService service) {
        this.service = service;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        int used = 0;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            if (status.usedInFix(i)) {
                used++;
            }
        }
        service.satelliteCount = used;
    }
}
