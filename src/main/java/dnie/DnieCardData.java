/*
 * Holds everything read from one card (data groups, key pairs, certificates and their chains) as a
 * value put together through the nested builder. The builder collects fields one at a time, and
 * build() passes them all to the constructor in one call, so any field never set stays null.
 * validateCertificates runs PKIX path validation with OCSP revocation checking for each key whose
 * certificate and chain are both present. toDnieException turns validator failures into
 * ApduException with a readable message. The document id, hash and label accessors fall back to
 * empty values when no document data was read.
 */
package dnie;

import android.text.TextUtils;

import datagroups.CardInfo;
import datagroups.DataGroup1;
import datagroups.DataGroup11;
import datagroups.DataGroup12;
import datagroups.DataGroup14;
import datagroups.DocumentData;
import datagroups.AddressData;
import datagroups.MrzData;

import exceptions.ApduException;

import dnie.util.ByteUtils;
import utils.TrustStore;

import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every field is public, final and possibly null. The arrays are kept by reference exactly as
 * passed in, so the getters hand out that same array object.
 */
public final class DnieCardData {

    /**
     * The card-content fields are set only for the parts the caller asked the manager to read and
     * that the chip actually holds; all others stay null.
     */
    public final DocumentData documentData;
    public final DataGroup1 photoData;
    public final MrzData mrzData;
    public final AddressData addressData;
    public final DataGroup11 fingerprintData;
    public final DataGroup12 signatureData;
    public final CardInfo cardInfo;
    public final DataGroup14 faceData;

    /**
     * Authentication key material, filled only when authentication certificates are read;
     * otherwise all four fields are null.
     */
    public final PublicKey authPublicKey;
    public final PrivateKey authPrivateKey;
    public final X509Certificate authCertificate;
    public final X509Certificate[] authCertificateChain;

    /**
     * Signature key material, filled only when signature certificates are read; otherwise all four
     * fields are null.
     */
    public final PublicKey signaturePublicKey;
    public final PrivateKey signaturePrivateKey;
    public final X509Certificate signatureCertificate;
    public final X509Certificate[] signatureCertificateChain;

    /**
     * Stores each argument unchanged, with no null or consistency checks. The sixteen positional
     * parameters share types, so swapping two certificates or two keys would still compile; that
     * makes the builder the less error-prone way to create an instance.
     */
    public DnieCardData(
            DocumentData documentData,
            DataGroup1 photoData,
            MrzData mrzData,
            AddressData addressData,
            DataGroup11 fingerprintData,
            DataGroup12 signatureData,
            CardInfo cardInfo,
            DataGroup14 faceData,
            PublicKey authPublicKey,
            PrivateKey authPrivateKey,
            X509Certificate authCertificate,
            X509Certificate[] authCertificateChain,
            PublicKey signaturePublicKey,
            PrivateKey signaturePrivateKey,
            X509Certificate signatureCertificate,
            X509Certificate[] signatureCertificateChain
            ) {

        this.documentData = documentData;
        this.photoData = photoData;
        this.mrzData = mrzData;
        this.addressData = addressData;
        this.fingerprintData = fingerprintData;
        this.signatureData = signatureData;
        this.cardInfo = cardInfo;
        this.faceData = faceData;

        this.authPublicKey = authPublicKey;
        this.authPrivateKey = authPrivateKey;
        this.authCertificate = authCertificate;
        this.authCertificateChain = authCertificateChain;

        this.signaturePublicKey = signaturePublicKey;
        this.signaturePrivateKey = signaturePrivateKey;
        this.signatureCertificate = signatureCertificate;
        this.signatureCertificateChain = signatureCertificateChain;
    }

    public X509Certificate getAuthCertificate() {
        return authCertificate;
    }

    public X509Certificate[] getAuthCertificateChain() {
        return authCertificateChain;
    }

    public PrivateKey getAuthPrivateKey() {
        return authPrivateKey;
    }

    public PublicKey getAuthPublicKey() {
        return authPublicKey;
    }

    public DataGroup1 getPhotoData() {
        return photoData;
    }

    public DataGroup11 getFingerprintData() {
        return fingerprintData;
    }

    public DataGroup12 getSignatureData() {
        return signatureData;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public DataGroup14 getFaceData() {
        return faceData;
    }

    public MrzData getMrzData() {
        return mrzData;
    }

    public AddressData getAddressData() {
        return addressData;
    }

    public DocumentData getDocumentData() {
        return documentData;
    }

    /**
     * Returns an empty string instead of null when document data was not read, so callers need no
     * null check; otherwise it returns whatever getId gives.
     */
    public String getDocumentId() {

        if(documentData == null)
            return "";

        return documentData.getId();
    }

    public X509Certificate getSignatureCertificate() {

        return signatureCertificate;
    }

    public X509Certificate[] getSignatureCertificateChain() {
        return signatureCertificateChain;
    }

    public PrivateKey getSignaturePrivateKey() {
        return signaturePrivateKey;
    }

    public PublicKey getSignaturePublicKey() {
        return signaturePublicKey;
    }

    /**
     * Returns a zero-length array instead of null when document data is absent, so callers can
     * test its length directly.
     */
    public byte[] getDocumentHash() {

        if(documentData == null)
            return new byte[0];

        return documentData.getHash();
    }

    /**
     * Empty string when document data is absent, otherwise the label from the document data.
     */
    public String getDocumentLabel() {

        if(documentData == null)
            return "";

        return documentData.getLabel();
    }

    /**
     * Checks the authentication chain first, then the signature chain. A pair missing either its
     * chain or its certificate is skipped without error, so if neither pair was read the method
     * does nothing. The first failure throws, and any later chain is then not checked.
     */
    public void validateCertificates() {

        if (authCertificateChain != null && authCertificate != null) {

            validateCertificateChain(authCertificateChain, authCertificate);
        }

        if (signatureCertificateChain != null && signatureCertificate != null) {

            validateCertificateChain(signatureCertificateChain, signatureCertificate);
        }

    }

    /**
     * Validates the chain with PKIX against the single root in TrustStore, checking revocation
     * over OCSP. The certificate argument only supplies the OCSP responder address; the path that
     * gets validated is the array itself, so the array must contain the certificate to be checked.
     * Failures surface as unchecked throws: SecurityException when there is no OCSP URI or no
     * result, ApduException for validator failures, and the wrapped exception for setup errors.
     * These must all be unchecked, because the method declares no checked exceptions.
     */
    public static void validateCertificateChain(final X509Certificate[] certificateChain, final X509Certificate certificate) {
        try {

            // Arrays.asList keeps the array order, and the X.509 factory builds the path in that
            // same order, so the caller's ordering decides how the chain is read.
            final List<X509Certificate> list = Arrays.asList(certificateChain);

            final CertPath cp = CertificateFactory.getInstance("X.509").generateCertPath(list);

            final CertPathValidator validator = CertPathValidator.getInstance("PKIX");

            // set OCSP responder
            final PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) validator.getRevocationChecker();

            // The responder address comes from the separately passed certificate, not from any
            // certificate inside the chain.
            final URI ocspResponderURI = ByteUtils.getOcspUri(certificate);

            if (ocspResponderURI != null) {
                revocationChecker.setOcspResponder(ocspResponderURI);
            } else {
                // SecurityException is not among the caught types, so it leaves the method
                // unchanged instead of being wrapped.
                throw new SecurityException("Cannot obtain OCSP URI");
            }

            // Passing null for name constraints means the root imposes none. Because this is the
            // only anchor, a chain that does not end at this root fails with NO_TRUST_ANCHOR.
            final TrustAnchor anchor = new TrustAnchor(TrustStore.rootCertificate, null);

            final Set<TrustAnchor> trustAnchors = new HashSet<>();

            trustAnchors.add(anchor);

            final PKIXParameters params = new PKIXParameters(trustAnchors);

            // Turning off the default revocation mechanism and adding the configured checker means
            // that checker, using the responder set above, is what performs the revocation check.
            params.setRevocationEnabled(false);
            params.addCertPathChecker(revocationChecker);

            // validate reports failure by throwing CertPathValidatorException rather than by
            // returning null.
            final CertPathValidatorResult result = validator.validate(cp, params);

            if (result == null) {

                throw new SecurityException("Error validating certificates");
            }

        } catch (final CertPathValidatorException ex) {

            // toDnieException throws on every path, so this throw statement is never reached; it
            // only satisfies the method's flow.
            throw toDnieException(ex);

        } catch (final CertificateException | InvalidAlgorithmParameterException | NoSuchAlgorithmException ex) {

            // Factory, algorithm and parameter errors are passed to ByteUtils.wrapException, and
            // its result is thrown as an unchecked exception.
            throw ByteUtils.wrapException(ex);

        }
    }

    /**
     * Maps the exception's reason to an ApduException with a readable message. Every branch
     * throws, so despite its return type the method never returns. Reasons are compared by
     * identity, which works because BasicReason and PKIXReason values are enum constants. Any
     * reason not listed here falls through to the generic message at the end.
     */
    public static ApduException toDnieException(final CertPathValidatorException ex) {

        final CertPathValidatorException.Reason reason = ex.getReason();

        if (reason == CertPathValidatorException.BasicReason.UNSPECIFIED) {

            throw new ApduException("Unspecified validator exception", ex);
        }

        if (reason == CertPathValidatorException.BasicReason.EXPIRED) {

            // For EXPIRED, the message of a CertificateExpiredException cause is preferred. With
            // any other cause, or a null or empty message, the fixed text is used; for example, a
            // cause whose message is null gives "Certificate is expired".
            final Throwable cause = ex.getCause();
            String msg = null;

            if (cause instanceof CertificateExpiredException)
                msg = cause.getMessage();

            final String message = TextUtils.isEmpty(msg) ? "Certificate is expired" : msg;

            throw new ApduException(message, ex);
        }

        if (reason == CertPathValidatorException.BasicReason.NOT_YET_VALID) {

            throw new ApduException("Certificate is not yet valid", ex);
        }

        if (reason == CertPathValidatorException.BasicReason.REVOKED) {

            throw new ApduException("Certificate has been revoked", ex);
        }

        if (reason == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {

            throw new ApduException("Cannot determine certificate revocation status", ex);
        }

        if (reason == CertPathValidatorException.BasicReason.INVALID_SIGNATURE) {

            throw new ApduException("Signature is invalid", ex);
        }

        if (reason == CertPathValidatorException.BasicReason.ALGORITHM_CONSTRAINED) {

            throw new ApduException("The algorithm is constrained", ex);
        }

        // The PKIX-specific reasons are tested after the basic ones. Each reason can match only
        // one branch, so the order of these tests does not change the outcome.
        if (reason == PKIXReason.NAME_CHAINING) {

            throw new ApduException("The certificate does not chain correctly", ex);
        }

        if (reason == PKIXReason.INVALID_KEY_USAGE) {

            throw new ApduException("The certificate's key usage is invalid", ex);
        }

        if (reason == PKIXReason.INVALID_POLICY) {

            throw new ApduException("The policy constraints have been violated", ex);
        }

        if (reason == PKIXReason.NO_TRUST_ANCHOR) {

            throw new ApduException("No acceptable trust anchor found", ex);
        }

        if (reason == PKIXReason.UNRECOGNIZED_CRIT_EXT) {

            throw new ApduException("The certificate contains one or more unrecognized critical extensions", ex);
        }

        if (reason == PKIXReason.NOT_CA_CERT) {

            throw new ApduException("The certificate is not a CA certificate", ex);
        }

        if (reason == PKIXReason.PATH_TOO_LONG) {

            throw new ApduException("The path length constraint has been violated", ex);
        }

        if (reason == PKIXReason.INVALID_NAME) {

            throw new ApduException("The name constraints have been violated", ex);
        }

        throw new ApduException("Unknown certificate status exception", ex);
    }


    /**
     * Collects values through public fields or chained setters, with no validation. build() can be
     * called more than once; each call creates a new DnieCardData from the current field values.
     */
    public static class DnieCardDataBuilder {

        public DocumentData documentData;
        public DataGroup1 photoData;
        public MrzData mrzData;
        public AddressData addressData;
        public DataGroup11 fingerprintData;
        public DataGroup12 signatureData;
        public CardInfo cardInfo;
        public DataGroup14 faceData;

        public PublicKey authPublicKey;
        public PrivateKey authPrivateKey;
        public X509Certificate authCertificate;
        public X509Certificate[] authCertificateChain;

        public PublicKey signaturePublicKey;
        public PrivateKey signaturePrivateKey;
        public X509Certificate signatureCertificate;
        public X509Certificate[] signatureCertificateChain;

        /**
         * Passes the fields in the constructor's positional order, so a new field must be added at
         * the same position in both places.
         */
        public DnieCardData build() {

            return new DnieCardData(
                    this.documentData,
                    this.photoData,
                    this.mrzData,
                    this.addressData,
                    this.fingerprintData,
                    this.signatureData,
                    this.cardInfo,
                    this.faceData,
                    this.authPublicKey,
                    this.authPrivateKey,
                    this.authCertificate,
                    this.authCertificateChain,
                    this.signaturePublicKey,
                    this.signaturePrivateKey,
                    this.signatureCertificate,
                    this.signatureCertificateChain
            );
        }

        /**
         * Each setter only assigns its field and returns this, which lets calls be chained before
         * build().
         */
        public DnieCardDataBuilder setAuthCertificate(X509Certificate authCertificate) {
            this.authCertificate = authCertificate;
            return this;
        }

        public DnieCardDataBuilder setAuthCertificateChain(X509Certificate[] authCertificateChain) {
            this.authCertificateChain = authCertificateChain;
            return this;
        }

        public DnieCardDataBuilder setAuthPrivateKey(PrivateKey authPrivateKey) {
            this.authPrivateKey = authPrivateKey;
            return this;
        }

        public DnieCardDataBuilder setAuthPublicKey(PublicKey authPublicKey) {
            this.authPublicKey = authPublicKey;
            return this;
        }

        public DnieCardDataBuilder setPhotoData(DataGroup1 photoData) {
            this.photoData = photoData;
            return this;
        }

        public DnieCardDataBuilder setSignatureData(DataGroup12 signatureData) {
            this.signatureData = signatureData;
            return this;
        }

        public DnieCardDataBuilder setCardInfo(CardInfo cardInfo) {
            this.cardInfo = cardInfo;
            return this;
        }

        public DnieCardDataBuilder setFaceData(DataGroup14 faceData) {
            this.faceData = faceData;
            return this;
        }

        public DnieCardDataBuilder setMrzData(MrzData mrzData) {
            this.mrzData = mrzData;
            return this;
        }

        public DnieCardDataBuilder setAddressData(AddressData addressData) {
            this.addressData = addressData;
            return this;
        }

        public DnieCardDataBuilder setDocumentData(DocumentData documentData) {
            this.documentData = documentData;
            return this;
        }

        public DnieCardDataBuilder setSignatureCertificate(X509Certificate signatureCertificate) {
            this.signatureCertificate = signatureCertificate;
            return this;
        }

        public DnieCardDataBuilder setSignatureCertificateChain(X509Certificate[] signatureCertificateChain) {
            this.signatureCertificateChain = signatureCertificateChain;
            return this;
        }

        public DnieCardDataBuilder setSignaturePrivateKey(PrivateKey signaturePrivateKey) {
            this.signaturePrivateKey = signaturePrivateKey;
            return this;
        }

        public DnieCardDataBuilder setSignaturePublicKey(PublicKey signaturePublicKey) {
            this.signaturePublicKey = signaturePublicKey;
            return this;
        }

        public DnieCardDataBuilder setFingerprintData(DataGroup11 fingerprintData) {
            this.fingerprintData = fingerprintData;
            return this;
        }
    }
}
