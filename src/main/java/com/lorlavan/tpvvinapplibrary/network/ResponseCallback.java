package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;

import org.json.JSONObject;

/** Pasa la respuesta HTTP, o el fallo de red, al ResponseHandler. */
public final class ResponseCallback implements Response.Listener<JSONObject>, Response.ErrorListener {

    public final ResponseHandler handler;

    public ResponseCallback(ResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(JSONObject response) {
        handler.handle(response);
    }

    /** An HTTP error status becomes the error code; a failure without response gives "-1". */
    @Override
    public void onErrorResponse(VolleyError error) {
        String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "-1";
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        handler.handle(new ErrorResponse(code, message));
    }
}
