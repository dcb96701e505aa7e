/*
 * Receives Bluetooth profile proxy connect and disconnect callbacks and passes the headset or A2DP
 * proxy to a SoundManager. On disconnect it passes null instead. The manager is held weakly, so a
 * callback that arrives after the manager has been collected does nothing. Other profiles are
 * ignored.
 */
package app.sound;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.lang.ref.WeakReference;

public final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
    public final WeakReference<SoundManager> profileRef;

    public BluetoothProfileListener(final SoundManager soundManager) {
        this.profileRef = new WeakReference<>(soundManager);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // A null here means the manager has been garbage-collected, and the proxy is then dropped
        // without being stored.
        final SoundManager manager = profileRef.get();
        if (manager == null) {
            return;
        }

        if (profile == BluetoothProfile.HEADSET) {
            // SoundManager.applySmartAttributes waits for this call to fill its headset field.
            manager.setHeadset((BluetoothHeadset) proxy);
        } else if (profile == BluetoothProfile.A2DP) {
            manager.setA2dp((BluetoothA2dp) proxy);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        final SoundManager manager = profileRef.get();
        if (manager == null) {
            return;
        }

        if (profile == BluetoothProfile.HEADSET) {
            manager.setHeadset(null);
        } else if (profile == BluetoothProfile.A2DP) {
            manager.setA2dp(null);
        }
    }
}
