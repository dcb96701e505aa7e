/*
 * Exposes NFC operations to the embedded Rhino script engine: Invoke dispatches lower-cased method
 * names to the public methods, and GetTypeInfo answers from parameter descriptors built once in a
 * static map. Most tag reads and writes put the NfcAdapter of the current activity in reader mode
 * with a callback object that handles the tag later, while the NDEF-formatable write only records
 * its request in a private preferences file. MDM provisioning options are validated and packed
 * either into a properties-text MIME NDEF record or into JSON for a QR image. DNIe reading keeps
 * the script callbacks and the script's "self" in fields, and the DnieReadCallback methods run
 * those callbacks with that "self" restored.
 */
package com.pelvera.android.nfc.runtimeobjects;

import dnie.DnieCardData;

import app.javascript.ScriptUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.AvailableNfcAntenna;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcAntennaInfo;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.nfc.XoneNFCDriverActivity;
import com.pelvera.android.nfc.ndef.emulator.NdefTagEmulatorService;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.BarcodeGenerator;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import app.util.JsonUtils;
import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Reflect;
import app.error.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import app.nfc2.MifareClassicReadCallback;
import app.nfc2.MifareClassicWriteCallback;
import app.nfc2.MifareUltralightReadCallback;
import app.nfc2.MifareUltralightWriteCallback;
import app.nfc2.NfcReadCallback;
import app.nfc2.NfcScriptCallback;
import app.nfc2.NfcTagClearCallback;
import app.nfc2.NfcWriteMdmCallback;
import app.nfc2.NfcWriter;
import app.nfc.NfcHelper;
import app.nfc3.MifareKeys;
import nfc.tag.NdefTag;

import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import app.core.StateConstants;
import app.core.SourceParseException;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.ColumnModel;
import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.RuntimeObjectFactory;

import app.script.ScriptDescriptor;

import invocation.CallContext;

import dnie.DnieReadCallback;
import dnie.DnieManager;
import dnie.errors.DnieInvalidCanException;
import dnie.errors.DnieInvalidPasswordException;

/**
 * Runtime object to provide NFC (near field communication) support.
 * <p>
 * Near field communication requires the "android.hardware.nfc" feature.
 */
@ScriptAllowed
@Keep
public final class XoneNFCRuntime extends BaseFunction implements IRuntimeObject, DnieReadCallback {
    /**
     * Codes passed as the second argument of the onDnieReadError script callback: onDnieReadError
     * picks 1001 for an invalid CAN, 1002 for an invalid password and 1000 for any other failure.
     */
    private static final int ERROR_CODE_DNIE_GENERIC = 1000;
    private static final int ERROR_CODE_DNIE_INVALID_CAN = 1001;
    private static final int ERROR_CODE_DNIE_INVALID_DNIE_PASSWORD = 1002;

    /**
     * Name of the private SharedPreferences file shared by getValue, setValue and
     * clearAllPendingOperations, so clearing it drops every entry written under the keys below.
     */
    private static final String PREFERENCES_TAG = "com.pelvera.nfc.ViewTag";
    /**
     * Keys inside that preferences file; writeNdefFormatableAsync stores the tag class name under
     * NFC_TYPE, the data under DATA_TAG, the callback under CALLBACK_NODE_TAG and "1" under
     * NFC_WRITE_CHECK. Being public, code outside this class can address the same entries.
     */
    public static final String NFC_TYPE = "com.pelvera.nfc.type";
    public static final String DATA_TAG = "com.pelvera.nfc.ViewTag.data";
    public static final String BLOCKS_TAG = "com.pelvera.nfc.ViewTag.blocks";
    public static final String MIFARE_KEYS = "com.pelvera.nfc.mifare.keys";

    public static final String TAG_ID_FIELD = "id";

    public static final String NFC_WRITE_CHECK = "com.pelvera.nfc.ViewTag.check";
    public static final String CALLBACK_NODE_TAG = "com.pelvera.nfc.ViewTag.CallBackNode";

    /**
     * Upper bound for the CAN string length in enableDnieReader; shorter non-empty strings also
     * pass that check, so "42" is accepted and parsed to 42.
     */
    private static final int DNIE_CAN_NUMBER_LENGTH = 6;

    /**
     * Filled once at class load by createTypeInfoData and only read afterwards; keys are
     * lower-cased method names, which GetTypeInfo matches after lower-casing its argument.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();
    /**
     * Used for the preferences file, the DNIe manager, the tag emulator and the callbacks;
     * application-wide services come through its application context, which getApp casts to
     * AppContext.
     */
    private final Context context;
    private final IXoneApp appData;

    /**
     * Set by the three-argument constructor and overwritten with the foreground activity each time
     * enableDnieReader runs; the DNIe manager is started on it.
     */
    private Activity activity;

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * The script's global "self" captured by enableDnieReader; invokeCallback puts it back into
     * the global scope while a DNIe callback runs, so the callback sees the same "self" as the
     * script that enabled the reader.
     */
    private IXoneObject selfObject;
    /**
     * Script callbacks taken from the enableDnieReader options; they stay set until the next
     * enableDnieReader call and are invoked by onDnieRead, onDnieReadError and onProgressUpdated,
     * where only the progress callback is checked for null.
     */
    private Object jsOnDnieRead;
    private Object jsOnDnieReadError;
    private Object jsOnProgressUpdated;

    /**
     * Registers this instance's functions with the JavaScript helper during construction; with
     * this constructor the activity field stays null until enableDnieReader sets it.
     */
    @Keep
    public XoneNFCRuntime(Context context, IXoneApp appData) {
        this.context = context;
        this.appData = appData;

        XOneJavascript.addFunctions(this);
    }

    /**
     * Same as the two-argument constructor, then keeps the given activity.
     */
    @Keep
    public XoneNFCRuntime(Context context, IXoneApp appData, Activity activity) {
        this(context, appData);
        this.activity = activity;
    }

    /**
     * Serialises the extras as a nested properties text and stores that whole text as one value of
     * the outer set, so the receiving side gets a properties document inside a properties value.
     * Properties.store also writes a date comment line into that nested text. An IOException from
     * the in-memory writer is rethrown unchecked through Throwables.propagate.
     */
    private void addAdminExtras(Properties set, Map<String, Object> adminExtras) {
        Set<String> keys = adminExtras.keySet();
        final Properties props = new Properties();

        for (String k : keys) {
            Object v = adminExtras.get(k);
            // Values that StringUtils.asStringOr turns into null are skipped, so such an extra is
            // left out rather than written empty.
            String sValue = StringUtils.asStringOr(v, null);

            if (sValue == null) continue;

            props.put(k, sValue);
        }

        StringWriter stringWriter = new StringWriter();

        try {
            props.store(stringWriter, null);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }

        set.setProperty("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", stringWriter.toString());
    }

    /**
     * JSON counterpart used for the QR payload: the extras become a nested JSON object under the
     * same provisioning key instead of an escaped properties text. Each value is first turned into
     * a string, null when it cannot be, and handed to JsonUtils.putStringIfNotEmpty.
     */
    private void addAdminExtras(JSONObject json, Map<String, Object> adminExtras) {
        Set<String> keys = adminExtras.keySet();
        final JSONObject extras = new JSONObject();

        for (String k : keys) {
            JsonUtils.putStringIfNotEmpty(extras, k, StringUtils.asStringOr(adminExtras.get(k), null));
        }

        JsonUtils.putJsonObject(json, "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", extras);
    }

    /**
     * Appends the UTF-8 bytes of the string one at a time; store builds its output this way before
     * toByteArray unboxes the list. For example "é" adds two bytes and "#" adds one.
     */
    private static void addAll(List<Byte> target, String source) {
        final byte[] src_array = source.getBytes(StandardCharsets.UTF_8);

        for (final byte b : src_array)
            target.add(b);
    }

    /**
     * Each descriptor names a script method and its parameters; the lower-cased name is the key,
     * so lookups are case-insensitive. The KeysFile parameters are the only ones registered with
     * true as the last argument, matching the optional trailing argument that the Mifare Classic
     * read and write methods accept. Invoke dispatches by name without consulting this map.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature> map = new Hashtable<>();
        ScriptDescriptor element;

        element = new ScriptDescriptor("ReadMifareClassicAsync", StateConstants.firstState);
        element.addParameter("ReadBlocks", 7, false);
        element.addParameter("CallBackNode", 1, false);
        element.addParameter("KeysFile", 1, true);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("ReadMifareUltralightAsync", StateConstants.firstState);
        element.addParameter("Page", 1, false);
        element.addParameter("CallBackNode", 1, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("WriteMifareClassicAsync", StateConstants.firstState);
        element.addParameter("WriteBlocks", 7, false);
        element.addParameter("WriteData", 7, false);
        element.addParameter("CallBackNode", 1, false);
        element.addParameter("KeysFile", 1, true);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("WriteMifareUltralightAsync", StateConstants.firstState);
        element.addParameter("WriteData", 7, false);
        element.addParameter("CallBackNode", 1, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("WriteNdefMessageAsync", StateConstants.firstState);
        element.addParameter("Message", 1, false);
        element.addParameter("CallBackNode", 1, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("WriteNdefFormatableAsync", StateConstants.firstState);
        element.addParameter("Message", 1, false);
        element.addParameter("CallBackNode", 1, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("SetOnTagDiscoveredCallback", StateConstants.firstState);
        element.addParameter("CallBackNode", 1, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("ReadNdefMessageAsync", StateConstants.firstState);
        element.addParameter("CallBackNode", 1, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("InstallMdm", StateConstants.firstState);
        element.addParameter("Parameters", 8, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("WriteMdmTag", StateConstants.firstState);
        element.addParameter("Parameters", 8, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("EnableDnieReader", StateConstants.firstState);
        element.addParameter("Params", 8, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("DisableDnieReader", StateConstants.firstState);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("StartNdefTagEmulation", StateConstants.firstState);
        element.addParameter("Params", 8, false);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("StopNdefTagEmulation", StateConstants.firstState);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("ClearAllPendingOperations", StateConstants.firstState);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("IsEnabled", StateConstants.firstState);
        map.put(element.getName().toLowerCase(Locale.US), element);

        element = new ScriptDescriptor("GetAntennaInfo", StateConstants.firstState);
        map.put(element.getName().toLowerCase(Locale.US), element);

        return map;
    }

    private void enableNfcActivity() {
        // Marks the NFC driver activity component as enabled through the package manager;
        // DONT_KILL_APP asks the system not to kill the running process for this component change.
        final PackageManager pm = getPackageManager();
        final ComponentName cn = new ComponentName(getApplicationContext(), XoneNFCDriverActivity.class);

        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    // Escapes a key or value for the .properties file format
    private static String escape(String input, boolean escapeSpace) {
        int len = input.length();
        int bufLen = len * 2;
        if (bufLen < 0) bufLen = Integer.MAX_VALUE;
        StringBuilder outBuffer = new StringBuilder(bufLen);

        for (int x = 0; x < len; x++) {
            char aChar = input.charAt(x);

            // Characters from '>' (62) through '~' (126) need no escaping except the backslash,
            // which is doubled; '=' is 61 and so falls through to the switch below.
            if ((aChar > 61) && (aChar < 127)) {
                if (aChar == '\\') {
                    outBuffer.append('\\');
                    outBuffer.append('\\');
                } else {
                    outBuffer.append(aChar);
                }
                continue;
            }

            switch (aChar) {
                // A space is escaped when it starts the text or whenever escapeSpace is set, which
                // store does for keys only, because the properties format treats leading and key
                // spaces as whitespace or separators. Example: key "a b" becomes "a\ b", value "
                // x" becomes "\ x", value "x y" stays as is.
                case ' ':
                    if (x == 0 || escapeSpace) outBuffer.append('\\');
                    outBuffer.append(' ');
                    break;
                case '\t':
                    outBuffer.append('\\');
                    outBuffer.append('t');
                    break;
                case '\n':
                    outBuffer.append('\\');
                    outBuffer.append('n');
                    break;
                case '\r':
                    outBuffer.append('\\');
                    outBuffer.append('r');
                    break;
                case '\f':
                    outBuffer.append('\\');
                    outBuffer.append('f');
                    break;
                // These four characters act as separators or comment markers in the properties
                // syntax, so each gets a backslash wherever it appears; "a=b" becomes "a\=b".
                case '=':
                case ':':
                case '#':
                case '!':
                    outBuffer.append('\\');
                    outBuffer.append(aChar);
                    break;
                default:
                    if ((aChar < 0x0020) || (aChar > 0x007e)) {
                        outBuffer.append('\\');
                        outBuffer.append('u');
                        outBuffer.append(toHex((aChar >> 12) & 0xF));
                        outBuffer.append(toHex((aChar >> 8) & 0xF));
                        outBuffer.append(toHex((aChar >> 4) & 0xF));
                        outBuffer.append(toHex(aChar & 0xF));
                    } else {
                        outBuffer.append(aChar);
                    }
            }
        }

        return outBuffer.toString();
    }

    /**
     * Reads the APK's receivers through PackageManager.getPackageArchiveInfo and returns the first
     * receiver protected by the BIND_DEVICE_ADMIN permission, as the archive's package name plus
     * the receiver class. An archive the package manager cannot read raises IllegalStateException;
     * no receivers, or none with that permission, raise IllegalArgumentException. The result
     * supplies the package and component name provisioning extras.
     */
    private ComponentName findDeviceAdminReceiver(final File file) {
        final String downloadLocation = file.getAbsolutePath();
        final PackageManager pm = context.getPackageManager();
        final PackageInfo info = pm.getPackageArchiveInfo(downloadLocation, PackageManager.GET_RECEIVERS);

        if (info == null) {
            throw new IllegalStateException("Cannot obtain info from APK file " + downloadLocation);
        }

        final ActivityInfo[] receivers = info.receivers;

        if ((receivers == null) || (receivers.length == 0)) {
            throw new IllegalArgumentException("Error, APK is not a DPC");
        }

        for (final ActivityInfo receiver : receivers) {
            if (receiver == null) continue;

            final String permission = receiver.permission;

            if (TextUtils.equals(permission, "android.permission.BIND_DEVICE_ADMIN")) {
                return new ComponentName(info.packageName, receiver.name);
            }
        }

        throw new IllegalArgumentException("Error, APK is not a DPC");
    }

    /**
     * Accepts a ColumnModel, whose getItems vector is copied, or a Rhino NativeArray, copied
     * element by element. Any other value, null included, yields an empty list rather than an
     * error, so callers may pass an empty index or data list on to their tag callbacks. A
     * SourceParseException from getItems is rethrown unchecked.
     */
    private List<?> fromScriptArray(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof ColumnModel) {
            ColumnModel field = (ColumnModel) value;

            Vector<?> items;

            try {
                items = field.getItems();
            } catch (SourceParseException e) {
                throw Throwables.propagate(e);
            }

            if (items != null) {
                result.addAll(items);
            }
        } else if (value instanceof NativeArray) {
            NativeArray cata = (NativeArray) value;

            result.addAll(cata);
        }

        return result;
    }

    private AppContext getApp() {
        // The application context must be the app's AppContext; getAppData, getObjectFactory,
        // getMifareKeys and the NFC helpers all depend on this cast, which throws
        // ClassCastException for any other context type.
        return (AppContext) getApplicationContext();
    }

    private IXoneApp getAppData() {
        // Reads the app data held by the application object, not the appData field from the
        // constructor; the MDM builders take the application name and path from here.
        return getApp().getXoneApp();
    }

    private Context getApplicationContext() {
        return context.getApplicationContext();
    }

    @SuppressLint("InlinedApi")
    private JSONObject getMdmJson(String methodName, NativeObject options) {
        final IXoneApp appData = getAppData();
        final String applicationName = appData.getApplicationName();
        final String appPath = appData.getAppPath();

        final JSONObject jsonOptions = ScriptUtils.toJsonObjectUnchecked(options);
        final String downloadUrl = JsonUtils.optStringOr(jsonOptions, "downloadUrl", null);
        final String mdmExecutablePath = JsonUtils.optStringOr(jsonOptions, "mdmExecutablePath", null);
        final String checksum = JsonUtils.optStringOr(jsonOptions, "fileChecksum", null);
        final String wifiSsid = JsonUtils.optStringOr(jsonOptions, "wifiSsid", null);
        final String wifiPassword = JsonUtils.optStringOr(jsonOptions, "wifiPassword", null);
        final String wifiSecurityTypeDefault = JsonUtils.optStringOr(jsonOptions, "wifiSecurityType", null);
        final boolean isWifiSsidHidden = JsonUtils.optBoolean(jsonOptions, "isWifiSsidHidden", false);
        final boolean skipEncryption = JsonUtils.optBoolean(jsonOptions, "skipEncryption", false);
        final String source = JsonUtils.optStringOr(jsonOptions, "serverSource", null);
        final String wsTransportUrl = JsonUtils.optStringOr(jsonOptions, "wsTransportUrl", null);
        final boolean kioskMode = JsonUtils.optBoolean(jsonOptions, "kioskMode", false);
        final boolean kioskPremiumEnabled = JsonUtils.optBoolean(jsonOptions, "kioskPremiumEnabled", false);
        final boolean kioskAdminMode = JsonUtils.optBoolean(jsonOptions, "kioskAdminMode", false);
        final String kioskAdminPassword = JsonUtils.optStringOr(jsonOptions, "kioskAdminPassword", null);
        final boolean enableDpcLauncher = JsonUtils.optBoolean(jsonOptions, "enableDpcLauncher", false);
        final String kioskUrl = JsonUtils.optStringOr(jsonOptions, "kioskUrl", null);
        final String idsUrl = JsonUtils.optStringOr(jsonOptions, "idsUrl", null);
        final String idsClientId = JsonUtils.optStringOr(jsonOptions, "idsClientId", null);
        final String idsClientSecret = JsonUtils.optStringOr(jsonOptions, "idsClientSecret", null);
        final String idsScope = JsonUtils.optStringOr(jsonOptions, "idsScope", null);

        if (TextUtils.isEmpty(downloadUrl)) {
            throw new IllegalArgumentException(methodName + "(): Download URL is empty");
        }

        if (!URLUtil.isNetworkUrl(downloadUrl)) {
            throw new IllegalArgumentException(methodName + "(): Invalid URL");
        }

        // Utils.resolvePath turns the script path into a file path using the application name and
        // path; an empty result is rejected before any file access.
        final String resolvedMdmExecutablePath = Utils.resolvePath(applicationName, appPath, mdmExecutablePath, false, 1);

        if (TextUtils.isEmpty(resolvedMdmExecutablePath)) {
            throw new IllegalArgumentException(methodName + "(): MDM executable path is empty");
        }

        final File mdmExecutable = new File(resolvedMdmExecutablePath);

        if (!(mdmExecutable.exists() && mdmExecutable.isFile())) {
            throw Throwables.throwFileNotFound(methodName + "(): MDM executable not found on path " + mdmExecutable.getAbsolutePath());
        }

        if (TextUtils.isEmpty(checksum)) {
            throw new IllegalArgumentException(methodName + "(): File checksum is empty");
        }

        if (TextUtils.isEmpty(wifiSsid)) {
            throw new IllegalArgumentException(methodName + "(): WiFi SSID is empty");
        }

        // prepareSsid strips at most one quote from each end and wraps the rest in double quotes,
        // so 'Office' and Office both become "Office".
        final String ssid = prepareSsid(wifiSsid);

        if (TextUtils.isEmpty(wifiPassword)) {
            throw new IllegalArgumentException(methodName + "(): WiFi password is empty");
        }

        if (TextUtils.isEmpty(wifiSecurityTypeDefault)) {
            throw new IllegalArgumentException(methodName + "(): WiFi security type is empty");
        }

        // The security type is upper-cased with the default locale before the check, so "wpa"
        // passes as "WPA"; only NONE, WEP and WPA are accepted.
        final String wifiSecurityType = wifiSecurityTypeDefault.toUpperCase();

        if ((wifiSecurityType.compareTo("NONE") != 0) &&
                (wifiSecurityType.compareTo("WEP") != 0) &&
                (wifiSecurityType.compareTo("WPA") != 0)) {

            throw new IllegalArgumentException(methodName + "(): Unknown WiFi security " + wifiSecurityType);
        }

        if (TextUtils.isEmpty(source)) {
            throw new IllegalArgumentException(methodName + "(): Server source is empty");
        }

        if (TextUtils.isEmpty(wsTransportUrl)) {
            throw new IllegalArgumentException(methodName + "(): Websocket transport URL is empty");
        }

        // The device-admin receiver found inside the local executable gives the package and
        // component names, while the device being provisioned downloads the package from
        // downloadUrl and checks it against the checksum.
        final ComponentName comp = findDeviceAdminReceiver(mdmExecutable);
        final String packageName = comp.getPackageName();

        final JSONObject json = new JSONObject();

        JsonUtils.putStringIfNotEmpty(json, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, packageName);
        JsonUtils.putStringIfNotEmpty(json, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, comp.flattenToShortString());
        // Local time is the moment the payload is built, in milliseconds since the epoch, written
        // as text.
        JsonUtils.putStringIfNotEmpty(json, DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME, String.valueOf(System.currentTimeMillis()));
        JsonUtils.putStringIfNotEmpty(json, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, downloadUrl);
        JsonUtils.putStringIfNotEmpty(json, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM, checksum);
        JsonUtils.putStringIfNotEmpty(json, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, ssid);
        JsonUtils.putStringIfNotEmpty(json, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD, wifiPassword);
        JsonUtils.putStringIfNotEmpty(json, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE, wifiSecurityType);
        // The hidden-SSID flag goes in as "true" or "false" text, whereas skip-encryption is
        // written as a JSON boolean.
        JsonUtils.putStringIfNotEmpty(json, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN, String.valueOf(isWifiSsidHidden));
        JsonUtils.putBoolean(json, DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, skipEncryption);

        final Map<String, Object> adminExtras = new HashMap<>();

        adminExtras.put("kioskMode", kioskMode);
        adminExtras.put("kioskPremiumEnabled", kioskPremiumEnabled);
        adminExtras.put("kioskAdminMode", kioskAdminMode);
        // Text extras go through toBase64, which turns null or empty input into an empty string;
        // the boolean extras stay Boolean objects until addAdminExtras converts each value to a
        // string.
        adminExtras.put("kioskAdminPassword", toBase64(kioskAdminPassword));
        adminExtras.put("enableDpcLauncher", enableDpcLauncher);
        adminExtras.put("kioskUrl", toBase64(kioskUrl));
        adminExtras.put("idsUrl", toBase64(idsUrl));
        adminExtras.put("idsClientId", toBase64(idsClientId));
        adminExtras.put("idsClientSecret", toBase64(idsClientSecret));
        adminExtras.put("idsScope", toBase64(idsScope));

        // Both values were already required to be non-empty above, so source and wsTransportUrl
        // are present in every JSON payload that reaches this point.
        if (!TextUtils.isEmpty(source)) {
            adminExtras.put("source", toBase64(source));
        }

        if (!TextUtils.isEmpty(wsTransportUrl)) {
            adminExtras.put("wsTransportUrl", toBase64(wsTransportUrl));
        }

        // The extras are nested as a JSON object under the provisioning admin-extras key of the
        // same top-level object.
        addAdminExtras(json, adminExtras);

        return json;
    }

    @SuppressLint("InlinedApi")
    private NdefMessage getMdmNdefMessage(String methodName, NativeObject options) {
        final IXoneApp appData = getAppData();
        final String applicationName = appData.getApplicationName();
        final String appPath = appData.getAppPath();

        final String downloadUrl = ScriptUtils.getStringOr(options, "downloadUrl", null);
        final String mdmExecutablePath = ScriptUtils.getStringOr(options, "mdmExecutablePath", null);
        final String checksum = ScriptUtils.getStringOr(options, "fileChecksum", null);
        final String wifiSsid = ScriptUtils.getStringOr(options, "wifiSsid", null);
        final String wifiPassword = ScriptUtils.getStringOr(options, "wifiPassword", null);
        final String wifiSecurityTypeDefault = ScriptUtils.getStringOr(options, "wifiSecurityType", null);
        final boolean isWifiSsidHidden = ScriptUtils.getBoolean(options, "isWifiSsidHidden", false);
        final boolean skipEncryption = ScriptUtils.getBoolean(options, "skipEncryption", false);
        final String source = ScriptUtils.getStringOr(options, "serverSource", null);
        final String wsTransportUrl = ScriptUtils.getStringOr(options, "wsTransportUrl", null);
        final Boolean kioskMode = ScriptUtils.getBooleanObject(options, "kioskMode", Boolean.FALSE);
        final Boolean kioskAdminMode = ScriptUtils.getBooleanObject(options, "kioskAdminMode", Boolean.FALSE);
        final Boolean enableDpcLauncher = ScriptUtils.getBooleanObject(options, "enableDpcLauncher", Boolean.FALSE);
        final String kioskUrl = ScriptUtils.getStringOr(options, "kioskUrl", null);
        final String idsUrl = ScriptUtils.getStringOr(options, "idsUrl", null);
        final String idsClientId = ScriptUtils.getStringOr(options, "idsClientId", null);
        final String idsClientSecret = ScriptUtils.getStringOr(options, "idsClientSecret", null);
        final String idsScope = ScriptUtils.getStringOr(options, "idsScope", null);

        if (TextUtils.isEmpty(downloadUrl)) {
            throw new IllegalArgumentException(methodName + "(): Download URL is empty");
        }

        if (!URLUtil.isNetworkUrl(downloadUrl)) {
            throw new IllegalArgumentException(methodName + "(): Invalid URL");
        }

        final String resolvedMdmExecutablePath = Utils.resolvePath(applicationName, appPath, mdmExecutablePath, false, 1);

        if (TextUtils.isEmpty(resolvedMdmExecutablePath)) {
            throw new IllegalArgumentException(methodName + "(): MDM executable path is empty");
        }

        final File mdmExecutable = new File(resolvedMdmExecutablePath);

        if (!(mdmExecutable.exists() && mdmExecutable.isFile())) {
            throw Throwables.throwFileNotFound(methodName + "(): MDM executable not found on path " + mdmExecutable.getAbsolutePath());
        }

        if (TextUtils.isEmpty(checksum)) {
            throw new IllegalArgumentException(methodName + "(): File checksum is empty");
        }

        if (TextUtils.isEmpty(wifiSsid)) {
            throw new IllegalArgumentException(methodName + "(): WiFi SSID is empty");
        }

        final String ssid = prepareSsid(wifiSsid);

        if (TextUtils.isEmpty(wifiPassword)) {
            throw new IllegalArgumentException(methodName + "(): WiFi password is empty");
        }

        if (TextUtils.isEmpty(wifiSecurityTypeDefault)) {
            throw new IllegalArgumentException(methodName + "(): WiFi security type is empty");
        }

        final String wifiSecurityType = wifiSecurityTypeDefault.toUpperCase();

        if ((wifiSecurityType.compareTo("NONE") != 0) &&
                (wifiSecurityType.compareTo("WEP") != 0) &&
                (wifiSecurityType.compareTo("WPA") != 0)) {

            throw new IllegalArgumentException(methodName + "(): Unknown WiFi security " + wifiSecurityType);
        }

        final ComponentName comp = findDeviceAdminReceiver(mdmExecutable);
        final String packageName = comp.getPackageName();

        final Properties props = new Properties();

        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, packageName);
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, comp.flattenToShortString());
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME, String.valueOf(System.currentTimeMillis()));
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, downloadUrl);
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM, checksum);
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, ssid);
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD, wifiPassword);
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE, wifiSecurityType);
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN, String.valueOf(isWifiSsidHidden));
        // Written as text here, unlike the JSON variant, because every value of the Properties set
        // must be a String for store's casts.
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, String.valueOf(skipEncryption));

        final Map<String, Object> adminExtras = new HashMap<>();

        // kioskMode is recorded in every case. When it is true only kiosk and identity extras are
        // added, each only when set; otherwise only server source and websocket URL are added. So
        // a kiosk payload never carries source or wsTransportUrl, and kioskMode false with
        // kioskUrl set drops kioskUrl.
        adminExtras.put("kioskMode", kioskMode);

        if (kioskMode != null && kioskMode) {
            if (kioskAdminMode != null) {
                adminExtras.put("kioskAdminMode", kioskAdminMode);
            }

            if (enableDpcLauncher != null) {
                adminExtras.put("enableDpcLauncher", enableDpcLauncher);
            }

            if (!TextUtils.isEmpty(kioskUrl)) {
                adminExtras.put("kioskUrl", toBase64(kioskUrl));
            }

            if (!TextUtils.isEmpty(idsUrl)) {
                adminExtras.put("idsUrl", toBase64(idsUrl));
            }

            if (!TextUtils.isEmpty(idsClientId)) {
                adminExtras.put("idsClientId", toBase64(idsClientId));
            }

            if (!TextUtils.isEmpty(idsClientSecret)) {
                adminExtras.put("idsClientSecret", toBase64(idsClientSecret));
            }

            if (!TextUtils.isEmpty(idsScope)) {
                adminExtras.put("idsScope", toBase64(idsScope));
            }
        } else {
            if (!TextUtils.isEmpty(source)) {
                adminExtras.put("source", toBase64(source));
            }

            if (!TextUtils.isEmpty(wsTransportUrl)) {
                adminExtras.put("wsTransportUrl", toBase64(wsTransportUrl));
            }
        }

        addAdminExtras(props, adminExtras);

        // The record payload is the byte output of store, with the admin extras inside it as an
        // escaped nested properties text.
        NdefRecord xoneRec = NdefRecord.createMime("application/com.android.managedprovisioning", store(props));

        return new NdefMessage(xoneRec);
    }

    private MifareKeys getMifareKeys(String methodName, String sKeysFile) {
        // Resolves the keys file through Utils.getFileFromPath with the app's version name and
        // language, reads it whole as UTF-8 text and passes that text to the MifareKeys
        // constructor. An empty path throws IllegalArgumentException, and a missing or non-regular
        // file throws through Throwables.throwFileNotFound. Callers reach this only when a keys
        // argument is present and otherwise pass null keys.
        if (TextUtils.isEmpty(sKeysFile)) {
            throw new IllegalArgumentException(methodName + "(): sKeysFile == null");
        }

        final AppContext appContext = getApp();
        final File keysFile =
                Utils.getFileFromPath(appContext.getVersionName(), appContext.getLanguage(), sKeysFile, false, 1);

        if (!(keysFile.exists() && keysFile.isFile())) {
            throw Throwables.throwFileNotFound(methodName + "(): Keys file " + keysFile.getAbsolutePath() + " not found");
        }

        final String jsonKeys = readFile(keysFile);

        return new MifareKeys(jsonKeys);
    }

    private RuntimeObjectFactory getObjectFactory() {
        return (RuntimeObjectFactory) getApp();
    }

    private PackageManager getPackageManager() {
        return getApplicationContext().getPackageManager();
    }

    private static IXoneObject getSelfObject() {
        // Returns null when there is no global scope or when "self" is not an IXoneObject, so
        // every caller must accept a null self.
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) return null;

        final Object objSelf = scope.get("self");
        return (objSelf instanceof IXoneObject) ? (IXoneObject) objSelf : null;
    }

    private NfcAdapter getUnsafeNfcAdapter(String methodName) {
        // Checks in order that the device declares the NFC feature, that a default adapter exists
        // and that NFC is switched on, throwing UnsupportedOperationException,
        // NullPointerException or IllegalStateException with the method name as prefix. It never
        // returns null, and several methods call it only for these checks and ignore the adapter.
        final AppContext appContext = getApp();

        final boolean hasNfc = appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

        if (!hasNfc) {
            throw new java.lang.UnsupportedOperationException(methodName + "(): Device does not have an NFC adapter");
        }

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter((Context) appContext);

        if (nfcAdapter == null) {
            throw new NullPointerException(methodName + "(): Cannot obtain NFC adapter");
        }

        if (!nfcAdapter.isEnabled()) {
            throw new IllegalStateException(methodName + "(): NFC adapter must be enabled to use this method");
        }

        return nfcAdapter;
    }

    public static String getValue(Context context, String key) {
        // A missing or empty entry both give "", so callers cannot tell an unset key from one
        // stored empty.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

        if (prefs == null)
            return "";

        String value = prefs.getString(key, "");

        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Indexed entries use the key "key.index", e.g. DATA_TAG with index 2 is stored as
     * "com.pelvera.nfc.ViewTag.data.2".
     */
    public static String getValue(Context context, String key, int index) {
        // Same empty-string rule as the unindexed variant, applied to the "key.index" entry.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

        if (prefs == null)
            return "";

        String value = prefs.getString(key + "." + index, "");

        return TextUtils.isEmpty(value) ? "" : value;
    }

    private boolean installMdmWithAndroidBeam(NdefMessage message) {
        // Registers the message for push on the current activity and then triggers a beam, both
        // through reflection. The return value says whether the beam started, which the "any" mode
        // of installMdm uses to fall back to tag emulation. Exceptions from the NFC checks in
        // getUnsafeNfcAdapter are not turned into a false result.
        final FragmentActivity activity = getApp().getCurrentActivity();
        final NfcAdapter nfcAdapter = getUnsafeNfcAdapter("InstallMdm");

        setNdefPushMessage(nfcAdapter, message, activity);

        return invokeBeam(nfcAdapter, activity);
    }

    private void installMdmWithEmulatedTag(NdefMessage message) {
        // Starts a read-only emulated NDEF tag with no password and the oneShot flag set, carrying
        // the provisioning message; unlike startNdefTagEmulation, no size is given to the builder.
        new NdefTag()
            .setPassword(null)
            .setReadAllowed(true)
            .setWriteAllowed(false)
            .setOneShot(true)
            .setMessage(message)
            .build()
            .startEmulator(context);
    }

    private boolean invokeBeam(NfcAdapter nfcAdapter, Activity activity) {
        // Finds NfcAdapter.invokeBeam(Activity) by reflection and counts a null result as false,
        // giving installMdm its fallback signal.
        final Method method = Reflect.findMethod(NfcAdapter.class, "invokeBeam", Activity.class);
        final Boolean result = (Boolean) Reflect.invokeMethod(nfcAdapter, method, activity);

        return result != null ? result : false;
    }

    // Runs the callback with the captured self object exposed in the global scope
    private void invokeCallback(Object callback, Object... args) {
        // With no global scope the callback runs as is. Otherwise the current "self" is saved,
        // replaced with the selfObject field for the call and restored in finally, so an exception
        // from the callback still leaves the global scope as it was; a null selfObject gives the
        // callback a null "self".
        final ScriptableObject scope = XOneJavascript.getGlobalScope();

        if (scope == null) {
            XOneJavascript.invokeOnObject(callback, args);

            return;
        }

        final Object objSelf = ScriptableObject.getProperty(scope, "self");
        ScriptableObject.putProperty(scope, "self", selfObject);

        try {
            XOneJavascript.invokeOnObject(callback, args);
        } finally {
            ScriptableObject.putProperty(scope, "self", objSelf);
        }
    }

    private String prepareSsid(String ssid) {
        // Requires a non-null SSID, which the earlier emptiness check ensures. One leading and one
        // trailing quote are removed, single or double and not necessarily matching, then the text
        // is wrapped in double quotes: 'Net" becomes "Net".
        if (ssid.startsWith("\"") || ssid.startsWith("'")) {
            ssid = ssid.substring(1);
        }

        if (ssid.endsWith("\"") || ssid.endsWith("'")) {
            ssid = ssid.substring(0, ssid.length() - 1);
        }

        return "\"" + ssid + "\"";
    }

    public static String readFile(File file) {
        // Sizes the buffer from available() and reads it in one call; a short read or a leftover
        // byte raises IOException. Every failure, a missing file included, is rethrown wrapped in
        // RuntimeException, and the stream is closed in finally through Utils.closeAll, which also
        // receives null when opening failed.
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(file);

            final int available = stream.available();
            final byte[] data = new byte[available];

            if (stream.read(data) != available) {
                throw new IOException("Error, unexpected number of bytes read");
            }

            if (stream.read() != -1) {
                throw new IOException("Error, end of file not reached");
            }

            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            Utils.closeAll(stream);
        }
    }

    private void setNdefPushMessage(NfcAdapter nfcAdapter, NdefMessage message, Activity activity) {
        // Calls NfcAdapter.setNdefPushMessage through reflection with an empty array of extra
        // activities, so only the given activity pushes the message.
        Method method = Reflect.findMethod(NfcAdapter.class, "setNdefPushMessage", NdefMessage.class, Activity.class, Activity[].class);
        Reflect.invokeMethodDirect(nfcAdapter, method, message, activity, new Activity[0]);
    }

    @SuppressLint("NewApi")
    private void setNdefPushMessageCallback(NfcAdapter nfcAdapter, NfcAdapter.CreateNdefMessageCallback callback, Activity activity) {
        Method method = Reflect.findMethod(NfcAdapter.class, "setNdefPushMessageCallback", NfcAdapter.CreateNdefMessageCallback.class, Activity.class, Activity[].class);
        Reflect.invokeMethodDirect(nfcAdapter, method, callback, activity, new Activity[0]);
    }

    public static void setValue(Context context, String key, String value) {
        // apply() makes the value visible to later reads in this process at once and writes it to
        // disk asynchronously.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setValue(Context context, String key, String value, int index) {
        // Stores under "key.index", the same layout the indexed getValue reads, so index 0 of
        // DATA_TAG is "com.pelvera.nfc.ViewTag.data.0".
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key + "." + index, value);
        editor.apply();
    }

    // Writes the properties in .properties file format as UTF-8 bytes
    private static synchronized byte[] store(Properties properties) {
        // Output starts with an empty "#" line and a "#" line holding the current date, followed
        // by one escaped key=value line per entry, each ended with the system line separator or
        // "\n" when that is empty. Keys have every space escaped, values only a leading one. Entry
        // order follows the iteration order of the Properties hash table, not the order of
        // setProperty calls.
        String lineSeparator = System.getProperty("line.separator");

        if (TextUtils.isEmpty(lineSeparator)) {
            lineSeparator = "\n";
        }

        List<Byte> result = new ArrayList<>();

        addAll(result, "#");
        addAll(result, lineSeparator);
        addAll(result, "#" + new Date());
        addAll(result, lineSeparator);

        for (Map.Entry<Object, Object> e: properties.entrySet()) {
            // The casts require every key and value to be a String, which holds because all
            // callers fill the set with setProperty.
            final String key = (String) e.getKey();
            final String val = (String) e.getValue();

            if (val == null) {
                throw new NullPointerException("Value cannot be null");
            }

            addAll(result, escape(key, true) + '=' + escape(val, false));
            addAll(result, lineSeparator);
        }

        return toByteArray(result);
    }

    private String toBase64(String input) {
        // Null or empty input gives an empty string; otherwise the UTF-8 bytes become URL-safe
        // base64 ('-' and '_' instead of '+' and '/') on one line with padding kept, so "ab" gives
        // "YWI=".
        byte[] array = TextUtils.isEmpty(input) ? new byte[0] : input.getBytes(StandardCharsets.UTF_8);

        return Base64.encodeToString(array, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static byte[] toByteArray(List<Byte> data) {
        // Unboxes each Byte in order; the array length equals the list size.
        final int size = data.size();
        final byte[] result = new byte[size];

        for (int i = 0; i < size; i++) {
            result[i] = data.get(i).byteValue();
        }

        return result;
    }

    private static char toHex(int nibble) {
        // Only the low four bits count, so 10 gives 'A' and 27 (0x1B) gives 'B'.
        return HEX_DIGITS[(nibble & 0xF)];
    }

    private static String unescapeSlashes(JSONObject obj) {
        if (obj == null) return "";

        return unescapeSlashes(obj.toString());
    }

    private static String unescapeSlashes(CharSequence sequence) {
        // Replaces every "\/" pair with "/"; null or empty input gives "".
        if (TextUtils.isEmpty(sequence)) return "";

        return sequence.toString().replace("\\/", "/");
    }

    @Override
    public MethodSignature GetTypeInfo(String functionName) {
        // Lower-cases with Locale.US to match the map keys; unknown names give null, and a null
        // name throws in toLowerCase.
        functionName = functionName.toLowerCase(Locale.US);

        if (mapTypeInfo.containsKey(functionName))
            return (mapTypeInfo.get(functionName));

        return null;
    }

    @Override
    public Object Invoke(String name, CallContext cx, Object[] arguments) {
        // Lower-cases the name and passes the script arguments straight to the matching method;
        // the CallContext is not used. clearAllPendingOperations, isEnabled, getAntennaInfo and
        // isAvailable take no arguments, so any passed are dropped. Unknown names throw
        // IllegalArgumentException prefixed with the runtime name "NFCRuntime".
        switch(name.toLowerCase(Locale.US)) {
            case "readmifareclassicasync":
                return readMifareClassicAsync(arguments);
            case "readmifareultralightasync":
                return readMifareUltralightAsync(arguments);
            case "writemifareclassicasync":
                return writeMifareClassicAsync(arguments);
            case "writemifareultralightasync":
                return writeMifareUltralightAsync(arguments);
            case "writendefformatableasync":
                return writeNdefFormatableAsync(arguments);
            case "writendefmessageasync":
                return writeNdefMessageAsync(arguments);
            case "setontagdiscoveredcallback":
                return setOnTagDiscoveredCallback(arguments);
            case "readndefmessageasync":
                return readNdefMessageAsync(arguments);
            case "installmdm":
                return installMdm(arguments);
            case "writemdmtag":
                return writeMdmTag(arguments);
            case "enabledniereader":
                return enableDnieReader(arguments);
            case "disabledniereader":
                return disableDnieReader(arguments);
            case "startndeftagemulation":
                return startNdefTagEmulation(arguments);
            case "stopndeftagemulation":
                return stopNdefTagEmulation(arguments);
            case "clearallpendingoperations":
                return clearAllPendingOperations();
            case "isenabled":
                return isEnabled();
            case "getantennainfo":
                return getAntennaInfo();
            case "isavailable":
                return isAvailable();
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] params) {
        // No properties are exposed through this interface; every name gives null.
        return null;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a function from script builds a fresh instance with the same
        // context and app data but no activity, ignoring the Rhino arguments; the new instance
        // registers its own functions in its constructor.
        return new XoneNFCRuntime(context, appData);
    }

    /**
     * Clears all pending operations.
     *
     * @return always returns {@code true}
     */
    @ScriptAllowed
    public boolean clearAllPendingOperations() {
        // Clearing the whole file also drops indexed entries such as "key.index" ones and anything
        // else stored there; apply() writes asynchronously, and a null preferences object still
        // reports true.
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);

        if (prefs == null) return true;

        final SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        editor.apply();

        return true;
    }

    @Override
    public void onDnieRead(DnieCardData data) {
        // Wraps the card data with the application's app data in a ScriptDnieReadResult and passes
        // it as the only argument to the onDnieRead script callback, run with the captured "self".
        // Relies on enableDnieReader having stored jsOnDnieRead.
        invokeCallback(jsOnDnieRead, new ScriptDnieReadResult(getAppData(), data));
    }

    /**
     * Disables the DNIe card reader.
     *
     * @return The current instance of {@link XoneNFCRuntime}.
     */
    @ScriptAllowed
    public XoneNFCRuntime disableDnieReader(Object... args) {
        // Stops the manager obtained for this context; the stored callbacks and "self" stay in the
        // fields until a later enableDnieReader overwrites them.
        final DnieManager dnieManager = DnieManager.getInstance(context);
        dnieManager.stop();
        return this;
    }

    /**
     * Enables the DNIe card reader. The application must be in foreground.
     * <p>
     * The {@code options} parameter must contain:
     * <ul>
     *     <li>{@code onDnieRead}: Callback function receiving a {@link ScriptDnieReadResult} object.
     *     <li>{@code onDnieReadError}: Callback function receiving an error message and an error code:
     *         <ul>
     *             <li>{@code 1000}: Generic DNIe error.
     *             <li>{@code 1001}: Incorrect CAN.
     *             <li>{@code 1002}: Incorrect password.
     *         </ul>
     *     <li>{@code canNumber}: The CAN number of the DNIe card, a number between {@code 000000} and {@code 999999}.
     * </ul>
     * <p>
     * The following arguments are optional:
     * <ul>
     *   <li>{@code onProgressUpdated(progressMessage, progress)}: Progress callback function.
     *   <li>{@code password} or {@code pin}: The DNIe password. {@code pin} is used when {@code password} is empty.
     *       Required when reading certificates.
     *   <li>{@code timeout}: Default is 0.
     *   <li>{@code readEfcom}, {@code readProfileData}, {@code readUserImage}, {@code readSignatureImage},
     *       {@code readAuthenticationCertificate}, {@code readSignatureCertificate}: What to read. Default is {@code false}.
     * </ul>
     *
     * @param args A single object with the options described above.
     *
     * @return The current instance of {@link XoneNFCRuntime}.
     */
    @ScriptAllowed
    public XoneNFCRuntime enableDnieReader(Object... args) {
        final String methodName = "EnableDnieReader";

        Utils.checkArgsPresent(methodName, args);
        Utils.checkArgCount(methodName, args, 1);

        final NativeObject options = (NativeObject) args[0];
        // The callback fields are overwritten before any validation, so a call that throws below
        // still replaces the callbacks stored by an earlier call.
        jsOnDnieRead = ScriptUtils.getRaw(options, "onDnieRead");
        jsOnDnieReadError = ScriptUtils.getRaw(options, "onDnieReadError");
        jsOnProgressUpdated = ScriptUtils.getRaw(options, "onProgressUpdated");
        final String canNumber = ScriptUtils.getStringOr(options, "canNumber", null);
        final boolean readEfcom = ScriptUtils.getBoolean(options, "readEfcom", false);
        final boolean readProfileData = ScriptUtils.getBoolean(options, "readProfileData", false);
        final boolean readUserImage = ScriptUtils.getBoolean(options, "readUserImage", false);
        final boolean readSignatureImage = ScriptUtils.getBoolean(options, "readSignatureImage", false);
        final boolean readAuthenticationCertificate = ScriptUtils.getBoolean(options, "readAuthenticationCertificate", false);
        final boolean readSignatureCertificate = ScriptUtils.getBoolean(options, "readSignatureCertificate", false);
        String dniePassword = ScriptUtils.getStringOr(options, "password", null);
        final int timeout = ScriptUtils.getIntOr(options, "timeout", 0);

        // pin is only a fallback: when both are given the password wins, and when neither is given
        // the password stays null or empty.
        if (TextUtils.isEmpty(dniePassword)) {
            dniePassword = ScriptUtils.getStringOr(options, "pin", null);
        }

        if (jsOnDnieRead == null) {
            throw new IllegalArgumentException(methodName + "(): onDnieRead callback function not set");
        }

        if (jsOnDnieReadError == null) {
            throw new IllegalArgumentException(methodName + "(): onDnieReadError callback function not set");
        }

        if (TextUtils.isEmpty(canNumber)) {
            throw new IllegalArgumentException(methodName + "(): canNumber not set");
        }

        // The CAN must be at most six characters and parse as an int in 0..999999; the string, not
        // the parsed number, goes to setCan, so "012345" keeps its leading zero. "-1" parses but
        // fails the range check, while "+1234" parses to 1234 and passes.
        final int canLength = canNumber.length();

        if ((canLength == 0) || (canLength > DNIE_CAN_NUMBER_LENGTH)) {
            throw new IllegalArgumentException(methodName + "(): CAN number must be six digits");
        }

        final int canNumberFinal;

        try {
            canNumberFinal = Integer.parseInt(canNumber);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException(methodName + "(): canNumber argument is not a number");
        }

        if ((canNumberFinal < 0) || (canNumberFinal > 999999)) {
            throw new IllegalArgumentException(methodName + "(): CAN number must be an integer between 000000 and 999999");
        }

        // Only certificate reads need the password; document info, personal data and images may be
        // read without it.
        if ((readAuthenticationCertificate || readSignatureCertificate) && TextUtils.isEmpty(dniePassword)) {
            throw new IllegalArgumentException(methodName +
                    "(): Password must not be empty when reading authentication or signature certificates");
        }

        // The foreground activity from the app replaces any activity given to the constructor; the
        // NFC checks then run only for their exceptions and the current "self" is captured for the
        // later callbacks.
        activity = getApp().getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException(methodName + "(): Application must be in foreground to use this method");
        }

        getUnsafeNfcAdapter(methodName);
        selfObject = getSelfObject();

        // Builder-style setup of the manager with this object as its callback; start begins
        // reading on the activity, and results, errors and progress come back through onDnieRead,
        // onDnieReadError and onProgressUpdated.
        final DnieManager dnieManager = DnieManager.getInstance(context);
        dnieManager
                .setCan(canNumber)
                .setPassword(dniePassword)
                .setTimeout(timeout)
                .setReadDocumentInfo(readEfcom)
                .setReadPersonalData(readProfileData)
                .setReadPhoto(readUserImage)
                .setReadSignatureImage(readSignatureImage)
                .setReadAuthCerts(readAuthenticationCertificate)
                .setReadSignCerts(readSignatureCertificate)
                .setCallback(this)
                .start(activity);

        return this;
    }

    /**
     * Formats the NDEF tag presented to the device.
     *
     * @param args [0]: The callback to call after the operation has been completed.
     *
     * @return The current instance of {@link XoneNFCRuntime}.
     */
    @ScriptAllowed
    public XoneNFCRuntime formatNdefTagAsync(Object... args) {
        final String method = "FormatNdefTagAsync";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 1);

        // The callback is converted to text and handed with the activity to NfcTagClearCallback,
        // which reader mode calls for NFC-A and NFC-B tags. The current activity must be an
        // ActivityHost2, or the cast throws ClassCastException.
        final String callback = StringUtils.asString(args[0]);
        final ActivityHost2 activity = (ActivityHost2) getApp().getCurrentActivity();
        final NfcAdapter nfcAdapter = getUnsafeNfcAdapter(method);
        final int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;

        nfcAdapter.enableReaderMode((Activity) activity, new NfcTagClearCallback(activity, callback), flags, null);

        return this;
    }

    /**
     * Generates a QR code for device provisioning.
     * <p>
     * The {@code args} array parameter must contain a single object with the MDM provisioning
     * properties and a {@code targetFile} property with the path of the generated image.
     *
     * @param args The options object. See above.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    @SuppressWarnings("UnusedReturnValue")
    public XoneNFCRuntime generateMdmQrCode(Object... args) {
        final String func = "GenerateMdmQrCode";

        Utils.checkArgsPresent(func, args);
        Utils.checkArgCount(func, args, 1);

        final Object objOptions = args[0];

        if (!(objOptions instanceof NativeObject)) {
            throw new IllegalArgumentException(func +
                    "(): First parameter must be a javascript object containing MDM NFC provisioning properties");
        }

        final NativeObject options = (NativeObject) objOptions;
        final String targetFile = ScriptUtils.getStringOr(options, "targetFile", null);

        if (TextUtils.isEmpty(targetFile)) {
            throw new IllegalArgumentException(func + "(): Empty target file");
        }

        final AppContext appContext = getApp();
        final File qrFile = Utils.getFileFromPath(appContext.getVersionName(), appContext.getLanguage(), targetFile, false, 1);
        final String sFixedJSON = unescapeSlashes(getMdmJson(func, options));
        BarcodeGenerator barCodeGen = (BarcodeGenerator) getObjectFactory().createObject("BarcodeGenerator");

        barCodeGen.setType("qrcode");
        barCodeGen.setResolution(640, 480);
        barCodeGen.setDestinationFile(qrFile.getAbsolutePath());
        barCodeGen.setMargin(0);
        barCodeGen.generate(sFixedJSON);

        return this;
    }

    /**
     * Launches MDM installation on a device by NFC provisioning.
     * <p>
     * The {@code args} array parameter must contain a single object with the MDM provisioning properties
     * and an optional {@code method} property:
     * <ul>
     * <li>{@code android_beam}: Uses Android Beam.
     * <li>{@code emulate_tag}: Emulates an NDEF tag.
     * <li>{@code any}: The default option. Android Beam is tried first; if it fails, the tag is emulated.
     * </ul>
     *
     * @param args The input object. See above.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime installMdm(Object... args) {
        final String method = "InstallMdm";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 1);

        final Object objOptions = args[0];

        if (!(objOptions instanceof NativeObject)) {
            throw new IllegalArgumentException(method +
                    "(): First parameter must be a javascript object containing MDM NFC provisioning properties");
        }

        final NativeObject options = (NativeObject) objOptions;
        // The install method defaults to "any" and is matched case-sensitively, so "Any" is
        // rejected; the message is built and validated before this value is checked, so invalid
        // provisioning options are reported first.
        final String strInstallType = ScriptUtils.getStringOr(options, "method", "any");
        final NdefMessage message = getMdmNdefMessage(method, options);

        if (TextUtils.isEmpty(strInstallType)) {
            throw new IllegalArgumentException("Empty install method argument");
        }

        switch (strInstallType) {
            case "android_beam":
                installMdmWithAndroidBeam(message);
                break;
            case "emulate_tag":
                installMdmWithEmulatedTag(message);
                break;
            case "any":
                // Only here does the Beam result matter: a false result falls back to tag
                // emulation, while "android_beam" ignores it.
                if (!installMdmWithAndroidBeam(message)) {
                    installMdmWithEmulatedTag(message);
                }

                break;
            default:
                throw new IllegalArgumentException("Unknown install method " + strInstallType);
        }

        return this;
    }

    /**
     * Determines whether the device has an NFC adapter.
     *
     * @return {@code true} if the device has an NFC adapter, otherwise {@code false}.
     */
    @ScriptAllowed
    public boolean isAvailable() {
        // Only checks that a default adapter exists; NFC may still be switched off, which
        // isEnabled reports.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter((Context) getApp());

        return nfcAdapter != null;
    }

    /**
     * Determines whether NFC is enabled. Always returns {@code false} when the device has no
     * NFC adapter.
     *
     * @return {@code true} if NFC is available and enabled, and {@code false} otherwise.
     */
    @ScriptAllowed
    public boolean isEnabled() {
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter((Context) getApp());

        if (nfcAdapter == null) {
            return false;
        }

        return nfcAdapter.isEnabled();
    }

    @Override
    public void onDnieReadError(Exception e) {
        // The stack trace is printed, then a null or empty message becomes "" and the code is
        // chosen by exception type: DnieInvalidCanException gives 1001,
        // DnieInvalidPasswordException gives 1002 and anything else gives 1000, before the error
        // callback runs with the captured "self".
        e.printStackTrace();
        final String errorMessage = e.getMessage();
        final String message = TextUtils.isEmpty(errorMessage) ? "" : errorMessage;
        int errorCode = (e instanceof DnieInvalidCanException) ? ERROR_CODE_DNIE_INVALID_CAN : ERROR_CODE_DNIE_GENERIC;

        if (e instanceof DnieInvalidPasswordException) {
            errorCode = ERROR_CODE_DNIE_INVALID_DNIE_PASSWORD;
        }

        invokeCallback(jsOnDnieReadError, message, errorCode);
    }

    @Override
    public void onProgressUpdated(int currentStep, String message) {
        // The script receives the message first and the step second, the reverse of this method's
        // parameters. The progress callback is optional.
        if (jsOnProgressUpdated != null)
            invokeCallback(jsOnProgressUpdated, message, currentStep);
    }

    /**
     * Reads blocks of a Mifare Classic tag when presented to the device.
     *
     * @param args [0]: The indexes of the blocks to read.
     *             [1]: The callback.
     *             [2]: Optional keys file.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime readMifareClassicAsync(Object... args) {
        final String method = "ReadMifareClassicAsync";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgRange(method, args, 2, 3);

        final List<?> indexes = fromScriptArray(args[0]);
        final String callBack = StringUtils.asString(args[1]);
        final MifareKeys mifareKeys = (args.length > 2) ? getMifareKeys(method, StringUtils.asStringOr(args[2], null)) : null;
        final ActivityHost2 activity = (ActivityHost2) getApp().getCurrentActivity();
        final NfcAdapter nfcAdapter = getUnsafeNfcAdapter(method);
        final int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
        final MifareClassicReadCallback callback = new MifareClassicReadCallback(context, callBack, indexes, mifareKeys);

        nfcAdapter.enableReaderMode((Activity) activity, callback, flags, null);
        return this;
    }

    /**
     * Reads a Mifare Ultralight tag when presented to the device.
     *
     * @param args [0]: The page to read.
     *             [1]: The callback.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime readMifareUltralightAsync(Object... args) {
        final String method = "ReadMifareUltralightAsync";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 2);

        // The first argument is converted to an int start page through ValueConverter; the rest
        // follows the same reader-mode pattern as the other read methods.
        final int startPage = ValueConverter.toInt(args[0]);
        final String callBack = StringUtils.asString(args[1]);
        final ActivityHost2 activity = (ActivityHost2) getApp().getCurrentActivity();
        final NfcAdapter nfcAdapter = getUnsafeNfcAdapter(method);
        final int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
        final MifareUltralightReadCallback callback = new MifareUltralightReadCallback(context, callBack, startPage);

        nfcAdapter.enableReaderMode((Activity) activity, callback, flags, null);
        return this;
    }

    /**
     * Reads the NDEF message of a tag when presented to the device.
     *
     * @param args [0]: The callback.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime readNdefMessageAsync(Object... args) {
        final String method = "ReadNdefMessageAsync";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 1);

        // The callback is passed by name as text to NfcReadCallback, which reader mode calls for
        // NFC-A and NFC-B tags on the current activity.
        final String callBack = StringUtils.asString(args[0]);
        final ActivityHost2 activity = (ActivityHost2) getApp().getCurrentActivity();
        final NfcAdapter nfcAdapter = getUnsafeNfcAdapter(method);
        final int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
        final NfcReadCallback callback = new NfcReadCallback(context, callBack);

        nfcAdapter.enableReaderMode((Activity) activity, callback, flags, null);
        return this;
    }

    /**
     * Sets or unsets a callback called each time a tag is discovered.
     *
     * @param args [0] The callback, or an object with {@code callback} and optionally {@code window}.
     *             A null callback disables reader mode.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime setOnTagDiscoveredCallback(Object... args) {
        final String method = "SetOnTagDiscoveredCallback";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 1);

        Object callback = args[0];
        Object window = null;

        final AppContext ctx = getApp();

        // An object argument supplies "callback" and an optional "window"; otherwise the argument
        // itself is the callback and, unlike the other read methods, it is passed on as a script
        // object rather than as text.
        if (callback instanceof NativeObject) {
            final NativeObject thisObj = (NativeObject) callback;

            callback = ScriptUtils.getRawOr(thisObj, "callback", null);
            window = ScriptUtils.getRawOr(thisObj, "window", null);
        }

        // Without a window the current activity is used; it must be an ActivityHost2 that is not
        // destroyed, or IllegalStateException is thrown.
        if (window == null) {
            window = ctx.getCurrentActivity();
        }

        if (!(window instanceof ActivityHost2)) {
            throw new IllegalStateException(method + "(): An edit view must be visible in order to use this method");
        }

        final ActivityHost2 activity = (ActivityHost2) window;

        if (activity.isDestroyed()) {
            throw new IllegalStateException(method +
                    "(): An edit view must be visible in order to use this method, but the edit view is destroyed");
        }

        final IXoneObject selfObject = getSelfObject();
        // The adapter is fetched without the checks in getUnsafeNfcAdapter, so neither a missing
        // adapter nor NFC being switched off is reported here.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter((Context) ctx);
        final Bundle options = new Bundle();

        // A null callback turns reader mode off for that activity. Otherwise NfcScriptCallback
        // receives the captured "self" and reader mode covers NFC-A, B, F, V and barcode tags with
        // an empty options bundle.
        if (callback == null) {
            nfcAdapter.disableReaderMode((Activity) activity);
        } else {
            final NfcScriptCallback scriptCallback = new NfcScriptCallback(context, appData, activity, selfObject, callback);

            nfcAdapter.enableReaderMode(
                    (Activity) activity, scriptCallback,
                    ( NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F
                    | NfcAdapter.FLAG_READER_NFC_V
                    | NfcAdapter.FLAG_READER_NFC_BARCODE ), options
            );
        }

        return this;
    }

    /**
     * Starts NDEF tag emulation.
     *
     * @param args An options object:
     *             <ul>
     *                 <li>{@code ndefType}: {@code uri} or {@code text}. Default is {@code text}.
     *                 <li>{@code ndefData}: The data of the NDEF record.
     *                 <li>{@code oneShot}: Default is {@code true}.
     *                 <li>{@code password}: Default is empty.
     *                 <li>{@code readAllowed}: Default is {@code true}.
     *                 <li>{@code writeAllowed}: Default is {@code false}.
     *                 <li>{@code size}: Default is 32767.
     *             </ul>
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime startNdefTagEmulation(Object... args) {
        final String func = "StartEmulateNdefTag";

        Utils.checkArgsPresent(func, args);
        Utils.checkArgCount(func, args, 1);

        final NativeObject options = (NativeObject) args[0];
        // Options are read with defaults: type "text", empty data, oneShot true, empty password,
        // read allowed, write forbidden, size 32767.
        final String ndefType = ScriptUtils.getStringOr(options, "ndefType", "text");
        final String ndefData = ScriptUtils.getStringOr(options, "ndefData", "");
        final boolean oneShot = ScriptUtils.getBoolean(options, "oneShot", true);
        final byte[] password = ScriptUtils.getBytes(options, "password", new byte[] {});
        final boolean readAllowed = ScriptUtils.getBoolean(options, "readAllowed", true);
        final boolean writeAllowed = ScriptUtils.getBoolean(options, "writeAllowed", false);
        final int size = ScriptUtils.getIntOr(options, "size", 32767);

        final NdefMessage message;

        // Type matching is case-sensitive and unknown types throw before the emulator starts;
        // "uri" and "text" each build their message through NfcHelper.
        switch (ndefType) {
            case "uri":
                message = NfcHelper.createNdefUriMessage(null, ndefData);
                break;
            case "text":
                message = NfcHelper.createNdefTextMessage(ndefData);
                break;
            default:
                throw new IllegalArgumentException("Unknown NDEF message type: " + ndefType);
        }

        // The emulator is started from the context with every tag setting given;
        // stopNdefTagEmulation ends it.
        new NdefTag()
            .setSize(size)
            .setPassword(password)
            .setReadAllowed(readAllowed)
            .setWriteAllowed(writeAllowed)
            .setOneShot(oneShot)
            .setMessage(message)
            .build()
            .startEmulator(context);

        return this;
    }

    /**
     * Stops the NDEF tag emulation.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime stopNdefTagEmulation(Object... args) {
        // Arguments are ignored, so any number of them is accepted; emulation is stopped through
        // the emulator service's static helper.
        NdefTagEmulatorService.stopEmulation(context);

        return this;
    }

    /**
     * Converts the NFCRuntime object to a string.
     *
     * @return NFC script object
     */
    @Override
    @ScriptAllowed
    public String toString() {
        return "NFC script object";
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * Writes an MDM provisioning NDEF message to the tag presented to the device.
     *
     * @param args A single object with the MDM provisioning properties and the optional
     *             {@code onSuccess} and {@code onFailure} callbacks.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime writeMdmTag(Object... args) {
        final String method = "WriteMdmTag";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 1);

        final Object objOptions = args[0];

        if (!(objOptions instanceof NativeObject)) {
            throw new IllegalArgumentException(method +
                    "(): First parameter must be a javascript object containing MDM NFC provisioning properties");
        }

        final NativeObject options = (NativeObject) objOptions;
        // The NFC checks run before the message is built, so a device without enabled NFC fails
        // before provisioning options are validated.
        final FragmentActivity activity = getApp().getCurrentActivity();
        final NfcAdapter nfcAdapter = getUnsafeNfcAdapter(method);
        final NdefMessage message = getMdmNdefMessage(method, options);
        final Object onSuccess = ScriptUtils.getRaw(options, "onSuccess");
        final Object onFailure = ScriptUtils.getRaw(options, "onFailure");
        final IXoneObject selfObject = getSelfObject();
        // Reader mode listens only for NFC-A tags with platform sounds suppressed;
        // NfcWriteMdmCallback gets the activity, captured "self", both raw script callbacks and
        // the message, and performs the write when a tag is found.
        final int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

        nfcAdapter.enableReaderMode(activity, new NfcWriteMdmCallback(activity, selfObject, onSuccess, onFailure, message), flags, null);

        return this;
    }

    /**
     * Writes blocks of a Mifare Classic tag when presented to the device.
     *
     * @param args [0]: The indexes of the blocks to write.
     *             [1]: The data to write.
     *             [2]: The callback.
     *             [3]: Optional keys file.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime writeMifareClassicAsync(Object... args) {
        final String method = "WriteMifareClassicAsync";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgRange(method, args, 3, 4);

        final List<?> indexes = fromScriptArray(args[0]);
        final List<?> data = fromScriptArray(args[1]);
        final String callBack = StringUtils.asString(args[2]);
        final MifareKeys mifareKeys = (args.length > 3) ? getMifareKeys(method, StringUtils.asStringOr(args[3], null)) : null;
        final ActivityHost2 activity = (ActivityHost2) getApp().getCurrentActivity();
        final NfcAdapter nfcAdapter = getUnsafeNfcAdapter(method);
        final int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
        final MifareClassicWriteCallback callback = new MifareClassicWriteCallback(activity, callBack, indexes, data, mifareKeys);

        nfcAdapter.enableReaderMode((Activity) activity, callback, flags, null);
        return this;
    }

    /**
     * Writes data to a Mifare Ultralight tag when presented to the device.
     *
     * @param args [0]: The data to write.
     *             [1]: The callback.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime writeMifareUltralightAsync(Object... args) {
        final String method = "WriteMifareUltralightAsync";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 2);

        // The data array comes first and the callback second; the NFC checks run inside the
        // chained call, after the activity has been cast.
        final List<?> data = fromScriptArray(args[0]);
        final String callBack = StringUtils.asString(args[1]);
        final ActivityHost2 activity = (ActivityHost2) getApp().getCurrentActivity();
        final int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;

        getUnsafeNfcAdapter(method)
                .enableReaderMode((Activity) activity, new MifareUltralightWriteCallback(activity, callBack, data), flags, null);
        return this;
    }

    /**
     * Stores a pending write operation for an NDEF formatable tag.
     *
     * @param args [0]: The data to write.
     *             [1]: The callback.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime writeNdefFormatableAsync(Object... args) {
        final String method = "WriteNdefFormatableAsync";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 2);

        // Nothing touches the NFC adapter: the request is stored as the NdefFormatable class name,
        // the data and callback as text and a "1" check flag, all in the preferences file that
        // clearAllPendingOperations wipes.
        setValue(context, NFC_TYPE, NdefFormatable.class.getName());
        setValue(context, DATA_TAG, StringUtils.asString(args[0]));
        setValue(context, CALLBACK_NODE_TAG, StringUtils.asString(args[1]));
        setValue(context, NFC_WRITE_CHECK, "1");
        return this;
    }

    /**
     * Writes an NDEF message to the tag presented to the device.
     *
     * @param args [0]: The message.
     *             [1]: The callback.
     *
     * @return The current instance of {@link XoneNFCRuntime}
     */
    @ScriptAllowed
    public XoneNFCRuntime writeNdefMessageAsync(Object... args) {
        final String method = "WriteNdefMessageAsync";

        Utils.checkArgsPresent(method, args);
        Utils.checkArgCount(method, args, 2);

        // The message and callback are converted to text and handed with the activity to
        // NfcWriter, which reader mode calls for NFC-A and NFC-B tags.
        final String message = StringUtils.asString(args[0]);
        final String callBack = StringUtils.asString(args[1]);
        final ActivityHost2 activity = (ActivityHost2) getApp().getCurrentActivity();
        final int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;

        getUnsafeNfcAdapter(method).enableReaderMode((Activity) activity, new NfcWriter(activity, callBack, message), flags, null);
        return this;
    }

    /**
     * Returns the NFC antenna information of the device, or {@code null} if not available.
     * Requires Android API 34 or above.
     *
     * @return An object with {@code deviceWidth}, {@code deviceHeight}, {@code isFoldable}
     *         and {@code allAntennasInfo}.
     */
    @ScriptAllowed
    public NativeObject getAntennaInfo() {
        // Returns null below API 34, without a default adapter, or when the adapter reports no
        // antenna info; the adapter need not be enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return null;
        }

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter((Context) getApp());

        if (nfcAdapter == null) {
            return null;
        }

        final NfcAntennaInfo myAntennaInfo = nfcAdapter.getNfcAntennaInfo();

        if (myAntennaInfo == null) {
            return null;
        }

        final int nDeviceWidth = myAntennaInfo.getDeviceWidth();
        final int nDeviceHeight = myAntennaInfo.getDeviceHeight();
        final boolean bIsDeviceFoldable = myAntennaInfo.isDeviceFoldable();

        final List<AvailableNfcAntenna> availableAntennas = myAntennaInfo.getAvailableNfcAntennas();
        final int count = availableAntennas.size();

        final NativeObject self = new NativeObject();

        ScriptUtils.putInt(self, "deviceWidth", nDeviceWidth);
        ScriptUtils.putInt(self, "deviceHeight", nDeviceHeight);
        ScriptUtils.putBoolean(self, "isFoldable", bIsDeviceFoldable);

        // The script array keeps the adapter's antenna order: entry i holds locationX and
        // locationY of antenna i, so two antennas give indexes 0 and 1.
        final NativeArray allAntennasInfo = new NativeArray(count);

        for (int i=0; i<count; i++) {
            AvailableNfcAntenna antenna = availableAntennas.get(i);
            NativeObject oAntenna = new NativeObject();
            int locationX = antenna.getLocationX();
            int locationY = antenna.getLocationY();

            ScriptUtils.putInt(oAntenna, "locationX", locationX);
            ScriptUtils.putInt(oAntenna, "locationY", locationY);
            ScriptableObject.putProperty(allAntennasInfo, i, oAntenna);
        }

        ScriptUtils.putObject(self, "allAntennasInfo", allAntennasInfo);

        return self;
    }

    @Override
    public String getName() {
        // Also used as the prefix of the error Invoke throws for unknown names.
        return "NFCRuntime";
    }

    @Override
    public ScriptStack getScope() {
        // Uses the appData from the constructor, which must also be a ScriptEnvironment or the
        // cast throws; a null appData gives a null scope.
        final IXoneApp appData = this.appData;

        if (appData == null) {
            return null;
        }

        return ((ScriptEnvironment) appData).getStack();
    }
}
