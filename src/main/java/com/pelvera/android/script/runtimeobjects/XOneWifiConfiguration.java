/*
 * Wraps an Android WifiConfiguration so scripts can read it and build it up with chainable
 * setters. A static table, keyed by lower-cased method name, answers GetTypeInfo, and Invoke sends
 * the same lower-cased names to the public methods. The security type is stored only as bits in
 * the configuration's protocol, key-management and cipher BitSets. The ScanResult constructor and
 * setNetworkSecurity write those bits, and getNetworkSecurity and setPassword read them back.
 * Because of this, scripts must set a security type before a password: setPassword picks WEP keys
 * or the pre-shared key from the current bits and throws when neither applies.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.StringUtils;

import java.util.BitSet;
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
public final class XOneWifiConfiguration extends BaseFunction implements IRuntimeObject
{
  /**
   * Application context, kept only so call() can build fresh instances without holding on to
   * whatever context the caller passed in.
   */
  private final Context context;
  /**
   * The one configuration every setter mutates in place; the getters and toString answer neutral
   * values when it is null, as the two-argument constructor does not reject null.
   */
  private final WifiConfiguration wifiConfiguration;

  /**
   * Built once at class load and shared by all instances; it is only read after that.
   */
  private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

  /**
   * Registers each script-visible name with its descriptor; getters declare no parameters, and
   * setters declare one named parameter each.
   */
  private static Map<String, MethodSignature> createTypeInfoData()
  {
    final Map<String, MethodSignature> mapTypeInfo = new Hashtable<>();

    ScriptDescriptor mthdDescriptor;

    // GetBssid. String, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetBssid", StateConstants.firstState);
    // Keys are lower-cased with Locale.US, the same way GetTypeInfo and Invoke lower-case incoming
    // names, so script casing such as "getBSSID" or "GETBSSID" still matches and the default
    // locale cannot change the mapping.
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // GetHiddenSsid. Boolean, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetHiddenSsid", StateConstants.firstState);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // GetSsid. String, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetSsid", StateConstants.firstState);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // GetNetworkSecurity. String, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("GetNetworkSecurity", StateConstants.firstState);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // SetBssid. XOneWifiConfiguration, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("SetBssid", StateConstants.firstState);
    mthdDescriptor.addParameter("bssid", 1, false);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // SetHiddenSsid. XOneWifiConfiguration, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("SetHiddenSsid", StateConstants.firstState);
    mthdDescriptor.addParameter("hiddenssid", 6, false);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // SetSsid. XOneWifiConfiguration, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("SetSsid", StateConstants.firstState);
    mthdDescriptor.addParameter("ssid", 1, false);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // SetNetworkSecurity. XOneWifiConfiguration, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("SetNetworkSecurity", StateConstants.firstState);
    mthdDescriptor.addParameter("networksecurity", 1, false);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    // SetPassword. XOneWifiConfiguration, ScriptAllowed
    mthdDescriptor = new ScriptDescriptor("SetPassword", StateConstants.firstState);
    mthdDescriptor.addParameter("password", 1, false);
    mapTypeInfo.put(mthdDescriptor.getName().toLowerCase(Locale.US), mthdDescriptor);

    return mapTypeInfo;
  }

  /**
   * Starts from an empty configuration: with no security bits set, getNetworkSecurity answers
   * "OPEN" and setPassword throws until setNetworkSecurity picks a type.
   */
  public XOneWifiConfiguration(final Context p_oContext)
  {
    this(p_oContext, new WifiConfiguration());
  }

  public XOneWifiConfiguration(final Context p_oContext, final WifiConfiguration configuration)
  {
    super();

    // p_oContext must not be null, since getApplicationContext is called on it directly.
    this.context = p_oContext.getApplicationContext();
    this.wifiConfiguration = configuration;

    // Registers this instance with the script engine; this happens for every constructor, because
    // the others delegate here.
    XOneJavascript.addFunctions(this);
  }

  public XOneWifiConfiguration(final Context p_oContext, final ScanResult scanResult)
  {
    // The configuration is fully derived from the scan result before the main constructor stores
    // it.
    this(p_oContext, toWifiConfiguration(scanResult));
  }

  private boolean isEapNetwork()
  {
    // Only the WPA_EAP key-management bit marks EAP; the protocol bits that EAP also sets are
    // ignored here.
    return wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP);
  }

  private boolean isWepNetwork()
  {
    // WEP is recognised purely from the group ciphers, because the WEP setups in this class set no
    // key-management or protocol bits.
    final BitSet allowedGroupCiphers = wifiConfiguration.allowedGroupCiphers;
    return allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40) || allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104);
  }

  private boolean isWpa2Network()
  {
    return wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.RSN);
  }

  private boolean isWpaNetwork()
  {
    return wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.WPA);
  }

  /**
   * Every setNetworkSecurity branch calls this first so a new type does not inherit bits from the
   * old one. For example, switching from EAP to WPA2 without clearing would leave WPA_EAP set, and
   * getNetworkSecurity would still answer "EAP".
   */
  private void clearSecurityBits()
  {
    wifiConfiguration.allowedProtocols.clear();
    wifiConfiguration.allowedKeyManagement.clear();
    wifiConfiguration.allowedPairwiseCiphers.clear();
    wifiConfiguration.allowedGroupCiphers.clear();
  }

  /**
   * Picks a security type by substring tests on the capabilities string, in priority order EAP,
   * WPA or WPA2, WEP, otherwise open. It then sets the same bits setNetworkSecurity uses, except
   * that the PSK case sets both RSN and WPA.
   */
  private static WifiConfiguration toWifiConfiguration(final ScanResult scanResult)
  {
    final WifiConfiguration result = new WifiConfiguration();
    // Copied as-is from the scan, without the surrounding quotes that setSsid adds.
    result.SSID = scanResult.SSID;
    result.BSSID = scanResult.BSSID;

    final String capabilities = scanResult.capabilities;

    // EAP must be tested first because EAP capability strings also contain "WPA". For example,
    // "[WPA2-EAP-CCMP]" would otherwise fall into the pre-shared-key branch.
    if (capabilities.contains("EAP"))
    {
      result.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      result.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
      result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
      result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
      result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
      result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
      result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    }
    else if (capabilities.contains("WPA2") || capabilities.contains("WPA"))
    {
      result.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      result.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
      result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
      result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
      result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
      result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    }
    else if (capabilities.contains("WEP"))
    {
      result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
      result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
    }
    else
    {
      // Only KeyMgmt.NONE is set, so getNetworkSecurity falls through every test and answers
      // "OPEN".
      result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    return result;
  }

  @Override
  public ScriptStack getScope()
  {
    return null;
  }

  @Override
  public MethodSignature GetTypeInfo(final String p_sMethodName)
  {
    // A null name fails here with NullPointerException; an unknown name returns null rather than
    // throwing.
    final String sMethod = p_sMethodName.toLowerCase(Locale.US);

    if( mapTypeInfo.containsKey(sMethod) )
      return mapTypeInfo.get(sMethod);

    return null;
  }

  @Override
  public Object Invoke(final String p_sMethodName, final CallContext oContext, final Object[] oArgs)
  {

    // Getters ignore oArgs; setters receive the raw array and validate it themselves. Because the
    // default label only runs when no case matches, its position ahead of the cases does not
    // matter.
    switch (p_sMethodName.toLowerCase(Locale.US))
    {
      default:
        // The message uses getName(), so it starts with "WifiConfiguration".
        throw new UnsupportedOperationException(getName() + ": Function/method/property " + p_sMethodName + " not implemented");

      // Methods
      case "getbssid": return getBssid();
      case "gethiddenssid": return getHiddenSsid();
      case "getssid": return getSsid();
      case "getnetworksecurity": return getNetworkSecurity();
      case "setbssid": return setBssid(oArgs);
      case "sethiddenssid": return setHiddenSsid(oArgs);
      case "setssid": return setSsid(oArgs);
      case "setnetworksecurity": return setNetworkSecurity(oArgs);
      case "setpassword": return setPassword(oArgs);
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
    // Runs when a script calls this object as a function. The arguments are ignored and each call
    // yields a new wrapper around a new, empty configuration.
    return new XOneWifiConfiguration(context);
  }

  @ScriptAllowed
  public String getBssid()
  {
    if (wifiConfiguration == null)
    {
      return "";
    }
    // May still be null when nothing set a BSSID, even though the configuration itself exists.
    return wifiConfiguration.BSSID;
  }

  @ScriptAllowed
  public boolean getHiddenSsid()
  {
    if (wifiConfiguration == null)
    {
      return false;
    }
    return wifiConfiguration.hiddenSSID;
  }

  @Override
  public String getName()
  {
    return "WifiConfiguration";
  }

  @ScriptAllowed
  public String getNetworkSecurity()
  {
    // The order decides ambiguous bit sets: EAP, then RSN, then WPA, then WEP, else OPEN. For
    // example, an EAP setup also has RSN set but still reads "EAP", and setNetworkSecurity("WPA")
    // sets only WPA, so it reads "WPA".
    if (wifiConfiguration == null)
    {
      return "";
    }
    else if (isEapNetwork())
    {
      return "EAP";
    }
    else if (isWpa2Network())
    {
      return "WPA2";
    }
    else if (isWpaNetwork())
    {
      return "WPA";
    }
    else if (isWepNetwork())
    {
      return "WEP";
    }
    else
    {
      return "OPEN";
    }
  }

  /**
   * Prefers WEP key slot 0 when non-empty, otherwise the pre-shared key. It is neither
   * script-allowed nor dispatched by Invoke, and toString calls it only after its own null check.
   */
  public String getPassword()
  {
    final String wep = wifiConfiguration.wepKeys[0];
    if (!TextUtils.isEmpty(wep))
    {
      return XOneWifiManager.removeQuotes(wep);
    }
    return XOneWifiManager.removeQuotes(wifiConfiguration.preSharedKey);
  }

  @ScriptAllowed
  public String getSsid()
  {
    if (wifiConfiguration == null)
    {
      return "";
    }
    // setSsid stores the name wrapped in literal double quotes, and the stored value goes through
    // XOneWifiManager.removeQuotes before scripts see it.
    return XOneWifiManager.removeQuotes(wifiConfiguration.SSID);
  }

  public WifiConfiguration getWrappedObject()
  {
    // Hands out the same instance rather than a copy, so later setter calls on this wrapper show
    // up in it.
    return wifiConfiguration;
  }

  @ScriptAllowed
  public XOneWifiConfiguration setBssid(final Object... args)
  {
    final String sCallerName = "SetBssid";
    Utils.checkArgsPresent(sCallerName, args);
    Utils.checkArgCount(sCallerName, args, 1);
    // A null or non-convertible argument becomes null through the default, and the emptiness check
    // below then rejects it.
    final String bssid = StringUtils.safeToString(args[0], null);

    if (TextUtils.isEmpty(bssid))
    {
      throw new NullPointerException(sCallerName + "(): Empty BSSID");
    }

    // Stored verbatim, without the quotes setSsid adds to the SSID.
    wifiConfiguration.BSSID = bssid;
    return this;
  }

  @ScriptAllowed
  public XOneWifiConfiguration setHiddenSsid(final Object... args)
  {
    final String sCallerName = "SetHiddenSsid";
    Utils.checkArgsPresent(sCallerName, args);
    Utils.checkArgCount(sCallerName, args, 1);
    // No emptiness check here; whatever safeToBoolean makes of the argument is stored.
    final boolean hiddenSsid = StringUtils.safeToBoolean(args[0]);
    wifiConfiguration.hiddenSSID = hiddenSsid;
    return this;
  }

  @ScriptAllowed
  public XOneWifiConfiguration setNetworkSecurity(final Object... args)
  {
    final String sCallerName = "SetNetworkSecurity";
    Utils.checkArgsPresent(sCallerName, args);
    Utils.checkArgCount(sCallerName, args, 1);
    final String networkSecurity = StringUtils.safeToString(args[0], null);

    if (TextUtils.isEmpty(networkSecurity))
    {
      throw new NullPointerException(sCallerName + "(): Empty network security type");
    }

    // Makes matching case-insensitive; for example, "wpa2" selects the WPA2 branch.
    final String networkSecurityUppercase = networkSecurity.toUpperCase();

    switch (networkSecurityUppercase)
    {
      // Sets the same bits as a scanned EAP network, so round trips through getNetworkSecurity
      // answer "EAP".
      case "EAP":
        clearSecurityBits();
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        break;
      case "WEP":
        clearSecurityBits();
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        break;
      // Only the WPA protocol is set, not RSN, so this reads back as "WPA"; a scanned PSK network,
      // which has both, reads back as "WPA2".
      case "WPA":
        clearSecurityBits();
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        break;
      // After this, setPassword throws, because no WEP or WPA bits remain.
      case "OPEN":
        clearSecurityBits();
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        break;
      case "WPA2":
        clearSecurityBits();
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        break;
      default:
        // No clear has run on this path, so an unknown value leaves the previous security bits
        // intact.
        throw new IllegalArgumentException(sCallerName + "(): Unknown network security type " + networkSecurityUppercase);
    }

    return this;
  }

  @ScriptAllowed
  public XOneWifiConfiguration setPassword(final Object... args)
  {
    final String sCallerName = "SetPassword";
    Utils.checkArgsPresent(sCallerName, args);
    // Accepts one to four arguments, one for each WEP key slot; the branch taken below depends on
    // the bits left by setNetworkSecurity or the ScanResult constructor.
    Utils.checkArgRange(sCallerName, args, 1, 4);

    final String pass0 = StringUtils.safeToString(args[0], null);

    if (TextUtils.isEmpty(pass0))
    {
      throw new NullPointerException(sCallerName + "(): Empty password");
    }

    // Argument i goes to wepKeys[i], each passed through XOneWifiManager.wrapInQuotes, and only
    // the first is checked for emptiness. For example, SetPassword("a", "b") fills slots 0 and 1
    // and leaves slots 2 and 3 as they were.
    if (isWepNetwork())
    {
      wifiConfiguration.wepKeys[0] = XOneWifiManager.wrapInQuotes(pass0);

      if (args.length > 1)
      {
        final String pass1 = StringUtils.safeToString(args[1], null);
        wifiConfiguration.wepKeys[1] = XOneWifiManager.wrapInQuotes(pass1);

        if (args.length > 2)
        {
          final String pass2 = StringUtils.safeToString(args[2], null);
          wifiConfiguration.wepKeys[2] = XOneWifiManager.wrapInQuotes(pass2);

        }
        if (args.length > 3)
        {
          final String pass3 = StringUtils.safeToString(args[3], null);
          wifiConfiguration.wepKeys[3] = XOneWifiManager.wrapInQuotes(pass3);
        }
      }
    }
    else if (isWpa2Network() || isWpaNetwork())
    {
      final String pre = XOneWifiManager.wrapInQuotes(pass0);
      wifiConfiguration.preSharedKey = pre;
    }
    else
    {
      throw new IllegalArgumentException(sCallerName + "(): Unknown network type");
    }

    return this;
  }

  @ScriptAllowed
  public XOneWifiConfiguration setSsid(final Object... args)
  {
    final String sCallerName = "SetSsid";
    Utils.checkArgsPresent(sCallerName, args);
    Utils.checkArgCount(sCallerName, args, 1);
    final String ssid = StringUtils.safeToString(args[0], null);

    if (TextUtils.isEmpty(ssid))
    {
      throw new NullPointerException(sCallerName + "(): Empty SSID");
    }

    // For example, MyNet is stored as "MyNet" with the quote characters included; getSsid runs the
    // stored value through removeQuotes.
    wifiConfiguration.SSID = "\"" + ssid + "\"";
    return this;
  }

  @Override
  @ScriptAllowed
  public String toString()
  {
    // Lines for empty SSID, BSSID or password are left out, and the hidden-SSID line is always
    // present. Because getNetworkSecurity is never empty once the configuration exists, the
    // security line always appears in the non-null branch.
    String description;

    if (wifiConfiguration == null)
    {
      description = "Empty WifiConfiguration object.";
    }
    else
    {
      final String ssid = getSsid();
      final String bssid = getBssid();
      final boolean hiddenSsid = getHiddenSsid();
      final String password = getPassword();
      final String networkSecurity = getNetworkSecurity();

      final StringBuilder builder = new StringBuilder();
      builder.append("WiFi configuration object.");

      if (!TextUtils.isEmpty(ssid))
      {
        builder.append("\nSSID: ").append(ssid);
      }

      if (!TextUtils.isEmpty(bssid))
      {
        builder.append("\nBSSID: ").append(bssid);
      }

      builder.append("\nHidden SSID: ").append(hiddenSsid);

      if (!TextUtils.isEmpty(password))
      {
        builder.append("\nPassword: ").append(password);
      }

      if (!TextUtils.isEmpty(networkSecurity))
      {
        builder.append("\nNetwork security: ").append(networkSecurity);
      }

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
