/*
 * Bridges the platform's local-only hotspot callbacks to three script callbacks. A started hotspot
 * is wrapped with its configuration into a LocalNetwork for the started callback, and a stop calls
 * the stopped callback with no arguments. A failure passes a reason name, or the exception text if
 * building the network failed. Each script call runs with the function scope's "self" set to the
 * owner object and restored afterwards, and script exceptions are only printed.
 */
package app.callbacks2;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.data.LocalNetwork;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public final class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {
    public final Object onStartedCallback;
    public final Object onStoppedCallback;
    public final Object onFailedCallback;
    public final IXoneObject owner;

    public HotspotCallback(
            final Object onStartedCallback,
            final Object onStoppedCallback,
            final Object onFailedCallback,
            final IXoneObject owner) {
        this.onStartedCallback = onStartedCallback;
        this.onStoppedCallback = onStoppedCallback;
        this.onFailedCallback = onFailedCallback;
        this.owner = owner;
    }

    /**
     * Null callbacks are skipped. Any exception, including one from the "self" swap, is printed
     * and never propagates to the platform caller.
     */
    public final void invokeCallback(final Object callback, final Object... args) {
        if (callback == null) {
            return;
        }
        try {
            Scriptable parentScope = null;

            if (callback instanceof Function) {
                parentScope = ((Function) callback).getParentScope();
            }

            if (parentScope == null) {
                XOneJavascript.invokeOnObject(callback, args);
            } else {
                final Object objBackup = ScriptableObject.getProperty(parentScope, "self");
                ScriptableObject.putProperty(parentScope, "self", owner);

                try {
                    XOneJavascript.invokeOnObject(callback, args);
                } finally {
                    ScriptableObject.putProperty(parentScope, "self", objBackup);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailed(int reason) {
        // Codes not listed, and ERROR_GENERIC through its empty case, keep the name "unknown".
        String reasonName = "unknown";

        switch (reason) {
            case WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC:
                break;
            case WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL:
                reasonName = "no_channel";
                break;
            case WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE:
                reasonName = "incompatible_mode";
                break;
            case WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED:
                reasonName = "tethering_disallowed";
                break;
        }

        invokeCallback(this.onFailedCallback, reasonName);
    }

    @Override
    public void onStarted(final WifiManager.LocalOnlyHotspotReservation reservation) {
        try {
            final LocalNetwork network;
            // From API 30 the configuration comes from getSoftApConfiguration. Older versions use
            // the deprecated WifiConfiguration, where null is turned into an exception so the
            // catch below handles it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                network = new LocalNetwork(reservation, reservation.getSoftApConfiguration());
            } else {
                //noinspection deprecation
                WifiConfiguration config = reservation.getWifiConfiguration();
                if (config == null) {
                    throw new NullPointerException("configuration == null");
                }
                network = new LocalNetwork(reservation, config);
            }

            // Exceptions from the started script are caught inside invokeCallback, so the catch
            // below sees only failures while building the LocalNetwork.
            invokeCallback(this.onStartedCallback, network);
        } catch (Exception e) {
            e.printStackTrace();
            // The reservation is closed because the script never receives it, and the failure
            // callback gets the exception text instead of a reason name.
            reservation.close();
            invokeCallback(this.onFailedCallback, Utils.describeException(e));
        }
    }

    @Override
    public void onStopped() {
        invokeCallback(this.onStoppedCallback);
    }
}
