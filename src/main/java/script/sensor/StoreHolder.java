/*
 * Forwards each of the four purchasing callbacks to the store given to setStore. store starts
 * null, so setStore must be called before any callback arrives or the forwarding call throws
 * NullPointerException.
 */
package script.sensor;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import com.pelvera.android.script.runtimeobjects.AmazonAppStore;

public final class StoreHolder implements PurchasingListener {

    public final String tag = StoreHolder.class.getSimpleName();
    public AmazonAppStore store = null;

    public void setStore(AmazonAppStore store) {
        this.store = store;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        store.setUserDataResponse(response);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        store.setProductDataResponse(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        store.setPurchaseResponse(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        store.setPurchaseUpdatesResponse(response);
    }

}
