/*
 * Wraps one Bluetooth LE device found by a scan as an object that scripts drive through Invoke,
 * which dispatches by case-insensitive method name to read scan data, connect, discover services,
 * and read or write characteristics. Connect opens a GATT connection and passes this object to a
 * GattCallbackAdapter as the GattEventListener, so the on... methods below receive that
 * connection's events and then call the script callbacks stored by the earlier request. State is
 * shared through mutable fields: the gatt handle, one stored callback per event kind, the read
 * format and the discovered service list. DiscoverServices, WriteCharacteristic and
 * ReadCharacteristic all throw until Connect has set a gatt.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;
import app.javascript.ScriptUtils;
import app.script.ScriptDescriptor;
import invocation.CallContext;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.typedarrays.NativeInt8Array;
import org.mozilla.javascript.NativeObject;

import app.core.ErrorReporter;
import app.core.GattCallbackAdapter;
import core.BleStatusNames;
import app.core.GattEventListener;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.StateConstants;

@ScriptAllowed
public final class BleDeviceScript extends BaseFunction implements IRuntimeObject, GattEventListener
{
    /**
     * Script method descriptors, keyed by lower-cased name and built once when the class loads.
     * GetTypeInfo lower-cases its lookup the same way, so "GETRSSI" and "GetRssi" find the same
     * entry.
     */
    public static final Map typeInfoByName = createTypeInfoData();

    /**
     * Holds the application context. connectGatt uses it, and getApp casts it to AppContext.
     */
    public final Context context;
    public final BleManager bleManager;
    public final BluetoothDevice device;

    /**
     * RSSI and raw advertising bytes are captured once at scan time and never refreshed, so
     * GetRssi reports the value from the scan, not live signal strength.
     */
    public final int rssi;
    public final byte[] scanRecordBytes;

    /**
     * The current GATT connection. It is null before Connect and after Disconnect, and
     * onConnectionStateChange reassigns it when a connection comes up.
     */
    public BluetoothGatt gatt;
    /**
     * True only while an automatic discovery started by a successful connect is pending.
     * onServicesDiscovered uses it to decide whether a discovery result answers that connect or an
     * explicit DiscoverServices call.
     */
    public boolean servicesDiscoveryStarted;
    /**
     * Set from Connect's "discoverServices" option, which defaults to true. When true, the connect
     * callback waits until services are discovered.
     */
    public boolean discoverOnConnect;
    /**
     * Format name of the most recent ReadCharacteristic. onCharacteristicRead passes it to
     * readValueByFormat, so overlapping reads all decode with the last format set.
     */
    public String valueFormat;

    /**
     * The script "self" object captured at Connect. invokeCallback binds it as global "self" while
     * any callback runs.
     */
    public IXoneObject selfObject;

    /**
     * One slot per event kind. Each new request of that kind overwrites the slot, so only the
     * latest caller's callback is invoked.
     */
    public Object connectCallback;
    public Object disconnectCallback;
    public Object errorCallback;
    public Object writeCompletedCallback;
    public Object readCompletedCallback;
    public Object writeErrorCallback;
    public Object readErrorCallback;
    public Object servicesDiscoveredCallback;

    /**
     * Service UUID strings from the last onServicesDiscovered. It stays null until the first
     * discovery completes.
     */
    public List discoveredServices;

    /**
     * Builds the object from a scan result. A missing scan record becomes an empty array, so
     * getScanRecord and toString never receive null.
     */
    public BleDeviceScript(@NonNull final Context context, @NonNull final BleManager bleManager, @NonNull final ScanResult scanResult)
    {
        this.context = context.getApplicationContext();

        this.bleManager   = bleManager;
        this.device       = scanResult.getDevice();
        this.rssi         = scanResult.getRssi();
        final ScanRecord scanRecord = scanResult.getScanRecord();
        if ( null != scanRecord )
        {
            this.scanRecordBytes = scanRecord.getBytes();
        }
        else
        {
            this.scanRecordBytes = new byte[0];
        }

        XOneJavascript.addFunctions(this);
    }

    /**
     * Used when the device, RSSI and record bytes are known without a ScanResult. A null byte
     * array maps to an empty one, as in the other constructor.
     */
    public BleDeviceScript(@NonNull final Context context, @NonNull final BleManager bleManager, @NonNull final BluetoothDevice device, final int rssi, @Nullable final byte[] scanRecordBytes)
    {
        this.context = context.getApplicationContext();

        this.bleManager = bleManager;
        this.device = device;
        this.rssi = rssi;
        this.scanRecordBytes = ( null != scanRecordBytes ) ? scanRecordBytes : new byte[0];

        XOneJavascript.addFunctions(this);
    }

    /**
     * Null or empty messages are dropped before forwarding, so callers can pass optional text
     * without checking it.
     */
    private void DebugLog(@Nullable final CharSequence message)
    {
        if ( TextUtils.isEmpty(message) )
        {
            return;
        }

        this.bleManager.DebugLog(message);
    }

    /**
     * Decodes the characteristic's current value from offset 0 according to a format name. A null
     * or empty format becomes "string", and an unrecognised name falls into the same "string" case
     * through the default label. Integer formats return an Integer and float formats a Float.
     * "buffer" returns the raw byte array unchanged.
     */
    @Nullable
    public static Object readValueByFormat(@NonNull final BluetoothGattCharacteristic chr, @Nullable final String valueFormat)
    {
        final String normalizedValueFormat = ( TextUtils.isEmpty(valueFormat) ) ? "string" : valueFormat;
        switch ( normalizedValueFormat )
        {
            default:
            case "string": return chr.getStringValue(0);
            case "uint8" : return chr.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8  , 0);
            case "uint16": return chr.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16 , 0);
            case "uint32": return chr.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32 , 0);
            case "sint8" : return chr.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8  , 0);
            case "sint16": return chr.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16 , 0);
            case "sint32": return chr.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32 , 0);
            case "float" : return chr.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 0);
            case "sfloat": return chr.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 0);
            case "buffer": return chr.getValue();
        }
    }

    /**
     * Registers one descriptor per script-callable method, all at StateConstants.firstState. Only
     * Connect, DiscoverServices, WriteCharacteristic and ReadCharacteristic declare their single
     * "Parameters" argument. Keys are lower-cased to match Invoke and GetTypeInfo.
     */
    private static Map createTypeInfoData()
    {
        final Map map = new Hashtable();

        final ScriptDescriptor getDeviceNameDescriptor = new ScriptDescriptor("GetDeviceName", StateConstants.firstState);
        map.put(getDeviceNameDescriptor.getName().toLowerCase(Locale.US), getDeviceNameDescriptor);

        final ScriptDescriptor getUuidDescriptor = new ScriptDescriptor("GetUuid", StateConstants.firstState);
        map.put(getUuidDescriptor.getName().toLowerCase(Locale.US), getUuidDescriptor);

        final ScriptDescriptor getRssiDescriptor = new ScriptDescriptor("GetRssi", StateConstants.firstState);
        map.put(getRssiDescriptor.getName().toLowerCase(Locale.US), getRssiDescriptor);

        final ScriptDescriptor getScanRecordDescriptor = new ScriptDescriptor("GetScanRecord", StateConstants.firstState);
        map.put(getScanRecordDescriptor.getName().toLowerCase(Locale.US), getScanRecordDescriptor);

        final ScriptDescriptor connectDescriptor = new ScriptDescriptor("Connect", StateConstants.firstState);
        connectDescriptor.addParameter("Parameters", 8, false);
        map.put(connectDescriptor.getName().toLowerCase(Locale.US), connectDescriptor);

        final ScriptDescriptor disconnectDescriptor = new ScriptDescriptor("Disconnect", StateConstants.firstState);
        map.put(disconnectDescriptor.getName().toLowerCase(Locale.US), disconnectDescriptor);

        final ScriptDescriptor discoverServicesDescriptor = new ScriptDescriptor("DiscoverServices", StateConstants.firstState);
        discoverServicesDescriptor.addParameter("Parameters", 8, false);
        map.put(discoverServicesDescriptor.getName().toLowerCase(Locale.US), discoverServicesDescriptor);

        final ScriptDescriptor getServicesDescriptor = new ScriptDescriptor("GetServices", StateConstants.firstState);
        map.put(getServicesDescriptor.getName().toLowerCase(Locale.US), getServicesDescriptor);

        final ScriptDescriptor writeCharacteristicDescriptor = new ScriptDescriptor("WriteCharacteristic", StateConstants.firstState);
        writeCharacteristicDescriptor.addParameter("Parameters", 8, false);
        map.put(writeCharacteristicDescriptor.getName().toLowerCase(Locale.US), writeCharacteristicDescriptor);

        final ScriptDescriptor readCharacteristicDescriptor = new ScriptDescriptor("ReadCharacteristic", StateConstants.firstState);
        readCharacteristicDescriptor.addParameter("Parameters", 8, false);
        map.put(readCharacteristicDescriptor.getName().toLowerCase(Locale.US), readCharacteristicDescriptor);

        return map;
    }

    /**
     * The context field already holds the application context. The cast requires the application
     * class to be an AppContext and otherwise throws ClassCastException.
     */
    private AppContext getApp()
    {
        return (AppContext) this.context.getApplicationContext();
    }

    /**
     * A null callback is a no-op, so events for which the script supplied no handler are skipped
     * silently.
     */
    private void invokeCallback(@Nullable final Object callback, @Nullable final Object... args)
    {
        if ( null == callback )
        {
            return;
        }

        // Without a global scope, the callback runs with no "self" rebinding.
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if ( null == scope )
        {
            XOneJavascript.invokeOnObject(callback, args);
        }
        else
        {
            // Run the callback with "self" pointing to the object that was current when connecting
            final Object previousSelfPropertyValue = ScriptableObject.getProperty(scope, "self");
            ScriptableObject.putProperty(scope, "self", this.selfObject);

            try
            {
                XOneJavascript.invokeOnObject(callback, args);
            }
            finally
            {
                // The previous "self" is restored in finally even when the callback throws. The
                // exception still reaches the calling listener method, whose catch block handles
                // it.
                ScriptableObject.putProperty(scope, "self", previousSelfPropertyValue);
            }
        }
    }

    /**
     * Unknown names return null here rather than throwing, unlike Invoke.
     */
    @Override
    public MethodSignature GetTypeInfo(final String name)
    {
        final String gobjname = name.toLowerCase(Locale.US);
        if ( typeInfoByName.containsKey(gobjname))
        {
            return (MethodSignature) typeInfoByName.get(gobjname);
        }

        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] start)
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "BleDevice";
    }

    @Override
    public String getDefaultMethod()
    {
        return null;
    }

    @Override
    public ScriptStack getScope()
    {
        return null;
    }


    /**
     * The name is lower-cased before the switch, so scripts may call methods in any letter case.
     * Names not listed throw IllegalArgumentException carrying this object's name.
     */
    @Override
    public Object Invoke(final String name, CallContext callContext, final Object[] args)
    {
        final String command = name.toLowerCase(Locale.US);
        switch ( command )
        {
            default: throw new IllegalArgumentException(this.getName() + ": Function/method/property " + name + " not implemented.");
            case "getdevicename"        : return getDeviceName();
            case "getuuid"              : return getUuid();
            case "getrssi"              : return getRssi();
            case "getscanrecord"        : return getScanRecord();
            case "connect"              : return connect(args);
            case "disconnect"           : return disconnect();
            case "discoverservices"     : return discoverServices(args);
            case "getservices"          : return getServices();
            case "writecharacteristic"  : return writeCharacteristic(args);
            case "readcharacteristic"   : return readCharacteristic(args);
        }
    }

    /**
     * Needs exactly one script object argument. A non-object argument fails the NativeObject cast
     * with ClassCastException. Returns this immediately, and the connection result arrives later
     * through onConnectionStateChange.
     */
    @ScriptAllowed
    @NonNull
    public BleDeviceScript connect(@Nullable final Object... args)
    {
        Utils.checkArgCount("Connect", args, 1);
        final NativeObject param = (NativeObject) args[0];

        this.connectCallback     = ScriptUtils.getRawOr(param, "onConnected", null);
        this.disconnectCallback  = ScriptUtils.getRawOr(param, "onDisconnected", null);
        this.errorCallback       = ScriptUtils.getRawOr(param, "onError", null);
        this.discoverOnConnect   = ScriptUtils.getBoolean(param, "discoverServices", true);

        // Any earlier connection is closed before the field is replaced, so its resources are
        // released and it no longer holds a handle.
        if ( null != this.gatt )
        {
            this.gatt.close();
        }
        // With autoConnect false, Android attempts a direct connection now instead of waiting for
        // the device to become available.
        this.gatt = this.device.connectGatt(this.context, false, new GattCallbackAdapter(this));

        // Captured after the connection request, so callbacks later run with the "self" that was
        // current when Connect was called.
        this.selfObject = getSelfObject();

        return this;
    }

    /**
     * Does nothing when no gatt is held. Otherwise it requests a disconnect; the gatt object is
     * closed in onConnectionStateChange when the disconnected state arrives.
     */
    @ScriptAllowed
    @NonNull
    public BleDeviceScript disconnect()
    {
        if ( null == this.gatt )
        {
            return this;
        }

        this.gatt.disconnect();
        // Clearing the field makes later read, write and discovery calls throw "not connected" at
        // once.
        this.gatt = null;

        return this;
    }

    /**
     * onServicesDiscovered is mandatory and is checked before the connection. The callback is
     * therefore stored even when the call then throws because no gatt exists. The service list
     * arrives later in onServicesDiscovered.
     */
    @ScriptAllowed
    @NonNull
    public BleDeviceScript discoverServices(@Nullable final Object... args)
    {
        final String commandName = "DiscoverServices";
        Utils.checkArgCount(commandName, args, 1);

        final NativeObject param = (NativeObject) args[0];

        this.servicesDiscoveredCallback = ScriptUtils.getRaw(param, "onServicesDiscovered");
        if ( null == this.servicesDiscoveredCallback )
        {
            throw new IllegalArgumentException(commandName + "(): Empty onServicesDiscovered callback");
        }

        if ( null == this.gatt )
        {
            throw new IllegalStateException(commandName + "(): Device not connected yet");
        }

        this.gatt.discoverServices();
        return this;
    }

    /**
     * A null or empty device name is returned as "" so scripts always receive a string.
     */
    @ScriptAllowed
    @NonNull
    public String getDeviceName()
    {
        final String name = this.device.getName();
        return ( TextUtils.isEmpty(name) ) ? "" : name;
    }

    /**
     * Takes the host from the application's fragment manager. Returns null when there is none or
     * it is closing, which makes handleErrorByFramework fall back to printing the stack trace.
     */
    @Nullable
    public final ActivityHost2 getLastEditView()
    {
        final AppContext appContext = getApp();
        final ActivityHost2 activityHost2 = (ActivityHost2) appContext.getFragmentManager();

        if ( ( null == activityHost2 ) || activityHost2.isClosing() )
        {
            return null;
        }

        return activityHost2;
    }

    /**
     * Returns an empty script array until a discovery has produced at least one service.
     */
    @ScriptAllowed
    public NativeArray getServices()
    {
        if ( ( null == this.discoveredServices ) || this.discoveredServices.isEmpty() )
        {
            return new NativeArray(0L);
        }

        return JsConversions.listToScriptable(this.discoveredServices);
    }

    @ScriptAllowed
    public int getRssi()
    {
        return this.rssi;
    }

    /**
     * Int8Array elements are signed, so advertising bytes above 127 appear to scripts as negative
     * numbers.
     */
    @ScriptAllowed
    @NonNull
    public NativeInt8Array getScanRecord()
    {
        return JsConversions.bytesToInt8Array(this.scanRecordBytes);
    }

    /**
     * Returns the device's hardware address as its identifier, not a GATT service UUID.
     */
    @ScriptAllowed
    public String getUuid()
    {
        return this.device.getAddress();
    }

    /**
     * Lists the device, RSSI and scan record, with the record formatted by Utils.bytesToHexList.
     */
    @Override
    @ScriptAllowed
    @NonNull
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("BleDeviceScript object.");
        if ( null != this.device )
        {
            builder.append("\nBluetooth device: ");
            builder.append(this.device);
        }

        builder.append("\nRSSI: ");
        builder.append(this.rssi);
        builder.append("\nScan record: ");
        builder.append(Utils.bytesToHexList(this.scanRecordBytes));

        return builder.toString();
    }

    /**
     * Only the four status values in the condition are handled. An event with any other status is
     * ignored completely, including a disconnection, so no callback runs and gatt is not closed.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
    {
        // Only these status codes are handled, any other is ignored
        if ( status == BluetoothGatt.GATT_SUCCESS
                || status == 19
                || status == 133
                || status == BluetoothGatt.GATT_FAILURE )
        {
            try
            {
                // On connect the callback's gatt is stored. With automatic discovery, the connect
                // callback is held back until onServicesDiscovered. If discoverServices returns
                // false, only a log line is written.
                if ( newState == BluetoothProfile.STATE_CONNECTED )
                {
                    this.gatt = gatt;

                    if ( this.discoverOnConnect )
                    {
                        if ( gatt.discoverServices() )
                        {
                            DebugLog("Automatic service discovery after connect started");
                            this.servicesDiscoveryStarted = true;
                        }
                        else
                        {
                            DebugLog("Automatic service discovery after connect failed");
                        }
                    }
                    else
                    {
                        invokeCallback(this.connectCallback);
                    }
                }
                else if ( newState == BluetoothProfile.STATE_DISCONNECTED )
                {
                    // Status and state are turned into names before the gatt is closed. The
                    // disconnect callback receives both names as its two arguments.
                    final String statusStr = BleStatusNames.getGattStatusName(status);
                    final String stateStr = BleStatusNames.getConnectionStateName(newState);
                    gatt.close();
                    invokeCallback(this.disconnectCallback, statusStr, stateStr);
                }
            }
            catch ( final Exception error )
            {
                // Exceptions thrown by the script callbacks go to onError when one was given. If
                // onError itself throws, that error is reported through handleErrorByFramework.
                if ( null == this.errorCallback )
                {
                    handleErrorByFramework(error);
                }
                else
                {
                    try
                    {
                        final String errorString = Utils.describeException(error);
                        invokeCallback(this.errorCallback, errorString);
                    }
                    catch ( final Exception localError )
                    {
                        handleErrorByFramework(localError);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the UUID string list on each discovery, replacing the previous list. The flag
     * routes the result: after an automatic discovery the connect callback fires and the flag is
     * reset; otherwise the DiscoverServices callback receives the UUIDs as a script array.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
    {
        try
        {
            final List foundServices = gatt.getServices();
            this.discoveredServices = new ArrayList(foundServices.size());
            Iterator iterator = foundServices.iterator();
            while ( iterator.hasNext() )
            {
                final BluetoothGattService service = (BluetoothGattService) iterator.next();
                this.discoveredServices.add(service.getUuid().toString());
            }

            if ( this.servicesDiscoveryStarted )
            {
                invokeCallback(this.connectCallback);
                this.servicesDiscoveryStarted = false;
            }
            else
            {
                invokeCallback(this.servicesDiscoveredCallback, JsConversions.listToScriptable(this.discoveredServices));
            }
        }
        catch ( final Exception error )
        {
            handleErrorByFramework(error);
        }
    }

    /**
     * A non-success status calls the write-error callback with the status name. An exception from
     * the completion callback is also sent to the write-error callback; if that callback throws in
     * turn, the exception leaves this method.
     */
    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
    {
        try
        {
            if ( status != BluetoothGatt.GATT_SUCCESS )
            {
                invokeCallback(this.writeErrorCallback, BleStatusNames.getGattStatusName(status));
                return;
            }
            invokeCallback(this.writeCompletedCallback);
        }
        catch ( final Exception error )
        {
            final String errorString = Utils.describeException(error);
            invokeCallback(this.writeErrorCallback, errorString);
        }
    }

    /**
     * A successful read decodes the value with the format stored by the latest ReadCharacteristic
     * and converts it to a script value. Failures go to the read-error callback, handled the same
     * way as for writes.
     */
    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
    {
        try
        {
            if ( status != BluetoothGatt.GATT_SUCCESS )
            {
                invokeCallback(this.readErrorCallback, BleStatusNames.getGattStatusName(status));
                return;
            }
            final Object value = JsConversions.toScriptable(readValueByFormat(characteristic, this.valueFormat));
            invokeCallback(this.readCompletedCallback, value);
        }
        catch ( final Exception error )
        {
            final String errorString = Utils.describeException(error);
            invokeCallback(this.readErrorCallback, errorString);
        }
    }

    /**
     * This event and the descriptor, reliable-write, RSSI, MTU and PHY events below are received
     * but not forwarded to scripts.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {

    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {

    }


    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
    {

    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {

    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
    {

    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
    {

    }

    /**
     * Logs through the open host view when there is one, and prints the stack trace otherwise.
     */
    public final void handleErrorByFramework(@NonNull final Throwable error)
    {
        @Nullable final ErrorReporter lastEditView = getLastEditView();
        if ( null != lastEditView )
        {
            lastEditView.logError(error);
        }
        else
        {
            error.printStackTrace();
        }
    }

    /**
     * Returns null when there is no global scope or when the global "self" is not an IXoneObject.
     */
    @Nullable
    public final IXoneObject getSelfObject()
    {
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if ( null == scope )
        {
            return null;
        }

        final Object property = scope.get("self");
        if ( !( property instanceof IXoneObject ) )
        {
            return null;
        }

        return (IXoneObject) property;
    }

    /**
     * Checks run in this order: argument count, service, characteristic, value. The callbacks are
     * then stored, and only after that is the connection checked. Callbacks are therefore replaced
     * even when the call throws "not connected". UUID.fromString throws IllegalArgumentException
     * for malformed UUID text.
     */
    @ScriptAllowed
    @NonNull
    public BleDeviceScript writeCharacteristic(@Nullable final Object... args)
    {
        final String commandName = "WriteCharacteristic";
        Utils.checkArgCount(commandName, args, 1);

        final NativeObject param = (NativeObject) args[0];

        final String serviceUuid    = ScriptUtils.getStringOr(param, "service", null);
        final String charUuid       = ScriptUtils.getStringOr(param, "characteristic", null);
        final Object value          = ScriptUtils.getRawOr(param, "value", null);
        final Object onCompleted    = ScriptUtils.getRawOr(param, "onCompleted", null);
        final Object onError        = ScriptUtils.getRawOr(param, "onError", null);

        if ( TextUtils.isEmpty(serviceUuid) )
        {
            throw new IllegalArgumentException(commandName + "(): Empty service UUID");
        }

        if ( TextUtils.isEmpty(charUuid) )
        {
            throw new IllegalArgumentException(commandName + "(): Empty characteristic UUID");
        }

        if ( null == value )
        {
            throw new IllegalArgumentException(commandName + "(): Empty value");
        }

        this.writeCompletedCallback = onCompleted;
        this.writeErrorCallback     = onError;

        if ( null == this.gatt )
        {
            throw new IllegalStateException(commandName + "(): Device not connected yet");
        }

        final BluetoothGattService service = this.gatt.getService(UUID.fromString(serviceUuid));
        if ( null == service )
        {
            throw new IllegalStateException(commandName + "(): Service " + serviceUuid + " not found on remote device");
        }

        final BluetoothGattCharacteristic chr = service.getCharacteristic(UUID.fromString(charUuid));
        if ( null == chr )
        {
            throw new IllegalStateException(commandName + "(): Characteristic " + charUuid + " not found on service " + serviceUuid);
        }

        // Strings are set as text, and typed arrays and byte arrays as raw bytes. A Number is
        // truncated by intValue and written as one unsigned byte at offset 0: 3.7 becomes 3, and
        // only 0 to 255 fit in that byte.
        if ( value instanceof CharSequence )
        {
            chr.setValue(value.toString());
        }
        else if ( value instanceof NativeArrayBufferView )
        {
            final byte[] bytes = JsConversions.toByteArray((NativeArrayBufferView) value);
            chr.setValue(bytes);
        }
        else if ( value instanceof byte[] )
        {
            chr.setValue((byte[]) value);
        }
        else if ( value instanceof Number )
        {
            chr.setValue(((Number) value).intValue(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        else
        {
            throw new IllegalArgumentException(commandName + "(): Unknown parameter value type: " + value.getClass().getSimpleName());
        }

        // The outcome arrives asynchronously in onCharacteristicWrite, which uses the callbacks
        // stored above.
        this.gatt.writeCharacteristic(chr);
        return this;
    }

    /**
     * Mirrors writeCharacteristic, without a value. resultFormat defaults to "string". The
     * callbacks and format are stored before the connection check, and the decoded value arrives
     * in onCharacteristicRead.
     */
    @ScriptAllowed
    @NonNull
    public BleDeviceScript readCharacteristic(@Nullable final Object... args)
    {
        final String commandName = "ReadCharacteristic";
        Utils.checkArgCount(commandName, args, 1);

        final NativeObject param = (NativeObject) args[0];

        final String serviceUuid        = ScriptUtils.getStringOr(param, "service", null);
        final String charUuid           = ScriptUtils.getStringOr(param, "characteristic", null);
        final Object onCompleted        = ScriptUtils.getRawOr(param, "onCompleted", null);
        final Object onError            = ScriptUtils.getRawOr(param, "onError", null);
        final String resultFormat       = ScriptUtils.getStringOr(param, "resultFormat", "string");

        if ( TextUtils.isEmpty(serviceUuid) )
        {
            throw new IllegalArgumentException(commandName + "(): Empty service UUID");
        }

        if ( TextUtils.isEmpty(charUuid) )
        {
            throw new IllegalArgumentException(commandName + "(): Empty characteristic UUID");
        }

        this.readCompletedCallback      = onCompleted;
        this.readErrorCallback          = onError;
        this.valueFormat                = resultFormat;

        if ( null == this.gatt )
        {
            throw new IllegalStateException(commandName + "(): Device not connected yet");
        }

        final BluetoothGattService service = this.gatt.getService(UUID.fromString(serviceUuid));
        if ( null == service )
        {
            throw new IllegalStateException(commandName + "(): Service " + serviceUuid + " not found on remote device");
        }

        final BluetoothGattCharacteristic chr = service.getCharacteristic(UUID.fromString(charUuid));
        if ( null == chr )
        {
            throw new IllegalStateException(commandName + "(): Characteristic " + charUuid + " not found on service " + serviceUuid );
        }

        this.gatt.readCharacteristic(chr);
        return this;
    }
}
