package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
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

import app.error.Throwables;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import app.core.ErrorReporter;
import app.core.StateConstants;
import core.BleStatusNames;
import app.core.ScanListener;
import app.core.ScanCallbackAdapter;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ActivityHost2;
import app.core.AppContext;
import invocation.CallContext;
import app.script.ScriptDescriptor;

/**
 * Bluetooth LE manager object.
 */
@ScriptAllowed
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@Keep
public final class BleManager
	extends BaseFunction
	implements IRuntimeObject, BluetoothAdapter.LeScanCallback, ScanListener {
	private static final String TAG = "BleManager";
	private static final Map<String, MethodSignature> mapTypeInfo;
	private final Context context;
	private final ScanCallbackAdapter scanCallbackWrapper;
	/**
	 * Bluetooth adapter instance.
	 */
	private final BluetoothAdapter btAdapter;
	/**
	 * Callback invoked each time new device is discovered.
	 */
	private Object jsOnDiscovered;
	/**
	 * Callback invoked when scan is over.
	 */
	private Object jsOnCompleted;
	/**
	 * Callback invoked when an error has occurred.
	 */
	private Object jsOnError;
	/**
	 * Current IXoneObject instance captured on scan start. Used to restore it on each callback.
	 */
	private IXoneObject selfObject;
	/**
	 * Debug mode flag.
	 */
	private boolean bDebugMode;
	/**
	 * Timeout thread of the current scan, or <b>null</b> if none is running.
	 */
	private volatile Thread scanTimeoutThread;

	@Keep
	public BleManager(final Context context) {
		// Keeps the application context rather than the caller's context, so a long-lived manager
		// never pins an activity; getApp() relies on this context being the AppContext.
		this.context = context.getApplicationContext();
		btAdapter = Utils.getBluetoothLeAdapter(this.context);
		// The scanner identifies a scan by its callback object, so this one wrapper must be passed
		// to both startScan and stopScan; a new wrapper at stop time would leave the scan running.
		scanCallbackWrapper = new ScanCallbackAdapter(this);
		XOneJavascript.addFunctions(this);
	}

	private static Map<String, MethodSignature> createTypeInfoData() {
		final Map<String, MethodSignature> map = new Hashtable<>();
		ScriptDescriptor descr;
		descr = new ScriptDescriptor("SetDebugMode", StateConstants.firstState);
		descr.addParameter("DebugMode", 6, false);
		// Keys are lowercased with Locale.US to match the lowercasing in GetTypeInfo. A
		// locale-specific mapping could turn "I" into a different character and break the lookup.
		map.put(descr.getName().toLowerCase(Locale.US), descr);
		descr = new ScriptDescriptor("StartScan", StateConstants.firstState);
		descr.addParameter("Parameters", 8, false);
		map.put(descr.getName().toLowerCase(Locale.US), descr);
		descr = new ScriptDescriptor("StopScan", StateConstants.firstState);
		map.put(descr.getName().toLowerCase(Locale.US), descr);
		return map;
	}

	static {
		mapTypeInfo = createTypeInfoData();
	}

	/**
	 * Check if location services are enabled. Throws an exception
	 * if they are turned off as it's the prerequisite of using BLE API.
	 *
	 * @param methodName Name of the current method.
	 */
	private void doLocationEnabledCheck(@NonNull final String methodName) {
		// If no LocationManager is available the check is skipped; only an empty list of enabled
		// providers fails.
		final LocationManager m = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (m != null) {
			final List<String> providers = m.getProviders(true);

			if (providers == null || providers.isEmpty()) {
				throw new IllegalStateException(methodName + "(): Location services must be enabled before using the BLE API");
			}
		}
	}

	/**
	 * Scan timeout thread main method.
	 *
	 * @param nTimeoutMillis Timeout interval in milliseconds.
	 */
	private void doScanThread(final long nTimeoutMillis) {
		// Runs on its own thread. After the timeout it calls stopScan, which also fires
		// onCompleted. An interrupt ends the thread without stopping the scan, and any other
		// failure goes to onError through handleError.
		final Thread thisThread = Thread.currentThread();
		thisThread.setName("BleScanTimeoutThread");

		try {
			Thread.sleep(nTimeoutMillis);

			// BLE scanning times out, time to abort it
			stopScan();
		} catch (final InterruptedException ex) {
			// won't be interrupted in this case
		} catch (final Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * Enable Bluetooth adapter if it's not turned on.
	 *
	 * @param methodName Name of the current method.
	 */
	@SuppressLint("MissingPermission")
	private void enableBluetooth(@NonNull final String methodName) {
		// Blocks the calling thread. It polls every 500 ms and calls enable() again on each pass,
		// with no limit on the number of passes.
		if (!btAdapter.isEnabled()) {
			DebugLog("Bluetooth is not enabled. Trying to enable it now");

			if (!btAdapter.enable()) {
				throw new IllegalStateException(methodName + "(): Cannot enable bluetooth adapter");
			}

			// sleep until enabling is complete
			while (!btAdapter.isEnabled()) {
				DebugLog("Sleeping for 500 ms until adapter is enabled");

				try {
					Thread.sleep(500L);
				} catch (final InterruptedException ex) {
					// Rethrown unchecked so an interrupted wait aborts StartScan instead of
					// scanning with a disabled adapter.
					throw Throwables.propagate(ex);
				}

				btAdapter.enable();
			}
		}
	}

	/**
	 * Retrieves reference to application object.
	 *
	 * @return An instance of {@link AppContext} class.
	 */
	private AppContext getApp() {
		return (AppContext) context.getApplicationContext();
	}

	/**
	 * Retrieves reference to currently active edit view.
	 *
	 * @return Either a reference to active edit view or <b>null</b> if it doesn't exist or
	 * is being destroyed.
	 */
	@Nullable
	private ActivityHost2 getLastEditView() {
		final ActivityHost2 activity = (ActivityHost2) getApp().getFragmentManager();
		// A host that is being destroyed is treated as absent, so errors fall back to printing the
		// stack trace.
		return activity != null && !activity.isDestroyed() ? activity : null;
	}

	/**
	 * Retrieves a reference to Xone.self.
	 *
	 * @return An instance of {@link IXoneObject} if such instance is assigned as global variable
	 * <b>self</b> (in Xone.self property) or <b>null</b> otherwise.
	 */
	@Nullable
	private static IXoneObject getSelfObject() {
		final ScriptableObject globalScope = XOneJavascript.getGlobalScope();

		if (globalScope == null) {
			return null;
		}

		final Object self = globalScope.get("self");
		return self instanceof IXoneObject ? (IXoneObject) self : null;
	}

	/**
	 * Handles exceptions that occured internal to this runtime object.
	 *
	 * @param ex A {@link Throwable} instance that describes error occured.
	 */
	private void handleErrorByFramework(final Throwable ex) {
		final ErrorReporter ctrlLastEditView = getLastEditView();

		if (ctrlLastEditView != null) {
			ctrlLastEditView.logError(ex);
		} else {
			ex.printStackTrace();
		}
	}

	/**
	 * Invoke a callback with scripting framework properly set up.
	 *
	 * @param callback Callback to invoke.
	 * @param args     (Optional) Arguments for callback invocation.
	 */
	private void invokeCallback(final Object callback, final Object... args) {
		if (callback == null) {
			return;
		}

		final ScriptableObject globalScope = XOneJavascript.getGlobalScope();

		// Without a global scope there is no self to swap, so the callback runs as is.
		if (globalScope == null) {
			XOneJavascript.invokeOnObject(callback, args);
			return;
		}

		// Scripts read self as a global, but scan callbacks arrive on other threads long after
		// StartScan returned. The self captured at scan start is swapped in for the call, and the
		// finally block puts the previous value back even when the callback throws.
		final Object oldSelf = ScriptableObject.getProperty(globalScope, "self");
		ScriptableObject.putProperty(globalScope, "self", selfObject);

		try {
			XOneJavascript.invokeOnObject(callback, args);
		} finally {
			// must restore old property value
			ScriptableObject.putProperty(globalScope, "self", oldSelf);
		}
	}

	/**
	 * Checks if debug mode is enabled.
	 *
	 * @return <b>true</b> if debug mode is on or <b>false</b> if it's not.
	 */
	private boolean isDebugMode() {
		return bDebugMode;
	}

	@SuppressWarnings("SameParameterValue")
	private void doApiLevelCheck() {
	  //Not required
	}

	/**
	 * Writes debug message to Xone log if debug mode is on.
	 *
	 * @param message Message to write.
	 */
	public void DebugLog(final CharSequence message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}

		if (isDebugMode()) {
			Utils.logMessage(TAG, message);
		}
	}

	/**
	 * Handle exception that orignated from JS callback.
	 * If error handling callback is assigned during scan start, invoke it. Otherwise
	 * pass it to the framework.
	 *
	 * @param ex An instance of error that has occurred.
	 */
	public void handleError(final Throwable ex) {
		if (ex == null) {
			return;
		}

		// A local copy, so a StartScan on another thread that replaces jsOnError cannot change
		// which callback this call uses.
		final Object ctrlOnError = jsOnError;

		if (ctrlOnError != null) {
			final Exception exInternal;

			// On success the return skips framework logging. If onError itself throws, only that
			// second exception reaches the framework and the original is dropped.
			try {
				invokeCallback(ctrlOnError, Utils.describeException(ex));
				return;
			} catch (final Exception ex2) {
				exInternal = ex2;
			}

			handleErrorByFramework(exInternal);
		} else {
			handleErrorByFramework(ex);
		}
	}

	@Override
	public MethodSignature GetTypeInfo(final String strName) {
		final String strLowerName = strName.toLowerCase(Locale.US);
		return mapTypeInfo.containsKey(strLowerName) ? mapTypeInfo.get(strLowerName) : null;
	}

	@Override
	public Object GetPropertyManager(final String functionName, final Object[] args) {
		return null;
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public Object Invoke(final String _command, final CallContext flags, final Object[] args) {
		final String command = _command.toLowerCase(Locale.US);

		// "scan" and "stop" are kept as aliases for the deprecated method names.
		switch (command) {
			case "setdebugmode":
				return setDebugMode(args);
			case "scan":
			case "startscan":
				return startScan(args);
			case "stop":
			case "stopscan":
				return stopScan(args);
			default:
				throw new IllegalArgumentException(getName() + ": Function/method/property " + _command + " not implemented.");
		}
	}

	@Override
	public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
		// Calling the object as a function gives a fresh manager that shares the application
		// context.
		return new BleManager(context);
	}

	@Override
	public String getName() {
		return TAG;
	}

	@Override
	public ScriptStack getScope() {
		return null;
	}

	/**
	 * Set debug mode flag.
	 *
	 * @param args Arguments passed by scripting host.
	 *             <br/>args[0] - debug mode flag as a Boolean value.
	 * @return An instance of {@link BleManager} class.
	 */
	@ScriptAllowed
	public BleManager setDebugMode(final Object... args) {
		Utils.checkArgsPresent("SetDebugMode", args);
		Utils.checkArgCount("SetDebugMode", args, 1);
		bDebugMode = StringUtils.toBoolean(args[0]);
		return this;
	}

	/**
	 * Start the scan operation.
	 *
	 * @param args Arguments passed by scripting.
	 *             <br/>args[0] - a script dictionary object containing following parameters:
	 *             <br/>&bull; long <b>timeout</b> - The scan duration in milliseconds. If not set,
	 *             scan will go for an indefinite period of time. **onCompleted** callback will be
	 *             invoked only if the caller explicitly calls {@link #stopScan(Object... args)}
	 *             method.
	 *             <br/>&bull; Function <b>onError</b> - Callback invoked when internal error occurs.
	 *             <br/>&bull; Function <b>onCompleted</b> - Callback invoked when scan is over.
	 *             <br/>&bull; Function <b>onDiscovered</b> - Callback invoked for each discovered
	 *             device.
	 *             <br/>&bull; String <b>service</b> - Get only devices supporting this
	 *             service. Only one service at a time is supported.
	 *             <br/>&bull; String <b>macAddress</b> - Get only devices having specified
	 *             MAC address. Only one device at a time is supported.
	 *             <br/>&bull; String <b>deviceName</b> - Get only devices having specified
	 *             device name.
	 *             Only one device at time is supported.
	 * @return An instance of {@link BleManager} class.
	 */
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public BleManager startScan(final Object... args) {
		// Callbacks are validated before the fields are overwritten, so a call that fails
		// validation keeps the callbacks of any running scan.
		Utils.checkArgCount("StartScan", args, 1);
		final NativeObject scanParams = (NativeObject) args[0];
		final Object onDiscovered = ScriptUtils.getRawOr(scanParams, "onDiscovered", null);
		final Object onCompleted = ScriptUtils.getRawOr(scanParams, "onCompleted", null);
		final Object onError = ScriptUtils.getRawOr(scanParams, "onError", null);
		// A timeout of 0 or less starts no timer; the scan then runs until StopScan is called.
		final long nTimeoutMillis = ScriptUtils.getLong(scanParams, "timeout", 0L);
		final String strParamService = ScriptUtils.getStringOr(scanParams, "service", null);
		final String strDeviceName = ScriptUtils.getStringOr(scanParams, "deviceName", null);
		final String strMacAddress = ScriptUtils.getStringOr(scanParams, "macAddress", null);
		String strMethodName = "StartScan";

		if (onDiscovered == null) {
			throw new IllegalArgumentException(strMethodName + "(): Empty onDiscovered callback");
		}

		if (onCompleted == null) {
			throw new IllegalArgumentException(strMethodName + "(): Empty onCompleted callback");
		}

		if (onError == null) {
			throw new IllegalArgumentException(strMethodName + "(): Empty onError callback");
		}

		jsOnDiscovered = onDiscovered;
		jsOnCompleted = onCompleted;
		jsOnError = onError;

		// Captured before any check can throw, so every later callback of this scan runs with the
		// self that was current when StartScan was called.
		selfObject = getSelfObject();
		doApiLevelCheck();
		doLocationEnabledCheck(strMethodName);
		// Must come before getBluetoothLeScanner(), because the platform returns no scanner while
		// the adapter is off.
		enableBluetooth(strMethodName);
		final int apiLevel = Build.VERSION.SDK_INT;
		final BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
		final List<ScanFilter> lstFilters = new ArrayList<>();
		final ScanFilter.Builder builder = new ScanFilter.Builder();

		if (!TextUtils.isEmpty(strMacAddress)) {
			builder.setDeviceAddress(strMacAddress);
		}

		if (!TextUtils.isEmpty(strDeviceName)) {
			builder.setDeviceName(strDeviceName);
		}

		if (!TextUtils.isEmpty(strParamService)) {
			builder.setServiceUuid(ParcelUuid.fromString(strParamService));
		}

		// Exactly one filter is always added. Its criteria must all match together, and with no
		// criteria set it matches every device.
		lstFilters.add(builder.build());
		ScanSettings.Builder setBuilder = new ScanSettings.Builder();
		setBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

		// setCallbackType exists only from API 23 (M), so it is set only on M and above.
		if (apiLevel >= Build.VERSION_CODES.M) {
			setBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		}

		scanner.startScan(lstFilters, setBuilder.build(), scanCallbackWrapper);

		// set timeout (if specified)
		if (nTimeoutMillis > 0) {
			// The timer thread is kept so that stopScan can cancel it. A timer from an earlier
			// StartScan that was never stopped still calls stopScan when it fires.
			final Thread t = new Thread(() -> doScanThread(nTimeoutMillis));
			scanTimeoutThread = t;
			t.start();
		}

		return this;
	}

	/**
	 * Stop scanning.
	 *
	 * @param args (Unused) arguments passed by scripting.
	 * @return An instance of {@link BleManager} class.
	 */
	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public BleManager stopScan(final Object... args) {
		final Thread timeoutThread = scanTimeoutThread;
		scanTimeoutThread = null;

		if (timeoutThread != null && timeoutThread != Thread.currentThread()) {
			timeoutThread.interrupt();
		}

		final BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
		// Uses the same wrapper instance as startScan. onCompleted fires on every stop, both
		// explicit and timed out.
		scanner.stopScan(scanCallbackWrapper);
		invokeCallback(jsOnCompleted);
		return this;
	}

	/**
	 * @deprecated Use {@link #startScan(Object...)} or {@link #stopScan(Object...)}.
	 */
	@ScriptAllowed
	@Deprecated
	public BleManager scan(final Object... args) {
		return startScan(args);
	}

	/**
	 * @deprecated Use {@link #startScan(Object...)} or {@link #stopScan(Object...)}.
	 */
	@ScriptAllowed
	@Deprecated
	public BleManager stop(final Object... args) {
		return stopScan(args);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return getName();
	}

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		// A local copy guards against jsOnDiscovered being replaced by another thread during the
		// callback.
		final Object ctrlOnDiscovered = jsOnDiscovered;

		if (ctrlOnDiscovered == null) {
			return;
		}

		try {
			invokeCallback(ctrlOnDiscovered, new BleDeviceScript(context, this, device, rssi, scanRecord));
		} catch (final Exception ex) {
			handleError(ex);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onScanFailed(final int errorCode) {
		final String errorMessage = BleStatusNames.getScanErrorName(errorCode);

		try {
			invokeCallback(jsOnError, errorMessage);
		} catch (final Exception ex) {
			// Printed instead of passed to handleError, because handleError would call the same
			// onError callback that just failed.
			ex.printStackTrace();
		}
	}

	@Override
	public void onScanResult(final int callbackType, final ScanResult result) {
		final Object ctrlOnDiscovered = jsOnDiscovered;

		if (ctrlOnDiscovered == null) {
			return;
		}

		try {
			invokeCallback(ctrlOnDiscovered, new BleDeviceScript(context, this, result));
		} catch (final Exception e) {
			handleError(e);
		}
	}

	@Override
	public void onBatchScanResults(final List<ScanResult> results) {
		final Object ctrlOnDiscovered = jsOnDiscovered;

		if (ctrlOnDiscovered == null) {
			return;
		}

		try {
			// Null entries are skipped. An exception from one callback ends the loop, so the rest
			// of the batch is not delivered.
			for (final ScanResult result : results) {
				if (result == null) {
					continue;
				}

				invokeCallback(ctrlOnDiscovered, new BleDeviceScript(context, this, result));
			}
		} catch (final Exception ex) {
			handleError(ex);
		}
	}
}
