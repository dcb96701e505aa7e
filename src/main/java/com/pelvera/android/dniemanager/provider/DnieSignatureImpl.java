/*
 * Implements a JCA signature engine that signs through a DniePrivateKey and hands verification to
 * another installed provider. Bytes passed to either update method build up in one in-memory
 * buffer. engineSign passes the whole buffer and the algorithm name to the key. engineVerify feeds
 * the buffer to a delegate Signature and then clears it. engineInitSign or engineInitVerify must
 * run first, and each one empties the buffer; the nested final classes only fix the algorithm
 * name.
 */
package com.pelvera.android.dniemanager.provider;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import exceptions.ApduException;

@Keep
abstract class DnieSignatureImpl extends SignatureSpi {
    /**
     * Holds every byte from engineUpdate until the next init call, or until engineVerify passes it
     * on and clears it.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * Fixed per nested subclass; it is both the name passed to the key's sign call and the name
     * used to look up a verifier.
     */
    private final String sSignatureAlgorithm;
    /**
     * Null until engineInitVerify succeeds, and engineVerify throws SignatureException while it is
     * null.
     */
    private Signature signatureVerifier;
    /**
     * Null until engineInitSign succeeds, and engineSign throws IllegalStateException while it is
     * null.
     */
    private DniePrivateKey privateKey;

    public DnieSignatureImpl(String algorithm) {
        sSignatureAlgorithm = algorithm;
    }

    @Override
    public Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("No se puede configurar esta firma");
    }

    @Override
    public void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("La clave proporcionada es nula");

        if (!(key instanceof DniePrivateKey))
            throw new InvalidKeyException("La clave proporcionada no es de un DNIe: " + key.getClass().getName());

        privateKey = (DniePrivateKey) key;
        data.reset();
    }

    @Override
    public void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (key == null) {
            throw new ApduException("La clave pública no puede ser nula");
        }

        data.reset();
        try {
            signatureVerifier = Signature.getInstance(sSignatureAlgorithm);
            final Provider vProvider = signatureVerifier.getProvider();
            // If the default instance comes from a provider other than DnieProvider, it verifies
            // directly; otherwise another provider is searched for, so that verification is not
            // routed back into this engine.
            if (!(vProvider instanceof DnieProvider)) {

                signatureVerifier.initVerify(key);
            } else {
                // Usamos explícitamente un proveedor distinto del nuestro
                final Provider[] vProviders = Security.getProviders("Signature." + sSignatureAlgorithm);
                if (vProviders == null || vProviders.length == 0) {
                    throw new UnsupportedOperationException("No providers found for signature algorithm " + sSignatureAlgorithm);
                }
                // Starts as the DnieProvider instance, so the check after the loop throws when no
                // other provider offers the algorithm; with providers [DnieProvider, X] the loop
                // picks X.
                Provider vRealProvider = vProvider;
                for (Provider p : vProviders) {
                    if (p != null && !(p instanceof DnieProvider)) {
                        vRealProvider = p;
                        break;
                    }
                }

                if (vRealProvider instanceof DnieProvider) {
                    throw new UnsupportedOperationException("Real provider for signature algorithm " + sSignatureAlgorithm + " not found");
                } else {
                    signatureVerifier = Signature.getInstance(sSignatureAlgorithm, vRealProvider);
                    signatureVerifier.initVerify(key);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is reported as the unchecked ApduException rather than as
            // InvalidKeyException.
            throw new ApduException("No existe un proveedor para validar firmas con el algoritmo " + sSignatureAlgorithm, e);
        }

    }

    @Override
    public void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException("No se puede configurar esta firma");

    }

    @Override
    public byte[] engineSign() {
        if (privateKey == null)
            throw new IllegalStateException("La clave privada aún no se ha cargado");
        return privateKey.sign(data.toByteArray(), sSignatureAlgorithm);
    }

    @Override
    public void engineUpdate(byte b) {
        data.write(b);
    }

    @Override
    public void engineUpdate(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    @Override
    public boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (signatureVerifier == null) {
            throw new SignatureException("La verificación no está inicializada");
        }
        signatureVerifier.update(data.toByteArray());
        data.reset();
        return signatureVerifier.verify(sigBytes);
    }


    /**
     * Each nested class only passes its algorithm string to the constructor and inherits all
     * behaviour.
     */
    @Keep
    public static final class None extends DnieSignatureImpl {
        public None() {
            super("NONEwithRSA");
        }
    }

    @Keep
    public static final class Sha1 extends DnieSignatureImpl {
        public Sha1() {
            super("SHA1withRSA");
        }
    }


    @Keep
    public static final class Sha256 extends DnieSignatureImpl {
        public Sha256() {
            super("SHA256withRSA");
        }
    }


    @Keep
    public static final class Sha384 extends DnieSignatureImpl {
        public Sha384() {
            super("SHA384withRSA");
        }
    }


    @Keep
    public static final class Sha512 extends DnieSignatureImpl {
        public Sha512() {
            super("SHA512withRSA");
        }
    }


    @Keep
    public static final class Sha1Ecdsa extends DnieSignatureImpl {
        public Sha1Ecdsa() {
            super("SHA1withECDSA");
        }
    }


    @Keep
    public static final class Sha256Ecdsa extends DnieSignatureImpl {
        public Sha256Ecdsa() {
            super("SHA256withECDSA");
        }
    }


    @Keep
    public static final class Sha384Ecdsa extends DnieSignatureImpl {
        public Sha384Ecdsa() {
            super("SHA384withECDSA");
        }
    }


    @Keep
    public static final class Sha512Ecdsa extends DnieSignatureImpl {
        public Sha512Ecdsa() {
            super("SHA512withECDSA");
        }
    }

}
