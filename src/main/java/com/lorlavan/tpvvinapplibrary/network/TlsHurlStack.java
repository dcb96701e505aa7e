package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * An {@link HurlStack} subclass that applies the default SSL socket factory and
 * hostname verifier to every connection it opens.
 */
public final class TlsHurlStack extends HurlStack
{

    @Override
    public final HttpURLConnection createConnection(URL url) throws IOException {
        // The cast requires an https URL. A plain http URL throws ClassCastException here, before
        // the try.
        HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);

        // Failures are only printed, and the connection is returned regardless.
        try {
            connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return connection;
    }

}
