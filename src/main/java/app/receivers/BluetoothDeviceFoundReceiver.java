/*
 * Turns each Bluetooth device-found broadcast into a script-side device record and hands it to the
 * serial port object given at construction. A null intent, any other action or a missing device
 * extra is dropped without touching the port. The RSSI extra, read through IntentUtils, travels
 * with the device into the record.
 */
package app.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.script.runtimeobjects.BluetoothDeviceScript;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;

import app.util.IntentUtils;

public final class BluetoothDeviceFoundReceiver extends BroadcastReceiver {

	public final BluetoothSerialPort serialPort;

	public BluetoothDeviceFoundReceiver(BluetoothSerialPort serialPort) {
		super();

		this.serialPort = serialPort;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		String intentAction = IntentUtils.getAction(intent);
		if (TextUtils.isEmpty(intentAction)
				|| !BluetoothDevice.ACTION_FOUND.equals(intentAction)) {

			return;
		}

		BluetoothDevice device = (BluetoothDevice) IntentUtils.getParcelableExtra(intent,
				BluetoothDevice.EXTRA_DEVICE);

		short rssi = IntentUtils.getShortExtra(intent,
				BluetoothDevice.EXTRA_RSSI);

		if (device == null)
			return;

		// Each broadcast builds a fresh record from the port's app data, the platform device and
		// its RSSI.
		BluetoothDeviceScript btDevice = new BluetoothDeviceScript(
				serialPort.getAppData(), device, rssi);

		serialPort.addBluetoothDevice(btDevice);
	}
}
