/*
 * Gives scripts access to a WebView client-certificate request. Its host and key types come back
 * with null replaced by an empty string or empty array, and the port comes back as-is. The request
 * can be answered by cancelling, ignoring, or proceeding with a private key and certificate chain
 * unwrapped from script objects.
 */
package com.pelvera.android.framework.webview;

import app.javascript.JsConversions;

import android.webkit.ClientCertRequest;

import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptPrivateKey;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.mozilla.javascript.NativeArray;

@ScriptAllowed
public final class ScriptClientCertRequest {
    public final ClientCertRequest request;

    /**
     * Rejecting null here lets every method call the request without checks.
     */
    public ScriptClientCertRequest(final ClientCertRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request == null");
        }

        this.request = request;
    }

    @ScriptAllowed
    public void cancel() {
        request.cancel();
    }

    @ScriptAllowed
    public String getHost() {
        final String host = request.getHost();

        return host == null ? "" : host;
    }

    @ScriptAllowed
    public NativeArray getKeyTypes() {
        final String[] keyTypes = request.getKeyTypes();

        return JsConversions.stringArrayToScriptable(keyTypes == null ? new String[0] : keyTypes);
    }

    @ScriptAllowed
    public int getPort() {
        return request.getPort();
    }

    @ScriptAllowed
    public void ignore() {
        request.ignore();
    }

    @ScriptAllowed
    public void proceed(final Object... args) {
        Utils.checkArgCount("Proceed", args, 2);

        final ScriptPrivateKey scriptPrivateKey = (ScriptPrivateKey) args[0];
        final ScriptCertificate[] scriptCertificates = (ScriptCertificate[]) args[1];
        final PrivateKey privateKey;
        final X509Certificate[] certificates;
        final int count;

        privateKey = scriptPrivateKey.getObject();
        count = scriptCertificates.length;
        certificates = new X509Certificate[count];

        for (int i = 0; i < count; i++) {
            certificates[i] = scriptCertificates[i].getObject();
        }

        request.proceed(privateKey, certificates);
    }
}
