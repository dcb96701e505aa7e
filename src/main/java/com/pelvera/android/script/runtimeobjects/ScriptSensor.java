/*
 * Exposes a single Android Sensor to scripts, returning its name, vendor, version and a readable
 * type name from ScriptSensorManager. Instances are created on the Java side, for example by
 * ScriptSensorEvent.getSensor, and call() refuses construction from script.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.os.Build;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

@ScriptAllowed
@Keep
public final class ScriptSensor extends BaseFunction
{
    private final Sensor sensor;

    public ScriptSensor(final Sensor sensor)
    {
        super();
        this.sensor = sensor;
        // Registration happens after the sensor field is assigned; a null sensor is not checked
        // here and fails only when a getter runs.
        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    public String getName()
    {
        return sensor.getName();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @ScriptAllowed
    public String getType()
    {
        // Converts the platform's numeric sensor type to a name through
        // ScriptSensorManager.toSensorName.
        return ScriptSensorManager.toSensorName(sensor.getType());
    }

    @ScriptAllowed
    public String getVendor()
    {
        return sensor.getVendor();
    }

    @ScriptAllowed
    public int getVersion()
    {
        return sensor.getVersion();
    }

    @Override
    public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args)
    {
        throw new UnsupportedOperationException("Cannot instantiate objects of type sensor");
    }
}
