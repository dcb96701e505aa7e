/*
 * Top-level Gson shape of a direct payment reply: a code, a description and an optional
 * datosRespuesta block. DirectPaymentCallback checks the block only when the code is "0";
 * otherwise it forwards code and desc as the error.
 */
package com.lorlavan.tpvvinapplibrary.response;

import com.google.gson.annotations.SerializedName;

public final class GenericDirectPaymentResponse {
    @SerializedName("code")
    private String code;
    @SerializedName("desc")
    private String description;
    /**
     * Null when the key is absent; DirectPaymentCallback checks for that before reading any field.
     */
    @SerializedName("datosRespuesta")
    private DirectPaymentResponseData responseData;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public DirectPaymentResponseData getResponseData() { return responseData; }


    @Override
    public String toString() {
        return "GenericResponseDP{" +
                "code='" + code + '\'' +
                ", desc='" + description + '\'' +
                ", datosRespuesta=" + responseData +
                '}';
    }
}
