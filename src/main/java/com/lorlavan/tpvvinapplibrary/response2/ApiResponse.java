package com.lorlavan.tpvvinapplibrary.response2;

import serialization.JsonField;

/**
 * There are no setters, so the fields are filled only from the response JSON keys named in the
 * annotations.
 */
public final class ApiResponse {

    @JsonField("code")
    private String code;

    @JsonField("desc")
    private String description;

    @JsonField("datosPeticion")
    private RequestData requestData;

    public final String getCode() {
        return code;
    }

    public final String getDescription() {
        return description;
    }

    public final RequestData getRequestData() {
        return requestData;
    }
}
