/*
 * Routes Wi-Fi P2P system broadcasts to the owning WifiP2pModule. State changes become an enabled
 * flag, peer changes trigger an asynchronous peer query whose result goes to handlePeerList, and
 * connection changes are dispatched by network state. The module registers this receiver in
 * create() and unregisters it in close(). An exception thrown while handling an intent goes to the
 * module's handleError instead of leaving onReceive.
 */
package app.wifip2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;

import app.util.IntentUtils;

import java.util.Collection;

public final class WifiP2pBroadcastReceiver extends BroadcastReceiver {

	public final WifiP2pModule module;

	public WifiP2pBroadcastReceiver(WifiP2pModule module) {
		this.module = module;
	}

	@Override public void onReceive(Context context, Intent intent) {
		String action = IntentUtils.getAction(intent);
		if (TextUtils.isEmpty(action)) {
			WifiP2pModule.logMessage("WifiP2pBroadcastReceiver.onReceive(): Empty action");
			return;
		}

		try {
			switch (action) {
				case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION: {
					int state = IntentUtils.getIntExtra(intent, WifiP2pManager.EXTRA_WIFI_STATE);
					// Any state value other than WIFI_P2P_STATE_ENABLED is reported to the module
					// as disabled.
					boolean enabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
					module.onStateChanged(enabled);
					break;
				}
				case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION: {
					WifiP2pModule.logMessage("WifiP2p.onPeersChanged()");
					WifiP2pManager manager = module.getWifiP2pManager();
					WifiP2pManager.Channel channel = module.getChannel();
					// The channel exists only between the module's create() and close(); a
					// broadcast arriving while it is null is logged, but no peer query is sent.
					if (channel != null) {
						manager.requestPeers(channel, list -> handlePeerList(list));
					}
					break;
				}
				case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION: {
					WifiP2pInfo wifiP2pInfo = (WifiP2pInfo) IntentUtils.getParcelableExtra(intent, WifiP2pManager.EXTRA_WIFI_P2P_INFO);
					NetworkInfo networkInfo = (NetworkInfo) IntentUtils.getParcelableExtra(intent, WifiP2pManager.EXTRA_NETWORK_INFO);
					NetworkInfo.State state = networkInfo.getState();
					// Only CONNECTED and DISCONNECTED reach the module's callbacks; every other
					// state is just logged.
					switch (state) {
						case CONNECTED: {
							module.onConnectionEstablished(wifiP2pInfo);
							break;
						}
						case DISCONNECTED: {
							module.onConnectionClosed();
							break;
						}
						case CONNECTING: {
							WifiP2pModule.logMessage("WifiP2pBroadcastReceiver.onReceive(): CONNECTING");
							break;
						}
						case DISCONNECTING: {
							WifiP2pModule.logMessage("WifiP2pBroadcastReceiver.onReceive(): DISCONNECTING");
							break;
						}
						case SUSPENDED: {
							WifiP2pModule.logMessage("WifiP2pBroadcastReceiver.onReceive(): SUSPENDED");
							break;
						}
						case UNKNOWN: {
							WifiP2pModule.logMessage("WifiP2pBroadcastReceiver.onReceive(): UNKNOWN");
							break;
						}
					}
				}
				// A connection change also reports a device change
				case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION: {
					module.onThisDeviceChanged();
					break;
				}
				default: {
					WifiP2pModule.logMessage("WifiP2pBroadcastReceiver.onReceive(): Unknown action " + action);
				}
			}
		}
		catch (Exception e) {
			// Errors are reported through the module rather than thrown back into the system's
			// broadcast dispatch.
			module.handleError(e);
		}
	}

	/**
	 * Runs as the requestPeers callback; the device collection is passed to the module unchanged,
	 * and an empty list still reaches it.
	 */
	public final void handlePeerList(WifiP2pDeviceList list) {
		Collection<WifiP2pDevice> devices = list.getDeviceList();
		module.onPeersFound(devices);
	}
}
