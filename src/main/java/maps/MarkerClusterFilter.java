package maps;

import com.pelvera.maps.ui.XoneMapsViewEmbed;

import e4.o_2;

/**
 * Marker manager that also passes marker clicks to the map view
 *
 */
public final class MarkerClusterFilter extends g6.c_2 {

    public final XoneMapsViewEmbed mapView;

    public MarkerClusterFilter(final XoneMapsViewEmbed mapView) {
        super(mapView.getGoogleMap());
        this.mapView = mapView;
    }

    @Override
    public boolean r(o_2 item) {
        // A click counts as handled if the base manager handles it. The map view is asked only
        // when the base manager does not.
        return super.r(item) || this.mapView.r(item);
    }
}
