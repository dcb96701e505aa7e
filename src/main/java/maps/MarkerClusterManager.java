/*
 * Cluster manager that also keeps its own list of each MarkerData added. Items can outlive a
 * cluster reset and be read back through getMarkers. Marker clicks are routed through the map
 * view's MarkerClusterFilter.
 */
package maps;

import android.content.Context;

import com.pelvera.maps.ui.XoneMapsViewEmbed;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;

import markers.MarkerData;

/**
 * Clustering manager for map
 *
 */
public final class MarkerClusterManager extends ClusterManager<MarkerData> {

    public final Collection<MarkerData> markers;

    public MarkerClusterManager(final Context context, final XoneMapsViewEmbed mapView) {
        super(context, mapView.getGoogleMap(), mapView.getMarkerManager());
        // Keeps items in insertion order, and keeps duplicates when the same item is added twice.
        this.markers = new ArrayList<>();
    }

    @Override
    public boolean addItems(final Collection markers) {
        boolean result = super.addItems(markers);
        this.markers.addAll(markers);
        return result;
    }

    public boolean addMarker(final MarkerData r) {
        boolean result = super.addItem(r);
        this.markers.add(r);
        return result;
    }

    public void resetClusters(final boolean isCancelCluster) {
        super.clearItems();
        // With isCancelCluster true, the clustering library drops its items but this list keeps
        // them.
        if (!isCancelCluster) this.markers.clear();
    }

    public Collection<MarkerData> getMarkers() {
        return this.markers;
    }

    @Override
    public boolean onMarkerClick(Marker item) {
        // Assumes the marker manager passed from the map view is a MarkerClusterFilter; any other
        // type throws ClassCastException.
        MarkerClusterFilter filter = (MarkerClusterFilter) getMarkerManager();
        return filter.onMarkerClick(item);
    }
}
