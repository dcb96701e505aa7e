package com.lorlavan.tpvvinapplibrary.response2;

import com.google.gson.annotations.SerializedName;

/** Datos firmados por la pasarela que el WebView envía por POST a la página de pago. */
public final class RequestData {

    @SerializedName("Ds_SignatureVersion")
    private String signatureVersion;

    @SerializedName("Ds_MerchantParameters")
    private String merchantParameters;

    @SerializedName("Ds_Signature")
    private String signature;

    public final String getSignatureVersion() {
        return signatureVersion;
    }

    public final String getMerchantParameters() {
        return merchantParameters;
    }

    public final String getSignature() {
        return signature;
    }
}
