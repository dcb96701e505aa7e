package com.pelvera.android.dniemanager.provider;

import androidx.annotation.Keep;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only key store over the DNIe card. It is loaded with the card reader
 * (keyStore.load(chip)) and serves the authentication and signature certificates, their public
 * keys and private keys that sign on the card.
 */
@Keep
public final class DnieKeyStore extends KeyStoreSpi {

    private static final String CERT_AUTH = "CertAutenticacion";
    private static final String CERT_SIGN = "CertFirmaDigital";
    private static final String CERT_CA = "CertCAIntermediaDGP";
    private static final String KEY_AUTH = "KprivAutenticacion";
    private static final String KEY_SIGN = "KprivFirmaDigital";
    private static final String PUBLIC_AUTH = "AuthenticationPublicKey";
    private static final String PUBLIC_SIGN = "SignaturePublicKey";

    private static final List<String> ALIASES = Arrays.asList(KEY_AUTH, KEY_SIGN, CERT_AUTH, CERT_SIGN, PUBLIC_AUTH, PUBLIC_SIGN);

    /**
     * Certificates already read from the card, by file name.
     */
    private final Map<String, X509Certificate> certificates = new HashMap<>();
    private DnieCard card;

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) {
        if (!(param instanceof DnieCard))
            throw new IllegalArgumentException("The DNIe key store must be loaded with the card reader");
        card = (DnieCard) param;
        certificates.clear();
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        throw new UnsupportedOperationException("The DNIe key store must be loaded with the card reader");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The DNIe key store is read-only");
    }

    private DnieCard getCard() {
        if (card == null)
            throw new IllegalStateException("The DNIe key store is not loaded");
        return card;
    }

    private X509Certificate readCertificate(String name) {
        if (!certificates.containsKey(name))
            certificates.put(name, getCard().readCertificate(name));
        return certificates.get(name);
    }

    /**
     * The certificate behind a key alias.
     */
    private static String certificateOf(String alias) {
        switch (alias) {
            case KEY_AUTH:
            case PUBLIC_AUTH:
            case CERT_AUTH:
                return CERT_AUTH;
            case KEY_SIGN:
            case PUBLIC_SIGN:
            case CERT_SIGN:
                return CERT_SIGN;
            default:
                return null;
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        if (alias == null)
            return null;
        final String certName = certificateOf(alias);
        switch (alias) {
            case KEY_AUTH:
            case KEY_SIGN: {
                final X509Certificate cert = readCertificate(certName);
                final String algorithm = cert == null ? "RSA" : cert.getPublicKey().getAlgorithm();
                return new DniePrivateKey(getCard(), alias, algorithm);
            }
            case PUBLIC_AUTH:
            case PUBLIC_SIGN: {
                final X509Certificate cert = readCertificate(certName);
                return cert == null ? null : cert.getPublicKey();
            }
            default:
                return null;
        }
    }

    /**
     * From the certificate towards the root: the certificate and the intermediate CA of the card.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        final String certName = alias == null ? null : certificateOf(alias);
        if (certName == null)
            return null;
        final X509Certificate cert = readCertificate(certName);
        if (cert == null)
            return null;
        final X509Certificate ca = readCertificate(CERT_CA);
        return ca == null ? new X509Certificate[]{cert} : new X509Certificate[]{cert, ca};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        final String certName = alias == null ? null : certificateOf(alias);
        return certName == null ? null : readCertificate(certName);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        final Certificate cert = engineGetCertificate(alias);
        return cert instanceof X509Certificate ? ((X509Certificate) cert).getNotBefore() : null;
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
        if (engineIsKeyEntry(alias)) {
            final Key key = engineGetKey(alias, null);
            return key == null ? null : new KeyEntry(key);
        }
        if (engineIsCertificateEntry(alias)) {
            final Certificate cert = engineGetCertificate(alias);
            return cert == null ? null : new KeyStore.TrustedCertificateEntry(cert);
        }
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("The DNIe key store is read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("The DNIe key store is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("The DNIe key store is read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("The DNIe key store is read-only");
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(ALIASES);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return ALIASES.contains(alias);
    }

    @Override
    public int engineSize() {
        return ALIASES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return KEY_AUTH.equals(alias) || KEY_SIGN.equals(alias) || PUBLIC_AUTH.equals(alias) || PUBLIC_SIGN.equals(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return CERT_AUTH.equals(alias) || CERT_SIGN.equals(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        if (cert == null)
            return null;
        for (String name : new String[]{CERT_AUTH, CERT_SIGN}) {
            if (cert.equals(readCertificate(name)))
                return name;
        }
        return null;
    }
}
