package maps;

import android.util.Property;

import com.google.android.gms.maps.model.LatLng;

import e4.o_2;

/**
 * Property exposing the "position" of a marker
 *
 */
public final class PositionProperty extends Property<o_2, LatLng> {

    /**
     * Creates a property
     */
    public PositionProperty() {
        // The name "position" and the LatLng type identify this property to generic callers such
        // as ObjectAnimator, with no reflection.
        super(LatLng.class, "position");
    }

    public LatLng getPosition(final o_2 marker) {
        return marker.c();
    }

    public void setPosition(final o_2 marker, final LatLng position) {
        marker.p(position);
    }

    @Override
    public LatLng get(o_2 marker) {
        return getPosition(marker);
    }

    @Override
    public void set(o_2 marker, LatLng value) {
        setPosition(marker, value);
    }
}
