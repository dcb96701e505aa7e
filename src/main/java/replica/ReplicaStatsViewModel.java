package replica;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

/**
 * Keeps the latest replication figures of the replica console across configuration changes.
 * Figures may be posted from any thread; observers get them on the main thread.
 */
public final class ReplicaStatsViewModel extends ViewModel {
    public final MutableLiveData<ReplicaStats> stats = new MutableLiveData<>();

    public void postStats(ReplicaStats value) {
        stats.postValue(value);
    }

    public void observeStats(LifecycleOwner owner, Observer<ReplicaStats> observer) {
        stats.observe(owner, observer);
    }
}
