/*
 * Lets scripts query and drive the device vibrator from JavaScript, while the VBScript-facing
 * interface methods all refuse with an UnsupportedOperationException. The constructor looks up the
 * system vibrator once and registers the annotated methods with the script engine. After that,
 * vibrate and cancel both check hasVibrator first and return this so calls can be chained. Calling
 * the object as a function creates a new instance around the stored application context.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;

import app.core.MethodSignature;
import app.core.ScriptStack;

import invocation.CallContext;

@ScriptAllowed
@Keep
final public class VibrationManager extends BaseFunction implements IRuntimeObject {

    private static final String TAG = "VibrationManager";

    private final IXoneApp appData;
    private final Context context;
    private final Vibrator vibratorService;

    public VibrationManager(Context context, IXoneApp appData) {
        super();

        // Only the application context is kept and later handed to new instances from call, while
        // the vibrator lookup below uses the context as passed.
        this.context = context.getApplicationContext();
        this.appData = appData;
        this.vibratorService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    /// region Type info

    @Override
    public MethodSignature GetTypeInfo(String name) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    /// endregion

    @Override
    public Object Invoke(String name, CallContext callContext, Object[] args) {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new VibrationManager(this.context, appData);
    }

    @Override
    public String getName() {
        return "VibrationManager";
    }

    ////////////////////////////////////////////////////////
    // Object implementation
    ///////////////////////////////////////////////////////
    @Override
    public ScriptStack getScope() {
        throw new UnsupportedOperationException("Not implemented on VBScript");
    }

    @ScriptAllowed
    public boolean hasVibrator() {
        // The system service lookup may give null, which counts as no vibrator. This guard is what
        // lets vibrate and cancel dereference vibratorService afterwards.
        if(vibratorService == null) return false;
        return vibratorService.hasVibrator();
    }

    @SuppressLint("MissingPermission")
    @ScriptAllowed
    public VibrationManager vibrate(Object... args) {
        Utils.checkArgRange("Vibrate", args, 0, 1);

        if(!hasVibrator()) return this;

        // The optional argument must be a script array of durations in milliseconds; any other
        // non-null type fails the cast.
        NativeArray arrJsVibrate = (NativeArray) Utils.getArgOr(args, 0, null);
        long[] pattern;
        if(arrJsVibrate != null) {
            pattern = JsConversions.toLongArray(arrJsVibrate);
        } else {
            // The default waveform alternates off and on times, starting with a delay: wait 0 ms,
            // buzz 1000 ms, gap 500 ms, buzz 1000 ms, gap 500 ms, buzz 1000 ms. That gives three
            // one-second pulses over 4000 ms.
            pattern = new long[]{ 0, 1000, 500, 1000, 500, 1000 };
        }

        // Repeat index -1 plays the pattern once on both branches; API 26 and later take the same
        // timings wrapped in a VibrationEffect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1/*repeat*/);
            vibratorService.vibrate(effect);
        } else {
            //deprecated in API 26
            vibratorService.vibrate(pattern, -1);
        }

        return this;
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public VibrationManager cancel() {

        // Without a vibrator there is nothing to stop, so the call does nothing and still returns
        // this for chaining.
        if(!hasVibrator()) return this;

        vibratorService.cancel();
        return this;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "VibrationManager script object";
    }
}
