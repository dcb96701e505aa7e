/*
 * Tells the wrapped Wi-Fi manager object when a scan-results-available broadcast arrives, passing
 * the script "self" object captured earlier. captureSelf has to run before the broadcast for
 * scriptSelf to be set; otherwise onWifiScanFinished receives null.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.XOneWifiManager;
import com.pelvera.interfaces.IXoneObject;

public final class WifiScanResultReceiver extends BroadcastReceiver {

	public final XOneWifiManager wifiManager;
	public IXoneObject scriptSelf;

	public WifiScanResultReceiver(XOneWifiManager wifiManager) {
		super();
		this.wifiManager = wifiManager;
	}

	/**
	 * Reads the global "self" from the script scope at call time; if that value is not an
	 * IXoneObject, the previous scriptSelf stays in place.
	 */
	public void captureSelf() {
		Object selfVal = XOneJavascript.getGlobalScope().get("self");
		if (selfVal instanceof IXoneObject) {
			scriptSelf = (IXoneObject) selfVal;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null)
			return;

		String intentAction = intent.getAction();
		if (TextUtils.isEmpty(intentAction))
			return;

		if (intentAction.compareTo(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) == 0) {
			wifiManager.onWifiScanFinished(scriptSelf);
		}
	}
}
