package com.lorlavan.tpvvinapplibrary;

public final class TPVVConstants {

    /**
     * While true, the payment WebView hands every URL to the redirect handler; false lets the
     * WebView follow the redirect to the merchant's OK/KO page.
     */
    public static boolean FLAG_OVERRIDE_URL_WEBVIEW = true;
}
