package security;

import java.util.ArrayList;
import java.util.List;

/**
 * Security settings read from the files named by the app's include-security-config nodes; each
 * file adds one network configuration.
 */
public final class SecurityConfig {
    public final List<NetworkConfig> networkConfigs = new ArrayList<>();

    public void addNetworkConfig(NetworkConfig networkConfig) {
        networkConfigs.add(networkConfig);
    }

    /**
     * All network configurations as one: cleartext traffic stays allowed only if every file
     * allows it, and the pinned domains of all files are kept.
     */
    public NetworkConfig getNetworkConfig() {
        NetworkConfig merged = new NetworkConfig();
        SslConfig mergedSsl = null;
        for (NetworkConfig config : networkConfigs) {
            if (!config.isCleartextAllowed()) {
                merged.setAllowCleartextTraffic(false);
            }
            if (config.getSslConfig() != null) {
                if (mergedSsl == null) {
                    mergedSsl = new SslConfig();
                }
                for (DomainConfig domain : config.getSslConfig().getDomains()) {
                    mergedSsl.addDomain(domain);
                }
            }
        }
        merged.setSslConfig(mergedSsl);
        return merged;
    }
}
