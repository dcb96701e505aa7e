package http;

import android.util.Base64;

import pinning.PinSet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Public key pins by domain; a domain also covers its sub-domains. A connection to a pinned host
 * must show at least one certificate whose key hash is among the pins.
 */
public final class PinningConfig {

    public final Map<String, PinSet> pins = new ConcurrentHashMap<>();

    public void addPins(String domain, PinSet values) {
        pins.put(domain.toLowerCase(Locale.US), values);
    }

    public PinSet findPins(String host) {
        String name = host.toLowerCase(Locale.US);
        while (true) {
            PinSet values = pins.get(name);
            if (values != null) {
                return values;
            }
            int dot = name.indexOf('.');
            if (dot < 0) {
                return null;
            }
            name = name.substring(dot + 1);
        }
    }

    public void check(String host, Certificate[] chain) throws SSLPeerUnverifiedException {
        PinSet values = findPins(host);
        if (values == null || values.getValues().isEmpty()) {
            return;
        }
        try {
            for (Certificate certificate : chain) {
                byte[] key = certificate.getPublicKey().getEncoded();
                String sha1 = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(key), Base64.NO_WRAP);
                String sha256 = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_WRAP);
                if (values.contains(sha1) || values.contains("sha1/" + sha1)
                        || values.contains(sha256) || values.contains("sha256/" + sha256)) {
                    return;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        throw new SSLPeerUnverifiedException("Certificate pinning failure for host " + host);
    }
}
