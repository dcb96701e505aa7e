// Stand-in for the Microsoft Intune App SDK (MAM), which no registry serves: the policy of an app
// that no administrator manages.
package com.microsoft.intune.mam.policy;

public class AppPolicy {
    public boolean getIsPinRequired() {
        return false;
    }
}
