/*
 * Exposes a map Marker's position as a LatLng property named "position". Animators can move a
 * marker by calling set repeatedly, and set writes through to the Marker via setPosition.
 */
package maps;

import android.util.Property;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.model.Marker;

/**
 * Property exposing the "position" of a marker
 *
 */
public final class PositionProperty extends Property<Marker, LatLng> {

    /**
     * Creates a property
     */
    public PositionProperty() {
        super(LatLng.class, "position");
    }

    public LatLng getPosition(final Marker marker) {
        return marker.getPosition();
    }

    public void setPosition(final Marker marker, final LatLng position) {
        marker.setPosition(position);
    }

    @Override
    public LatLng get(Marker marker) {
        return getPosition(marker);
    }

    @Override
    public void set(Marker marker, LatLng value) {
        // Each call moves the marker immediately, with no interpolation of its own.
        setPosition(marker, value);
    }
}
