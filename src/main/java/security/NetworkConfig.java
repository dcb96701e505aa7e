package security;

/**
 * The network node of a security config file. Cleartext traffic is allowed unless the file says
 * otherwise.
 */
public final class NetworkConfig {
    public boolean allowCleartextTraffic = true;
    public SslConfig sslConfig;

    public void setAllowCleartextTraffic(boolean allowCleartextTraffic) {
        this.allowCleartextTraffic = allowCleartextTraffic;
    }

    public boolean isCleartextAllowed() {
        return allowCleartextTraffic;
    }

    public void setSslConfig(SslConfig sslConfig) {
        this.sslConfig = sslConfig;
    }

    public SslConfig getSslConfig() {
        return sslConfig;
    }
}
