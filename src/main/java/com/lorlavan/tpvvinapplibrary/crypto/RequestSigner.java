package com.lorlavan.tpvvinapplibrary.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Firma de las peticiones: resumen SHA-256 del texto, en Base64. */
public final class RequestSigner {

    /**
     * The callers pass the request JSON followed by the merchant's licence, so the signature
     * proves the sender knows the licence without sending it.
     */
    public static String sign(String data) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return Base64.encodeToString(digest.digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
