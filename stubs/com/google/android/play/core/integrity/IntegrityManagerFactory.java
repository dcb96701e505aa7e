// Stand-in for the Play Integrity API (com.google.android.play:integrity), which no registry served here.
// Only the members the project calls.
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {

    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }
}
