// Stand-in for Google Play services' SMS Retriever API (play-services-auth-api-phone), which no registry
// served here. Only the members the project calls.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }
}
