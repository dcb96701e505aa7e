/*
 * Wraps one Android BLE scan result as a read-only script object. The constructor reads the
 * device, the scan record and a battery level parsed from the raw advertising bytes. Script
 * property reads reach Invoke, which matches the name case-insensitively and forwards it to one of
 * six getters. The remaining getters can only be called directly as script-allowed methods.
 * Getters that need API 26 throw on older systems instead of returning a default.
 */
package com.pelvera.android.script.runtimeobjects;

import beacon.AdvertisingDataParser;
import beacon.AdvertisingStructure;
import beacon.BatteryLevelStructure;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.StringUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import app.javascript.JsConversions;
import app.core.StateConstants;
import app.core.MethodSignature;
import app.core.ScriptStack;
import app.core.ScriptEnvironment;
import app.core.ScriptDispatcher;
import app.script.ScriptDescriptor;
import script.vbs.PropertyReference;
import invocation.CallContext;

@ScriptAllowed
@SuppressLint("MissingPermission")
@Keep
public final class BleScanResultScript
  extends BaseFunction
  implements IRuntimeObject {
  /**
   * Built once by the static initializer and keyed by lower-cased name. It describes only the six
   * properties that Invoke can serve, all in the second state.
   */
  private static final Map<String, MethodSignature> mapTypeInfo;
  /**
   * Fixed at construction, so every read returns the same value without parsing the scan record
   * again; 0 when nothing was found.
   */
  private final int nBatteryLevel;
  private final ScanResult scanResult;
  private final BluetoothDevice btDevice;
  private final ScanRecord scanRecord;
  /**
   * Cast to ScriptEnvironment in GetPropertyManager and getScope, so the app object passed in must
   * implement that type or those calls throw ClassCastException.
   */
  private final IXoneApp appData;

  @SuppressLint("NewApi")
  public BleScanResultScript(final IXoneApp appApp, final ScanResult result) {
    appData = appApp;
    scanResult = result;
    btDevice = result.getDevice();
    scanRecord = result.getScanRecord();
    nBatteryLevel = getBatteryLevelFromScanRecordData(result);
    XOneJavascript.addFunctions(this);
  }

  private static Map<String, MethodSignature> createTypeInfoData() {
    final Map<String, MethodSignature> map = new Hashtable<>();
    ScriptDescriptor descr;
    descr = new ScriptDescriptor("name", StateConstants.secondState);
    map.put(descr.getName().toLowerCase(Locale.US), descr);
    descr = new ScriptDescriptor("macaddress", StateConstants.secondState);
    map.put(descr.getName().toLowerCase(Locale.US), descr);
    descr = new ScriptDescriptor("bondstate", StateConstants.secondState);
    map.put(descr.getName().toLowerCase(Locale.US), descr);
    descr = new ScriptDescriptor("deviceclass", StateConstants.secondState);
    map.put(descr.getName().toLowerCase(Locale.US), descr);
    descr = new ScriptDescriptor("rssi", StateConstants.secondState);
    map.put(descr.getName().toLowerCase(Locale.US), descr);
    descr = new ScriptDescriptor("batterylevel", StateConstants.secondState);
    map.put(descr.getName().toLowerCase(Locale.US), descr);
    return map;
  }

  /**
   * Walks the advertising structures in the order the parser returns them and reports the first
   * battery-level structure. It returns 0 for a missing result, a missing record or no such
   * structure, so a real 0 level looks the same as an absent one.
   */
  private static int getBatteryLevelFromScanRecordData(final ScanResult rec) {
    if (rec == null) {
      return 0;
    }

    final ScanRecord scanRecord = rec.getScanRecord();

    if (scanRecord == null) {
      return 0;
    }

    final byte[] baScanRecord = scanRecord.getBytes();
    final List<AdvertisingStructure> lstAdStruct = AdvertisingDataParser.getInstance().parse(baScanRecord);

    for (final AdvertisingStructure s : lstAdStruct) {
      if (s instanceof BatteryLevelStructure) {
        return ((BatteryLevelStructure) s).getBatteryLevel();
      }
    }

    return 0;
  }

  static {
    // Runs when the class loads, so the table is complete before any instance answers GetTypeInfo.
    mapTypeInfo = createTypeInfoData();
  }

  @Override
  public Object GetPropertyManager(String strName, Object[] array) {
    // Creates a property reference bound to this object and the app environment, hands it the call
    // arguments, and returns the reference itself instead of a value.
    final ScriptDispatcher prop = new PropertyReference(strName, this, (ScriptEnvironment) appData);
    prop.dispatch(array);
    return prop;
  }

  @Override
  public MethodSignature GetTypeInfo(final String strName) {
    final String strLowerName = strName.toLowerCase(Locale.US);
    // Lookup is case-insensitive. For example, "RSSI" becomes "rssi" and is found, while a name
    // outside the six properties returns null.
    return mapTypeInfo.containsKey(strLowerName) ? mapTypeInfo.get(strLowerName) : null;
  }

  @Override
  public Object Invoke(final String commandIn, final CallContext flags, final Object[] args) {
    // Lower-cases with Locale.US so that a name such as "MacAddress" still matches "macaddress"
    // under locales with different case rules.
    final String command = commandIn.toLowerCase(Locale.US);

    // Only property reads succeed. Method calls and writes are rejected, and any other CallContext
    // value throws an error.
    switch (flags) {
      case Method:
        throw new UnsupportedOperationException(this.getName() + ": Function " + commandIn + " not implemented");

      case GetProperty:
        // The API-26 getters, getServiceData, getTimestampNanos and getTxPowerLevel are not
        // reachable through this switch.
        switch (command) {
          case "name":
            return getDeviceName();
          case "rssi":
            return getRssi();
          case "macaddress":
            return getMacAddress();
          case "bondstate":
            return getBondState();
          case "deviceclass":
            return getDeviceClass();
          case "batterylevel":
            return getBatteryLevel();
          default:
            throw new UnsupportedOperationException(this.getName() + ": Property " + commandIn + " not implemented");
        }

      case SetProperty:
        throw new UnsupportedOperationException(this.getName() + ": Properties are read-only");

      default:
        throw new IncompatibleClassChangeError();
    }
  }

  @ScriptAllowed
  public int getAdvertisingSid() {
    // This guard, repeated in each API-26 getter, throws so the script sees an error rather than a
    // misleading value.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      throw new UnsupportedOperationException("GetAdvertisingSid" + "(): Not available on API levels below 26 (Android 8.0 Oreo)");
    }

    return scanResult.getAdvertisingSid();
  }

  @ScriptAllowed
  public int getBatteryLevel() {
    return nBatteryLevel;
  }

  @ScriptAllowed
  public String getBondState() {
    final int devBondState = btDevice.getBondState();

    // Maps the platform bond constants to "bonded", "bonding" or "none". Any other value throws.
    switch (devBondState) {
      case BluetoothDevice.BOND_BONDED:
        return "bonded";
      case BluetoothDevice.BOND_BONDING:
        return "bonding";
      case BluetoothDevice.BOND_NONE:
        return "none";
      default:
        throw new IllegalStateException("Unknown bond state " + devBondState);
    }
  }

  @ScriptAllowed
  public int getDataStatus() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      throw new UnsupportedOperationException("GetDataStatus" + "(): Not available on API levels below 26 (Android 8.0 Oreo)");
    }

    return scanResult.getDataStatus();
  }

  @Override
  public String getDefaultMethod() {
    // An empty name means this object has no default method.
    return "";
  }

  @ScriptAllowed
  public int getDeviceClass() {
    return btDevice.getBluetoothClass().getDeviceClass();
  }

  @ScriptAllowed
  public String getDeviceName() {
    return btDevice.getName();
  }

  @ScriptAllowed
  public String getMacAddress() {
    return btDevice.getAddress();
  }

  @Override
  public String getName() {
    return "BleScanResult";
  }

  @ScriptAllowed
  public int getPeriodicAdvertisingInterval() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      throw new UnsupportedOperationException("GetPeriodicAdvertisingInterval" + "(): Not available on API levels below 26 (Android 8.0 Oreo)");
    }

    return scanResult.getPeriodicAdvertisingInterval();
  }

  @ScriptAllowed
  public int getPrimaryPhy() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      throw new UnsupportedOperationException("GetPrimaryPhy" + "(): Not available on API levels below 26 (Android 8.0 Oreo)");
    }

    return scanResult.getPrimaryPhy();
  }

  @ScriptAllowed
  public int getRssi() {
    // Signal strength of this result in dBm, as reported by the platform.
    return scanResult.getRssi();
  }

  @Override
  public ScriptStack getScope() {
    // Uses the app environment's stack as the scope for script calls on this object.
    return ((ScriptEnvironment) appData).getStack();
  }

  @ScriptAllowed
  public int getSecondaryPhy() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      throw new UnsupportedOperationException("GetSecondaryPhy" + "(): Not available on API levels below 26 (Android 8.0 Oreo)");
    }

    return scanResult.getSecondaryPhy();
  }

  @ScriptAllowed
  public NativeInt8Array getServiceData(final Object... args) {
    // Exactly one argument is required, and it is converted to a string that must be non-empty.
    Utils.checkArgsPresent("GetServiceData", args);
    Utils.checkArgCount("GetServiceData", args, 1);
    final String strServiceUUID = StringUtils.safeToString(args[0]);

    if (TextUtils.isEmpty(strServiceUUID)) {
      throw new IllegalArgumentException("GetServiceData" + "(): Empty service UUID argument");
    }

    // Returns null both when the result has no scan record and when the record has no data for the
    // UUID, so a script cannot tell the two cases apart.
    if (scanRecord == null) {
      return null;
    }

    // A malformed UUID string makes ParcelUuid.fromString throw IllegalArgumentException.
    final byte[] baData = scanRecord.getServiceData(ParcelUuid.fromString(strServiceUUID));

    if (baData == null) {
      return null;
    }

    // The bytes are copied into a signed array, so a raw byte 0xFF shows up in script as -1.
    return JsConversions.bytesToInt8Array(baData);
  }

  @ScriptAllowed
  public long getTimestampNanos() {
    // Time since boot at which the result was observed, in nanoseconds.
    return scanResult.getTimestampNanos();
  }

  @ScriptAllowed
  public int getTxPower() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      throw new UnsupportedOperationException("GetTxPower" + "(): Not available on API levels below 26 (Android 8.0 Oreo)");
    }

    return scanResult.getTxPower();
  }

  @ScriptAllowed
  public int getTxPowerLevel() {
    // Returns 0 when the record is missing. Otherwise it passes on the platform value, which is
    // Integer.MIN_VALUE when the advertisement has no TX power field.
    return scanRecord == null ? 0 : scanRecord.getTxPowerLevel();
  }

  @Override
  @ScriptAllowed
  public String toString() {
    // Builds a multi-line description. A blank name or address becomes "[unknown]". UUIDs are
    // listed one per line, skipping null entries, and the UUID heading appears only when the array
    // is non-empty.
    final StringBuilder sb = new StringBuilder();
    sb.append("BLE scan result script object.");

    if (btDevice != null) {
      String strDevName = btDevice.getName();
      strDevName = TextUtils.isEmpty(strDevName) ? "[unknown]" : strDevName;
      String strMacAddress = btDevice.getAddress();
      strMacAddress = TextUtils.isEmpty(strMacAddress) ? "[unknown]" : strMacAddress;
      sb.append("\nDevice name: ");
      sb.append(strDevName);
      sb.append("\nMAC address: ");
      sb.append(strMacAddress);
      final ParcelUuid[] uuids = btDevice.getUuids();

      if (uuids != null && uuids.length > 0) {
        sb.append("\nSupported features UUIDs:");

        for (final ParcelUuid pu : uuids) {
          if (pu == null) {
            continue;
          }

          sb.append('\n').append(pu);
        }
      }
    }

    return sb.toString();
  }
}
