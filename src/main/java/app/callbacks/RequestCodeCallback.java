package app.callbacks;

import android.content.Intent;

import app.core.RequestResultHandler;
import app.util.IntentUtils;

import com.pelvera.android.utils.Utils;

/**
 * Only logs the result code and the returned intent of the certificate install screen. Results with
 * request code 8013 are routed here.
 */
public final class RequestCodeCallback implements RequestResultHandler {

    @Override
    public int getRequestCode() {
        return 8013;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        Utils.logLine("XOneAndroidFramework",
                "RequestCodeCallback.onActivityResult(). Result code: " + resultCode);
        IntentUtils.logIntent("XOneAndroidFramework", data);
    }
}
