package animation;

import com.google.android.gms.maps.model.LatLng;

/**
 * Evaluator for animating a map position: a straight step between two points, crossing the
 * antimeridian the short way.
 */
public abstract class LatLngInterpolator {

    public static LatLng interpolate(final float fraction, final LatLng from, final LatLng to) {
        final double lat = (to.latitude - from.latitude) * fraction + from.latitude;
        double lngDelta = to.longitude - from.longitude;
        if (Math.abs(lngDelta) > 180) {
            lngDelta -= Math.signum(lngDelta) * 360;
        }
        final double lng = lngDelta * fraction + from.longitude;
        return new LatLng(lat, lng);
    }
}
