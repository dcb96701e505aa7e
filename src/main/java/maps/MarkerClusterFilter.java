/*
 * Marker manager for the map view's GoogleMap. Its click listeners get the first chance at a
 * marker click, and the map view is called only when none of them handled it.
 */
package maps;

import com.pelvera.maps.ui.XoneMapsViewEmbed;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.collections.MarkerManager;

/**
 * Marker manager that also passes marker clicks to the map view
 *
 */
public final class MarkerClusterFilter extends MarkerManager {

    public final XoneMapsViewEmbed mapView;

    public MarkerClusterFilter(final XoneMapsViewEmbed mapView) {
        super(mapView.getGoogleMap());
        this.mapView = mapView;
    }

    @Override
    public boolean onMarkerClick(Marker item) {
        // The || short-circuits, so the map view's handler is skipped once super returns true.
        return super.onMarkerClick(item) || this.mapView.onMarkerClick(item);
    }
}
