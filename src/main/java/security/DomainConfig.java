package security;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A domain node: its name, the host names allowed for it and its certificate pins.
 */
public final class DomainConfig {
    public final String domainName;
    public final Set<String> allowedHostnames = new LinkedHashSet<>();
    public final Set<String> pins = new LinkedHashSet<>();

    public DomainConfig(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void addAllowedHostname(String hostname) {
        allowedHostnames.add(hostname);
    }

    public void addCertificatePin(String pin) {
        pins.add(pin);
    }

    public Set<String> getPins() {
        return pins;
    }
}
