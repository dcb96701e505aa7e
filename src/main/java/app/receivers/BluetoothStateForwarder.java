/*
 * Passes Bluetooth adapter state changes to the serial port object given at construction. An
 * ACTION_STATE_CHANGED broadcast forwards its EXTRA_STATE value, or BluetoothAdapter.ERROR when
 * that extra is absent. Any other non-null broadcast sets the state to 0, and a null intent
 * changes nothing.
 */
package app.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;

import app.util.IntentUtils;

public final class BluetoothStateForwarder extends BroadcastReceiver {

	public final BluetoothSerialPort serialPort;

	public BluetoothStateForwarder(BluetoothSerialPort serialPort) {
		super();

		this.serialPort = serialPort;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;

		String intentAction = IntentUtils.getAction(intent);
		if (TextUtils.isEmpty(intentAction)
				|| !intentAction
						.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			serialPort.setBluetoothState(0);
			return;
		}

		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.ERROR);
		serialPort.setBluetoothState(state);
	}
}
