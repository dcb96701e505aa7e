package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.TPVVConstants;

/**
 * WebViewClient of the payment page: while FLAG_OVERRIDE_URL_WEBVIEW is set, every URL goes to the
 * listener, and the OK/KO return URLs are kept from loading (the listener reloads them itself when
 * redirection is enabled).
 */
public final class TPVVWebViewClient extends WebViewClient {

    /** Recibe las URLs y el fin de carga de cada página. */
    public interface WebViewClientListener {
        void handleUrl(String url);

        void onPageFinished(WebView view);
    }

    /** Listener de la página de pago. */
    public interface PageListener extends WebViewClientListener {
    }

    public final WebViewClientListener listener;
    public final WebViewView view;

    public TPVVWebViewClient(WebViewClientListener listener, WebViewView view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (!TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW) {
            return false;
        }
        listener.handleUrl(url);
        // Same markers as PaymentRedirectHandler
        String okUrlMarker = TPVVConfiguration.getUrlOK() != null ? TPVVConfiguration.getUrlOK() : "REDIR_URL_OK";
        String koUrlMarker = TPVVConfiguration.getUrlKO() != null ? TPVVConfiguration.getUrlKO() : "REDIR_URL_KO";
        return url.contains(okUrlMarker) || url.contains(koUrlMarker);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        listener.onPageFinished(webView);
    }
}
