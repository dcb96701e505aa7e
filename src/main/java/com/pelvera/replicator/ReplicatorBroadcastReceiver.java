/*
 * Starts the replicator on device boot, on screen-on and on a custom start action, passing a
 * different trigger value for each; other actions, and intents without one, are ignored.
 */
package com.pelvera.replicator;

import app.replica.ReplicatorLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

public final class ReplicatorBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // An intent without an action cannot match any case below, so it is logged and dropped.
        if (TextUtils.isEmpty(action)) {
            ReplicatorLog.logDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked without action. Ignoring");
            return;
        }

        try {
            switch (action) {
                // Boot passes a null trigger, screen-on passes the received action and the custom
                // action passes its own constant. All three use the application context, which
                // outlives this receiver.
                case Intent.ACTION_BOOT_COMPLETED:
                    ReplicatorLog.logDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked because the device initial boot has been completed. Starting replicator");
                    Utils.startReplicator(context.getApplicationContext(),
                            "ReplicatorBroadcastReceiver", null, null);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    ReplicatorLog.logDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked because the screen is now on. Starting replicator");
                    Utils.startReplicator(context.getApplicationContext(),
                            "ReplicatorBroadcastReceiver", intent.getAction(), null);
                    break;
                case "com.pelvera.replica.command.start":
                    ReplicatorLog.logDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked by an external source. Starting replicator");
                    Utils.startReplicator(context.getApplicationContext(),
                            "ReplicatorBroadcastReceiver", "com.pelvera.replica.command.start", null);
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            // Failures are only printed, so a failed start never propagates out of onReceive.
            e.printStackTrace();
        }
    }
}
