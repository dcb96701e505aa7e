package com.lorlavan.tpvvinapplibrary.network;

import org.json.JSONObject;

/** Cliente HTTP de la librería: envía un JSON por POST y entrega la respuesta al callback. */
public interface HttpClient {

    void post(String url, JSONObject json, ResponseCallback callback);
}
