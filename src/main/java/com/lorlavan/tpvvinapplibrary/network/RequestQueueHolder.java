/*
 * Builds and starts one Volley RequestQueue per holder, with a disk cache in the app's cache
 * directory and a BasicNetwork over TlsHurlStack. context, cache and network are static, so each
 * new holder replaces them for every holder.
 */
package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;

import android.content.Context;

public final class RequestQueueHolder
{
    public static RequestQueueHolder instance;
    public static Context context;
    public static DiskBasedCache cache;
    public static BasicNetwork network;
    public RequestQueue requestQueue;

    public RequestQueueHolder(Context context) {
        // Must be set before getRequestQueue runs, since it reads the cache directory from this
        // context.
        this.context = context;
        this.requestQueue = this.getRequestQueue();
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            this.cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);

            this.network = new BasicNetwork(new TlsHurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }

        return requestQueue;
    }

}
