/*
 * Holds the fields of a payment request under the JSON keys given by the Gson annotations, and
 * turns them into a flat string map where the nested parameters become one serialized string.
 */
package com.lorlavan.tpvvinapplibrary.payment;

import com.google.gson.annotations.SerializedName;

import com.lorlavan.tpvvinapplibrary.json.JsonUtil;
import com.lorlavan.tpvvinapplibrary.request.PaymentParams;

import java.util.HashMap;

public final class PaymentRequest {

    /**
     * Version and operating system are fixed defaults with no setters, so every request carries
     * these same two values.
     */
    @SerializedName("version")
    private String version = "2.3.0";

    @SerializedName("so")
    private String operatingSystem = "Android";

    @SerializedName("bundle")
    private String bundle;

    @SerializedName("terminal")
    private String terminal;

    @SerializedName("fuc")
    private String fuc;

    @SerializedName("parametros")
    private PaymentParams parameters;

    public final void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public final void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public final void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public final void setParameters(PaymentParams parameters) {
        this.parameters = parameters;
    }

    public final PaymentParams getParameters() {
        return parameters;
    }

    /**
     * Setters must run first: unset fields go in as null values, and a null parameters object
     * throws NullPointerException.
     */
    public final HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("bundle", bundle);
        map.put("fuc", fuc);
        map.put("so", operatingSystem);
        map.put("terminal", terminal);
        map.put("version", version);
        // Unlike the other entries, the nested parameters are reduced through
        // JsonUtil.serializeMap to a single string value.
        map.put("parametros", JsonUtil.serializeMap(parameters.toParamMap()));

        return map;
    }
}
