/*
 * Lets scripts run a biometric prompt backed by an Android keystore signing key. A script first
 * calls setCallback with a configuration object that holds onSuccess and onFailure functions and
 * optional prompt texts, and then calls listen or launch. On first use, listen or launch checks
 * the lock screen and biometric hardware and loads or generates the key pair. It then shows the
 * prompt on the UI thread, with a single background executor for the prompt's callbacks.
 * invokeOnSuccessCallback and invokeOnFailureCallback run the stored script functions with the
 * global "self" temporarily set to the object captured in setCallback. handleError and
 * authenticateInternal route errors to the host activity.
 */
package com.pelvera.android.script.runtimeobjects;

import app.callbacks2.BiometricCallback;

import app.javascript.ScriptUtils;


import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.script.ScriptDescriptor;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.error.Throwables;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import exceptions.AuthenticationException;

import invocation.CallContext;

@ScriptAllowed
@SuppressLint("MissingPermission")
@Keep
public final class XOneBiometricsManager extends BaseFunction implements IRuntimeObject {
    private static final String TAG = "BiometricsManager";
    /**
     * Signature table used by GetTypeInfo, keyed by lowercase name; only SetCallback and Listen
     * are listed.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    private final AppContext app;
    private final IXoneApp appData;
    /**
     * Script functions taken from setCallback; they stay null until then, and the invoke methods
     * do nothing while they are null.
     */
    private Object jsOnSuccess, jsOnFailure;
    /**
     * Set only at the end of a successful init, so an init that throws is attempted again on the
     * next listen or launch.
     */
    private boolean bInitialized;
    /**
     * Created lazily by getExecutor and reused for every prompt this manager shows.
     */
    private ExecutorService executorInstance;
    /**
     * Prompt texts filled only by setCallback; before it runs they are null when listen or launch
     * builds the prompt.
     */
    private String sTitle, sDescription, sSubtitle, sNegativeButtonText;
    /**
     * Key pair loaded or generated by init and handed to the success result.
     */
    private PublicKey publicKey;
    private PrivateKey privateKey;
    /**
     * Value of the global "self" at the time setCallback ran; it is put back into scope while a
     * callback runs.
     */
    private IXoneObject selfObject;

    public XOneBiometricsManager(final AppContext app, final IXoneApp appData) {
        super();
        this.app = app;
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Used only when the prompt is posted from a background thread, where an exception cannot
     * reach the script caller. In debug mode the trace is only printed. Otherwise an
     * AuthenticationException becomes a dialog carrying its error code, and anything else goes to
     * the host's handleError.
     */
    private void authenticateInternal(ActivityHost2 activity, BiometricPrompt biometricPrompt, BiometricPrompt.PromptInfo promptInfo) {
        try {
            biometricPrompt.authenticate(promptInfo);
        } catch (Exception e) {
            if(app.isDebugMode()) {
                e.printStackTrace();
            } else {
                if(e instanceof AuthenticationException) {
                    AuthenticationException authExc = (AuthenticationException) e;
                    activity.showDialog2(authExc.getErrorCode(), "Error", authExc.getMessage());
                } else {
                    activity.handleError(e);
                }
            }
        }
    }

    /**
     * Throws on the first unusable condition with a message naming it. Below API 23 it is
     * unsupported. From API 29 (Q) each canAuthenticate result is mapped to its own message, and
     * any code not listed gets "Unknown result". Earlier releases check FingerprintManager for
     * hardware first and then enrollment.
     */
    private void checkIfBiometricsAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new UnsupportedOperationException("Biometric authentication is not supported on this device");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final BiometricManager biometricManager = getSystemService(android.content.Context.BIOMETRIC_SERVICE);
            if (biometricManager == null)
                throw new IllegalStateException("Cannot obtain BiometricManager instance");

            final int result = biometricManager.canAuthenticate();
            switch (result) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    return;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    throw new IllegalStateException("No biometric method has been enrolled yet on this device");
                case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                    throw new IllegalStateException("A security update is needed before using the biometrics hardware");
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    throw new IllegalStateException("Biometrics hardware is unavailable");
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    throw new IllegalStateException("No biometrics hardware present");
                default:
                    throw new IllegalStateException("Unknown result: " + result);
            }
        } else {
            final FingerprintManager mgr = getSystemService(android.content.Context.FINGERPRINT_SERVICE);
            if (mgr == null) {
                throw new IllegalStateException("Cannot obtain FingerprintManager instance");
            }

            if (!mgr.isHardwareDetected()) {
                throw new IllegalStateException("Fingerprint hardware is unavailable");
            }

            if (!mgr.hasEnrolledFingerprints()) {
                throw new IllegalStateException("No fingerprints have been enrolled yet on this device");
            }
        }
    }

    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> map = new Hashtable<>();

        ScriptDescriptor descriptor;

        descriptor = new ScriptDescriptor("SetCallback", StateConstants.firstState);
        descriptor.addParameter("callback", 8, false);
        map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("Listen", StateConstants.firstState);
        map.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        return map;
    }

    private ActivityHost2 getActivity() {
        // Whatever the app context returns from getFragmentManager is treated as the host; listen
        // and launch additionally require it to be a FragmentActivity.
        return (ActivityHost2) getApp().getFragmentManager();
    }

    private AppContext getApp() {
        return (AppContext) app.getApplicationContext();
    }

    private String getDefaultDescription() {
        return "";
    }

    private String getDefaultNegativeButtonText() {
        return getString(android.R.string.cancel);
    }

    private String getDefaultSubtitle() {
        return "";
    }

    /**
     * The version name serves as the title; if it is null or empty a fixed string is used instead.
     */
    private String getDefaultTitle() {
        final String sTitle = getApp().getVersionName();
        if (TextUtils.isEmpty(sTitle))
            return "XOne";

        return sTitle;
    }

    /**
     * Lazily creates one single-thread executor per manager, so successive prompts reuse the same
     * thread.
     */
    private ExecutorService getExecutor() {
        if (executorInstance != null)
            return executorInstance;

        return executorInstance = Executors.newSingleThreadExecutor();
    }

    /**
     * The alias depends only on the application name, so all managers in one app share a key
     * entry; an app named "Sales" uses "Sales_biometric_key".
     */
    private String getKeyName() {
        return appData.getApplicationName() + "_biometric_key";
    }

    private Resources getResources() {
        return app.getResources();
    }

    /**
     * Returns null when there is no global scope or when "self" is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject xOneScope = XOneJavascript.getGlobalScope();
        if (xOneScope == null)
            return null;

        final Object selfObject = xOneScope.get("self");
        if (selfObject instanceof IXoneObject)
            return (IXoneObject) selfObject;

        return null;
    }

    private String getString(final int resourceId) {
        return getResources().getString(resourceId);
    }

    /**
     * Unchecked cast: the caller's declared type picks the manager class, and a mismatch surfaces
     * as a ClassCastException at the assignment.
     */
    private <T> T getSystemService(final String name) {
        return (T) app.getSystemService(name);
    }

    /**
     * The lock-screen and biometric checks run before the keystore is loaded, so their
     * IllegalStateExceptions occur before any key work. keyStore.load(null) must precede any entry
     * access. If a certificate exists under the alias, that pair is reused and the private key is
     * read with no password. Otherwise a new pair is generated.
     */
    private void init() {
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            isKeyguardSecure();
            checkIfBiometricsAvailable();
            keyStore.load(null);

            final Certificate c = keyStore.getCertificate(getKeyName());
            if (c != null) {
                publicKey = c.getPublicKey();
                privateKey = (PrivateKey) keyStore.getKey(getKeyName(), null);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    throw new UnsupportedOperationException("Unsupported API level");
                }

                final KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // The key may only sign, uses SHA-256 digests and the secp256r1 curve, and is
                // stored under the same alias that is checked above.
                final KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(getKeyName(), KeyProperties.PURPOSE_SIGN);

                specBuilder.setDigests(KeyProperties.DIGEST_SHA256);
                specBuilder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));

                kpg.initialize(specBuilder.build());
                final KeyPair kp = kpg.generateKeyPair();
                publicKey = kp.getPublic();
                privateKey = kp.getPrivate();
            }

            bInitialized = true;
        } catch (KeyStoreException | CertificateException | IOException
                | NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | NoSuchProviderException | UnrecoverableKeyException e) {
            // Checked keystore and crypto failures are rethrown through Throwables.propagate;
            // because init declares no checked exceptions, whatever is thrown here is unchecked.
            throw Throwables.propagate(e);
        }
    }

    /**
     * A null callback is ignored. Without a global scope the callback is run directly. Otherwise
     * "self" is swapped for the captured object, and the finally restores the previous value even
     * if the callback throws.
     */
    private void invokeCallback(final Object callback, final Object... args) {
        if (callback == null)
            return;

        final ScriptableObject xOneScope = XOneJavascript.getGlobalScope();

        if (xOneScope == null) {
            XOneJavascript.invokeOnObject(callback, args);
            return;
        }

        final Object oldSelf = ScriptableObject.getProperty(xOneScope, "self");

        ScriptableObject.putProperty(xOneScope, "self", selfObject);
        try {
            XOneJavascript.invokeOnObject(callback, args);
        } finally {
            ScriptableObject.putProperty(xOneScope, "self", oldSelf);
        }
    }

    /**
     * Follows the same decision tree as checkIfBiometricsAvailable but returns false where that
     * method throws.
     */
    private boolean isBiometricsAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final BiometricManager biometricManager = getSystemService(android.content.Context.BIOMETRIC_SERVICE);
            if (biometricManager == null) {
                return false;
            }

            return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            final FingerprintManager mgr = getSystemService(android.content.Context.FINGERPRINT_SERVICE);
            if (mgr == null) {
                return false;
            }

            if (!mgr.isHardwareDetected()) {
                return false;
            }

            return mgr.hasEnrolledFingerprints();
        }
    }

    /**
     * Despite its name this returns nothing; it throws when the keyguard service is missing or no
     * secure lock screen is set.
     */
    private void isKeyguardSecure() {
        final KeyguardManager keyguardMgr = getSystemService(android.content.Context.KEYGUARD_SERVICE);
        if (keyguardMgr == null)
            throw new IllegalStateException("Cannot obtain KeyguardManager instance");

        if (!keyguardMgr.isKeyguardSecure()) {
            throw new IllegalStateException("Secure lock screen hasn't set up. Go to 'Settings -> Security -> Biometrics' to set up a biometric authentication method");
        }
    }

    private static boolean isUnsupportedAndroidVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return false;
    }

    @Override
    public MethodSignature GetTypeInfo(final String name) {
        // Only names present in mapTypeInfo return a signature; others return null.
        final String methodKey = name.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(methodKey)) {
            return mapTypeInfo.get(methodKey);
        }
        return null;
    }

    @Override
    public Object Invoke(final String name, final CallContext cc, final Object[] args) {
        // Only listen and setcallback are reachable by name here; any other name throws.
        switch (name.toLowerCase(Locale.US)) {
            case "listen":
                return listen(args);
            case "setcallback":
                return setCallback(args);
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public XOneBiometricsManager call(final org.mozilla.javascript.Context cx, final Scriptable thisObj,
                                      final Scriptable scope, final Object[] args) {
        // The new manager shares app and appData but starts without callbacks, prompt texts or
        // keys.
        return new XOneBiometricsManager(app, appData);
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "BiometricsManager";
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        return null;
    }

    /**
     * A null error is ignored; with no host the trace is printed. Otherwise an
     * AuthenticationException becomes a dialog with its code and other errors go to the host.
     */
    public void handleError(final Throwable error) {
        if (error == null)
            return;

        final ActivityHost2 host = (ActivityHost2) getApp().getFragmentManager();
        if (host == null) {
            error.printStackTrace();
            return;
        }

        if(error instanceof AuthenticationException) {
            final AuthenticationException authExc = (AuthenticationException) error;
            host.showDialog2(authExc.getErrorCode(), "Error", authExc.getMessage());
        } else {
            host.handleError(error);
        }
    }

    @ScriptAllowed
    public boolean hasEnrolledFingerprints() {
        // Returns false below API 23; otherwise it gives the same answer as isHardwareAvailable,
        // which needs both hardware and an enrolled biometric.
        if (isUnsupportedAndroidVersion()) {
            return false;
        }

        // Has biometry hardware and enrolled fingerprints
        return isBiometricsAvailable();
    }

    /**
     * The script's onFailure function receives the error code and the message as two arguments.
     */
    public void invokeOnFailureCallback(final int errorCode, final CharSequence errorMessage) {
        if (jsOnFailure == null)
            return;

        invokeCallback(jsOnFailure, errorCode, errorMessage);
    }

    public void invokeOnSuccessCallback() {
        if (jsOnSuccess == null)
            return;

        // The script receives one result object built from the app context and the current key
        // pair.
        final BiometricAuthenticationResult result = new BiometricAuthenticationResult(app, getPublicKey(), getPrivateKey());
        invokeCallback(jsOnSuccess, result);
    }

    @ScriptAllowed
    public boolean isHardwareAvailable() {
        if (isUnsupportedAndroidVersion()) {
            return false;
        }

        return isBiometricsAvailable();
    }

    @ScriptAllowed
    public XOneBiometricsManager launch() {
        final ActivityHost2 activity = getActivity();
        if (!(activity instanceof FragmentActivity)) {
            throw new NullPointerException("Launch" + "(): No last edit view found");
        }

        if (!bInitialized)
            init();

        final BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(sTitle);
        builder.setDescription(sDescription);
        builder.setSubtitle(sSubtitle);
        builder.setNegativeButtonText(sNegativeButtonText);

        // A new prompt and BiometricCallback are built on every call, while the executor is
        // shared.
        final BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) activity, getExecutor(), new BiometricCallback(this));
        final BiometricPrompt.PromptInfo promptInfo = builder.build();

        final boolean isMainThread = Utils.isUiThread();
        if(isMainThread) {
            biometricPrompt.authenticate(promptInfo);
        } else {
            activity.runOnUiThread(() -> {
                authenticateInternal(activity, biometricPrompt, promptInfo);
            });
        }

        return this;
    }

    @ScriptAllowed
    @Deprecated
    public XOneBiometricsManager launchFingerprintSettings() {
        return launchSecuritySettings();
    }

    @ScriptAllowed
    public XOneBiometricsManager launchSecuritySettings() {
        // Opens the system security settings screen through the host activity.
        final Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        getApp().getFragmentManager().startActivity(intent);
        return this;
    }

    @ScriptAllowed
    public XOneBiometricsManager listen(final Object... args) {
        final ActivityHost2 activity = getActivity();
        if (!(activity instanceof FragmentActivity)) {
            throw new NullPointerException("Listen" + "(): No last edit view found");
        }

        if (!bInitialized)
            init();

        final BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(sTitle);
        builder.setDescription(sDescription);
        builder.setSubtitle(sSubtitle);
        builder.setNegativeButtonText(sNegativeButtonText);

        final BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) activity, getExecutor(), new BiometricCallback(this));
        final BiometricPrompt.PromptInfo promptInfo = builder.build();

        final boolean isMainThread = Utils.isUiThread();
        if(isMainThread) {
            biometricPrompt.authenticate(promptInfo);
        } else {
            activity.runOnUiThread(() -> {
                authenticateInternal(activity, biometricPrompt, promptInfo);
            });
        }

        return this;
    }

    @ScriptAllowed
    public XOneBiometricsManager setCallback(final Object... args) {
        Utils.checkArgsPresent("SetCallback", args);
        // Exactly one argument is required, and it must be a script object; any other type fails
        // the NativeObject cast.
        Utils.checkArgCount("SetCallback", args, 1);

        final NativeObject jsConfig = (NativeObject) args[0];
        jsOnSuccess = ScriptUtils.getRaw(jsConfig, "onSuccess");
        jsOnFailure = ScriptUtils.getRaw(jsConfig, "onFailure");

        // Both functions are required. The fields are assigned before these checks, so a rejected
        // config still replaces the stored functions.
        if (jsOnSuccess == null)
            throw new IllegalArgumentException("SetCallback" + "(): onSuccess callback not set");
        if (jsOnFailure == null)
            throw new IllegalArgumentException("SetCallback" + "(): onFailure callback not set");

        // Missing keys fall back to defaults: the version-name title, an empty description and
        // subtitle, and the platform's "Cancel" string for the button.
        sTitle = ScriptUtils.getStringOr(jsConfig, "title", getDefaultTitle());
        sDescription = ScriptUtils.getStringOr(jsConfig, "description", getDefaultDescription());
        sSubtitle = ScriptUtils.getStringOr(jsConfig, "subtitle", getDefaultSubtitle());
        sNegativeButtonText = ScriptUtils.getStringOr(jsConfig, "negativeButtonText", getDefaultNegativeButtonText());

        // The current "self" is captured now so that callbacks run later see the same object.
        selfObject = getSelfObject();
        return this;
    }

}
