package maps;

import android.content.Context;

import com.pelvera.maps.ui.XoneMapsViewEmbed;

import e4.o_2;

import java.util.ArrayList;
import java.util.Collection;

import markers.MarkerData;

/**
 * Clustering manager for map
 *
 */
public final class MarkerClusterManager extends d6.c_2 {

    /**
     * Every item passed to c or addMarker is recorded here, duplicates included, so getMarkers can
     * return them.
     */
    public final Collection<MarkerData> markers;

    public MarkerClusterManager(final Context context, final XoneMapsViewEmbed mapView) {
        super(context, mapView.getGoogleMap(), mapView.getMarkerManager());
        this.markers = new ArrayList<>();
    }

    @Override
    public boolean c(final Collection markers) {
        boolean result = super.c(markers);
        this.markers.addAll(markers);
        return result;
    }

    public boolean addMarker(final MarkerData r) {
        boolean result = super.b(r);
        this.markers.add(r);
        return result;
    }

    public void resetClusters(final boolean isCancelCluster) {
        super.d();
        // When isCancelCluster is true, the base reset still runs but the recorded items are kept.
        if (!isCancelCluster) this.markers.clear();
    }

    public Collection<MarkerData> getMarkers() {
        return this.markers;
    }

    @Override
    public boolean r(o_2 item) {
        // The cast throws ClassCastException unless a MarkerClusterFilter is in place.
        MarkerClusterFilter filter = (MarkerClusterFilter) j();
        return filter.r(item);
    }
}
