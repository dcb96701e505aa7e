package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.lorlavan.tpvvinapplibrary.BaseRequest;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConstants;
import com.lorlavan.tpvvinapplibrary.request2.PaymentRequestTask;
import com.lorlavan.tpvvinapplibrary.response2.ApiResponse;
import com.lorlavan.tpvvinapplibrary.response2.RequestData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Recibe la respuesta de la petición de firma: con los datos firmados abre la página de pago (POST
 * a url); con un error cierra la pantalla y lo notifica a TPVV.mCallback.
 */
public final class PaymentRequestCallback implements BaseRequest.Callback {

    public final PaymentRedirectHandler presenter;
    public final String url;

    public PaymentRequestCallback(PaymentRedirectHandler presenter, String url) {
        this.presenter = presenter;
        this.url = url;
    }

    @Override
    public void onSuccess(Object o) {
        PaymentRequestTask.PaymentResult result = (PaymentRequestTask.PaymentResult) o;
        ApiResponse response;
        try {
            response = new Gson().fromJson(new String(result.body, StandardCharsets.UTF_8), ApiResponse.class);
        } catch (JsonParseException e) {
            response = null;
        }
        RequestData data = response == null ? null : response.getRequestData();
        if (data == null || data.getSignatureVersion() == null || data.getMerchantParameters() == null
                || data.getSignature() == null) {
            // Respuesta sin los datos firmados
            onFailure(new PaymentRequestTask.PaymentResult(new ErrorResponse("5548", "MAPPING_ERROR")));
            return;
        }
        try {
            String postData = "Ds_SignatureVersion=" + URLEncoder.encode(data.getSignatureVersion(), "UTF-8")
                    + "&Ds_MerchantParameters=" + URLEncoder.encode(data.getMerchantParameters(), "UTF-8")
                    + "&Ds_Signature=" + URLEncoder.encode(data.getSignature(), "UTF-8");
            presenter.activity.loadPostData(presenter, url, postData.getBytes(StandardCharsets.UTF_8));
        } catch (UnsupportedEncodingException e) {
            onFailure(new PaymentRequestTask.PaymentResult(new ErrorResponse("5548", "MAPPING_ERROR")));
        }
    }

    @Override
    public void onFailure(Object o) {
        PaymentRequestTask.PaymentResult result = (PaymentRequestTask.PaymentResult) o;
        presenter.koResponse = result.error;
        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
        ((WebViewPaymentActivity) presenter.activity).finish();
        try {
            TPVV.mCallback.paymentResultKO(result.error);
        } catch (Exception e) {
            Log.e("PaymentRequestCallback", "paymentResultKO could not be delivered", e);
        }
    }
}
