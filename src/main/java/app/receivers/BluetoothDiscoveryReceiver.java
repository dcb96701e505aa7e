/*
 * Feeds discovery broadcasts into the device list of a device-selector screen, which is held only
 * weakly. Found, name-changed and class-changed broadcasts add or refresh the device in the
 * selector's adapter. A discovery-finished broadcast instead restarts discovery on the default
 * adapter, so scanning continues for as long as the selector is alive and has an adapter.
 */
package app.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.bluetooth.BluetoothDeviceAdapter;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;

import java.lang.ref.WeakReference;

public final class BluetoothDiscoveryReceiver extends BroadcastReceiver {

	/**
	 * Weak so that a registered receiver does not keep the selector in memory; once it is cleared
	 * or destroyed, onReceive does nothing.
	 */
	public final WeakReference selectorRef;

	public BluetoothDiscoveryReceiver(BluetoothDeviceSelector selector) {
		super();

		selectorRef = new WeakReference(selector);
	}

	/**
	 * Returns null both when the reference was cleared and when the screen is destroyed, so
	 * callers need only one null check.
	 */
	public final BluetoothDeviceSelector getSelector() {

		BluetoothDeviceSelector selector = (BluetoothDeviceSelector) selectorRef
				.get();
		if (selector == null)
			return null;

		if (selector.isDestroyed())
			return null;

		return selector;
	}

	public final boolean isDiscoveryAction(String action) {
		if (TextUtils.isEmpty(action))
			return false;

		switch (action) {
		case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
		case BluetoothDevice.ACTION_CLASS_CHANGED:
		case BluetoothDevice.ACTION_FOUND:
		case BluetoothDevice.ACTION_NAME_CHANGED:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if (!isDiscoveryAction(action))
			return;

		BluetoothDeviceSelector selector = getSelector();
		if (selector == null)
			return;

		BluetoothDeviceAdapter adapter = selector.getAdapter();
		if (adapter == null)
			return;

		// Discovery stops on its own, so restarting it here keeps the scan going; no device extra
		// is read for this action.
		if (!TextUtils.isEmpty(action)
				&& action
						.compareTo(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) == 0) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				btAdapter.startDiscovery();
			}
			return;
		}

		BluetoothDevice device = intent
				.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		if (device == null)
			return;

		adapter.addOrUpdateDevice(device);
	}
}
