/*
 * Receives one result broadcast for a SystemSettings request and then unregisters itself. A
 * "result" boolean in the extras is stored through setResult, while a missing intent or missing
 * extras leaves the result unset. The finally block unregisters the receiver and calls
 * setFinished(true) on every path, including when an exception is thrown.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.script.runtimeobjects.SystemSettings;

public final class SettingsResultReceiver extends BroadcastReceiver {

	public final SystemSettings settings;

	public SettingsResultReceiver(SystemSettings settings) {
		super();

		this.settings = settings;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			if (intent == null)
				return;

			Bundle bundle = intent.getExtras();
			if (bundle == null)
				return;

			boolean result = bundle.getBoolean("result");
			settings.setResult(result);
		} finally {
			context.unregisterReceiver(this);
			settings.setFinished(true);
		}
	}
}
