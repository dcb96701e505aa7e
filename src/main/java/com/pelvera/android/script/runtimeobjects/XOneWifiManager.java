/*
 * Exposes Wi-Fi and connectivity operations to scripts as an object named "WifiManager". Scripts
 * reach the public methods either directly or through Invoke, which matches the method name
 * case-insensitively; GetTypeInfo answers from a static table that is built once. Adding or
 * connecting to a network takes one of two routes, chosen by both the device SDK and the app's
 * target SDK. At Q and above it makes WifiNetworkSpecifier requests through ConnectivityManager;
 * below Q it uses saved WifiConfiguration entries found by SSID. Scanning is asynchronous:
 * scanAvailableNetworks stores a script callback and registers a receiver, and onWifiScanFinished
 * unregisters it and runs the callback on a new thread.
 */
package com.pelvera.android.script.runtimeobjects;

import app.callbacks2.HotspotCallback;

import app.callbacks2.NetworkAvailabilityCallback;

import app.javascript.JsConversions;

import app.receivers.WifiScanResultReceiver;


import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;

import app.script.ScriptDescriptor;

import invocation.CallContext;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;

import app.core.ErrorReporter;
import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ActivityHost2;
import app.core.AppContext;

import app.error.Throwables;

/**
 * Extends BaseFunction so that calling the object as a script function builds a new instance. That
 * instance has its own receiver and callback fields and shares only the static type table and
 * hotspot thread.
 */
@SuppressLint("MissingPermission")
@ScriptAllowed
@Keep
public final class XOneWifiManager extends BaseFunction implements IRuntimeObject {

    /**
     * getAdapterMacAddress reports an address equal to this value as an empty string, the same as
     * a missing address.
     */
    private static final String DUMMY_MAC_ADDRESS = "02:00:00:00:00:00";
    /**
     * Keys are lower-cased with Locale.US, so GetTypeInfo matches any casing of a script name. The
     * table is static, so it is built once for all instances.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    /**
     * The application context, not the caller's context, is used for system services, receiver
     * registration and the wrapper objects built from results.
     */
    private final Context context;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    /**
     * Registered by scanAvailableNetworks and unregistered either when startScan fails or in
     * onWifiScanFinished; it is built with this instance so it can call back into it.
     */
    private final WifiScanResultReceiver wifiScanResultsReceiver;
    /**
     * Overwritten by every scanAvailableNetworks call, so only the latest callback receives
     * results; while it is null, onWifiScanFinished stops after unregistering.
     */
    private Object jsOnWifiNetworksScanned;
    /**
     * connect unregisters the previous request before storing a new one, so each instance holds at
     * most one outstanding connect request.
     */
    private ConnectivityManager.NetworkCallback connectNetworkCallback;
    /**
     * Shared by every instance; it is created and started lazily by getLocalNetworkThread.
     */
    private static HandlerThread localNetworkThread;

    /**
     * Synchronized on the class, so two first calls at once cannot create two threads. The thread
     * is started before it is returned, so the caller can take its looper.
     */
    private static synchronized HandlerThread getLocalNetworkThread() {
        if (localNetworkThread == null) {
            localNetworkThread = new HandlerThread("LocalNetwork");
            localNetworkThread.start();
        }
        return localNetworkThread;
    }

    @SuppressLint("WifiManagerPotentialLeak")
    public XOneWifiManager(Context context) {
        // The application context is taken here so that the other fields and later calls all use
        // the same long-lived context.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiScanResultsReceiver = new WifiScanResultReceiver(this);
        XOneJavascript.addFunctions(this);
    }

    /**
     * Builds a specifier from the BSSID, SSID and passphrase when each is non-empty, and always
     * sets the hidden flag. It then requests the network with a 10000 ms timeout and blocks until
     * the callback reports the result. It throws IllegalStateException when the network is not
     * available, and returns without doing anything when connectivityManager is null.
     */
    private void addNetworkPostAndroidQ(@NonNull String methodName, @NonNull XOneWifiConfiguration network) {
        final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();

        final String BSSID = network.getBssid();
        if (!TextUtils.isEmpty(BSSID)) {
            // MacAddress.fromString throws IllegalArgumentException for a malformed BSSID, so a
            // bad value fails before any request is made.
            builder.setBssid(MacAddress.fromString(BSSID));
        }

        final String SSID = network.getSsid();
        if (!TextUtils.isEmpty(SSID)) {
            builder.setSsid(SSID);
        }

        builder.setIsHiddenSsid(network.getHiddenSsid());

        final String password = network.getPassword();
        if (!TextUtils.isEmpty(password)) {
            // An empty password leaves no passphrase on the specifier, so the request describes an
            // open network; only the WPA2 form is set.
            builder.setWpa2Passphrase(password);
        }

        final WifiNetworkSpecifier specifier = builder.build();

        final NetworkRequest.Builder reqBuilder = new NetworkRequest.Builder();
        reqBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Together with the transport type and specifier, these capabilities narrow the request to
        // unrestricted, trusted Wi-Fi networks that match.
        reqBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        reqBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        reqBuilder.setNetworkSpecifier(specifier);

        final NetworkRequest request = reqBuilder.build();

        if (connectivityManager != null) {
            NetworkAvailabilityCallback callback = new NetworkAvailabilityCallback();
            // The timeout is in milliseconds, and the framework reports unavailability when it
            // expires. A false result from awaitAvailable turns into the exception below.
            connectivityManager.requestNetwork(request, callback, 10000);
            try {
                if (!callback.awaitAvailable())
                    throw new IllegalStateException(methodName + "(): Cannot enable WiFi network");
            }
            catch (InterruptedException ex) {
                // Interruption is rethrown as an unchecked exception through Throwables.propagate,
                // so script callers see it as an ordinary failure.
                throw Throwables.propagate(ex);
            }
        }
    }

    /**
     * The legacy route: addNetwork returns -1 on failure, which throws. False results from
     * saveConfiguration and enableNetwork are only logged, because by then the network has already
     * been added.
     */
    private void addNetworkPreAndroidQ(@NonNull String methodName, @NonNull XOneWifiConfiguration network) {
        final int networkId = wifiManager.addNetwork(network.getWrappedObject());
        if (networkId == -1) {
            throw new IllegalStateException(methodName + "(): Cannot add WiFi network");
        }

        if (!wifiManager.saveConfiguration()) {
            Utils.logLine("XOneAndroidFramework", methodName + "(): WifiManager.saveConfiguration() returned false. This might be a lie.");
        }

        // Passing false enables the new network without disabling the others or forcing a
        // connection to it.
        if (!wifiManager.enableNetwork(networkId, false)) {
            Utils.logLine("XOneAndroidFramework", methodName + "(): WifiManager.enableNetwork() with network ID " + networkId + " returned false. This might be a lie.");
        }
    }

    /**
     * Builds the script type table, with one descriptor per callable name, keyed in lower case.
     * Each parameter is declared with addParameter in the position the matching method reads it
     * from args.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        // Method/property names are case insensitive, so the keys are stored in lower case
        Map<String, MethodSignature> map = new Hashtable<>();

        final ScriptDescriptor getAdapterMacAddressMethod = new ScriptDescriptor("GetAdapterMacAddress", StateConstants.firstState);
        map.put(getAdapterMacAddressMethod.getName().toLowerCase(Locale.US), getAdapterMacAddressMethod);

        final ScriptDescriptor getActiveWifiInfoMethod = new ScriptDescriptor("GetActiveWifiInfo", StateConstants.firstState);
        map.put(getActiveWifiInfoMethod.getName().toLowerCase(Locale.US), getActiveWifiInfoMethod);

        final ScriptDescriptor getVpnInfoMethod = new ScriptDescriptor("GetVpnInfo", StateConstants.firstState);
        map.put(getVpnInfoMethod.getName().toLowerCase(Locale.US), getVpnInfoMethod);

        final ScriptDescriptor connectMethod = new ScriptDescriptor("Connect", StateConstants.firstState);
        connectMethod.addParameter("ssid", 1, false);
        map.put(connectMethod.getName().toLowerCase(Locale.US), connectMethod);

        final ScriptDescriptor disconnectMethod = new ScriptDescriptor("Disconnect", StateConstants.firstState);
        map.put(disconnectMethod.getName().toLowerCase(Locale.US), disconnectMethod);

        final ScriptDescriptor enableNetworkMethod = new ScriptDescriptor("EnableNetwork", StateConstants.firstState);
        enableNetworkMethod.addParameter("ssid", 1, false);
        map.put(enableNetworkMethod.getName().toLowerCase(Locale.US), enableNetworkMethod);

        final ScriptDescriptor disableNetworkMethod = new ScriptDescriptor("DisableNetwork", StateConstants.firstState);
        disableNetworkMethod.addParameter("ssid", 1, false);
        map.put(disableNetworkMethod.getName().toLowerCase(Locale.US), disableNetworkMethod);

        final ScriptDescriptor removeNetworkMethod = new ScriptDescriptor("RemoveNetwork", StateConstants.firstState);
        removeNetworkMethod.addParameter("ssid", 1, false);
        map.put(removeNetworkMethod.getName().toLowerCase(Locale.US), removeNetworkMethod);

        final ScriptDescriptor addNetworkMethod = new ScriptDescriptor("AddNetwork", StateConstants.firstState);
        addNetworkMethod.addParameter("network", 8, false);
        map.put(addNetworkMethod.getName().toLowerCase(Locale.US), addNetworkMethod);

        final ScriptDescriptor listSavedNetworksMethod = new ScriptDescriptor("ListSavedNetworks", StateConstants.firstState);
        map.put(listSavedNetworksMethod.getName().toLowerCase(Locale.US), listSavedNetworksMethod);

        final ScriptDescriptor scanAvailableNetworksMethod = new ScriptDescriptor("ScanAvailableNetworks", StateConstants.firstState);
        map.put(scanAvailableNetworksMethod.getName().toLowerCase(Locale.US), scanAvailableNetworksMethod);

        final ScriptDescriptor enableWifiAdapterMethod = new ScriptDescriptor("EnableWifiAdapter", StateConstants.firstState);
        map.put(enableWifiAdapterMethod.getName().toLowerCase(Locale.US), enableWifiAdapterMethod);

        final ScriptDescriptor disableWifiAdapterMethod = new ScriptDescriptor("DisableWifiAdapter", StateConstants.firstState);
        map.put(disableWifiAdapterMethod.getName().toLowerCase(Locale.US), disableWifiAdapterMethod);

        final ScriptDescriptor isWifiAdapterEnabledMethod = new ScriptDescriptor("IsWifiAdapterEnabled", StateConstants.firstState);
        map.put(isWifiAdapterEnabledMethod.getName().toLowerCase(Locale.US), isWifiAdapterEnabledMethod);

        // The three callback parameters are declared in the order startLocalOnlyNetwork reads them
        // from args: started, stopped, failed.
        final ScriptDescriptor startLocalOnlyNetwork = new ScriptDescriptor("StartLocalOnlyNetwork", StateConstants.firstState);
        startLocalOnlyNetwork.addParameter("onStarted", 8, true);
        startLocalOnlyNetwork.addParameter("onStopped", 8, true);
        startLocalOnlyNetwork.addParameter("onFailed", 8, true);
        map.put(startLocalOnlyNetwork.getName().toLowerCase(Locale.US), startLocalOnlyNetwork);

        return map;
    }

    /**
     * Runs on the thread started by onWifiScanFinished and wraps each ScanResult in list order. It
     * passes the array to the stored callback as a NativeArray. When the callback is a Function
     * with a parent scope, "self" in that scope is set to selfObject for the call and then
     * restored.
     */
    private void doScanCallbackThread(IXoneObject selfObject) {
        final List<ScanResult> results = wifiManager.getScanResults();

        final XOneWifiConfiguration[] networks = new XOneWifiConfiguration[results.size()];

        for (int index = 0; index < results.size(); index++) {
            final ScanResult result = results.get(index);
            networks[index] = new XOneWifiConfiguration(context, result);
        }

        try {
            // Only a Function supplies a parent scope; any other callback is invoked without
            // touching "self".
            final Object jsCallback = jsOnWifiNetworksScanned;
            final Scriptable globalScope = jsCallback instanceof Function ?
                    ((Function) jsCallback).getParentScope() : null;
            if (globalScope == null)
                XOneJavascript.invokeOnObject(jsOnWifiNetworksScanned, new NativeArray(networks));
            else {
                final Object previousSelf = ScriptableObject.getProperty(globalScope, "self");
                ScriptableObject.putProperty(globalScope, "self", selfObject);
                try {
                    XOneJavascript.invokeOnObject(jsOnWifiNetworksScanned, new NativeArray(networks));
                }
                finally {
                    // Restored in finally, so script code that runs later sees the previous "self"
                    // even when the callback throws.
                    ScriptableObject.putProperty(globalScope, "self", previousSelf);
                }
            }
        }
        catch (Exception ex) {
            // Errors go to the host's error reporter, taken from the application object; if there
            // is none, the stack trace is printed.
            ErrorReporter fm = (ActivityHost2) ((AppContext) context.getApplicationContext()).getFragmentManager();
            if (fm != null)
                fm.logError(ex);
            else
                ex.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private WifiConfiguration findNetworkBySsid(String ssid) {
        final List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks == null || networks.isEmpty()) {
            return null;
        }
        for (WifiConfiguration network : networks) {
            final String removeQuotesSsid = removeQuotes(network.SSID);
            final int compare = removeQuotesSsid.compareTo(ssid);
            if (compare == 0) return network;
        }
        return null;
    }

    /**
     * Reads "self" from the global scope at the moment of the call. It returns null when there is
     * no scope or the value is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null)
            return null;
        final Object selfObject = globalScope.get("self");
        return selfObject instanceof IXoneObject ? (IXoneObject) selfObject : null;
    }

    /**
     * Uses the same "self" swap and restore as doScanCallbackThread, but failures are only
     * printed. A null callback is ignored.
     */
    private static void invokeCallback(
            @Nullable Object callback, @Nullable IXoneObject selfObject, Object... args) {
        if (callback == null) return;
        try {
            final Scriptable globalScope
                    = callback instanceof Function ? ((Function) callback).getParentScope() : null;
            if (globalScope == null)
                XOneJavascript.invokeOnObject(callback, args);
            else {
                final Object previousSelf = ScriptableObject.getProperty(globalScope, "self");
                ScriptableObject.putProperty(globalScope, "self", selfObject);
                try {
                    XOneJavascript.invokeOnObject(callback, args);
                } finally {
                    ScriptableObject.putProperty(globalScope, "self", previousSelf);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private XOneWifiConfiguration[] listSavedNetworksVbs() {
        final List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks == null) return new XOneWifiConfiguration[0];
        XOneWifiConfiguration[] wifiNetNetworks = new XOneWifiConfiguration[networks.size()];
        for (int index = 0; index < networks.size(); ++index) {
            wifiNetNetworks[index] = new XOneWifiConfiguration(context, networks.get(index));
        }
        return wifiNetNetworks;
    }

    private void registerWifiScanResultsReceiver() {
        // captureSelf is called before the receiver is registered, so it completes before any
        // broadcast can reach the receiver.
        wifiScanResultsReceiver.captureSelf();
        context.registerReceiver(wifiScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Strips at most one leading and one trailing quote, and returns "" for null or empty input.
     * For example, "\"A\"" becomes "A\"" after the first step and then "A"; a lone "\"" becomes ""
     * after the first step.
     */
    public static String removeQuotes(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        String result = string;
        if (result.startsWith("\"")) {
            result = string.substring(1);
        }
        if (result.endsWith("\"")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private void unregisterWifiScanResultsReceiver() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each call must follow a registerWifiScanResultsReceiver.
        context.unregisterReceiver(wifiScanResultsReceiver);
    }

    /**
     * Adds a quote to either end that lacks one, and returns two quote characters for null or
     * empty input. For example, Home becomes "\"Home\"" and "\"Home" becomes "\"Home\""; a lone
     * "\"" is returned unchanged, because it both starts and ends with a quote.
     */
    public static String wrapInQuotes(String string) {
        if (TextUtils.isEmpty(string)) {
            return "\"\"";
        }
        String result = string;
        if (!result.startsWith("\"")) {
            result = "\"" + result;
        }
        if (!result.endsWith("\"")) {
            return result + "\"";
        }
        return result;
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        // Looks the name up in lower case, so any casing matches; names not in the table give
        // null.
        final String methodNameLowCase = methodName.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(methodNameLowCase)) {
            return mapTypeInfo.get(methodNameLowCase);
        }
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String propName, Object[] args) {
        return null;
    }

    @Override
    public Object Invoke(String methodName, CallContext callContext, Object[] args) {
        // Dispatches on the lower-cased name; unknown names throw IllegalArgumentException with
        // the object's script name. "listsavednetworks" returns the Java array from
        // listSavedNetworksVbs, not the NativeArray from listSavedNetworks.
        String methodNameLowCase = methodName.toLowerCase(Locale.US);
        switch (methodNameLowCase) {
            case "getadaptermacaddress": return getAdapterMacAddress();
            case "getactivewifiinfo": return getActiveWifiInfo();
            case "getvpninfo": return getVpnInfo();
            case "connect": return connect(args);
            case "disconnect": return disconnect();
            case "enablenetwork": return enableNetwork(args);
            case "disablenetwork": return disableNetwork(args);
            case "removenetwork": return removeNetwork(args);
            case "addnetwork": return addNetwork(args);
            case "listsavednetworks": return listSavedNetworksVbs();
            case "scanavailablenetworks": return scanAvailableNetworks(args);
            case "enablewifiadapter": return enableWifiAdapter();
            case "disablewifiadapter": return disableWifiAdapter();
            case "iswifiadapterenabled": return isWifiAdapterEnabled();
            case "startlocalonlynetwork": return startLocalOnlyNetwork(args);
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + methodName + " not implemented");
        }
    }

    @Override
    public String getName() {
        return "WifiManager";
    }

    @Override
    public ScriptStack getScope() {
        return null;
    }

    @ScriptAllowed
    public XOneWifiManager addNetwork(Object... args) {
        final String methodName = "AddNetwork";

        // Requires exactly one argument. The cast throws ClassCastException when that argument is
        // not an XOneWifiConfiguration.
        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgCount(methodName, args, 1);

        final XOneWifiConfiguration network = (XOneWifiConfiguration) args[0];

        // Both conditions must hold for the specifier route. For example, a device on Q running an
        // app that targets below Q takes the legacy addNetwork route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.getTargetSdkVersion(context) >= Build.VERSION_CODES.Q)
            addNetworkPostAndroidQ(methodName, network);
        else
            addNetworkPreAndroidQ(methodName, network);

        // Returns this, so script calls can be chained.
        return this;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Script arguments are ignored; the new instance is built from the same application
        // context.
        return new XOneWifiManager(this.context);
    }

    @ScriptAllowed
    @SuppressLint("HardwareIds")
    public Object connect(Object... args) {
        // On the Q route it files a non-blocking request keyed by SSID only and returns null at
        // once, without waiting for the connection. On the legacy route it needs a saved network
        // with that SSID, or it throws NullPointerException.
        final String methodName = "Connect";

        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgCount(methodName, args, 1);

        final String ssid = StringUtils.safeToString(args[0]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.getTargetSdkVersion(context) >= Build.VERSION_CODES.Q) {

            final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
            builder.setSsid(ssid);

            final WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

            final NetworkRequest.Builder req = new NetworkRequest.Builder();
            req.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            req.setNetworkSpecifier(wifiNetworkSpecifier);

            final NetworkRequest request = req.build();

            final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback(){
                @Override
                public void onAvailable(@NonNull Network network) {
                }
            };

            // The earlier request is released before the new one is stored, which keeps the
            // single-request rule on connectNetworkCallback.
            if (connectNetworkCallback != null)
                connectivityManager.unregisterNetworkCallback(connectNetworkCallback);
            connectNetworkCallback = callback;
            connectivityManager.requestNetwork(request, callback);
        }
        else {
            final WifiConfiguration network = findNetworkBySsid(ssid);
            if (network == null) {
                throw new NullPointerException(methodName + "(): WiFi network " + ssid + " not found");
            }

            // Passing true asks the system to connect to this network now, unlike enableNetwork,
            // which passes false.
            if (!wifiManager.enableNetwork(network.networkId, true))
                throw new IllegalStateException(methodName + "(): Could not connect to WiFi network " + ssid);

        }

        return null;
    }

    @ScriptAllowed
    public boolean disableNetwork(Object... args) {
        // Uses only the saved-network lookup, with no SDK branch, and returns the framework's
        // boolean result.
        final String methodName = "DisableNetwork";

        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgCount(methodName, args, 1);

        final String ssid = StringUtils.safeToString(args[0]);

        final WifiConfiguration network = findNetworkBySsid(ssid);
        if (network == null)
            throw new NullPointerException(methodName + "(): WiFi network " + ssid + " not found");

        return wifiManager.disableNetwork(network.networkId);
    }

    @ScriptAllowed
    public Object disableWifiAdapter() {
        // The result of setWifiEnabled is ignored, so scripts always receive null.
        wifiManager.setWifiEnabled(false);
        return null;
    }

    @ScriptAllowed
    public boolean disconnect() {
        return wifiManager.disconnect();
    }

    @ScriptAllowed
    public boolean enableNetwork(Object... args) {
        final String methodName = "EnableNetwork";

        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgCount(methodName, args, 1);

        final String ssid = StringUtils.safeToString(args[0]);

        final WifiConfiguration network = findNetworkBySsid(ssid);
        if (network == null)
            throw new NullPointerException(methodName + "(): WiFi network " + ssid + " not found");

        // Passing false enables the saved network without forcing a connection to it.
        return wifiManager.enableNetwork(network.networkId, false);
    }

    @ScriptAllowed
    public Object enableWifiAdapter() {
        wifiManager.setWifiEnabled(true);
        return null;
    }

    @ScriptAllowed
    @SuppressLint("HardwareIds")
    public XOneWifiInfo getActiveWifiInfo() {
        // Returns null when there is no connection info or when the Wi-Fi NetworkInfo is missing
        // or not connected; both checks must pass before a wrapper is built.
        final WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) return null;

        final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || !networkInfo.isConnected())
            return null;

        return new XOneWifiInfo(context, info);
    }

    @ScriptAllowed
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String getAdapterMacAddress() {
        // Returns "" when there is no connection info, when the address is null, or when it equals
        // DUMMY_MAC_ADDRESS.
        final WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) return "";

        final String macAddress = info.getMacAddress();
        if (macAddress == null) return "";
        final int compare = macAddress.compareTo(DUMMY_MAC_ADDRESS);
        if (compare == 0) return "";

        return macAddress;
    }

    @ScriptAllowed
    public XOneVpnInfo getVpnInfo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            throw new UnsupportedOperationException("getVpnInfo(): Not available on Android versions below Jelly Bean");
        // Scans the networks in the order getAllNetworks returns them and wraps the first one with
        // VPN transport. Networks without capabilities are skipped, and it returns null when none
        // match.
        final Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null || networks.length == 0)
            return null;
        for (Network network : networks) {
            final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    return new XOneVpnInfo(context, network, capabilities);
            }
        }
        return null;
    }

    @ScriptAllowed
    public Object isWifiAdapterEnabled() {
        // The boolean is returned boxed as Object.
        return wifiManager.isWifiEnabled();
    }

    @ScriptAllowed
    public NativeArray listSavedNetworks() {
        // Builds the same array as listSavedNetworksVbs and converts it to a script array.
        return (NativeArray) JsConversions.toScriptable(listSavedNetworksVbs());
    }

    /**
     * Called by the receiver once results arrive. It unregisters first, so one scan request
     * delivers at most once. The callback runs on a new thread, not on the thread that delivered
     * the broadcast.
     */
    public void onWifiScanFinished(IXoneObject selfObject) {
        unregisterWifiScanResultsReceiver();
        if (jsOnWifiNetworksScanned == null) return;
        new Thread(() -> doScanCallbackThread(selfObject)).start();
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "XOneWifiManager";
    }

    @ScriptAllowed
    public boolean removeNetwork(Object... args) {
        final String methodName = "RemoveNetwork";

        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgCount(methodName, args, 1);

        final String ssid = StringUtils.safeToString(args[0]);

        final WifiConfiguration network = findNetworkBySsid(ssid);
        if (network == null)
            throw new NullPointerException(methodName + "(): WiFi network " + ssid + " not found");

        // Returns the framework's result for removing the saved network with that SSID.
        return wifiManager.removeNetwork(network.networkId);
    }

    @ScriptAllowed
    public boolean scanAvailableNetworks(Object... args) {
        final String methodName = "ScanAvailableNetworks";

        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgCount(methodName, args, 1);

        // The callback is stored before the receiver is registered, and the receiver is registered
        // before startScan, so a results broadcast that arrives at once is not missed.
        jsOnWifiNetworksScanned = args[0];
        registerWifiScanResultsReceiver();
        if (!wifiManager.startScan()) {
            unregisterWifiScanResultsReceiver();
            throw new IllegalStateException("Error starting WiFi networks scan");
        }

        return true;
    }

    @ScriptAllowed
    @SuppressLint("MissingPermission")
    public Object startLocalOnlyNetwork(Object... args) {
        // Requires exactly three arguments. Below Oreo it throws before any work is done. Errors
        // while starting are not thrown: they are reported to onFailed, and this is returned in
        // both cases.
        final String methodName = "StartLocalOnlyNetwork";

        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgCount(methodName, args, 3);

        final Object jsOnStarted = args[0];
        final Object jsOnStopped = args[1];
        final Object jsOnFailed = args[2];

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException(methodName + "(): Not available on Android versions below Oreo");
        }

        // "self" is captured now, at call time, and passed to the hotspot callback for its later
        // invocations.
        final IXoneObject selfObject = getSelfObject();
        final HotspotCallback callback = new HotspotCallback(jsOnStarted, jsOnStopped, jsOnFailed, selfObject);
        try {
            // A shared HandlerThread is started once and reused, and the hotspot callbacks are
            // delivered on it, not on the main thread.
            final HandlerThread localNetwork = getLocalNetworkThread();
            final Handler handler = new Handler(localNetwork.getLooper());
            wifiManager.startLocalOnlyHotspot(callback, handler);
            return this;
        } catch (Exception ex) {
            ex.printStackTrace();
            // onFailed runs synchronously on the calling thread and receives the description of
            // the exception.
            invokeCallback(jsOnFailed, selfObject, Utils.describeException(ex));
            return this;
        }
    }
}
