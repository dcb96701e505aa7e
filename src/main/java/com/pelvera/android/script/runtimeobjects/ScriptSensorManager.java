/*
 * Exposes Android sensors to JavaScript. Scripts can read sensor descriptions, register callbacks
 * for sensor readings and accuracy changes, and start a fall detector built on the accelerometer.
 * listen registers this object with the SensorManager, and Android then calls onSensorChanged and
 * onAccuracyChanged. Those hand the stored script function to a single-thread executor, which runs
 * it through runScript with the global 'self' temporarily swapped. The callbacks, the captured
 * self object and the last submitted futures are instance fields shared by every sensor this
 * object listens to. toSensorType and toSensorName translate between script names and Android type
 * constants.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.task3.NamedThreadFactory;
import invocation.CallContext;
import script.sensor.ShakeListener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

@Keep
@ScriptAllowed
public final class ScriptSensorManager extends BaseFunction implements IRuntimeObject, SensorEventListener {
    /**
     * Returned by getName as the runtime object's name.
     */
    private static final String TAG = "SensorManager";

    private final AppContext app;
    private final IXoneApp appData;
    /**
     * Created lazily by getSensorListenerExecutor and shared by the plain sensor callbacks and the
     * fall listener.
     */
    private ExecutorService sensorListenerExecutor;

    /**
     * Script functions taken from the last listen call; a later listen call replaces them for
     * every sensor already registered.
     */
    private Object jsOnSensorChanged, jsOnSensorAccuracyChanged;
    /**
     * Futures of the last submitted script calls, used to drop new events while an earlier one is
     * still pending or running.
     */
    private Future<?> lastFutureSensorChanged, lastFutureSensorAccuracyChanged;
    /**
     * Script 'self' captured when listen or listenForFalls was called, restored around each
     * callback.
     */
    private IXoneObject selfObject;
    /**
     * Current fall detector, kept so it can be unregistered before a new one is registered or when
     * fall listening stops.
     */
    private ShakeListener scriptFallListener;

    /**
     * Registers this object's functions with the JavaScript layer.
     */
    public ScriptSensorManager(AppContext app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Matching ignores case (Locale.US keeps lowercasing stable across device locales), so "GAME"
     * gives SENSOR_DELAY_GAME. Null, empty and unknown names such as "slow" fall back to
     * SENSOR_DELAY_NORMAL.
     */
    private static int getSamplingPeriod(String delayName) {
        if (TextUtils.isEmpty(delayName)) return SensorManager.SENSOR_DELAY_NORMAL;
        switch (delayName.toLowerCase(Locale.US)) {
            case "game":
                return SensorManager.SENSOR_DELAY_GAME;
            case "fastest":
                return SensorManager.SENSOR_DELAY_FASTEST;
            case "ui":
                return SensorManager.SENSOR_DELAY_UI;
            case "normal":
            default:
                return SensorManager.SENSOR_DELAY_NORMAL;
        }
    }

    /**
     * Reads the global 'self' variable and returns null when there is no global scope or the value
     * is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        ScriptableObject ctx = XOneJavascript.getGlobalScope();
        if (ctx == null) {
            return null;
        }
        Object obj = ctx.get("self");
        if (obj instanceof IXoneObject) {
            return (IXoneObject) obj;
        }
        return null;
    }

    /**
     * A single thread means script callbacks run one at a time in the order they were submitted.
     */
    private ExecutorService getSensorListenerExecutor() {
        ExecutorService local = this.sensorListenerExecutor;
        if(local != null) return local;
        return this.sensorListenerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SensorListenerThread"));
    }

    /**
     * "sensor" is the value of Context.SENSOR_SERVICE; a missing or wrong service fails fast with
     * IllegalStateException instead of returning null to callers.
     */
    private SensorManager getSensorManager() {
        Object o = app.getSystemService("sensor");
        if (o instanceof SensorManager) {
            return (SensorManager) o;
        }
        throw new IllegalStateException("Cannot obtain SensorManager instance");
    }

    /**
     * Runs a script function with 'self' set to the given object. Without a global scope the
     * function runs with no swap. Any exception goes to the host's handleError when a host exists
     * and is not finishing; otherwise it is printed.
     */
    public static void runScript(AppContext app, IXoneObject self, Object function, Object[] params) {
        try {
            ScriptableObject ctx = XOneJavascript.getGlobalScope();
            if (ctx == null) {
                XOneJavascript.invokeOnObject(function, params);
                return;
            }
            // We change the current script context's 'self' variable
            // while the function runs, then restore the previous one
            Object prevSelf = ScriptableObject.getProperty(ctx, "self");
            ScriptableObject.putProperty(ctx, "self", self);
            try {
                XOneJavascript.invokeOnObject(function, params);
            } finally {
                // Restoring in finally keeps a throwing callback from leaving the wrong 'self'
                // visible to later scripts.
                ScriptableObject.putProperty(ctx, "self", prevSelf);
            }

        } catch (Exception e) {
            // The object from app.getFragmentManager() is cast to ActivityHost2 and used as the
            // error handler.
            ActivityHost2 host = (ActivityHost2) app.getFragmentManager();
            if(host != null && !host.isFinishing()) {
                host.handleError(e);
            } else e.printStackTrace();
        }
    }

    public static String toSensorName(SensorEvent ev) {
        return toSensorName(ev.sensor.getType());
    }

    /**
     * Matching is case-sensitive, so "Accelerometer" is not recognised. Null or empty names throw
     * IllegalArgumentException. Unknown names, including "all", return -1, which is the value of
     * Sensor.TYPE_ALL. Types added in later API levels throw UnsupportedOperationException on
     * older devices rather than returning a constant the platform lacks.
     */
    public static int toSensorType(String typeName) {
        if (TextUtils.isEmpty(typeName)) {
            throw new IllegalArgumentException("Empty sensor type argument");
        }
        switch (typeName) {
            case "accelerometer":
                return Sensor.TYPE_ACCELEROMETER;
            case "gyroscope":
                return Sensor.TYPE_GYROSCOPE;
            case "magnetic_field":
                return Sensor.TYPE_MAGNETIC_FIELD;
            case "gravity":
                return Sensor.TYPE_GRAVITY;
            case "linear_acceleration":
                return Sensor.TYPE_LINEAR_ACCELERATION;
            case "rotation_vector":
                return Sensor.TYPE_ROTATION_VECTOR;
            case "light":
                return Sensor.TYPE_LIGHT;
            case "proximity":
                return Sensor.TYPE_PROXIMITY;
            case "relative_humidity":
                return Sensor.TYPE_RELATIVE_HUMIDITY;
            case "ambient_temperature":
                return Sensor.TYPE_AMBIENT_TEMPERATURE;
            case "temperature":
                return Sensor.TYPE_TEMPERATURE;
            case "game_rotation_vector":
                return Sensor.TYPE_GAME_ROTATION_VECTOR;
            case "significant_motion":
                return Sensor.TYPE_SIGNIFICANT_MOTION;
            case "step_detector":
                return Sensor.TYPE_STEP_DETECTOR;
            case "step_counter":
                return Sensor.TYPE_STEP_COUNTER;
            case "geomagnetic_rotation_vector":
                return Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR;
            case "heart_rate":
                return Sensor.TYPE_HEART_RATE;
            case "orientation":
                return Sensor.TYPE_ORIENTATION;
            case "pressure":
                return Sensor.TYPE_PRESSURE;
            case "gyroscope_uncalibrated":
                return Sensor.TYPE_GYROSCOPE_UNCALIBRATED;
            case "magnetic_field_uncalibrated":
                return Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
            case "motion_detect":
                return Sensor.TYPE_MOTION_DETECT;
            case "stationary_detect":
                // Stationary detect, heart beat and 6DOF pose need API level 24 (N).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                return Sensor.TYPE_STATIONARY_DETECT;
            case "heart_beat":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                return Sensor.TYPE_HEART_BEAT;
            case "pose_6dof":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                return Sensor.TYPE_POSE_6DOF;
            // These two types need API level 26 (O).
            case "low_latency_offbody_detect":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                return Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT;
            case "accelerometer_uncalibrated":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
                return Sensor.TYPE_ACCELEROMETER_UNCALIBRATED;
            default:
                return -1;
        }
    }

    /**
     * All VBScript-facing IRuntimeObject members throw, so this object is usable only from
     * JavaScript.
     */
    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    @Override
    public MethodSignature GetTypeInfo(String s) {
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    @Override
    public Object Invoke(String s, CallContext callContext, Object[] objects) {
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    /**
     * Calling the object as a function in script creates a fresh manager with the same app and
     * appData, so each instance keeps its own callbacks and registrations.
     */
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new ScriptSensorManager(app, appData);
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    /**
     * Converts the default display's rotation constant to degrees, for example Surface.ROTATION_90
     * gives 90. Returns 0 when no window manager or display is available.
     */
    @ScriptAllowed
    public int getDisplayOrientation() {
        WindowManager wm = (WindowManager) app.getSystemService("window");
        if (wm == null) return 0;
        Display display = wm.getDefaultDisplay();
        if (display == null) return 0;
        int orientation = display.getRotation();
        switch (orientation) {
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public ScriptStack getScope() {
        throw new UnsupportedOperationException("SensorManager(): Not implemented on VBScript");
    }

    /**
     * A missing argument defaults to "" and is rejected. A name whose default sensor is absent on
     * the device throws instead of returning null to the script.
     */
    @ScriptAllowed
    public ScriptSensor getSensor(Object... args) {
        Utils.checkArgRange("GetSensor", args, 0, 1);
        String name = (String) Utils.getArgOrNull(args, 0, "");
        if(TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("GetSensor" + "(): Empty sensor type argument");
        }
        int type = toSensorType(name);
        Sensor sensor = getSensorManager().getDefaultSensor(type);
        if (sensor == null)
            throw new IllegalArgumentException("GetSensor(): Cannot find default sensor for sensor type " + name);
        return new ScriptSensor(sensor);
    }

    /**
     * With no argument the name is "all", which toSensorType maps to -1 (Sensor.TYPE_ALL), so
     * every sensor is listed. A null list from the platform becomes an empty script array.
     */
    @ScriptAllowed
    public NativeArray getSensorList(Object... args) {
        Utils.checkArgRange("GetSensorList", args, 0, 1);
        String name = (String) Utils.getArgOrNull(args, 0, "all");
        int type = toSensorType(name);
        List<Sensor> sensors = getSensorManager().getSensorList(type);
        if (sensors == null) {
            sensors = new ArrayList<>();
        }
        List<ScriptSensor> list = new ArrayList<>(sensors.size());
        for (Sensor sensor : sensors) {
            ScriptSensor scriptSensor = new ScriptSensor(sensor);
            list.add(scriptSensor);
        }
        return JsConversions.listToScriptable(list);
    }

    /**
     * Expects exactly one script object with the fields onSensorChanged, onSensorAccuracyChanged,
     * type and sampling. A missing type makes toSensorType throw before anything is registered.
     */
    @ScriptAllowed
    public synchronized void listen(Object... args) {
        Utils.checkArgsPresent("Listen", args);
        Utils.checkArgCount("Listen", args, 1);

        Object obj = args[0];

        if (null == obj) {
            throw new IllegalArgumentException("Listen" + "(): Empty argument");
        } else if (!(obj instanceof NativeObject)) {
            throw new IllegalArgumentException("Listen(): Invalid argument of type " + obj.getClass().getSimpleName());
        }
        NativeObject sobj = (NativeObject) obj;

        // The callbacks are stored before registration and overwrite those of any earlier listen
        // call.
        jsOnSensorChanged = ScriptUtils.getRawOr(sobj, "onSensorChanged", null);
        jsOnSensorAccuracyChanged = ScriptUtils.getRawOr(sobj, "onSensorAccuracyChanged", null);

        String type = ScriptUtils.getStringOr(sobj, "type", null);
        int sensorType = toSensorType(type);

        String samplingPeriod = ScriptUtils.getStringOr(sobj, "sampling", "normal");
        int period = getSamplingPeriod(samplingPeriod);

        SensorManager sensorManager = getSensorManager();
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        // 'self' is captured now, so later callbacks run against the object that was current when
        // listening began, not whatever is global at event time.
        selfObject = getSelfObject();
        sensorManager.registerListener(this, sensor, period);
    }

    /**
     * Takes one script object with onFallDetected, sensitivity (default 2.0) and sampling. The
     * accelerometer readings go to a ShakeListener that shares this object's executor and captured
     * 'self'.
     */
    @ScriptAllowed
    public void listenForFalls(Object... args) {
        Utils.checkArgsPresent("ListenForFalls", args);
        Utils.checkArgCount("ListenForFalls", args, 1);

        Object obj = args[0];
        if (obj instanceof NativeObject) {
            NativeObject sobj = (NativeObject) obj;

            Object jsOnFallDetected = ScriptUtils.getRawOr(sobj, "onFallDetected", null);
            float sensitivity = ScriptUtils.getFloat(sobj, "sensitivity", 2.0F);
            String samplingPeriod = ScriptUtils.getStringOr(sobj, "sampling", "normal");
            int period = getSamplingPeriod(samplingPeriod);

            SensorManager sensorManager = getSensorManager();
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer == null)
                throw new NullPointerException("ListenForFalls" + "(): Cannot obtain accelerometer sensor in this device");

            selfObject = getSelfObject();
            // Only one fall detector stays registered; repeated calls replace the old one instead
            // of stacking detectors.
            ShakeListener local = this.scriptFallListener;
            if(local != null)
                sensorManager.unregisterListener(local); // Avoid repetitive calls

            ExecutorService service = getSensorListenerExecutor();
            this.scriptFallListener = new ShakeListener(app, selfObject, service, jsOnFallDetected, sensitivity);
            sensorManager.registerListener(scriptFallListener, accelerometer, period);

        } else if (null == obj) {
            throw new IllegalArgumentException("ListenForFalls" + "(): Empty argument");
        } else {
            throw new IllegalArgumentException("ListenForFalls(): Invalid argument of type " + args[0].getClass().getSimpleName());
        }
    }

    /**
     * Throttles accuracy callbacks: while the previous script call is queued or running, new
     * changes are discarded, not queued. Two changes during one slow script call therefore produce
     * one call.
     */
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        Future<?> future = this.lastFutureSensorAccuracyChanged;
        if(future != null && !future.isDone()) {
            // Previous event still being executed
            return; // Don't schedule too much updates
        }

        // The sensor is wrapped here, on the calling thread, and the wrapper is passed to the
        // script on the executor thread.
        ScriptSensor scriptSensor = new ScriptSensor(sensor);
        Object[] args = new Object[]{scriptSensor, accuracy};

        this.lastFutureSensorAccuracyChanged = getSensorListenerExecutor().submit(
                () -> runScript(app, selfObject, jsOnSensorAccuracyChanged, args));
    }

    /**
     * Same throttling as accuracy changes. Readings that arrive while a script call is pending are
     * dropped, so a slow callback sees only some samples, each from the moment the previous call
     * finished.
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {
        Future<?> future = this.lastFutureSensorChanged;
        if(future != null && !future.isDone()) {
            // Previous event still being executed
            return; // Don't schedule too much updates
        }

        ScriptSensorEvent ev = new ScriptSensorEvent(event);
        Object[] args = new Object[]{ev};

        this.lastFutureSensorChanged = getSensorListenerExecutor().submit(
                () -> runScript(app, selfObject, jsOnSensorChanged, args));
    }

    /**
     * With no argument, or one that is not a script object, this listener is removed from every
     * sensor. Otherwise only the default sensor of the given type is removed. The stored callbacks
     * and the fall detector are left untouched.
     */
    @ScriptAllowed
    public synchronized void stopListening(Object... args) {
        SensorManager sensorManager = getSensorManager();
        if(args == null || args.length == 0 || !(args[0] instanceof NativeObject)){
            // Unregister all listeners
            sensorManager.unregisterListener(this);
            return;
        }
        NativeObject sobj = (NativeObject) args[0];
        String type = ScriptUtils.getStringOr(sobj, "type", null);
        int sensorType = toSensorType(type);
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        sensorManager.unregisterListener(this, sensor);
    }

    /**
     * Does nothing if fall listening was never started. The field keeps its value after
     * unregistering, so a later listenForFalls unregisters it again before replacing it.
     */
    @ScriptAllowed
    public void stopListeningForFalls(Object... args) {
        ShakeListener local = this.scriptFallListener;
        if(local == null) return;
        SensorManager sensorManager = getSensorManager();
        sensorManager.unregisterListener(local);
    }

    /**
     * Delegates to the int overload with the sensor's type.
     */
    public static String toSensorName(Sensor sensor) {
        return toSensorName(sensor.getType());
    }

    /**
     * Inverse of toSensorType. For example, Sensor.TYPE_HEART_BEAT gives "heart_beat". Any type
     * without a name, including vendor-specific ones, gives "all".
     */
    public static String toSensorName(int type) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                return "accelerometer";
            case Sensor.TYPE_GYROSCOPE:
                return "gyroscope";
            case Sensor.TYPE_MAGNETIC_FIELD:
                return "magnetic_field";
            case Sensor.TYPE_GRAVITY:
                return "gravity";
            case Sensor.TYPE_LINEAR_ACCELERATION:
                return "linear_acceleration";
            case Sensor.TYPE_ROTATION_VECTOR:
                return "rotation_vector";
            case Sensor.TYPE_LIGHT:
                return "light";
            case Sensor.TYPE_PROXIMITY:
                return "proximity";
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                return "relative_humidity";
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                return "ambient_temperature";
            case Sensor.TYPE_TEMPERATURE:
                return "temperature";
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                return "game_rotation_vector";
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                return "significant_motion";
            case Sensor.TYPE_STEP_DETECTOR:
                return "step_detector";
            case Sensor.TYPE_STEP_COUNTER:
                return "step_counter";
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                return "geomagnetic_rotation_vector";
            case Sensor.TYPE_HEART_RATE:
                return "heart_rate";
            case Sensor.TYPE_ORIENTATION:
                return "orientation";
            case Sensor.TYPE_PRESSURE:
                return "pressure";
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                return "gyroscope_uncalibrated";
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                return "magnetic_field_uncalibrated";
            case Sensor.TYPE_MOTION_DETECT:
                return "motion_detect";
            case Sensor.TYPE_STATIONARY_DETECT:
                return "stationary_detect";
            case Sensor.TYPE_HEART_BEAT:
                return "heart_beat";
            case Sensor.TYPE_POSE_6DOF:
                return "pose_6dof";
            case Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT:
                return "low_latency_offbody_detect";
            case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                return "accelerometer_uncalibrated";
            default:
                return "all";
        }
    }
}
