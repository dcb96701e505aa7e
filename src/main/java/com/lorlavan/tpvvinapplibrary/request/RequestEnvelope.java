/*
 * Wraps one PaymentParams with fixed version and operating-system labels and a caller-set bundle,
 * and flattens them into four form fields, the payment part serialized to JSON-like text by
 * JsonUtil.serializeMap.
 */
package com.lorlavan.tpvvinapplibrary.request;

import com.google.gson.annotations.SerializedName;

import com.lorlavan.tpvvinapplibrary.json.JsonUtil;

import java.util.HashMap;

public final class RequestEnvelope {
    @SerializedName("version")
    private String version;

    @SerializedName("bundle")
    private String bundle;
    public final void setBundle(String bundle) {
        this.bundle = bundle;
    }

    @SerializedName("so")
    private String os;

    @SerializedName("datosPeticion")
    private PaymentParams requestData;

    public RequestEnvelope() {
        // Fixed at construction; there are no setters for version or os.
        this.version = "2.3.0";
        this.os = "Android";
    }

    public final HashMap<String, String> toFormMap() {
        HashMap<String, String> paramsMap = new HashMap<String, String>();

        paramsMap.put("version", this.version);
        paramsMap.put("bundle", this.bundle);
        paramsMap.put("so", this.os);

        // setRequestData must run first, since a null requestData throws NullPointerException
        // here; a null bundle is put in as a null value.
        paramsMap.put("datosPeticion", JsonUtil.serializeMap(this.requestData.toParamMap()));

        return paramsMap;
    }

    public final PaymentParams getRequestData() {
        return this.requestData;
    }

    public final void setRequestData(PaymentParams requestData) {
        this.requestData = requestData;
    }
}
