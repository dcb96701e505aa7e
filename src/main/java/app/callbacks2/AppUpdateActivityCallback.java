/*
 * Logs the result code and returned intent for the activity started with request code 8009 and
 * does nothing else with them.
 */
package app.callbacks2;

import android.content.Intent;

import app.core.RequestResultHandler;
import app.util.IntentUtils;

import com.pelvera.android.utils.Utils;

public final class AppUpdateActivityCallback implements RequestResultHandler {

    @Override
    public int getRequestCode() {
        return 8009;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        Utils.logLine("XOneAndroidFramework",
                "AppUpdateStartActivityCallback.onActivityResult(). Result code: " + resultCode);
        IntentUtils.logIntent("XOneAndroidFramework", data);
    }

}
