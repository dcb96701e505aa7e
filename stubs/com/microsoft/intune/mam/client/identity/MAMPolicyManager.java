// Stand-in for the Microsoft Intune App SDK (MAM), which no registry serves. Without an enrolled
// user the app runs under no policy, so no PIN is required.
package com.microsoft.intune.mam.client.identity;

import android.content.Context;

import com.microsoft.intune.mam.policy.AppPolicy;

public final class MAMPolicyManager {
    private MAMPolicyManager() {
    }

    public static AppPolicy getPolicy(Context context) {
        return new AppPolicy();
    }
}
