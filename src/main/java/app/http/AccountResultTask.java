/*
 * Delivers the result of an asynchronous AccountManager request to script callbacks. call() blocks
 * on the future, then hands the result bundle to the success callback. When the bundle carries an
 * authenticator Intent instead, call() starts that activity on the current host and lets the inner
 * ActivityResultHandler finish the job. The handler either repeats the original request (method
 * plus args) on the ScriptAccountManager or reports an error code. Cancellation and other failures
 * go to the cancel and error callbacks, and errors raised inside the callbacks go to the host's
 * error log.
 */
package app.http;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;

import app.util.BundleUtils;
import app.util.IntentUtils;

import java.util.concurrent.Callable;

import app.core.ErrorReporter;
import app.core.ResultLauncher;
import app.core.RequestResultHandler;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.task3.TaskExecutors;

@SuppressWarnings("all")
public final class AccountResultTask implements Callable<Void> {
    /**
     * Request code passed to startActivityForResult and returned by
     * ActivityResultHandler.getRequestCode, so the host can route the authenticator's result back
     * to this task.
     */
    private static final int ACCOUNT_AUTHORIZATION_REQUEST = 38701;

    /**
     * Held as the application context rather than the caller's context, so a pending task does not
     * keep an Activity alive; getHost reaches the current activity through it.
     */
    public final Context appContext;
    public final ScriptAccountManager accountManager;
    public final AccountManagerFuture<Bundle> future;
    public final Object successCallback;
    public final Object cancelCallback;
    public final Object errorCallback;
    /**
     * Name of the ScriptAccountManager call that produced the future; on retry only "getAuthToken"
     * and "addAccount" are repeated, with the same args.
     */
    public final String method;
    public final Object[] args;

    public AccountResultTask(Context context, ScriptAccountManager accountManager, AccountManagerFuture<Bundle> future,
                      Object successCallback, Object cancelCallback, Object errorCallback,
                      String method, Object[] args) {
        this.appContext = context.getApplicationContext();
        this.accountManager = accountManager;
        this.future = future;
        this.successCallback = successCallback;
        this.cancelCallback = cancelCallback;
        this.errorCallback = errorCallback;
        this.method = method;
        this.args = args;
    }

    @Override
    public Void call() {
        try {
            // getResult blocks until the account request completes, so call() has to run off the
            // main thread; a null future or null result continues as an empty bundle, which then
            // reaches the success callback.
            Bundle result = future == null ? null : future.getResult();
            if (result == null) {
                result = new Bundle();
            }

            final Intent intent = (Intent) BundleUtils.getParcelable(result, AccountManager.KEY_INTENT, (Intent) null);
            if (null != intent) {
                // The authenticator needs user interaction: launch its activity and wait for the result
                final Activity host = (Activity) getHost();
                // With no current host activity the intent cannot be shown, and the method returns
                // without firing any callback.
                if (null == host) {
                    return null;
                }

                //noinspection MagicConstant
                intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                ((ResultLauncher) host).registerResultCallback(new ActivityResultHandler());
                // The handler is registered before launching so it is in place when the result
                // comes back; FLAG_ACTIVITY_NEW_TASK was cleared above because
                // startActivityForResult with that flag delivers a cancelled result at once
                // instead of waiting.
                host.startActivityForResult(intent, ACCOUNT_AUTHORIZATION_REQUEST);
                return null;
            }

            final ScriptBundleWrapper wrapped = new ScriptBundleWrapper(result);
            if (null != this.successCallback) {
                XOneJavascript.invokeOnObject(this.successCallback, wrapped);
            }
        } catch (OperationCanceledException e) {
            try {
                if (null != this.cancelCallback) {
                    XOneJavascript.invokeOnObject(this.cancelCallback);
                }
            } catch (Exception ex) {
                reportError(ex);
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                String message = e.getMessage();
                // A null or empty message is replaced by the exception's simple class name before
                // it is passed to the error callback.
                if (TextUtils.isEmpty(message)) {
                    message = e.getClass().getSimpleName();
                }

                if (null != this.errorCallback) {
                    XOneJavascript.invokeOnObject(this.errorCallback, message);
                }
            } catch (Exception ex) {
                reportError(ex);
            }
        }
        return null;
    }

    /**
     * Returns the FragmentActivity held by AppContext only when it also implements ActivityHost2;
     * any other context or activity yields null.
     */
    public final ActivityHost2 getHost() {
        if (appContext instanceof AppContext) {
            final FragmentActivity fragmentManager = ((AppContext) appContext).getFragmentManager();
            if (fragmentManager instanceof ActivityHost2) {
                return (ActivityHost2) fragmentManager;
            }
        }
        return null;
    }

    /**
     * Logs through the host when one exists, otherwise falls back to printing the stack trace.
     */
    public void reportError(Exception e) {
        final ErrorReporter errorLogger = getHost();
        if (null != errorLogger) {
            errorLogger.logError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Runs the callback on the account executor instead of the calling thread; a null callback is
     * skipped without submitting anything.
     */
    public void invokeAsync(Object callback, Object... args) {
        if (null == callback) {
            return;
        }

        TaskExecutors.getAccountExecutor().submit(() -> invokeCallback(callback, args));
    }

    public final Object invokeCallback(Object callback, Object[] args) {
        try {
            XOneJavascript.invokeOnObject(callback, args);
            return null;
        } catch (Exception e) {
            final ErrorReporter host = (ActivityHost2) ((AppContext) this.appContext).getFragmentManager();
            if (null == host) {
                e.printStackTrace();
            } else {
                host.logError(e);
            }
            return null;
        }
    }

    public class ActivityResultHandler implements RequestResultHandler {

        @Override
        public int getRequestCode() {
            return ACCOUNT_AUTHORIZATION_REQUEST;
        }

        @Override
        public void onActivityResult(int resultCode, Intent data) {
            try {
                // RESULT_OK with a true "retry" extra hands the same args back to the matching
                // ScriptAccountManager method, and any other method name does nothing. RESULT_OK
                // without that extra sends "general_failure" to the error callback, and any other
                // result code sends "user_cancelled".
                if (Activity.RESULT_OK == resultCode) {
                    if (IntentUtils.getBooleanExtra(data, "retry", false)) {
                        if (TextUtils.equals(method, "getAuthToken")) {
                            accountManager.getAuthToken(args);
                        } else if (TextUtils.equals(method, "addAccount")) {
                            accountManager.addAccount(args);
                        }
                    } else {
                        invokeAsync(AccountResultTask.this.errorCallback, "general_failure");
                    }
                } else {
                    invokeAsync(AccountResultTask.this.errorCallback, "user_cancelled");
                }
            } catch (Exception e) {
                reportError(e);
            }
        }
    }
}
