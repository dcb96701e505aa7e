package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import java.util.Map;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Throwables;

import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.exception.BluetoothDisabledException;
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException;
import no.nordicsemi.android.ble.exception.InvalidRequestException;
import no.nordicsemi.android.ble.exception.RequestFailedException;

import app.ble.uart.UartBleClient;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import app.core.ErrorReporter;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ActivityHost2;
import app.core.AppContext;

@Keep
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@ScriptAllowed
@SuppressLint("MissingPermission")
public final class BleSerialPort extends BaseFunction implements
        IRuntimeObject, BluetoothAdapter.LeScanCallback {

    private static final String TAG = "BleSerialPort";
    private static final long DEFAULT_CONNECT_TIMEOUT = 10000L; // 10 secs
    private final Context context;
    private final BluetoothAdapter btAdapter;
    private final UartBleClient bleTelitManager;
    private boolean bDebugMode;
    private Object jsScanCallback;
    private IXoneObject selfObject;

    /**
     * Creates a new BLE serial port attached to the given context.
     * @param ctx the Android context.
     */
    public BleSerialPort(Context ctx) {
        // Only the application context is kept, so the port does not hold on to the caller's
        // component.
        context = ctx.getApplicationContext();
        bDebugMode = true;
        btAdapter = Utils.getBluetoothAdapter();
        bleTelitManager = new UartBleClient(context);
        // Debug mode starts on, and the manager is kept in the same state; setDebugMode changes
        // both together.
        bleTelitManager.setDebugMode(bDebugMode);
        XOneJavascript.addFunctions(this);
    }

    private void DebugLog(CharSequence msg) {
        if(!TextUtils.isEmpty(msg) && isDebugMode()) {
            Utils.logMessage(TAG, msg);
        }
    }

    @SuppressLint("MissingPermission")
    private void doScanThread(long timeout) {
        Thread.currentThread().setName("ScanTimeoutThread");

        // An interrupt ends the timer without stopping the scan.
        try {
            Thread.sleep(timeout);
            getBluetoothAdapter().stopLeScan(this);
        } catch (InterruptedException ie) {
            //Ignore
        } catch (Exception e) {
            //something went wrong, report it
            handleError(e);
        }
    }

    private void enableBluetooth(String functionName) {
        if(!btAdapter.isEnabled()) {
            DebugLog("Bluetooth is not enabled. Trying to enable it now");
            boolean bSuccess = btAdapter.enable();
            if (!bSuccess) {
                throw new IllegalStateException(functionName + "(): Cannot enable bluetooth adapter");
            }
        }

        // enable() only starts switching the adapter on, so isEnabled() can still be false after
        // it succeeds. This loop polls every 500 ms and calls enable() again each time, with no
        // time limit.
        while(!btAdapter.isEnabled()) {
            DebugLog("Sleeping for 500 ms until adapter is enabled");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt during the wait is rethrown unchecked, so the calling script call
                // fails instead of going on with the adapter off.
                throw Throwables.propagate(e);
            }

            btAdapter.enable();
        }
    }

    private AppContext getApp() {
        return (AppContext) getContext().getApplicationContext();
    }

    private ActivityHost2 getLastEditView() {
        AppContext mainApp = getApp();
        Object fragmentManager = mainApp.getFragmentManager();
        ActivityHost2 currentActivity = fragmentManager instanceof ActivityHost2
                ? (ActivityHost2) fragmentManager : null;

        // A destroyed view counts as no view, so errors then go to printStackTrace.
        if (null != currentActivity && !currentActivity.isDestroyed()) {
            return currentActivity;
        }

        return null;
    }

    private IXoneObject getSelfObject() {
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (null == globalScope) {
            return null;
        }

        Object self = globalScope.get("self");
        // Only an IXoneObject counts as "self"; any other value gives null.
        if(self instanceof IXoneObject) {
            return (IXoneObject) self;
        }

        return null;
    }

    /**
     * Exceptions from the script callback are reported here, so they never propagate back into the
     * connection request.
     */
    private void onConnectRequestCompleted(final Object onConnectedCallback) {
        try {
            XOneJavascript.invokeOnObject(onConnectedCallback);
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void onConnectRequestFailed(final Object onErrorCallback, int error) {
        try {
            XOneJavascript.invokeOnObject(onErrorCallback, error);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Strings are written as text. Numbers are cut to an int and sent through writeUint8, so 3.9
     * is sent as 3. Any other type, including null, writes nothing and raises no error.
     */
    private void writeValue(final Object argValue) {
        if (argValue instanceof CharSequence) {
            bleTelitManager.writeText(argValue.toString());
        } else if (argValue instanceof Number) {
            bleTelitManager.writeByte(((Number) argValue).intValue());
        }
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] arguments) {
        // The VBScript entry points all throw; this object is usable from JavaScript only.
        throw new UnsupportedOperationException(getName() + " is not available on VBScript");
    }

    @Override
    public MethodSignature GetTypeInfo(String funcName) {
        throw new UnsupportedOperationException(getName() + " is not available on VBScript");
    }

    @Override
    public Object Invoke(String functionName, invocation.CallContext context, Object[] arguments) {
        throw new UnsupportedOperationException(getName() + " is not available on VBScript");
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling this object from script yields a new, independent port with its own manager,
        // sharing only the application context.
        return new BleSerialPort(context);
    }

    /**
     * Connects to a BLE device specified by the address argument.
     *
     * Connect(mac);
     *
     * Usage example (Javascript):
     *
     *   var mySerial = new BleSerialPort;
     *   mySerial.Connect("00112233445566");
     *
     * A timeout value can be also specified:
     *
     *   mySerial.Connect("00112233445566", 5000);
     *
     * The default timeout is 10 seconds.
     *
     * There are also async versions of the above Connect() calls. You can specify an
     * object with connection data as its single parameter:
     *
     *   mySerial.Connect({
     *       macAddress: "001234566",
     *       timeout: 5000,
     *       onConnected: function() {
     *           // device is now connected. call Write()/Read()/etc
     *       },
     *       onError: function(errorCode) {
     *           // something went wrong
     *       }
     *   });
     *
     * The timeout parameter is optional. If both the onConnected and onError callbacks
     * are specified, Connect() will not wait for the device to connect. Instead, it will
     * immediately return and the onConnected callback will be invoked when the device is
     * connected, or else the onError callback with an error code.
     *
     * If the onConnected and onError callbacks are not both specified, the function will
     * behave as the synchronous Connect() as described above, i.e., it will block until
     * the connection is complete or a timeout.
     * @param funcArgs The function arguments.
     */
    @ScriptAllowed
    public void connect(final Object... funcArgs) {
        final String functionName = "Connect";
        Utils.checkArgsPresent(functionName, funcArgs);
        // Up to four arguments pass this check, but only the first two are used, and only in the
        // non-object form.
        Utils.checkArgRange(functionName, funcArgs, 1, 4);  // macAddress [, timeout]

        final Object argFirst = funcArgs[0];
        final boolean bWantsAsync;
        final String macAddress;
        final long connectTimeout;
        final Object onConnectedCallback, onErrorCallback;

        if(argFirst instanceof NativeObject) {
            // Async mode
            bWantsAsync = true;
            final NativeObject argObject = (NativeObject)argFirst;
            macAddress = ScriptUtils.getStringOr(argObject, "macAddress", null);
            connectTimeout = ScriptUtils.getLong(argObject, "timeout", DEFAULT_CONNECT_TIMEOUT);
            onConnectedCallback = ScriptUtils.getRawOr(argObject, "onConnected", null);
            onErrorCallback = ScriptUtils.getRawOr(argObject, "onError", null);
        } else {
            // Sync
            bWantsAsync = false;
            macAddress = StringUtils.toStringOr(argFirst, null);
            // A second argument that does not parse as a number falls back to 10000 ms instead of
            // failing.
            connectTimeout = (funcArgs.length > 1) ? ValueConverter.toLongOr(funcArgs[1], DEFAULT_CONNECT_TIMEOUT) : DEFAULT_CONNECT_TIMEOUT;
            onConnectedCallback = onErrorCallback = null;
        }

        // This also catches an options object with no macAddress member, which yields null.
        if(TextUtils.isEmpty(macAddress)) {
            throw new IllegalArgumentException(functionName + "(): Empty MAC address");
        }

        enableBluetooth(functionName);

        // Android rejects a malformed address here with IllegalArgumentException, before any
        // connection work starts.
        BluetoothDevice btDevice = btAdapter.getRemoteDevice(macAddress);
        ConnectRequest connectTask = bleTelitManager.connect(btDevice);
        connectTask.timeout(connectTimeout);

        // Async mode needs both callbacks. An object with only onConnected or only onError blocks
        // like the sync form, and the callback it gave is never called. The timeout applies in
        // both modes.
        if(bWantsAsync && onConnectedCallback != null && onErrorCallback != null) {
            final Object fOnConnectedCallback = onConnectedCallback;
            connectTask.done(device -> onConnectRequestCompleted(fOnConnectedCallback));
            final Object fOnErrorCallback = onErrorCallback;
            connectTask.fail((device, errorCode) -> onConnectRequestFailed(fOnErrorCallback, errorCode));
            connectTask.enqueue();
        } else {
            try {
                connectTask.await();
            } catch (InterruptedException | RequestFailedException | DeviceDisconnectedException
                     | BluetoothDisabledException | InvalidRequestException e) {
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * Disconnects from the currently connected device.
     *
     * Disconnect();
     */
    @ScriptAllowed
    public void disconnect() {
        // The disconnect is only queued; Disconnect() returns before the link is closed.
        if((bleTelitManager != null)) {
            bleTelitManager.disconnect().enqueue();
        }
    }

    /**
     * Returns the instance of the Bluetooth adapter.
     * @return The Bluetooth adapter instance.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return btAdapter;
    }

    /**
     * Returns the Android application context.
     * @return The Android context.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Returns the default method for this object.
     * @return Script function name.
     */
    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * Returns the user visible name for this object.
     * @return User visible name.
     */
    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public ScriptStack getScope() {
        throw new UnsupportedOperationException(getName() + " is not available on VBScript");
    }

    /**
     * Handles an error.
     * @param e The exception to process.
     */
    public void handleError(Throwable e) {
        // A null throwable is ignored.
        if(e == null) {
            return;
        }

        ErrorReporter lastView = getLastEditView();

        if (lastView != null) {
            lastView.logError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Invokes the callback in a safe way.
     */
    public void invokeCallback(Object callback, Object... arguments) {
        if(null == callback) {
            return;
        }

        // With no global scope there is nothing to swap, so the callback runs without setting
        // "self".
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if(null == scope) {
            XOneJavascript.invokeOnObject(callback, arguments);
            return;
        }

        // Makes sure the self object is correctly set for the callback execution.
        Object oldSelf = ScriptableObject.getProperty(scope, "self");
        ScriptableObject.putProperty(scope, "self", selfObject);

        // The finally block puts the previous "self" back even when the callback throws, so the
        // global scope is never left pointing at this port's selfObject.
        try {
            XOneJavascript.invokeOnObject(callback, arguments);
        } finally {
            ScriptableObject.putProperty(scope, "self", oldSelf); // restores old self object
        }
    }

    public boolean isDebugMode() {
        return bDebugMode;
    }

    /**
     * Only the first device seen after a successful invokeCallback is reported, because the scan
     * is stopped right after it. If the callback throws, stopLeScan is skipped, the scan keeps
     * running and later devices are reported too.
     */
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        if(jsScanCallback == null) {
            return;
        }

        try {
            String bleName = bluetoothDevice.getName();
            String bleAddress = bluetoothDevice.getAddress();
            // A device may not report a name, so the callback always receives strings, never null.
            if (bleName == null) {
                bleName = "";
            }
            if (bleAddress == null) {
                bleAddress = "";
            }

            invokeCallback(jsScanCallback, bleName, bleAddress);
            btAdapter.stopLeScan(this);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Reads a string from the serial port.
     * @param funcArgs The function arguments.
     * @return The data read.
     */
    @ScriptAllowed
    public String readString(Object... funcArgs) {
        // Two arguments are accepted, but only the first is passed on, as the length.
        Utils.checkArgRange("ReadString", funcArgs, 0, 2);
        Object lengthArg = Utils.getArgOrNull(funcArgs, 0, null);
        String strRead = bleTelitManager.readStringValue(lengthArg);

        // A null read becomes "". Only one trailing CR+LF is cut: "OK\r\n" gives "OK", and "OK\n"
        // stays unchanged.
        if(strRead == null) {
            strRead = "";
        } else if(strRead.endsWith("\r\n")) {
            // Cut trailing CR+LF
            strRead = strRead.substring(0, strRead.length() - 2);
        }

        return strRead;
    }

    /**
     * Reads a byte from the serial port.
     * @param funcArgs The function arguments.
     * @return The byte read.
     */
    @ScriptAllowed
    public int readUint8(Object... funcArgs) {
        // Two arguments are accepted, but only the first is passed on, as the timeout.
        Utils.checkArgRange("ReadUint8", funcArgs, 0, 2);
        Object timeoutArg = Utils.getArgOrNull(funcArgs, 0, null);
        return bleTelitManager.readIntValue(timeoutArg);
    }

    @ScriptAllowed
    public void setDebugMode(Object... funcArgs) {
        final String functionName = "SetDebugMode";
        Utils.checkArgsPresent(functionName, funcArgs);
        Utils.checkArgCount(functionName, funcArgs, 1);

        Object modeArg = funcArgs[0];
        bDebugMode = StringUtils.toBoolean(modeArg);

        if(bleTelitManager != null) {
            bleTelitManager.setDebugMode(bDebugMode);
        }
    }

    /**
     * Sets a callback to process notifications from the serial port.
     *
     * SetNotificationCallback(uuid, callback).
     *
     * Arguments:
     *   uuid - The notification characteristic UUID.
     *   callback - The callback to invoke when a notification is received (function(value)).
     *
     * Example (Javascript):
     *   bleSerialPort.SetNotificationCallback("2A6D", function(notification) {
     *      // Do something with the notification string
     *   });
     *
     * The given callback will be called with the notification value as a string and not
     * as an array of bytes. Any specific processing of data bytes, should be done by the
     * user callback.
     * @param funcArgs The function arguments.
     */
    @ScriptAllowed
    public void setNotificationCallback(Object... funcArgs) {
        final String functionName = "SetNotificationCallback";
        Utils.checkArgCount(functionName, funcArgs, 2);

        Object argUuid = funcArgs[0];
        Object argCallback = funcArgs[1];
        final String strUuid = StringUtils.toStringOr(argUuid, null);

        if(TextUtils.isEmpty(strUuid)) {
            throw new IllegalArgumentException(functionName + "(): Empty UUID argument");
        }

        if(argCallback == null) {
            throw new IllegalArgumentException(functionName + "(): Empty callback argument");
        }

        Map<String, BluetoothGattCharacteristic> mapGattChars = bleTelitManager.characteristicsByUuid();
        // The characteristic is looked up by the exact UUID string given; nothing here changes
        // case or format.
        BluetoothGattCharacteristic ntfChar = mapGattChars.get(strUuid);
        if(ntfChar == null) {
            throw Throwables.throwIo(functionName + "(): Gatt characteristic not found");
        }

        final Object fNtfCallback = argCallback;
        // The handler is set before notifications are enabled below, so the first notification
        // already has a callback.
        bleTelitManager.setNotificationCallback(ntfChar).with((btGatt, bleResponse) -> {
            String strNotification = bleResponse.getStringValue(0);
            if(strNotification == null) {
                strNotification = "";
            }
            // This calls the script directly, not through invokeCallback, so "self" is not swapped
            // for notifications.
            XOneJavascript.invokeOnObject(fNtfCallback, strNotification);
        });

        bleTelitManager.enableNotifications(ntfChar).enqueue();
    }

    /**
     * Starts scanning for Bluetooth LE devices.
     *
     * StartLeScan(callbackScanCB[, scanTimeout]);
     *
     * Arguments:
     * callbackScanCB - A callback to call with a discovered device (function(deviceName, macAddress) {...}).
     * The function parameters are Strings. The scan is stopped after the first device is reported.
     *
     * scanTimeout - Scanning timeout in milliseconds. If zero or not specified, the scan is not
     * stopped by a timeout.
     *
     * A single object with "callback" and "timeout" members can be given instead.
     * @param funcArgs The function arguments.
     */
    @ScriptAllowed
    public void startLeScan(Object... funcArgs) {
        final String functionName = "StartLeScan";
        Utils.checkArgsPresent(functionName, funcArgs);
        Utils.checkArgRange(functionName, funcArgs, 1, 2);
        final Object argFirst = funcArgs[0];
        final long scanTimeout;

        if(argFirst instanceof NativeObject) {
            NativeObject argObject = (NativeObject) argFirst;
            jsScanCallback = ScriptUtils.getRawOr(argObject, "callback", null);
            scanTimeout = ScriptUtils.getLong(argObject, "timeout", 0L);
        } else {
            jsScanCallback = argFirst;
            scanTimeout = funcArgs.length > 1 ? ValueConverter.toLongOr(funcArgs[1], 0L) : 0L;
        }

        if(jsScanCallback == null) {
            throw new IllegalArgumentException(functionName + "(): Empty scan callback argument");
        }

        enableBluetooth(functionName);
        // "self" is captured at scan start so that later scan callbacks, which arrive on another
        // thread, see the object that started the scan.
        selfObject = getSelfObject();

        if(!btAdapter.startLeScan(this)) {
            throw new IllegalStateException(functionName + "(): Could not start BLE scan");
        }

        // A timeout of 0 (the default) or less starts no timer. The scan then ends only on the
        // first result or on StopLeScan().
        if(scanTimeout > 0) {
            // The sleep runs on its own thread so StartLeScan() returns at once. Each call with a
            // timeout starts another thread; an earlier timer can stop a newer scan.
            new Thread(() -> {
                long timeout = scanTimeout;
                doScanThread(timeout); }
            ).start();
        }
    }

    /**
     * Stops a scan for Bluetooth LE devices previously started with StartLeScan().
     */
    @ScriptAllowed
    public void stopLeScan(Object ...funcArgs) {
        // Any arguments are ignored.
        btAdapter.stopLeScan(this);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "BleSerialPort";
    }

    /**
     * Writes data to the serial port.
     * @param funcArgs A numeric or a string data argument.
     */
    @ScriptAllowed
    public void write(Object... funcArgs) {
        Utils.checkArgsPresent("Write", funcArgs);
        Utils.checkArgCount("Write", funcArgs, 1);
        final Object dataArg = funcArgs[0];

        writeValue(dataArg);
    }
}
