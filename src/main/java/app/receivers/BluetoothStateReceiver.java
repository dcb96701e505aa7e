/*
 * Reports Bluetooth adapter state changes to a BeaconyManager as text labels. Each
 * ACTION_STATE_CHANGED broadcast maps its EXTRA_STATE integer to "on", "off", "turning_on",
 * "turning_off" or "unknown" and passes that label to invokeOnBluetoothStateChange. Any exception
 * thrown while doing so is caught and sent to an ErrorReporter found through the application
 * context, or printed as a stack trace when none is found.
 */
package app.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.core.AppContext;
import app.core.ErrorReporter;

import com.pelvera.android.script.runtimeobjects.BeaconyManager;

public final class BluetoothStateReceiver extends BroadcastReceiver {

	public final BeaconyManager beaconyManager;

	public BluetoothStateReceiver(BeaconyManager beaconyManager) {

		this.beaconyManager = beaconyManager;
	}

	public final AppContext getAppContext(Context context) {
		if (context == null)
			return null;

		Context appContext = context.getApplicationContext();
		if (!(appContext instanceof AppContext))
			return null;

		return (AppContext) appContext;
	}

	/**
	 * Finds a reporter only when the application object is an AppContext and the result of its
	 * getFragmentManager also implements ErrorReporter; otherwise it returns null.
	 */
	public final ErrorReporter getAppLogger(Context context) {
		AppContext appCtx = getAppContext(context);
		if (appCtx == null)
			return null;

		FragmentActivity fm = appCtx.getFragmentManager();

		if (fm instanceof ErrorReporter) {
			return (ErrorReporter) fm;
		}

		return null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent == null)
				return;

			String intentAction = intent.getAction();

			if (!TextUtils
					.equals(intentAction, BluetoothAdapter.ACTION_STATE_CHANGED)) {
				return;
			}

			int intVal = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.ERROR);

			// The "unknown" default means that ERROR (a missing extra) or any unlisted state still
			// reaches the manager.
			String strVal = "unknown";

			switch (intVal) {
			case BluetoothAdapter.STATE_ON:
				strVal = "on";
				break;

			case BluetoothAdapter.STATE_OFF:
				strVal = "off";
				break;

			case BluetoothAdapter.STATE_TURNING_OFF:
				strVal = "turning_off";
				break;

			case BluetoothAdapter.STATE_TURNING_ON:
				strVal = "turning_on";
				break;
			}

			beaconyManager.invokeOnBluetoothStateChange(strVal);
		} catch (Exception ex) {
			ErrorReporter reporter = getAppLogger(context);
			if (reporter != null) {
				reporter.logError(ex);
			} else {
				ex.printStackTrace();
			}
		}
	}
}
