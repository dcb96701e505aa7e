/*
 * Handles a push notification click delivered as a broadcast rather than to an activity. onReceive
 * unwraps the "push_server_intent" extra, copies its extras without four delivery keys, and runs
 * the "onpushnotificationclick" node with them. When the app is not running, runAppIfDead starts
 * its launch activity with the bundle attached and onReceive returns without running the node.
 * Missing intent data makes onReceive return silently.
 */
package com.pelvera.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.AppContext;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

public final class PushNotificationReceiver extends BroadcastReceiver {
    // Returns the running app, or relaunches the app with the push bundle and returns null.
    public static IXoneApp runAppIfDead(Context context, Bundle bundle) {
        IXoneApp xoneApp = ((AppContext) context.getApplicationContext()).getXoneApp();
        if (xoneApp != null) {
            return xoneApp;
        }
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntentForPackage == null) {
            Utils.logLine("XOneAndroidFramework", "PushNotificationClickReceiver.runAppIfDead(): Cannot find launch intent. Aborting.");
            return null;
        }
        // A receiver's context is not an activity, so NEW_TASK is needed for startActivity to
        // succeed; setFlags first discards the launcher's existing flags.
        launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntentForPackage.putExtra("executeOnRecovery", true);
        launchIntentForPackage.putExtra("executeOnMessage", false);
        launchIntentForPackage.putExtra("intentBundle", bundle);
        context.startActivity(launchIntentForPackage);
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each missing level (intent, wrapped intent, extras) ends the broadcast with no effect.
        if (intent == null) {
            return;
        }
        Intent serverIntent = (Intent) intent.getParcelableExtra("push_server_intent");
        if (serverIntent == null) {
            return;
        }
        Bundle extras = serverIntent.getExtras();
        if (extras == null) {
            return;
        }
        // The copy leaves the wrapped intent's extras untouched while delivery keys are removed.
        Bundle bundle = new Bundle(extras);
        bundle.remove("from");
        bundle.remove("android.support.content.wakelockid");
        bundle.remove("collapse_key");
        bundle.remove("source");
        // Null here covers both a failed relaunch and a relaunch that has just been started.
        IXoneApp runAppIfDead = runAppIfDead(context, bundle);
        if (runAppIfDead == null) {
            return;
        }
        try {
            // The bundle is wrapped for the script engine; exceptions are printed and swallowed so
            // onReceive returns normally.
            runAppIfDead.getCurrentCompany().ExecuteNode("onpushnotificationclick", new Object[]{new ScriptBundleWrapper(bundle)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
