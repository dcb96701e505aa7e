// STAND-IN: not the card-payment gateway library's TPVV (no registry serves it). Only the members the
// program calls. It stores the payment in TPVVConfiguration and opens the library's own web-view
// payment screen, which asks the gateway configured in TPVVConfiguration (setGatewayUrl, e.g. the
// test gateway on 127.0.0.1) and reports through mCallback. No real gateway stands behind it, so
// a payment is never made: the answer is NOT PAID (paymentResultKO). No licence or merchant key is
// held here; the merchant secret is the appLicense the caller passes to SetupProvider.
package com.lorlavan.tpvvinapplibrary;

import android.content.Context;
import android.content.Intent;

import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity;

public final class TPVV {

    /** Receives the result of the running payment. */
    public static IPaymentResult mCallback;

    /**
     * Starts a payment in the web view. The amount goes to the gateway in cents (12.5 gives
     * "1250"); identifier "REQUIRED" asks the gateway for a card reference.
     */
    public static void doWebViewPayment(Context context, String order, Double amount, String operationType,
                                        String identifier, String description, String extraParams,
                                        IPaymentResult callback) {
        TPVVConfiguration.setOrder(order);
        TPVVConfiguration.setAmount(String.valueOf(Math.round(amount * 100)));
        TPVVConfiguration.setOperationType(operationType);
        TPVVConfiguration.setIdentifier(identifier);
        TPVVConfiguration.setDescription(description);
        TPVVConfiguration.setExtraParams(extraParams);
        if (TPVVConfiguration.packageName == null) {
            TPVVConfiguration.packageName = context.getPackageName();
        }
        mCallback = callback;

        Intent intent = new Intent(context, WebViewPaymentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
