/*
 * Turns the outcome of an asynchronous Wi-Fi P2P manager request into a log line tagged with the
 * action name given at construction, so each call site passes a new instance instead of handling
 * results itself.
 */
package app.wifip2p;

import android.net.wifi.p2p.WifiP2pManager;

public final class ActionStatusLogger implements WifiP2pManager.ActionListener {

	public final String actionName;

	public ActionStatusLogger(String actionName) {
		this.actionName = actionName;
	}

	@Override public void onSuccess() {
		WifiP2pModule.logMessage("WifiP2p.onSuccess(). Action name: " + actionName);
	}

	/**
	 * Failure codes matching one of the three named manager constants are logged by name; any
	 * other code is logged as its number.
	 */
	@Override public void onFailure(int reason) {
		String message;
		switch (reason) {
			case WifiP2pManager.BUSY: {
				message = "ActionStatusLogger.onFailure(). BUSY. Action name: " + actionName;
				break;
			}
			case WifiP2pManager.ERROR: {
				message = "ActionStatusLogger.onFailure(). ERROR. Action name: " + actionName;
				break;
			}
			case WifiP2pManager.P2P_UNSUPPORTED: {
				message = "ActionStatusLogger.onFailure(). P2P_UNSUPPORTED. Action name: " + actionName;
				break;
			}
			default: {
				message = "ActionStatusLogger.onFailure(). Reason code: " + reason + ". Action name: " + actionName;
			}
		}
		WifiP2pModule.logMessage(message);
	}
}
