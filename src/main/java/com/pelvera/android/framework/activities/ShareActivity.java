/*
 * Receives data shared from other apps and forwards it to the loaded XOne app. When no app is
 * loaded, onCreate relaunches the app with the share intent attached as the "shareIntent" extra.
 * Otherwise it schedules handleShareIntent on the script executor. In every case the activity
 * finishes immediately.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.core.AppContext;
import app.core.ErrorReporter;
import app.task3.TaskExecutors;
import app.util.FileUtils;
import app.util.IntentUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * ShareActivity handles intents with data shared by other applications
 * and passes that data to the running XOne application.
 */
public final class ShareActivity extends Activity {

    /**
     * Needs a loaded app and its company object, and otherwise does nothing. The shared text
     * (empty if absent) and the path of the shared stream, copied into the files path with a
     * "share_" prefix (empty if absent), go to the "ondatashare" node.
     */
    public static void handleShareIntent(final Intent intent) {
        // Taken before the try so the catch block can reach the current activity.
        final xoneApp app = xoneApp.getInstance();
        try {
            final IXoneApp currentApp = xoneApp.getCurrentApp();
            if (currentApp == null) { return; }
            final IXoneObject xoneActivity = currentApp.getCompany();
            if (xoneActivity == null) { return; }
            final String stringData = IntentUtils.getStringExtraOr(intent, Intent.EXTRA_TEXT, "");
            final Uri fileUri = IntentUtils.getUriExtra(intent, Intent.EXTRA_STREAM);
            final File destFile = new File(app.getFilesPath());
            final String file = FileUtils.copyUriToPath(
                    app,
                    fileUri,
                    destFile,
                    true, "share_");

            // The arguments are positional: the shared text first, the copied file path second.
            xoneActivity.ExecuteNode("ondatashare", new Object[] {
                    stringData,
                    file
            });
        } catch (final Exception ex) {
            // Errors go to the current activity's own logError when it implements ErrorReporter,
            // otherwise to the stack trace.
            final FragmentActivity fragment = app.getCurrentActivity();

            if (fragment instanceof ErrorReporter) {
                ((ErrorReporter)fragment).logError(ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final Intent intent = this.getIntent();
            if (intent == null) {
                return;
            }
            // With no app loaded the share cannot be handled yet, so the launch activity is
            // started with recovery flags and the original intent as an extra.
            if (xoneApp.getCurrentApp() == null) {
                final AppContext appContext = xoneApp.getInstance();
                final Intent launchIntent =
                        appContext.getPackageManager().getLaunchIntentForPackage(
                                appContext.getPackageName());

                if (launchIntent == null) {
                    return;
                }

                launchIntent.putExtra("executeOnRecovery", true);
                launchIntent.putExtra("executeOnMessage", false);
                launchIntent.putExtra("shareIntent", intent);
                appContext.startActivity(launchIntent);

                return;
            }

            // The delay is zero, but the work still runs later on the executor thread rather than
            // inside onCreate.
            TaskExecutors.getScheduledScriptExecutor().schedule(
                    () -> ShareActivity.handleShareIntent(intent), 0, TimeUnit.MILLISECONDS);
        } finally {
            // The finally block finishes the activity on every path, the early returns included.
            this.finish();
        }
    }
}
