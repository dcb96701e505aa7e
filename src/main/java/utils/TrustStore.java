package utils;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The root certificate that eID certificate chains must lead to. It is read from the class path
 * resource ROOT_RESOURCE when present; it is a plain field so it can be set to another root.
 */
public abstract class TrustStore {

    public static final String ROOT_RESOURCE = "/dnie/root.cer";

    public static X509Certificate rootCertificate = loadRoot();

    public static X509Certificate loadRoot() {
        try (InputStream in = TrustStore.class.getResourceAsStream(ROOT_RESOURCE)) {
            if (in == null)
                return null;
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
