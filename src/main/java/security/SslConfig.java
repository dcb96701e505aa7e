package security;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ssl-config node: the domains whose certificates are pinned.
 */
public final class SslConfig {
    public final Set<DomainConfig> domains = new LinkedHashSet<>();

    public void addDomain(DomainConfig domain) {
        domains.add(domain);
    }

    public Set<DomainConfig> getDomains() {
        return domains;
    }
}
