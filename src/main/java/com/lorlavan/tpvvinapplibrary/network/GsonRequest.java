/*
 * Volley request that POSTs its params as a form body and decodes the response body with Gson into
 * an ApiResponse handed to the listener. parseNetworkResponse runs first, turning charset or JSON
 * syntax failures into ParseError results that Volley routes to the error listener;
 * deliverResponse then passes a successful result on.
 */
package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.lorlavan.tpvvinapplibrary.response2.ApiResponse;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Makes a POST request and returns a parsed object from JSON.
 */
public final class GsonRequest<T> extends Request<T>
{
    public final Response.Listener<T> listener;

    public final Map<String, String> headers;

    public final Map<String, String> params;

    public final Gson gson = new Gson();

    /**
     * Responses are always parsed as ApiResponse whatever T is. T must be ApiResponse or a
     * supertype, or the listener fails with ClassCastException.
     */
    public final Class<T> responseType = (Class<T>) ApiResponse.class;


    public GsonRequest(String url, Map<String, String> params,
                Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        // Headers are always null here, so getHeaders falls through to Volley's defaults; a null
        // params map likewise falls through to the default getParams, which leaves the body empty.
        super(Method.POST, url, errorListener);
        this.headers = null;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        if (headers != null) {
            return headers;
        }

        return super.getHeaders();
    }

    @Override
    public final Map<String, String> getParams() throws AuthFailureError {
        if (params != null) {
            return params;
        }

        return super.getParams();
    }

    @Override
    public final void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public final Response parseNetworkResponse(NetworkResponse is)
    {
        try {
            String json = new String(
                    is.data,
                    HttpHeaderParser.parseCharset(is.headers));

            return Response.success(
                    gson.fromJson(json, this.responseType),
                    HttpHeaderParser.parseCacheHeaders(is));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
