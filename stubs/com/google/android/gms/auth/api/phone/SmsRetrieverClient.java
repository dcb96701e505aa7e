// Stand-in for Google Play services' SMS Retriever client (play-services-auth-api-phone), which no registry
// served here. Only the members the project calls. Starting the retriever succeeds at once; the
// SMS_RETRIEVED broadcast that Play services would send has to come from elsewhere (a test sends it).
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SmsRetrieverClient {

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
