package app.callbacks4;

import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

@SuppressWarnings("rawtypes")
public interface CallbackRegistry {

    void clear();

    void setFirstListener(ClusterManager.OnClusterClickListener firstlistener);

    void setSecondListener(ClusterManager.OnClusterInfoWindowClickListener secondlistener);

    void setThirdListener(ClusterManager.OnClusterInfoWindowLongClickListener thirdlistener);

    void setFourthListener(ClusterManager.OnClusterItemClickListener fourthlistener);

    void setFifthListener(ClusterManager.OnClusterItemInfoWindowClickListener fifthlistener);

    void setSixthListener(ClusterManager.OnClusterItemInfoWindowLongClickListener sixthlistener);

    void setTags(Set set);

    void reset();
}
