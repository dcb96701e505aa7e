/*
 * Exposes the Android AccountManager to scripts in two ways: as @ScriptAllowed methods that return
 * Rhino NativeArray or wrapper objects, and through the IRuntimeObject Invoke dispatcher, which
 * matches lower-cased method names and returns VBScript Variable arrays for the listing queries.
 * The listing methods map platform objects one-to-one into ScriptAccount and
 * ScriptAuthenticatorDescription wrappers that share this object's script runtime. addAccount and
 * getAuthToken each read one options object. Unless blockUntilResult is true, they require all
 * three callbacks and return null, and the finished AccountManagerFuture is queued as an
 * AccountResultTask; otherwise they block on the future and wrap its Bundle. chooseAccount starts
 * the system account picker from the current activity and registers an AccountPickerCallback to
 * receive the result.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;

import script.vbs.Variable;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.BundleUtils;
import app.util.StringUtils;

import app.error.Throwables;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import app.core.StateConstants;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ResultLauncher;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ScriptStack;
import app.script.ScriptDescriptor;
import app.http.AccountResultTask;
import app.callbacks2.AccountPickerCallback;
import app.task3.TaskExecutors;
import invocation.CallContext;

@ScriptAllowed
@SuppressLint("MissingPermission")
@Keep
public final class ScriptAccountManager extends BaseFunction implements IRuntimeObject {
    /**
     * Request code that chooseAccount passes to startActivityForResult when it launches the
     * account picker.
     */
    public static final int ACCOUNT_PICK_REQUEST_CODE_CALLBACK = 38701;
    private final AccountManager accountManager;
    private final Context context;
    private final ScriptEnvironment scriptRuntime;
    /**
     * Built once when the class loads and keyed by lower-cased method name; GetTypeInfo reads it.
     * It holds six descriptors, and chooseAccount is not among them.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    public ScriptAccountManager(@NonNull final Context context, final ScriptEnvironment scriptRuntime) {
        // Only the application context is kept, so this object never holds on to an activity;
        // getApp later casts this same context to AppContext.
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        accountManager = (AccountManager) this.context.getSystemService(Context.ACCOUNT_SERVICE);
        XOneJavascript.addFunctions(this);
    }

    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature> mapTypeInfo = new Hashtable<>();

        //	Create "GetAccounts" descriptor
        ScriptDescriptor getAccount = new ScriptDescriptor("GetAccounts", StateConstants.firstState);
        // Keys are stored lower-cased because GetTypeInfo lower-cases its argument before lookup,
        // so "addAccount" is stored as "addaccount".
        mapTypeInfo.put(getAccount.getName().toLowerCase(), getAccount);

        //	Create "GetAccountsByType" descriptor
        ScriptDescriptor getAccountsByType = new ScriptDescriptor("GetAccountsByType", StateConstants.firstState);
        getAccountsByType.addParameter("type", 1, false);
        mapTypeInfo.put(getAccountsByType.getName().toLowerCase(), getAccountsByType);

        //	Create "addAccount" descriptor
        ScriptDescriptor addAccount = new ScriptDescriptor("addAccount", StateConstants.firstState);
        addAccount.addParameter("params", 8, false);
        mapTypeInfo.put(addAccount.getName().toLowerCase(), addAccount);

        //	Create "getUserData" descriptor
        ScriptDescriptor getUserData = new ScriptDescriptor("GetUserData", StateConstants.firstState);
        getUserData.addParameter("account", 8, false);
        getUserData.addParameter("type", 1, false);
        mapTypeInfo.put(getUserData.getName().toLowerCase(), getUserData);

        //	Create "getAuthToken" descriptor
        ScriptDescriptor getAuthToken = new ScriptDescriptor("GetAuthToken", StateConstants.firstState);
        getAuthToken.addParameter("params", 8, false);
        mapTypeInfo.put(getAuthToken.getName().toLowerCase(), getAuthToken);

        //	Create "getAuthenticatorTypes" descriptor
        ScriptDescriptor getAuthenticatorTypes = new ScriptDescriptor("GetAuthenticatorTypes", StateConstants.firstState);
        mapTypeInfo.put(getAuthenticatorTypes.getName().toLowerCase(), getAuthenticatorTypes);

        return mapTypeInfo;
    }

    @NonNull
    private ScriptAccount[] doInternalGetAccounts() {
        // Every entry in the returned array is a new wrapper, so script code never receives the
        // platform Account objects directly.
        @Nullable final Account[] accounts = accountManager.getAccounts();

        // A null from the platform becomes an empty array, so both the NativeArray path and the
        // Variable path always get a non-null array.
        if (accounts == null) {
            return new ScriptAccount[0];
        }

        @Nullable final ScriptAccount[] mappedAccounts = new ScriptAccount[accounts.length];

        // Wrappers keep the platform order and share this object's scriptRuntime; for example,
        // three accounts give indices 0 to 2.
        for (int i = 0; i < accounts.length; i++) {
            mappedAccounts[i] = new ScriptAccount(accounts[i], scriptRuntime);
        }

        return mappedAccounts;
    }

    @NonNull
    private ScriptAccount[] doInternalGetAccountsByType(final Object[] args) {
        // Both Utils checks run before the first argument is read, so a missing argument array
        // fails here and never reaches args[0].
        Utils.checkArgsPresent("GetAccountsByType", args);
        Utils.checkArgCount("GetAccountsByType", args, 1);

        final String accountType = StringUtils.asString(args[0]);

        // Null or empty types are rejected here, so a blank string never reaches
        // getAccountsByType.
        if (TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException("GetAccountsByType" + "(): Empty account type parameter");
        }

        @Nullable final Account[] accounts = accountManager.getAccountsByType(accountType);

        if (accounts == null) {
            return new ScriptAccount[0];
        }

        @Nullable final ScriptAccount[] mappedAccounts = new ScriptAccount[accounts.length];

        for (int i = 0; i < accounts.length; i++) {
            mappedAccounts[i] = new ScriptAccount(accounts[i], scriptRuntime);
        }

        return mappedAccounts;
    }

    @NonNull
    private ScriptAuthenticatorDescription[] doInternalGetAuthenticatorTypes() {
        @Nullable final AuthenticatorDescription[] authenticatorDescriptions = accountManager.getAuthenticatorTypes();

        // Same null guard as the account listings: an empty array rather than null.
        if (authenticatorDescriptions == null) {
            return new ScriptAuthenticatorDescription[0];
        }

        @Nullable final ScriptAuthenticatorDescription[] mappedAccounts = new ScriptAuthenticatorDescription[authenticatorDescriptions.length];

        for (int i = 0; i < authenticatorDescriptions.length; i++) {
            mappedAccounts[i] = new ScriptAuthenticatorDescription(authenticatorDescriptions[i], scriptRuntime);
        }

        return mappedAccounts;
    }

    /**
     * Invoke path: the same wrappers as getAccountsByType, but packed into a VBScript Variable
     * instead of a NativeArray.
     */
    private Variable getAccountsByTypeVbs(final Object... args) {
        return toXOneVBScriptArray("GetAccountsByType", doInternalGetAccountsByType(args));
    }

    private Variable getAccountsVbs() {
        return toXOneVBScriptArray("GetAccounts", doInternalGetAccounts());
    }

    private AppContext getApp() {
        // Assumes the application context is an AppContext; any other Application class would
        // throw ClassCastException here.
        return (AppContext) context.getApplicationContext();
    }

    /**
     * Picks one of two AccountManager.getAuthToken overloads. Foreground passes the current
     * FragmentActivity so the authenticator can show its UI over it; background passes
     * notifyAuthFailure instead. Both forward the finished future to invokeCallbacks, and both
     * pass a null handler, so the platform runs that callback on the main thread.
     */
    private AccountManagerFuture<Bundle> getAuthTokenInternal(final Account account, final String authTokenType, final Bundle options, boolean notifyAuthFailure, final boolean isForeground, final Object onSuccess, final Object onCancelled, final Object onFailure, final Object[] originalArguments) {
        if (isForeground) {
            final FragmentActivity fragmentManager = getApp().getFragmentManager();

            // Foreground mode needs an activity and fails here rather than silently falling back
            // to the background overload.
            if (fragmentManager == null) {
                throw new IllegalArgumentException("Foreground getAuthToken() method was requested but cannot find last activity");
            }

            return accountManager.getAuthToken(account, authTokenType, options, fragmentManager, future -> invokeCallbacks(context, future, onSuccess, onCancelled, onFailure, "getAuthToken", originalArguments), null);
        } else {
            return accountManager.getAuthToken(account, authTokenType, options, notifyAuthFailure, future -> invokeCallbacks(context, future, onSuccess, onCancelled, onFailure, "getAuthToken", originalArguments), null);
        }
    }

    private Variable getAuthenticatorTypesVbs() {
        return toXOneVBScriptArray("GetAuthenticatorTypes", doInternalGetAuthenticatorTypes());
    }

    private void invokeCallbacks(@NonNull final Context activityContext, @NonNull final AccountManagerFuture<Bundle> future, @Nullable Object onSuccess, @Nullable Object onCancelled, @Nullable Object onFailure, @NonNull final String methodName, @Nullable final Object[] originalArguments) {
        // The AccountManager callback does nothing beyond queueing this task. The task receives
        // the future, the three script callbacks, the method name and the original arguments.
        @NonNull final AccountResultTask task = new AccountResultTask(activityContext, this, future, onSuccess, onCancelled, onFailure, methodName, originalArguments);
        TaskExecutors.getAccountExecutor().submit(task);
    }

    /**
     * Converts a nested script object into a Bundle by a JSON round trip. The value under key (or
     * defaultValue) is serialized, parsed into a JSONObject and passed to BundleUtils. For
     * example, an options object whose "options" entry is {a: 1} yields a Bundle built from the
     * JSON text {"a":1}.
     */
    private static Bundle toBundle(@NonNull final NativeObject scriptObject, final String key, final NativeObject defaultValue) {
        @Nullable final NativeObject options = ScriptUtils.getScriptObjectOr(scriptObject, key, defaultValue);

        // A missing options object yields an empty bundle
        if (options == null) {
            return new Bundle();
        }

        @Nullable final String optionsInJSONFormat = ScriptUtils.toJsonString(options);

        // If serialization gives null or "", the result is an empty Bundle rather than a parse
        // error.
        if (TextUtils.isEmpty(optionsInJSONFormat)) {
            return new Bundle();
        }

        try {
            return BundleUtils.jsonToBundle(new JSONObject(optionsInJSONFormat));
        } catch (JSONException jsonE) {
            // JSONException is checked, so it is rethrown unchecked to the script caller.
            throw Throwables.propagate(jsonE);
        }
    }

    /**
     * Packs an array into a one-dimensional VBScript Variable named "<method>.result", sized by
     * the array length. For example, two accounts from GetAccounts give "GetAccounts.result" with
     * one dimension of 2, filled at indices 0 and 1. The callers here always pass non-null arrays.
     */
    private static Variable toXOneVBScriptArray(@NonNull final String methodName, final Object[] objectArray) {
        if (objectArray == null) {
            return null;
        }

        final int[] dimensions = new int[]{objectArray.length};
        final Variable resultArray = new Variable(methodName + ".result", dimensions, null);

        for (int i = 0; i < objectArray.length; i++) {
            try {
                // The same int array that gave the size now serves as the index of each element
                // being set.
                dimensions[0] = i;
                resultArray.createSelection(dimensions).setValue(objectArray[i]);
            } catch (Exception e1) {
                // A failure on one element is printed and skipped; later elements are still
                // filled.
                e1.printStackTrace();
            }
        }

        return resultArray;
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        // Lower-casing makes the lookup case-insensitive; a null methodName throws
        // NullPointerException.
        methodName = methodName.toLowerCase();

        if (mapTypeInfo.containsKey(methodName)) {
            return mapTypeInfo.get(methodName);
        }

        return null;
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        // No properties are exposed, so this always returns null.
        return null;
    }

    @Override
    public Object Invoke(String methodName, CallContext callContext, Object[] arguments) {
        // Lower case the parameter
        final String methodNameLowCase = methodName.toLowerCase(Locale.US);

        //	Dispatch the call
        switch (methodNameLowCase) {
            case "addaccount":
                return addAccount(arguments);
            case "getaccountsbytype":
                return getAccountsByTypeVbs(arguments);
            case "getaccounts":
                // On this path the listings return VBScript Variable arrays, unlike the
                // NativeArray returned by the public script methods.
                return getAccountsVbs();
            case "getauthtoken":
                return getAuthToken(arguments);
            case "getuserdata":
                return getUserData(arguments);
            case "getauthenticatortypes":
                return getAuthenticatorTypesVbs();
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + methodName + " not implemented.");
    }

    @ScriptAllowed
    public ScriptBundleWrapper addAccount(Object... args) {
        Utils.checkArgsPresent("AddAccount", args);
        Utils.checkArgCount("AddAccount", args, 1);

        // The single argument must be a script object; anything else fails with
        // ClassCastException.
        @NonNull final NativeObject options = (NativeObject) args[0];
        final boolean shouldBlock = ScriptUtils.getBoolean(options, "blockUntilResult", false);
        final String accountType = ScriptUtils.getStringOr(options, "accountType", null);
        final String authTokenType = ScriptUtils.getStringOr(options, "authTokenType", null);
        final String[] requiredFeatures = ScriptUtils.getStringArray(options, "requiredFeatures", null);
        // The nested "options" entry becomes the authenticator options bundle; if it is absent,
        // the bundle is empty.
        final Bundle optionsBundle = toBundle(options, "options", null);
        @Nullable final Object onSuccess = ScriptUtils.getRaw(options, "onSuccess");
        @Nullable final Object onCancelled = ScriptUtils.getRaw(options, "onCancelled");
        @Nullable final Object onFailure = ScriptUtils.getRaw(options, "onFailure");

        if (TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException("AddAccount" + "(): Empty account type parameter");
        }

        // In non-blocking mode the return value is null, so the callbacks are the only way the
        // script sees a result. All three are therefore required.
        if (!shouldBlock) {
            if (onSuccess == null) {
                throw new IllegalArgumentException("AddAccount" + "(): Empty onSuccess callback");
            }

            if (onCancelled == null) {
                throw new IllegalArgumentException("AddAccount" + "(): Empty onCancelled callback");
            }

            if (onFailure == null) {
                throw new IllegalArgumentException("AddAccount" + "(): Empty onFailure callback");
            }
        }

        // This activity may be null. The platform then does not start the authenticator's UI
        // itself but returns the Intent for it in the result bundle.
        final FragmentActivity fragmentManager = getApp().getFragmentManager();

        // The callback is registered even in blocking mode, so an AccountResultTask is queued in
        // both modes, with null callbacks when none were given.
        final AccountManagerFuture<Bundle> future = accountManager.addAccount(accountType, authTokenType, requiredFeatures, optionsBundle, fragmentManager, future1 -> {
            invokeCallbacks(context, future1, onSuccess, onCancelled, onFailure, "addAccount", args);
        }, null);

        if (!shouldBlock) {
            return null;
        }

        try {
            // getResult blocks the calling script thread until the authenticator finishes.
            @Nullable Bundle result = future.getResult();

            // A null result is replaced by an empty Bundle, so the wrapper always receives a
            // bundle.
            if (result == null) {
                result = new Bundle();
            }

            return new ScriptBundleWrapper(result);
        } catch (AuthenticatorException | IOException | OperationCanceledException e) {
            // The three checked platform exceptions are rethrown unchecked to the script.
            throw Throwables.propagate(e);
        }
    }

    @ScriptAllowed
    public void chooseAccount(Object... args) {
        Utils.checkArgsPresent("ChooseAccount", args);
        Utils.checkArgCount("ChooseAccount", args, 1);

        // Reads "type", "onAccountChosen" and "onFailure" from one script object, and all three
        // are mandatory.
        @NonNull final NativeObject options = (NativeObject)args[0];
        final String accountType = ScriptUtils.getStringOr(options, "type", null);
        @Nullable final Object onAccountChosen = ScriptUtils.getRawOr(options, "onAccountChosen", null);
        @Nullable final Object onFailure = ScriptUtils.getRawOr(options, "onFailure", null);

        if (TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException("ChooseAccount" + "(): Empty account type argument");
        }

        if (onAccountChosen == null) {
            throw new IllegalArgumentException("ChooseAccount" + "(): Empty onAccountChosen callback");
        }

        if (onFailure == null) {
            throw new IllegalArgumentException("ChooseAccount" + "(): Empty onFailure callback");
        }

        // The picker is limited to the single requested account type, and alwaysPromptForAccount
        // is false.
        final Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{accountType}, false, null, null, null, null);
        // A null value survives this cast, so the null check below still applies; any other
        // non-ActivityHost2 value throws ClassCastException.
        final ActivityHost2 fragment = (ActivityHost2) getApp().getFragmentManager();

        if (fragment == null) {
            throw new IllegalStateException("ChooseAccount" + "(): No edit view is visible");
        }

        // The callback can only be registered on a ResultLauncher. Registration happens before the
        // picker starts, so the callback is in place when the result arrives.
        if (!(fragment instanceof ResultLauncher)) {
            throw new IllegalStateException("ChooseAccount(): Object of type " + fragment.getClass().getSimpleName() + " is not an instance of IStartActivityForResult");
        }

        final AccountPickerCallback accountPickerCallback = new AccountPickerCallback(context, scriptRuntime, accountManager, onAccountChosen, onFailure);
        ((ResultLauncher) fragment).registerResultCallback(accountPickerCallback);
        ((FragmentActivity) fragment).startActivityForResult(intent, ACCOUNT_PICK_REQUEST_CODE_CALLBACK);
    }

    @ScriptAllowed
    public NativeArray getAccounts() {
        @NonNull final ScriptAccount[] scriptAccounts = doInternalGetAccounts();
        return new NativeArray(scriptAccounts);
    }

    @ScriptAllowed
    public NativeArray getAccountsByType(Object... args) {
        @NonNull final ScriptAccount[] scriptAccounts = doInternalGetAccountsByType(args);
        return new NativeArray(scriptAccounts);
    }

    @ScriptAllowed
    public Object getAuthToken(final Object... args) {
        Utils.checkArgsPresent("GetAuthToken", args);
        Utils.checkArgCount("GetAuthToken", args, 1);

        @NonNull final NativeObject options = (NativeObject)args[0];
        final boolean shouldBlock = ScriptUtils.getBoolean(options, "blockUntilResult", false);
        @Nullable final ScriptAccount scriptAccount = (ScriptAccount) ScriptUtils.getRawOr(options, "account", null);
        final String authTokenType = ScriptUtils.getStringOr(options, "authTokenType", null);
        final boolean isForeground = ScriptUtils.getBoolean(options, "foreground", false);
        final boolean notifyAuthFailure = ScriptUtils.getBoolean(options, "notifyAuthFailure", true);
        final Bundle optionsBundle = toBundle(options, "options", null);
        @Nullable final Object onSuccess = ScriptUtils.getRawOr(options, "onSuccess", null);
        @Nullable final Object onCancelled = ScriptUtils.getRaw(options, "onCancelled");
        @Nullable final Object onFailure = ScriptUtils.getRawOr(options, "onFailure", null);

        if (scriptAccount == null) {
            throw new IllegalArgumentException("GetAuthToken" + "(): Empty account parameter");
        }

        if (TextUtils.isEmpty(authTokenType)) {
            throw new IllegalArgumentException("GetAuthToken" + "(): Empty auth token type parameter");
        }

        if (!shouldBlock) {
            if (onSuccess == null) {
                throw new IllegalArgumentException("GetAuthToken" + "(): Empty onSuccess callback");
            }

            if (onCancelled == null) {
                throw new IllegalArgumentException("GetAuthToken" + "(): Empty onCancelled callback");
            }

            if (onFailure == null) {
                throw new IllegalArgumentException("GetAuthToken" + "(): Empty onFailure callback");
            }
        }

        // The ScriptAccount must still wrap a platform Account; an empty wrapper is rejected
        // before any AccountManager call.
        @Nullable final Account account = scriptAccount.getWrappedAccount();

        if (account == null) {
            throw new IllegalArgumentException("GetAuthToken" + "(): Wrapped account must not be empty");
        }

        // The original args are passed along so the result task receives the same call arguments.
        final AccountManagerFuture<Bundle> future = getAuthTokenInternal(account, authTokenType, optionsBundle, notifyAuthFailure, isForeground, onSuccess, onCancelled, onFailure, args);

        if (!shouldBlock) {
            return null;
        }

        try {
            // Blocking mode waits here, and a null result again becomes an empty Bundle.
            @Nullable Bundle result = future.getResult();

            if (result == null) {
                result = new Bundle();
            }

            return new ScriptBundleWrapper(result);
        } catch (AuthenticatorException | IOException | OperationCanceledException e) {
            throw Throwables.propagate(e);
        }
    }

    @ScriptAllowed
    public NativeArray getAuthenticatorTypes() {
        @NonNull final ScriptAuthenticatorDescription[] scriptAuthenticatorDescriptions = doInternalGetAuthenticatorTypes();

        return new NativeArray(scriptAuthenticatorDescriptions);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "AccountManager";
    }

    @Override
    public ScriptStack getScope() {
        if (scriptRuntime == null) {
            return null;
        }

        return scriptRuntime.getStack();
    }

    @Nullable
    @ScriptAllowed
    public String getUserData(final Object... args) {
        Utils.checkArgsPresent("GetUserData", args);
        Utils.checkArgCount("GetUserData", args, 2);

        @NonNull final ScriptAccount scriptAccount = (ScriptAccount) args[0];
        final String key = StringUtils.asString(args[1]);
        @Nullable final Account account = scriptAccount.getWrappedAccount();

        return accountManager.getUserData(account, key);
    }

    @NonNull
    @Override
    @ScriptAllowed
    public String toString() {
        return "ScriptAccountManager";
    }

    @Override
    public ScriptAccountManager call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new ScriptAccountManager(context, scriptRuntime);
    }

}
