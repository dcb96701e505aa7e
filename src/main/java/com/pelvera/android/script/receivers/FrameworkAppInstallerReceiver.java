/*
 * Receives PackageInstaller session status broadcasts and shows install confirmations one at a
 * time. A pending-user-action status pushes the confirmation intent onto a static stack and starts
 * it only when it is the only entry. A success or failure status abandons failed sessions and then
 * starts the next queued confirmation. pendingIntents and launchingIntent are static, so every
 * receiver instance in the process shares them.
 */
package com.pelvera.android.script.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import app.util.IntentUtils;

import java.util.Stack;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class FrameworkAppInstallerReceiver extends BroadcastReceiver {
    /**
     * Raw stack of confirmation Intents waiting to be shown; the last one pushed is popped first.
     */
    public static final Stack pendingIntents = new Stack();
    /**
     * The confirmation started most recently from onReceive, or null. launchNextPending compares
     * against it by reference.
     */
    public static Intent launchingIntent = null;

    public static void log(final CharSequence aText) {
        Utils.logMessage("XOneAndroidFramework", aText);
    }

    public final void abandonInstallSession(final Context aContext, final int aSessionId, final String aPackageName) {
        final PackageInstaller installer = aContext.getApplicationContext().getPackageManager().getPackageInstaller();

        try {
            // If abandoning fails with a SecurityException, it is only logged so the broadcast is
            // still handled.
            installer.abandonSession(aSessionId);
        } catch (final SecurityException e) {
            final StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("SecurityException, cannot abandon install session ").append(aSessionId);

            if (!TextUtils.isEmpty(aPackageName)) {
                logBuilder.append(", package name ");
                logBuilder.append(aPackageName);
            }

            log(logBuilder);
        }
    }

    public final boolean isFailureStatus(final int aStatus) {
        switch (aStatus) {
            case PackageInstaller.STATUS_FAILURE:
            case PackageInstaller.STATUS_FAILURE_ABORTED:
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
            case PackageInstaller.STATUS_FAILURE_STORAGE:
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return true;
            default:
                return false;
        }
    }

    public final void launchNextPending(final Context aContext) {
        if (pendingIntents.isEmpty()) {
            launchingIntent = null;
        } else {
            final Intent intent = (Intent) pendingIntents.pop();

            // With stack [A] where A was already started, pop returns A itself, so nothing
            // restarts and launchingIntent clears. With [A, B], pop returns B, which starts while
            // launchingIntent stays A.
            if (intent != launchingIntent) {
                aContext.startActivity(intent);
            } else {
                launchingIntent = null;
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Missing extras fall back to session -1, an empty package name and STATUS_FAILURE, so an
        // intent without a status counts as a failure.
        final int sessionId = IntentUtils.getIntExtraOr(intent, PackageInstaller.EXTRA_SESSION_ID, -1);
        final String packageName = IntentUtils.getStringExtraOr(intent, PackageInstaller.EXTRA_PACKAGE_NAME, "");
        final int status = IntentUtils.getIntExtraOr(intent, PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        final Intent confirmIntent = IntentUtils.getIntentExtra(intent, Intent.EXTRA_INTENT);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirmIntent != null) {
            // NEW_TASK is required because startActivity is called from a receiver context rather
            // than an Activity.
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntents.push(confirmIntent);

            // Only the first queued confirmation starts at once; later ones wait until a result
            // broadcast calls launchNextPending.
            if (pendingIntents.size() == 1) {
                context.startActivity(confirmIntent);
                launchingIntent = confirmIntent;
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS || isFailureStatus(status)) {
            if (status != PackageInstaller.STATUS_SUCCESS) {
                abandonInstallSession(context, sessionId, packageName);
            }

            launchNextPending(context);
        }
    }
}
