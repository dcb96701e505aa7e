// Stand-in for the Honeywell AIDC scanner SDK (com.honeywell.aidc), which no registry serves. Only the
// members the project calls. The manager is created at once, with a reader that keeps its listeners, properties and claim state;
// no scanner hardware is behind it.
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    private final Context context;

    private AidcManager(Context context) {
        this.context = context;
    }

    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager(context));
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }
}
