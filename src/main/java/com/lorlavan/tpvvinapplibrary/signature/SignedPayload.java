package com.lorlavan.tpvvinapplibrary.signature;

import com.google.gson.annotations.SerializedName;

/** Cuerpo firmado que se envía a la pasarela: la firma y el texto exacto que se firmó. */
public final class SignedPayload {

    @SerializedName("firma")
    private final String signature;

    @SerializedName("peticion")
    private final String request;

    public SignedPayload(String signature, String request) {
        this.signature = signature;
        this.request = request;
    }
}
