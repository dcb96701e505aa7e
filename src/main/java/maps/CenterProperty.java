/*
 * Lets android.util.Property users, such as animators, read and write a map Circle's center as a
 * LatLng. get and set delegate to the Circle's own accessors.
 */
package maps;

import android.util.Property;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.model.Circle;

/**
 * Property exposing the "center" position of a map element
 *
 */
public final class CenterProperty extends Property<Circle, LatLng> {

    /**
     * Creates a property
     */
    public CenterProperty() {
        // Declares LatLng as the value type and "center" as the property name.
        super(LatLng.class, "center");
    }

    public LatLng getCenter(final Circle holder) {
        return holder.getCenter();
    }

    public void setCenter(final Circle holder, final LatLng center) {
        holder.setCenter(center);
    }

    @Override
    public LatLng get(Circle holder) {
        return getCenter(holder);
    }

    @Override
    public void set(Circle holder, LatLng value) {
        setCenter(holder, value);
    }
}
