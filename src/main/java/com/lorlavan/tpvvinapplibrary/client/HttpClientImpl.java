package com.lorlavan.tpvvinapplibrary.client;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import com.lorlavan.tpvvinapplibrary.network.HttpClient;
import com.lorlavan.tpvvinapplibrary.network.RequestQueueHolder;
import com.lorlavan.tpvvinapplibrary.network.ResponseCallback;

import org.json.JSONObject;

/**
 * Cliente HTTP sobre la cola de Volley de RequestQueueHolder (conexiones TLS de TlsHurlStack, así
 * que solo URLs https). Las respuestas llegan en el hilo principal.
 */
public final class HttpClientImpl implements HttpClient {

    public final RequestQueue requestQueue;

    private HttpClientImpl(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public static HttpClientImpl create(Context context) {
        return new HttpClientImpl(new RequestQueueHolder(context.getApplicationContext()).getRequestQueue());
    }

    @Override
    public void post(String url, JSONObject json, ResponseCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, json, callback, callback);
        // A payment answer is never served from the cache
        request.setShouldCache(false);
        requestQueue.add(request);
    }
}
