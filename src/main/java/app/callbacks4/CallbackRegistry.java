/*
 * Declares a registry for map clustering callbacks, with six setters for the ClusterManager click,
 * info-window click and info-window long-click listeners on clusters and on cluster items, plus
 * setTags, clear and reset. The listener types and the Set are raw, which is why rawtypes warnings
 * are suppressed.
 */
package app.callbacks4;

import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

@SuppressWarnings("rawtypes")
public interface CallbackRegistry {

    void clear();

    void setOnClusterClickListener(ClusterManager.OnClusterClickListener listener);

    void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener listener);

    void setOnClusterInfoWindowLongClickListener(ClusterManager.OnClusterInfoWindowLongClickListener listener);

    void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener listener);

    void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener listener);

    void setOnClusterItemInfoWindowLongClickListener(ClusterManager.OnClusterItemInfoWindowLongClickListener listener);

    void setTags(Set set);

    void reset();
}
