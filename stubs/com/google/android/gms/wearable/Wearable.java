// Stand-in for the Wear OS data layer of Google Play services (play-services-wearable), which no registry
// served here. Only the members the project calls. No watch is paired: no node has the capability, and messages cannot be sent.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {

    private Wearable() {
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }
}
