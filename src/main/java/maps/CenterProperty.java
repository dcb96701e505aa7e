package maps;

import android.util.Property;

import com.google.android.gms.maps.model.LatLng;

import e4.f_2;

/**
 * Property exposing the "center" position of a map element
 *
 */
public final class CenterProperty extends Property<f_2, LatLng> {

    /**
     * Creates a property
     */
    public CenterProperty() {
        // The name "center" and the LatLng type identify this property to generic callers such as
        // ObjectAnimator, with no reflection.
        super(LatLng.class, "center");
    }

    public LatLng getCenter(final f_2 holder) {
        return holder.a();
    }

    public void setCenter(final f_2 holder, final LatLng center) {
        holder.c(center);
    }

    @Override
    public LatLng get(f_2 holder) {
        return getCenter(holder);
    }

    @Override
    public void set(f_2 holder, LatLng value) {
        setCenter(holder, value);
    }
}
