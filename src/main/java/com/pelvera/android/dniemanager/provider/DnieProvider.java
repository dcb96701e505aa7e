package com.pelvera.android.dniemanager.provider;

import androidx.annotation.Keep;

import java.security.Provider;

/**
 * JCA provider "DnieProvider": the key store "DnieKeyStore" over the card and the signatures that
 * sign with its private keys.
 */
@Keep
public final class DnieProvider extends Provider {

    @SuppressWarnings("deprecation")
    public DnieProvider() {
        super("DnieProvider", 1.0, "DNIe key store and signatures");

        put("KeyStore.DnieKeyStore", DnieKeyStore.class.getName());

        put("Signature.NONEwithRSA", DnieSignatureImpl.None.class.getName());
        put("Signature.SHA1withRSA", DnieSignatureImpl.Sha1.class.getName());
        put("Signature.SHA256withRSA", DnieSignatureImpl.Sha256.class.getName());
        put("Signature.SHA384withRSA", DnieSignatureImpl.Sha384.class.getName());
        put("Signature.SHA512withRSA", DnieSignatureImpl.Sha512.class.getName());
        put("Signature.SHA1withECDSA", DnieSignatureImpl.Sha1Ecdsa.class.getName());
        put("Signature.SHA256withECDSA", DnieSignatureImpl.Sha256Ecdsa.class.getName());
        put("Signature.SHA384withECDSA", DnieSignatureImpl.Sha384Ecdsa.class.getName());
        put("Signature.SHA512withECDSA", DnieSignatureImpl.Sha512Ecdsa.class.getName());
    }
}
