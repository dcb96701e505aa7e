/*
 * Gives scripts access to the device's consumer infrared emitter: checking for one, listing its
 * carrier frequency ranges, and sending a pattern. Each operation first runs
 * isIrHardwareAvailableInternal, so on a device without an emitter the methods return an empty
 * array or false instead of throwing. Only the application context is kept, and calling the object
 * from script creates a new instance bound to the same context and app data.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;
import app.javascript.JsConversions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.ValueConverter;

import app.script.ScriptDescriptor;

import invocation.CallContext;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;

@Keep
@ScriptAllowed
@SuppressWarnings("unused")
public final class IrManager extends BaseFunction implements IRuntimeObject {
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    private final Context context;
    private final IXoneApp appData;

    public IrManager( final Context context, final IXoneApp appData ) {
        // Storing the application context keeps this object from referencing a shorter-lived
        // Activity context.
        this.context = context.getApplicationContext();
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> map = new Hashtable<>();

        final ScriptDescriptor isIrHardwareAvailable = new ScriptDescriptor("IsIrHardwareAvailable", StateConstants.firstState);
        map.put(isIrHardwareAvailable.getName().toLowerCase(Locale.US), isIrHardwareAvailable);

        final ScriptDescriptor transmit = new ScriptDescriptor("Transmit", StateConstants.firstState);
        // Transmit declares the carrier frequency and the on/off pattern, in that order, matching
        // the argument order transmit reads.
        transmit.addParameter("CarrierFrequency", 2, false);
        transmit.addParameter("Pattern", 7, false);
        map.put(transmit.getName().toLowerCase(Locale.US), transmit);

        final ScriptDescriptor getCarrierFrequencies = new ScriptDescriptor("GetCarrierFrequencies", StateConstants.firstState);
        map.put(getCarrierFrequencies.getName().toLowerCase(Locale.US), getCarrierFrequencies);

        return map;
    }

    @SuppressLint("NewApi")
    private ConsumerIrManager getConsumerIrManager() {
        // getSystemService may return null, which the availability check handles.
        return (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    /**
     * Checks run cheapest first and stop at the first failure: the declared system feature, then
     * the service, then hasIrEmitter.
     */
    private boolean isIrHardwareAvailableInternal() {
        if( !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR) ) {
            return false;
        }

        final ConsumerIrManager irManager = getConsumerIrManager();

        if( irManager == null ) {
            return false;
        }

        return irManager.hasIrEmitter();
    }

    @Override
    public MethodSignature GetTypeInfo( final String functionName ) {
        final String lowerName = functionName.toLowerCase(Locale.US);

        if( mapTypeInfo.containsKey(lowerName) ) {
            return mapTypeInfo.get(lowerName);
        }

        return null;
    }

    @Override
    public Object Invoke( final String functionName,
                          final CallContext callContext,
                          final Object[] args ) {
        switch( functionName.toLowerCase(Locale.US) ) {
            case "isirhardwareavailable":
                return isIrHardwareAvailable();
            case "transmit":
                return transmit(args);
            case "getcarrierfrequencies":
                return getCarrierFrequencies();
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + functionName + " not implemented.");
        }
    }

    @Override
    public Object call( final org.mozilla.javascript.Context context,
                        final Scriptable scope,
                        final Scriptable thisObj,
                        final Object[] args ) {
        return new IrManager(this.context, appData);
    }

    @NonNull @ScriptAllowed @SuppressLint("NewApi")
    public NativeArray getCarrierFrequencies() {
        // Returns an empty array rather than null when there is no emitter.
        if( !isIrHardwareAvailableInternal() ) {
            return new NativeArray(0L);
        }

        final ConsumerIrManager manager = getConsumerIrManager();
        final ConsumerIrManager.CarrierFrequencyRange [] ranges = manager.getCarrierFrequencies();
        final List<Object> result = new ArrayList<>();
        if( ranges == null ) {
            return new NativeArray(0L);
        }

        // Each non-null range becomes an object with "min" and "max" in hertz, so one range from
        // 30000 to 60000 yields [{min: 30000, max: 60000}].
        for (final ConsumerIrManager.CarrierFrequencyRange range : ranges) {
            if( range != null ) {
                final NativeObject item = new NativeObject();
                ScriptUtils.putInt(item, "min", range.getMinFrequency());
                ScriptUtils.putInt(item, "max", range.getMaxFrequency());
                result.add(item);
            }
        }

        return JsConversions.listToScriptable(result);
    }

    @Override
    public String getDefaultMethod() {
        // Returns null, whereas ImageInfo and IniParser return an empty string.
        return null;
    }

    @NonNull @Override
    public String getName() {
        return "IrManager";
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @ScriptAllowed
    public boolean isIrHardwareAvailable() {
        return isIrHardwareAvailableInternal();
    }

    @Override
    @NonNull
    @ScriptAllowed
    public String toString() {
        return "IrManager";
    }

    @ScriptAllowed @SuppressLint("NewApi")
    public boolean transmit( final Object ... args ) {
        // The hardware check comes before argument validation, so on a device without an emitter
        // even bad arguments just return false.
        if( !isIrHardwareAvailableInternal() ) {
            return false;
        }

        Utils.checkArgsPresent("Transmit", args);
        Utils.checkArgCount("Transmit", args, 2);
        final int carrierFrequency = ValueConverter.toInt(args[0]);
        // The second argument must be a script array, or the cast throws; the ints alternate on
        // and off durations in microseconds, for example 38000 with [9000, 4500, 560].
        final int [] pattern = JsConversions.toIntArray((NativeArray) args[1]);
        final ConsumerIrManager manager = getConsumerIrManager();
        manager.transmit(carrierFrequency, pattern);
        // True means the pattern was handed to ConsumerIrManager.transmit without an exception.
        return true;
    }

    @Override
    public Object GetPropertyManager( final String s, final Object[] args ) {
        return null;
    }
}
