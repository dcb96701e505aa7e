/*
 * Listens for sensor readings and runs a script when the reading's magnitude is large enough. The
 * magnitude is the square root of the sum of squares of the first three values, compared with
 * threshold times standard gravity. A triggering reading is wrapped in a ScriptSensorEvent and
 * submitted to the executor. pending holds that submission, so readings that arrive while it is
 * still running are dropped. Example: with threshold 2 the limit is about 19.61, so (12, 12, 9) at
 * about 19.21 is ignored and (15, 12, 9) at about 21.21 triggers.
 */
package script.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelvera.android.script.runtimeobjects.ScriptSensorEvent;
import com.pelvera.android.script.runtimeobjects.ScriptSensorManager;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import app.core.AppContext;

public final class ShakeListener implements SensorEventListener {

    public final AppContext script;
    public final IXoneObject xoneObject;
    public final ExecutorService executor;
    public final Object target;
    public final float threshold;
    /**
     * The last submitted run; null until the first trigger.
     */
    public Future pending;

    public ShakeListener(AppContext script,
                         IXoneObject xoneObject,
                         ExecutorService executor,
                         Object target,
                         float threshold) {
        this.script = script;
        this.xoneObject = xoneObject;
        this.executor = executor;
        this.target = target;
        this.threshold = threshold;
    }

    public final void runScript(Object[] params) {
        ScriptSensorManager.runScript(script, xoneObject, target, params);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent == null) {
            return;
        }

        float gravity = SensorManager.GRAVITY_EARTH;
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        double acceleration = Math.sqrt(x * x + y * y + z * z);

        if (acceleration >= threshold * gravity) {
            // At most one script run is in flight; a reading that arrives before it finishes
            // starts nothing.
            if (pending == null || pending.isDone()) {
                final Object[] finalParam = new Object[]{new ScriptSensorEvent(sensorEvent)};

                pending = executor.submit(new Runnable() {
                    public void run() {
                        runScript(finalParam);
                    }
                });
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

}
