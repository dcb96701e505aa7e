/*
 * Hosts the payment in a WebView. onCreate wires an HttpClientImpl-backed PaymentRequestTask, a
 * RequestFactory and the PaymentComponents singleton into a PaymentRedirectHandler. It then picks
 * the payment page URL for the configured environment and starts the request through the
 * presenter's operationExecutor, with a PaymentRequestCallback that receives that URL.
 * loadPostData posts data into the WebView using a TPVVWebViewClient built from the given listener
 * and this activity. onBackPressed reads the presenter's okResponse, koResponse and dataError
 * fields to report the outcome to TPVV.mCallback and close the screen, and showSnackbar offers
 * that same path as an action button.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.PaymentComponents;
import com.lorlavan.tpvvinapplibrary.R;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.TPVVConstants;
import com.lorlavan.tpvvinapplibrary.client.HttpClientImpl;
import com.lorlavan.tpvvinapplibrary.network.ComponentHolder;
import com.lorlavan.tpvvinapplibrary.request2.PaymentRequestTask;
import com.lorlavan.tpvvinapplibrary.request2.RequestFactory;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewPaymentActivity extends AppCompatActivity implements WebViewView {
    public WebView webView;
    public PaymentRedirectHandler presenter;
    public ProgressBar progressBar;

    /**
     * Settings and client are applied before postUrl, so the very first load already runs with
     * JavaScript, DOM storage and the TPVVWebViewClient. data is used as the target URL and
     * dataMethodPost as the raw POST body.
     */
    public final void loadPostData(TPVVWebViewClient.WebViewClientListener listener, String data,
                                   byte[] dataMethodPost) {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new TPVVWebViewClient(listener, this));
        webView.postUrl(data, dataMethodPost);
    }

    @Override
    public final void onBackPressed() {
        // Back closes the screen only once a result, an error or a data error is recorded.
        // Otherwise it does nothing. Each recorded state fires its own callback, so more than one
        // can be reported. Callback exceptions are logged so that finish still runs.
        final PaymentRedirectHandler presenter = this.presenter;
        final ResultResponse resultResponse = presenter.okResponse;
        if (resultResponse != null) {
            try {
                TPVV.mCallback.paymentResultOK(resultResponse);
            } catch (Exception e) {
                Log.e("WebViewPaymentActivity", "paymentResultOK could not be delivered", e);
            }
            ((WebViewPaymentActivity) presenter.activity).finish();
        }
        final ErrorResponse errorResponse = presenter.koResponse;
        if (errorResponse != null) {
            try {
                TPVV.mCallback.paymentResultKO(errorResponse);
            } catch (Exception e) {
                Log.e("WebViewPaymentActivity", "paymentResultKO could not be delivered", e);
            }
            ((WebViewPaymentActivity) presenter.activity).finish();
        }
        // A data error has no stored response, so a fixed error code and message are built and
        // reported here.
        if (presenter.dataError) {
            try {
                TPVV.mCallback.paymentResultKO(new ErrorResponse("5548",
                        "No se pudo realizar la operaci\u00f3n: Error en datos enviados."));
            } catch (Exception e) {
                Log.e("WebViewPaymentActivity", "paymentResultKO could not be delivered", e);
            }
            ((WebViewPaymentActivity) presenter.activity).finish();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstance) {
        // setContentView must run before findViewById; otherwise webView and progressBar would be
        // null.
        super.onCreate(savedInstance);

        // load layout
        this.setContentView(R.layout.activity_web_view_payment);

        // create page
        this.webView = this.findViewById(R.id.wv_webviewPayment);
        this.progressBar = this.findViewById(R.id.pb_progressbar);

        // create dependencies
        // create h-c dependency
        final ComponentHolder components = ComponentHolder.of(HttpClientImpl.create(this));

        // create payment dependencies
        final PaymentRequestTask paymentRequest = new PaymentRequestTask(components);
        final PaymentComponents paymentManager = PaymentComponents.getInstance();
        final RequestFactory requestFactory = new RequestFactory();

        // create presenter
        this.presenter = new PaymentRedirectHandler(this, requestFactory, paymentRequest, paymentManager);

        // This environment mapping matches the one in PaymentRequestTask but points to the payment
        // page rather than the signature endpoint. An unmatched environment leaves the URL empty.
        String url = "";
        String environment = TPVVConfiguration.getEnvironment();
        if ("3".equals(environment)) {
            url = "https://test.gateway.example:25443/sis/realizarPago";
        } else if ("2".equals(environment)) {
            url = "https://gateway.example/sis/realizarPago";
        } else if ("1".equals(environment)) {
            url = "https://int.gateway.example:25443/sis/realizarPago";
        } else if ("0".equals(environment)) {
            url = "https://dev.gateway.example/sis/realizarPago";
        }
        url = TPVVConfiguration.toGatewayUrl(url);
        // The static flag is set before the request starts and, being static, stays set for any
        // later code that reads it.
        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;

        // start the payment request
        ((WebViewPaymentActivity) this.presenter.activity).progressBar.setVisibility(View.VISIBLE);
        // The input is empty because PaymentRequestTask reads everything it needs from
        // TPVVConfiguration.
        final PaymentRequestTask.PaymentRequestInput input = new PaymentRequestTask.PaymentRequestInput();
        this.presenter.operationExecutor.execute(this.presenter.paymentManager, input,
                new PaymentRequestCallback(this.presenter, url));

        // Color.parseColor throws IllegalArgumentException for an unparseable string, which would
        // escape onCreate. The tint is applied only after the request has already been started.
        if (TPVVConfiguration.getProgressBarColor() != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(TPVVConfiguration.getProgressBarColor()), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * The indefinite duration keeps the bar on screen until the user acts on it. Its action calls
     * onBackPressed, which closes the screen only if a result, an error or a data error has been
     * recorded.
     */
    public final void showSnackbar(final String actionName, final String text, int color) {
        // create and show
        Snackbar.make(
                this.findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(color)
                .setAction(actionName, v -> onBackPressed())
                .show();
    }
}
