/*
 * Read-only reply read through Gson: the code, desc and datosPeticion keys fill private fields
 * exposed by getters, and any key missing from the JSON leaves its field null.
 */
package com.lorlavan.tpvvinapplibrary.response2;

import com.google.gson.annotations.SerializedName;

public final class ApiResponse {

    @SerializedName("code")
    private String code;

    @SerializedName("desc")
    private String description;

    @SerializedName("datosPeticion")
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
