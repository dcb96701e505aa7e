/*
 * Exposes the device fingerprint reader to scripts, signing with an EC key kept in the Android
 * keystore. Scripts first register handlers through setCallback, then call listen, which checks
 * the lock screen, hardware and enrolled fingerprints, loads or creates the key pair once, and
 * starts a system authentication with a fresh cancellation signal. Invoke maps lowercased method
 * names to the script-callable methods, and GetTypeInfo answers from a static descriptor table.
 * While listening, the object observes the current activity's lifecycle and restarts listening on
 * each resume. stopListening cancels the signal, drops the observer and clears the listening flag.
 */
package com.pelvera.android.script.runtimeobjects;

import app.callbacks2.FingerprintCallback;

import app.javascript.ScriptUtils;


import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import exceptions.AuthenticationException;

import app.script.ScriptDescriptor;

import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ActivityHost2;
import app.core.AppContext;

import invocation.CallContext;

/**
 * Script-visible runtime object; because it extends BaseFunction, calling it from script builds a
 * new instance with the same app context and data, each with its own key fields, flags and
 * cancellation signal.
 */
@ScriptAllowed
@SuppressLint("MissingPermission")
@TargetApi(Build.VERSION_CODES.M)
@Keep
public final class XOneFingerprintManager extends BaseFunction implements IRuntimeObject, LifecycleEventObserver{

  /**
   * Keyed by lowercased method name so lookups ignore case; built once when the class loads and
   * shared by every instance.
   */
  private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
  private static final String TAG = "FingerprintManager";
  private final AppContext app;
  private final IXoneApp appData;
  /**
   * Held as Object and cast at each use; it is null below Android M, where no fingerprint callback
   * is created.
   */
  private final Object authenticationCallback;
  private final String keyName;

  private final Object fingerprintManager;
  private final KeyguardManager keyguardManager;
  private CancellationSignal cancellationSignal;
  /**
   * Remembers the activity from the last successful listen without keeping it alive; stopListening
   * uses it to remove the lifecycle observer.
   */
  private WeakReference<FragmentActivity> lastEditViewReference;
  /**
   * Set only at the end of init, so a failure part way through leaves it false and the next listen
   * runs init again.
   */
  private boolean bInitialized;
  private PrivateKey privateKey;
  private PublicKey publicKey;
  /**
   * True from a successful listen until stopListening; onStateChanged reads it to decide whether
   * to restart listening on resume.
   */
  private boolean bIsListening;

  public XOneFingerprintManager(AppContext app, IXoneApp appData){
    this.app = app;
    this.appData = appData;
    if(isAndroidMarshmallowOrHigher()){
      this.fingerprintManager = getSystemService("fingerprint");
      this.authenticationCallback = new FingerprintCallback(app, this);
    } else {
      this.fingerprintManager = null;
      this.authenticationCallback = null;
    }
    this.keyguardManager = (KeyguardManager) getSystemService("keyguard");
    // Derived from the application name, e.g. an app named "Sales" gives "Sales_fingerprint_key",
    // so all instances in the same app share one keystore entry.
    this.keyName = appData.getApplicationName() + "_fingerprint_key";

    // Every new instance, including those made through call, registers itself with the script
    // layer here.
    XOneJavascript.addFunctions(this);
  }

  /**
   * Registers six descriptors, each under its lowercased name, e.g. "SetCallback" under
   * "setcallback"; only SetCallback declares a parameter.
   */
  private static Map<String, MethodSignature> createTypeInfoData() {
    Map<String,MethodSignature> map = new Hashtable<>();

    ScriptDescriptor sd = new ScriptDescriptor("SetCallback", StateConstants.firstState);
    sd.addParameter("callback", 8, false);
    map.put(sd.getName().toLowerCase(Locale.US), sd);


    sd = new ScriptDescriptor("IsHardwareAvailable", StateConstants.firstState);
    map.put(sd.getName().toLowerCase(Locale.US), sd);

    sd = new ScriptDescriptor("HasEnrolledFingerprints", StateConstants.firstState);
    map.put(sd.getName().toLowerCase(Locale.US), sd);

    sd = new ScriptDescriptor("Listen", StateConstants.firstState);
    map.put(sd.getName().toLowerCase(Locale.US), sd);

    sd = new ScriptDescriptor("StopListening", StateConstants.firstState);
    map.put(sd.getName().toLowerCase(Locale.US), sd);

    sd = new ScriptDescriptor("LaunchFingerprintSettings", StateConstants.firstState);
    map.put(sd.getName().toLowerCase(Locale.US), sd);

    return map;
  }

  private FragmentActivity getActivity(){
    return lastEditViewReference == null ? null: lastEditViewReference.get();
  }

  private AppContext getApp() {
    return this.app;
  }

  private FingerprintManager getFingerprintManager() {
    return (FingerprintManager)this.fingerprintManager;
  }

  private String getKeyName() {
    return this.keyName;
  }

  /**
   * Reads the script global "self"; yields null when there is no global scope or the value is not
   * an IXoneObject, so handlers can be installed with a null self.
   */
  private IXoneObject getSelfObject(){
    ScriptableObject oRoot = XOneJavascript.getGlobalScope();
    if (oRoot == null) {
      return null;
    }
    Object o = oRoot.get("self");
    return o instanceof IXoneObject ? (IXoneObject)o:null;
  }

  /**
   * Unchecked cast: the caller's target type decides the result, and a mismatch only fails with
   * ClassCastException where the value is assigned.
   */
  private <T> T getSystemService(String s) {
    return (T)getApp().getSystemService(s);
  }

  /**
   * Checks run in order: secure lock screen, hardware, enrolled fingerprints, then the key, so the
   * key pair is only touched once the device can authenticate.
   */
  private void init() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

    isKeyguardSecure();
    FingerprintManager fingerprintManager = getFingerprintManager();

    if(fingerprintManager == null) {
      throw new UnsupportedOperationException("Fingerprint scanner hardware not found on this device");
    }

    if (!fingerprintManager.hasEnrolledFingerprints()) {
      throw new IllegalStateException("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint");
    }

    // The AndroidKeyStore must be loaded, with a null parameter, before its entries can be read.
    keyStore.load(null);
    Certificate cert = keyStore.getCertificate(getKeyName());

    // A certificate under the key name means the pair already exists, from an earlier instance or
    // run, so it is reloaded rather than generated again.
    if(cert != null){
      publicKey = cert.getPublicKey();
      privateKey = (PrivateKey)keyStore.getKey(getKeyName(), null);
    } else {
      KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC,
        "AndroidKeyStore");
      // The new key may only sign, with SHA-256 digests, on the secp256r1 curve, which matches the
      // SHA256withECDSA signature built in listen.
      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(getKeyName(), KeyProperties.PURPOSE_SIGN);
      builder.setDigests(KeyProperties.DIGEST_SHA256);
      builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
      keyPairGenerator.initialize(builder.build());
      KeyPair keypair = keyPairGenerator.generateKeyPair();
      publicKey = keypair.getPublic();
      privateKey = keypair.getPrivate();
    }

    bInitialized = true;
  }

  private static boolean isAndroidMarshmallowOrHigher(){
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /**
   * Returns nothing; it throws IllegalStateException when no secure lock screen is set, and init
   * and listen both call it first.
   */
  private void isKeyguardSecure(){
    if (!keyguardManager.isKeyguardSecure()) {
      throw new IllegalStateException(
        "Secure lock screen hasn't set up. Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
    }
  }

  @Override
  public MethodSignature GetTypeInfo(String sMethod) {
    // For example "IsHardwareAvailable" becomes "ishardwareavailable"; unknown names give null.
    String  lowerMethod = sMethod.toLowerCase(Locale.US);

    if(mapTypeInfo.containsKey(lowerMethod)){
      return mapTypeInfo.get(lowerMethod);
    }

    return null;
  }

  @Override
  public Object Invoke(String sMethod, CallContext oScope, Object[] _params) {
    // Names are compared after lowercasing; an unknown name throws IllegalArgumentException
    // quoting the name as the caller wrote it.
    switch(sMethod.toLowerCase(Locale.US)) {
      case "launch":
        return launch();
      case "listen":
        return listen();
      case "stoplistening":
        return stopListening();
      case "launchfingerprintsettings":
        return launchFingerprintSettings();
      case "setcallback":
        return setCallback(_params);
      case "ishardwareavailable":
        return isHardwareAvailable();
      case "hasenrolledfingerprints":
        return hasEnrolledFingerprints();
      default:
        throw new IllegalArgumentException(getName() + ": Function/method/property " + sMethod + " not implemented.");
    }
  }

  @Override
  public String getName() {
    return TAG;
  }

  public PrivateKey getPrivateKey() {
    return this.privateKey;
  }

  public PublicKey getPublicKey() {
    return this.publicKey;
  }

  @Override
  public ScriptStack getScope() {
    return null;
  }

  /**
   * With no activity host, the error is only printed; an AuthenticationException is shown in a
   * dialog titled "Error" carrying its code and message, and any other throwable goes to the
   * host's own error handling.
   */
  public void handleError(Throwable throwable){
    ActivityHost2 activityHost = (ActivityHost2) getApp().getFragmentManager();
    if(activityHost == null){
      throwable.printStackTrace();
      return;
    }
    if(throwable instanceof AuthenticationException){
      AuthenticationException ae = (AuthenticationException)throwable;
      activityHost.showDialog2(ae.getCode(),"Error", ae.getMessage());
    } else {
      activityHost.handleError(throwable);
    }

  }

  @ScriptAllowed
  @Keep
  public boolean hasEnrolledFingerprints(){
    FingerprintManager fpMgr = getFingerprintManager();
    // Throws rather than returning false when no hardware is found, so scripts need
    // isHardwareAvailable first; below Android M the manager is null, so this throws before the
    // version check is reached.
    if (fpMgr == null || !fpMgr.isHardwareDetected()) {
      throw new UnsupportedOperationException(
        "HasEnrolledFingerprints" + "(): No fingerprint hardware found on this device. Please do a fingerprintManager.isHardwareAvailable() check first.");
    }
    return isAndroidMarshmallowOrHigher() ? fpMgr.hasEnrolledFingerprints():false;
  }

  @SuppressLint("MissingPermission")
  public void isFingerprintScannerReady() {
    FingerprintManager fingerprintManager = getFingerprintManager();
    if ((fingerprintManager == null) || (!fingerprintManager.isHardwareDetected())) {
      throw new UnsupportedOperationException("Fingerprint scanner hardware not found on this device");
    }
    if (!fingerprintManager.hasEnrolledFingerprints()) {
      throw new IllegalStateException("No fingerprints have been enrolled on this device");
    }
  }

  @ScriptAllowed
  @Keep
  public boolean isHardwareAvailable(){
    // Below Android M it answers false without touching the manager.
    if(!isAndroidMarshmallowOrHigher())
      return false;
    FingerprintManager fingerprintManager = getFingerprintManager();
    if(fingerprintManager == null)
      return false;
    else
      return fingerprintManager.isHardwareDetected();
  }

  @ScriptAllowed
  @Keep
  public XOneFingerprintManager launch(){
    // Returns this instance unchanged; it is reached through Invoke as "launch".
    return this;
  }

  @ScriptAllowed
  @Keep
  public XOneFingerprintManager launchFingerprintSettings(){
    // Opens the system security settings screen, started from the app's current activity.
    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
    getApp().getFragmentManager().startActivity(intent);
    return this;
  }

  @ScriptAllowed
  @Keep
  public XOneFingerprintManager listen(){
    // Every failure, checked exceptions included, is rethrown as is through sneakyThrow, so script
    // callers see the original exception type.
    try {
      isKeyguardSecure();
      isFingerprintScannerReady();

      if (!bInitialized) {
        init();
      }

      FingerprintManager fingerprintManager = getFingerprintManager();

      if (fingerprintManager == null) {
        throw new UnsupportedOperationException("Fingerprint scanner hardware not found on this device");
      }

      // The signature, primed with the keystore private key, is handed to authenticate inside a
      // CryptoObject, so the callback receives it together with the result.
      Signature sig = Signature.getInstance("SHA256withECDSA");
      sig.initSign(privateKey);

      // A fresh signal is created on each call after the previous one is cancelled; stopListening()
      // cancels the one held in this field.
      if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
        cancellationSignal.cancel();
      }
      cancellationSignal = new CancellationSignal();

      // No flags and a null handler; with a null handler the framework delivers callbacks on the
      // main looper.
      fingerprintManager.authenticate(new FingerprintManager.CryptoObject(sig),
        cancellationSignal,
        0,
        (FingerprintManager.AuthenticationCallback) authenticationCallback,
        null);
      // The observer is added on the UI thread because androidx Lifecycle requires observer
      // changes on the main thread.
      FragmentActivity activity = getApp().getFragmentManager();
      if (activity != null) {
        lastEditViewReference = new WeakReference<>(activity);
        Lifecycle lifecycle = activity.getLifecycle();
        activity.runOnUiThread(()-> lifecycle.addObserver(this));
      }

      // Set only after authentication has started; any earlier exception leaves the previous value
      // in place.
      bIsListening = true;
      return this;

    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  @Override
  public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
    // Only ON_RESUME is handled: if listening was on, listen runs again, cancelling the old signal
    // and starting a new authentication. Exceptions, checked ones rethrown by sneakyThrow
    // included, go to handleError instead of into lifecycle dispatch.
    switch (event){
      case ON_RESUME:
        try{
          if(bIsListening) {
            listen();
          }
        } catch (Exception e){
          handleError(e);
        }
        break;
    }
  }

  @ScriptAllowed
  public XOneFingerprintManager  setCallback(Object... _params){
    final String SetCallback = "SetCallback",
      onSuccess0 = "onSuccess",
      onFailure0 = "onFailure",
      onHelp0 = "onHelp";

    Utils.checkArgsPresent(SetCallback, _params);
    Utils.checkArgCount(SetCallback, _params, 1);

    NativeObject so = (NativeObject)_params[0];

    Object onSuccess = ScriptUtils.getRaw(so, onSuccess0);
    Object onFailure = ScriptUtils.getRaw(so, onFailure0);
    Object onHelp = ScriptUtils.getRawOr(so, onHelp0, null);

    if(onSuccess == null){
      throw new IllegalArgumentException(SetCallback + "(): " + onSuccess0 + " callback not set");
    }

    if(onFailure == null){
      throw new IllegalArgumentException(SetCallback + "(): " + onFailure0 + " callback not set");
    }

    // Captures the script's current "self" at registration time, and the callback receives it with
    // the handlers.
    IXoneObject self = getSelfObject();

    ((FingerprintCallback)authenticationCallback).setHandlers(self, onSuccess, onFailure, onHelp);

    return this;
  }

  @ScriptAllowed
  @Keep
  public XOneFingerprintManager stopListening(){
    // Calling this when nothing is listening leaves no signal to cancel and just clears the flag.
    if(cancellationSignal != null) {
      if (!cancellationSignal.isCanceled()) {
        cancellationSignal.cancel();
      }
      cancellationSignal = null;
    }
    // If the remembered activity has been collected, no observer is removed.
    FragmentActivity activity = getActivity();
    if(activity != null){
      Lifecycle lifecycle = activity.getLifecycle();
      activity.runOnUiThread(()-> lifecycle.removeObserver(this));
    }

    bIsListening = false;

    return this;
  }

  @Override
  public XOneFingerprintManager call(Context context, Scriptable scriptable, Scriptable scriptable1, Object[] objects) {
    // Each script call creates a new, separate instance sharing only the app context and data.
    return new XOneFingerprintManager(app, appData);
  }

  @Override
  public Object GetPropertyManager(String s, Object[] objects) {
    return null;
  }

  @Override
  public String getDefaultMethod() {
    return null;
  }

  // Rethrows any throwable, checked ones included, without declaring or wrapping it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
