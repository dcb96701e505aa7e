package gnss;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.os.Build;

/**
 * GNSS status callback for API 24 and up that reports the start and stop of the location engine
 * to a legacy GpsStatus listener, as GPS_EVENT_STARTED and GPS_EVENT_STOPPED.
 */
@TargetApi(Build.VERSION_CODES.N)
public final class ForwardingGnssStatusCallback extends GnssStatus.Callback {

    private final GpsStatus.Listener listener;

    public ForwardingGnssStatusCallback(GpsStatus.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onStarted() {
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
    }

    @Override
    public void onStopped() {
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
    }
}
