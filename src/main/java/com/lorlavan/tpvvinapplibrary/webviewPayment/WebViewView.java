package com.lorlavan.tpvvinapplibrary.webviewPayment;

/** Pantalla que muestra la página de pago. */
public interface WebViewView {

    /** Loads the payment page with a POST of dataMethodPost to the URL data. */
    void loadPostData(TPVVWebViewClient.WebViewClientListener listener, String data, byte[] dataMethodPost);
}
