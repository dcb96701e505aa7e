/*
 * Writes non-empty messages to the Android log at verbose level under a fixed tag, and drops null
 * or empty ones.
 */
package app.core;

import android.text.TextUtils;
import android.util.Log;

public abstract class DexLogger {
    public static void logDebug(String message) {
        if (TextUtils.isEmpty(message)) return;
        Log.v("DexCompiler", message);
    }
}
