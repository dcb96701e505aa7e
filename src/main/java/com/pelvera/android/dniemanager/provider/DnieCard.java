package com.pelvera.android.dniemanager.provider;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * What the DNIe key store needs from the card reader. The reader itself is the load parameter of
 * the key store (keyStore.load(chip)). Failures are thrown unchecked (ApduException).
 */
public interface DnieCard extends KeyStore.LoadStoreParameter {

    /**
     * Reads a certificate file of the card: "CertAutenticacion", "CertFirmaDigital" or the
     * intermediate CA certificate "CertCAIntermediaDGP". Null when the card has no such file.
     */
    X509Certificate readCertificate(String name);

    /**
     * Signs data on the card with the private key keyName ("KprivAutenticacion" or
     * "KprivFirmaDigital") for the given JCA signature algorithm.
     */
    byte[] sign(byte[] data, String algorithm, String keyName);
}
