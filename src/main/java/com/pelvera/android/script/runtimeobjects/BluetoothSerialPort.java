/*
 * Exposes a Bluetooth serial-port client to scripts, reachable through name-based dispatch
 * (GetTypeInfo and Invoke) and through the @ScriptAllowed methods. A target MAC address comes from
 * an argument, the current field or the last address saved in shared preferences. connect enables
 * the adapter, stops any running discovery, opens an insecure RFCOMM socket and keeps its streams
 * for later reads and writes. Reads and writes run on one lazily created background thread and
 * wait for it, up to the timeout set by setTimeout. Two broadcast receivers hold this instance and
 * are registered only while enabling or discovering runs; they feed the polled state field and the
 * list of found devices.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;

import script.vbs.Variable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.task3.NamedThreadFactory;
import app.task3.TaskExecutors;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Throwables;

import errors.ScriptException;

import app.receivers.BluetoothDeviceFoundReceiver;
import app.receivers.BluetoothStateForwarder;

import app.script.ScriptDescriptor;

import app.core.AppContext;
import app.core.MethodSignature;
import app.core.ResultLauncher;
import app.core.RequestResultHandler;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;

import invocation.CallContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeInt8Array;
import org.mozilla.javascript.NativeObject;

/**
 * Script-visible function object: calling it from script builds a fresh instance with the same
 * context and app data. Each instance keeps its own connection, streams, MAC address and timeout.
 */
@ScriptAllowed
@SuppressLint({"MissingPermission"})
@Keep
public final class BluetoothSerialPort extends BaseFunction implements IRuntimeObject {
    private static final String TAG = "BluetoothSerialPort";
    // Service record UUID passed to createInsecureRfcommSocketToServiceRecord when connect opens
    // the socket.
    public static final UUID UUID_BLUETOOTH_SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    // Built once when the class loads and keyed by lowercase method name, so GetTypeInfo matches
    // names in any letter case.
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    private final Context context;
    private final IXoneApp appData;
    // Reset to 0 before each enable attempt and polled by doEnableBluetooth until it equals
    // STATE_ON; volatile so a write made from another thread through setBluetoothState is seen by
    // the polling loop.
    private volatile int nBluetoothState = 0;
    // Timeout in seconds for background reads and writes; any value of zero or below, including
    // this default of -1, makes runSyncThread wait without a limit.
    private long nTimeout = -1L;
    // Cleared at the start of every discovery and by disconnect; filled through addBluetoothDevice
    // while discovery runs.
    private final List<BluetoothDeviceScript> lstFoundBluetoothDevices = new ArrayList<>();
    // Registered for ACTION_STATE_CHANGED only while doEnableBluetooth waits for the adapter.
    private final BluetoothStateForwarder bluetoothStateReceiver = new BluetoothStateForwarder(this);
    // Registered for ACTION_FOUND only while doGetDiscoverableBluetoothDevices waits for discovery
    // to end.
    private final BluetoothDeviceFoundReceiver bluetoothDeviceDiscoveryReceiver = new BluetoothDeviceFoundReceiver(this);
    // Cached by getBluetoothAdapter and reset to null by disconnect, so the next call looks the
    // adapter up again.
    private BluetoothAdapter btAdapter;
    private BluetoothSocket bluetoothSocket;
    private BluetoothDevice bluetoothDevice;
    // Both streams are set only after a successful connect and cleared by connect and disconnect;
    // isOpen reports true only while both are non-null.
    private InputStream is;
    private OutputStream os;

    // Set by setMacAddress or connect, or loaded from the stored "address" preference when empty;
    // disconnect clears it.
    private String sMacAddress;
    // Single-thread executor created on first use by getExecutor.
    private ExecutorService instance;

    public BluetoothSerialPort(Context context, IXoneApp appData) {
        // Only the application context is kept, it is also used for async operations and (un)registrations
        this.context = context.getApplicationContext();
        this.appData = appData;
        // Registers this object's functions with the JavaScript layer as soon as an instance
        // exists.
        XOneJavascript.addFunctions(this);
    }

    // Each descriptor names a method and its parameters. Keys are lowercased with Locale.US so the
    // result does not depend on the device locale; "IsDevicePaired" becomes "isdevicepaired". A
    // name without an entry here makes GetTypeInfo return null.
    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature> data = new Hashtable<>();

        ScriptDescriptor descSetMacAddress = new ScriptDescriptor("SetMacAddress", StateConstants.firstState);
        descSetMacAddress.addParameter("macaddress", 1, false);
        data.put(descSetMacAddress.getName().toLowerCase(Locale.US), descSetMacAddress);

        ScriptDescriptor descIsDevicePaired = new ScriptDescriptor("IsDevicePaired", StateConstants.firstState);
        data.put(descIsDevicePaired.getName().toLowerCase(Locale.US), descIsDevicePaired);

        ScriptDescriptor descPairDevice = new ScriptDescriptor("PairDevice", StateConstants.firstState);
        data.put(descPairDevice.getName().toLowerCase(Locale.US), descPairDevice);

        ScriptDescriptor descIsEnabled = new ScriptDescriptor("IsEnabled", StateConstants.firstState);
        data.put(descIsEnabled.getName().toLowerCase(Locale.US), descIsEnabled);

        ScriptDescriptor descEnable = new ScriptDescriptor("Enable", StateConstants.firstState);
        data.put(descEnable.getName().toLowerCase(Locale.US), descEnable);

        ScriptDescriptor descDisable = new ScriptDescriptor("Disable", StateConstants.firstState);
        data.put(descDisable.getName().toLowerCase(Locale.US), descDisable);

        ScriptDescriptor descToggle = new ScriptDescriptor("Toggle", StateConstants.firstState);
        data.put(descToggle.getName().toLowerCase(Locale.US), descToggle);

        ScriptDescriptor descConnect = new ScriptDescriptor("Connect", StateConstants.firstState);
        // Connect's only parameter is flagged true, unlike SetMacAddress's, and connect() also
        // accepts a call with no arguments, falling back to the stored address.
        descConnect.addParameter("macaddress", 1, true);
        data.put(descConnect.getName().toLowerCase(Locale.US), descConnect);

        ScriptDescriptor descSetTimeout = new ScriptDescriptor("SetTimeout", StateConstants.firstState);
        descSetTimeout.addParameter("timeout", 3, false);
        data.put(descSetTimeout.getName().toLowerCase(Locale.US), descSetTimeout);

        ScriptDescriptor descSelectBluetoothDevice = new ScriptDescriptor("SelectBluetoothDevice", StateConstants.firstState);
        data.put(descSelectBluetoothDevice.getName().toLowerCase(Locale.US), descSelectBluetoothDevice);

        ScriptDescriptor descGetDiscoverableBluetoothDevices = new ScriptDescriptor("GetDiscoverableBluetoothDevices", StateConstants.firstState);
        data.put(descGetDiscoverableBluetoothDevices.getName().toLowerCase(Locale.US), descGetDiscoverableBluetoothDevices);

        ScriptDescriptor descWrite = new ScriptDescriptor("Write", StateConstants.firstState);
        descWrite.addParameter("data", 1, false);
        data.put(descWrite.getName().toLowerCase(Locale.US), descWrite);

        ScriptDescriptor descRead = new ScriptDescriptor("Read", StateConstants.firstState);
        descRead.addParameter("readbuffersize", 3, false);
        data.put(descRead.getName().toLowerCase(Locale.US), descRead);

        ScriptDescriptor descReadAll = new ScriptDescriptor("ReadAll", StateConstants.firstState);
        data.put(descReadAll.getName().toLowerCase(Locale.US), descReadAll);

        ScriptDescriptor descGetAvailableBytes = new ScriptDescriptor("GetAvailableBytes", StateConstants.firstState);
        data.put(descGetAvailableBytes.getName().toLowerCase(Locale.US), descGetAvailableBytes);

        ScriptDescriptor descDisconnect = new ScriptDescriptor("Disconnect", StateConstants.firstState);
        data.put(descDisconnect.getName().toLowerCase(Locale.US), descDisconnect);

        ScriptDescriptor descRequestEnableBluetooth = new ScriptDescriptor("RequestEnableBluetooth", StateConstants.firstState);
        descRequestEnableBluetooth.addParameter("params", 8, false);
        data.put(descRequestEnableBluetooth.getName().toLowerCase(Locale.US), descRequestEnableBluetooth);

        ScriptDescriptor descSleep = new ScriptDescriptor("Sleep", StateConstants.firstState);
        data.put(descSleep.getName().toLowerCase(Locale.US), descSleep);

        ScriptDescriptor descIsOpen = new ScriptDescriptor("IsOpen", StateConstants.firstState);
        data.put(descIsOpen.getName().toLowerCase(Locale.US), descIsOpen);

        return data;
    }

    // Adds a found device to the discovery result list, with no check for duplicates.
    public void addBluetoothDevice(BluetoothDeviceScript mac) {
        lstFoundBluetoothDevices.add(mac);
    }

    // Stores the latest adapter state; doEnableBluetooth finishes once this equals STATE_ON.
    public void setBluetoothState(int i) {
        nBluetoothState = i;
    }

    /**
     * Enable bluetooth device.
     * Without a callback, the only way to know if the adapter got enabled is
     * waiting for the Bluetooth state event.
     */
    @SuppressLint("InlinedApi")
    private void doEnableBluetooth() {
        // 1. Host does not have bluetooth adapter, throw an exception
        // 2. Adapter does not get enabled, throw an exception if timed out
        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // Returns at once when the adapter is on, so no receiver is registered in that case.
        if (bluetoothAdapter.isEnabled()) {
            // Already enabled
            return;
        }
        // Without this reset, a STATE_ON left over from an earlier call would end the wait below
        // before the adapter has changed state.
        nBluetoothState = 0;
        IntentFilter mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before enable() so the ON transition cannot happen before the receiver
        // listens.
        context.registerReceiver(bluetoothStateReceiver, mFilter);
        // If enable() refuses, the receiver is unregistered before throwing; every exit below also
        // unregisters it exactly once.
        if (!bluetoothAdapter.enable()) {
            context.unregisterReceiver(bluetoothStateReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                throw new IllegalStateException("In Android >= 14, you must enable bluetooth manually");
            }
            throw new IllegalStateException("Error, unable to activate bluetooth adapter!");
        }
        // Polls every 100 ms for 100 rounds. Example: STATE_ON arriving after 2.35 s is seen on
        // the 24th check.
        int i = 0;
        // 10 seconds max
        while (i < 100) {
            if (nBluetoothState == BluetoothAdapter.STATE_ON) {
                context.unregisterReceiver(bluetoothStateReceiver);
                return;
            }
            try {
                Thread.sleep(100);
                i++;
            } catch (InterruptedException e) {
                // An interruption while waiting also unregisters the receiver, then is rethrown
                // unchecked.
                context.unregisterReceiver(bluetoothStateReceiver);
                throw Throwables.propagate(e);
            }
        }

        // Reached max timeout...
        context.unregisterReceiver(bluetoothStateReceiver);
        throw new IllegalStateException("Error, cannot enable bluetooth adapter");
    }

    // Runs a full blocking scan. It enables Bluetooth, stops and waits out any running discovery,
    // clears the list, listens for ACTION_FOUND, starts discovery and polls every 100 ms until the
    // adapter stops discovering. If discovery never starts, the loop ends after one sleep with an
    // empty list.
    private void doGetDiscoverableBluetoothDevices() {
        doEnableBluetooth();
        isBluetoothReady("GetDiscoverableBluetoothDevices");
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // Stopping an earlier scan first means the list holds only devices reported by the scan
        // started here.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            while (bluetoothAdapter.isDiscovering()) {
                BluetoothSerialPort.sleepUnsafe(100L);
            }
        }
        lstFoundBluetoothDevices.clear();
        IntentFilter iFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(bluetoothDeviceDiscoveryReceiver, iFilter);
        bluetoothAdapter.startDiscovery();
        do {
            BluetoothSerialPort.sleepUnsafe(100L);
        } while (bluetoothAdapter.isDiscovering());
        context.unregisterReceiver(bluetoothDeviceDiscoveryReceiver);
    }

    // Fetches the default adapter through TaskExecutors.callAndWait and caches it. A device
    // without Bluetooth gets UnsupportedOperationException, so callers never receive null.
    private BluetoothAdapter getBluetoothAdapter() {
        if (btAdapter != null) {
            return btAdapter;
        }

        BluetoothAdapter adapter = (BluetoothAdapter) TaskExecutors.callAndWait(BluetoothAdapter::getDefaultAdapter);
        if (adapter == null) {
            throw new UnsupportedOperationException("Error, bluetooth adapter not found!");
        }
        this.btAdapter = adapter;
        return this.btAdapter;
    }

    // Preferences file named after TAG, private to the app; connect writes the "name" and
    // "address" keys and the MAC fallbacks read "address".
    public static SharedPreferences getBluetoothPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    // The Invoke form of device discovery: the same blocking scan, with results wrapped as a
    // script Variable array.
    private Variable getDiscoverableBluetoothDevicesVbs() {
        doGetDiscoverableBluetoothDevices();
        return toXOneVBScriptArray("GetDiscoverableBluetoothDevices", lstFoundBluetoothDevices);
    }

    // Having one worker thread means all reads and writes run one at a time in submission order,
    // never in parallel.
    private ExecutorService getExecutor() {
        // Allow for single background thread to perform all Bluetooth calls
        if (instance == null) {
            instance = Executors.newSingleThreadExecutor(new NamedThreadFactory("BluetoothSerialPort"));
        }
        return instance;
    }

    // Returns the global scope's "self" only when it is an IXoneObject; otherwise null, which is
    // then passed to the callbacks as is.
    private IXoneObject getSelfObject() {
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) {
            return null;
        }
        Object selfProperty = scope.get("self");
        if (!(selfProperty instanceof IXoneObject)) {
            return null;
        }
        return (IXoneObject) selfProperty;
    }

    // Receives the result of the system enable-Bluetooth request. RESULT_OK runs the enabled
    // callback, and any other code, including a user cancel, runs the denied callback.
    public static class EnableResultListener implements RequestResultHandler {
        public final IXoneObject selfObject;
        public final Object enabledCallback;
        public final Object deniedCallback;

        public EnableResultListener(IXoneObject selfObject, Object enabledCallback, Object deniedCallback) {
            this.selfObject = selfObject;
            this.enabledCallback = enabledCallback;
            this.deniedCallback = deniedCallback;
        }

        @Override
        public void onActivityResult(int resultCode, Intent data) {
            // Check if the user granted or denied the access
            invokeCallback(selfObject, resultCode == Activity.RESULT_OK
                    ? enabledCallback
                    : deniedCallback);
        }

        /**
         * The same code is used when registering this handler and when starting the activity, so
         * the result is routed back to this listener.
         */
        @Override
        public int getRequestCode() {
            return 582323;
        }
    }

    // Runs a script callback with selfObject exposed as "self". A null callback does nothing. For
    // a Function that has a parent scope, the scope's old "self" is saved, replaced for the call
    // and restored in finally, even when the callback throws; with old self A and new B, the
    // callback sees B and later code sees A again. Other callbacks run without any scope change.
    public static void invokeCallback(IXoneObject selfObject, Object callback) {
        if (callback == null) {
            // No callback, just exit
            return;
        }

        Scriptable parentScope;
        if (callback instanceof Function) {
            parentScope = ((Function) callback).getParentScope();
        } else {
            // Just invoke normally
            parentScope = null;
        }

        if (parentScope == null) {
            XOneJavascript.invokeOnObject(callback);
        } else {
            // Temporarily expose the given object as "self" in the callback's scope
            Object oldSelf = ScriptableObject.getProperty(parentScope, "self");
            ScriptableObject.putProperty(parentScope, "self", selfObject);
            try {
                XOneJavascript.invokeOnObject(callback);
            } finally {
                ScriptableObject.putProperty(parentScope, "self", oldSelf);
            }
        }
    }

    private static void isBluetoothReady(String functionName) {
        // Reads the default adapter directly rather than the cached one, and separates "no
        // adapter" (UnsupportedOperationException) from "adapter off" (IllegalStateException).
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new UnsupportedOperationException(functionName + "(): Bluetooth adapter not found!");
        }
        if (!bluetoothAdapter.isEnabled()) {
            throw new IllegalStateException(functionName + "(): Bluetooth adapter is not enabled!");
        }
    }

    private void isValidBluetoothMacAddress(String functionName, String macAddress) {
        // Android accepts only the colon-separated form with uppercase hex digits, so an address
        // written in lowercase is rejected here.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            throw new IllegalArgumentException(functionName + "(): Invalid MAC address");
        }
    }

    /**
     * Synchronously read from input stream. If read length is -1, all the available data will be
     * read. If there is no data available, data will be read until the end of stream.
     * @param length Read buffer size in bytes
     * @return Byte array with the data
     * @throws IOException Error reading from input stream
     */
    private byte[] readInternal(int length) throws IOException {
        // Passing -1 selects read-all mode; readAll uses it, and so does readBuffer when given -1.
        if (length == -1) {
            // Read "all"
            int nAvailableBytes = is.available();

            // Do not read more than specified by available bytes
            if (nAvailableBytes > 0) {
                // The buffer is sized to the count reported by available() and filled by a single
                // read call.
                byte[] bDataBuffer = new byte[nAvailableBytes];
                if (is.read(bDataBuffer) == -1) {
                    Utils.logLine("XOneAndroidFramework", "End of input stream reached");
                }
                return bDataBuffer;
            }

            // Read until no more data
            ByteArrayOutputStream bo = new ByteArrayOutputStream(0);
            while (true) {
                int c = is.read();
                if (c != -1) {
                    bo.write(c);
                } else {
                    break;
                }
            }
            return bo.toByteArray();
        }

        // Fixed-size mode does a single read and trims the result to the bytes actually received.
        // Example: length 64 with 10 bytes received returns 10 bytes; end of stream (-1) becomes
        // Math.max(-1, 0) = 0, an empty array.
        byte[] bDataBuffer = new byte[length];
        int nRead = is.read(bDataBuffer);
        if (nRead == -1) {
            Utils.logLine("XOneAndroidFramework", "End of input stream reached");
        }
        return Arrays.copyOf(bDataBuffer, Math.max(nRead, 0));
    }

    /**
     * Invoke a task from the current script thread and wait for the resolution.
     *
     * @param callable Callable that performs the necessary action
     * @param timeout Timeout value in seconds. If value is negative or zero, waits without a time limit
     * @return Result value from the callable
     */
    private <T> T runSyncThread(Callable<T> callable, long timeout) {
        // The task runs on the shared single worker thread while the script thread waits. A
        // failure inside the task arrives as ExecutionException and, like a timeout or an
        // interruption, is rethrown unchecked.
        Future<T> f = getExecutor().submit(callable);

        try {
            // Example: after SetTimeout(5), a read waits at most 5 seconds; after SetTimeout(0) or
            // with the default -1, it waits as long as needed.
            if (timeout <= 0) {
                return f.get();
            }
            return f.get(timeout, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Sleep for the specified time in milliseconds, an interruption is rethrown unchecked
     * @param millis Time in milliseconds
     */
    private static void sleepUnsafe(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }
    }

    // Builds a one-dimensional Variable named varName + ".result" sized to the list. The same int
    // array first gives the dimension (the list size), then is reused as the index of each
    // element; for 3 items the elements are set at indexes 0, 1 and 2.
    private static Variable toXOneVBScriptArray(String varName, List<?> lstItems) {
        int nIdx = 0;
        int[] iSelectedIndex = new int[] {lstItems.size()};
        Variable vbsItem = new Variable(varName + ".result", iSelectedIndex, null);
        for (Object bluetoothName : lstItems) {
            try {
                iSelectedIndex[0] = nIdx;
                vbsItem.createSelection(iSelectedIndex).setValue(bluetoothName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            nIdx++;
        }
        return vbsItem;
    }

    /**
     * Write byte array to the output stream, write errors are rethrown unchecked
     * @param bData Byte buffer
     */
    private Void writeInternal(byte[] bData, int offset, int length) {
        try {
            os.write(bData, offset, length);
            return null;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }
    // ######################################################################
    // #                                                                    #
    // #                   XOneCOM interface methods                        #
    // #                                                                    #
    // ######################################################################

    @Override
    public MethodSignature GetTypeInfo(String sMember) {
        // Lookup ignores case because the map keys are lowercase.
        final String sMemberName = sMember.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(sMemberName)) {
            return mapTypeInfo.get(sMemberName);
        }
        // No such method
        return null;
    }

    @Override
    public Object Invoke(String sMethodName, CallContext ctx, Object[] pArgs) {
        // Dispatch ignores case. Here "getdiscoverablebluetoothdevices" returns the Variable form;
        // readBuffer and the NativeArray form of discovery have no case here.
        switch (sMethodName.toLowerCase(Locale.US)) {
            case "setmacaddress":
                return setMacAddress(pArgs);
            case "isdevicepaired":
                return isDevicePaired();
            case "pairdevice":
                return pairDevice();
            case "isenabled":
                return isEnabled();
            case "enable":
                return enable();
            case "disable":
                return disable();
            case "toggle":
                return toggle();
            case "connect":
                return connect(pArgs);
            case "settimeout":
                return setTimeout(pArgs);
            case "selectbluetoothdevice":
                return selectBluetoothDevice();
            case "getdiscoverablebluetoothdevices":
                return getDiscoverableBluetoothDevicesVbs();
            case "write":
                return write(pArgs);
            case "read":
                return read(pArgs);
            case "readall":
                return readAll();
            case "getavailablebytes":
                return getAvailableBytes();
            case "disconnect":
                return disconnect();
            case "requestenablebluetooth":
                return requestEnableBluetooth(pArgs);
            case "sleep":
                return sleep(pArgs);
            case "isopen":
                return isOpen();
        }
        // Any other name ends up here and is reported as not implemented.
        throw new IllegalArgumentException(getName() + ": Function/method/property " + sMethodName + " not implemented.");
    }

    // ######################################################################
    // #                                                                    #
    // #                   JavaScript interface methods                     #
    // #                                                                    #
    // ######################################################################

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        // We do not have any properties here
        return null;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Creates a new instance when invoked from script
        return new BluetoothSerialPort(context, appData);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    // Checks run in order: arguments present, exactly one, non-empty, valid format. Only the field
    // is set; the preference is written later, by a successful connect.
    @ScriptAllowed
    public BluetoothSerialPort setMacAddress(Object... args) {
        Utils.checkArgsPresent("SetMacAddress", args);
        Utils.checkArgCount("SetMacAddress", args, 1);

        String sMAC = StringUtils.toStringOr(args[0], null);
        if (TextUtils.isEmpty(sMAC)) {
            throw new IllegalArgumentException("SetMacAddress(): Empty bluetooth MAC address");
        }

        isValidBluetoothMacAddress("SetMacAddress", sMAC);

        this.sMacAddress = sMAC;
        return this;
    }

    // When no MAC is set, the stored preference is used and kept in the field. Bluetooth is
    // enabled first (this may throw), then the MAC is compared to each bonded device's address
    // with exact, case-sensitive equality.
    @ScriptAllowed
    public boolean isDevicePaired() {
        String sStoredMac;
        if (TextUtils.isEmpty(sMacAddress)) {
            sStoredMac = BluetoothSerialPort.getBluetoothPreferences(context).getString("address", null);
            if (TextUtils.isEmpty(sStoredMac)) {
                throw new IllegalStateException("IsDevicePaired(): MAC address not set yet");
            }
            sMacAddress = sStoredMac;
        }

        doEnableBluetooth();

        Set<BluetoothDevice> bondedDevices =  getBluetoothAdapter().getBondedDevices();
        if (bondedDevices != null && !bondedDevices.isEmpty()) {
            for (BluetoothDevice bondedDevice : bondedDevices) {
                if (bondedDevice == null) {
                    continue;
                }
                String sAddress = bondedDevice.getAddress();
                if (!TextUtils.isEmpty(sAddress) && sMacAddress.equals(sAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Uses the same MAC fallback as isDevicePaired, but reports a missing address as
    // IllegalArgumentException. A true result from createBond only means bonding has started;
    // completion is not awaited.
    @ScriptAllowed
    public BluetoothSerialPort pairDevice() {
        String sStoredMac;
        if (TextUtils.isEmpty(sMacAddress)) {
            sStoredMac = BluetoothSerialPort.getBluetoothPreferences(context).getString("address", null);
            if (TextUtils.isEmpty(sStoredMac)) {
                throw new IllegalArgumentException("PairDevice(): MAC address not set yet");
            }
            sMacAddress = sStoredMac;
        }

        doEnableBluetooth();

        BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(sMacAddress);
        if (device == null) {
            throw new NullPointerException("PairDevice(): Cannot obtain BluetoothDevice for MAC address " + sMacAddress);
        }

        if (!device.createBond()) {
            throw new IllegalStateException("PairDevice(): Cannot pair device with MAC address " + sMacAddress);
        }

        return this;
    }

    // Address order of preference: the argument, then the current field, then the stored
    // "address". Example: connect() with no argument and an empty field uses the last address
    // saved by a successful connect. A fresh socket replaces any previous one.
    @ScriptAllowed
    @SuppressLint("ApplySharedPref")
    public BluetoothSerialPort connect(Object... args) {
        String sMAC = null;
        // Only a call with exactly one argument reads it; a call with any other count falls back
        // to the field or the stored value.
        if (args != null && args.length == 1) {
            sMAC = StringUtils.toStringValue(args[0]);
        }

        SharedPreferences prefs = BluetoothSerialPort.getBluetoothPreferences(context);
        if (!TextUtils.isEmpty(sMAC)) {
            // MAC address specified within the function call
            sMacAddress = sMAC;
        } else {
            // MAC address not set, use previous value if any
            if (TextUtils.isEmpty(sMacAddress)) {
                sMacAddress = prefs.getString("address", null);
            }
        }

        if (TextUtils.isEmpty(sMacAddress)) {
            throw new IllegalArgumentException("Connect" + "(): Empty MAC address");
        }

        isValidBluetoothMacAddress("Connect", sMacAddress);

        doEnableBluetooth();

        isBluetoothReady("Connect");

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // After cancelling, waits 300 ms and then polls every 100 ms until discovery has stopped.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            sleepUnsafe(300);
            while (bluetoothAdapter.isDiscovering()) {
                BluetoothSerialPort.sleepUnsafe(100L);
            }
        }

        bluetoothDevice = bluetoothAdapter.getRemoteDevice(sMacAddress);
        // The old socket is closed and the streams are cleared first, so if a later step fails,
        // isOpen reports false.
        Utils.closeQuietly(bluetoothSocket);
        is = null;
        os = null;
        try {
            // Create a socket without secure connection
            bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID_BLUETOOTH_SERIAL_PORT);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }

        try {
            // Blocks until connected, a connection error is thrown as an exception
            bluetoothSocket.connect();
        } catch (Exception e) {
            // On failure the socket is closed and nulled, but sMacAddress keeps the attempted
            // address.
            Utils.closeQuietly(bluetoothSocket);
            bluetoothSocket = null;
            throw new ScriptException("Connection with device " + sMacAddress + " has failed", e);
        }

        Utils.logLine("XOneAndroidFramework", "Connect(): Connection to device " + sMacAddress + " completed successfully");

        // The device name and address are saved only after both streams are obtained, with
        // commit() writing them synchronously.
        try {
            is = bluetoothSocket.getInputStream();
            os = bluetoothSocket.getOutputStream();

            // Connection successful, store bluetooth device data as the selected device
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("name", bluetoothDevice.getName());
            editor.putString("address", bluetoothDevice.getAddress());
            editor.commit();
        } catch (Exception e) {
            // Obtaining the socket streams has failed, disconnect synchronously
            Utils.logLine("XOneAndroidFramework", "Connect" + "(): Cannot obtain input or output streams, disconnecting device");
            // disconnect also clears sMacAddress and the cached adapter before the error is
            // rethrown.
            disconnect();
            throw Throwables.propagate(e);
        }

        return this;
    }

    // A string is converted with the platform default charset. An object supplies "data", an
    // optional "offset" and an optional "endIndex". The write runs on the worker thread, so true
    // means it completed; a failure throws.
    @ScriptAllowed
    public boolean write(Object... args) {
        Utils.checkArgsPresent("Write", args);
        Utils.checkArgCount("Write", args, 1);
        String data;
        byte[] bData;
        int offset;
        int length;

        // This checks only that the adapter is on, not that a connection is open.
        isBluetoothReady("Write");

        final Object firstParam = args[0];
        if (firstParam instanceof CharSequence) {
            data = StringUtils.toStringValue(firstParam);
            bData = data.getBytes();
            offset = 0;
            length = bData.length;
        } else if (firstParam instanceof NativeObject) {
            NativeObject params = (NativeObject) firstParam;

            bData = ScriptUtils.getBytes(params, "data", null);
            if (bData == null) {
                throw new IllegalArgumentException("Write(): Empty data buffer");
            }
            offset = ScriptUtils.getIntOr(params, "offset", 0);
            // endIndex is passed to OutputStream.write as the byte count, not as an end position.
            // With offset 2 and endIndex 5, five bytes are written, bData[2] through bData[6].
            // When endIndex is absent it defaults to the rest of the buffer after offset.
            length = ScriptUtils.getIntOr(params, "endIndex", bData.length - offset);
        } else {
            throw new IllegalArgumentException("Write(): Unknown parameter type " + firstParam.getClass().getName());
        }

        return runSyncThread(() -> writeInternal(bData, offset, length), nTimeout) == null;
    }

    // Runs a fixed-size read on the worker thread and decodes the bytes with the platform default
    // charset; no data gives "".
    @ScriptAllowed
    public String read(Object... args) {
        int nBufferSize = Utils.getArgInt(args,0, 1);
        isBluetoothReady("Read");

        Callable<byte[]> vbRead = () -> readInternal(nBufferSize);
        byte[] bData = runSyncThread(vbRead, nTimeout);
        if (bData != null && bData.length != 0) {
            return new String(bData);
        }

        return "";
    }

    // Returns raw bytes as an Int8Array. A value that cannot be converted gives size 0, which
    // reads nothing and returns an empty array; -1 switches to read-all mode.
    @ScriptAllowed
    public NativeInt8Array readBuffer(Object... args) {
        Utils.checkArgsPresent("ReadBuffer", args);
        Utils.checkArgCount("ReadBuffer", args, 1);
        final int bufferSize = ValueConverter.toIntOr(args[0], 0);

        isBluetoothReady("ReadBuffer");

        Callable<byte[]> vbRead = () -> readInternal(bufferSize);
        byte[] data = runSyncThread(vbRead, nTimeout);
        return JsConversions.bytesToInt8Array(data);
    }

    // Read-all mode on the worker thread: the available bytes if any, otherwise everything up to
    // end of stream.
    @ScriptAllowed
    public String readAll() {
        isBluetoothReady("ReadAll");

        Callable<byte[]> vbRead = () -> readInternal(-1);
        byte[] bData = runSyncThread(vbRead, nTimeout);
        if (bData != null && bData.length != 0) {
            return new String(bData);
        }
        return "";
    }

    // Reports 0 when no stream is open, and queries the stream directly instead of going through
    // the worker thread.
    @ScriptAllowed
    public int getAvailableBytes() {
        if (is == null) {
            return 0;
        }
        try {
            return is.available();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    // Closes the streams, then the socket, and resets the found-device list, cached adapter,
    // device and MAC. A later connect() with no argument therefore falls back to the stored
    // preference.
    @ScriptAllowed
    public BluetoothSerialPort disconnect() {
        Utils.closeAll(is, os);
        is = null;
        os = null;
        Utils.closeQuietly(bluetoothSocket);
        // Unset if had set
        bluetoothSocket = null;
        lstFoundBluetoothDevices.clear();
        btAdapter = null;
        bluetoothDevice = null;
        sMacAddress = null;
        return this;
    }

    @ScriptAllowed
    public boolean isEnabled() {
        // Throws UnsupportedOperationException on a device without Bluetooth rather than returning
        // false.
        return getBluetoothAdapter().isEnabled();
    }

    @ScriptAllowed
    public BluetoothSerialPort enable() {
        // Blocks until the adapter reports ON, or throws after about 10 seconds.
        doEnableBluetooth();
        return this;
    }

    @ScriptAllowed
    public BluetoothSerialPort disable() {
        // Only asks the adapter to turn off; the result and the state change are not waited for.
        getBluetoothAdapter().disable();
        return this;
    }

    // Returns true when it asked the adapter to turn off and false when it asked it to turn on;
    // neither change is waited for.
    @ScriptAllowed
    public boolean toggle() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
            return true;
        } else {
            // A refused enable throws only on API levels from TIRAMISU up; on lower levels it
            // returns false, as an accepted request does.
            if (!bluetoothAdapter.enable()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    throw new IllegalStateException("In Android >= 14, you must enable bluetooth manually");
                }
            }
            return false;
        }
    }

    @ScriptAllowed
    public BluetoothSerialPort setTimeout(Object... args) {
        Utils.checkArgsPresent("SetTimeout", args);
        Utils.checkArgCount("SetTimeout", args, 1);
        // A value that cannot be converted becomes -1 (no limit); the new value applies to reads
        // and writes started afterwards.
        nTimeout = ValueConverter.toLongOr(args[0], -1L);
        return this;
    }

    // Returns as soon as the selector activity starts and does not wait for the user's choice.
    // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is the application context.
    @ScriptAllowed
    public BluetoothSerialPort selectBluetoothDevice() {
        doEnableBluetooth();
        isBluetoothReady("SelectBluetoothDevice");
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            while (bluetoothAdapter.isDiscovering()) {
                BluetoothSerialPort.sleepUnsafe(100L);
            }
        }
        Intent intent = new Intent(context, BluetoothDeviceSelector.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return this;
    }

    @ScriptAllowed
    public NativeArray getDiscoverableBluetoothDevices() {
        // Blocks for the whole scan, then copies the found devices into a script array in the
        // order they were reported.
        doGetDiscoverableBluetoothDevices();

        BluetoothDeviceScript[] bluetoothDevices = new BluetoothDeviceScript[lstFoundBluetoothDevices.size()];
        for (int i = 0; i < lstFoundBluetoothDevices.size(); i++) {
            bluetoothDevices[i] = lstFoundBluetoothDevices.get(i);
        }

        return new NativeArray(bluetoothDevices);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return TAG;
    }

    @Override
    public ScriptStack getScope() {
        // Requires appData to also be a ScriptEnvironment; otherwise the cast throws
        // ClassCastException.
        return ((ScriptEnvironment) appData).getStack();
    }

    public IXoneApp getAppData() {
        return appData;
    }

    // ----- Additional JavaScript functions -----

    @ScriptAllowed
    @Keep
    public BluetoothSerialPort requestEnableBluetooth(Object... args) {
        // Both callbacks must be present. If Bluetooth is already on, onEnabled runs right away on
        // the calling thread. Otherwise the system request is started and its result goes to
        // EnableResultListener.
        Utils.checkArgsPresent("RequestEnableBluetooth", args);
        Utils.checkArgCount("RequestEnableBluetooth", args, 1);
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // Only one argument, use a structure as callback parameters
        NativeObject params = (NativeObject) args[0];
        Object onEnabled = ScriptUtils.getRawOr(params, "onEnabled", null);
        Object onDenied = ScriptUtils.getRawOr(params, "onDenied", null);
        if (onEnabled == null) {
            throw new IllegalArgumentException("RequestEnableBluetooth" + "(): Empty onEnabled callback argument");
        }
        if (onDenied == null) {
            throw new IllegalArgumentException("RequestEnableBluetooth" + "(): Empty onDenied callback argument");
        }

        IXoneObject selfObject = getSelfObject();

        if (bluetoothAdapter.isEnabled()) {
            invokeCallback(selfObject, onEnabled);
            return this;
        }

        // Ask the user to enable bluetooth, the result is delivered to the listener
        try {
            // If there is no launcher, or starting the request throws, the error is only printed
            // and neither callback runs; the method returns this in every case.
            ResultLauncher launcher = (ResultLauncher) ((AppContext) context).getFragmentManager();
            if (launcher != null) {
                EnableResultListener responseHandler = new EnableResultListener(selfObject, onEnabled, onDenied);
                launcher.registerResultCallback(responseHandler);

                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                launcher.startActivityForResult(enableBluetoothIntent, responseHandler.getRequestCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    @ScriptAllowed
    public BluetoothSerialPort sleep(Object... args) {
        Utils.checkArgsPresent("Sleep", args);
        Utils.checkArgCount("Sleep", args, 1);
        // Sleeps for the given number of milliseconds, 100 when the value cannot be converted; an
        // interruption is rethrown unchecked.
        sleepUnsafe(ValueConverter.toLongOr(args[0], 100L));
        return this;
    }

    @ScriptAllowed
    public boolean isOpen() {
        // Checks only that both streams exist, not whether the socket is still connected.
        return is != null && os != null;
    }
}
