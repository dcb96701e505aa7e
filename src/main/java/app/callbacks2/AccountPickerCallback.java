/*
 * Handles the result of an account-picker activity launched with request code 38701 and hands the
 * outcome to a script callback. On success it reads the chosen account's name and type from the
 * result intent, looks the account up through the AccountManager, wraps it with the script
 * environment and passes it to the selection callback; otherwise it calls the cancel callback with
 * no arguments. Both callbacks run off the calling thread on the shared account executor. Script
 * errors are sent to the host's error log, or printed when there is no host screen.
 */
package app.callbacks2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;
import app.core.RequestResultHandler;
import app.core.ScriptEnvironment;
import app.task3.TaskExecutors;
import app.util.IntentUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.ScriptAccount;

import java.util.concurrent.Callable;

public final class AccountPickerCallback implements RequestResultHandler {
    public final Context context;
    public final ScriptEnvironment dataObject;
    public final AccountManager accountManager;

    public final Object onAccountSelected;
    public final Object onCancelled;

    public AccountPickerCallback(
            final Context context,
            final ScriptEnvironment dataObject,
            final AccountManager accountManager,
            final Object onAccountSelected,
            final Object onCancelled
    ) {
        this.context = context;
        this.dataObject = dataObject;
        this.accountManager = accountManager;

        this.onAccountSelected = onAccountSelected;
        this.onCancelled = onCancelled;
    }

    /**
     * Submits the script call to the account executor and returns at once, so exceptions from the
     * script are caught inside the task and logged there rather than reaching the caller.
     */
    public static void runCallbackAsync(
            final Context context,
            final Object callback,
            final Object... args) {
        TaskExecutors.getAccountExecutor().submit((Callable<Void>) () -> {
            try {
                XOneJavascript.invokeOnObject(callback, args);
            } catch (final Exception e) {
                final ErrorReporter fragmentManager = (ActivityHost2) ((AppContext)
                        context).getFragmentManager();
                if (fragmentManager == null) {
                    e.printStackTrace();
                } else {
                    fragmentManager.logError(e);
                }
            }

            return null;
        });
    }

    @Override
    public int getRequestCode() {
        // Fixed request code for the account picker; launching and handling must use the same
        // value for the result to be paired with this handler.
        return 38701;
    }

    @Override
    public void onActivityResult(final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Missing extras fall back to empty strings, so a result without a type queries
            // getAccountsByType with an empty type.
            final String accountName = IntentUtils.getStringExtraOr(data, AccountManager.KEY_ACCOUNT_NAME, "");
            final String accountType = IntentUtils.getStringExtraOr(data, AccountManager.KEY_ACCOUNT_TYPE, "");

            final Account[] accountList = accountManager.getAccountsByType(accountType);
            ScriptAccount account = null;

            // The loop does not stop at the first match, so if two accounts of the type share the
            // name, the last one is passed. With no match the account stays null, and the
            // selection callback still runs with a null argument.
            for (final Account item : accountList) {
                if (TextUtils.equals(accountName, item.name)) {
                    account = new ScriptAccount(item, dataObject);
                }
            }

            runCallbackAsync(context, onAccountSelected, account);
        } else {
            runCallbackAsync(context, onCancelled);
        }
    }
}
