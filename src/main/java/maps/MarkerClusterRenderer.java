/*
 * Draws MarkerData items on the map and takes each cluster's appearance from its first item. When
 * that item has a cluster icon path and cluster icons enabled, a shared MarkerIconBuilder draws
 * the icon with the cluster's bucket label at the item's size, text size, colour and gravity.
 * Otherwise the library's default rendering is used. A single item uses its text icon path as the
 * marker image when one is set. With useCameraZoom, clustering depends on the camera zoom compared
 * with the map's maximum zoom.
 */
package maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.CameraPosition;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;

import markers.MarkerData;

/**
 * Defines rendering each marker in map, either clustered or not.
 *
 */
public final class MarkerClusterRenderer extends DefaultClusterRenderer<MarkerData> {

    public final Context context;
    public final boolean useCameraZoom;
    public final GoogleMap map;

    /**
     * Created on the first custom cluster icon and reused afterwards. Each use sets every builder
     * setting before createBitmap, so nothing carries over from the previous cluster.
     */
    public MarkerIconBuilder markerIconBuilder;

    public MarkerClusterRenderer(Context context, final GoogleMap map, boolean useCameraZoom, ClusterManager<MarkerData> k) {
        super(context, map, k);
        this.context = context;
        this.map = map;
        this.useCameraZoom = useCameraZoom;

        // Two or more nearby items may be drawn as one cluster.
        setMinClusterSize(2);
    }

    @Override
    public BitmapDescriptor getDescriptorForCluster(final Cluster<MarkerData> cluster) {

        String path;
        final Collection<? extends MarkerData> items = cluster.getItems();

        if (items == null || items.isEmpty()) {
            return super.getDescriptorForCluster(cluster);
        }

        // Only the first item's cluster settings are used; the other items' settings are ignored.
        final MarkerData markerData = items.iterator().next();
        path = markerData.getClusterIconPath();
        // Without a path, or with cluster icons disabled, the library's default cluster descriptor
        // is used.
        if (TextUtils.isEmpty(path)) {
            return super.getDescriptorForCluster(cluster);
        }
        if (!markerData.isClusterIconEnabled()) {
            return super.getDescriptorForCluster(cluster);
        }
        if (this.markerIconBuilder == null) {
            this.markerIconBuilder = new MarkerIconBuilder(context);
        }

        int width, height;
        float textSize;
        int textColor, gravity;
        CharSequence label;
        width = markerData.getClusterIconWidth();
        height = markerData.getClusterIconHeight();
        textSize = markerData.getClusterTextSize();
        textColor = markerData.getClusterTextColor();
        gravity = markerData.getClusterGravity();
        // The label comes from the library's bucketed cluster size, so a large cluster may show a
        // rounded-down value instead of its exact count.
        label = getClusterText(getBucket(cluster));

        // The background is loaded again from the file path on every call.
        final Drawable d = Drawable.createFromPath(path);
        this.markerIconBuilder.setBackground(d);
        this.markerIconBuilder.setTextSize(textSize);
        this.markerIconBuilder.setTextColor(textColor);
        this.markerIconBuilder.setWidth(width);
        this.markerIconBuilder.setHeight(height);
        this.markerIconBuilder.setGravity(gravity);
        this.markerIconBuilder.setLabel(label);

        return BitmapDescriptorFactory.fromBitmap(this.markerIconBuilder.createBitmap());
    }

    @Override
    public void onBeforeClusterItemRendered(final MarkerData r, final MarkerOptions markerOptions) {
        MarkerData cast = r;
        addTextIcon(cast, markerOptions);
    }

    @Override
    public void onBeforeClusterRendered(final Cluster<MarkerData> cluster, final MarkerOptions markerOptions) {

        String path, text_icon;
        final Collection<? extends MarkerData> items = cluster.getItems();

        if (items == null || items.isEmpty()) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            return;
        }

        final MarkerData markerData = items.iterator().next();
        path = markerData.getClusterIconPath();
        if (TextUtils.isEmpty(path)) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            return;
        }
        if (!markerData.isClusterIconEnabled()) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            return;
        }
        // With no text icon, the cluster gets the library's default single-item options, based on
        // its first item.
        if (TextUtils.isEmpty(text_icon = markerData.getTextIcon())) {
            super.onBeforeClusterItemRendered(markerData, markerOptions);
            return;
        }

        int num = getBucket(cluster);
        // A bucket of one or less shows the first item's text icon instead of a labelled cluster
        // image.
        if (num <= 1) {
            markerOptions.icon(BitmapDescriptorFactory.fromPath(text_icon));
            return;
        }

        if (this.markerIconBuilder == null) {
            this.markerIconBuilder = new MarkerIconBuilder(context);
        }

        int width, height;
        float textSize;
        int textColor, gravity;
        CharSequence label;
        width = markerData.getClusterIconWidth();
        height = markerData.getClusterIconHeight();
        textSize = markerData.getClusterTextSize();
        textColor = markerData.getClusterTextColor();
        gravity = markerData.getClusterGravity();
        label = getClusterText(num);

        // This follows the same builder steps as getDescriptorForCluster, but sets the bitmap
        // directly on the marker options.
        final Drawable d = Drawable.createFromPath(path);
        this.markerIconBuilder.setBackground(d);
        this.markerIconBuilder.setTextSize(textSize);
        this.markerIconBuilder.setTextColor(textColor);
        this.markerIconBuilder.setWidth(width);
        this.markerIconBuilder.setHeight(height);
        this.markerIconBuilder.setGravity(gravity);
        this.markerIconBuilder.setLabel(label);

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(this.markerIconBuilder.createBitmap()));
    }

    @Override
    public void onClusterItemUpdated(final MarkerData r, final Marker canBeSet) {
        MarkerData cast = r;
        // Updates the icon of a marker that is already on the map, unlike
        // onBeforeClusterItemRendered, which sets it before the marker exists.
        setTextIcon(cast, canBeSet);
    }

    @Override
    public boolean shouldRenderAsCluster(final Cluster<MarkerData> cluster) {
        // Without camera-zoom mode, the library decides using the minimum cluster size of 2.
        if (!this.useCameraZoom) {
            return super.shouldRenderAsCluster(cluster);
        }

        CameraPosition cameraPosition;
        float currentZoom;
        float clusterMinimum;

        // GoogleMap getters are called through callOnMapThread, because GoogleMap must be accessed
        // on the main thread while this method may run elsewhere.
        cameraPosition = XoneMapsViewEmbed.callOnMapThread(() -> map.getCameraPosition());
        if (cameraPosition == null) {
            // If no camera position is available, the library's rule is used instead.
            return super.shouldRenderAsCluster(cluster);
        }
        clusterMinimum = XoneMapsViewEmbed.callOnMapThread(() -> map.getMaxZoomLevel());
        currentZoom = cameraPosition.zoom;
        // Clusters only below the maximum zoom. For example, with a maximum of 21, three items at
        // zoom 15 are drawn as a cluster, while at zoom 21 they are drawn singly.
        return cluster.getSize() > 1 && currentZoom < clusterMinimum;
    }

    /** Uses the item's text icon as marker icon, if it has one. */
    public void addTextIcon(final MarkerData r, final MarkerOptions markerOptions) {
        String text_icon;
        // With no text icon path, the library's default item options are used.
        if (TextUtils.isEmpty(text_icon = r.getTextIcon())) {
            super.onBeforeClusterItemRendered(r, markerOptions);
            return;
        }
        markerOptions.icon(BitmapDescriptorFactory.fromPath(text_icon));
    }

    /** Uses the item's text icon as marker icon, if it has one. */
    public void setTextIcon(final MarkerData r, final Marker canBeSet) {
        String text_icon;
        if (TextUtils.isEmpty(text_icon = r.getTextIcon())) {
            super.onClusterItemUpdated(r, canBeSet);
            return;
        }
        // Changes the icon of a marker already drawn, whereas addTextIcon only sets options before
        // the marker is created.
        canBeSet.setIcon(BitmapDescriptorFactory.fromPath(text_icon));
    }
}
