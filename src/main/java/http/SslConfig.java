package http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TLS settings of the client: an SSL context or trust managers, and host name verifiers by
 * domain ("##ALL##" for any host).
 */
public final class SslConfig {

    public volatile SSLContext sslContext;
    public volatile TrustManager[] trustManagers;
    public final Map<String, HostnameVerifier> hostnameVerifiers = new ConcurrentHashMap<>();

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public void setHostnameVerifier(String domain, HostnameVerifier verifier) {
        hostnameVerifiers.put(domain, verifier);
    }

    public HostnameVerifier getHostnameVerifier(String host) {
        HostnameVerifier verifier = hostnameVerifiers.get(host);
        return verifier != null ? verifier : hostnameVerifiers.get("##ALL##");
    }

    /**
     * Null when neither a context nor trust managers are set: the platform default applies.
     */
    public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
        SSLContext context = getContext();
        return context != null ? context.getSocketFactory() : null;
    }

    public SSLContext getContext() throws GeneralSecurityException {
        if (sslContext != null) {
            return sslContext;
        }
        if (trustManagers != null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);
            return context;
        }
        return null;
    }
}
