package script.sensor;

import app.store.StoreCallback;

import com.pelvera.android.script.runtimeobjects.AmazonAppStore;

public final class StoreHolder implements StoreCallback {

    public final String tag = StoreHolder.class.getSimpleName();
    public AmazonAppStore store = null;

    public void setStore(AmazonAppStore store) {
        this.store = store;
    }

}
