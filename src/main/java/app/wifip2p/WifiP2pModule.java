/*
 * Exposes Wi-Fi P2P to scripts. Invoke, or a direct script call, reaches create, connect,
 * addService, requestService, startDiscovery, stopDiscovery and close, which forward requests to
 * the system WifiP2pManager over one shared channel. create() must run first, because it stores
 * the three script callbacks, opens the channel and registers the broadcast receiver. Broadcasts
 * come back through WifiP2pBroadcastReceiver into the on* methods, which turn device and
 * connection data into JavaScript objects and run the stored callbacks on a single-thread
 * executor. close() stops discovery, removes the group, releases the channel, unregisters the
 * receiver and clears the callbacks.
 */
package app.wifip2p;

import app.callbacks2.JavascriptTask;

import app.javascript.ScriptUtils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import app.core.ErrorReporter;
import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ActivityHost2;
import app.core.AppContext;

import app.script.ScriptDescriptor;
import app.task3.NamedThreadFactory;
import invocation.CallContext;

public final class WifiP2pModule extends BaseFunction implements IRuntimeObject {

	/**
	 * Method signatures keyed by lower-cased name, filled once by createTypeInfoData and read by
	 * GetTypeInfo.
	 */
	public static final Map typeInfoData = createTypeInfoData();

	public final Context context;
	public final IXoneApp xoneApp;
	public final WifiP2pBroadcastReceiver receiver;

	/**
	 * Set by create() and nulled by close(); startDiscovery, stopDiscovery and close skip their
	 * manager calls while it is null.
	 */
	public WifiP2pManager.Channel channel;
	public ExecutorService executor;
	/**
	 * Script "self" object captured when create() runs and handed to every callback task.
	 */
	public IXoneObject selfObject;
	/**
	 * The three callbacks are script functions read from create()'s config object; once close()
	 * clears them, the on* methods only log.
	 */
	public Object devicesFoundCallback;
	public Object connectionEstablishedCallback;
	public Object connectionClosedCallback;

	public WifiP2pModule(Context ctx, IXoneApp xoneApp) {
		// The application context is kept so the receiver registered in create() is unregistered
		// from the same context later.
		this.context = ctx.getApplicationContext();
		this.xoneApp = xoneApp;
		this.receiver = new WifiP2pBroadcastReceiver(this);
		XOneJavascript.addFunctions(this);
	}

	@Override public String getName() {
		return "WifiP2p";
	}

	@Override public String getDefaultMethod() {
		return null;
	}

	@Override public ScriptStack getScope() {
		return null;
	}

	/**
	 * Lower-casing with a fixed locale matches the keys written by createTypeInfoData, e.g.
	 * "StartDiscovery" and "STARTDISCOVERY" both find the "startdiscovery" entry; unknown names
	 * give null.
	 */
	@Override public MethodSignature GetTypeInfo(String functionName) {
		functionName = functionName.toLowerCase(Locale.US);
		if (typeInfoData.containsKey(functionName)) {
			return (MethodSignature) typeInfoData.get(functionName);
		}
		return null;
	}

	@Override public Object GetPropertyManager(String name, Object[] args) {
		return null;
	}

	/**
	 * Dispatch is case-insensitive, e.g. "Connect" and "CONNECT" both reach connect(); an unknown
	 * name throws instead of returning null.
	 */
	@Override public Object Invoke(String functionName, CallContext context, Object[] arguments) {
		switch (functionName.toLowerCase(Locale.US)) {
			case "create": {
				return create(arguments);
			}
			case "connect": {
				return connect(arguments);
			}
			case "addservice": {
				return addService(arguments);
			}
			case "requestservice": {
				return requestService(arguments);
			}
			case "startdiscovery": {
				return startDiscovery(arguments);
			}
			case "stopdiscovery": {
				return stopDiscovery(arguments);
			}
			case "close": {
				return close(arguments);
			}
			default: {
				throw new IllegalArgumentException(getName() + ": Function/method/property " + functionName + " not implemented.");
			}
		}
	}

	/**
	 * Calling the module as a script function yields a fresh instance sharing the context and app,
	 * with no channel, receiver registration or callbacks until its own create() runs.
	 */
	@Override public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new WifiP2pModule(context, xoneApp);
	}

	@ScriptAllowed
	public WifiP2pModule create(Object... arguments) {
		Utils.checkArgsPresent("Create", arguments);
		Utils.checkArgCount("Create", arguments, 1);
		// The single argument must be a script object; anything else fails this cast with a
		// ClassCastException.
		NativeObject config = (NativeObject) arguments[0];
		this.devicesFoundCallback = ScriptUtils.getRawOr(config, "onDevicesFound", null);
		this.connectionEstablishedCallback = ScriptUtils.getRawOr(config, "onConnectionEstablished", null);
		this.connectionClosedCallback = ScriptUtils.getRawOr(config, "onConnectionClosed", null);

		if (devicesFoundCallback == null) {
			throw new IllegalArgumentException("Create" + "(): Empty onDevicesFound callback argument");
		}
		if (connectionEstablishedCallback == null) {
			throw new IllegalArgumentException("Create" + "(): Empty onConnectionEstablished callback argument");
		}
		if (connectionClosedCallback == null) {
			throw new IllegalArgumentException("Create" + "(): Empty onConnectionClosed callback argument");
		}
		selfObject = getSelfObject();
		// Unregistering first keeps a repeated create() from leaving a second registration of the
		// same receiver; the error from a receiver that was never registered is swallowed.
		unregisterStateReceiver();
		WifiP2pManager manager = getWifiP2pManager();
		// A channel left from an earlier create() is closed before a new one is set up.
		if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			channel.close();
		}
		// With the main looper, manager callbacks such as the requestPeers and requestGroupInfo
		// results run on the main thread; no ChannelListener is given, so channel loss is not
		// reported here.
		Looper looper = Looper.getMainLooper();
		WifiP2pManager.ChannelListener listener = null;
		this.channel = manager.initialize(context, looper, listener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		// Registering after initialize means broadcasts handled from here on find a channel for
		// requestPeers.
		context.registerReceiver(receiver, filter);
		return this;
	}

	@ScriptAllowed
	public WifiP2pModule connect(Object... arguments) {
		Utils.checkArgsPresent("Connect", arguments);
		Utils.checkArgCount("Connect", arguments, 1);
		NativeObject config = (NativeObject) arguments[0];
		// The macAddress key matches the field onPeersFound writes for each device, so a script
		// can pass a reported device's value straight back.
		String macAddress = ScriptUtils.getStringOrEmpty(config, "macAddress");
		boolean isServer = ScriptUtils.getBoolean(config, "isServer", false);

		if (TextUtils.isEmpty(macAddress)) {
			throw new IllegalArgumentException("Connect" + "(): Empty MAC address");
		}
		WifiP2pManager manager = getWifiP2pManager();
		WifiP2pConfig wifiP2pConfig = new WifiP2pConfig();
		wifiP2pConfig.deviceAddress = macAddress;
		// Push-button setup is used. groupOwnerIntent ranges from 0 to 15, so isServer true asks
		// the framework as strongly as possible to make this device group owner, and false asks it
		// to avoid ownership.
		wifiP2pConfig.wps.setup = WpsInfo.PBC;
		wifiP2pConfig.groupOwnerIntent = isServer ? 15 : 0;
		// The request's outcome only becomes a log line through ActionStatusLogger; an established
		// link reaches the script later through the connection-changed broadcast and
		// onConnectionEstablished.
		manager.connect(channel, wifiP2pConfig, new ActionStatusLogger("Connect"));
		return this;
	}

	@ScriptAllowed
	public WifiP2pModule addService(Object... arguments) {
		Utils.checkArgsPresent("AddService", arguments);
		Utils.checkArgCount("AddService", arguments, 1);
		NativeObject config = (NativeObject) arguments[0];
		String type = ScriptUtils.getStringOrEmpty(config, "type");
		String name = ScriptUtils.getStringOrEmpty(config, "name");

		if (TextUtils.isEmpty(type)) {
			throw new IllegalArgumentException("AddService" + "(): Empty type argument");
		}
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("AddService" + "(): Empty name argument");
		}
		WifiP2pManager manager = getWifiP2pManager();
		// The service is advertised with an empty TXT record map.
		Map<String, String> txtRecords = new HashMap<>();
		WifiP2pDnsSdServiceInfo service = WifiP2pDnsSdServiceInfo.newInstance(name, type, txtRecords);
		manager.addLocalService(channel, service, new ActionStatusLogger("AddService"));
		return this;
	}

	@ScriptAllowed
	public WifiP2pModule requestService(Object... arguments) {
		Utils.checkArgsPresent("RequestService", arguments);
		Utils.checkArgCount("RequestService", arguments, 1);
		NativeObject config = (NativeObject) arguments[0];
		String type = ScriptUtils.getStringOrEmpty(config, "type");
		String name = ScriptUtils.getStringOrEmpty(config, "name");

		if (TextUtils.isEmpty(type)) {
			throw new IllegalArgumentException("RequestService" + "(): Empty type argument");
		}
		WifiP2pManager manager = getWifiP2pManager();
		WifiP2pDnsSdServiceRequest request;
		// Without a name the request covers every service of the given type; with one it narrows
		// to that instance name.
		if (TextUtils.isEmpty(name)) {
			request = WifiP2pDnsSdServiceRequest.newInstance(type);
		}
		else {
			request = WifiP2pDnsSdServiceRequest.newInstance(name, type);
		}
		// Success or failure of registering the request is only logged; nothing is returned to the
		// script.
		manager.addServiceRequest(channel, request, new ActionStatusLogger("RequestService"));
		return this;
	}

	@ScriptAllowed
	public WifiP2pModule startDiscovery(Object... arguments) {
		if (channel == null) {
			return this;
		}
		WifiP2pManager manager = getWifiP2pManager();
		// Found peers are not returned here: the framework later sends a peers-changed broadcast,
		// and the receiver's requestPeers result reaches onPeersFound.
		manager.discoverPeers(channel, new ActionStatusLogger("StartDiscovery"));
		return this;
	}

	@ScriptAllowed
	public WifiP2pModule stopDiscovery(Object... arguments) {
		if (channel == null) {
			return this;
		}
		WifiP2pManager manager = getWifiP2pManager();
		manager.stopPeerDiscovery(channel, new ActionStatusLogger("StopDiscovery"));
		return this;
	}

	@ScriptAllowed
	public WifiP2pModule close(Object... arguments) {
		// Each step has its own try block so a failure in one still lets the remaining cleanup
		// run.
		if (channel != null) {
			WifiP2pManager manager = getWifiP2pManager();

			try {
				manager.stopPeerDiscovery(channel, new ActionStatusLogger("stopPeerDiscovery"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// The channel is copied because the field is nulled below, while the group-info
			// callback may run later and still needs it.
			WifiP2pManager.Channel closingChannel = channel;
			boolean groupRequested = false;
			try {
				// When the request is sent, the channel is closed after the group is removed.
				manager.requestGroupInfo(closingChannel, group -> removeGroupAndClose(manager, closingChannel));
				groupRequested = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The channel is closed here only if the group request never went out; otherwise
				// removeGroupAndClose closes it. Channel.close exists from API 27 (O_MR1), so
				// older versions skip it.
				if (!groupRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
					channel.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				channel = null;
			}
		}
		unregisterStateReceiver();
		// The close callback is read and queued before the fields are cleared below, so scripts
		// get the notification on every close() that follows a create().
		onConnectionClosed();
		this.devicesFoundCallback = null;
		this.connectionEstablishedCallback = null;
		this.connectionClosedCallback = null;
		if (executor != null) {
			// shutdown still lets tasks already queued, such as the close notification above,
			// finish before the thread ends; the next callback creates a new executor.
			executor.shutdown();
			executor = null;
		}
		return this;
	}

	/**
	 * Looked up on every call instead of cached; a device without the P2P service makes this throw
	 * instead of returning null.
	 */
	public WifiP2pManager getWifiP2pManager() {
		Object service = context.getSystemService(Context.WIFI_P2P_SERVICE);

		if (service == null) {
			throw new UnsupportedOperationException("Wifi P2P service is null");
		}
		if (service instanceof WifiP2pManager) {
			return (WifiP2pManager) service;
		}
		throw new ClassCastException("Returned service is not an instance of WifiP2pManager");
	}

	/**
	 * Runs as the requestGroupInfo callback on the main looper; removal is requested without
	 * looking at the group argument, then the channel is closed on API 27 and later.
	 */
	private void removeGroupAndClose(WifiP2pManager manager, WifiP2pManager.Channel closingChannel) {
		try {
			manager.removeGroup(closingChannel, new ActionStatusLogger("removeGroup"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				closingChannel.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onThisDeviceChanged() {
		logMessage("WifiP2p.onThisDeviceChanged()");
	}

	public void onStateChanged(boolean enabled) {
		logMessage("WifiP2p.onStateChanged(). Enabled " + enabled);
	}

	/**
	 * Builds a JavaScript array with one object per device and passes it as the callback's only
	 * argument, e.g. two peers give [{name, macAddress, primaryDeviceType, secondaryDeviceType,
	 * groupOwner}, {...}], and no peers give an empty array.
	 */
	public void onPeersFound(Collection<WifiP2pDevice> devices) {
		logMessage("Devices found: " + devices.size());

		// Copied into a local so the null check and the invocation use the same reference.
		Object callback = devicesFoundCallback;
		if (callback == null) {
			return;
		}
		int idx = 0;
		long length = devices.size();
		NativeArray list = new NativeArray(length);
		for (WifiP2pDevice device : devices) {
			NativeObject deviceInfo = new NativeObject();
			ScriptableObject.putProperty(deviceInfo, "name", nonEmptyOrBlank(device.deviceName));
			ScriptableObject.putProperty(deviceInfo, "macAddress", nonEmptyOrBlank(device.deviceAddress));
			ScriptableObject.putProperty(deviceInfo, "primaryDeviceType", nonEmptyOrBlank(device.primaryDeviceType));
			ScriptableObject.putProperty(deviceInfo, "secondaryDeviceType", nonEmptyOrBlank(device.secondaryDeviceType));
			ScriptableObject.putProperty(deviceInfo, "groupOwner", device.isGroupOwner());
			ScriptableObject.putProperty(list, idx++, deviceInfo);
		}
		invokeCallback(callback, list);
	}

	public void onConnectionClosed() {
		logMessage("WifiP2p.onConnectionClosed()");
		Object callback = connectionClosedCallback;
		if (callback == null) {
			return;
		}
		invokeCallback(callback);
	}

	public void onConnectionEstablished(WifiP2pInfo info) {
		logMessage("WifiP2p.onConnectionEstablished()");

		Object callback = connectionEstablishedCallback;
		if (callback == null) {
			return;
		}
		// The group owner's address is reported as ownerIp; the owner also uses it as localIp,
		// while a client searches its network interfaces for its own address.
		InetAddress groupOwnerAddress = info.groupOwnerAddress;
		boolean isOwner = info.isGroupOwner;
		String groupOwnerIp = groupOwnerAddress.getHostAddress();
		NativeObject conInfo = new NativeObject();
		ScriptUtils.putBoolean(conInfo, "isOwner", isOwner);
		ScriptUtils.putString(conInfo, "ownerIp", groupOwnerIp);
		ScriptUtils.putString(conInfo, "localIp", isOwner ? groupOwnerIp : findP2pLocalAddress());
		invokeCallback(callback, conInfo);
	}

	/**
	 * Each call queues a task on the shared single-thread executor, so callbacks run one at a time
	 * in the order the events were handled.
	 */
	private void invokeCallback(Object callback, Object... args) {
		if (callback == null) {
			return;
		}
		AppContext app = getApp();
		ExecutorService executor = getExecutor();
		new JavascriptTask(app, selfObject, false, callback, args).runExecutor(executor);
	}

	private AppContext getApp() {
		Context appContext = context.getApplicationContext();
		return (AppContext) appContext;
	}

	private ExecutorService getExecutor() {
		// Created on first use and then reused. close() shuts it down; the next use creates a new one.
		if (executor == null) {
			ThreadFactory factory = new NamedThreadFactory("WifiP2pScriptThread");
			executor = Executors.newSingleThreadExecutor(factory);
		}
		return executor;
	}

	/**
	 * Returns null when there is no global scope or its "self" entry has another type; callback
	 * tasks then receive a null self object.
	 */
	private static IXoneObject getSelfObject() {
		ScriptableObject scope = XOneJavascript.getGlobalScope();
		if (scope == null) {
			return null;
		}
		String name = "self";
		Object obj = scope.get(name);
		if (obj instanceof IXoneObject) {
			return (IXoneObject) obj;
		}
		return null;
	}

	public WifiP2pManager.Channel getChannel() {
		return channel;
	}

	/**
	 * Exceptions are ignored because unregistering a receiver that is not registered throws; this
	 * lets create() and close() call it unconditionally.
	 */
	public final void unregisterStateReceiver() {
		try {
			context.unregisterReceiver(receiver);
		}
		catch (Exception e) {

		}
	}

	/**
	 * Falls back to printing the stack trace when the app gives no host to log the error to.
	 */
	public void handleError(Exception e) {
		ErrorReporter host = (ActivityHost2) getApp().getFragmentManager();
		if (host == null) {
			e.printStackTrace();
			return;
		}
		host.logError(e);
	}

	/**
	 * Keys are lower-cased names to match GetTypeInfo; StartDiscovery, StopDiscovery and Close
	 * declare no parameters.
	 */
	private static Map createTypeInfoData() {
		Map data = new Hashtable();
		ScriptDescriptor create = new ScriptDescriptor("Create", StateConstants.firstState);
		create.addParameter("Callback", 8, false);
		data.put(create.getName().toLowerCase(Locale.US), create);
		ScriptDescriptor connect = new ScriptDescriptor("Connect", StateConstants.firstState);
		connect.addParameter("MacAddress", 1, false);
		data.put(connect.getName().toLowerCase(Locale.US), connect);
		ScriptDescriptor startDiscovery = new ScriptDescriptor("StartDiscovery", StateConstants.firstState);
		data.put(startDiscovery.getName().toLowerCase(Locale.US), startDiscovery);
		ScriptDescriptor stopDiscovery = new ScriptDescriptor("StopDiscovery", StateConstants.firstState);
		data.put(stopDiscovery.getName().toLowerCase(Locale.US), stopDiscovery);
		ScriptDescriptor addService = new ScriptDescriptor("AddService", StateConstants.firstState);
		addService.addParameter("Type", 1, false);
		addService.addParameter("Name", 1, true);
		data.put(addService.getName().toLowerCase(Locale.US), addService);
		ScriptDescriptor requestService = new ScriptDescriptor("RequestService", StateConstants.firstState);
		requestService.addParameter("Type", 1, false);
		requestService.addParameter("Name", 1, true);
		data.put(requestService.getName().toLowerCase(Locale.US), requestService);
		ScriptDescriptor close = new ScriptDescriptor("Close", StateConstants.firstState);
		data.put(close.getName().toLowerCase(Locale.US), close);
		return data;
	}

	/**
	 * Maps null as well as empty text to "", so device fields handed to scripts are never null.
	 */
	public static String nonEmptyOrBlank(String text) {
		if (!TextUtils.isEmpty(text)) {
			return text;
		}
		return "";
	}

	/**
	 * Null or empty messages are dropped instead of logged.
	 */
	public static void logMessage(String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}
		Utils.logLine("WifiP2P", message);
	}

	public static String findP2pLocalAddress() {
		try {
			for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				final String interfaceName = networkInterface.getName();
				if (TextUtils.isEmpty(interfaceName)) {
					continue;
				}
				if (!interfaceName.contains("p2p")) {
					continue;
				}
				for (final InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
					if (inetAddress.isLoopbackAddress()) {
						continue;
					}
					if (!(inetAddress instanceof Inet4Address)) {
						continue;
					}
					String ip = inetAddress.getHostAddress();
					if (TextUtils.isEmpty(ip)) {
						continue;
					}
					String ipPrefix = "192.168.49.";
					ip = ip.toUpperCase(Locale.US);
					if (ip.contains(ipPrefix)) {
						return ip;
					}
				}
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		return "";
	}
}
