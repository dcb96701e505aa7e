package viewmodel;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * View model shared by the screens of an activity: the stream of data object changes that its
 * lists and maps observe.
 */
public class XoneViewModel extends ViewModel {
    public final ChangeEvents changes = new ChangeEvents();

    public LiveData<ViewModelState> getChanges() {
        return changes;
    }

    public ChangeEvents getChangeEvents() {
        return changes;
    }

    /**
     * post() may be called from any thread. Each state is delivered on the main thread, one by
     * one, so no change is lost (postValue would keep only the last of several).
     */
    public static final class ChangeEvents extends MutableLiveData<ViewModelState> {
        public final Handler mainHandler = new Handler(Looper.getMainLooper());

        public void post(ViewModelState state) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                setValue(state);
            } else {
                mainHandler.post(() -> setValue(state));
            }
        }
    }
}
