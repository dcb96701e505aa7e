package pinning;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The certificate pins of one domain: base64 hashes of the public keys, optionally prefixed
 * with "sha1/" or "sha256/".
 */
public final class PinSet {

    public final Set<String> values;

    public PinSet(Set values) {
        this.values = values == null ? Collections.emptySet() : new HashSet<String>(values);
    }

    public Set<String> getValues() {
        return values;
    }

    public boolean contains(String pin) {
        return values.contains(pin);
    }
}
