/*
 * Exposes battery, data-traffic and mobile-network readings of the device to scripts as a runtime
 * object. Scripts either ask for a value by name through Invoke, which lower-cases the name and
 * routes it to one of the getters, or call the @ScriptAllowed getters directly once the
 * constructor has registered them with XOneJavascript. GetTypeInfo answers from a descriptor map
 * built per instance, and GetPropertyManager wraps a name in a PropertyReference and dispatches it
 * at once. Every getter queries the system afresh on each call: battery values come from the
 * sticky battery-changed broadcast, network values from TelephonyManager and TrafficStats, and
 * nothing is cached between calls.
 */
package com.pelvera.android.script.runtimeobjects;

import app.permissions.PermissionsManager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.IntentUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import script.vbs.PropertyReference;
import invocation.CallContext;

@ScriptAllowed
@Keep
public final class DeviceInfo extends BaseFunction implements IRuntimeObject {
	/**
	 * Holds the application context taken in the constructor rather than the caller's context, and
	 * every system lookup in this class goes through it.
	 */
	private final Context context;
	private final ScriptEnvironment scriptRuntime;

	/**
	 * Each instance builds its own Hashtable; its keys are the PascalCase names exactly as spelled
	 * in createTypeInfoData, so lookups against it are case-sensitive.
	 */
	private final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

	public DeviceInfo(final Context context, final ScriptEnvironment scriptRuntime) {
		this.context = context.getApplicationContext();
		this.scriptRuntime = scriptRuntime;

		// Registers this object's script-callable methods, which is how getters missing from the
		// GetProperty switch, such as getMobileNetworkState or isArCompatible, can still be
		// reached from a script.
		XOneJavascript.addFunctions(this);
	}

	/**
	 * Names are lower-cased with Locale.US so matching ignores case and the device locale, e.g.
	 * "BatteryScale" becomes "batteryscale" and reaches getBatteryMaxLevel; an unknown name throws
	 * IllegalArgumentException.
	 */
	private Object GetProperty(final String strParam) {
		switch (strParam.toLowerCase(Locale.US)) {
		case "batterylevel":
			return getBatteryLevel();

		case "batterylevelpercentage":
			return getBatteryLevelPercentage();

		// Both names are aliases for the same reading.
		case "batterymaxlevel":
		case "batteryscale":
			return getBatteryMaxLevel();

		case "batterytemperature":
			return getBatteryTemperature();

		case "batteryvoltage":
			return getBatteryVoltage();

		case "connectedmobilenetworktype":
			return getConnectedMobileNetworkType();

		case "mobilenetworksignalstrength":
			return getMobileNetworkSignalStrength();

		case "rxbytes":
			return getRxBytes();

		case "thisapplicationrxbytes":
			return getThisApplicationRxBytes();

		case "thisapplicationtxbytes":
			return getThisApplicationTxBytes();

		case "txbytes":
			return getTxBytes();

		default:
			throw new IllegalArgumentException(getName() + ": Property " + strParam + " not implemented.");
		}
	}

	/**
	 * Every property here is read-only, so any set request ends in this exception.
	 */
	private void SetProperty(final String strParam, final Object[] args) {
		throw new UnsupportedOperationException(getName() + ": Operation not implemented");
	}

	/**
	 * Registers twelve descriptors, all with the same state constant, one for each name the
	 * GetProperty switch accepts; a new property needs an entry both here and in that switch.
	 */
	private static Map<String, MethodSignature> createTypeInfoData() {
		final Map<String, MethodSignature> mapTypeInfo = new Hashtable<>();
		ScriptDescriptor descriptor;

		descriptor = new ScriptDescriptor("BatteryLevelPercentage", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("BatteryLevel", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("BatteryMaxLevel", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("BatteryScale", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("BatteryTemperature", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("BatteryVoltage", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("TxBytes", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("RxBytes", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("ThisApplicationTxBytes", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("ThisApplicationRxBytes", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("MobileNetworkSignalStrength", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		descriptor = new ScriptDescriptor("ConnectedMobileNetworkType", StateConstants.secondState);
		mapTypeInfo.put(descriptor.getName(), descriptor);

		return mapTypeInfo;
	}

	private ActivityManager getActivityManager() {
		final Object objService = context.getSystemService(Context.ACTIVITY_SERVICE);
		// The instanceof test also rejects a null service, turning both a missing and an
		// unexpected service into UnsupportedOperationException.
		if (!(objService instanceof ActivityManager))
			throw new UnsupportedOperationException("Cannot obtain ActivityManager service instance");

		return (ActivityManager) objService;
	}

	private TelephonyManager getTelephonyManager() {
		final Object objService = context.getSystemService(Context.TELEPHONY_SERVICE);
		if (!(objService instanceof TelephonyManager))
			throw new UnsupportedOperationException("Cannot obtain TelephonyManager service instance");

		return (TelephonyManager) objService;
	}

	@Override
	public MethodSignature GetTypeInfo(final String strParam) {
		// Lookup is exact-case, so "BatteryLevel" finds a descriptor while "batterylevel" returns
		// null, even though GetProperty accepts both spellings.
		if (mapTypeInfo.containsKey(strParam))
			return mapTypeInfo.get(strParam);
		else
			return null;
	}

	@Override
	public Object Invoke(final String strParam, final CallContext callContext, final Object[] args) {
		// Only GetProperty yields a value; SetProperty always throws inside, and any other context
		// throws here.
		switch (callContext) {
		case GetProperty:
			return GetProperty(strParam);

		case SetProperty:
			SetProperty(strParam, args);

			break;

		default:
			throw new UnsupportedOperationException(getName() + ": Operación no permitida");
		}

		return null;
	}

	@Override
	public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
		// Calling the object as a function from JavaScript gives a fresh instance over the same
		// context and environment; the arguments are ignored.
		return new DeviceInfo(context, scriptRuntime);
	}

	@ScriptAllowed
	public int getBatteryLevel() {
		// Registering a null receiver only returns the last sticky battery intent without
		// subscribing to anything; the raw level is on the scale given by EXTRA_SCALE, and 0 is
		// used when the extra is absent.
		final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		return IntentUtils.getIntExtraOr(intent, BatteryManager.EXTRA_LEVEL, 0);
	}

	@ScriptAllowed
	public int getBatteryLevelPercentage() {
		final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Multiplying before the integer division keeps precision: level 45 on scale 50 gives 4500
		// / 50 = 90, while level 37 on scale 255 gives 3700 / 255 = 14, truncated.
		return (IntentUtils.getIntExtraOr(intent, BatteryManager.EXTRA_LEVEL, 0) * 100) /
				IntentUtils.getIntExtraOr(intent, BatteryManager.EXTRA_SCALE, 100);
	}

	@ScriptAllowed
	public int getBatteryMaxLevel() {
		final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Falls back to 100 when the broadcast carries no scale.
		return IntentUtils.getIntExtraOr(intent, BatteryManager.EXTRA_SCALE, 100);
	}

	@ScriptAllowed
	public float getBatteryTemperature() {
		final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Reported in tenths of a degree Celsius
		final int nTemperature = IntentUtils.getIntExtraOr(intent, BatteryManager.EXTRA_TEMPERATURE, 0);
		// The value is in tenths of a degree, so 315 becomes 31.5; a missing reading stays 0.
		if (nTemperature == 0)
			return 0;
		else
			return nTemperature / 10.0f;
	}

	@ScriptAllowed
	public float getBatteryVoltage() {
		final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Reported in millivolts
		final int nVoltage = IntentUtils.getIntExtraOr(intent, BatteryManager.EXTRA_VOLTAGE, 0);
		// Millivolts are turned into volts, so 4123 becomes 4.123; a missing reading stays 0.
		if (nVoltage == 0)
			return 0;
		else
			return nVoltage / 1000.0f;
	}

	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public String getConnectedMobileNetworkType() {
        // Maps the telephony network-type constant to a lowercase name; UNKNOWN and any constant
        // not listed here both give "unknown".
        switch (getTelephonyManager().getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "cdma";

            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "edge";

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "ehrpd";

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "evdo0";

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "evdoa";

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "evdob";

            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "gprs";

            case TelephonyManager.NETWORK_TYPE_GSM:
				return "gsm";

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "hsdpa";

            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "hspa";

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "hspap";

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "hsupa";

            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iden";

            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "iwlan";

            case TelephonyManager.NETWORK_TYPE_LTE:
                return "lte";

			case TelephonyManager.NETWORK_TYPE_NR:
				return "nr";

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xrtt";

            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "td_scdma";

            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "umts";

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return "unknown";
        }
	}

	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public int getMobileNetworkSignalStrength() {
		final TelephonyManager telephonyManager = getTelephonyManager();

		final List<CellInfo> cellInfoList;
		// Cell info is read only when location is granted (fine from API 29, coarse before). Without
		// it, the empty list makes the method return 0 instead of calling into telephony.
		if (PermissionsManager.isGranted(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
				Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION))
			cellInfoList = telephonyManager.getAllCellInfo();
		else
			cellInfoList = new ArrayList<>();
		// getAllCellInfo may return null as well as an empty list, and both cases read as 0.
		if (cellInfoList == null || cellInfoList.isEmpty())
			return 0;

		// Only the first entry of the list is read.
		final CellInfo cellInfo = cellInfoList.get(0);
		final CellSignalStrength cellSignalStrength;
		// Only GSM, LTE, CDMA and WCDMA cells are handled; any other CellInfo subtype leaves the
		// strength null and the method returns 0.
		if (cellInfo instanceof CellInfoGsm)
			cellSignalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
		else if (cellInfo instanceof CellInfoLte)
			cellSignalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();
		else if (cellInfo instanceof CellInfoCdma)
			cellSignalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
		else if (cellInfo instanceof CellInfoWcdma)
			cellSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
		else
			cellSignalStrength = null;
		if (cellSignalStrength == null)
			return 0;

		// The result is in dBm and usually negative, e.g. -95, so 0 means no reading rather than a
		// strong signal.
		return cellSignalStrength.getDbm();
	}

	@ScriptAllowed
	@SuppressLint("MissingPermission")
	public String getMobileNetworkState() {
		// TelephonyManager.getServiceState needs API 26, so older devices report "unknown" without
		// querying.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return "unknown";

		final TelephonyManager telephonyManager = getTelephonyManager();

		final ServiceState serviceState = telephonyManager.getServiceState();
		// A missing service state is reported the same way as STATE_OUT_OF_SERVICE.
		if (serviceState == null)
			return "out_of_service";

		final int state = serviceState.getState();
		switch (state) {
			case ServiceState.STATE_POWER_OFF:
				return "power_off";

			case ServiceState.STATE_EMERGENCY_ONLY:
				return "emergency_only";

			case ServiceState.STATE_IN_SERVICE:
				return "in_service";

			case ServiceState.STATE_OUT_OF_SERVICE:
				return "out_of_service";

			default:
				return "unknown";
		}
	}

	@Override
	public String getName() {
		return "DeviceInfo";
	}

	@ScriptAllowed
	public double getOpenGlVersion() {
		// The configuration reports the OpenGL ES version as text such as "3.2", which is parsed
		// to 3.2; text that is not a number makes parseDouble throw NumberFormatException.
		return Double.parseDouble(getActivityManager().getDeviceConfigurationInfo().getGlEsVersion());
	}

	@ScriptAllowed
	public long getRxBytes() {
		// Device-wide byte count from TrafficStats; the platform returns TrafficStats.UNSUPPORTED
		// (-1) where counters are not available.
		return TrafficStats.getTotalRxBytes();
	}

	@Override
	public ScriptStack getScope() {
		// Returns the stack currently held by the shared script environment rather than one owned
		// by this object.
		return scriptRuntime.getStack();
	}

	@ScriptAllowed
	public long getThisApplicationRxBytes() {
		// Counts only traffic attributed to this application's uid; the tx variant below reads the
		// same uid.
		return TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
	}

	@ScriptAllowed
	public long getThisApplicationTxBytes() {
		return TrafficStats.getUidTxBytes(context.getApplicationInfo().uid);
	}

	@ScriptAllowed
	public long getTxBytes() {
		return TrafficStats.getTotalTxBytes();
	}

	@ScriptAllowed
	public boolean isArCompatible() {
		// Devices below API 24 are reported as not compatible without checking the OpenGL version.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return false;

		// True when the version is at least 3.0: 3.1 gives true, 2.0 gives false.
		return !(getOpenGlVersion() < 3.0);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "DeviceInfo";
	}

	@Override
	public ScriptDispatcher GetPropertyManager(final String strParam, final Object[] params) {
		// A new PropertyReference is built on each call and is dispatched with the given
		// parameters before it is returned.
		final ScriptDispatcher dispatcher = new PropertyReference(strParam, this, scriptRuntime);

		dispatcher.dispatch(params);

        return dispatcher;
	}

	@Override
	public String getDefaultMethod() {
		// Null means the object offers no default method.
		return null;
	}
}
