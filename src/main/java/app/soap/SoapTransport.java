/*
 * Sends one SOAP call as an HTTP POST and returns the same SoapMessage after it has parsed the
 * reply. The constructor fixes the endpoint, namespace, proxy, credentials, user agent and
 * certificate pins. connectTimeout and readTimeout can be changed and are read on each invoke.
 * invoke serializes the request, opens a plain or pinned connection depending on cacheDir, sets
 * the HTTPS socket factory, headers and timeouts, then writes the body and parses the response.
 * Any IOException leaves through Throwables.propagate, and the streams and connection are closed
 * on every path.
 */
package app.soap;

import android.content.Context;
import android.text.TextUtils;

import app.error.Throwables;
import app.net.tls.PinningTrustManager;
import app.net.tls.PinningUtil;
import app.util.Base64Codec;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public final class SoapTransport {
    public final Context context;
    public final String url;
    public final File cacheDir;
    public final String namespace;
    public final Proxy proxy;
    public final String username;
    public final String password;
    public final String userAgent;
    /**
     * Raw set that is passed unchanged to PinningTrustManager.Builder.setPins for every HTTPS
     * call.
     */
    public final Set trustedCertificates;

    /**
     * A value of zero or less leaves the connection's own default in place; only positive values
     * are applied.
     */
    public int connectTimeout = 0;
    public int readTimeout = 0;

    public SoapTransport(Context context,
                         String url,
                         String namespace,
                         Proxy proxy,
                         String username,
                         String password,
                         String userAgent,
                         File cacheDir,
                         Set trustedCertificates) {
        // Holds the application context, so a transport that is kept around does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.url = url;
        this.namespace = (namespace == null) ? "" : namespace;
        this.proxy = proxy;
        this.username = username;
        this.password = password;
        // A null or empty user agent is replaced by a fixed default string.
        this.userAgent = TextUtils.isEmpty(userAgent) ? "kSOAP/2.0" : userAgent;
        this.cacheDir = cacheDir;
        this.trustedCertificates = trustedCertificates;
    }

    public SoapMessage invoke(String soapAction, SoapEnvelopeInfo info, XmlElement mOurCall) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        InputStream errorStream = null;

        if (soapAction == null) {
            // A missing action is sent as two quote characters, which is a quoted empty value.
            soapAction = "\"\"";
        }

        final SoapMessage soapMessage = new SoapMessage(120, info, mOurCall, namespace);
        // The body is serialized before connecting so that its byte length can go into
        // Content-Length.
        final byte[] requestData = soapMessage.getRequestData();
        HttpURLConnection httpConnection = null;

        try {
            final URL destinationUrl = new URL(url);

            //Open a plain connection if no cache directory is specified
            if (cacheDir == null) {
                httpConnection = (HttpURLConnection) (proxy != null
                        ? destinationUrl.openConnection(proxy) :
                        destinationUrl.openConnection());
            } else {
                // With a cache directory, the connection is opened through PinningUtil, and the
                // proxy, which may be null, is passed along.
                httpConnection = PinningUtil.openPinnedConnection(context, cacheDir, destinationUrl, proxy);
            }

            // Caching is turned off; output is enabled for the request body and input for the
            // reply.
            httpConnection.setUseCaches(false);
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);

            //SSL connection
            if (httpConnection instanceof HttpsURLConnection) {
                // Any HTTPS connection, however it was opened, gets a socket factory built from
                // the given pins with the built-in CAs included, replacing the factory it had.
                final HttpsURLConnection httpsConnection = (HttpsURLConnection) httpConnection;
                httpsConnection.setSSLSocketFactory(new PinningTrustManager.Builder()
                        .setContext(context)
                        .setIncludeBuiltInCas(true)
                        .setPins(trustedCertificates)
                        .build().getSocketFactory());
            }

            //Set request headers
            httpConnection.setRequestProperty("User-Agent", userAgent);
            httpConnection.setRequestProperty("SOAPAction", soapAction);
            httpConnection.setRequestProperty("Content-Type", "text/xml");
            httpConnection.setRequestProperty("Content-Length", String.valueOf(requestData.length));

            //Basic authentication
            if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)) {
                final String auth = username + ":" + password;
                // getBytes() uses the platform's default charset.
                final String encodedAuth = Base64Codec.encode(auth.getBytes());

                httpConnection.setRequestProperty("Authorization", "Basic " + encodedAuth);
            }

            httpConnection.setRequestMethod("POST");

            if (connectTimeout > 0) {
                httpConnection.setConnectTimeout(connectTimeout);
            }

            if (readTimeout > 0) {
                httpConnection.setReadTimeout(readTimeout);
            }

            //Connect
            httpConnection.connect();

            //Sending SOAP request
            outputStream = httpConnection.getOutputStream();

            // The whole body is written and flushed before the status is requested, because
            // getResponseCode completes the exchange.
            outputStream.write(requestData, 0, requestData.length);
            outputStream.flush();

            // The status is read first so that it can go into the error message if getInputStream
            // fails.
            final int responseCode = httpConnection.getResponseCode();

            //Set up input stream, falling back to the error stream on failure
            try {
                inputStream = httpConnection.getInputStream();
            } catch (IOException e) {
                // getErrorStream can return null when the server sent no body, so the message then
                // holds only the status.
                errorStream = httpConnection.getErrorStream();

                String message = null;

                //Read error stream
                if (errorStream != null) {
                    message = Utils.readStreamAsString(errorStream, "UTF-8");
                }

                final StringBuilder builder = new StringBuilder();
                builder.append("HTTP status code ")
                        .append(responseCode);

                //Append additional message information
                if (!TextUtils.isEmpty(message)) {
                    builder.append("\n").append(message);
                }

                // For example, a 500 with body "fault" produces "HTTP status code 500\nfault" with
                // the original exception as its cause. The outer catch then passes it through
                // propagate.
                throw Throwables.throwIo(builder.toString(), e);
            }

            // The reply is parsed into the same message object that invoke returns.
            soapMessage.parseResponse(inputStream);
        } catch (IOException e) {
            // invoke declares no IOException, so propagate must yield an unchecked exception for
            // this throw to compile.
            throw Throwables.propagate(e);
        } finally {
            //Close all streams
            Utils.closeAll(inputStream, outputStream, errorStream);
            //Close connection
            Utils.disconnectQuietly(httpConnection);
        }

        return soapMessage;
    }
}
