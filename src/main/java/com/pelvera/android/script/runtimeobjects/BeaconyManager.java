/*
 * Exposes one Bluetooth LE beacon to JavaScript: connect takes a MAC address and script callbacks,
 * opens a GATT connection, discovers services, pairs by writing two characteristics and then
 * repeats a read chain whose results reach onValueRead. Because BluetoothGatt accepts one pending
 * operation at a time, each step is started from the callback of the previous one: sensor switch
 * or sensor, then TX power, then accelerometer switch or accelerometer, then remote RSSI, whose
 * reply builds the result object. A single-thread executor restarts the chain every
 * nUpdateInterval milliseconds, and a separate thread reports a read error when a run does not
 * finish within that time. Scanning is independent: startDeviceScan filters on four service UUIDs
 * and passes each device to onScanResults, once per MAC unless addExtendedScanData is set. Script
 * callbacks run with the global scope's self set to the cached selfObject for their duration.
 */
package com.pelvera.android.script.runtimeobjects;

import beacon.AdvertisingDataParser;
import beacon.AdvertisingStructure;
import beacon.BatteryLevelStructure;

import app.javascript.ScriptUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import app.receivers.BluetoothStateReceiver;
import app.task3.NamedThreadFactory;
import app.task3.TaskExecutors;
import app.util.StringUtils;
import gnss.ForwardingGnssStatusCallback;
import invocation.CallContext;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import app.core.AppContext;
import core.BleStatusNames;
import app.core.ActivityHost2;
import app.core.ErrorReporter;
import app.core.GattCallbackAdapter;
import app.core.GattEventListener;
import app.core.MethodSignature;
import app.core.ScanCallbackAdapter;
import app.core.ScanListener;
import app.core.ScriptStack;

/**
 * Extends Rhino's BaseFunction so scripts can call it, and implements the GATT, scan and GPS
 * listener interfaces so the adapters created in the constructor and in connect deliver events
 * straight back to this instance, which holds all connection, reading and scan state for a single
 * device.
 */
@ScriptAllowed
@SuppressLint({"NewApi", "MissingPermission"})
@Keep
public final class BeaconyManager extends BaseFunction implements IRuntimeObject, GattEventListener, ScanListener, GpsStatus.Listener {

	// Serves as the log tag, the value returned by getName and the prefix of descriptor log lines.
	private static final String TAG = "BeaconyManager";

	// Holds the application context, not the caller's context, so this object never keeps an
	// Activity alive; getLastEditView relies on this when it checks for an AppContext.
	private final Context context;
	private final IXoneApp appData;
	private final BluetoothAdapter btAdapter;
	// The script's self object, captured in connect and in each public read or scan call;
	// invokeCallback installs it as self while a callback runs, so callbacks arriving later on
	// Bluetooth threads see the object that started the operation.
	private IXoneObject selfObject;

	@SuppressLint("NewApi")
	public BeaconyManager(Context context, IXoneApp appData) {
		this.context = context.getApplicationContext();
		this.appData = appData;
		// May be null on hardware without Bluetooth; doBluetoothExistsCheck turns that case into
		// an IllegalStateException in connect, enableBluetooth and stopDeviceScan.
		this.btAdapter = Utils.getBluetoothLeAdapter(this.context);
		// A single adapter instance is kept because stopScan identifies the scan to stop by the
		// callback object passed to startScan.
		scanCallbackWrapper = new ScanCallbackAdapter(this);
		lstAlreadyScanned = new ArrayList<>();

		XOneJavascript.addFunctions(this);
	}

	// ------- SPECIFIC CONSTANT DECLARATIONS ------

	private static final ParcelUuid
		BEACONY_SERVICE_FIRST = ParcelUuid.fromString("00001800-0000-1000-8000-00805F9B34FB"),
		BEACONY_SERVICE_SECOND = ParcelUuid.fromString("00001801-0000-1000-8000-00805F9B34FB"),
		BEACONY_SERVICE_THIRD = ParcelUuid.fromString("0000FF80-0000-1000-8000-00805F9B34FB"),
		BEACONY_SERVICE_FOURTH = ParcelUuid.fromString("0000AABB-0000-1000-8000-00805F9B34FB");

	// Kept as upper-case text because the read and write callbacks switch on
	// uuid.toString().toUpperCase(Locale.US), and each case label must equal that form exactly.
	private static final String
		PAIR_CHARACTERISTIC_A_STRING = "0000FF8A-0000-1000-8000-00805F9B34FB",
		PAIR_CHARACTERISTIC_B_STRING = "0000FF8B-0000-1000-8000-00805F9B34FB",
		ADVERTISING_MODE_CHARACTERISTIC_STRING = "0000FFFF-0000-1000-8000-00805F9B34FB",
		SENSOR_SWITCH_CHARACTERISTIC_STRING = "0000FF91-0000-1000-8000-00805F9B34FB",
		SENSOR_CHARACTERISTIC_STRING = "0000FF92-0000-1000-8000-00805F9B34FB",
		ACCELEROMETER_SWITCH_CHARACTERISTIC_STRING = "0000FF93-0000-1000-8000-00805F9B34FB",
		ACCELEROMETER_CHARACTERISTIC_STRING = "0000FF94-0000-1000-8000-00805F9B34FB",
		DEVICE_NAME_CHARACTERISTIC_STRING = "0000FF88-0000-1000-8000-00805F9B34FB",
		TX_POWER_CHARACTERISTIC_STRING = "0000FF86-0000-1000-8000-00805F9B34FB";

	// getNeededBleObjects looks up this service first and falls back to the alternative one; the
	// same two UUIDs are also among the scan filters.
	private static final String PRIMARY_SERVICE_STRING = "0000FF80-0000-1000-8000-00805F9B34FB";
	private static final String PRIMARY_SERVICE_ALTERNATIVE_STRING = "0000AABB-0000-1000-8000-00805F9B34FB";

	// Values written to or compared with characteristics. isSensorSwitchOn and
	// isAccelerometerSwitchOn compare the cached switch value as hex text with the bytes of
	// SENSOR_ON and ACCELEROMETER_ON, and the four mode arrays are matched with Arrays.equals, so
	// only an exact one-byte value logs a named mode.
	private static final byte[]
		SENSOR_ON = { (byte) 0xFF },
		SENSOR_OFF = { (byte) 0x00 },
		ACCELEROMETER_ON = { (byte) 0xFF, (byte) 0x00, (byte) 0x05 },
		IBEACON_MODE = { (byte) 0x00 },
		EDDYSTONE_UID_MODE = { (byte) 0x02 },
		EDDYSTONE_URL_MODE = { (byte) 0x03 },
		EDDYSTONE_TLM_MODE = { (byte) 0x04 },
		ACCELEROMETER_OFF = { (byte) 0x00 },

	PAIR_CHARACTERISTIC_A_NEEDED_VALUE = { '8', '8', '8', '8', '8', '8' },
					PAIR_CHARACTERISTIC_B_NEEDED_VALUE = { (byte) 0xFF };

	// Parsed once from the strings above and used for the getService and getCharacteristic lookups
	// after service discovery.
	private static final UUID
		PRIMARY_SERVICE = UUID.fromString(PRIMARY_SERVICE_STRING),
		PRIMARY_SERVICE_ALTERNATIVE = UUID.fromString(PRIMARY_SERVICE_ALTERNATIVE_STRING),
		PAIR_CHARACTERISTIC_A = UUID.fromString(PAIR_CHARACTERISTIC_A_STRING),
		PAIR_CHARACTERISTIC_B = UUID.fromString(PAIR_CHARACTERISTIC_B_STRING),
		ADVERTISING_MODE_CHARACTERISTIC = UUID.fromString(ADVERTISING_MODE_CHARACTERISTIC_STRING),
		SENSOR_SWITCH_CHARACTERISTIC = UUID.fromString(SENSOR_SWITCH_CHARACTERISTIC_STRING),
		SENSOR_CHARACTERISTIC = UUID.fromString(SENSOR_CHARACTERISTIC_STRING),
		ACCELEROMETER_SWITCH_CHARACTERISTIC = UUID.fromString(ACCELEROMETER_SWITCH_CHARACTERISTIC_STRING),
		ACCELEROMETER_CHARACTERISTIC = UUID.fromString(ACCELEROMETER_CHARACTERISTIC_STRING),
		DEVICE_NAME_CHARACTERISTIC = UUID.fromString(DEVICE_NAME_CHARACTERISTIC_STRING),
		TX_POWER_CHARACTERISTIC = UUID.fromString(TX_POWER_CHARACTERISTIC_STRING);

	// ------- SPECIFIC VAR(S) DECLARATIONS ------

	private Object
		jsOnConnected, jsOnConnectFailed, jsOnDisconnected, jsOnValueRead,
		jsOnValueReadError, jsOnBluetoothStateChange, jsOnLocationStateChange,
		jsOnScanFailed, jsOnScanResults;

	// Set from the connectGatt result and again in onConnectionStateChange once connected; null
	// means there is no connection, and every public read or write checks it before touching a
	// characteristic.
	private BluetoothGatt btGatt;
	// Filled by getNeededBleObjects after service discovery and cleared by nullifyBleObjects. Any
	// handle may be null when the device lacks that characteristic, in which case the internal
	// read methods return without doing anything.
	private BluetoothGattCharacteristic pairCharacteristicA, pairCharacteristicB,
										advertisingModeCharacteristic, sensorSwitchCharacteristic,
										sensorCharacteristic, accelerometerSwitchCharacteristic,
										accelerometerCharacteristic, deviceNameCharacteristic,
										txPowerCharacteristic;

	// When false, onScanResult and onBatchScanResults report each MAC only once per scan session
	// through lstAlreadyScanned; when true, every advertisement is passed to the script.
	private boolean bAddExtendedScanData;
	// Latest readings, overwritten by the read chain and by scan results for the target MAC;
	// getResultObject copies them into each onValueRead result, so a value not yet read shows as
	// 0.
	private int nTxPower, nAccelerometerX, nAccelerometerY, nAccelerometerZ, nHumidity,
				nBatteryLevel, nLastRssiRead, nConnectionState;

	// Built from the integer and decimal bytes of the sensor characteristic in
	// onCharacteristicRead.
	private float nTemperature;

	// Target device address. connect stores it upper-cased, and the scan and RSSI callbacks
	// compare it with TextUtils.equals, so the match is case-sensitive.
	private String sMacAddress;
	// Created lazily by getExecutor and shut down and cleared by stopReadValueCycle; both methods
	// are synchronized on this instance, as is postNewReadValueTask.
	private ExecutorService executorInstance;

	// Milliseconds between read runs and also the time doTimeoutCheckThread waits for a run before
	// reporting an error; connect defaults it to 60000.
	private long nUpdateInterval;

	private final ScanCallbackAdapter scanCallbackWrapper;
	// MACs already passed to onScanResults in the current scan session; cleared by startDeviceScan
	// and stopDeviceScan.
	private final List<String> lstAlreadyScanned;

	// Broadcast receiver for adapter on/off changes, registered by connect and removed on
	// disconnect or before re-registering.
	private BluetoothStateReceiver receiverBluetooth;
	// Declared as Object and cast to GnssStatus.Callback only inside SDK_INT checks; it is set
	// only on Android R and later, where it replaces the GpsStatus listener.
	private Object gnssStatusCallback;

	// ------- BASIC INTERFACE IMPLEMENTATIONS ------

	@Override public Object GetPropertyManager(String key, Object[] args) { return null; }
	@Override public MethodSignature GetTypeInfo(String key) { return null; }
	@Override public String getDefaultMethod() { return null; }
	@Override public String getName() { return TAG; }
	@Override public ScriptStack getScope() { return null; }
	// Scripts run through the VBScript path cannot use this object; every call fails with
	// UnsupportedOperationException.
	@Override public Object Invoke(String key, CallContext callContext, Object[] args) { throw new UnsupportedOperationException("Not available on VBScript"); }
	// Calling the function from JavaScript yields a fresh BeaconyManager sharing only the context
	// and appData, so each script instance has its own connection, callbacks and executor.
	@Override public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) { return new BeaconyManager(context, appData); }

	// ------- SPECIFIC FUNCTION(S) DECLARATIONS ------

	@ScriptAllowed
	public void connect(Object ...args) throws InterruptedException {
		// Validates the argument object before any Bluetooth work: the MAC address and the
		// onConnected, onConnectFailed, onDisconnected and onValueRead callbacks are required,
		// while onValueReadError, onBluetoothStateChange and onLocationStateChange may be absent.
		Utils.checkArgMin("Connect", args, 1);
		final Object arg = args[0];
		if (arg == null) {
			throw new IllegalArgumentException("Connect" + "(): Empty parameters");
		}

		if (!(arg instanceof NativeObject)) {
			throw new IllegalArgumentException("Connect(): Invalid argument of type " + arg.getClass().getSimpleName());
		}

		final NativeObject scriptObject = (NativeObject) arg;
		sMacAddress = ScriptUtils.getStringOr(scriptObject, "macAddress", "");
		if (TextUtils.isEmpty(sMacAddress)) {
			throw new IllegalArgumentException("Connect" + "(): Empty MAC address");
		}

		// Upper-casing comes before the check because BluetoothAdapter.checkBluetoothAddress
		// accepts only upper-case hex digits; "aa:bb:cc:dd:ee:ff" passes only as
		// "AA:BB:CC:DD:EE:FF".
		sMacAddress = sMacAddress.toUpperCase(Locale.US);
		if (!BluetoothAdapter.checkBluetoothAddress(sMacAddress)) {
			throw new IllegalArgumentException("Connect(): Invalid MAC address " + sMacAddress);
		}

		// All callbacks are read before any is validated, so a failed connect can still leave the
		// fields overwritten with the values from the rejected argument.
		jsOnConnected = ScriptUtils.getRawOr(scriptObject, "onConnected", null);
		jsOnDisconnected = ScriptUtils.getRawOr(scriptObject, "onDisconnected", null);
		jsOnConnectFailed = ScriptUtils.getRawOr(scriptObject, "onConnectFailed", null);
		jsOnValueRead = ScriptUtils.getRawOr(scriptObject, "onValueRead", null);
		jsOnValueReadError = ScriptUtils.getRawOr(scriptObject, "onValueReadError", null);
		jsOnBluetoothStateChange = ScriptUtils.getRawOr(scriptObject, "onBluetoothStateChange", null);
		jsOnLocationStateChange = ScriptUtils.getRawOr(scriptObject, "onLocationStateChange", null);

		// The same interval controls both the pause between read runs and the per-run timeout.
		nUpdateInterval = ScriptUtils.getLong(scriptObject, "updateInterval", 60000L);

		if (jsOnConnected == null) {
			throw new IllegalArgumentException("Connect" + "(): Empty onConnected callback");
		}

		if (jsOnConnectFailed == null) {
			throw new IllegalArgumentException("Connect" + "(): Empty onConnectFailed callback");
		}

		if (jsOnDisconnected == null) {
			throw new IllegalArgumentException("Connect" + "(): Empty onDisconnected callback");
		}

		if (jsOnValueRead == null) {
			throw new IllegalArgumentException("Connect" + "(): Empty onValueRead callback");
		}

		// May block until the adapter reports enabled; see enableBluetooth.
		enableBluetooth("Connect");
		doBluetoothExistsCheck();
		final BluetoothDevice btDevice = btAdapter.getRemoteDevice(sMacAddress);

		log("Invoking BluetoothDevice.connectGatt() with MAC address " + sMacAddress);
		// A previous GATT object is disconnected and closed, with any exception swallowed, and the
		// cached objects are cleared. There is then a 2 s pause before the new connectGatt.
		if (btGatt != null) {
			log("A previous connection was found. Invoking btGatt.disconnect() before connecting");
			// The disconnect runs through TaskExecutors.callAndWait, and any exception it raises
			// is dropped so that closing and clearing still happen.
			TaskExecutors.callAndWait(() -> {
				try {
					btGatt.disconnect();
					return null;
				}
				catch (Exception ignored) {
					return null;
				}
			});

			closeGatt(btGatt);
			nullifyBleObjects();
			Thread.sleep(2000L);
		}

		// Both state listeners are registered before the connection request, so adapter or
		// location changes during connection setup already reach the script.
		registerBluetoothStateChangeReceiver();
		registerLocationCheckerListener();

		// autoConnect is true, so the system keeps trying to reach the device instead of failing
		// at once. GattCallbackAdapter forwards every GATT event to this instance, which starts
		// the path onConnectionStateChange, onServicesDiscovered, doDevicePair.
		btGatt = (BluetoothGatt) TaskExecutors.callAndWait(() -> btDevice.connectGatt(context, true, new GattCallbackAdapter(this)) );

		log("btDevice.connectGatt() finished");
		// Captured after the request, so onConnected and later value callbacks run with the self
		// that was current when connect was called.
		selfObject = getSelfObject();
	}

	@ScriptAllowed
	public void disconnect(Object ...args) {
		// Script arguments are ignored; the teardown is the same one used internally.
		disconnectInternal();
	}

	@ScriptAllowed
	public void enableEddystoneTlmAdvertising() throws InterruptedException {
		// The public method throws when not connected, while the internal one returns silently;
		// the result is only logged in onCharacteristicWrite.
		if (btGatt == null || advertisingModeCharacteristic == null) {
			throw new IllegalStateException("EnableEddystoneTlmAdvertising" + "(): Device not connected yet");
		}

		enableEddystoneTlmAdvertisingInternal();
	}

	private void enableEddystoneTlmAdvertisingInternal() throws InterruptedException {
		if (btGatt == null || advertisingModeCharacteristic == null) {
			return;
		}

		// Thread.interrupted clears the flag, so it is set again before throwing; the caller then
		// sees both the exception and the interrupted state, and postNewReadValueTaskInternal
		// treats this as a normal stop.
		if (Thread.interrupted()) {
			Thread.currentThread().interrupt();
			throw new InterruptedException();
		}

		advertisingModeCharacteristic.setValue(EDDYSTONE_TLM_MODE);
		btGatt.writeCharacteristic(advertisingModeCharacteristic);
	}

	@ScriptAllowed
	public void enableIBeaconAdvertising() throws InterruptedException {
		if (btGatt == null || advertisingModeCharacteristic == null) {
			throw new IllegalStateException("EnableIBeaconAdvertising" + "(): Device not connected yet");
		}

		enableIBeaconAdvertisingInternal();
	}

	private void enableIBeaconAdvertisingInternal() throws InterruptedException {
		if (btGatt == null || advertisingModeCharacteristic == null) {
			return;
		}

		if (Thread.interrupted()) {
			Thread.currentThread().interrupt();
			throw new InterruptedException();
		}

		// Writes a one-byte mode; the device's acknowledgement appears only as a log line in
		// onCharacteristicWrite.
		advertisingModeCharacteristic.setValue(IBEACON_MODE);
		btGatt.writeCharacteristic(advertisingModeCharacteristic);
	}

	@ScriptAllowed
	public boolean isBleScannerReady() {
		// getBluetoothLeScanner returns null while the adapter is off, so this also reports false
		// when Bluetooth is disabled.
		return btAdapter.getBluetoothLeScanner() != null;
	}

	@ScriptAllowed
	public boolean isBleSupported() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	@ScriptAllowed
	public boolean isBluetoothSupported() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
	}

	@ScriptAllowed
	public boolean isConnected() {
		final BluetoothManager btManager = getBluetoothManager();
		final int nProfileType = BluetoothProfile.GATT;
		// Asks the system for devices currently connected over GATT and looks for sMacAddress
		// among them; with no address set, findDevice returns null and the result is false.
		final List<BluetoothDevice> lstDevices = btManager.getConnectedDevices(nProfileType);
		final BluetoothDevice foundDevice = findDevice(lstDevices, sMacAddress);
		return foundDevice != null;
	}

	@ScriptAllowed
	public boolean isEnabled() {
		return btAdapter.isEnabled();
	}

	@ScriptAllowed
	public void readAccelerometer(Object ...args) throws InterruptedException {
		if (btGatt == null) {
			throw new IllegalStateException("ReadAccelerometer" + "(): Device is not connected yet");
		}

		if (accelerometerSwitchCharacteristic == null) {
			throw new IllegalStateException("ReadAccelerometer" + "(): Sensor switch characteristic not obtained yet");
		}

		// Refreshing self here makes the onValueRead callback at the end of this partial chain run
		// with the caller's self.
		selfObject = getSelfObject();
		// Starts the chain at the accelerometer step, so only the accelerometer and RSSI are
		// refreshed before onValueRead fires.
		readAccelerometerInternal();
	}

	@ScriptAllowed
	public void readRemoteRssi(Object ...args) {
		if (btGatt == null || txPowerCharacteristic == null) {
			throw new IllegalStateException("ReadRemoteRssi" + "(): Device not connected yet");
		}

		selfObject = getSelfObject();
		// Only RSSI is read; onReadRemoteRssi then reports the cached readings together with the
		// new RSSI.
		readRemoteRssiInternal();
	}

	@ScriptAllowed
	public void readSensor(Object ...args) throws InterruptedException {
		if (btGatt == null) {
			throw new IllegalStateException("ReadSensor" + "(): Device is not connected yet");
		}

		if (sensorSwitchCharacteristic == null) {
			throw new IllegalStateException("ReadSensor" + "(): Sensor switch characteristic not obtained yet");
		}

		selfObject = getSelfObject();
		// Starts the full chain, the same one the periodic task runs: sensor, TX power,
		// accelerometer, RSSI, then onValueRead.
		readSensorInternal();
	}

	@ScriptAllowed
	public void readTxPower(Object ...args) {
		if (btGatt == null || txPowerCharacteristic == null) {
			throw new IllegalStateException("ReadTxPower" + "(): Device not connected yet");
		}

		selfObject = getSelfObject();
		// Starts the chain at TX power, followed by accelerometer and RSSI.
		readTxPowerInternal();
	}

	@ScriptAllowed
	public void setDeviceName(Object ...args) {
		Utils.checkArgsPresent("SetDeviceName", args);
		Utils.checkArgMin("SetDeviceName", args, 1);

		final Object nameArg = args[0];
		if (nameArg == null) {
			throw new IllegalArgumentException("SetDeviceName" + "(): Parameter must not be empty");
		}

		if (!(nameArg instanceof CharSequence)) {
			throw new IllegalArgumentException("SetDeviceName(): Invalid parameter of type " + nameArg.getClass().getSimpleName());
		}

		final String sName = StringUtils.safeToString(nameArg);
		if (TextUtils.isEmpty(sName)) {
			throw new IllegalArgumentException("SetDeviceName" + "(): Name parameter must be a non empty string");
		}

		// The limit is checked on the string's character count, before the conversion to bytes.
		if (sName.length() > 10) {
			throw new IllegalArgumentException("SetDeviceName" + "(): Device name must not exceed 10 characters");
		}

		// Arguments are validated and converted before the connection check, so a bad name is
		// reported as such even while disconnected.
		final byte[] newValue = Utils.hexToBytes(Utils.stringToHexCodes(sName));
		if (btGatt == null || deviceNameCharacteristic == null) {
			throw new IllegalStateException("SetDeviceName" + "(): Device not connected yet");
		}

		deviceNameCharacteristic.setValue(newValue);
		// The device's acknowledgement appears only as a log line in onCharacteristicWrite.
		btGatt.writeCharacteristic(deviceNameCharacteristic);
	}

	@ScriptAllowed
	public BeaconyManager setMacAddress(Object ...args) {
		Utils.checkArgsPresent("SetMacAddress", args);
		Utils.checkArgMin("SetMacAddress", args, 1);

		// A null argument becomes null and is then rejected as empty.
		final String sMacAddr = StringUtils.safeToStringOr(args[0], null);
		if (TextUtils.isEmpty(sMacAddr)) {
			throw new IllegalArgumentException("SetMacAddress" + ":() Empty MAC address");
		}

		// Unlike connect, the address is not upper-cased first, so only an upper-case address
		// passes checkBluetoothAddress here.
		if (!BluetoothAdapter.checkBluetoothAddress(sMacAddr)) {
			throw new IllegalArgumentException("SetMacAddress:() Invalid MAC address " + sMacAddr);
		}

		// Returns this so script calls can be chained.
		sMacAddress = sMacAddr;
		return this;
	}

	@SuppressLint("MissingPermission")
	@ScriptAllowed
	public void startDeviceScan(Object ...args) throws InterruptedException {
		Utils.checkArgsPresent("StartDeviceScan", args);
		Utils.checkArgMin("StartDeviceScan", args, 1);

		log("Invoking startDeviceScan()");

		// The argument must be a script object; any other type fails the cast with
		// ClassCastException. Both callbacks are optional, and invokeCallback skips a null one.
		final NativeObject scriptObject = (NativeObject) args[0];
		jsOnScanResults = ScriptUtils.getRawOr(scriptObject, "onScanResults", null);
		jsOnScanFailed = ScriptUtils.getRawOr(scriptObject, "onScanFailed", null);

		bAddExtendedScanData = ScriptUtils.getBoolean(scriptObject, "addExtendedScanData", false);

		selfObject = getSelfObject();
		enableBluetooth("StartDeviceScan");

		final BluetoothLeScanner leScanner = btAdapter.getBluetoothLeScanner();
		if (leScanner == null) {
			throw new IllegalStateException("Cannot obtain Bluetooth Low Energy adapter");
		}

		// Scan filters are alternatives: a device advertising any one of the four service UUIDs is
		// reported.
		final List<ScanFilter> lstScanFilters = new ArrayList<>();
		lstScanFilters.add(new ScanFilter.Builder().setServiceUuid(BEACONY_SERVICE_FIRST).build());
		lstScanFilters.add(new ScanFilter.Builder().setServiceUuid(BEACONY_SERVICE_SECOND).build());
		lstScanFilters.add(new ScanFilter.Builder().setServiceUuid(BEACONY_SERVICE_THIRD).build());
		lstScanFilters.add(new ScanFilter.Builder().setServiceUuid(BEACONY_SERVICE_FOURTH).build());

		final ScanSettings scanSettings	= new ScanSettings.Builder()
                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                        .build();

		leScanner.startScan(lstScanFilters, scanSettings, scanCallbackWrapper);
		// Resetting the list starts a fresh duplicate check for this scan session.
		lstAlreadyScanned.clear();
		log("leScanner.startScan() invoked");
	}

	@SuppressLint("MissingPermission")
	@ScriptAllowed
	public void stopDeviceScan() {
		log("Invoking stopDeviceScan()");
		doBluetoothExistsCheck();
		final BluetoothLeScanner leScanner = btAdapter.getBluetoothLeScanner();
		// Passing the same scanCallbackWrapper that startDeviceScan registered is what identifies
		// the scan to stop.
		leScanner.stopScan(scanCallbackWrapper);
		lstAlreadyScanned.clear();
		log("leScanner.stopScan() invoked");
	}

	// ------- SPECIFIC OVERRIDDEN METHOD(S) ------

	@ScriptAllowed
	@Override
	public String toString() {
		// Builds a multi-line description for scripts; optional parts appear only when set.
		final StringBuilder sbNewLine = new StringBuilder();
		sbNewLine.append("BeaconyManager script object.");
		if (!TextUtils.isEmpty(sMacAddress)) {
			sbNewLine.append("\nMAC address: ").append(sMacAddress);
		}

		sbNewLine.append("\nConnection state: ").append(BleStatusNames.getConnectionStateName(nConnectionState));

		if (btGatt != null) {
			sbNewLine.append("\nGATT object exists");
		}

		if (selfObject != null) {
			sbNewLine.append("\nSelf: ").append(selfObject.toString());
		}

		// Readings equal to 0 are omitted, so a real reading of zero is not shown.
		if (nTemperature != 0) {
			sbNewLine.append("\nTemperature: ").append(nTemperature).append('\u00ba');
		}

		if (nHumidity != 0) {
			sbNewLine.append("\nHumidity: ").append(nHumidity).append('%');
		}

		if (nTxPower != 0) {
			sbNewLine.append("\nTX power: ").append(nTxPower);
		}

		return sbNewLine.toString();
	}

	// ------- SPECIFIC PUBLIC METHOD(S) ------

	public void invokeOnValueReadError(Exception errException) {
		// Reached from doTimeoutCheckThread when a read run fails or times out; without a script
		// callback the error is dropped.
		if (jsOnValueReadError == null) {
			return;
		}

		invokeCallback(jsOnValueReadError, Utils.describeException(errException));
	}

	// Logs the new adapter state text and forwards it unchanged to onBluetoothStateChange when the
	// script supplied one.
	public void invokeOnBluetoothStateChange(String sBluetoothStatus) {
		log("New bluetooth adapter state: " + sBluetoothStatus);
		if (jsOnBluetoothStateChange == null) {
			return;
		}

		invokeCallback(jsOnBluetoothStateChange, sBluetoothStatus);
	}

	@ScriptAllowed
	public String getMacAddress() {
		// Never returns null, so scripts get an empty string before any address is set.
		return sMacAddress == null ? "" : sMacAddress;
	}

	// Queues the read run and then its delay task on the single-thread executor, so they run in
	// order: the run starts a read chain, then the delay task sleeps nUpdateInterval and calls
	// back here. With 60000 ms, runs start about a minute apart. A new thread per run waits on the
	// run's Future for the same interval.
	public synchronized void postNewReadValueTask() {
		log("Posting new read value task");
		final Future<?> future = getExecutor().submit(this::postNewReadValueTaskInternal);
		getExecutor().submit(this::waitAndPostNextReadValueTask);
		final Thread threadCheckTimeout = new Thread(() -> doTimeoutCheckThread(future));
		threadCheckTimeout.start();
	}

	// ------- BLE RELATED CALLBACKS ------

	@SuppressLint("MissingPermission")
	private void onConnectionStateChangeSuccess(BluetoothGatt btDevice, int nStatus,
                                                int nNewState) {
		// Service discovery is the next step; its result arrives in onServicesDiscovered, which
		// pairs the device.
		if (nNewState == BluetoothProfile.STATE_CONNECTED) { // We are connected
			btGatt = btDevice;

			if (btGatt.discoverServices()) {
				log("Service discovery started");
			}
			else {
				log("Service discovery start failed");
			}
		}
		else if (nNewState == BluetoothProfile.STATE_DISCONNECTED) {
			// The read cycle stops before the script is told, so no new read starts on the lost
			// connection; the callback gets the status name and the state name.
			stopReadValueCycle();
			final String sError = BleStatusNames.getGattStatusName(nStatus);
			final String sConnectionState = BleStatusNames.getConnectionStateName(nNewState);
			invokeCallback(jsOnDisconnected, sError, sConnectionState);
		}
	}

	private void onConnectionStateChangeFailure(BluetoothGatt btDevice, int nStatus,
                                                int nNewState) {
		// Failure statuses take the same path as success, so a disconnect caused by an error still
		// stops the cycle and calls onDisconnected.
		onConnectionStateChangeSuccess(btDevice, nStatus, nNewState);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt btDevice, int nStatus, int nNewState) {
		logBleConnectionCallback(btDevice, nStatus, nNewState);
		// Stored before dispatch, so toString reports the new state even when the handler below
		// throws.
		nConnectionState = nNewState;

		// Only success and the three listed statuses are dispatched; any other status is only
		// logged.
		if (nStatus == BluetoothGatt.GATT_SUCCESS) {
			try {
				onConnectionStateChangeSuccess(btDevice, nStatus, nNewState);
			}
			catch (Exception errException) {
				handleError(errException);
			}
		} else if (nStatus == 19 || nStatus == 133 || nStatus == BluetoothGatt.GATT_FAILURE) {
			try {
				onConnectionStateChangeFailure(btDevice, nStatus, nNewState);
			}
			catch (Exception errException) {
				handleError(errException);
			}
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt btDevice, int nStatus) {
		logServiceDiscoveryCallback(btDevice, nStatus);

		try {
			// A null GATT object is reported to onConnectFailed; the discovery status itself is
			// only logged.
			if (btDevice == null) {
				invokeCallback(jsOnConnectFailed, "Empty btGatt device");
				return;
			}

			// A missing primary service throws here and goes to handleError, not to
			// onConnectFailed; missing pair characteristics are reported by doDevicePair instead.
			getNeededBleObjects(btDevice);
			doDevicePair(btDevice);
		}
		catch (Exception errException) {
			handleError(errException);
		}
	}

	// First step of pairing: both values are staged, but only B is written. Its write callback
	// writes A, and A's write callback calls onConnected and starts the read cycle, because only
	// one GATT operation may be pending at a time.
	private void doDevicePair(BluetoothGatt btDevice) {
		if (pairCharacteristicA == null) {
			log("Error, cannot obtain pair characteristic A");
			invokeCallback(jsOnConnectFailed, "Error, cannot obtain pair characteristic A");
			return;
		}

		if (pairCharacteristicB == null) {
			log("Error, cannot obtain pair characteristic B");
			invokeCallback(jsOnConnectFailed, "Error, cannot obtain pair characteristic B");
			return;
		}

		// Characteristic A receives six ASCII '8' characters and B a single 0xFF byte.
		pairCharacteristicA.setValue(PAIR_CHARACTERISTIC_A_NEEDED_VALUE);
		pairCharacteristicB.setValue(PAIR_CHARACTERISTIC_B_NEEDED_VALUE);

		log("Pairing device, first step, write characteristic B");
		btDevice.writeCharacteristic(pairCharacteristicB);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt btDevice, BluetoothGattCharacteristic btCharacteristic) {
		logBleCharacteristicCallback("onCharacteristicChanged", btDevice, btCharacteristic);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt btDevice, BluetoothGattCharacteristic btCharacteristic, int nStatus) {
		logBleCharacteristicCallback("onCharacteristicRead", btDevice, btCharacteristic, nStatus);

		// The Android stack is not expected to pass null; returning early keeps the switch below
		// from failing on getUuid.
		if (btCharacteristic == null) {
			return;
		}

		try {
			final UUID uidCharacteristic = btCharacteristic.getUuid();
			// Upper-cased so it matches the upper-case constant strings in the case labels.
			final String sUuid = uidCharacteristic.toString().toUpperCase(Locale.US);

			switch (sUuid) {
				case ACCELEROMETER_CHARACTERISTIC_STRING:
					log("Accelerometer characteristic value read");
					// Three unsigned 16-bit values at offsets 0, 2 and 4, read little-endian by
					// getIntValue; a value shorter than the needed offset yields 0.
					nAccelerometerX = getUnsignedInt16Value(btCharacteristic, 0, 0);
					nAccelerometerY = getUnsignedInt16Value(btCharacteristic, 2, 0);
					nAccelerometerZ = getUnsignedInt16Value(btCharacteristic, 4, 0);
					readRemoteRssiInternal();
					break;

				case SENSOR_CHARACTERISTIC_STRING:
					log("Sensor characteristic value read");
					// Temperature is read as two unsigned bytes, integer part at offset 0 and
					// decimals at offset 2, joined as text: bytes 23 and 5 give "23.5", bytes 23
					// and 12 give "23.12". Humidity is the byte at offset 1.
					final int nTemperatureInteger = getUnsignedIntValue(btCharacteristic, 0, 0);
					nHumidity = getUnsignedIntValue(btCharacteristic, 1, 0);
					final int nTemperatureDecimals = getUnsignedIntValue(btCharacteristic, 2, 0);
					nTemperature = Float.parseFloat(nTemperatureInteger + "." + nTemperatureDecimals);
					readTxPowerInternal();
					break;

				case TX_POWER_CHARACTERISTIC_STRING:
					log("TX power characteristic value read");
					// Read as a signed byte, so 0xFC gives -4; an empty value gives 0.
					nTxPower = getByteValue(btCharacteristic, 0);
					readAccelerometerInternal();
					break;

				// Reads of the mode only produce a log line; the value is not stored.
				case ADVERTISING_MODE_CHARACTERISTIC_STRING:
					log("Advertising mode characteristic read");
					final byte[] bModeValue = btCharacteristic.getValue();

					if (bModeValue == null || bModeValue.length == 0) {
						log("Empty value for mode");
						break;
					}

					if (Arrays.equals(bModeValue, IBEACON_MODE)) {
						log("iBeacon mode");
					}
					else if (Arrays.equals(bModeValue, EDDYSTONE_UID_MODE)) {
						log("Eddystone UID mode");
					}
					else if (Arrays.equals(bModeValue, EDDYSTONE_URL_MODE)) {
						log("Eddystone URL mode");
					}
					else if (Arrays.equals(bModeValue, EDDYSTONE_TLM_MODE)) {
						log("Eddystone TLM mode");
					}
					else {
						log("Unknown BLE advertising mode");
					}

					break;

				default:
					// Not used: PAIR_CHARACTERISTIC_A_STRING, PAIR_CHARACTERISTIC_B_STRING
					// ACCELEROMETER_SWITCH_CHARACTERISTIC_STRING, SENSOR_SWITCH_CHARACTERISTIC_STRING,
					// DEVICE_NAME_CHARACTERISTIC_STRING
					log("Unknown characteristic read: " + sUuid);
			}
		}
		catch (Exception errException) {
			handleError(errException);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt btDevice, BluetoothGattCharacteristic btCharacteristic, int nStatus) {
		logBleCharacteristicCallback("onCharacteristicWrite", btDevice, btCharacteristic, nStatus);

		if (btCharacteristic == null) {
			return;
		}

		try {
			final UUID uidCharacteristic = btCharacteristic.getUuid();
			final String sUuid = uidCharacteristic.toString().toUpperCase(Locale.US);
			switch (sUuid) {
				case PAIR_CHARACTERISTIC_A_STRING:
					// The second pairing write has completed, so the script is told it is
					// connected and the periodic read cycle begins.
					log("Pairing done. Invoking onConnected callback");
					invokeCallback(jsOnConnected);
					postNewReadValueTask();
					break;

				case PAIR_CHARACTERISTIC_B_STRING:
					log("Pairing device, second step, characteristic B written, now writing characteristic A");
					// Writes the value staged in doDevicePair.
					btDevice.writeCharacteristic(pairCharacteristicA);
					break;

				case SENSOR_SWITCH_CHARACTERISTIC_STRING:
					log("Sensor switch characteristic written");
					// isSensorSwitchOn checks the locally cached value, which readSensorInternal
					// set to SENSOR_ON before writing, so after such a write the sensor read
					// follows at once.
					if (isSensorSwitchOn()) {
						log("Sensor switch is ON. Reading values");
						btDevice.readCharacteristic(sensorCharacteristic);
					}
					else {
						log("Sensor switch is OFF. Not reading values");
					}
					break;

				case ACCELEROMETER_SWITCH_CHARACTERISTIC_STRING:
					log("Accelerometer switch characteristic written");
					// Same pattern for the accelerometer: the cached value equals ACCELEROMETER_ON
					// after readAccelerometerInternal's write, so the accelerometer read follows.
					if (isAccelerometerSwitchOn()) {
						log("Accelerometer switch is ON. Reading values");
						btDevice.readCharacteristic(accelerometerCharacteristic);
					}
					else {
						log("Accelerometer switch is OFF. Not reading values");
					}
					break;

				case DEVICE_NAME_CHARACTERISTIC_STRING:
					log("Device name characteristic written");
					break;

				case ADVERTISING_MODE_CHARACTERISTIC_STRING:
					log("Advertising mode characteristic written");
					final byte[] bModeValue = btCharacteristic.getValue();

					if (bModeValue == null || bModeValue.length == 0) {
						log("Empty value for mode");
						break;
					}

					if (Arrays.equals(bModeValue, IBEACON_MODE)) {
						log("iBeacon mode has been set");
					}
					else if (Arrays.equals(bModeValue, EDDYSTONE_UID_MODE)) {
						log("Eddystone UID mode has been set");
					}
					else if (Arrays.equals(bModeValue, EDDYSTONE_URL_MODE)) {
						log("Eddystone URL mode has been set");
					}
					else if (Arrays.equals(bModeValue, EDDYSTONE_TLM_MODE)) {
						log("Eddystone TLM mode has been set");
					}
					else {
						log("Unknown BLE advertising mode has been set");
					}

					break;

				default:
					// Not used: ACCELEROMETER_CHARACTERISTIC_STRING, SENSOR_CHARACTERISTIC_STRING,
					// TX_POWER_CHARACTERISTIC_STRING
					log("Unknown characteristic written: " + sUuid);
			}
		}
		catch (Exception errException) {
			handleError(errException);
		}
	}

	@Override
	public void onDescriptorRead(BluetoothGatt btDevice, BluetoothGattDescriptor btDescriptor, int nStatus) {
		logBleDescriptorCallback("onDescriptorRead", btDevice, btDescriptor, nStatus);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt btDevice, BluetoothGattDescriptor btDescriptor, int nStatus) {
		logBleDescriptorCallback("onDescriptorWrite", btDevice, btDescriptor, nStatus);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt btDevice, int nRssi, int nStatus) {
		logBleCallback("onReadRemoteRssi", btDevice, nStatus);

		// Failed RSSI reads are only logged, which ends the chain for that run without calling
		// onValueRead.
		if (nStatus == BluetoothGatt.GATT_SUCCESS) {
			try {
				final BluetoothDevice btReadDevice = btDevice.getDevice();
				if (btReadDevice == null) {
					return;
				}

				final String sMacAddr = btReadDevice.getAddress();
				// The reading is used only when it comes from the target device; with no target
				// address nothing is reported.
				if (TextUtils.isEmpty(sMacAddr) || TextUtils.isEmpty(sMacAddress)) {
					return;
				}

				if (!TextUtils.equals(sMacAddr, sMacAddress)) {
					return;
				}

				nLastRssiRead = nRssi;
				// Final step of every read chain: the script receives a fresh object holding all
				// cached readings.
				invokeCallback(jsOnValueRead, getResultObject());
			}
			catch (Exception errException) {
				handleError(errException);
			}
		}
	}

	@Override
	public void onMtuChanged(BluetoothGatt btDevice, int nMtu, int nStatus) {
		logBleCallback("onMtuChanged", btDevice, nStatus);
	}

	@Override
	public void onPhyRead(BluetoothGatt btDevice, int nTxPhy, int nRxPhy, int nStatus) {
		logBleCallback("onPhyRead", btDevice, nStatus);
	}

	@Override
	public void onPhyUpdate(BluetoothGatt btDevice, int nTxPhy, int nRxPhy, int nStatus) {
		logBleCallback("onPhyUpdate", btDevice, nStatus);
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt btDevice, int nStatus) {
		logBleCallback("onReliableWriteCompleted", btDevice, nStatus);
	}

	// ------- LOCATION RELATED CALLBACKS ------

	@Override
	public void onGpsStatusChanged(int nEvent) {
		// Other GPS events are ignored, so the script sees only "on" and "off".
		if (nEvent == GpsStatus.GPS_EVENT_STARTED) {
			invokeOnLocationStatusChange("on");
		}
		else if (nEvent == GpsStatus.GPS_EVENT_STOPPED) {
			invokeOnLocationStatusChange("off");
		}
	}

	// ------- BLE SCAN RELATED CALLBACKS ------

	@Override
	public void onScanFailed(int nErrorCode) {
		// The numeric code and its name are both passed to onScanFailed; a missing callback is
		// skipped by invokeCallback.
		final String sError = BleStatusNames.getScanErrorName(nErrorCode);
		log("onScanFailed(), error code " + nErrorCode + ' ' + sError);

		try {
			invokeCallback(jsOnScanFailed, nErrorCode, sError);
		}
		catch (Exception errException) {
			handleError(errException);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onScanResult(int nCallbackType, ScanResult scanResult) {
		// Builds one log entry naming the callback type, with unknown types shown as their number.
		final StringBuilder sbNewLine = new StringBuilder().append("onScanResult(), nCallbackType: ");
		if (nCallbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
			sbNewLine.append("CALLBACK_TYPE_ALL_MATCHES");
		else if (nCallbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
			sbNewLine.append("CALLBACK_TYPE_FIRST_MATCH");
		else if (nCallbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST)
			sbNewLine.append("CALLBACK_TYPE_MATCH_LOST");
		else
			sbNewLine.append(nCallbackType);

		if (scanResult == null) {
			log(sbNewLine.append("\nNo results"));
			return;
		}

		final BluetoothDevice bleDevice = scanResult.getDevice();
		final String bleDeviceMac = bleDevice.getAddress();
		sbNewLine.append("\nFound: ").append(bleDeviceMac);
		final BleScanResultScript newResult = new BleScanResultScript(appData, scanResult);

		log(sbNewLine);
		try {
			final int nLastRssi = scanResult.getRssi();
			// For the target device, RSSI and battery level are updated on every advertisement,
			// before the duplicate check, so readings stay current even when the result is not
			// passed on.
			if (TextUtils.equals(bleDeviceMac, sMacAddress)) {
				nLastRssiRead = nLastRssi;
				nBatteryLevel = getBatteryLevelFromScanRecordData(scanResult);
				log("RSSI: " + nLastRssi + " Battery level: " + nBatteryLevel);
			}

			// Without extended data, a MAC already reported in this session is skipped; with it,
			// every advertisement reaches the script.
			if (!bAddExtendedScanData) {
				if (lstAlreadyScanned.contains(bleDeviceMac)) {
					return;
				}

				lstAlreadyScanned.add(bleDeviceMac);
			}

			invokeCallback(jsOnScanResults, newResult);
		}
		catch (Exception errException) {
			handleError(errException);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		final StringBuilder sbNewLine = new StringBuilder().append("onBatchScanResults()");
		if (results == null || results.isEmpty()) {
			log(sbNewLine.append("\nNo results"));
			return;
		}

		final List<BleScanResultScript> lstElements = new ArrayList<>();

		// Unlike onScanResult, RSSI and battery level are updated only for entries that pass the
		// duplicate check.
		for (int n = 0; n < results.size(); n++) {
			final ScanResult scanResult = results.get(n);
			final BluetoothDevice bleDevice = scanResult.getDevice();
			final String bleDeviceMac = bleDevice.getAddress();
			sbNewLine.append("\nFound: ").append(bleDeviceMac);
			if (!bAddExtendedScanData) {
				if (lstAlreadyScanned.contains(bleDeviceMac)) {
					continue;
				}

				lstAlreadyScanned.add(bleDeviceMac);
			}

			lstElements.add(new BleScanResultScript(appData, scanResult));

			if (TextUtils.equals(bleDeviceMac, sMacAddress)) {
				nLastRssiRead = scanResult.getRssi();
				nBatteryLevel = getBatteryLevelFromScanRecordData(scanResult);
			}
		}

		log(sbNewLine);
		if (lstElements.isEmpty()) {
			return;
		}

		try {
			// One callback per new device, in batch order; an exception stops delivery of the
			// remaining entries.
			for (Object element : lstElements) {
				final BleScanResultScript newResult = (BleScanResultScript) element;
				invokeCallback(jsOnScanResults, newResult);
			}
		}
		catch (Exception errException) {
			handleError(errException);
		}
	}

	// ------- INTERNAL METHOD(S) ------

	private void unregisterBluetoothStateChangeReceiver() {
		// Unregister errors are printed and ignored, and the field is cleared in finally, so a
		// later registration always starts clean.
		if (receiverBluetooth == null) {
			return;
		}

		try {
			getApplicationContext().unregisterReceiver(receiverBluetooth);
		} catch (Exception errException) {
			errException.printStackTrace();
		}
		finally {
			receiverBluetooth = null;
		}
	}

	private void registerBluetoothStateChangeReceiver() {
		// Removing any previous receiver first keeps repeated connect calls from registering it
		// twice.
		unregisterBluetoothStateChangeReceiver();

		final IntentFilter filterAction = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		receiverBluetooth = new BluetoothStateReceiver(this);
		getApplicationContext().registerReceiver(receiverBluetooth, filterAction);
	}

	@SuppressLint("MissingPermission")
	private void unregisterLocationCheckerListener() {
		// Does nothing when the script has no location callback, since registration is skipped in
		// that case too.
		if (jsOnLocationStateChange == null) {
			return;
		}

		final LocationManager locationManager = getLocationService();
		if (locationManager == null) {
			return;
		}

		// Below Android R the GpsStatus listener is this object; on R and later the GNSS callback
		// created at registration is removed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			locationManager.removeGpsStatusListener(this);
		}
		else if (gnssStatusCallback != null) {
			locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssStatusCallback);
		}
	}

	@SuppressLint("MissingPermission")
	private void registerLocationCheckerListener() {
		unregisterLocationCheckerListener();
		if (jsOnLocationStateChange == null) {
			return;
		}

		final LocationManager locationManager = getLocationService();
		if (locationManager == null) {
			return;
		}

		// A new GNSS callback is made on each registration and keeps a reference to this instance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			gnssStatusCallback = new ForwardingGnssStatusCallback(this);
		}

		// The add or register call runs through TaskExecutors.callAndWait, which blocks until it
		// has run.
		TaskExecutors.callAndWait(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                locationManager.addGpsStatusListener(this);
            }
            else if (gnssStatusCallback != null) {
                locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssStatusCallback);
            }

            return null;
        });
	}

	@SuppressLint("MissingPermission")
	private void disconnectInternal() {
		// Listeners and the read cycle are stopped before the GATT object is closed, so no new
		// read starts on it; with no GATT object, only this cleanup happens.
		unregisterBluetoothStateChangeReceiver();
		unregisterLocationCheckerListener();
		stopReadValueCycle();
		if (btGatt == null) {
			return;
		}

		log("Invoking disconnectGatt()");
		disconnectGatt(btGatt);

		log("Invoking closeGatt()");
		closeGatt(btGatt);
		// Clearing the handles makes every public read or write throw "not connected" until the
		// next successful connect.
		nullifyBleObjects();
	}

	private void doBluetoothExistsCheck() {
		if (btAdapter == null) {
			throw new IllegalStateException("Bluetooth adapter not found");
		}
	}

	// Returns at once when the adapter is already on; otherwise it checks platform support, asks
	// the adapter to turn on and waits for it.
	private void enableBluetooth(String sMethodName) throws InterruptedException {
		doBluetoothExistsCheck();
		if (btAdapter.isEnabled()) {
			return;
		}

		final PackageManager packageManager = getPackageManager();
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			throw new UnsupportedOperationException(sMethodName + "(): This device does not support Bluetooth");
		}

		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new UnsupportedOperationException(sMethodName + "(): This device does not support Bluetooth Low Energy");
		}

		if (!btAdapter.enable()) {
			throw new IllegalStateException(sMethodName + "(): Cannot enable bluetooth adapter");
		}

		// Polls every 250 ms and repeats the enable request until the adapter reports enabled,
		// with no upper bound; an interrupt during the sleep ends the wait with
		// InterruptedException.
		while (!btAdapter.isEnabled()) {
			Thread.sleep(250L);
			btAdapter.enable();
		}
	}

	// Returns the first device whose address matches, ignoring case and surrounding spaces; null
	// lists, null entries and empty addresses are skipped, and null comes back when nothing
	// matches.
	private static BluetoothDevice findDevice(List<BluetoothDevice> lstDevices, String sMacAddr) {
		if (lstDevices == null || lstDevices.isEmpty()) {
			return null;
		}

		if (TextUtils.isEmpty(sMacAddr)) {
			return null;
		}

		final String sTargetMac = sMacAddr.toUpperCase(Locale.US).trim();
		for (BluetoothDevice btDevice : lstDevices) {
			if (btDevice == null) {
				continue;
			}

			final String sDeviceMac = btDevice.getAddress();
			if (TextUtils.isEmpty(sDeviceMac)) {
				continue;
			}

			if (TextUtils.equals(sTargetMac, sDeviceMac.toUpperCase(Locale.US).trim())) {
				return btDevice;
			}
		}

		return null;
	}

	private AppContext getApp() {
		// Casts the application context to AppContext, so invokeCallback depends on the app
		// running under that Application class.
		return (AppContext) getApplicationContext();
	}

	private IXoneApp getAppData() {
		return getApp().getXoneApp();
	}

	private Context getApplicationContext() {
		return context.getApplicationContext();
	}

	@SuppressWarnings("unchecked")
	private static int getBatteryLevelFromScanRecordData(ScanResult scanResult) {
		if (scanResult == null) {
			return 0;
		}

		final ScanRecord scanRecord = scanResult.getScanRecord();
		if (scanRecord == null) {
			return 0;
		}

		final byte[] scanRecordBytes = scanRecord.getBytes();
        for (AdvertisingStructure mData : AdvertisingDataParser.getInstance().parse(scanRecordBytes)) {
            if (mData instanceof BatteryLevelStructure) {
                return ((BatteryLevelStructure) mData).getBatteryLevel();
            }
        }

		return 0;
	}

	private BluetoothManager getBluetoothManager() {
		// Fails with IllegalStateException rather than returning null, so isConnected never works
		// with a missing manager.
		final Object service = getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		if (!(service instanceof BluetoothManager)) {
			throw new IllegalStateException("Cannot obtain BluetoothManager instance");
		}

		return (BluetoothManager) service;
	}

	private static byte[] getBufferValue(BluetoothGattCharacteristic btCharacteristic) {
		return btCharacteristic == null ? null : btCharacteristic.getValue();
	}

	// Returns the raw signed byte at nIndex, or 0 when the value is missing, empty or too short.
	private static byte getByteValue(BluetoothGattCharacteristic btCharacteristic,
                                     int nIndex) {
		final byte[] buffer = getBufferValue(btCharacteristic);
		if (buffer == null || buffer.length == 0 || nIndex >= buffer.length) {
			return 0;
		}

		return buffer[nIndex];
	}

	private Context getContext() {
		return context;
	}

	// Recreates the executor whenever it is missing or has been shut down, so a new read cycle can
	// start after stopReadValueCycle; the named thread factory labels the worker thread.
	private synchronized ExecutorService getExecutor() {
		if (executorInstance == null || executorInstance.isShutdown() || executorInstance.isTerminated()) {
			log("Instancing a new ExecutorService");
			executorInstance = Executors.newSingleThreadExecutor(new NamedThreadFactory("BeaconyManagerThread"));

			final Class<?> clsExecutor = executorInstance.getClass();
			log("New executor of type " + clsExecutor.getSimpleName() + " created");
		}

		return executorInstance;
	}

	private ActivityHost2 getLastEditView() {
		final Context context = getContext();
		// The stored context is the application context, so an editor is found only when the
		// application is an AppContext whose fragment manager is an ActivityHost2.
		if (!(context instanceof AppContext)) {
			return null;
		}

		final FragmentActivity anyManager = ((AppContext) context).getFragmentManager();
		if (!(anyManager instanceof ActivityHost2)) {
			return null;
		}

		return (ActivityHost2) anyManager;
	}

	private LocationManager getLocationService() {
		return (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static String getMacAddress(BluetoothGatt btDevice) {
		if (btDevice == null) {
			return "";
		}

		final BluetoothDevice btRealDevice = btDevice.getDevice();
		if (btRealDevice == null) {
			return "";
		}

		final String mac = btRealDevice.getAddress();
		return TextUtils.isEmpty(mac) ? "" : mac;
	}

    // Tries the primary service, then the alternative, and throws if neither exists. Each
    // characteristic is then looked up separately, so one missing characteristic leaves only its
    // field null.
    private void getNeededBleObjects(BluetoothGatt btDevice) {
		BluetoothGattService primaryService = btDevice.getService(PRIMARY_SERVICE);
		if (primaryService == null) {
			primaryService = btDevice.getService(PRIMARY_SERVICE_ALTERNATIVE);
		}

		if (primaryService == null) {
			throw new IllegalStateException("Cannot find primary service on BLE device");
		}

		pairCharacteristicA = primaryService.getCharacteristic(PAIR_CHARACTERISTIC_A);
		pairCharacteristicB = primaryService.getCharacteristic(PAIR_CHARACTERISTIC_B);
		advertisingModeCharacteristic = primaryService.getCharacteristic(ADVERTISING_MODE_CHARACTERISTIC);
		sensorSwitchCharacteristic = primaryService.getCharacteristic(SENSOR_SWITCH_CHARACTERISTIC);
		sensorCharacteristic = primaryService.getCharacteristic(SENSOR_CHARACTERISTIC);
		accelerometerSwitchCharacteristic = primaryService.getCharacteristic(ACCELEROMETER_SWITCH_CHARACTERISTIC);
		accelerometerCharacteristic = primaryService.getCharacteristic(ACCELEROMETER_CHARACTERISTIC);
		deviceNameCharacteristic = primaryService.getCharacteristic(DEVICE_NAME_CHARACTERISTIC);
		txPowerCharacteristic = primaryService.getCharacteristic(TX_POWER_CHARACTERISTIC);
    }

	private PackageManager getPackageManager() {
		return getContext().getPackageManager();
	}

	// Packs the cached readings under fixed property names for onValueRead.
	private NativeObject getResultObject() {
		final NativeObject resultObject = new NativeObject();
		ScriptableObject.putProperty(resultObject, "temperature", nTemperature);
		ScriptableObject.putProperty(resultObject, "humidity", nHumidity);
		ScriptableObject.putProperty(resultObject, "txPower", nTxPower);
		ScriptableObject.putProperty(resultObject, "accelerometerX", nAccelerometerX);
		ScriptableObject.putProperty(resultObject, "accelerometerY", nAccelerometerY);
		ScriptableObject.putProperty(resultObject, "accelerometerZ", nAccelerometerZ);
		ScriptableObject.putProperty(resultObject, "rssi", nLastRssiRead);
		ScriptableObject.putProperty(resultObject, "batteryLevel", nBatteryLevel);

		return resultObject;
	}

	// Returns the global scope's self when it is an IXoneObject; otherwise, or with no scope,
	// null, which invokeCallback then installs as self.
	private IXoneObject getSelfObject() {
		final ScriptableObject scope = XOneJavascript.getGlobalScope();
		if (scope == null) {
			return null;
		}

		final Object selfObj = scope.get("self");
		if (selfObj instanceof IXoneObject) {
			return (IXoneObject) selfObj;
		}

		return null;
	}

	// Reads one unsigned byte at nOffset, returning nZeroValue when the characteristic is null or
	// its value is too short for that offset.
	public static int getUnsignedIntValue(BluetoothGattCharacteristic btCharacteristic,
                                          int nOffset, int nZeroValue) {
		if (btCharacteristic == null) {
			return nZeroValue;
		}

		final Integer numValue = btCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, nOffset);
		return numValue == null ? nZeroValue : numValue;
	}

	// Same as getUnsignedIntValue, for a two-byte unsigned value at nOffset.
	private static int getUnsignedInt16Value(BluetoothGattCharacteristic btCharacteristic,
                                             int nOffset, int nZeroValue) {
		if (btCharacteristic == null) {
			return nZeroValue;
		}

		final Integer numValue = btCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, nOffset);
		return numValue == null ? nZeroValue : numValue;
	}

	// Sends the error to the error reporter when an ActivityHost2 is available; otherwise only the
	// stack trace is printed, and the script is not told.
	private void handleError(Throwable errException) {
		if (errException == null) {
			return;
		}

		final ErrorReporter anyErrorReporter = getLastEditView();
		if (anyErrorReporter != null) {
			anyErrorReporter.logError(errException);
		} else {
			errException.printStackTrace();
		}

	}

	// Skips the call when the callback or the app data is missing. Without a global scope the
	// callback is invoked as is; with one, self is swapped to selfObject for the call and restored
	// in finally, even if the callback throws.
	private void invokeCallback(Object callback, Object... args) {
		if (callback == null) {
			log("invokeCallback(): Empty callback argument. Skipping callback execution");
			return;
		}

		final IXoneApp xoneApp = getAppData();
		if (xoneApp == null) {
			log("invokeCallback(): Empty appData. Skipping callback execution");
			return;
		}

		final ScriptableObject scriptScope = XOneJavascript.getGlobalScope();
		if (scriptScope == null) {
			XOneJavascript.invokeOnObject(callback, args);
			return;
		}

		final Object oldScriptScopeSelf = ScriptableObject.getProperty(scriptScope, "self");
		ScriptableObject.putProperty(scriptScope, "self", selfObject);
		try {
			XOneJavascript.invokeOnObject(callback, args);
		}
		finally {
			ScriptableObject.putProperty(scriptScope, "self", oldScriptScopeSelf);
		}
	}

	private void invokeOnLocationStatusChange(String sState) {
		log("New location state: " + sState);
		if (jsOnLocationStateChange == null) {
			return;
		}

		invokeCallback(jsOnLocationStateChange, sState);
	}

	// On only when the cached value, as hex text, equals "FF0005", the same bytes
	// readAccelerometerInternal writes; a missing or empty value counts as off.
	private boolean isAccelerometerSwitchOn() {
		if (accelerometerSwitchCharacteristic == null) {
			return false;
		}

		final byte[] buffer = accelerometerSwitchCharacteristic.getValue();
		if (buffer == null || buffer.length == 0) {
			return false;
		}

		final String sSwitchValue = Utils.bytesToHex(buffer);
		return sSwitchValue.equals("FF0005");
	}

	// On only when the cached value, as hex text, is exactly "FF"; a missing or empty value counts
	// as off.
	private boolean isSensorSwitchOn() {
		if (sensorSwitchCharacteristic == null) {
			return false;
		}

		final byte[] buffer = sensorSwitchCharacteristic.getValue();
		if (buffer == null || buffer.length == 0) {
			return false;
		}

		final String sSwitchValue = Utils.bytesToHex(buffer);
		return sSwitchValue.equals("FF");
	}

	// Empty messages are dropped; everything else goes to Utils.logDebug under TAG.
	private static void log(CharSequence sMsg) {
		if (TextUtils.isEmpty(sMsg)) {
			return;
		}

		Utils.logDebug(TAG, sMsg.toString());
	}

	// Log helpers below turn the numeric status and state into names through BleStatusNames and
	// add the device address, which getMacAddress reports as empty when unknown.
	private static void logBleCallback(String methodDetail, BluetoothGatt btDevice, int nStatus) {
		final String sError = BleStatusNames.getGattStatusName(nStatus);
		final String sMacAddr = getMacAddress(btDevice);
		log(methodDetail + "()" + " Operation status: " + sError + " MAC address: " + sMacAddr);
	}

	private static void logBleConnectionCallback(BluetoothGatt btDevice, int nStatus, int nNewState) {
		final String sError = BleStatusNames.getGattStatusName(nStatus);
		final String sConnectionError = BleStatusNames.getConnectionStateName(nNewState);
		final String sMacAddr = getMacAddress(btDevice);

		final StringBuilder sbNewLine = new StringBuilder();

		sbNewLine.append("onConnectionStateChange()")
				.append(": Operation status: ").append(sError)
				.append(" Connection state: ").append(sConnectionError)
				.append(" MAC address: ").append(TextUtils.isEmpty(sMacAddr) ? "Unknown" : sMacAddr);

		log(sbNewLine);
	}

	// Lists every service, with included services nested through appendService, before the status
	// and address.
	private static void logServiceDiscoveryCallback(BluetoothGatt btDevice, int nStatus) {
		final StringBuilder sbNewLine = new StringBuilder().append("onServicesDiscovered()");

		if (btDevice == null) {
			sbNewLine.append("\nBluetoothGatt device is null");
		}
		else {
			final List<BluetoothGattService> btServices = btDevice.getServices();
			if (btServices == null) {
				sbNewLine.append("\nList of services is null");
			}
			else {
				final int nCount = btServices.size();
				sbNewLine.append("\nService count: ").append(nCount);

				for (BluetoothGattService btService : btServices) {
					appendService(sbNewLine, btService);
				}
			}
		}

		final String sError = BleStatusNames.getGattStatusName(nStatus);
		final String sMac = getMacAddress(btDevice);
		log(sbNewLine.append("\nOperation status: ").append(sError).append(
		" MAC address: ").append(sMac));
	}

	private static void logBleCharacteristicCallback(String sCallback, BluetoothGatt btDevice,
                                                     BluetoothGattCharacteristic characteristic) {
		final StringBuilder sbNewLine = new StringBuilder().append(sCallback).append("() ");

		if (characteristic == null) {
			sbNewLine.append("characteristic == null");
		}
		else {
			final UUID uidCharacteristic = characteristic.getUuid();
			if (uidCharacteristic == null) {
				sbNewLine.append("uuid == null");
			}
			else {
				sbNewLine.append(uidCharacteristic);
			}
		}

		final String sMac = getMacAddress(btDevice);
		log(sbNewLine.append(" MAC address: ").append(sMac));
	}

	private static void logBleCharacteristicCallback(String sCallback, BluetoothGatt btDevice,
                                                     BluetoothGattCharacteristic characteristic, int nStatus) {
		final StringBuilder sbNewLine = new StringBuilder().append(sCallback).append("() ");

		if (characteristic == null) {
			sbNewLine.append("characteristic == null");
		}
		else {
			final UUID uidCharacteristic = characteristic.getUuid();
			if (uidCharacteristic == null) {
				sbNewLine.append("uuid == null");
			}
			else {
				sbNewLine.append(uidCharacteristic);
			}
		}

		final String sError = BleStatusNames.getGattStatusName(nStatus);
		final String sMac = getMacAddress(btDevice);
		log(sbNewLine.append(" Operation status: ").append(sError).append(
        " MAC address: ").append(sMac));
	}

	private static void logBleDescriptorCallback(String sCallback, BluetoothGatt btDevice,
                                                 BluetoothGattDescriptor btDescriptor, int nStatus) {
		final StringBuilder sbNewLine = new StringBuilder().append(TAG + '.' + sCallback).append("()");

		if (btDescriptor == null)
			sbNewLine.append("descriptor == null");
		else {
			final UUID uidDescriptor = btDescriptor.getUuid();
			if (uidDescriptor == null)
				sbNewLine.append("uuid == null");
		}

		final String sError = BleStatusNames.getGattStatusName(nStatus);
		final String sMac = getMacAddress(btDevice);
		log(sbNewLine.append(" Operation status: ").append(sError).append(" MAC address: ").append(sMac));
	}

	// Recurses into included services, so nested services are appended after their parent.
	private static void appendService(StringBuilder sbText, BluetoothGattService btService) {
		if (btService == null) {
			sbText.append("\nNull service");
			return;
		}

		final UUID uidService = btService.getUuid();
		sbText.append("\nUUID: ").append(uidService.toString());

		final int nInstanceId = btService.getInstanceId();
		sbText.append(" Instance ID: ").append(nInstanceId);

		final int nServiceType = btService.getType();
		sbText.append(" Type: ");
		if (nServiceType == BluetoothGattService.SERVICE_TYPE_PRIMARY) {
			sbText.append("Primary");
		}
		else if (nServiceType == BluetoothGattService.SERVICE_TYPE_SECONDARY) {
			sbText.append("Secondary");
		}
		else {
			sbText.append(nServiceType);
		}

		final List<BluetoothGattService> btIncludedServices = btService.getIncludedServices();
		if (btIncludedServices == null || btIncludedServices.isEmpty()) {
			sbText.append("\nNo included services found in this service");
			return;
		}

		for (BluetoothGattService btIncludedService : btIncludedServices) {
			appendService(sbText, btIncludedService);
		}
	}

	// close releases the GATT client; exceptions are dropped so teardown always continues.
	private static void closeGatt(BluetoothGatt btDevice) {
		if (btDevice == null) {
			return;
		}

		try {
			btDevice.close();
		} catch (Exception ignored) {
		}
	}

	// Errors are dropped for the same reason, so disconnectInternal always goes on to closeGatt.
	private static void disconnectGatt(BluetoothGatt btDevice) {
		if (btDevice == null) {
			return;
		}

		try {
			btDevice.disconnect();
		} catch (Exception ignored) {
		}
	}

	private void nullifyBleObjects() {
		btGatt = null;
		pairCharacteristicA = null;
		pairCharacteristicB = null;
		advertisingModeCharacteristic = null;
		sensorSwitchCharacteristic = null;
		sensorCharacteristic = null;
		accelerometerSwitchCharacteristic = null;
		accelerometerCharacteristic = null;
		deviceNameCharacteristic = null;
		txPowerCharacteristic = null;
	}

	// Runs on the single-thread executor. It starts one read chain and returns. A second task,
	// queued behind it, sleeps nUpdateInterval, then queues the next run. An interrupt from
	// stopReadValueCycle during the sleep ends the loop without an error. Replies to a chain
	// already started still arrive through the GATT callbacks.
	private void postNewReadValueTaskInternal() {
		// Only the sensor step is started here; the rest of the chain runs from GATT callbacks.
		try {
			readSensorInternal();
		}
		catch (InterruptedException ignored) {
			// Just interrupt
		}
		catch (Exception errException) {
			errException.printStackTrace();
		}
	}

	// Runs right after the read task on the same thread. A shutdownNow during the sleep interrupts
	// it and ends the cycle without scheduling the next run.
	private void waitAndPostNextReadValueTask() {
		try {
			TimeUnit.MILLISECONDS.sleep(nUpdateInterval);
			postNewReadValueTask();
		}
		catch (InterruptedException ignored) {
			// Just interrupt
		}
	}

	// Waits up to nUpdateInterval for the read task; an exception thrown from it, an interrupt or
	// a timeout is reported through invokeOnValueReadError. Since the task only starts the chain,
	// a timeout means the task itself did not finish in time.
	private void doTimeoutCheckThread(Future<?> future) {
		try {
			future.get(nUpdateInterval, TimeUnit.MILLISECONDS);
		}
		catch (ExecutionException | InterruptedException | TimeoutException errException) {
			invokeOnValueReadError(errException);
			errException.printStackTrace();
		}
	}

	// Stops the periodic cycle by shutting the executor down and clearing the field, so the next
	// postNewReadValueTask builds a new one through getExecutor.
	private synchronized void stopReadValueCycle() {
		log("Stopping read value tasks");
		if (executorInstance == null) {
			log("Executor instance was null");
			return;
		}

		if (executorInstance.isShutdown()) {
			log("Executor instance was already shutdown");
			executorInstance = null;
			return;
		}

		if (executorInstance.isTerminated()) {
			log("Executor instance was already terminated");
			executorInstance = null;
			return;
		}

		// shutdownNow interrupts the running task, usually the delay sleep, and returns queued
		// tasks that never started; their count is only logged.
		final List<Runnable> incompleteTasks = executorInstance.shutdownNow();
		if (incompleteTasks == null || incompleteTasks.isEmpty()) {
			log("No tasks found. None were interrupted");
		}
		else {
			final int nCount = incompleteTasks.size();
			log("Interrupted " + nCount + " tasks");
		}

		executorInstance = null;
	}

	// Starts a read of the mode characteristic; the reply is only logged in onCharacteristicRead.
	private void readAdvertisingModeInternal() throws InterruptedException {
		if (btGatt == null || advertisingModeCharacteristic == null) {
			return;
		}

		if (Thread.interrupted()) {
			Thread.currentThread().interrupt();
			throw new InterruptedException();
		}

		btGatt.readCharacteristic(advertisingModeCharacteristic);
	}

	// When the cached switch value is not on, it writes ACCELEROMETER_ON and the read follows from
	// onCharacteristicWrite; when it is on, it reads at once. Missing handles end the chain
	// silently.
	private void readAccelerometerInternal() throws InterruptedException {
		if (btGatt == null || accelerometerSwitchCharacteristic == null || accelerometerCharacteristic == null) {
			return;
		}

		if (Thread.interrupted()) {
			Thread.currentThread().interrupt();
			throw new InterruptedException();
		}

		if (!isAccelerometerSwitchOn()) {
			accelerometerSwitchCharacteristic.setValue(ACCELEROMETER_ON);
			btGatt.writeCharacteristic(accelerometerSwitchCharacteristic);
		}
		else {
			btGatt.readCharacteristic(accelerometerCharacteristic);
		}
	}

	@SuppressLint("MissingPermission")
	private void readRemoteRssiInternal() {
		if (btGatt == null) {
			return;
		}

		// Its reply arrives in onReadRemoteRssi, the last step of every chain.
		btGatt.readRemoteRssi();
	}

	// Same pattern as the accelerometer step: write SENSOR_ON when the switch is not on, otherwise
	// read the sensor. Missing handles end the chain silently, so onValueRead is not called.
	public void readSensorInternal() throws InterruptedException {
		if (btGatt == null || sensorSwitchCharacteristic == null || sensorCharacteristic == null) {
			return;
		}

		if (Thread.interrupted()) {
			Thread.currentThread().interrupt();
			throw new InterruptedException();
		}

		if (!isSensorSwitchOn()) {
			sensorSwitchCharacteristic.setValue(SENSOR_ON);
			btGatt.writeCharacteristic(sensorSwitchCharacteristic);
		}
		else {
			btGatt.readCharacteristic(sensorCharacteristic);
		}
	}

	private void readTxPowerInternal() {
		if (btGatt == null || txPowerCharacteristic == null) {
			return;
		}

		// The reply lands in onCharacteristicRead, which continues with the accelerometer step.
		btGatt.readCharacteristic(txPowerCharacteristic);
	}

}
