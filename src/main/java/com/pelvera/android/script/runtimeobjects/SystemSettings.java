/*
 * Exposes device, app and system-setting queries and actions to scripts as a single runtime object
 * named SystemSettings. Scripts reach it in two ways: Invoke dispatches lower-cased method names
 * to the public methods and routes property reads and writes, and the Rhino get/put hooks try the
 * same property path before falling back to ordinary object properties. Property names are the
 * public fields of Settings.Global plus two time-zone offsets, and a static table filled at class
 * load describes those properties and most methods for GetTypeInfo. Methods that need a visible
 * screen take it from the application object and register a result callback before starting the
 * system activity; several return futures that complete when the user answers. A block of static
 * date arithmetic feeds the daylight-saving offset, and isPasswordSecured shares its finished and
 * result flags with a broadcast receiver while it polls for a reply.
 */
package com.pelvera.android.script.runtimeobjects;

import app.permissions.PermissionRequest;
import app.permissions.PermissionsManager;

import app.javascript.ScriptUtils;
import app.javascript.JsConversions;

import app.permission.AutoStartChecker;
import app.permission.BooleanFuture;
import app.permission.ExactAlarmPermission;
import app.permission.ManageAllFilesAccess;
import app.permission.OverlayPermission;

import app.receivers.SettingsResultReceiver;

import app.callbacks.RequestCodeCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.NetworkSecurityPolicy;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import androidx.activity.ComponentActivity;
import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Reflect;
import app.error.DeviceOwnerUtils;
import app.error.IntegrityTokens;
import app.error.Throwables;
import app.error.ImageUtils;
import app.error.BitmapMemoryCache;
import app.error.ResIdsGroupD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Kit;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.EventTracker;
import app.core.MethodSignature;
import app.core.ScriptDispatcher;
import app.core.ResultLauncher;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;

import app.callbacks2.AppUpdateActivityCallback;
import app.callbacks2.ClearAllAppsCacheActivityCallback;

import app.script.ScriptDescriptor;

import script.vbs.PropertyReference;

import invocation.CallContext;

import app.exceptions.UnknownPropertyException;

import time.NtpClient;

/**
 * Rhino function object that also implements the runtime-object contract, so scripts can call it,
 * read and write its properties, and invoke its methods by name. Instance state is limited to the
 * context, the script environment, the receiver handshake flags and a lazily found analytics
 * tracker; the type table and Settings.Global field map are static and shared by every instance.
 */
@ScriptAllowed
@Keep
public final class SystemSettings extends BaseFunction implements IRuntimeObject {
    /**
     * Returned by both getClassName and getName, so it prefixes the error messages built in
     * Invoke, GetProperty and SetProperty.
     */
    private static final String NAME = "SystemSettings";

    /**
     * Pseudo-property names handled in GetProperty after the Settings.Global lookup fails; they
     * are also registered in the type table by initTypeInfoData.
     */
    private static final String PROPERTY_GMT_OFFSET = "GMT_OFFSET";
    private static final String PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME = "GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME";

    /**
     * Process-wide cache of resolvable vendor settings screens, built on first use by
     * getPowerManagerIntentList and shared by all instances; it is never rebuilt, so apps
     * installed later are not picked up.
     */
    private static List<Intent> lstPowerManagerIntents;

    /**
     * The same action string is sent as the "target" extra in isPasswordSecured, so the reply
     * broadcast can be addressed to this filter.
     */
    private final IntentFilter intentFilter = new IntentFilter("target_message_result_action");
    /**
     * Constructed with this instance so it can report back through the public setFinished and
     * setResult setters.
     */
    private final SettingsResultReceiver receiver = new SettingsResultReceiver(this);
    /**
     * Holds the application context taken in the constructor, so this object never keeps an
     * Activity alive; getApp casts it to AppContext.
     */
    private final Context context;
    private final ScriptEnvironment scriptRuntime;
    /**
     * Volatile because the polling loop in isPasswordSecured reads it while the receiver writes it
     * from another thread.
     */
    private volatile boolean bFinished;
    /**
     * Answer delivered by the receiver; it is reset to false before each request, so a timeout or
     * a missing responder yields false.
     */
    private boolean bResult;
    /**
     * Lazily filled by getAnalytics; it stays null when the analytics class cannot be found, so
     * the reflective lookup is retried on each call.
     */
    private EventTracker analytics;
    /**
     * Keys are either the exact Settings.Global field names or lower-case method names;
     * GetTypeInfo matches them case-insensitively as a fallback.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = new Hashtable<>();
    /**
     * Written only by the static initializer, then read by GetProperty and SetProperty with exact,
     * case-sensitive names.
     */
    private static final Map<String, Field> publicFields = new HashMap<>();
    /**
     * Widget provider classes toggled by the enable and disable widget methods; they are loaded by
     * name, so builds without them simply report false.
     */
    private static final String CLASS_LIVE_WIDGET_PROVIDER = "com.pelvera.live.widgets.LiveWidgetProvider";
    private static final String CLASS_REPLICATOR_WIDGET_PROVIDER = "com.pelvera.replicator.ReplicatorWidgetProvider";
    /**
     * Fixed request code passed to every PermissionRequest built by requestPermissions.
     */
    private static final int REQUEST_CODE_PERMISSIONS_SCRIPT_SYSTEMSETTINGS = 8007;
    /**
     * Upper bound on how long isPasswordSecured waits for a reply; at the 100 ms poll interval
     * this is about 100 checks.
     */
    private static final long RESULT_TIMEOUT_MS = 10000;

    /**
     * Each construction registers this object's functions with the script engine, including the
     * new instances created by call.
     */
    public SystemSettings(Context context, ScriptEnvironment runtime) {
        this.context = context.getApplicationContext();
        scriptRuntime = runtime;
        XOneJavascript.addFunctions(this);
    }

    static {
        // Runs once per class load, before any instance exists, so GetTypeInfo and the property
        // lookups always see a filled table.
        initTypeInfoData();
    }

    /**
     * Returns the descriptor for a property or method name, or null when none is registered.
     */
    @Override
    public MethodSignature GetTypeInfo(String name) {
        // Exact match first; otherwise every key is compared ignoring case, so "GetBrightness"
        // still finds the "getbrightness" entry, at the cost of a linear scan.
        if (mapTypeInfo.containsKey(name))
            return mapTypeInfo.get(name);
        else
            for (String key : mapTypeInfo.keySet())
                if (!TextUtils.isEmpty(key))
                    if (name.compareToIgnoreCase(key) == 0)
                        return mapTypeInfo.get(key);

        // Unregistered names reach here; callers must handle null.
        return null;
    }
    /**
     * Central dispatcher used by the script host: method calls, property writes and property reads
     * each take a different branch.
     */
    @Override
    public Object Invoke(String name, CallContext context, Object[] arguments) {
        // The default label sits on the Method case, so any call context other than SetProperty
        // and GetProperty is treated as a method call.
        switch (context) {
            default:
            case Method:
                // Names are lower-cased with Locale.US so dispatch is case-insensitive and does
                // not vary with the device language; only the names listed here are reachable
                // through Invoke.
                switch (name.toLowerCase(Locale.US)) {
                    case "getpackagename":
                        return getPackageName();
                    case "getapilevel":
                        return getApiLevel();
                    case "getandroidversion":
                        return getAndroidVersion();
                    case "getshareduserid":
                        return getSharedUserId();
                    case "getminsdkversion":
                        return getMinSdkVersion();
                    case "gettargetsdkversion":
                        return getTargetSdkVersion();
                    case "ispasswordsecured":
                        return isPasswordSecured();
                    case "getwallpaper":
                        return getWallpaper(arguments);
                    case "setwallpaper":
                        return setWallpaper(arguments);
                    case "getbrightness":
                        return getBrightness();
                    case "setbrightness":
                        return setBrightness(arguments);
                    case "getbrightnessmode":
                        return getBrightnessMode();
                    case "setbrightnessmode":
                        return setBrightnessMode(arguments);
                    case "checkmarketupdate":
                        return checkMarketUpdate(arguments);
                    case "getmemorylevel":
                        return getMemoryLevel();
                    case "getmaxmemory":
                        return getMaxMemory();
                    case "getfreememory":
                        return getFreeMemory();
                    case "garbagecollect":
                        return garbageCollect();
                    case "getdeviceuptime":
                        return getDeviceUptime();
                    case "gethardwareids":
                        return getHardwareIds();
                    case "ispermissiongranted":
                        return isPermissionGranted(arguments);
                    case "getdeviceid":
                        return getDeviceId();
                    case "setdeviceid":
                        return setDeviceId(arguments);
                    case "addpinshortcut":
                        return addPinShortcut(arguments);
                    case "getnetworktime":
                        return getNetworkTime(arguments);
                    case "requestpermissions":
                        return requestPermissions(arguments);
                    case "revokepermissions":
                        return revokePermissions(arguments);
                    case "isairplanemode":
                        return isAirplaneMode();
                    case "showappsettingswindow":
                        return showAppSettingsWindow();
                    case "isbackgrounddatadisabled":
                        return isBackgroundDataDisabled();
                    case "isbackgroundrestricted":
                        return isBackgroundRestricted();
                    case "isignoringbatteryoptimizations":
                        return isIgnoringBatteryOptimizations(arguments);
                    case "clearbitmapcache":
                        return clearBitmapCache();
                    case "clearjavascriptcache":
                        return clearJavascriptCache();
                    case "clearapplicationdata":
                        return clearApplicationData();
                    case "clearallappscache":
                        return clearAllAppsCache();
                    case "isrunningwithdeviceowner":
                        return isRunningWithDeviceOwner(arguments);
                    case "isrunninginworkprofile":
                        return isRunningInWorkProfile(arguments);
                    case "isrunninginmdm":
                        return isRunningInMdm(arguments);
                    case "isexternalstoragemanager":
                        return isExternalStorageManager(arguments);
                    case "requestexternalstoragepermission":
                        return requestExternalStoragePermission(arguments);
                    case "requestignorebatteryoptimizations":
                        return requestIgnoreBatteryOptimizations(arguments);
                    case "requestignorespecialbatteryoptimizations":
                        return requestIgnoreSpecialBatteryOptimizations(arguments);
                    case "iscleartexttrafficallowed":
                        return isClearTextTrafficAllowed(arguments);
                    case "mergejavascriptcache":
                        return mergeJavascriptCache();
                    case "isdeviceintegrityok":
                        return isDeviceIntegrityOk();
                    case "setanalyticsenabled":
                        return setAnalyticsEnabled(arguments);
                    case "loganalyticsevent":
                        return logAnalyticsEvent(arguments);
                    case "isaccessibilityenabled":
                        return isAccessibilityEnabled();
                    case "istouchexplorationenabled":
                        return isTouchExplorationEnabled();
                    case "requestscheduleexactalarmpermission":
                        return requestScheduleExactAlarmPermission();
                    case "isautostartenabled":
                        return isAutoStartEnabled();
                    case "getintegritytoken":
                        return getIntegrityToken(arguments);
                    case "isdebuggerconnected":
                        return isDebuggerConnected();
                    // Public methods missing from this switch, such as getPid or getFeatures,
                    // throw here when invoked by name.
                    default:
                        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented");
                }

            // A write has no script-visible result, so null is returned after storing the value.
            case SetProperty:
                SetProperty(name, arguments);
                return null;

            // Reads fall straight into GetProperty, which throws UnknownPropertyException for
            // names it does not know.
            case GetProperty:
                return GetProperty(name);
        }

    }

    /**
     * Resolves a property read: first as a Settings.Global field, then as one of the two GMT
     * offset pseudo-properties, otherwise it throws UnknownPropertyException so the Rhino hook in
     * get can fall back.
     */
    private Object GetProperty(final String propertyName) {
        Field field = publicFields.get(propertyName);
        if(field != null)
        {
            Object var;
            try {
                // The fields are static, so null is passed as the instance.
                var = field.get(null);
            } catch (IllegalAccessException e) {
                throw Throwables.propagate(e);
            }

            // Non-String fields, such as the table's content Uri, are returned as their constant
            // value instead of being looked up.
            if (!(var instanceof String))
                return var;

            // String fields hold a setting key, so the key is looked up in the global settings
            // table; for example "AIRPLANE_MODE_ON" holds "airplane_mode_on", whose stored value
            // (typically "0" or "1") is returned as a string, or null if unset.
            return android.provider.Settings.Global.getString(getContentResolver(), (String) var);
        }

        // These two comparisons are case-sensitive, unlike GetTypeInfo.
        if (propertyName.compareTo(PROPERTY_GMT_OFFSET) == 0)
            return getGmtOffset();
        else if (propertyName.compareTo(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME) == 0)
            return getGmtOffsetWithDaylightSaving();
        else
            throw new UnknownPropertyException(getName() + ": Property " + propertyName + " not implemented.");
    }
    /**
     * Gregorian rule: 1996 is leap, 1900 is not (divisible by 100 but not by 400), and 2000 is
     * (divisible by 400).
     */
    private static boolean IsLeapYear(int year) {
        return (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0));
    }

    /**
     * Writes one value to the Settings.Global key held by the named field; names that are not
     * Settings.Global fields throw UnknownPropertyException.
     */
    private void SetProperty(final String propertyName, final Object[] arguments) {
        // The value is expected as the single element of arguments, which is how both Invoke and
        // put call this.
        Utils.checkArgCount(propertyName, arguments, 1);

        Field field = publicFields.get(propertyName);
        String var;
        if(field != null) {

            try {
                // The field's constant value is the setting key to write.
                var = (String) field.get(null);
            } catch (IllegalAccessException e) {
                throw Throwables.propagate(e);
            }

            Object object = arguments[0];
            // The Java type of the script value picks the typed put call.
            if (object instanceof Float) {
                android.provider.Settings.Global.putFloat(getContentResolver(), var, (Float) arguments[0]);
            } else if (object instanceof Integer) {
                android.provider.Settings.Global.putInt(getContentResolver(), var, (Integer)arguments[0]);
            } else if (object instanceof Long) {
                android.provider.Settings.Global.putLong(getContentResolver(), var, (Long)arguments[0]);
            } else if (object instanceof Double) {
                // Doubles are narrowed to float, so 1.5 is stored as 1.5 while very precise values
                // lose digits.
                android.provider.Settings.Global.putFloat(getContentResolver(), var, ((Double)arguments[0]).floatValue());
            } else if (object instanceof String) {
                android.provider.Settings.Global.putString(getContentResolver(), var, (String) arguments[0]);
            }

            // Values of any other type, such as Boolean, fall through all branches and are
            // silently not written.
            return;
        }

        // Reached only when the name is not a Settings.Global field; the GMT offsets are read-only
        // and land here too.
        throw new UnknownPropertyException(getName() + ": Property " + propertyName + " not implemented.");
    }

    /**
     * Rhino property read: known settings and GMT offsets come from GetProperty, and every other
     * name is handled by the normal object lookup.
     */
    @Override
    public Object get(String name, Scriptable start) {
        try {
            return GetProperty(name);
        } catch (UnknownPropertyException e) {
            return super.get(name, start);
        }
    }

    /**
     * Rhino property write, mirroring get: known setting names go to the settings table and every
     * other name is stored on the object.
     */
    @Override
    public void put(String name, Scriptable start, Object value) {
        try {
            // Method wrappers attached to the object are stored as ordinary properties, so they
            // are never sent to SetProperty as setting values.
            if (value instanceof BaseFunctionJavaMethodWrapper) {
                super.put(name, start, value);
                return;
            }

            SetProperty(name, new Object[]{value});
        } catch (UnknownPropertyException e) {
            super.put(name, start, value);
        }
    }

    /**
     * Creates a property reference bound to this object and the script environment, lets it
     * consume the arguments, and returns it.
     */
    @Override
    public ScriptDispatcher GetPropertyManager(String name, Object[] arguments) {
        ScriptDispatcher manager = new PropertyReference(name, this, scriptRuntime);
        manager.dispatch(arguments);
        return manager;
    }

    /**
     * No default method, so the object cannot be called without a member name through this path.
     */
    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public
    @ScriptAllowed
    @Keep
    String toString() {
        return getClassName() + " object with access to several device properties";
    }

    /**
     * Without a script environment there is no stack to report.
     */
    @Override
    public ScriptStack getScope() {
        return scriptRuntime == null ? null : scriptRuntime.getStack();
    }

    @ScriptAllowed
    @Keep
    public int getPid() {
        return android.os.Process.myPid();
    }

    @ScriptAllowed
    @Keep
    public int getTid() {
        return android.os.Process.myTid();
    }

    @ScriptAllowed
    @Keep
    public int getUid() {
        return android.os.Process.myUid();
    }

    @ScriptAllowed
    @Keep
    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Thin accessors for platform services used below; the checked variants turn a missing service
     * into an exception instead of returning null.
     */
    private PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    private PowerManager getPowerManager() {
        Object pm = context.getSystemService(Context.POWER_SERVICE);
        if (!(pm instanceof PowerManager))
            throw new NullPointerException("Cannot obtain PowerManager instance");

        return (PowerManager)pm;
    }

    private ActivityManager getActivityManager() {
        Object am = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (!(am instanceof ActivityManager))
            throw new UnsupportedOperationException("Cannot obtain ActivityManager instance");

        return (ActivityManager)am;
    }

    /**
     * Unlike the other accessors this may return null; isPasswordSecured checks for that before
     * use.
     */
    private DevicePolicyManager getDpm() {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private WallpaperManager getWallpaperManager() {
        Object wm = context.getSystemService(Context.WALLPAPER_SERVICE);
        if (!(wm instanceof WallpaperManager))
            throw new NullPointerException("Cannot obtain WallpaperManager instance");

        return (WallpaperManager) wm;
    }

    @ScriptAllowed
    @Keep
    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    @ScriptAllowed
    @Keep
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    @ScriptAllowed
    @Keep
    public String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * getExternalStoragePublicDirectory can return null, which these path getters report as an
     * empty string.
     */
    @ScriptAllowed
    @Keep
    public String getDownloadsPath() {
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return f == null ? "" : f.getAbsolutePath();
    }

    @ScriptAllowed
    @Keep
    public String getDocumentsPath() {
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        return f == null ? "" : f.getAbsolutePath();
    }

    @ScriptAllowed
    @Keep
    public String getAlarmsPath() {
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        return f == null ? "" : f.getAbsolutePath();
    }

    @ScriptAllowed
    @Keep
    public String getGalleryPath() {
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return f == null ? "" : f.getAbsolutePath();
    }

    @ScriptAllowed
    @Keep
    public String getMusicPath() {
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return f == null ? "" : f.getAbsolutePath();
    }

    @ScriptAllowed
    @Keep
    public String getRingtonesPath() {
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        return f == null ? "" : f.getAbsolutePath();
    }

    @ScriptAllowed
    @Keep
    public String getScreenshotsPath()
    {
        // The screenshots directory constant exists only from Android 10, so earlier levels return
        // an empty string without touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return "";

        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_SCREENSHOTS);
        return f == null ? "" : f.getAbsolutePath();
    }

    /**
     * Asks the user for overlay permission on the visible screen and returns a script future that
     * completes with the outcome.
     */
    @ScriptAllowed
    @Keep
    public FutureScriptWrapper<Boolean> requestOverlayPermission() {
        ActivityHost2 host = getLastEditView();
        if (!(host instanceof ResultLauncher))
            throw new IllegalStateException("RequestOverlayPermission" + "(): No edit view is visible");

        ResultLauncher launcher = (ResultLauncher)host;
        OverlayPermission permission = new OverlayPermission(context);
        // The callback is registered before the request starts, so the activity result has a
        // handler by the time the settings screen returns.
        launcher.registerResultCallback(permission);
        permission.requestPermission((Activity)launcher);
        return new FutureScriptWrapper<>(permission);
    }

    /**
     * Casts whatever the application reports as its current screen to ActivityHost2; callers check
     * for null or the ResultLauncher type before using it.
     */
    private ActivityHost2 getLastEditView() {
        return (ActivityHost2) getApp().getFragmentManager();
    }

    @ScriptAllowed
    @Keep
    public int getMinSdkVersion() {
        // ApplicationInfo.minSdkVersion only exists from API 24, so lower levels throw instead of
        // returning a wrong value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            throw new UnsupportedOperationException("Not available on API levels lower than 24 (Android Nougat)");

        PackageManager pkgManager = getPackageManager();
        try {
            return pkgManager.getApplicationInfo(context.getPackageName(), 0).minSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    @ScriptAllowed
    @Keep
    public int getTargetSdkVersion() {
        PackageManager pkgManager = getPackageManager();
        try {
            return pkgManager.getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns the shared user id declared for this package, or an empty string when there is none.
     */
    @ScriptAllowed
    @Keep
    public String getSharedUserId() {
        PackageManager pkgManager = getPackageManager();
        String sharedUserId;
        try {
            PackageInfo info = pkgManager.getPackageInfo(context.getPackageName(), 0);
            if (info == null)
                return "";

            sharedUserId = info.sharedUserId;
        } catch (PackageManager.NameNotFoundException e) {
            throw Throwables.propagate(e);
        }

        return sharedUserId == null ? "" : sharedUserId;
    }

    /**
     * Lists the device's system features, replacing each known feature string with the name of its
     * PackageManager constant.
     */
    @ScriptAllowed
    @Keep
    public NativeArray getFeatures() {
        PackageManager pkgManager = getPackageManager();
        FeatureInfo []features = pkgManager.getSystemAvailableFeatures();
        List<String> lst = new ArrayList<>();
        // With no features an empty script array is returned, skipping the reflection below.
        if (features == null || features.length == 0)
            return JsConversions.listToScriptable(lst);

        // Collects the public static final String FEATURE_ constants; the index lookup below
        // assumes values[i] is the value of fields[i].
        List<Field> fields = Reflect.findFields(PackageManager.class, "FEATURE_", String.class, Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL);
        List<Object> values = Reflect.getStaticFieldValues(fields);
        for (FeatureInfo feature : features) {
            if (feature == null)
                continue;

            String name = feature.name;
            // The entry that only carries an OpenGL ES version has no name and is skipped.
            if (TextUtils.isEmpty(name))
                continue;

            int index = values.indexOf(name);
            // For example "android.hardware.camera" matches FEATURE_CAMERA and is reported as
            // "FEATURE_CAMERA"; names with no matching constant, such as vendor features, are kept
            // as is.
            if (index >= 0)
                name = fields.get(index).getName();

            lst.add(name);
        }

        return JsConversions.listToScriptable(lst);
    }

    /**
     * Returns every permission requested in the manifest, whether granted or not.
     */
    @ScriptAllowed
    @Keep
    public NativeArray getDeclaredPermissions()
    {
        Set<String> manifestPermissions = PermissionsManager.getManifestPermissions(context);
        return new NativeArray(manifestPermissions.toArray());
    }

    /**
     * The granted and not-granted lists split the manifest permissions with the same
     * per-permission check, so together they cover the declared set.
     */
    @ScriptAllowed
    @Keep
    public NativeArray getGrantedPermissions()
    {
        Set<String> lst = PermissionsManager.getManifestPermissions(context);
        List<String> res = new ArrayList<>();
        for (String perm : lst)
            if (PermissionsManager.isSingleGranted(context, perm))
                res.add(perm);

        return new NativeArray(res.toArray());
    }

    @ScriptAllowed
    @Keep
    public NativeArray getNotGrantedPermissions()
    {
        Set<String> lst = PermissionsManager.getManifestPermissions(context);
        List<String> res = new ArrayList<>();
        for (String perm : lst)
            if (!PermissionsManager.isSingleGranted(context, perm))
                res.add(perm);

        return new NativeArray(res.toArray());
    }

    /**
     * Requires the application object to implement AppContext; otherwise this cast throws
     * ClassCastException.
     */
    private AppContext getApp() {
        return (AppContext) context;
    }

    /**
     * Takes zero or one argument; with none, the priority of the calling thread is returned.
     */
    @ScriptAllowed
    @Keep
    public int getThreadPriority(Object... args) {
        Utils.checkArgRange("GetThreadPriority", args, 0, 1);
        return android.os.Process.getThreadPriority(Utils.getArgInt(args, 0, android.os.Process.myTid()));
    }

    @ScriptAllowed
    @Keep
    public void killProcess(Object... args) {
        Utils.checkArgsPresent("KillProcess", args);
        Utils.checkArgCount("KillProcess", args, 1);

        // -1 is the fallback for an argument that cannot be converted, so an explicit -1 is
        // rejected as well.
        int pid = ValueConverter.toIntOr(args[0], -1);
        if (pid == -1)
            throw new IllegalArgumentException("KillProcess" + "(): Process ID argument cannot be empty");

        android.os.Process.killProcess(pid);
    }

    /**
     * Process.is64Bit only exists from API 23, so earlier levels report false.
     */
    @ScriptAllowed
    @Keep
    public boolean is64Bit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        else
            return android.os.Process.is64Bit();
    }

    /**
     * canDrawOverlays only exists from API 23; earlier levels report the permission as held.
     */
    @ScriptAllowed
    @Keep
    public boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.canDrawOverlays(context);
    }

    @Override
    public String getClassName() {
        return NAME;
    }

    @Override
    public String getName() {
        return NAME;
    }

    private Resources getResources() {
        return context.getResources();
    }

    private Configuration getConfiguration() {
        return getResources().getConfiguration();
    }

    @ScriptAllowed
    @Keep
    public boolean hasHardwareKeyboard() {
        // Any keyboard type other than "no keys" counts as hardware, so QWERTY and 12-key
        // keyboards both return true here.
        return getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    @ScriptAllowed
    @Keep
    public boolean hasQwertyKeyboard() {
        return getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }

    @ScriptAllowed
    @Keep
    public boolean hasTwelveKeysKeyboard() {
        return getConfiguration().keyboard == Configuration.KEYBOARD_12KEY;
    }

    @ScriptAllowed
    @Keep
    public boolean hasLocationFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    @ScriptAllowed
    @Keep
    public boolean hasGpsLocationFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @ScriptAllowed
    @Keep
    public boolean hasNetworkLocationFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    }

    /**
     * A null line number is reported as an empty string.
     */
    @ScriptAllowed
    @SuppressLint("HardwareIds")
    @Keep
    public String getPhoneNumber() {
        String line = Utils.getLine1Number(context);
        return line == null ? "" : line;
    }

    /**
     * Builds the shared lookup tables once: every public field of Settings.Global becomes a
     * readable property, and the remaining entries describe the two GMT properties and most
     * scripted methods with their parameters.
     */
    private static void initTypeInfoData() {
        // getFields also returns public fields inherited from superclasses and interfaces, so
        // those names become properties too.
        for (Field field : Settings.Global.class .getFields())
        {
            String var = field.getName();
            publicFields.put(var, field);

            ScriptDescriptor descriptor;

            // Settings fields and the GMT offsets are registered with secondState, while the
            // method entries below use firstState.
            descriptor = new ScriptDescriptor(var, StateConstants.secondState);
            mapTypeInfo.put(descriptor.getName(), descriptor);

        }

        ScriptDescriptor descriptor;

        descriptor = new ScriptDescriptor(PROPERTY_GMT_OFFSET, StateConstants.secondState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME, StateConstants.secondState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        // Method entries are keyed in lower case, matching the names Invoke switches on.
        descriptor = new ScriptDescriptor("ispasswordsecured", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isdeviceintegrityok", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isrunninginworkprofile", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isrunningwithdeviceowner", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isrunninginmdm", StateConstants.firstState);
        descriptor.addParameter("brightness", 1, true);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getbrightness", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("setbrightness", StateConstants.firstState);
        descriptor.addParameter("brightness", 2, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("setbrightnessmode", StateConstants.firstState);
        descriptor.addParameter("brightnessmode", 2, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("gethardwareids", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getdeviceid", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("setdeviceid", StateConstants.firstState);
        descriptor.addParameter("deviceid", 1, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("addpinshortcut", StateConstants.firstState);
        descriptor.addParameter("object", 8, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getnetworktime", StateConstants.firstState);
        descriptor.addParameter("object", 8, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("ispermissiongranted", StateConstants.firstState);
        descriptor.addParameter("object", 8, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("requestpermissions", StateConstants.firstState);
        descriptor.addParameter("object", 8, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);
        
        descriptor = new ScriptDescriptor("revokepermissions", StateConstants.firstState);
        descriptor.addParameter("permissions", 7, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("showappsettingswindow", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isignoringbatteryoptimizations", StateConstants.firstState);
        descriptor.addParameter("packageName", 1, true);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("requestignorebatteryoptimizations", StateConstants.firstState);
        descriptor.addParameter("usePermission", 6, true);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("requestignorespecialbatteryoptimizations", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isbackgroundrestricted", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isbackgrounddatadisabled", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isairplanemode", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("mergejavascriptcache", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("clearjavascriptcache", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("clearbitmapcache", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("clearapplicationdata", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("checkmarketupdate", StateConstants.firstState);
        descriptor.addParameter("updatetype", 1, true);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getmemorylevel", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getmaxmemory", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getfreememory", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("garbagecollect", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("clearallappscache", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isexternalstoragemanager", StateConstants.firstState);
        descriptor.addParameter("path", 1, true);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("requestexternalstoragepermission", StateConstants.firstState);
        descriptor.addParameter("path", 1, true);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("requestscheduleexactalarmpermission", StateConstants.firstState);
        descriptor.addParameter("path", 1, true);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("iscleartexttrafficallowed", StateConstants.firstState);
        descriptor.addParameter("host", 1, true);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("setanalyticsenabled", StateConstants.firstState);
        descriptor.addParameter("enabled", 6, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("loganalyticsevent", StateConstants.firstState);
        descriptor.addParameter("tag", 1, false);
        descriptor.addParameter("data", 8, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isaccessibilityenabled", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("istouchexplorationenabled", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isautostartenabled", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getintegritytoken", StateConstants.firstState);
        descriptor.addParameter("nonce", 1, false);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getapilevel", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getandroidversion", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getminsdkversion", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("gettargetsdkversion", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("getwallpaper", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("setwallpaper", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);

        descriptor = new ScriptDescriptor("isdebuggerconnected", StateConstants.firstState);
        mapTypeInfo.put(descriptor.getName(), descriptor);
    }

    /**
     * Calling the object as a function from script returns a fresh instance bound to the same
     * context and script environment.
     */
    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObject, Object[] arguments) {
        return new SystemSettings(this.context, scriptRuntime);
    }

    private TelephonyManager getTelephonyManager() {
        Object tm = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!(tm instanceof TelephonyManager))
            throw new NullPointerException("Cannot obtain TelephonyManager instance");

        return (TelephonyManager)tm;
    }

    /**
     * Reports whether the device lock password satisfies the active policy. As device owner it
     * asks DevicePolicyManager directly; otherwise, when another owner app is present, it
     * broadcasts a question to that app's receiver and waits up to RESULT_TIMEOUT_MS for the
     * reply; in every other case it returns false.
     */
    @ScriptAllowed
    @SuppressLint("InlinedApi")
    @Keep
    public boolean isPasswordSecured() {

        // Only the device owner can query password sufficiency directly; a null manager gives
        // false.
        if (DeviceOwnerUtils.isOwnerOfThisPackage(context)) {
            DevicePolicyManager dpm = getDpm();
            return dpm != null && dpm.isActivePasswordSufficient();
        }

        // Both flags are reset before any request, so a stale answer from an earlier call cannot
        // leak into this one.
        setFinished(false);
        setResult(false);

        // Without an owner app to ask, the reset result of false is returned.
        if (DeviceOwnerUtils.isLiveOwner(context)) {
            // The receiver is registered before the broadcast is sent so a fast reply cannot be
            // missed.
            registerReceiverCompat(context
                    , receiver
                    , intentFilter
                    , true);

            try {
                Intent intent = new Intent();
                // Explicit component in another package, so the broadcast goes only to that
                // receiver.
                intent.setClassName("com.pelvera.live.services", "com.pelvera.mdm.receivers.MessagesReceiver");
                intent.putExtra("message", "isPasswordSecured");

                // Tells the responder which action to broadcast the answer on; it matches
                // intentFilter.
                intent.putExtra("target", "target_message_result_action");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager pm = getPackageManager();
                List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
                // If the target receiver is not installed the method returns false at once; the
                // finally block still runs and unregisters the receiver.
                if (receivers == null || receivers.isEmpty())
                    return getResult();

                context.sendBroadcast(intent);
                // Wait until the receiver reports the answer, or give up with no answer
                final long deadline = System.currentTimeMillis() + RESULT_TIMEOUT_MS;
                // Polls every 100 ms; the loop ends when the receiver calls setFinished(true) or
                // the deadline passes, in which case the result stays false.
                while (!getFinished() && System.currentTimeMillis() < deadline) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait by rethrowing; the finally block still
                        // unregisters the receiver.
                        throw Throwables.propagate(e);
                    }
                }
            } finally {
                // An answered receiver has already unregistered itself
                if (!getFinished())
                    context.unregisterReceiver(receiver);
            }
        }

        // Holds whatever the receiver last set, or false when no reply arrived.
        return getResult();
    }

    /**
     * Registers a runtime receiver, supplying the export flag that Android 13 and later accept.
     */
    private static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // isPasswordSecured passes exported as true, so broadcasts sent by other apps can
            // reach the receiver.
            context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
            return;
        }

        context.registerReceiver(receiver, filter);
    }

    /**
     * Returns the screen brightness on a 0 to 100 scale, converted from the 0 to 255 system value.
     */
    @ScriptAllowed
    @Keep
    public double getBrightness()
    {
        ContentResolver cr = getContentResolver();
        int value;
        try {
            value = android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            throw Throwables.propagate(e);
        }

        // For example a stored 128 gives 128 / 255 * 100, about 50.2; a missing setting throws.
        return (value / 255.0) * 100.0;
    }

    /**
     * Maps the system brightness mode to "automatic" or "manual"; any other stored value throws.
     */
    @SuppressLint("InlinedApi")
    @ScriptAllowed
    @Keep
    public String getBrightnessMode()
    {
        ContentResolver cr = getContentResolver();
        try {
            int value = android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
            switch (value) {
                case android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
                    return "automatic";
                case android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
                    return "manual";
                default:
                    throw new IllegalArgumentException("GetBrightnessMode(): Unknown brightness mode " + value);
            }
        } catch (android.provider.Settings.SettingNotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    private ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    /**
     * Sets screen brightness from a 0 to 100 value; it returns false without writing when the app
     * may not modify system settings.
     */
    @ScriptAllowed
    @Keep
    public boolean setBrightness(Object... arguments) {
        Utils.checkArgsPresent("SetBrightness", arguments);
        Utils.checkArgCount("SetBrightness", arguments, 1);

        double objectBrightness = ValueConverter.toDouble(arguments[0]);

        // Out-of-range input is clamped: -5 becomes 0 and 150 becomes 100.
        if(objectBrightness < 0)
            objectBrightness = 0;
        else if (objectBrightness > 100)
            objectBrightness = 100;

        // The cast truncates, so 50 becomes 127.5 and then 127, and 100 becomes 255.
        int br = (int)((objectBrightness / 100.0) * 255.0);
        ContentResolver cr = getContentResolver();
        // When write access is missing, the settings screen is opened and false returned; the
        // script has to call again after the user allows it.
        if (doWriteSettingsPermissionCheck()) return false;

        return android.provider.Settings.System.putInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS, br);
    }

    /**
     * Accepts exactly "automatic" or "manual", case-sensitive, and writes the matching system
     * mode.
     */
    @SuppressLint("InlinedApi")
    @ScriptAllowed
    @Keep
    public boolean setBrightnessMode(Object... arguments)
    {
        Utils.checkArgsPresent("SetBrightnessMode", arguments);
        Utils.checkArgCount("SetBrightnessMode", arguments, 1);

        String name = StringUtils.asString(arguments[0]);
        if (TextUtils.isEmpty(name))
            throw new IllegalArgumentException("SetBrightnessMode(): Empty brightness mode");

        int value;
        // Validation happens before the permission check, so a bad name throws even when write
        // access is missing.
        switch (name)
        {
            case "automatic":
                value = android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                break;
            case "manual":
                value = android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
                break;
            default:
                throw new IllegalArgumentException("SetBrightnessMode(): Unknown brightness mode " + name);
        }

        if (doWriteSettingsPermissionCheck()) return false;

        return android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, value);
    }

    /**
     * Returns true when the write must be skipped, after asking the user for write access; callers
     * return false in that case.
     */
    private boolean doWriteSettingsPermissionCheck() {
        if (canWriteSettings())
            return false;

        launchEnableWriteSettings();
        return true;
    }

    private boolean canWriteSettings() {
        // Before API 23 write access to system settings needs no runtime grant, so it is assumed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.System.canWrite((Context) getApp());
    }

    /**
     * Opens the per-app "modify system settings" screen on the current activity; with no visible
     * activity nothing is shown and the caller still returns false.
     */
    private void launchEnableWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        Activity editView = getApp().getFragmentManager();
        if (editView == null)
            return;

        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        i.setData(Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        editView.startActivity(i);
    }

    /**
     * Creates a launcher shortcut from a script object with id, label, icon and optional extras,
     * adds it as a dynamic shortcut and, from Android 8, asks the launcher to pin it.
     */
    @ScriptAllowed
    @Keep
    public Object addPinShortcut(Object... args) {
        Utils.checkArgsPresent("AddPinShortcut", args);
        Utils.checkArgCount("AddPinShortcut", args, 1);

        Object arg = args[0];
        if (!(arg instanceof NativeObject))
            throw new IllegalArgumentException("Invalid parameter type");

        NativeObject params = (NativeObject)arg;
        String objectId = ScriptUtils.getStringOr(params, "id", null);
        String label = ScriptUtils.getStringOr(params, "label", null);
        String iconPath = ScriptUtils.getStringOr(params, "icon", null);
        Bundle objectBundle = ScriptUtils.getBundle(params, "extras", null);

        // All three string fields are required; each missing one is reported by name before any
        // file work starts.
        if (TextUtils.isEmpty(objectId))
            throw new IllegalArgumentException("AddPinShortcut(): Empty id parameter");

        if (TextUtils.isEmpty(label))
            throw new IllegalArgumentException("AddPinShortcut(): Empty label parameter");

        if (TextUtils.isEmpty(iconPath))
            throw new IllegalArgumentException("AddPinShortcut(): Empty icon parameter");

        AppContext app = getApp();
        // The icon path is resolved relative to the app's files through Utils, so scripts pass a
        // relative name.
        File file = Utils.getFileFromPath(app.getVersionName(), app.getLanguage(), iconPath, false, 2);
        if (!file.exists())
            throw Throwables.throwFileNotFound("AddPinShortcut(): File " + file.getAbsolutePath() + " doesn't exists");

        if (!file.isFile())
            throw Throwables.throwFileNotFound("AddPinShortcut(): Path " + file.getAbsolutePath() + " is not a file");

        if (objectBundle == null)
            objectBundle = new Bundle();

        // The shortcut id is copied into the extras so the launched entry point can tell which
        // shortcut fired.
        objectBundle.putSerializable("id", objectId);

        // Decoding happens before the API-level check, so on Android 7.0 and lower a bad icon is
        // reported instead of the unsupported-platform error.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
            throw new IllegalArgumentException("AddPinShortcut(): Cannot decode icon " + file.getAbsolutePath());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            throw new UnsupportedOperationException("AddPinShortcut" + "(): Not available on API levels below 25");

        ShortcutManager shortMgr = getShortcutManager();
        // isRequestPinShortcutSupported exists only from Android 8; on 7.1 the launcher is not
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !shortMgr.isRequestPinShortcutSupported())
            throw new UnsupportedOperationException("AddPinShortcut" + "(): Pin shortcuts not available on this launcher app");

        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, objectId);
        builder.setShortLabel(label);
        builder.setLongLabel(label);
        builder.setIcon(Icon.createWithBitmap(bitmap));
        builder.setIntent(getPinShortcutIntent(objectBundle));

        List<ShortcutInfo> lstShort = new ArrayList<>();
        lstShort.add(builder.build());
        // A false result is reported as a failure, typically because the dynamic shortcut limit is
        // reached.
        if (!shortMgr.addDynamicShortcuts(lstShort))
            throw new IllegalStateException("AddPinShortcut" +
                    "(): Failed adding shortcut. Is the shortcut limit reached?");

        // On 7.1 the shortcut is only dynamic; pinning is requested from Android 8 on, with no
        // callback for the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            shortMgr.requestPinShortcut(lstShort.get(0), null);

        return null;
    }

    /**
     * Unchecked generic return so the caller can assign it to ShortcutManager without a cast; the
     * instanceof check above guards the real type.
     */
    @SuppressWarnings("unchecked")
    private <T> T getShortcutManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            throw new UnsupportedOperationException("ShortcutManager not implemented on Android < 7.1");

        Object object = context.getSystemService(Context.SHORTCUT_SERVICE);
        if (!(object instanceof ShortcutManager))
            throw new NullPointerException("Cannot obtain ShortcutManager instance");

        return (T)object;
    }

    /**
     * Opens a fixed entry component of this app with the extras under "intentBundle" and a flag
     * asking it to run on message.
     */
    private Intent getPinShortcutIntent(Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName(context, "com.pelvera.android.framework.MainEntryMessageAlias");
        intent.putExtra("executeOnMessage", true);
        intent.putExtra("intentBundle", bundle);

        return intent;
    }

    @ScriptAllowed
    @Keep
    public String getDeviceId() {
        return Utils.getDeviceId(context);
    }

    /**
     * Collects the device identifiers available to the app into a script object with keys
     * deviceIdCount, deviceId0..deviceIdN-1, wifiMacAddress and androidId.
     */
    @ScriptAllowed
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @Keep
    public NativeObject getHardwareIds() {
        List<String> deviceIds = new ArrayList<>();

        // A provider-supplied id, if any, is always listed first as deviceId0.
        String customId = Utils.getProviderDeviceId(context);
        if (!TextUtils.isEmpty(customId))
            deviceIds.add(customId);

        addImeisWithApi(deviceIds);

        // From Android 10 telephony ids are usually refused, leaving the list empty; only then,
        // and only under the owner app, ids are read from its provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && deviceIds.isEmpty() && DeviceOwnerUtils.isLiveOwner(context)) {
            deviceIds.addAll(Utils.readDeviceIdsFromProvider(context));
        }

        NativeObject scriptable = new NativeObject();

        // For example a custom id plus two SIM slots with readable ids gives deviceIdCount 3 with
        // deviceId0 to deviceId2.
        int idCount = deviceIds.size();
        ScriptableObject.putProperty(scriptable, "deviceIdCount", idCount);

        for (int i = 0; i < idCount; i++) {
            String id = deviceIds.get(i);
            ScriptableObject.putProperty(scriptable, "deviceId" + i, id);
        }

        String macAddress = Utils.getWifiMacAddress(context);
        if (TextUtils.isEmpty(macAddress))
            macAddress = "";

        // The fixed "02:00:00:00:00:00" value the platform returns when the real address is
        // withheld is reported as an empty string.
        ScriptableObject.putProperty(
                scriptable
                , "wifiMacAddress"
                , TextUtils.equals(macAddress, "02:00:00:00:00:00")
                        ? ""
                        : macAddress);

        String androidId = Utils.getDeviceIdentifier(context);
        ScriptableObject.putProperty(
                scriptable
                , "androidId"
                , androidId);

        return scriptable;
    }

    /**
     * Appends the telephony device ids to the list: one id before Android 6, otherwise one per
     * phone slot.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private void addImeisWithApi(List<String> deviceIds) {
        TelephonyManager manager = getTelephonyManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String imei = manager.getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                deviceIds.add(imei);
            }
        }
        else {
            // getPhoneCount and the per-slot getDeviceId exist from API 23, matching the branch
            // above.
            int simCount = manager.getPhoneCount();
            for (int i = 0; i < simCount; i++) {
                String id;
                try {
                    id = manager.getDeviceId(i);
                }
                catch (SecurityException ex) {
                    // A slot whose id is refused is skipped rather than failing the whole call.
                    continue;
                }

                if (!TextUtils.isEmpty(id))
                    deviceIds.add(id);
            }
        }
    }

    /**
     * Stores a script-chosen device id override; an empty or non-string argument throws.
     */
    @ScriptAllowed
    @Keep
    public Object setDeviceId(Object... args) {
        Utils.checkArgCount("SetDeviceId", args, 1);

        String id = StringUtils.asStringOr(args[0], "");
        if (TextUtils.isEmpty(id))
            throw new IllegalArgumentException("SetDeviceId" + "(): Device ID argument must not be empty");

        Utils.saveDeviceIdOverride(context, id);
        return null;
    }

    /**
     * Splits elapsed time since boot into total milliseconds, whole days, hours within the day and
     * minutes within the hour.
     */
    @ScriptAllowed
    @Keep
    public NativeObject getDeviceUptime() {
        final long ms = SystemClock.elapsedRealtime();

        // For ms = 90,061,000 (1 day, 1 h, 1 min, 1 s): days = 1, total hours = 25 so hours = 25 -
        // 24 = 1, total minutes = 1501 so minutes = 1501 - 25 * 60 = 1.
        long days = ms / 86400000L;
        long hours = ms / 3600000L - scale(days, 24L, Long.MAX_VALUE / 24L);
        long minutes = ms / 60000L - scale(ms / 3600000L, 60L, Long.MAX_VALUE / 60L);

        NativeObject scriptable = new NativeObject();

        ScriptUtils.putLong(scriptable, "ms", ms);
        ScriptUtils.putLong(scriptable, "days", days);
        ScriptUtils.putLong(scriptable, "hours", hours);
        ScriptUtils.putLong(scriptable, "minutes", minutes);

        return scriptable;
    }

    // Multiplies value by factor, saturating when the product would overflow
    private static long scale(long value, long factor, long overflowLimit) {
        // Callers pass Long.MAX_VALUE / factor as the limit, so any value above it would overflow
        // when multiplied.
        if (value > overflowLimit)
            return Long.MAX_VALUE;

        if (value < -overflowLimit)
            return Long.MIN_VALUE;

        return value * factor;
    }

    /**
     * Millisecond constants used by the date arithmetic below; msPerDay is 86,400,000.
     */
    private static final long NanosPerMillisecond = 1000000;
    private static final long NanosPerMinute = NanosPerMillisecond * 1000 * 60;

    private static final double SecondsPerMinute = 60;
    private static final double SecondsPerHour = 60 * 60;
    private static final double SecondsPerDay = 60 * 60 * 24;

    private static final double MinutesPerHour = 60;
    private static final double MinutesPerDay = 60 * 24;

    private static final double HoursPerDay = 24;

    private static final long NanosPerHour = NanosPerMinute * 60;
    private static final long NanosPerDay = NanosPerHour * 24;
    private static final double msPerSecond = 1000;
    private static final double msPerMinute = 60 * msPerSecond;
    private static final double msPerHour = 60 * msPerMinute;
    private static final double msPerDay = 24 * msPerHour;

    /**
     * Raw zone offset in hours, ignoring daylight time; for example 19,800,000 ms gives 5.5.
     */
    private double getGmtOffset() {
        return TimeZone.getDefault().getRawOffset() / msPerSecond / SecondsPerMinute / MinutesPerHour;
    }

    /**
     * Offset in hours including daylight time: now minus local time is minus (raw offset +
     * daylight shift), and the final sign flip turns it back, so a raw offset of 1 h during
     * daylight time gives 2.0.
     */
    private double getGmtOffsetWithDaylightSaving() {
        double now = new Date().getTime();
        return (now - getLocalTime(now)) / msPerMinute / MinutesPerHour * -1.0;
    }

    /**
     * Local time as UTC milliseconds plus the raw offset plus the daylight adjustment at that
     * instant.
     */
    private static double getLocalTime(double time) {
        return TimeZone.getDefault().getRawOffset() + time + DaylightSavingTA(time);
    }

    /**
     * Returns one hour in milliseconds when the default zone is in daylight time at the given
     * instant, otherwise zero; the shift is assumed to be a full hour.
     */
    private static double DaylightSavingTA(double time) {
        // Times before 1970 are mapped onto an equivalent year before asking the time zone
        double checkedTime = time < 0.0
                ? MakeDate(MakeDay(EquivalentYear(YearFromTime(time)), MonthFromTime(time), DateFromTime(time)), TimeWithinDay(time))
                : time;

        // The zone rules are then asked about this instant, which is never before 1970.
        Date date = new Date((long) checkedTime);
        if (TimeZone.getDefault().inDaylightTime(date))
            return msPerHour;

        return 0.0;
    }

    /**
     * Whole days since 1970, floored so that -1 ms is day -1, not day 0.
     */
    private static double Day(double time) {
        return Math.floor(time / msPerDay);
    }

    /**
     * Milliseconds into the day, kept in 0 to 86,399,999 even for negative times; -1 ms gives
     * 86,399,999.
     */
    private static double TimeWithinDay(double time) {
        double result = time % msPerDay;
        if (result < 0.0)
            result += msPerDay;

        return result;
    }

    /**
     * Inverse of the split done by Day and TimeWithinDay.
     */
    private static double MakeDate(double day, double time) {
        return day * msPerDay + time;
    }

    /**
     * Day number of 1 January of the year, counting leap days since 1970; 1971 gives 365, and 1973
     * gives 1096 because 1972 was a leap year.
     */
    private static double DayFromYear(double year) {
        return (year - 1970.0) * 365.0
                + Math.floor((year - 1969.0) / 4.0)
                - Math.floor((year - 1901.0) / 100.0)
                + Math.floor((year - 1601.0) / 400.0);
    }

    private static double TimeFromYear(double year) {
        return DayFromYear(year) * msPerDay;
    }

    /**
     * Finds the year containing a time by binary search between the bounds that 366-day and
     * 365-day years give.
     */
    private static int YearFromTime(double time) {
        double days = time / msPerDay;
        int high = (int) Math.floor(days / 366.0) + 1970;
        int low = (int) Math.floor(days / 365.0) + 1970;
        // For positive times dividing by 365 gives the larger year, so the bounds are swapped to
        // keep low below high.
        if (low >= high) {
            int swap = high;
            high = low;
            low = swap;
        }

        // Binary search for the year that contains the given time
        while (high > low) {
            // Trace for time = 365 days: the bounds become 1970 and 1971, middle is 1970 whose
            // start is not after the time, low becomes 1971 whose start equals the time, the loop
            // ends and 1971 is returned.
            int middle = (high + low) / 2;
            if (TimeFromYear(middle) > time) {
                high = middle - 1;
                continue;
            }

            low = middle + 1;
            if (TimeFromYear(low) > time)
                return middle;
        }

        return low;
    }

    /**
     * Day of the year on which a zero-based month starts; March (2) in a common year gives 60 + (0
     * - 1) = 59, and August (7) gives 210 + 2 = 212, with one more day from March on in leap
     * years.
     */
    private static double DayFromMonth(int month, int year) {
        int day = month * 30;
        if (month >= 7)
            day += month / 2 - 1;
        else if (month < 2)
            day += month;
        else
            day += (month - 1) / 2 - 1;

        if (month >= 2 && IsLeapYear(year))
            day++;

        return day;
    }

    /**
     * Day number for a year, zero-based month and one-based date, carrying whole years out of the
     * month first, so month 13 becomes February of the next year.
     */
    private static double MakeDay(double year, double month, double date) {
        double fullYear = year + Math.floor(month / 12.0);
        double monthInYear = month % 12.0;
        if (monthInYear < 0.0)
            monthInYear += 12.0;

        return Math.floor(TimeFromYear(fullYear) / msPerDay) + DayFromMonth((int) monthInYear, (int) fullYear) + date - 1.0;
    }

    /**
     * Zero-based month of a time, using offsets from the end of February so the leap day is
     * handled once.
     */
    private static int MonthFromTime(double time) {
        int year = YearFromTime(time);
        int dayInYear = (int) (Day(time) - DayFromYear(year));
        // Days before 59 are January (0 to 30) or February; for example day 100 of a common year
        // gives estimate 41, bucket 1 and month start 31, so 41 >= 31 returns 3, April.
        int estimate = dayInYear - 59;
        if (estimate < 0)
            return estimate < -28 ? 0 : 1;

        if (IsLeapYear(year)) {
            // In a leap year day 59 is 29 February; later days are shifted by one to reuse the
            // common-year table.
            if (estimate == 0)
                return 1;

            estimate = dayInYear - 60;
        }

        int month = estimate / 30;
        int monthStart;
        switch (month) {
            case 0:
                return 2;
            case 1:
                monthStart = 31;
                break;
            case 2:
                monthStart = 61;
                break;
            case 3:
                monthStart = 92;
                break;
            case 4:
                monthStart = 122;
                break;
            case 5:
                monthStart = 153;
                break;
            case 6:
                monthStart = 184;
                break;
            case 7:
                monthStart = 214;
                break;
            case 8:
                monthStart = 245;
                break;
            case 9:
                monthStart = 275;
                break;
            case 10:
                return 11;
            default:
                throw Kit.codeBug();
        }

        return estimate >= monthStart ? month + 2 : month + 1;
    }

    /**
     * One-based day of the month, found with the same buckets as MonthFromTime.
     */
    private static int DateFromTime(double time) {
        int year = YearFromTime(time);
        int dayInYear = (int) (Day(time) - DayFromYear(year));
        int estimate = dayInYear - 59;
        if (estimate < 0) {
            if (estimate < -28)
                return dayInYear + 1;

            // February: day 31 of the year gives 31 - 30 = 1.
            return dayInYear - 30;
        }

        if (IsLeapYear(year)) {
            if (estimate == 0)
                return 29;

            estimate = dayInYear - 60;
        }

        int monthDays = 30;
        int monthStart = 31;
        switch (estimate / 30) {
            case 0:
                return estimate + 1;
            case 1:
                monthDays = 31;
                break;
            case 2:
                monthStart = 61;
                break;
            case 3:
                monthDays = 31;
                monthStart = 92;
                break;
            case 4:
                monthStart = 122;
                break;
            case 5:
                monthDays = 31;
                monthStart = 153;
                break;
            case 6:
                monthDays = 31;
                monthStart = 184;
                break;
            case 7:
                monthStart = 214;
                break;
            case 8:
                monthDays = 31;
                monthStart = 245;
                break;
            case 9:
                monthStart = 275;
                break;
            case 10:
                return estimate - 274;
            default:
                throw Kit.codeBug();
        }

        // Day 100 of a common year: estimate 41 falls in bucket 1 with start 31, so date is 10 and
        // the result is 11, matching 11 April.
        int date = estimate - monthStart;
        if (date < 0)
            date += monthDays;

        return date + 1;
    }

    /**
     * Maps a year to one between 1971 and 1996 with the same leap status and the same weekday on 1
     * January, so the zone's daylight rules can be asked about an equivalent date.
     */
    private static int EquivalentYear(int year) {
        // Adding 4 makes 1 January 1970, a Thursday, give 4 with Sunday as 0; for 1969 the day
        // count is -365, giving -361 % 7 = -4, corrected to 3 (Wednesday), so the common-year
        // table returns 1986.
        int weekDay = ((int) DayFromYear(year) + 4) % 7;
        if (weekDay < 0)
            weekDay += 7;

        if (IsLeapYear(year)) {
            switch (weekDay) {
                case 0:
                    return 1984;
                case 1:
                    return 1996;
                case 2:
                    return 1980;
                case 3:
                    return 1992;
                case 4:
                    return 1976;
                case 5:
                    return 1988;
                case 6:
                    return 1972;
                default:
                    break;
            }
        } else {
            switch (weekDay) {
                case 0:
                    return 1978;
                case 1:
                    return 1973;
                case 2:
                    return 1985;
                case 3:
                    return 1986;
                case 4:
                    return 1981;
                case 5:
                    return 1971;
                case 6:
                    return 1977;
                default:
                    break;
            }
        }

        throw Kit.codeBug();
    }

    /**
     * Returns a level name that Utils derives from the value the application object reports.
     */
    @SuppressLint("NewApi")
    @ScriptAllowed
    @Keep
    public String getMemoryLevel()
    {
        int level = getApp().getSessionId();

        return Utils.trimLevelName(level);
    }

    @ScriptAllowed
    @Keep
    public long getMaxMemory()
    {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory();
    }

    /**
     * Memory still available to the heap: maximum heap minus the part in use; with a 256 MB
     * maximum, 64 MB allocated and 16 MB of that free, 48 MB is used and 208 MB is returned.
     */
    @ScriptAllowed
    @Keep
    public long getFreeMemory()
    {
        Runtime rt = Runtime.getRuntime();
        long allocated = rt.totalMemory();
        long freed = rt.freeMemory();
        long free = allocated - freed;
        return rt.maxMemory() - free;
    }

    /**
     * Requests a collection and finalization, then returns this so script calls can be chained.
     */
    @ScriptAllowed
    @Keep
    public SystemSettings garbageCollect()
    {
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        rt.runFinalization();
        return this;
    }

    /**
     * Empties the shared in-memory image cache.
     */
    @ScriptAllowed
    @Keep
    public boolean clearBitmapCache() {
        ((BitmapMemoryCache) ImageUtils.cache).evictAll();
        return true;
    }

    @ScriptAllowed
    @Keep
    public boolean clearJavascriptCache() {
        XOneJavascript.clearAllCaches(getApp());
        return true;
    }

    @ScriptAllowed
    @Keep
    public boolean mergeJavascriptCache() {
        XOneJavascript.mergeDexFiles(getApp());
        return true;
    }

    /**
     * Throws when the platform refuses to clear the app's data instead of returning false.
     */
    @ScriptAllowed
    @Keep
    public boolean clearApplicationData() {
        if (!getActivityManager().clearApplicationUserData())
            throw new IllegalStateException("ClearApplicationData" + "(): Cannot delete application data");

        return true;
    }

    /**
     * Opens the system dialog that clears cache for all apps; it returns false, with a log line,
     * when it cannot start it.
     */
    @ScriptAllowed
    @SuppressLint("MissingPermission")
    @Keep
    public boolean clearAllAppsCache() {
        // The clear-cache action is handled by the platform from Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Utils.logLine("AcmeRuntime", "SystemSettings.clearAllAppsCache(): Android version is lower than 11, cannot clear all apps cache");
            return false;
        }

        ComponentActivity activity = getApp().getFragmentManager();
        if (activity == null) {
            Utils.logLine("AcmeRuntime", "SystemSettings.clearAllAppsCache(): No edit view found, cannot clear all apps cache");
            return false;
        }

        // The callback is registered before starting so the result reaches it; its request code
        // ties the two together.
        Intent intent = new Intent("android.os.storage.action.CLEAR_APP_CACHE");
        ClearAllAppsCacheActivityCallback callback = new ClearAllAppsCacheActivityCallback();
        ((ResultLauncher) activity).registerResultCallback(callback);
        activity.startActivityForResult(intent, callback.getRequestCode());
        return true;
    }

    /**
     * Asks the app store update API whether an update is available and, if so, starts an immediate
     * or flexible update flow on the current activity; true means the flow was started.
     */
    @ScriptAllowed
    @Keep
    public boolean checkMarketUpdate(Object... args) {
        Utils.checkArgRange("CheckMarketUpdate", args, 0, 1);

        // With no argument the update type defaults to "immediate"; any other string than the two
        // listed throws.
        String type = StringUtils.asStringAt(args, 0, "immediate");
        int updateType;
        switch (type) {
            case "immediate":
                updateType = AppUpdateType.IMMEDIATE;
                break;
            case "flexible":
                updateType = AppUpdateType.FLEXIBLE;
                break;
            default:
                throw new IllegalArgumentException("CheckMarketUpdate(): Unknown update type " + type);
        }

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
        AppUpdateInfo updateInfo;
        try {
            // Blocks until the store replies; Tasks.await throws when called on the main thread,
            // so this must run on a worker thread.
            updateInfo = Tasks.await(task);
        } catch (ExecutionException e) {
            // A failed lookup is logged and reported as "no update" rather than thrown.
            Throwables.getCauseOrSelf(e).printStackTrace();
            return false;
        } catch (InterruptedException e) {
            throw Throwables.propagate(e);
        }

        // Only UPDATE_AVAILABLE can start a flow; every other status is logged and returns false.
        int availability = updateInfo.updateAvailability();
        switch (availability) {
            case UpdateAvailability.UNKNOWN:
                Utils.logLine("AcmeRuntime", "SystemSettings.checkMarketUpdate(): UNKNOWN");
                return false;
            case UpdateAvailability.UPDATE_NOT_AVAILABLE:
                Utils.logLine("AcmeRuntime", "SystemSettings.checkMarketUpdate(): UPDATE_NOT_AVAILABLE");
                return false;
            case UpdateAvailability.UPDATE_AVAILABLE:
                Utils.logLine("AcmeRuntime", "SystemSettings.checkMarketUpdate(): UPDATE_AVAILABLE");
                FragmentActivity activity = getApp().getFragmentManager();
                if (activity == null) {
                    Utils.logLine("AcmeRuntime", "SystemSettings.checkMarketUpdate(): No Acme activity found, cannot launch update. Returning false");
                    return false;
                }

                if (!(activity instanceof ResultLauncher)) {
                    Utils.logLine("AcmeRuntime", "SystemSettings.checkMarketUpdate(): No suitable activity found, cannot launch update. Returning false");
                    return false;
                }

                // Registered before starting so the update screen's result has a handler.
                AppUpdateActivityCallback callback = new AppUpdateActivityCallback();
                ((ResultLauncher) activity).registerResultCallback(callback);
                try {
                    appUpdateManager.startUpdateFlowForResult(updateInfo, updateType, activity, callback.getRequestCode());
                    return true;
                } catch (IntentSender.SendIntentException e) {
                    throw Throwables.propagate(e);
                }
            case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                Utils.logLine("AcmeRuntime", "SystemSettings.checkMarketUpdate(): DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS");
                return false;
            default:
                Utils.logLine("AcmeRuntime", "SystemSettings.checkMarketUpdate(): Unknown status code received. Code: " + availability);
                return false;
        }
    }

    /**
     * This group of five methods forwards to Utils; results and errors come entirely from there.
     */
    @SuppressLint("HardwareIds")
    @ScriptAllowed
    @Keep
    public String getIntuneId()
    {
        return Utils.getIntuneId();
    }

    @ScriptAllowed
    @Keep
    public boolean isIntunePinRequired()
    {
        return Utils.isIntunePinRequired(context);
    }

    @ScriptAllowed
    @Keep
    public boolean isIntuneAgentOutdated() { return Utils.isIntuneAgentOutdated(); }

    @ScriptAllowed
    @Keep
    public String getIntuneAgentOutdatedMessage() { return Utils.getIntuneAgentOutdatedMessage(); }

    @ScriptAllowed
    @Keep
    public boolean isIntuneCompilation() {
        return Utils.isIntuneCompilation();
    }

    /**
     * Called by the receiver to end the wait in isPasswordSecured, and by that method to reset the
     * flag.
     */
    public void setFinished(boolean value) {
        bFinished = value;
    }

    private boolean getFinished() {
        return bFinished;
    }

    /**
     * Called by the receiver with the answer before it marks the exchange finished.
     */
    public void setResult(boolean result) {
        bResult = result;
    }

    private boolean getResult() {
        return bResult;
    }

    /**
     * Queries an NTP server and returns the time as a script date; a network failure is rethrown.
     */
    @ScriptAllowed
    @Keep
    public Scriptable getNetworkTime(Object... args) {
        Utils.checkArgRange("GetNetworkTime", args, 0, 1);

        // The optional argument must be a script object or absent; ntpServer inside it overrides
        // the default host.
        NativeObject options = (NativeObject) Utils.getArgOrNull(args, 0, null);
        String server = ScriptUtils.getStringOr(options, "ntpServer", "time.google.com");

        // An explicitly empty ntpServer throws instead of falling back to the default.
        if(TextUtils.isEmpty(server))
            throw new IllegalArgumentException("GetNetworkTime" + "(): Empty NTP server argument");

        Date date;
        try {
            date = NtpClient.builder().host(server).query().getDate();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
        return JsConversions.dateToScriptable(date);
    }

    /**
     * Returns an integrity token for a caller-supplied nonce, which must be non-empty.
     */
    @ScriptAllowed
    @Keep
    public String getIntegrityToken(Object... args) {
        Utils.checkArgCount("GetIntegrityToken", args, 1);

        String nonce = StringUtils.asString(args[0]);
        if (TextUtils.isEmpty(nonce))
            throw new IllegalArgumentException("GetIntegrityToken" + "(): Empty nonce argument");

        return IntegrityTokens.fetchToken(context, nonce);
    }

    @ScriptAllowed
    @Keep
    public boolean isAirplaneMode() {
        // An absent setting counts as 0, so airplane mode is reported off.
        int value = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return value != 0;
    }

    @ScriptAllowed
    @Keep
    public boolean isNetworkAutoTimeEnabled()
    {
        ContentResolver cr = getContentResolver();
        String value = Settings.System.getString(cr, Settings.System.AUTO_TIME);
        return StringUtils.parseBoolean(value, false);
    }

    /**
     * Also true while the process is waiting for a debugger to attach.
     */
    @ScriptAllowed
    @Keep
    public boolean isDebuggerConnected() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    @ScriptAllowed
    @Keep
    public boolean isAccessibilityEnabled(){
        return getAccessibilityManager().isEnabled();
    }
    /**
     * Only when AutoStartChecker.isMiuiUi() is true is the autostart state checked; otherwise true
     * is returned.
     */
    @ScriptAllowed
    @Keep
    public boolean isAutoStartEnabled(){
        if (!AutoStartChecker.isMiuiUi())
            return true;

        return AutoStartChecker.isAutoStartAllowed(context, false);
    }

    private AccessibilityManager getAccessibilityManager(){
        Object am = context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!(am instanceof AccessibilityManager))
            throw new NullPointerException("Cannot obtain AccessibilityManager instance");

        return (AccessibilityManager) am;
    }

    @ScriptAllowed
    @Keep
    public boolean isTouchExplorationEnabled()
    {
        return getAccessibilityManager().isTouchExplorationEnabled();
    }

    /**
     * Same register-then-request pattern as requestOverlayPermission, for exact alarm scheduling.
     */
    @ScriptAllowed
    @Keep
    public FutureScriptWrapper<Boolean> requestScheduleExactAlarmPermission() {
        ActivityHost2 host = getLastEditView();
        if (!(host instanceof ResultLauncher))
            throw new IllegalStateException("RequestScheduleExactAlarmPermission(): No edit view is visible");

        ResultLauncher launcher = (ResultLauncher)host;
        ExactAlarmPermission permission = new ExactAlarmPermission(context);
        launcher.registerResultCallback(permission);
        permission.requestPermission((Activity)launcher);
        return new FutureScriptWrapper<>(permission);
    }

    /**
     * Reports whether plain HTTP is allowed, for all hosts or for one host name.
     */
    @ScriptAllowed
    @Keep
    public boolean isClearTextTrafficAllowed(Object... args)
    {
        Utils.checkArgRange("IsClearTextTrafficAllowed", args, 0, 1);
        String hostName = Utils.getArgString(args, 0, "");

        // Before API 23 there is no network security policy, so clear text is reported as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();
        if (policy == null)
            return true;

        // The per-host check only exists from API 24; older levels, or an empty host, use the
        // app-wide answer.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || TextUtils.isEmpty(hostName)
                ? policy.isCleartextTrafficPermitted()
                : policy.isCleartextTrafficPermitted(hostName);
    }

    /**
     * Turns the analytics tracker on or off; false means no tracker is present in this build.
     */
    @ScriptAllowed
    @Keep
    public boolean setAnalyticsEnabled(Object... args) {
        Utils.checkArgCount("SetAnalyticsEnabled", args, 1);
        boolean isEnabled = StringUtils.toBoolean(args[0]);

        EventTracker analytics = getAnalytics();
        if(analytics == null)
        {
            Utils.logLine("AcmeRuntime", "Google Analytics is not present on this build");
            return false;
        }

        analytics.setEnabled(isEnabled);
        return true;
    }

    /**
     * Logs one analytics event from a script object whose "eventTag" key names the event and whose
     * other keys become parameters.
     */
    @ScriptAllowed
    @Keep
    public boolean logAnalyticsEvent(Object... args) {
        Utils.checkArgCount("LogAnalyticsEvent", args, 1);
        // A non-object argument fails this cast; only null reaches the empty-argument check.
        NativeObject paramsScriptable = (NativeObject) args[0];

        if (paramsScriptable == null)
            throw new IllegalArgumentException("LogAnalyticsEvent" + "(): Empty event argument");

        Bundle bundle;
        try {
            bundle = ScriptUtils.toBundle(paramsScriptable);
        } catch (JSONException e) {
            throw Throwables.propagate(e);
        }

        // The tag is removed from the bundle, so {eventTag: "login", method: "pin"} logs event
        // "login" with only the method parameter.
        String eventTag = bundle.getString("eventTag");
        bundle.remove("eventTag");

        if(TextUtils.isEmpty(eventTag))
            throw new IllegalArgumentException("LogAnalyticsEvent" + "(): Empty eventTag argument");

        EventTracker analytics = getAnalytics();
        if(analytics == null)
        {
            Utils.logLine("AcmeRuntime", "Google Analytics is not present on this build");
            return false;
        }

        analytics.logEvent(eventTag, bundle);
        return true;
    }

    /**
     * Looks up the tracker's getInstance(Context) by reflection on first use and caches it; while
     * the class is missing the lookup repeats and null is returned.
     */
    private EventTracker getAnalytics()
    {
        if(analytics == null) {
            Method method = Reflect.findMethodInClass("com.pelvera.android.googleanalytics.XOneGoogleAnalyticsManager", "getInstance", Context.class);
            analytics = (EventTracker) Reflect.invokeMethod(null, method, context);
        }

        return analytics;
    }

    @ScriptAllowed
    @Keep
    public boolean isBackgroundDataDisabled() {
        ConnectivityManager connectivityManager = getConnectivityManager();

        // The short-circuit keeps getRestrictBackgroundStatus, added in API 24, from being called
        // on older levels.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    @ScriptAllowed
    @Keep
    public boolean isBackgroundRestricted() {
        ActivityManager activityManager = getActivityManager();
        // isBackgroundRestricted exists from API 28; older levels report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && activityManager.isBackgroundRestricted();
    }

    private ConnectivityManager getConnectivityManager() {
        Object cm = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(cm instanceof ConnectivityManager))
            throw new NullPointerException("Cannot obtain ConnectivityManager instance");

        return (ConnectivityManager)cm;
    }

    @ScriptAllowed
    @Keep
    public boolean disableLiveWidget() {
        return setComponentState(CLASS_LIVE_WIDGET_PROVIDER, false);
    }

    /**
     * Enables or disables a manifest component of this app by class name; false means the class is
     * not in this build.
     */
    private boolean setComponentState(String className, boolean state) {
        PackageManager pm = getPackageManager();
        Class componentClass = Reflect.loadClass(className);
        if (componentClass == null)
            return false;

        int enabledFlag = state
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        ComponentName component = new ComponentName(context, componentClass);
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(component, enabledFlag, PackageManager.DONT_KILL_APP);
        return true;
    }

    @ScriptAllowed
    @Keep
    public boolean enableLiveWidget() {
        return setComponentState(CLASS_LIVE_WIDGET_PROVIDER, true);
    }

    @ScriptAllowed
    @Keep
    public boolean disableReplicatorWidget() {
        return setComponentState(CLASS_REPLICATOR_WIDGET_PROVIDER, false);
    }

    @ScriptAllowed
    @Keep
    public boolean enableReplicatorWidget() {
        return setComponentState(CLASS_REPLICATOR_WIDGET_PROVIDER, true);
    }

    /**
     * Returns the owner app's configuration as a script object with a fixed set of keys, using
     * empty strings, false and 0 when values or the class are missing.
     */
    @ScriptAllowed
    @Keep
    public NativeObject getLiveConfig() {
        Class liveUtils = Reflect.loadClass("com.pelvera.live.tools.LiveUtils");
        // Without the class, every key is still present with its default so scripts can read them
        // without checks.
        if (liveUtils == null) {
            NativeObject empty = new NativeObject();
            ScriptableObject.putProperty(empty, "idsUrl", "");
            ScriptableObject.putProperty(empty, "idsTokenEndpoint", "");
            ScriptableObject.putProperty(empty, "idsClientId", "");
            ScriptableObject.putProperty(empty, "idsScope", "");
            ScriptableObject.putProperty(empty, "idsGrantType", "");
            ScriptableObject.putProperty(empty, "idsClientSc", "");
            ScriptableObject.putProperty(empty, "remoteMapped", "");
            ScriptableObject.putProperty(empty, "remoteDest", "");
            Boolean disabled = Boolean.FALSE;
            ScriptableObject.putProperty(empty, "remoteBroker", disabled);
            ScriptableObject.putProperty(empty, "useRest", disabled);
            ScriptableObject.putProperty(empty, "tkey", "");
            ScriptableObject.putProperty(empty, "remoteEndpoint", "");
            ScriptableObject.putProperty(empty, "remoteDatabase", "");
            ScriptableObject.putProperty(empty, "remotePackageRep", "");
            ScriptableObject.putProperty(empty, "logServer", "");
            ScriptableObject.putProperty(empty, "remoteAutoRegisterUrl", "");
            ScriptableObject.putProperty(empty, "remoteAutoRegisterModel", "");
            ScriptableObject.putProperty(empty, "slot", 0);
            return empty;
        }

        // Each value is fetched by reflection with the context as its only argument; nulls are
        // replaced with defaults when the object is built.
        String idsUrl = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getIdsUrl", Context.class), context);
        String idsTokenEndpoint = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getIdsTokenEndpoint", Context.class), context);
        String idsClientId = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getIdsClientId", Context.class), context);
        String idsScope = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getIdsScope", Context.class), context);
        String idsGrantType = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getIdsGrantType", Context.class), context);
        String idsClientSc = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getIdsClientSc", Context.class), context);
        String remoteMapped = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getRemoteMapped", Context.class), context);
        String remoteDest = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getRemoteDest", Context.class), context);
        Boolean remoteBroker = (Boolean) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getRemoteBroker", Context.class), context);
        Boolean useRest = (Boolean) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getUseRest", Context.class), context);
        String tkey = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getTKey", Context.class), context);
        String remoteEndpoint = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getRemoteEndpoint", Context.class), context);
        String remoteDatabase = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getRemoteDatabase", Context.class), context);
        String remotePackageRep = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getRemotePackageRep", Context.class), context);
        String logServer = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getLogServer", Context.class), context);
        String remoteAutoRegisterUrl = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getRemoteAutoRegisterUrl", Context.class), context);
        String remoteAutoRegisterModel = (String) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getRemoteAutoRegisterModel", Context.class), context);
        Integer slot = (Integer) Reflect.invokeStatic(Reflect.findMethod(liveUtils, "getSlot", Context.class), context);

        NativeObject config = new NativeObject();
        ScriptableObject.putProperty(config, "idsUrl", idsUrl == null ? "" : idsUrl);
        ScriptableObject.putProperty(config, "idsTokenEndpoint", idsTokenEndpoint == null ? "" : idsTokenEndpoint);
        ScriptableObject.putProperty(config, "idsClientId", idsClientId == null ? "" : idsClientId);
        ScriptableObject.putProperty(config, "idsScope", idsScope == null ? "" : idsScope);
        ScriptableObject.putProperty(config, "idsGrantType", idsGrantType == null ? "" : idsGrantType);
        ScriptableObject.putProperty(config, "idsClientSc", idsClientSc == null ? "" : idsClientSc);
        ScriptableObject.putProperty(config, "remoteMapped", remoteMapped == null ? "" : remoteMapped);
        ScriptableObject.putProperty(config, "remoteDest", remoteDest == null ? "" : remoteDest);
        // Null Booleans become false and a null slot becomes 0, matching the fallback object.
        ScriptableObject.putProperty(config, "remoteBroker", remoteBroker != null && remoteBroker);
        ScriptableObject.putProperty(config, "useRest", useRest != null && useRest);
        ScriptableObject.putProperty(config, "tkey", tkey == null ? "" : tkey);
        ScriptableObject.putProperty(config, "remoteEndpoint", remoteEndpoint == null ? "" : remoteEndpoint);
        ScriptableObject.putProperty(config, "remoteDatabase", remoteDatabase == null ? "" : remoteDatabase);
        ScriptableObject.putProperty(config, "remotePackageRep", remotePackageRep == null ? "" : remotePackageRep);
        ScriptableObject.putProperty(config, "logServer", logServer == null ? "" : logServer);
        ScriptableObject.putProperty(config, "remoteAutoRegisterUrl", remoteAutoRegisterUrl == null ? "" : remoteAutoRegisterUrl);
        ScriptableObject.putProperty(config, "remoteAutoRegisterModel", remoteAutoRegisterModel == null ? "" : remoteAutoRegisterModel);
        ScriptableObject.putProperty(config, "slot", slot != null ? slot : 0);
        return config;
    }

    /**
     * Reads a certificate file and opens the system certificate installer for it under the given
     * name; true means the installer was started, not that the user accepted.
     */
    @ScriptAllowed
    @Keep
    public boolean installCertificate(Object... args) throws IOException {
        Utils.checkArgsPresent("InstallCertificate", args);
        Utils.checkArgCount("InstallCertificate", args, 1);

        NativeObject params = (NativeObject) args[0];

        String file = ScriptUtils.getStringOr(params, "file", "");
        String name = ScriptUtils.getStringOr(params, "name", "");

        // The file is looked up under "files/" inside the directory returned by getLanguage().
        File certificateFile = new File(getApp().getLanguage(), "files/" + file);
        if (!certificateFile.exists())
            throw new IllegalArgumentException("InstallCertificate" +
                    "(): File " + certificateFile.getAbsolutePath() + " does not exist");

        if (!certificateFile.isFile())
            throw new IllegalArgumentException("InstallCertificate" +
                    "(): Path " + certificateFile.getAbsolutePath() + " is not a file");

        byte[] content = Utils.readFileBytes(certificateFile);

        ComponentActivity activity = getApp().getFragmentManager();
        // The installer result needs a ResultLauncher, so other screen types, or none, throw.
        if (!(activity instanceof ResultLauncher))
            throw new UnsupportedOperationException("InstallCertificate" +
                    "(): Edit view is not an instance of IStartActivityForResult");

        ResultLauncher launcher = (ResultLauncher) activity;
        Intent installIntent = KeyChain.createInstallIntent();
        installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, content);
        installIntent.putExtra(KeyChain.EXTRA_NAME, name);
        RequestCodeCallback callback = new RequestCodeCallback();
        // Registered before starting so the installer's result has a handler matched by request
        // code.
        launcher.registerResultCallback(callback);
        activity.startActivityForResult(installIntent, callback.getRequestCode());
        return true;
    }

    /**
     * Reports whether unused-app permission revocation applies to this app or a given package;
     * before Android 11 it reports false.
     */
    @ScriptAllowed
    @Keep
    public boolean isPermissionAutoRevokeEnabled(Object... args) {
        Utils.checkArgRange("IsPermissionAutoRevokeEnabled", args, 0, 1);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;

        String packageName = Utils.getArgString(args, 0, null);

        PackageManager pm = getPackageManager();
        // The platform call reports exemption, so the result is negated: an exempt package returns
        // false.
        return !(TextUtils.isEmpty(packageName)
                ? pm.isAutoRevokeWhitelisted()
                : pm.isAutoRevokeWhitelisted(packageName));
    }

    /**
     * Opens the screen where the user can exempt this app from permission auto-revocation; with no
     * visible screen nothing happens.
     */
    @ScriptAllowed
    @Keep
    public void requestDisablePermissionAutoRevoke() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return;

        final String packageName = context.getPackageName();
        final Uri packageUri = Uri.fromParts("package", packageName, null);
        final Intent intent = new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS);
        intent.setData(packageUri);

        Activity activity = (Activity) getLastEditView();
        if(activity != null)
            activity.startActivity(intent);
    }

    /**
     * Returns the app's standby bucket as a lower-case name, "unknown" for values outside the
     * table or a missing service.
     */
    @ScriptAllowed
    @SuppressLint("SwitchIntDef")
    @Keep
    public String getAppRestrictionStatus() {
        // App standby bucket values
        final int RESTRICTION_LEVEL_EXEMPTED = 5;
        final int RESTRICTION_LEVEL_ACTIVE = 10;
        final int RESTRICTION_LEVEL_WORKING_SET = 20;
        final int RESTRICTION_LEVEL_FREQUENT = 30;
        final int RESTRICTION_LEVEL_RARE = 40;
        final int RESTRICTION_LEVEL_RESTRICTED = 45;
        final int RESTRICTION_LEVEL_NEVER_USED = 50;

        // Standby buckets exist from Android 9; earlier levels report "active".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return "active";
        }

        UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
        if(usageStatsManager == null)
            return "unknown";

        int restrictionLevel = usageStatsManager.getAppStandbyBucket();
        switch (restrictionLevel) {
            case RESTRICTION_LEVEL_EXEMPTED:
                return "exempted";
            case RESTRICTION_LEVEL_ACTIVE:
                return "active";
            case RESTRICTION_LEVEL_WORKING_SET:
                return "working_set";
            case RESTRICTION_LEVEL_FREQUENT:
                return "frequent";
            case RESTRICTION_LEVEL_RARE:
                return "rare";
            case RESTRICTION_LEVEL_RESTRICTED:
                return "restricted";
            case RESTRICTION_LEVEL_NEVER_USED:
                return "never_used";
            default:
                return "unknown";
        }
    }

    /**
     * Reports whether the given package, or this app when none is given, is currently considered
     * inactive; before API 23 it reports false.
     */
    @ScriptAllowed
    @Keep
    public boolean isAppInactive(Object... args) {
        Utils.checkArgRange("IsAppInactive", args, 0, 1);

        String packageName = Utils.getArgString(args, 0, "");
        if (TextUtils.isEmpty(packageName))
            packageName = context.getPackageName();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null)
            return false;

        return usageStatsManager.isAppInactive(packageName);
    }

    /**
     * True when the rooted-device check in Utils fails to find root.
     */
    @ScriptAllowed
    @Keep
    public boolean isDeviceIntegrityOk() {
        return !Utils.isRooted(context);
    }

    /**
     * With a package name, checks that specific package; otherwise uses the general check.
     */
    @ScriptAllowed
    @Keep
    public boolean isRunningInMdm(Object... args) {
        Utils.checkArgRange("IsRunningInMdm", args, 0, 1);

        String packageName = (String) Utils.getArgOrNull(args, 0, null);
        if (!TextUtils.isEmpty(packageName))
            return DeviceOwnerUtils.isRunningInMdmPackage(context, packageName);

        return DeviceOwnerUtils.isRunningInMdm(context);
    }

    @ScriptAllowed
    @Keep
    public boolean isRunningInWorkProfile(Object... args) {
        return DeviceOwnerUtils.isRunningInWorkProfile(context);
    }

    @ScriptAllowed
    @Keep
    public boolean isRunningWithDeviceOwner(Object... args) {
        return DeviceOwnerUtils.isRunningWithDeviceOwner(context);
    }

    /**
     * Reports all-files access, for the whole of shared storage or for the volume holding a given
     * path; before Android 11 it is reported granted.
     */
    @ScriptAllowed
    @Keep
    public boolean isExternalStorageManager(final Object... args) {
        Utils.checkArgRange("IsExternalStorageManager", args, 0, 1);

        String path = Utils.getArgString(args, 0, "");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return true;

        return TextUtils.isEmpty(path)
                ? Environment.isExternalStorageManager()
                : Environment.isExternalStorageManager(new File(path));
    }

    /**
     * Same register-then-request pattern as requestOverlayPermission; the path is passed to the
     * permission object.
     */
    @ScriptAllowed
    @Keep
    public FutureScriptWrapper<Boolean> requestExternalStoragePermission(final Object... args) {
        Utils.checkArgRange("RequestExternalStoragePermission", args, 0, 1);

        String path = Utils.getArgString(args, 0, "");

        ActivityHost2 host = getLastEditView();
        if (!(host instanceof ResultLauncher))
            throw new IllegalStateException("RequestExternalStoragePermission" + "(): No edit view is visible");

        ResultLauncher launcher = (ResultLauncher)host;
        ManageAllFilesAccess permission = new ManageAllFilesAccess(context, path);
        launcher.registerResultCallback(permission);
        permission.requestPermission((Activity)launcher);
        return new FutureScriptWrapper<>(permission);
    }

    /**
     * Asks to exempt this app from battery optimization; true means a screen was opened, not that
     * the user agreed.
     */
    @ScriptAllowed
    @Keep
    public boolean requestIgnoreBatteryOptimizations(final Object... args)
    {
        Utils.checkArgRange("RequestIgnoreBatteryOptimizations", args, 0, 1);

        // Without an argument usePermission defaults to true; an unconvertible value also gives
        // true.
        boolean usePermission = args != null && args.length > 0
                ? ValueConverter.toBooleanOr(args[0], true)
                : true;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        Utils.logLine("AcmeRuntime", "SystemSettings.requestIgnoreBatteryOptimizations() has been invoked");

        Activity activity = getApp().getFragmentManager();
        if (activity == null) {
            Utils.logLine("AcmeRuntime", "No edit view is visible, cannot request battery optimization whitelist");
            return false;
        }

        // With the manifest permission granted, the direct per-app dialog is used; otherwise the
        // general optimization list opens and the user must find the app there.
        Intent intent = usePermission
                && PermissionsManager.isGranted((Context)getApp(), "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    ? new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))
                    : new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

        activity.startActivity(intent);
        return true;
    }

    /**
     * Defaults to this app's package; before API 23 there is no optimization, so it reports true.
     */
    @ScriptAllowed
    @Keep
    public boolean isIgnoringBatteryOptimizations(final Object... args)
    {
        Utils.checkArgRange("IsIgnoringBatteryOptimizations", args, 0, 1);

        String packageName = Utils.getArgString(args, 0, context.getPackageName());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        PowerManager pm = getPowerManager();

        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Opens each vendor-specific autostart or battery screen found on the device, one after
     * another; true is returned even when none exist.
     */
    @ScriptAllowed
    @Keep
    public boolean requestIgnoreSpecialBatteryOptimizations(final Object... args)
    {
        Utils.logLine("AcmeRuntime", "SystemSettings.requestIgnoreSpecialBatteryOptimizations() has been invoked");

        Activity liveActivity = getApp().getFragmentManager();
        if (liveActivity == null) {
            Utils.logLine("AcmeRuntime", "No edit view is visible, cannot request battery optimization whitelist");
            return false;
        }

        List<Intent> lstPowerManagerIntents = getPowerManagerIntentList(context);
        if (lstPowerManagerIntents.isEmpty()) {
            return true;
        }

        // Each launch is wrapped so a screen that refuses to start does not stop the rest.
        for (Intent intent : lstPowerManagerIntents) {
            startActivitySafe(liveActivity, intent);
        }

        return true;
    }

    /**
     * Starts an activity, logging and swallowing any failure; null activity or intent does
     * nothing.
     */
    private static void startActivitySafe(Activity activity, Intent intent) {
        if(activity != null && intent != null)
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Builds the list once per process from a fixed set of package and activity names, keeping
     * only those that resolve on this device.
     */
    private static List<Intent> getPowerManagerIntentList(Context context)
    {
        // Later calls return the cached list, even when called with a different context.
        if (lstPowerManagerIntents != null)
            return lstPowerManagerIntents;

        PackageManager pm = context.getPackageManager();
        lstPowerManagerIntents = new ArrayList<>();

        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity");
        addActivityIntentIfExists(pm, lstPowerManagerIntents, "com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity");

        return lstPowerManagerIntents;
    }

    private static void addActivityIntentIfExists(PackageManager pm, List<Intent> lst, String packageName, String className)
    {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));

        // MATCH_DEFAULT_ONLY keeps only activities that can be started by an explicit intent;
        // unresolvable entries are left out.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(resolveInfo != null) {
            lst.add(intent);
        }
    }

    /**
     * Adds a permission to the request set only if the manifest declares it; other permissions are
     * logged and skipped.
     */
    private void addPermissionIfDeclared(Collection<String> declaredPermissions, Collection<String> permissionsToRequest, String permission) {
        if (!declaredPermissions.contains(permission)) {
            Utils.logLine("AcmeRuntime", "SystemSettings.requestPermissions(): Permission " + permission
                    + " requested but it is not present on AndroidManifest.xml. Skipping");
            return;
        }

        permissionsToRequest.add(permission);
    }

    /**
     * Checks one permission name or an array of names; each name is used directly if the platform
     * knows it, otherwise it is expanded as a group, and true requires every resulting permission
     * to be granted.
     */
    @ScriptAllowed
    @Keep
    public boolean isPermissionGranted(Object... args) {
        Utils.checkArgCount("IsPermissionGranted", args, 1);

        Set<String> permissions = new HashSet<>();
        Object arg = args[0];
        PackageManager pm = getPackageManager();
        if (arg instanceof CharSequence) {
            String permission = arg.toString();
            if (TextUtils.isEmpty(permission))
                throw new IllegalArgumentException("IsPermissionGranted" + "(): Empty permission argument");

            // A name unknown to the platform throws NameNotFoundException, which routes it to the
            // group expansion instead.
            try {
                if (pm.getPermissionInfo(permission, 0) != null)
                    permissions.add(permission);
            } catch (PackageManager.NameNotFoundException e) {
                permissions.addAll(PermissionsManager.getGroupPermissions(context, permission));
            }

            return PermissionsManager.areAllGranted(context, permissions);
        }

        // Besides strings, only script arrays are accepted; other types throw with their class
        // name.
        if (!(arg instanceof NativeArray))
            throw new IllegalArgumentException("IsPermissionGranted(): Invalid argument of type " + arg.getClass().getSimpleName());

        NativeArray array = (NativeArray) arg;
        // Null or non-string entries throw with their index, so a partly bad array fails as a
        // whole.
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            if (item == null)
                throw new IllegalArgumentException("IsPermissionGranted(): Empty permission group value found in array position: " + i);

            if (!(item instanceof CharSequence))
                throw new IllegalArgumentException("IsPermissionGranted(): Invalid argument of type "
                        + item.getClass().getSimpleName() + " found in array position: " + i);

            String permission = item.toString();
            try {
                if (pm.getPermissionInfo(permission, 0) != null)
                    permissions.add(permission);
            } catch (PackageManager.NameNotFoundException e) {
                permissions.addAll(PermissionsManager.getGroupPermissions(context, permission));
            }
        }

        return PermissionsManager.areAllGranted(context, permissions);
    }

    /**
     * Builds a runtime permission request from a script object with permissions, optional
     * mandatory flag and optional message, shows it on the current screen and returns a future
     * that completes with true on grant or false on denial.
     */
    @ScriptAllowed
    @Keep
    public synchronized FutureScriptWrapper<Boolean> requestPermissions(Object... args) {
        Utils.checkArgRange("RequestPermissions", args, 1, -1);

        PackageManager pm = getPackageManager();
        NativeObject params = (NativeObject) args[0];
        // An empty or missing message is replaced with a string resource.
        String requestMessage = ScriptUtils.getStringOr(params, "requestMessage", null);
        if (TextUtils.isEmpty(requestMessage))
            requestMessage = context.getString(ResIdsGroupD.secondId);

        boolean mandatory = ScriptUtils.getBoolean(params, "mandatory", false);
        Set<String> permissions = ScriptUtils.getHashSet(params, "permissions", null);
        if (permissions == null || permissions.isEmpty())
            throw new IllegalArgumentException("RequestPermissions" + "(): Empty permissions array");

        Set<String> declaredPermissions = PermissionsManager.getManifestPermissions(context);
        HashSet<String> permissionsToRequest = new HashSet<>();
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission))
                throw new IllegalArgumentException("RequestPermissions" + "(): Empty permission argument");

            // Group expansion comes first; a name is treated as a single permission only when it
            // expands to nothing.
            Set<String> expanded = PermissionsManager.getGroupPermissions(context, permission);
            for (String item : expanded)
                addPermissionIfDeclared(declaredPermissions, permissionsToRequest, item);

            // Names unknown as both group and permission are logged and skipped, so the request
            // can end up smaller than asked.
            if (expanded.isEmpty()) {
                try {
                    if (pm.getPermissionInfo(permission, 0) != null)
                        addPermissionIfDeclared(declaredPermissions, permissionsToRequest, permission);
                } catch (PackageManager.NameNotFoundException e) {
                    Utils.logLine("AcmeRuntime", "SystemSettings.requestPermissions(): Unknown permission value " + permission + ". Skipping");
                }
            }
        }

        // A screen is required to show the system dialog; with none, the call throws instead of
        // returning a future.
        ActivityHost2 host = (ActivityHost2) getApp().getFragmentManager();
        if (host == null)
            throw new NullPointerException("RequestPermissions" + "(): No activity is visible, cannot request permissions");

        BooleanFuture future = new BooleanFuture();
        // The granted and denied callbacks each complete the same future, so the script sees a
        // single boolean.
        PermissionRequest request = new PermissionRequest.Builder()
                .setMandatory(mandatory)
                .setRequestCode(REQUEST_CODE_PERMISSIONS_SCRIPT_SYSTEMSETTINGS)
                .setMessage(requestMessage)
                .onGranted(granted -> future.setResult(true))
                .onDenied(denied -> future.setResult(false))
                .setPermissions(permissionsToRequest)
                .build();
        try {
            request.request(host);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }

        return new FutureScriptWrapper<>(future);
    }

    /**
     * Marks the given permissions or permission groups for revocation; strings and arrays can be
     * mixed across the arguments.
     */
    @ScriptAllowed
    @Keep
    public SystemSettings revokePermissions(Object... args) {
        Utils.checkArgsPresent("RevokePermissions", args);
        Utils.checkArgRange("RevokePermissions", args, 1, -1);

        // revokeSelfPermissionsOnKill exists from Android 13; earlier levels return without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return this;

        Set<String> permissions = new HashSet<>();
        // Null arguments and non-string array items are ignored, and every name is expanded as a
        // group.
        for (Object arg : args) {
            if (arg == null)
                continue;

            if (arg instanceof CharSequence) {
                permissions.addAll(PermissionsManager.getGroupPermissions(context, arg.toString()));
            } else if (arg instanceof NativeArray) {
                for (Object item : (NativeArray) arg) {
                    if (item instanceof CharSequence)
                        permissions.addAll(PermissionsManager.getGroupPermissions(context, item.toString()));
                }
            }
        }

        // The platform applies the revocation later, after the app's process ends, not at once.
        context.revokeSelfPermissionsOnKill(permissions);
        return this;
    }

    /**
     * Opens this app's system details page; it returns this for chaining.
     */
    @ScriptAllowed
    @Keep
    public SystemSettings showAppSettingsWindow() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return this;

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
        return this;
    }

    /**
     * Saves the current wallpaper as an image at a path resolved from the file name argument,
     * creating missing parent folders.
     */
    @ScriptAllowed
    @Keep
    @SneakyThrows
    public Object getWallpaper(Object... args) {
        Utils.checkArgCount("GetWallpaper", args, 1);

        String fileName = StringUtils.asStringOr(args[0], null);
        if (TextUtils.isEmpty(fileName))
            throw new IllegalArgumentException("GetWallpaper" + "(): File name cannot be null");

        String path = Utils.resolveFilePath(getApp().getVersionName(), getApp().getLanguage(), fileName);
        if (TextUtils.isEmpty(path))
            throw new IllegalArgumentException("Cannot obtain file path");

        File file = new File(path);
        File parentFile = file.getParentFile();
        // A missing parent folder is created first; failing to create it throws before the
        // wallpaper is read.
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs())
            throw Throwables.throwIo("Cannot create parent folder " + parentFile.getAbsolutePath());

        Drawable drawable = getWallpaperManager().getDrawable();
        if (drawable == null)
            throw new NullPointerException("Cannot obtain wallpaper");

        // The drawable is turned into a bitmap so it can be compressed to a file.
        Bitmap bitmap = ImageUtils.drawableToBitmap(drawable);
        if (bitmap == null)
            throw new NullPointerException("Cannot obtain wallpaper bitmap");

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            // The output format comes from the file, and quality 100 asks for the least
            // compression loss; the stream is closed even on failure.
            bitmap.compress(ImageUtils.compressFormatForFile(file), 100, stream);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        } finally {
            Utils.closeQuietly(stream);
        }

        return null;
    }

    /**
     * Sets the wallpaper from an image file resolved like in getWallpaper.
     */
    @ScriptAllowed
    @SuppressLint("MissingPermission")
    @Keep
    public Object setWallpaper(Object... args) {
        Utils.checkArgCount("SetWallpaper", args, 1);

        String fileName = StringUtils.asStringOr(args[0], null);
        if (TextUtils.isEmpty(fileName))
            throw new IllegalArgumentException("SetWallpaper" + "(): File name cannot be null");

        String path = Utils.resolveFilePath(getApp().getVersionName(), getApp().getLanguage(), fileName);
        if (TextUtils.isEmpty(path))
            throw new IllegalArgumentException("SetWallpaper" + "(): Cannot obtain file path");

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null)
            throw new IllegalArgumentException("SetWallpaper" + "(): Cannot decode wallpaper bitmap");

        // The permission is checked after decoding, so an unreadable file is reported before a
        // missing grant.
        if (!PermissionsManager.isGranted(context, "android.permission.SET_WALLPAPER"))
            throw new SecurityException("SetWallpaper"
                    + "(): Permission android.permission.SET_WALLPAPER not granted, cannot set wallpaper");

        WallpaperManager wallpaperManager = getWallpaperManager();
        try {
            // A failed write is rethrown as an unchecked exception.
            wallpaperManager.setBitmap(bitmap);
            return null;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }
}
