package com.lorlavan.tpvvinapplibrary.payment;

import serialization.JsonField;

import com.lorlavan.tpvvinapplibrary.json.JsonUtil;

import java.util.HashMap;

public final class PaymentRequest {

    @JsonField("version")
    private String version = "2.3.0";

    @JsonField("so")
    private String operatingSystem = "Android";

    @JsonField("bundle")
    private String bundle;

    @JsonField("terminal")
    private String terminal;

    @JsonField("fuc")
    private String fuc;

    @JsonField("parametros")
    private PaymentParameters parameters;

    public final void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public final void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public final void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public final void setParameters(PaymentParameters parameters) {
        this.parameters = parameters;
    }

    public final PaymentParameters getParameters() {
        return parameters;
    }

    /**
     * Keys repeat the JsonField names so the map matches the JSON form; unset fields go in as null
     * values.
     */
    public final HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("bundle", bundle);
        map.put("fuc", fuc);
        map.put("so", operatingSystem);
        map.put("terminal", terminal);
        map.put("version", version);
        // Parameters go in as one serialized JSON string, not a nested map; setParameters must run
        // first or this throws NullPointerException.
        map.put("parametros", JsonUtil.serializeMap(parameters.toMap()));

        return map;
    }
}
