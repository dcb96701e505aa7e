// Stand-in for Google Play services Maps (play-services-maps is not served by any registry here): only the members the app and android-maps-utils call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, map.getCameraPosition().zoom));
    }

    /**
     * Centres on the bounds at the largest zoom that shows them inside the view less the padding.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double lngSpan = Math.max(1e-9, bounds.northeast.longitude - bounds.southwest.longitude);
            double latSpan = Math.max(1e-9, bounds.northeast.latitude - bounds.southwest.latitude);
            double width = Math.max(1, map.getViewWidth() - 2 * padding);
            double height = Math.max(1, map.getViewHeight() - 2 * padding);
            double zoom = Math.min(Math.log(360.0 * width / (256 * lngSpan)), Math.log(360.0 * height / (256 * latSpan))) / Math.log(2);
            zoom = Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) zoom);
        });
    }
}
