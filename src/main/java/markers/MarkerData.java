package markers;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One clustered marker of the Google map, with the icon settings its cluster is drawn with.
 */
public final class MarkerData implements ClusterItem {

    public final LatLng position;
    public final String title;
    public final String snippet;
    public final String textIcon;
    public final String clusterIconPath;
    public final int clusterIconWidth;
    public final int clusterIconHeight;
    public final float clusterTextSize;
    public final int clusterTextColor;
    public final int clusterGravity;
    public final boolean clusterIconEnabled;

    public MarkerData(LatLng position, String title, String snippet, String textIcon, String clusterIconPath,
                      int clusterIconWidth, int clusterIconHeight, float clusterTextSize, int clusterTextColor,
                      int clusterGravity, boolean clusterIconEnabled) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.textIcon = textIcon;
        this.clusterIconPath = clusterIconPath;
        this.clusterIconWidth = clusterIconWidth;
        this.clusterIconHeight = clusterIconHeight;
        this.clusterTextSize = clusterTextSize;
        this.clusterTextColor = clusterTextColor;
        this.clusterGravity = clusterGravity;
        this.clusterIconEnabled = clusterIconEnabled;
    }

    @Override
    public LatLng getPosition() { return position; }

    @Override
    public String getTitle() { return title; }

    @Override
    public String getSnippet() { return snippet; }

    @Override
    public Float getZIndex() { return null; }

    public String getTextIcon() { return textIcon; }
    public String getClusterIconPath() { return clusterIconPath; }
    public int getClusterIconWidth() { return clusterIconWidth; }
    public int getClusterIconHeight() { return clusterIconHeight; }
    public float getClusterTextSize() { return clusterTextSize; }
    public int getClusterTextColor() { return clusterTextColor; }
    public int getClusterGravity() { return clusterGravity; }
    public boolean isClusterIconEnabled() { return clusterIconEnabled; }
}
