package com.pelvera.maps.script;

import app.javascript.ScriptUtils;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import com.google.android.gms.maps.model.Circle;

import app.util.StringUtils;

import animation.LatLngInterpolator;

import maps.CenterProperty;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import app.core.ScriptStack;
import app.core.MethodSignature;

import invocation.CallContext;

/**
 * @Description Interfaz javascript para los objetos Circle de Google Maps
 */
@Keep
@ScriptAllowed
public final class CircleScriptWrapper extends BaseFunction implements IRuntimeObject {

    /**
     * Never null; the constructor rejects a null holder, so methods use it without checks.
     */
    private final Circle circle;
    private Animator animator;

    public CircleScriptWrapper(Circle pCircle) {
        circle = pCircle;

        if(circle == null) {
            throw new IllegalArgumentException("Empty circle object");
        }

        // Registers this object's script-callable methods with the JavaScript runtime.
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] params) {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public MethodSignature GetTypeInfo(String name) {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public Object Invoke(String name, CallContext callContext, Object[] params) {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Scripts receive circles from the map and cannot create them by calling this function.
        throw new UnsupportedOperationException("Cannot instantiate circle objects");
    }

    /**
     * Runs on the map thread, from setLocation. At most one animator is kept, so a new move stops
     * any running one instead of letting two animators drive the center at once.
     */
    private void moveCircleAnimated(LatLng position, long duration) {
        if(animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }

        // Animates the center from its current value to the target position, using
        // LatLngInterpolator::interpolate to compute the intermediate points.
        animator = ObjectAnimator.ofObject(circle, new CenterProperty(), LatLngInterpolator::interpolate, position);
        animator.setDuration(duration);
        animator.start();
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "Circle";
    }

    @Override
    public ScriptStack getScope() {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    /**
     * Object.GetLocation() method
     * Retrieves current position
     *
     * @param args unused
     *
     * @return object containing latitude and longitude
     */
    @ScriptAllowed
    @Keep
    public NativeObject getLocation(Object... args) {
        // The center is read on the map thread and converted to a script object with latitude and
        // longitude.
        return GpsTools.latLngToMap(XoneMapsViewEmbed.callOnMapThread(circle::getCenter));
    }

    /**
     * Object.Remove() method
     * Removes circle from map
     */
    @ScriptAllowed
    @Keep
    public void remove() {
        XoneMapsViewEmbed.runOnMapThread(circle::remove);
    }

    /**
     * Object.SetLocation() method
     * Moves circle to new position on map
     * @see #getLocation(Object...)
     *
     * @param args object with keys:
     *              - latitude (number, default is 0)
     *              - longitude (number, default is 0)
     *              - animate (boolean, default is true) whether to enable smooth transition
     *              - duration (long time, default is 500 ms) transition duration, used only when
     *              <em>animate</em> is <em>true</em>
     */
    @ScriptAllowed
    @Keep
    public void setLocation(Object... args) {
        Utils.checkArgCount("SetLocation", args, 1);
        // The first argument must be a script object, or the cast throws a ClassCastException.
        NativeObject location = (NativeObject) args[0];

        boolean animate = ScriptUtils.getBoolean(location, "animate", true);
        long duration = ScriptUtils.getLong(location, "duration", 500);

        double latitude = ScriptUtils.getDouble(location, "latitude", 0);
        double longitude = ScriptUtils.getDouble(location, "longitude", 0);

        // A latitude and longitude that are both exactly 0 count as a missing location, so the
        // point (0, 0) can never be set and instead raises an error.
        if (latitude != 0 || longitude != 0) {
            LatLng latLng = new LatLng(latitude, longitude);

            // Both the animation and the direct center change run on the map thread.
            XoneMapsViewEmbed.callOnMapThread(() -> {
                if(animate) {
                    moveCircleAnimated(latLng, duration);
                } else {
                    circle.setCenter(latLng);
                }

                return null;
            });
        } else {
            throw new IllegalArgumentException("SetLocation" + "(): Empty location aregument");
        }
    }

    /**
     * Object.SetVisible() method
     * Reveals or hides circle
     * @param args first arg boolean, parsed as per {@link StringUtils#toBoolean(Object, boolean)}
     */
    @ScriptAllowed
    @Keep
    public void setVisible(Object... args) {
        Utils.checkArgCount("SetVisible", args, 1);

        // false is passed as the default value for the parse.
        final boolean show = StringUtils.toBoolean(args[0], false);

        XoneMapsViewEmbed.runOnMapThread(() -> circle.setVisible(show));
    }
}
