package com.lorlavan.tpvvinapplibrary.html;

import android.webkit.ValueCallback;

import com.lorlavan.tpvvinapplibrary.webviewPayment.PaymentRedirectHandler;

import java.util.regex.Pattern;

/**
 * Recibe el HTML de la página cargada. Una página de error de la pasarela (código SIS0000) marca
 * los datos enviados como erróneos, y al volver atrás se notifica el error.
 */
public final class HtmlSourceCallback implements ValueCallback<String> {

    private static final Pattern GATEWAY_ERROR = Pattern.compile("SIS\\d{4}");

    public final PaymentRedirectHandler presenter;

    public HtmlSourceCallback(PaymentRedirectHandler presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onReceiveValue(String html) {
        if (html != null && GATEWAY_ERROR.matcher(html).find()) {
            presenter.dataError = true;
        }
    }
}
