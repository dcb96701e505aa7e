// Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), which no registry serves.
// Only the members the project calls. There is no store behind it: every request is answered FAILED, so a purchase is
// never paid.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {

    public static final boolean IS_SANDBOX_MODE = false;

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        if (listener != null)
            listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.FAILED));
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        if (listener != null)
            listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED));
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        if (listener != null)
            listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.FAILED));
        return requestId;
    }
}
