// Stand-in for the Wear OS data layer of Google Play services (play-services-wearable), which no registry
// served here. Only the members the project calls.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
