/*
 * Hands a tapped push notification to the app's script layer and then closes, without showing
 * anything. onCreate takes the original push intent from the "push_server_intent" extra, copies
 * its extras minus four delivery keys, and passes them to the "onpushnotificationclick" node of
 * the current company. If no app instance is running, runAppIfDead restarts the app in a fresh
 * task carrying the bundle, and the node is not run here. Every path through onCreate ends in
 * finish().
 */
package com.pelvera.android.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.core.AppContext;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

public final class PushNotificationActivity extends FragmentActivity {
    // Returns the running app, or relaunches the app with the push bundle and returns null.
    public static IXoneApp runAppIfDead(Context context, Bundle bundle) {
        // The cast requires the application class to be AppContext; a null result means the app
        // instance has not been created in this process.
        IXoneApp xoneApp = ((AppContext) context.getApplicationContext()).getXoneApp();
        if (xoneApp != null) {
            return xoneApp;
        }
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so
        // there is nothing to start.
        if (launchIntentForPackage == null) {
            Utils.logLine("XOneAndroidFramework", "PushNotificationClickReceiver.runAppIfDead(): Cannot find launch intent. Aborting.");
            return null;
        }
        // setFlags overwrites any flags the launch intent already had, so it must run before
        // addFlags. NEW_TASK together with CLEAR_TASK makes the app start in a fresh task.
        launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // These extras travel to the launched activity, which receives the push data under
        // "intentBundle" in place of this activity handling it.
        launchIntentForPackage.putExtra("executeOnRecovery", true);
        launchIntentForPackage.putExtra("executeOnMessage", false);
        launchIntentForPackage.putExtra("intentBundle", bundle);
        context.startActivity(launchIntentForPackage);
        // Null is returned even after a successful launch, so the caller stops and leaves the push
        // to the restarted app.
        return null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        Intent serverIntent = (Intent) intent.getParcelableExtra("push_server_intent");
        if (serverIntent == null) {
            finish();
            return;
        }
        Bundle extras = serverIntent.getExtras();
        if (extras == null) {
            finish();
            return;
        }
        // Working on a copy means removing keys does not change the server intent's own extras.
        Bundle pushBundle = new Bundle(extras);
        // Strips delivery metadata so the script receives only the message's payload fields.
        pushBundle.remove("from");
        pushBundle.remove("android.support.content.wakelockid");
        pushBundle.remove("collapse_key");
        pushBundle.remove("source");
        IXoneApp runAppIfDead = runAppIfDead(this, pushBundle);
        if (runAppIfDead == null) {
            finish();
            return;
        }
        try {
            // Script failures are caught and printed so the activity still reaches finish().
            runAppIfDead.getCurrentCompany().ExecuteNode("onpushnotificationclick", new Object[]{new ScriptBundleWrapper(pushBundle)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
