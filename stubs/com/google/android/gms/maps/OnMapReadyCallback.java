// Stand-in for Google Play services Maps (play-services-maps is not served by any registry here): only the members the app and android-maps-utils call.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
