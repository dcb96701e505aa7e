/*
 * Exposes one SensorEvent to scripts: its accuracy, its sensor wrapped as a ScriptSensor, its
 * values as a script array, and its timestamp as a script Date. call() refuses construction from
 * script.
 */
package com.pelvera.android.script.runtimeobjects;

import android.hardware.SensorEvent;

import androidx.annotation.Keep;

import app.javascript.JsConversions;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;

@ScriptAllowed
@Keep
public final class ScriptSensorEvent extends BaseFunction
{
    private final SensorEvent sensorEvent;
    private long nSensorTimeReference;
    private long nMyTimeReference;

    public ScriptSensorEvent(final SensorEvent sensorEvent)
    {
        super();
        this.sensorEvent = sensorEvent;
        XOneJavascript.addFunctions(this);
    }

    @ScriptAllowed
    public int getAccuracy()
    {
        return sensorEvent.accuracy;
    }

    @ScriptAllowed
    public ScriptSensor getSensor()
    {
        // Each call builds a new ScriptSensor wrapper around the same sensor.
        return new ScriptSensor(sensorEvent.sensor);
    }

    @ScriptAllowed
    public Scriptable getTimestamp()
    {
        // SensorEvent.timestamp counts nanoseconds on a sensor clock rather than wall time, so the
        // first call pins it to the current wall-clock milliseconds, with both references at zero
        // meaning unset. Because this event's timestamp never changes, later calls add round(0 /
        // 1e6) = 0 and repeat the first result; for example, a first call at wall time 1000 ms
        // always yields 1000.
        if ((nSensorTimeReference == 0) && (nMyTimeReference == 0))
        {
            nSensorTimeReference = sensorEvent.timestamp;
            nMyTimeReference = System.currentTimeMillis();
        }
        return JsConversions.longToScriptableDate(nMyTimeReference + Math.round((sensorEvent.timestamp - nSensorTimeReference) / 1000000.0));
    }

    @ScriptAllowed
    public NativeArray getValues()
    {
        return JsConversions.floatArrayToScriptable(sensorEvent.values);
    }

    @Override
    public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args)
    {
        throw new UnsupportedOperationException("Cannot instantiate objects of type sensor event");
    }
}
