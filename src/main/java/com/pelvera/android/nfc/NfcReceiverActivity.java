/*
 * Handles an NDEF-discovered NFC intent and hands the tag to script code. onCreate checks the
 * action and the tag, then runAppIfDead either returns the running app or relaunches it with the
 * tag in the intent extras and yields null, which ends this path. With a running app and a current
 * company, the tag is wrapped and the "onnfctagdiscovered" script task runs asynchronously. The
 * activity finishes in every case, and an exception is logged through the current activity when
 * that activity is an ErrorReporter.
 */
package com.pelvera.android.nfc;

import app.callbacks2.JavascriptTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.nfc.runtimeobjects.NfcTagScriptWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.IntentUtils;

import app.core.ErrorReporter;
import app.core.AppContext;

public final class NfcReceiverActivity extends Activity {
    /**
     * Returns the live app object when one exists. Otherwise it starts the package's launch
     * activity in a cleared new task, carrying the tag under "nfcTag", and returns null so the
     * caller stops and the relaunched app receives the tag instead.
     */
    public IXoneApp runAppIfDead(final Tag tagId) {
        final AppContext appContext = (AppContext) getApplicationContext();
        final IXoneApp xoneApp = appContext.getXoneApp();

        if (xoneApp != null) {
            return xoneApp;
        }

        final Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        if (intent == null) {
            Utils.logLine("XOneAndroidFramework", "NfcReceiverActivity.runAppIfDead(): Cannot find launch intent. Aborting.");
            return null;
        }

        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // empties the existing task first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("executeOnRecovery", true);
        intent.putExtra("executeOnMessage", false);
        intent.putExtra("nfcTag", tagId);

        appContext.startActivity(intent);
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            final Intent receivedIntent = getIntent();
            final String action = IntentUtils.getAction(receivedIntent);

            if(!TextUtils.equals(action, NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                return;
            }

            final Tag tagId = receivedIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tagId == null) {
                return;
            }

            final IXoneApp xoneApp = runAppIfDead(tagId);
            if (xoneApp == null) {
                return;
            }

            final Context cxt = getApplicationContext();
            final AppContext appContext = (AppContext) cxt;
            // The wrapper is the single argument passed to the script event below; it is built
            // before the company check, so it is discarded when no company is current.
            final NfcTagScriptWrapper wrapper = new NfcTagScriptWrapper(cxt, xoneApp, tagId);
            final IXoneObject xoneObject = xoneApp.getCurrentCompany();
            if (xoneObject == null) {
                return;
            }

            new JavascriptTask(
                    appContext,
                    xoneObject,
                    false,
                    "onnfctagdiscovered",
                    new Object[] {wrapper}).runSeriallyAsyncTask();

        } catch (Exception e) {
            final Activity activity =((AppContext) getApplicationContext()).getCurrentActivity();
            if (activity instanceof ErrorReporter) {
                final ErrorReporter errorReporter = (ErrorReporter) activity;
                errorReporter.logError(e);
            } else {
                e.printStackTrace();
            }
        } finally {
            finish();
        }
    }
}
