package pinning;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier of a pinned domain: the host must pass the default verification and one
 * certificate of the peer chain must have a public key whose hash is among the pins (base64
 * SHA-1 or SHA-256, optionally prefixed with "sha1/" or "sha256/"). Without pins only the default
 * verification applies.
 */
public final class CertificatePins implements HostnameVerifier {

    private final Set<String> pins;

    public CertificatePins(Set<String> pins) {
        this.pins = pins == null ? Collections.<String>emptySet() : new HashSet<>(pins);
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
            return false;
        if (pins.isEmpty())
            return true;
        try {
            for (Certificate certificate : session.getPeerCertificates()) {
                final byte[] key = certificate.getPublicKey().getEncoded();
                final String sha1 = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(key), Base64.NO_WRAP);
                final String sha256 = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_WRAP);
                if (pins.contains(sha1) || pins.contains("sha1/" + sha1)
                        || pins.contains(sha256) || pins.contains("sha256/" + sha256))
                    return true;
            }
        } catch (SSLPeerUnverifiedException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }
}
