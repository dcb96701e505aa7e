// Stand-in for the Play Integrity API (com.google.android.play:integrity), which no registry served here.
// Only the members the project calls. There is no Play Store behind it, so no token can be had: every request fails, and
// the device is never attested.
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class IntegrityManager {

    IntegrityManager() {
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        return Tasks.forException(new IllegalStateException("Play Integrity API is not available on this device"));
    }
}
