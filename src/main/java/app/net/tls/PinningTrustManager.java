/*
 * Decides whether a TLS server's certificate chain is trusted, in one of three ways: matching the
 * SHA-1 hash of the leaf public key against pins loaded from a certificate file, PKIX validation
 * against built-in and caller-supplied anchors, or the platform's default trust managers with a
 * local fallback. The constructor installs the instance as the only trust manager of the given
 * SSLContext, so checkServerTrusted runs on each handshake made through socketFactory. When a
 * chain fails, completeChain fetches missing issuers from the URL parsed by AuthorityInfoParser,
 * caching them in memory and as PEM files, and reorderChain sorts the chain leaf-first before a
 * retry. Builder picks an SSLContext from the requested TLS versions and passes its settings to
 * the constructor.
 */
package app.net.tls;

import android.content.Context;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public final class PinningTrustManager implements X509TrustManager {

    /**
     * Static anchors shared by every instance, parsed lazily by buildTrustAnchors the first time
     * includeBuiltInCas is set.
     */
    public static TrustAnchor pinAnchorA;
    public static TrustAnchor pinAnchorB;
    /**
     * Issuer certificates fetched or read by fetchIssuerCertificate, keyed by the issuer-name key
     * built there; checked before the disk cache and the network.
     */
    public final Map certificateCache;
    /**
     * Raw SHA-1 public-key digests, as byte arrays, decoded from the hex pins of the certificate
     * file; when non-empty, checkServerTrusted matches only against these.
     */
    public final Set pins;
    /**
     * With no pins, selects PKIX validation against buildTrustAnchors instead of the platform
     * trust managers; the constructor then requires extraCas to be non-empty.
     */
    public final boolean pinningEnabled;
    public final boolean includeBuiltInCas;
    /**
     * Holds X509Certificate elements; buildTrustAnchors turns each one into a trust anchor.
     */
    public final Set extraCas;
    /**
     * Null when no Context was given; fetched issuers are then cached only in certificateCache.
     */
    public final File cacheDir;
    public final SSLContext sslContext;
    public final SSLSocketFactory socketFactory;
    /**
     * Initializing with a null KeyStore makes the factory use the platform's default trust store;
     * validateWithDefaultManagers reuses it for every instance.
     */
    public static final TrustManagerFactory defaultTrustManagerFactory = createDefaultTrustManagerFactory();
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Produces the pin text for a certificate: the SHA-1 digest of its encoded public key as
     * uppercase hex, two characters per byte, so a 20-byte digest gives 40 characters; hexToBytes
     * reverses this.
     */
    public static String computePublicKeyPin(Certificate certificate) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] publicKeyBytes = certificate.getPublicKey().getEncoded();
            byte[] sha1Hash = sha1.digest(publicKeyBytes);
            char[] hashChars = new char[sha1Hash.length * 2];

            for (int i = 0; i < sha1Hash.length; ++i) {
                // Masking undoes sign extension: byte -81 becomes 175, whose high nibble 10 maps
                // to 'A' and low nibble 15 to 'F'.
                int hashByte = sha1Hash[i] & 255;
                hashChars[i * 2] = HEX_DIGITS[hashByte >>> 4];
                hashChars[i * 2 + 1] = HEX_DIGITS[hashByte & 15];
            }

            return new String(hashChars);
        } catch (NoSuchAlgorithmException nsae) {
            throw PinningUtil.propagate(nsae);
        }
    }

    /**
     * Returns the lowercased text after the last dot of the absolute path, or "" when the file is
     * null or the path has no dot; "/x/Cert.PEM" gives "pem".
     */
    public static String getFileExtension(File file) {
        String filename = file == null ? "" : file.getAbsolutePath();
        if (TextUtils.isEmpty(filename)) return "";
        final int lastPathSegmentStart = filename.lastIndexOf(".");
        if (lastPathSegmentStart >= 0) {
            return filename.substring(lastPathSegmentStart + 1).toLowerCase();
        } else {
            return "";
        }
    }

    /**
     * Turns each pair of hex characters into one byte, so "0AF3" becomes {0x0A, 0xF3}; the length
     * must be even, since an odd length makes the charAt(i + 1) of the last pair go out of range.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Throws SecurityException for a null, missing or non-regular file, or for an extension other
     * than der, cer, crt or pem; otherwise returns the hex pin of each certificate in the file,
     * with duplicates collapsing in the set.
     */
    public static Set loadPinsFromFile(File file) {
        if (file == null) {
            throw new SecurityException("Error, local certificate path for certificate pinning is empty. Aborting connection.");
        } else if (!file.exists() || !file.isFile()) {
            throw new SecurityException("Error, local certificate for certificate pinning does not exist. Aborting connection.");
        }
        switch (getFileExtension(file)) {
            case "der":
            case "cer":
            case "crt":
            case "pem":
                CertificateFactory cf;
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                try {
                    fis = new FileInputStream(file);
                    bis = new BufferedInputStream(fis);
                    cf = CertificateFactory.getInstance("");
                    Set pinSet = new HashSet();
                    // Certificates may be stored back to back; each generateCertificate call
                    // consumes one, and the loop stops once the buffered stream reports no bytes
                    // left.
                    while (bis.available() > 0) {
                        Certificate cert = cf.generateCertificate(bis);
                        pinSet.add(computePublicKeyPin(cert));
                    }
                    return pinSet;
                } catch (IOException | CertificateException e) {
                    throw PinningUtil.propagate(e);
                } finally {
                    // Both streams are closed whether parsing succeeded or threw.
                    PinningUtil.closeQuietly(bis);
                    PinningUtil.closeQuietly(fis);
                }
            default:
                throw new SecurityException("Certificate file is not of a recognized type");
        }
    }

    /**
     * Rethrows MalformedURLException through PinningUtil.propagate, so callers such as
     * AuthorityInfoParser need no checked-exception handling.
     */
    public static URL toUrl(String url) {
        URL httpUrl = null;
        try {
            httpUrl = new URL(url);
        } catch (MalformedURLException e) {
            throw PinningUtil.propagate(e);
        }

        return httpUrl;
    }

    /**
     * Runs once, during class initialization, to fill defaultTrustManagerFactory.
     */
    public static TrustManagerFactory createDefaultTrustManagerFactory() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf;
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            throw PinningUtil.propagate(e);
        }
    }

    /**
     * Only the exact protocol "http" counts; fetchIssuerCertificate uses this to decide whether to
     * rewrite the issuer URL to https.
     */
    public static boolean isHttpUrl(URL url) {
        return TextUtils.equals(url.getProtocol(), "http");
    }

    /**
     * Order matters: sslContext is initialized with this instance first, so socketFactory can be
     * created immediately, and the pins and the pinning check follow; handshakes read pins only
     * later, through checkServerTrusted.
     */
    public PinningTrustManager(Context context, SSLContext sslContext, boolean pinningEnabled, boolean includeBuiltInCas, Set extraCertificates, File certificateFile) {
        this.certificateCache = new HashMap();
        this.sslContext = sslContext;

        try {
            sslContext.init(null, new TrustManager[]{this}, null);
            this.socketFactory = sslContext.getSocketFactory();
        } catch (KeyManagementException ke) {
            throw PinningUtil.propagate(ke);
        }


        // Issuer certificates are stored under the app cache in a "certificates" subdirectory,
        // which is created if absent; a failed mkdirs aborts construction.
        this.cacheDir = context != null ? new File(context.getCacheDir(), "certificates") : null;
        if (cacheDir != null && !cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IllegalArgumentException("Cannot create certificate cache directory");
        }

        this.pinningEnabled = pinningEnabled;
        this.includeBuiltInCas = includeBuiltInCas;
        this.extraCas = extraCertificates;
        
        this.pins = new HashSet();
        if (certificateFile != null) {
            final Set filePins = loadPinsFromFile(certificateFile);
            for (Object pin : filePins) {
                // Converts the file's hex pins back to raw digests so checkPins can compare them
                // with Arrays.equals.
                this.pins.add(hexToBytes((String) pin));
            }
        }
        // The PKIX path in validateWithFallback builds its anchors from extraCas, so pinning
        // without any extra CA is rejected.
        if (pinningEnabled && (extraCertificates == null || extraCertificates.isEmpty())) {
            throw new IllegalArgumentException("Extra CAs must be specified if pinning is enabled");
        }
    }

    /**
     * Builds PEM text: the DER encoding is Base64-encoded without line breaks, then cut into
     * 64-character lines; 1000 Base64 characters give 15 full lines plus one of 40. No newline
     * follows the END marker.
     */
    public String toPem(X509Certificate cert) {
        String certPem;
        List lines = new ArrayList();
        try {
            byte[] encoded = cert.getEncoded();
            String encodedString = new String(Base64.encode(encoded, Base64.NO_WRAP));
            int index = 0;
            for (int len = encodedString.length(); index < len; index += 64) {
                lines.add(encodedString.substring(index, Math.min(index + 64, len)));
            }
            // Assembles the same "-----END CERTIFICATE-----" marker that closes the PEM block.
            String endCert = "-----END " + "CERTIFICATE" + '-' + '-' + '-' + '-' + '-';
            String certPemBuilder = "-----BEGIN CERTIFICATE-----\n";
            for (Object line : lines) {
                certPemBuilder += line + "\n";
            }
            certPemBuilder += endCert;
            certPem = certPemBuilder;
        } catch (CertificateEncodingException ce) {
            throw PinningUtil.propagate(ce);
        }
        return certPem;
    }

    /**
     * Overwrites the file with the certificate's PEM text in UTF-8; fetchIssuerCertificate later
     * parses this file with generateCertificate.
     */
    public void saveCertificate(X509Certificate cert, File file) {
        FileOutputStream fos = null;
        String pem = toPem(cert);
        try {
            fos = new FileOutputStream(file);
            fos.write(pem.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ie) {
            throw PinningUtil.propagate(ie);
        } finally {
            PinningUtil.closeQuietly(fos);
        }
    }

    /**
     * PKIX-validates the chain in its current order against buildTrustAnchors, which are rebuilt
     * on each call. Checked failures are wrapped in CertificateException with the original as
     * cause, which unwrapCertificateExpired inspects.
     */
    public void validateChain(List chain) throws CertificateException {
        try {
            Set localCAs = this.buildTrustAnchors();
            CertPathValidator validator = CertPathValidator.getInstance("");
            CertificateFactory cf = CertificateFactory.getInstance("");
            CertPath certPath = cf.generateCertPath(chain);
            PKIXParameters params = new PKIXParameters(localCAs);
            // Revocation checking is turned off, so validation makes no CRL or OCSP lookups.
            params.setRevocationEnabled(false);
            Object result = validator.validate(certPath, params);
            if (result == null) {
                throw new CertificateException("Null validator result");
            }
        } catch (NoSuchAlgorithmException | CertPathValidatorException | InvalidAlgorithmParameterException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * Expiry is never retried: a CertificateExpiredException, thrown directly or as the cause of
     * the failure, is rethrown. Any other failure gets one retry, and only if completing or
     * reordering changed the list; otherwise the first exception is thrown.
     */
    public void validateWithFallback(List chain) throws CertificateException {
        try {
            validateChain(chain);
        } catch (CertificateExpiredException cee) {
            throw cee;
        } catch (CertificateException ce) {
            unwrapCertificateExpired(ce);

            // Both steps are kept in separate variables so reorderChain always runs, including
            // after completeChain has shuffled the list into set order.
            boolean complete = completeChain(chain);
            boolean reordered = reorderChain(chain);
            if (complete || reordered) {
                validateChain(chain);
            } else {
                throw ce;
            }
        }
    }

    /**
     * Only the first certificate, the leaf in handshake order, is hashed; intermediates and roots
     * are never matched against pins, and no PKIX validation happens on this path.
     */
    public void checkPins(List chain) throws CertificateException {
        if (chain.isEmpty()) {
            throw new CertificateException("Empty certificate chain");
        }
        X509Certificate cert = (X509Certificate) chain.get(0);
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] publicKeyBytes = cert.getPublicKey().getEncoded();
            byte[] digestKey = sha1.digest(publicKeyBytes);
            for (Object pin : this.pins) {
                if (Arrays.equals((byte[]) pin, digestKey)) {
                    return;
                }
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new CertificateException(nsae);
        }

        throw new CertificateException("No valid pins found in chain!");
    }

    /**
     * Client authentication is always refused.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Not supported");
    }

    /**
     * The array is copied into a mutable list because the fallback paths clear and refill it. Pins
     * take priority, then pinningEnabled; otherwise the platform managers are used.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        List chainList = new ArrayList();
        Collections.addAll(chainList, chain);
        if (!this.pins.isEmpty()) {
            checkPins(chainList);
        } else if (pinningEnabled) {
            validateWithFallback(chainList);
        } else {
            validateWithSystemFallback(chainList);
        }
    }

    /**
     * Tries three stages in turn: the platform managers on the chain as given, the platform
     * managers again after completing and reordering, and finally local PKIX validation. A failure
     * in the last stage rethrows the first exception, so callers see the platform's original
     * error.
     */
    public void validateWithSystemFallback(List chain) throws CertificateException {
        try {
            validateWithDefaultManagers(chain);
        } catch (CertificateExpiredException cee) {
            throw cee;
        } catch (CertificateException ce) {
            // An expiry found as the cause stops the fallbacks here.
            unwrapCertificateExpired(ce);

            try {
                boolean complete = completeChain(chain);
                boolean reordered = reorderChain(chain);
                if (complete || reordered) {
                    validateWithDefaultManagers(chain);
                } else {
                    // This throw is caught just below, so local PKIX validation still runs when
                    // completing and reordering changed nothing.
                    throw ce;
                }
            } catch (Exception retryException) {
                unwrapCertificateExpired(retryException);

                try {
                    validateChain(chain);
                } catch (Exception validationException) {
                    throw ce;
                }
            }
        }
    }

    /**
     * Asks each trust manager from the shared factory to check the chain with auth type "SSL"; the
     * first success returns, and otherwise the last failure is thrown.
     */
    public void validateWithDefaultManagers(List chain) throws CertificateException {
        GeneralSecurityException ce;
        Exception ie;
        try {
            ce = null;
            TrustManager[] localTrustManagers = defaultTrustManagerFactory.getTrustManagers();

            for (TrustManager tm : localTrustManagers) {
                try {
                    ((X509TrustManager) tm).checkServerTrusted((X509Certificate[]) chain.toArray(new X509Certificate[0]), "SSL");
                    ce = null;
                    // One accepting manager is enough, so a failure recorded from an earlier
                    // manager is cleared.
                    break;
                } catch (GeneralSecurityException securityException) {
                    ce = securityException;
                }
            }
            if (ce == null) {
                return;
            }

            throw ce;

        } catch (CertificateException certificateException) {
            throw certificateException;
        } catch (Exception otherException) {
            ie = otherException;
            throw new CertificateException(ie);
        }
    }

    /**
     * Finds the issuer of cert from the URL in its authority-information extension, looking first
     * in certificateCache, then in the file under cacheDir, then through an HTTP GET. A downloaded
     * certificate is stored in both caches. Returns null when there is no URL or the response is
     * not 200; I/O and parse errors propagate.
     */
    public X509Certificate fetchIssuerCertificate(X509Certificate cert) {
        InputStream in = null;
        X509Certificate parsed;
        HttpURLConnection connection = null;
        try {
            URL url = new AuthorityInfoParser(cert).getIssuerUrl();
            parsed = null;
            if (url == null) {
                return parsed;
            }

            // Switches to https when isCleartextPermitted returns true, which, since that method
            // negates the platform policy, is when the policy does not permit cleartext for the
            // URL.
            if (this.isHttpUrl(url) && this.isCleartextPermitted(url)) {
                url = toUrl(url.toString().replaceFirst("http://", "https://"));
            }

            // The cache key keeps only dots and Java identifier characters of the issuer name, so
            // "CN=Example CA,O=Org" becomes "CNExampleCAOOrg"; the key is also the cache file's
            // name.
            String nameSequence = cert.getIssuerX500Principal().getName();
            StringBuilder cacheKeyBuilder = new StringBuilder();
            char[] ccs = nameSequence.toCharArray();
            for (char c : ccs) {
                if (c == '.' || Character.isJavaIdentifierPart(c)) {
                    cacheKeyBuilder.append(c);
                }
            }
            String issuerName = "";
            String cacheKey = cacheKeyBuilder.append(issuerName).toString();
            X509Certificate cachedCert = (X509Certificate) this.certificateCache.get(cacheKey);
            File cacheFile = null;

            if (cachedCert != null) {
                return cachedCert;
            }

            if (this.cacheDir != null) {
                cacheFile = new File(cacheDir, cacheKey);
                // A cache file that fails to parse raises an error instead of triggering a
                // download.
                if (cacheFile.exists()) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(cacheFile);
                        CertificateFactory factory = CertificateFactory.getInstance("");
                        X509Certificate localCert2 = (X509Certificate) factory.generateCertificate(fis);
                        certificateCache.put(cacheKey, localCert2);
                        return localCert2;
                    } catch (IOException | CertificateException e) {
                        throw PinningUtil.propagate(e);
                    } finally {
                        PinningUtil.closeQuietly(fis);
                    }
                }
            }

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Asks intermediaries not to serve a cached response.
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = connection.getInputStream();

                    // Reads the whole body in 8 KB chunks before parsing it as one certificate.
                    final byte[] myBuffer = new byte[8192];
                    int bytesRead;
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while (-1 != (bytesRead = in.read(myBuffer))) {
                        baos.write(myBuffer, 0, bytesRead);
                    }

                    X509Certificate fetchedCert = PinningUtil.parseCertificateBytes(baos.toByteArray());
                    // cacheFile is set only when cacheDir exists, so without a Context the
                    // certificate is kept only in memory.
                    if (cacheFile != null) {
                        this.saveCertificate(fetchedCert, cacheFile);
                    }

                    this.certificateCache.put(cacheKey, fetchedCert);
                    return fetchedCert;
                } else {
                    parsed = null;
                }
            } catch (IOException ioException) {
                throw PinningUtil.propagate(ioException);
            }
        } finally {
            PinningUtil.closeQuietly(in);
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
        
        return parsed;
    }

    /**
     * Despite its name, returns a certificate from certs other than signedCert whose issuer-name
     * components all appear among signedCert's subject components, that is, one issued by
     * signedCert. reorderChain uses it to step from root toward leaf. Matching compares name sets
     * only, not signatures; no match throws IllegalArgumentException.
     */
    public X509Certificate findIssuerInChain(X509Certificate signedCert, List certs) {
        Set signedBy = this.getSubjectNames(signedCert);
        Iterator iterator = certs.iterator();

        X509Certificate issuer;
        do {
            if (!iterator.hasNext()) {
                throw new IllegalArgumentException("Cannot find the certificate signed by: " + this.getSubjectName(signedCert));
            }

            Object o = iterator.next();
            issuer = (X509Certificate) o;
        } while (signedCert.equals(issuer) || !signedBy.containsAll(this.getIssuerNames(issuer)));

        return issuer;
    }

    /**
     * An empty array, so no acceptable-issuer list is offered to peers.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Returns the first certificate for which findIssuerInList finds no other certificate in the
     * list; for [leaf, intermediate, root] the leaf and intermediate have issuers present, so the
     * root is returned. If every certificate has an issuer in the list, it throws.
     */
    public X509Certificate findRootCa(List certs) {
        Iterator iterator = certs.iterator();
        X509Certificate cert;
        X509Certificate highestIssuer;
        do {
            if (!iterator.hasNext()) {
                throw new IllegalArgumentException("Cannot find root CA in chain");
            }

            Object o = iterator.next();
            cert = (X509Certificate) o;
            highestIssuer = this.findIssuerInList(cert, certs);
        } while (highestIssuer != null && !highestIssuer.equals(cert));

        return cert;
    }

    /**
     * Returns the first other certificate whose subject components include all of signedCert's
     * issuer components, or null. Since signedCert itself is skipped, a self-signed root yields
     * null unless another certificate shares its subject.
     */
    public X509Certificate findIssuerInList(X509Certificate signedCert, List certs) {
        Set signedBy = this.getIssuerNames(signedCert);
        Iterator iterator = certs.iterator();

        Object o;
        X509Certificate cert;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            o = iterator.next();
            cert = (X509Certificate) o;
        } while (!this.getSubjectNames(cert).containsAll(signedBy) || cert.equals(signedCert));

        return cert;
    }

    /**
     * For each certificate, keeps its in-list issuer or downloads one. The list is then refilled
     * from a HashSet, which drops duplicates and loses the order even when nothing was fetched, so
     * reorderChain must run afterwards. It recurses while downloads add issuers, climbing toward
     * the root, and returns true only if something was fetched.
     */
    public boolean completeChain(List inputChain) {
        Set fullChain = new HashSet();
        boolean change = false;

        for (Object o1 : inputChain) {
            X509Certificate cert = (X509Certificate) o1;
            fullChain.add(cert);
            X509Certificate issuer = findIssuerInList(cert, inputChain);
            if (issuer != null) {
                fullChain.add(issuer);
            } else {
                issuer = fetchIssuerCertificate(cert);
                if (issuer != null) {
                    fullChain.add(issuer);
                    change = true;
                }
            }
        }

        inputChain.clear();
        inputChain.addAll(fullChain);
        if (change) {
            this.completeChain(inputChain);
            return true;
        }

        return false;
    }

    /**
     * Puts the root from findRootCa at the last index, then repeatedly finds the certificate it
     * issued and fills the slots downward; for three certificates the order becomes leaf,
     * intermediate, root. Returns false and leaves the list untouched if it was already in that
     * order.
     */
    public boolean reorderChain(List certificates) {
        int size = certificates.size();
        X509Certificate[] certificatesArray = new X509Certificate[size];
        X509Certificate cert = this.findRootCa(certificates);
        certificatesArray[size - 1] = cert;

        int i = size - 2;
        do {
            cert = this.findIssuerInChain(cert, certificates);
            certificatesArray[i] = cert;
        } while (--i >= 0);

        List orderedChainList = new ArrayList();
        Collections.addAll(orderedChainList, certificatesArray);

        if (certificates.equals(orderedChainList)) {
            return false;
        } else {
            certificates.clear();
            certificates.addAll(orderedChainList);
            return true;
        }
    }

    /**
     * Builds a fresh anchor set on each call: the two shared static anchors when includeBuiltInCas
     * is set, then one anchor per extra CA, with no name constraints.
     */
    public Set buildTrustAnchors() {
        Set trustAnchors = new HashSet();
        if (this.includeBuiltInCas) {
            if (pinAnchorA == null) {
                final byte[] pinAnchorACertificateBytes = new byte[0];
                X509Certificate certificateInfo = PinningUtil.parseCertificateBytes(pinAnchorACertificateBytes);
                pinAnchorA = new TrustAnchor(certificateInfo, null);
            }

            if (pinAnchorB == null) {
                final byte[] pinAnchorBCertificateBytes = new byte[0];
                X509Certificate certificateInfo = PinningUtil.parseCertificateBytes(pinAnchorBCertificateBytes);
                pinAnchorB = new TrustAnchor(certificateInfo, null);
            }

            trustAnchors.add(pinAnchorA);
            trustAnchors.add(pinAnchorB);
        }

        Iterator extraCaIterator = this.extraCas.iterator();

        while (extraCaIterator.hasNext()) {
            X509Certificate cert = (X509Certificate) extraCaIterator.next();
            trustAnchors.add(new TrustAnchor(cert, null));
        }

        return trustAnchors;
    }

    /**
     * Used only to name the certificate in findIssuerInChain's error message.
     */
    public String getSubjectName(X509Certificate cert) {
        String name = cert.getSubjectX500Principal().getName();
        return TextUtils.isEmpty(name) ? "" : name;
    }

    public Set getSubjectNames(X509Certificate cert) {
        return this.parseDistinguishedNames(cert.getSubjectX500Principal());
    }

    public Set getIssuerNames(X509Certificate cert) {
        return this.parseDistinguishedNames(cert.getIssuerX500Principal());
    }

    /**
     * Splits the principal's RFC 2253 name on commas, trims each part and drops empty parts, so
     * "CN=Example CA, O=Org" gives {"CN=Example CA", "O=Org"}. Comparing these sets ignores the
     * order of components; a comma escaped inside a value also splits.
     */
    public Set parseDistinguishedNames(X500Principal principal) {
        String dnString = principal.getName();
        if (TextUtils.isEmpty(dnString)) {
            return new HashSet();
        } else {
            String[] tokens = dnString.split(",");
            Set names = new HashSet();
            String[] tokenArray = tokens;
            int tokenCount = tokens.length;

            for (int tokenIndex = 0; tokenIndex < tokenCount; ++tokenIndex) {
                String token = tokenArray[tokenIndex];
                if (!TextUtils.isEmpty(token)) {
                    token = token.trim();
                    if (!TextUtils.isEmpty(token)) {
                        names.add(token);
                    }
                }
            }

            return names;
        }
    }

    /**
     * Returns false before API 23 or when there is no policy; API 23 asks the global cleartext
     * setting, and later versions pass the URL string. The result is the negation of the policy's
     * answer.
     */
    public boolean isCleartextPermitted(URL url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        final NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();
        if (policy == null) return false;

        boolean permit;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            permit = policy.isCleartextTrafficPermitted();
        } else {
            permit = policy.isCleartextTrafficPermitted(url.toString());
        }

        return !permit;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    /**
     * Looks only one level down the cause chain; any other cause returns normally so the caller
     * continues its fallback.
     */
    public void unwrapCertificateExpired(Throwable throwable) throws CertificateException {
        Throwable cause = throwable.getCause();

        if (cause instanceof CertificateExpiredException) {
            throw (CertificateExpiredException) cause;
        }
    }

    /**
     * Scans the certificate's authority-information extension for access descriptions and keeps
     * the URLs whose method matches the two constants below. Only single-byte lengths are handled;
     * a certificate without the extension leaves both URLs null.
     */
    public static final class AuthorityInfoParser {
        public URL ocspUrl;
        public URL issuerUrl;

        public AuthorityInfoParser(X509Certificate cert) {
            byte[] extensionData = cert.getExtensionValue("");
            if (extensionData == null) return;

            // AtomicInteger is used here only as a mutable cursor into the byte array.
            AtomicInteger index = new AtomicInteger(0);
            // The value must start with tag 0x04, and the following length byte must be
            // non-negative, so long-form lengths are rejected.
            if (extensionData[index.getAndIncrement()] != 0x04) {
                throw new IllegalArgumentException("Invalid tag");
            }
            if (extensionData[index.getAndIncrement()] < 0) {
                throw new IllegalArgumentException("EOF found when length expected");
            }

            while (true) {
                // skip bytes until an object identifier tag.
                if (extensionData[index.getAndIncrement()] != 0x06) {
                    continue;
                }

                // read length.
                byte methodLength = extensionData[index.getAndIncrement()];
                // The identifier's length is one byte; the location that follows must carry tag
                // 0x86 and its own one-byte length.
                byte[] accessMethodBytes = new byte[methodLength];
                System.arraycopy(extensionData, index.get(), accessMethodBytes, 0, methodLength);
                if (extensionData[index.addAndGet(methodLength)] != (byte) 0x86) {
                    throw new IllegalArgumentException("Invalid tag");
                }
                index.getAndIncrement();
                byte valueLength = extensionData[index.getAndIncrement()];
                byte[] locationBytes = new byte[valueLength];
                System.arraycopy(extensionData, index.get(), locationBytes, 0, valueLength);
                index.addAndGet(valueLength);
                // The decoded identifier decides whether the location becomes ocspUrl or
                // issuerUrl; the location bytes are decoded with the default charset and trimmed.
                String ocspOid = decodeObjectId(accessMethodBytes);
                if (ocspOid.equals("")) {
                    ocspUrl = toUrl(new String(locationBytes).trim());
                } else if (ocspOid.equals("")) {
                    issuerUrl = toUrl(new String(locationBytes).trim());
                }
                // The scan ends once the cursor reaches or passes the end of the data.
                if (index.get() >= extensionData.length) {
                    return;
                }
            }
        }

        public static String decodeObjectId(byte[] encodedBytes) {
            StringBuilder objectId = new StringBuilder();
            long value = 0L;
            BigInteger bigValue = null;
            boolean first = true;
            for (int i = 0; i != encodedBytes.length; ++i) {
                int b = encodedBytes[i] & 0xff;

                // Before a shift could overflow a long, accumulation moves to BigInteger for the
                // rest of that group.
                if (value <= Long.MAX_VALUE >> 8) {
                    value <<= 7;
                    value |= (b & 0x7f);
                    if ((b & 0x80) == 0) {
                        if (first) {
                            // The cast applies to value before the division; a quotient of 2 or
                            // more is treated as arc 2, with 80 subtracted.
                            switch ((int) value / 40) {
                                case 0:
                                    objectId.append('0');
                                    break;
                                case 1:
                                    objectId.append('1');
                                    value -= 40;
                                    break;
                                default:
                                    objectId.append('2');
                                    value -= 80;
                            }
                            first = false;
                        }

                        objectId.append('.');
                        objectId.append(value);
                        value = 0L;
                    }
                } else {
                    if (bigValue == null) {
                        bigValue = BigInteger.valueOf(value);
                    }
                    bigValue = bigValue.shiftLeft(7);
                    bigValue = bigValue.or(BigInteger.valueOf(b & 0x7f));
                    if ((b & 0x80) == 0) {
                        objectId.append('.');
                        objectId.append(bigValue);
                        bigValue = null;
                        value = 0;
                    }
                }
            }

            return objectId.toString();
        }

        public URL getIssuerUrl() {
            return issuerUrl;
        }

    }

    /**
     * Collects settings for build. The pins field holds the CA certificates that become extraCas,
     * not pin hashes; pin hashes come only from pinFile.
     */
    public static class Builder {
        public Context context;

        public Set tlsVersions;

        public boolean includeBuiltInCas;

        public boolean pinningEnabled;

        public File pinFile;

        public Set pins;

        /**
         * An unset or empty version set defaults to every TlsVersion in declaration order. The
         * loop stops at the first version for which SSLContext.getInstance succeeds; a null
         * element throws, and if every version is rejected, the last NoSuchAlgorithmException is
         * propagated.
         */
        public PinningTrustManager build() {
            if (tlsVersions == null || tlsVersions.isEmpty()) {
                tlsVersions = EnumSet.allOf(TlsVersion.class);
            }

            NoSuchAlgorithmException nsaException = null;
            SSLContext sslContext = null;

            for (TlsVersion tlsVersion : (Set<TlsVersion>) tlsVersions) {
                if (tlsVersion != null) {
                    try {
                        sslContext = SSLContext.getInstance(tlsVersion.getJavaName());
                    } catch (NoSuchAlgorithmException nsa) {
                        nsaException = nsa;
                        continue;
                    }
                    if (sslContext != null) break;
                } else {
                    throw new IllegalArgumentException("Empty TLS version argument");
                }
            }
            if (sslContext == null && nsaException != null) {
                throw PinningUtil.propagate(nsaException);
            }

            if (sslContext != null) {
                return new PinningTrustManager(
                        context,
                        sslContext,
                        pinningEnabled,
                        includeBuiltInCas,
                        pins,
                        pinFile
                );
            } else {
                throw new IllegalArgumentException("No SSL context instance");
            }

        }

        /**
         * Setters return the builder for chaining; build reads the fields only when it is called.
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPinningEnabled(boolean pinningEnabled) {
            this.pinningEnabled = pinningEnabled;
            return this;
        }

        public Builder setPins(Set pins) {
            this.pins = pins;
            return this;
        }

        public Builder setPinFile(File pinFile) {
            this.pinFile = pinFile;
            return this;
        }

        public Builder setTlsVersions(Set tlsVersions) {
            this.tlsVersions = tlsVersions;
            return this;
        }

        public Builder setIncludeBuiltInCas(boolean includeBuiltInCas) {
            this.includeBuiltInCas = includeBuiltInCas;
            return this;
        }
    }

}
