/*
 * Performs one HTTP or HTTPS request on its own thread and keeps the body of a 200 response in
 * memory, for a caller that polls isDone() and then reads getResponse(). The constructor fixes the
 * method, folds a GET body into the query string and records the transport options. run() then
 * picks one of three ways to open the connection, sets headers and credentials, writes any POST
 * body, reads the reply and always ends by setting done. Failures are printed, not thrown, so a
 * null response once done is true is the only sign that the request did not succeed.
 */
package app.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import app.net.tls.PinningTrustManager;
import app.net.tls.PinningUtil;

import app.util.RequestHeaders;

import app.error.Throwables;

import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A Thread can be started only once, so each instance carries exactly one request.
 */
public final class DownloadThread extends Thread {
    public final String user;
    public final String password;
    public final boolean proxyEnabled;
    public final boolean certificateRequired;
    public final File certificateFile;
    public final String body;
    public final Context context;
    /**
     * Not final because the constructor may append the GET body; run() opens the final value.
     */
    public String url;

    public DownloadThread(Context context, String url, String method, String body, String user, String password, boolean proxyEnabled, boolean certificateRequired, File certificateFile) {
        super("CGSProxyDownloadThread");
        this.context = context.getApplicationContext();
        this.url = url;
        this.body = body;
        this.user = user;
        this.password = password;
        // Upper-cased once here, so the comparisons with "GET" and "POST" and setRequestMethod all
        // see the same form; a null method throws NullPointerException.
        this.method = method.toUpperCase();

        if (this.method.equals("GET") && body != null) {
            if (this.url.indexOf('?') > 0 && !url.endsWith("?")) {
                this.url += "&" + body;
            } else if (!url.endsWith("?")) {
                this.url += "?" + body;
            } else {
                this.url += body;
            }
        }

        this.proxyEnabled = proxyEnabled;
        this.certificateRequired = certificateRequired;
        this.certificateFile = certificateFile;
    }

    /**
     * Volatile and set last in run(): under the Java memory model, a thread that reads true here
     * also sees the response written before it.
     */
    public volatile boolean done;
    public final String method;
    /**
     * Stays null unless the server answered 200 and the whole body was read.
     */
    public byte[] response;

    public byte[] getResponse() {
        return response;
    }

    /**
     * Create an HTTPS connection that trusts the given certificate.
     *
     * @param sUrl          The url.
     * @param fCertificate  The certificate file.
     * @return              HTTPS connection.
     */
    public final HttpsURLConnection createSslConnection(final String sUrl, final File fCertificate) {
        // Argument errors are thrown directly as NullPointerException or SecurityException.
        // FileNotFoundException is an IOException, so file problems reach the catch below together
        // with certificate and TLS setup failures, and all of these are passed to
        // Throwables.propagate.
        try {
            if(TextUtils.isEmpty(sUrl))
                throw new NullPointerException("sUrl == null");

            if(!URLUtil.isHttpsUrl(sUrl))
                throw new SecurityException("Url is invalid");

            final URL url = new URL(sUrl);

            // The https check is repeated on the string form of the parsed URL as well as on the
            // raw argument.
            if(!URLUtil.isHttpsUrl(url.toString()))
                throw new SecurityException("Url is invalid");

            // Checks run in order: null, missing, not a regular file, then a name not ending in
            // .cer, compared case-insensitively under Locale.US so the device locale does not
            // change the result.
            if(null == fCertificate)
                throw new NullPointerException("fCertificate == null");
            else if(!fCertificate.exists())
                throw new FileNotFoundException(fCertificate.getAbsolutePath());
            else if(!fCertificate.isFile())
                throw new FileNotFoundException(fCertificate.getAbsolutePath() + " is not a file");
            else if(!fCertificate.getAbsolutePath().toLowerCase(Locale.US).endsWith(".cer"))
                throw new FileNotFoundException(fCertificate.getAbsolutePath() + " is not a valid certificate file");

            Certificate ca;
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");

            FileInputStream fis = null;
            BufferedInputStream bis = null;

            try
            {
                fis = new FileInputStream(fCertificate);
                bis = new BufferedInputStream(fis);
                // Reads one X.509 certificate from the file; the finally closes both streams even
                // when parsing throws.
                ca = cf.generateCertificate(bis);
            }
            finally
            {
                Utils.closeAll(bis, fis);
            }

            // Create a KeyStore containing our trusted CAs
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty in-memory key store; KeyStore methods such as
            // setCertificateEntry throw KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust managers built from this store accept only server chains that lead to the
            // single certificate under alias "ca", not the system CAs.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            final SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave those to the platform defaults;
            // only the trust side is replaced.
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(context.getSocketFactory());
            // The connection is returned unconnected, so run() can still set the method, headers
            // and body.
            return conn;

        } catch (CertificateException
                | KeyStoreException
                | IOException
                | NoSuchAlgorithmException
                | KeyManagementException error) {

            throw Throwables.propagate(error);
        }
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public boolean isCertificateRequired() {
        return certificateRequired;
    }


    @Override
    public void run() {
        // Every exception, including the propagated ones from createSslConnection, ends in the
        // catch below, and the finally sets done whether or not a request was made.
        try {

            final URL url = new URL(this.url);
            HttpURLConnection connection = null;

            // Proxy mode takes precedence over certificateRequired. Only when proxy mode is off
            // does the certificate flag choose between createSslConnection, which rejects any
            // non-https URL, and a plain connection.
            if (isProxyEnabled()) {
                connection = PinningUtil.openPinnedConnection(context, certificateFile, url, null);
            } else {
                if (isCertificateRequired()) {
                    connection = createSslConnection(this.url, certificateFile);
                } else {
                    connection = (HttpURLConnection) url.openConnection();

                    // Plain HTTPS connections get a socket factory from PinningTrustManager built
                    // with the built-in CAs included; plain HTTP connections get no TLS setup.
                    if (connection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) connection)
                                .setSSLSocketFactory(new PinningTrustManager.Builder()
                                        .setContext(context)
                                        .setIncludeBuiltInCas(true)
                                        .build()
                                        .getSocketFactory());
                    }
                }
            }

            // A null connection skips the request; the outer finally still sets done.
            if (null == connection)
                return;

            // getOutputStream() below needs doOutput to be set first.
            if (method.equals("POST"))
                connection.setDoOutput(true);

            connection.setRequestMethod(method);
            RequestHeaders.setDefaultUserAgent(context, connection);
            connection.setRequestProperty("Content-Language", "es");
            connection.setRequestProperty ("Cache-Control", "no-cache");

            if (this.user != null || this.password != null) {
                // Basic credentials are sent when either part is present, with a missing part left
                // empty: user "u" and a null password encode "u:". NO_WRAP keeps the Base64 text
                // on one line, as a header value requires.
                connection.setRequestProperty("Authorization", "Basic " +
                        Base64.encodeToString(((this.user != null ? this.user : "") + ":" + (this.password != null ? this.password : "")).getBytes(), Base64.NO_WRAP));
            }

            connection.setUseCaches(false);
            // The 60000 ms value is the connect timeout only; reading the response uses the
            // connection's default read timeout.
            connection.setConnectTimeout(60000);

            if (method.equals("POST")) {

                if (body != null) {
                    // Content-Length and the writer both use the platform default charset, so the
                    // declared length matches the bytes written.
                    connection.setRequestProperty("content-length", String.valueOf(body.getBytes().length));
                    connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                    OutputStream out = null;
                    OutputStreamWriter writer = null;


                    try {
                        out = connection.getOutputStream();
                        writer = new OutputStreamWriter(out);

                        writer.write(body);
                        writer.flush();
                    } finally {
                        // Closing the writer flushes and closes the request stream before
                        // getResponseCode() is called.
                        Utils.closeAll(writer, out);
                    }
                } else {
                    // A POST with no body only gets a text/plain content type, and nothing is
                    // written.
                    connection.setRequestProperty("content-type", "text/plain");
                }
            }

            try {
                // Only status 200 is read; any other status, including other 2xx codes, leaves
                // response null.
                if (200 == connection.getResponseCode()) {

                    InputStream in = connection.getInputStream();
                    try {
                        ByteArrayOutputStream pResp = new ByteArrayOutputStream();
                        int len;
                        byte[] buf = new byte[8192];
                        // Copies the stream in 8 KiB chunks until read() returns -1 at end of
                        // stream, so the whole body is held in memory.
                        while ((len = in.read(buf)) != -1) {
                            pResp.write(buf, 0, len);
                        }

                        this.response = pResp.toByteArray();
                    } finally {
                        in.close();
                    }
                }
            } finally {
                // Runs even when reading throws, so the connection is released on every path after
                // it was opened.
                connection.disconnect();
            }

        } catch (Exception zException) {
            zException.printStackTrace();
        } finally {
            done = true;
        }
    }

    public boolean isDone() {
        return done;
    }
}
