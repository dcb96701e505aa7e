package http;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The TLS settings of one HttpClient as its WebSocket callers set them; they write through to
 * the client's SslConfig.
 */
public final class ClientSettings {

    public final SslConfig sslConfig;

    public ClientSettings(SslConfig sslConfig) {
        this.sslConfig = sslConfig;
    }

    /**
     * The context whose socket factory makes the client's TLS sockets.
     */
    public void setSocketFactory(SSLContext sslContext) {
        sslConfig.setSslContext(sslContext);
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        sslConfig.setTrustManagers(trustManagers);
    }
}
