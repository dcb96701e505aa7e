// Stand-in for the Wear OS data layer of Google Play services (play-services-wearable), which no registry
// served here. Only the members the project calls.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}
