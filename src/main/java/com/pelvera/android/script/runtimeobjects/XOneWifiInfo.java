/*
 * Exposes an Android WifiInfo to scripts as a read-only object. A static table keyed by
 * lower-cased name answers GetTypeInfo, and Invoke sends the same names to argument-free getters.
 * Most getters pass WifiInfo values straight through. The IP address is turned from its packed
 * integer into a dotted string, the RSSI is scaled to a level from 0 to 99, and the SSID goes
 * through XOneWifiManager.removeQuotes. toString combines all the getters into one multi-line
 * description.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

import app.script.ScriptDescriptor;
import invocation.CallContext;
import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;

@ScriptAllowed
@Keep
public final class XOneWifiInfo extends BaseFunction implements IRuntimeObject
{
  /**
   * Kept only so call() can build another wrapper.
   */
  private final Context context;
  /**
   * toString checks this for null; the getters call it directly.
   */
  private final WifiInfo wifiInfo;

  /**
   * Built once at class load and shared by all instances; each entry has no parameters, since
   * every method here is a getter.
   */
  private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

  private static Map<String, MethodSignature> createTypeInfoData()
  {
    final Map<String, MethodSignature> mapTypeInfo = new Hashtable<>();

    ScriptDescriptor mthdDescriptor;

    // GetBssid. String, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetBssid", StateConstants.firstState);
    // Keys are lower-cased with Locale.US, matching the lower-casing in GetTypeInfo and Invoke, so
    // script calls match regardless of casing or device locale.
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // GetFrequency. Integer, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetFrequency", StateConstants.firstState);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // GetHiddenSsid. Boolean, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetHiddenSsid", StateConstants.firstState);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // GetIpAddress. String, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetIpAddress", StateConstants.firstState);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // GetLinkSpeed. Integer, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetLinkSpeed", StateConstants.firstState);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // GetRssi. Integer, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetRssi", StateConstants.firstState);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // GetSsid. String, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetSsid", StateConstants.firstState);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    return mapTypeInfo;
  }

  public XOneWifiInfo(final Context p_oContext, final WifiInfo p_oScanResult)
  {
    super();

    this.context = p_oContext.getApplicationContext();
    this.wifiInfo = p_oScanResult;

    // Registers the new wrapper with the script engine on construction.
    XOneJavascript.addFunctions(this);
  }

  @Override
  public ScriptStack getScope()
  {
    return null;
  }

  @Override
  public MethodSignature GetTypeInfo(final String p_sMethodName)
  {
    // A null name throws NullPointerException here; an unknown name yields null.
    final String sMethod = p_sMethodName.toLowerCase(Locale.US);

    if( mapTypeInfo.containsKey(sMethod) )
      return mapTypeInfo.get(sMethod);

    return null;
  }

  @Override
  public Object Invoke(final String p_sMethodName, final CallContext oContext, final Object[] oArgs)
  {

    // Every case ignores oArgs. The default label still runs only when no case matches, even
    // though it comes first.
    switch (p_sMethodName.toLowerCase(Locale.US))
    {
      default:
        throw new UnsupportedOperationException(getName() + ": Function/method/property " + p_sMethodName + " not implemented");

      // Methods
      case "getbssid": return getBssid();
      case "getfrequency": return getFrequency();
      case "gethiddenssid": return getHiddenSsid();
      case "getipaddress": return getIpAddress();
      case "getlinkspeed": return getLinkSpeed();
      case "getrssi": return getRssi();
      case "getssid": return getSsid();
    }
  }

  @Override
  public Object GetPropertyManager(final String p_sPropertyName,
                                   final Object[] p_sPropertyParams) {
    return null;
  }

  @Override
  public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
  {
    // The new wrapper shares the same WifiInfo instance, so both report identical values.
    return new XOneWifiInfo(context, wifiInfo);
  }

  @ScriptAllowed
  @SuppressLint("HardwareIds")
  public String getBssid()
  {
    return wifiInfo.getBSSID();
  }

  @ScriptAllowed
  public int getFrequency()
  {
    return wifiInfo.getFrequency();
  }

  @ScriptAllowed
  public boolean getHiddenSsid()
  {
    return wifiInfo.getHiddenSSID();
  }

  @ScriptAllowed
  public String getIpAddress()
  {
    String ipAddress = null;

    final int rawIpAddress = wifiInfo.getIpAddress();

    // Convert little-endian to big-endian if needed
    final int intAddress = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
      Integer.reverseBytes(rawIpAddress) : rawIpAddress;

    // For example, 0x0A01A8C0 reversed gives 0xC0A8010A. As an int this is negative, and its
    // minimal two's-complement form is the four bytes C0 A8 01 0A, which prints as 192.168.1.10. A
    // raw value of 0 instead yields a single byte, so getByAddress rejects the length and the
    // method returns null.
    final byte[] byteAddress = BigInteger.valueOf(intAddress).toByteArray();

    try
    {
      InetAddress addr = InetAddress.getByAddress(byteAddress);
      ipAddress = addr.getHostAddress();
    }
    catch (UnknownHostException exp)
    {
      // An invalid address yields null.
    }
    return ipAddress;
  }

  @ScriptAllowed
  public int getLinkSpeed()
  {
    return wifiInfo.getLinkSpeed();
  }

  @Override
  public String getName()
  {
    return "WifiInfo";
  }

  @ScriptAllowed
  public int getRssi()
  {
    // Returns a level from 0 to 99 computed from the raw RSSI, not the dBm value itself; stronger
    // signals give higher levels.
    return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
  }

  @ScriptAllowed
  public String getSsid()
  {
    return XOneWifiManager.removeQuotes(wifiInfo.getSSID());
  }

  @Override
  @ScriptAllowed
  public String toString()
  {
    // The SSID, BSSID and IP lines are left out when empty or null, for example when getIpAddress
    // returns null. The frequency, hidden-SSID, link-speed and RSSI lines are always written.
    String description;

    if (wifiInfo == null)
    {
      description = "Empty WiFi info object";
    }
    else
    {
      final String ssid = getSsid();
      final String bssid = getBssid();
      final int freq = getFrequency();
      final boolean hiddenSsid = getHiddenSsid();
      final String ipAddress = getIpAddress();
      final int linkSpeed = getLinkSpeed();
      final int rssi = getRssi();

      final StringBuilder builder = new StringBuilder();
      builder.append("WiFi info object.");

      if (!TextUtils.isEmpty(ssid))
      {
        builder.append("\nSSID: ").append(ssid);
      }

      if (!TextUtils.isEmpty(bssid))
      {
        builder.append("\nBSSID: ").append(bssid);
      }

      builder.append("\nFrequency: ").append(freq);
      builder.append("\nHidden SSID: ").append(hiddenSsid);

      if (!TextUtils.isEmpty(ipAddress))
      {
        builder.append("\nIP address: ").append(ipAddress);
      }

      builder.append("\nLink speed: ").append(linkSpeed);
      builder.append("\nRSSI: ").append(rssi);

      description = builder.toString();
    }
    return description;
  }

  @Override
  public String getDefaultMethod()
  {
    return null;
  }
}
