/*
 * Turns the payment WebView's final redirect into a payment result. handleUrl ignores URLs without
 * the OK or KO marker. For a matching URL it runs the payment request through operationExecutor,
 * and the callback stores okResponse or koResponse. Depending on configuration it then either
 * clears the static FLAG_OVERRIDE_URL_WEBVIEW and lets the WebView load the URL, or finishes the
 * activity and hands the result to TPVV.mCallback. onPageFinished later reveals the WebView, shows
 * a snackbar for whichever response is stored and sends the page HTML to HtmlSourceCallback.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lorlavan.tpvvinapplibrary.BaseRequest;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.PaymentComponents;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.TPVVConstants;
import com.lorlavan.tpvvinapplibrary.html.HtmlSourceCallback;
import com.lorlavan.tpvvinapplibrary.json.JsonUtil;
import com.lorlavan.tpvvinapplibrary.model.OperationResult;
import com.lorlavan.tpvvinapplibrary.request2.PaymentRequestTask;
import com.lorlavan.tpvvinapplibrary.request2.RequestFactory;

public final class PaymentRedirectHandler implements TPVVWebViewClient.PageListener {
    /**
     * Typed as WebViewView but cast to WebViewPaymentActivity wherever the WebView, progress bar,
     * snackbar or finish is used, so at runtime it must be that class or a ClassCastException is
     * thrown.
     */
    public final WebViewView activity;
    public final RequestFactory paymentRequest;
    public final PaymentRequestTask paymentManager;
    public final PaymentComponents operationExecutor;

    /**
     * Substring looked for in each navigated URL: the configured OK URL, or the literal
     * REDIR_URL_OK when none is set; the KO marker follows the same rule with REDIR_URL_KO.
     */
    public final String okUrlMarker;
    public final String koUrlMarker;

    /**
     * Set by the failure callback and read by the alert code; it stays null until a KO result
     * arrives.
     */
    public ErrorResponse koResponse = null;
    /**
     * Set by the success callback; when both responses are set, this one decides the alert.
     */
    public ResultResponse okResponse = null;
    public Boolean dataError = false;

    public PaymentRedirectHandler(WebViewView activity, RequestFactory paymentRequest, PaymentRequestTask paymentManager, PaymentComponents operationExecutor) {
        this.okUrlMarker = TPVVConfiguration.getUrlOK() != null ? TPVVConfiguration.getUrlOK() : "REDIR_URL_OK";
        this.koUrlMarker = TPVVConfiguration.getUrlKO() != null ? TPVVConfiguration.getUrlKO() : "REDIR_URL_KO";
        this.activity = activity;
        this.paymentRequest = paymentRequest;
        this.paymentManager = paymentManager;
        this.operationExecutor = operationExecutor;
    }

    public final void handleUrl(final String url) {
        final RequestFactory.UrlRequest request = new RequestFactory.UrlRequest(url);

        // A URL with neither marker returns here, so ordinary navigation never triggers the
        // request. A URL with either marker is executed the same way, and the OK or KO path is
        // chosen by the callback that fires, not by which marker matched.
        if (!url.contains(okUrlMarker) && !url.contains(koUrlMarker))
            return;

        // Both callbacks cast their argument to RequestFactory.Result; success reads
        // result.operation and failure reads result.error.
        operationExecutor.execute(paymentRequest, request, new BaseRequest.Callback() {
            @Override
            public void onSuccess(Object o) {
                RequestFactory.Result result = (RequestFactory.Result) o;
                // Preparamos la respuesta OK
                OperationResult operation = result.operation;
                // Copies the operation's fields one by one into a ResultResponse; only extraParams
                // is transformed, through JsonUtil.parseParams.
                ResultResponse response = new ResultResponse();
                response.setDate(operation.getDate());
                response.setHour(operation.getHour());
                response.setSecurePayment(operation.getSecurePayment());
                response.setAmount(operation.getAmount());
                response.setCurrency(operation.getCurrency());
                response.setOrder(operation.getOrder());
                response.setMerchantCode(operation.getMerchantCode());
                response.setTerminal(operation.getTerminal());
                response.setResponseCode(operation.getResponseCode());
                response.setTransactionType(operation.getTransactionType());
                response.setMerchantData(operation.getMerchantData());
                response.setAuthorisationCode(operation.getAuthorisationCode());
                response.setCardNumber(operation.getCardNumber());
                response.setExpiryDate(operation.getExpiryDate());
                response.setIdentifier(operation.getIdentifier());
                response.setLanguage(operation.getLanguage());
                response.setCardCountry(operation.getCardCountry());
                response.setCardBrand(operation.getCardBrand());
                response.setSignature(operation.getSignature());
                response.setExtraParams(JsonUtil.parseParams(operation.extraParams));
                okResponse = response;
                // The static flag is shared by the WebView flow, so it is set on every result:
                // only the redirect branch lowers it, just before loadUrl, and every other path
                // leaves it true.
                TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                // On the redirect path the WebView loads the same URL that matched, and
                // TPVV.mCallback is not called; okResponse is then used only by the alert in
                // onPageFinished.
                if (okResponse != null && TPVVConfiguration.getUrlOK() != null && TPVVConfiguration.isEnableRedirection()) { // Hay respuesta
                    // Desactivamos el override de la webview para permitir la redireccion
                    TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = false;
                    ((WebViewPaymentActivity) activity).webView.loadUrl(url);
                } else { //  No hay respuesta o no hay redirección, cerramos la webview y gestionamos el resultado
                    TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                    ((WebViewPaymentActivity) activity).finish();
                    // Exceptions thrown by the host callback are logged. The activity has
                    // already been asked to finish.
                    try {
                        // A null TPVV.mCallback raises a NullPointerException here, which the
                        // catch logs like any exception from the host code.
                        TPVV.mCallback.paymentResultOK(okResponse);
                    } catch (Exception e) {
                        Log.e("PaymentRedirectHandler", "paymentResultOK could not be delivered", e);
                    }
                }
            }

            @Override
            public void onFailure(Object o) {
                RequestFactory.Result result = (RequestFactory.Result) o;
                // Stored even when result.error is null; in that case the condition below fails
                // and paymentResultKO receives null.
                koResponse = result.error;
                TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                // Mirrors the success branch: redirect only with an error, a configured KO URL and
                // redirection enabled; otherwise finish and report.
                if (result.error != null && TPVVConfiguration.getUrlKO() != null && TPVVConfiguration.isEnableRedirection()) {
                    // Desactivamos el override de la webview para permitir la redireccion
                    TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = false;
                    ((WebViewPaymentActivity) activity).webView.loadUrl(url);
                } else { //  No hay respuesta o no hay redirección, cerramos la webview y gestionamos el resultado
                    TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                    ((WebViewPaymentActivity) activity).finish();
                    try {
                        TPVV.mCallback.paymentResultKO(result.error);
                    } catch (Exception e) {
                        Log.e("PaymentRedirectHandler", "paymentResultKO could not be delivered", e);
                    }
                }
            }
        });
    }

    /**
     * Picks the OK text when okResponse is set, otherwise the KO text when koResponse is set, and
     * shows nothing when neither is set or alerts are disabled. Color.parseColor throws
     * IllegalArgumentException if the configured colour cannot be parsed.
     */
    public final void showResultAlert() {
        if (TPVVConfiguration.isEnableResultAlert()) {
            if (okResponse != null) {
                ((WebViewPaymentActivity) activity).showSnackbar(TPVVConfiguration.getResultAlertTextButtonOk(), TPVVConfiguration.getResultAlertTextOk(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            } else if (koResponse != null) {
                ((WebViewPaymentActivity) activity).showSnackbar(TPVVConfiguration.getResultAlertTextButtonKo(), TPVVConfiguration.getResultAlertTextKo(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            }
        }
    }

    /**
     * Muestra el webview, la alerta de resultado si procede y solicita el HTML de la página cargada
     */
    public final void onPageFinished(WebView view) {
        // Ocultar el spinner
        ((WebViewPaymentActivity) activity).progressBar.setVisibility(View.INVISIBLE);
        // Mostrar el webview
        ((WebViewPaymentActivity) activity).webView.setVisibility(View.VISIBLE);
        // Mostrar alerta con el resultado del pago
        if (TPVVConfiguration.isEnableResultAlert()) {
            // Runs on every page load, so the alert appears again each time a page finishes while
            // a response is stored.
            if (okResponse != null) {
                ((WebViewPaymentActivity) activity).showSnackbar(TPVVConfiguration.getResultAlertTextButtonOk(), TPVVConfiguration.getResultAlertTextOk(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            } else if (koResponse != null) {
                ((WebViewPaymentActivity) activity).showSnackbar(TPVVConfiguration.getResultAlertTextButtonKo(), TPVVConfiguration.getResultAlertTextKo(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            }
        }
        // Retrieve page HTML source
        view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", new HtmlSourceCallback(this));
    }
}
