/*
 * Wraps one Android Intent in a script-callable object so scripts can build it with chained setter
 * calls and then start an activity or service or send a broadcast with it. Script calls arrive by
 * name through Invoke, which lowercases the name and routes it to a public method. Each setter
 * changes targetIntent and returns this, so calls can be chained. Static maps are shared by every
 * instance in the process: reflection caches for action, category and flag constants, and a table
 * of broadcast receivers keyed by action. Results of activities started for a result come back
 * through a callback that is registered on the current activity before launch.
 */
package com.pelvera.android.script.runtimeobjects;

import app.callbacks2.ScriptActivityCallback;
import app.core.ActivityHost;
import app.core.AppContext;
import app.core.IntentTarget;
import app.core.MethodSignature;
import app.core.RequestResultHandler;
import app.core.ResultLauncher;
import app.core.ScriptEnvironment;
import app.core.ScriptStack;
import app.core.StateConstants;
import app.javascript.JsConversions;
import app.javascript.ScriptUtils;
import app.receivers.ScriptBroadcastReceiver;
import app.script.ScriptDescriptor;
import app.util.IntentUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import invocation.CallContext;

/**
 * Scripts see one instance as a function. Calling it yields a new builder, and the methods on that
 * builder mutate its own Intent. Several methods throw IllegalArgumentException or
 * NullPointerException with a message prefixed by the script-level method name, so errors name the
 * call the script made.
 */
@ScriptAllowed
@Keep
@SuppressWarnings("WeakerAccess")
public final class AndroidIntent extends BaseFunction implements IRuntimeObject, IntentTarget {
    /**
     * Holds a descriptor for each script method, keyed by the lowercased method name. It is filled
     * once in the static block and only read afterwards, by GetTypeInfo.
     */
    private static final Map<String, MethodSignature> mapTypeInfo;

    static {
        mapTypeInfo = createTypeInfoData();
    }

    /**
     * Caches reflected String constants for SetAction, keyed "fullClassName.fieldName". It is
     * static, so one lookup serves every instance.
     */
    private static final Map<String, String> mapCachedActions = new HashMap<>();
    /**
     * The same kind of cache as mapCachedActions, used by AddCategory for String category
     * constants.
     */
    private static final Map<String, String> mapCachedCategories = new HashMap<>();
    /**
     * Caches reflected int flag constants for AddFlag. The Integer values let a missing entry show
     * up as null, which is separate from any real flag value.
     */
    private static final Map<String, Integer> mapCachedFlags = new HashMap<>();
    /**
     * Receivers registered through RegisterBroadcastReceiver, keyed by action string. Because the
     * map is static, a receiver registered from one instance can be queried or unregistered from
     * any other, and an action can have at most one entry.
     */
    private static final Map<String, ScriptBroadcastReceiver> mapRegisteredReceivers = new HashMap<>();
    /**
     * Only the application context is stored, so this object does not hold on to any activity.
     * Activity-bound calls look up the current activity when they run.
     */
    private final Context context;
    private final ScriptEnvironment scriptRuntime;
    /**
     * This field is not final, because GetLaunchIntentForPackage replaces the whole Intent rather
     * than editing the current one.
     */
    private Intent targetIntent;

    /**
     * Starts from an empty Intent. Both constructors run the same
     * XOneJavascript.addFunctions(this) step after the fields are set.
     */
    public AndroidIntent(Context target, ScriptEnvironment runtime) {
        context = target.getApplicationContext();
        scriptRuntime = runtime;
        targetIntent = new Intent();
        XOneJavascript.addFunctions(this);
    }

    /**
     * Wraps an existing Intent as given, so later setter calls change that same Intent object.
     */
    public AndroidIntent(Context target, ScriptEnvironment runtime, Intent intent) {
        context = target.getApplicationContext();
        scriptRuntime = runtime;
        targetIntent = intent;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Registers each script method with its parameters. In addParameter, the middle number is a
     * type code read by ScriptDescriptor, and the boolean marks the parameter's optional flag.
     * Keys are the lowercased method names, which matches the lowercasing in GetTypeInfo and
     * Invoke.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        Map<String, MethodSignature> result = new Hashtable<>();
        ScriptDescriptor descriptor = new ScriptDescriptor("SetAction", StateConstants.firstState);
        // The optional second parameter matches the two-argument form of setAction, where the pair
        // names a class and a static field instead of a literal action.
        descriptor.addParameter("action", 1, false);
        descriptor.addParameter("field", 1, true);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("SetData", StateConstants.firstState);
        descriptor.addParameter("uri", 1, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("SetType", StateConstants.firstState);
        descriptor.addParameter("type", 1, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("SetDataAndType", StateConstants.firstState);
        descriptor.addParameter("uri", 1, false);
        descriptor.addParameter("type", 1, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("SetPackage", StateConstants.firstState);
        descriptor.addParameter("packagename", 1, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("SetClassName", StateConstants.firstState);
        descriptor.addParameter("packagename", 1, false);
        descriptor.addParameter("classname", 1, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("AddCategory", StateConstants.firstState);
        descriptor.addParameter("category", 1, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("AddFlag", StateConstants.firstState);
        descriptor.addParameter("flags", 1, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("PutStringExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 1, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("PutStringArrayExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 1, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("PutIntegerExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 2, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("PutIntegerArrayExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 2, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("PutFloatExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 5, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("PutFloatArrayExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 5, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("PutDoubleExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 5, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("PutDoubleArrayExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 5, false);
        result.put(descriptor.getName().toLowerCase(Locale.US), descriptor);

        descriptor = new ScriptDescriptor("PutBooleanExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 6, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("PutBooleanArrayExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 6, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("PutBundleExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("value", 8, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("PutFileExtra", StateConstants.firstState);
        descriptor.addParameter("name", 1, false);
        descriptor.addParameter("filePath", 1, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("GetLaunchIntentForPackage", StateConstants.firstState);
        descriptor.addParameter("packagename", 1, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("GetMyPackageName", StateConstants.firstState);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("StartActivity", StateConstants.firstState);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("StartActivityForResult", StateConstants.firstState);
        // The first parameter accepts either a script function or a script object;
        // startActivityForResult tells them apart at run time.
        descriptor.addParameter("callbackObjItem", 8, false);
        descriptor.addParameter("callbackNodeName", 1, false);
        descriptor.addParameter("bundleExtras", 8, true);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("StartService", StateConstants.firstState);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("StopService", StateConstants.firstState);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("SendBroadcast", StateConstants.firstState);
        descriptor.addParameter("receiverpermission", 1, true);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("SendOrderedBroadcast", StateConstants.firstState);
        descriptor.addParameter("receiverpermission", 1, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("RegisterBroadcastReceiver", StateConstants.firstState);
        descriptor.addParameter("params", 8, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("UnregisterBroadcastReceiver", StateConstants.firstState);
        descriptor.addParameter("action", 1, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);

        descriptor = new ScriptDescriptor("IsReceiverRegistered", StateConstants.firstState);
        descriptor.addParameter("action", 1, false);
        result.put(descriptor.getName().toLowerCase(), descriptor);
        return result;
    }

    @SneakyThrows
    private static int findStaticIntegerValue(String functionName, String fullClassName, String fieldName) {
        Class<?> clazz;
        Field field;
        try {
            clazz = Class.forName(fullClassName);
            field = clazz.getDeclaredField(fieldName);
        } catch (ClassNotFoundException cex) {
            throw new IllegalArgumentException(functionName + "(): " + "Error, class " + fullClassName + " not found.");
        } catch (NoSuchFieldException nfe) {
            throw new IllegalArgumentException(functionName + "(): " + "Error, field " + fieldName + " not found.");
        }
        // The null receiver works only for static fields. A field that is not static, or not an
        // int, makes getInt throw.
        return field.getInt(null);
    }

    /**
     * The String counterpart of findStaticIntegerValue. For example, ("android.content.Intent",
     * "ACTION_VIEW") returns Intent.ACTION_VIEW. A missing class or field becomes an
     * IllegalArgumentException that names the calling script method.
     */
    @SneakyThrows
    private static String findStaticStringValue(String functionName, String fullClassName, String fieldName) {
        Class<?> clazz;
        Field field;
        try {
            clazz = Class.forName(fullClassName);
            field = clazz.getDeclaredField(fieldName);
        } catch (ClassNotFoundException cex) {
            throw new IllegalArgumentException(functionName + "(): " + "Error, class " + fullClassName + " not found.");
        } catch (NoSuchFieldException nfe) {
            throw new IllegalArgumentException(functionName + "(): " + "Error, field " + fieldName + " not found.");
        }
        // The cast throws ClassCastException if the field holds something other than a String.
        return (String) field.get(null);
    }

    /**
     * Prefers the application's current activity and otherwise falls back to the activity host.
     * Returns null when neither is present, and callers turn that into a NullPointerException with
     * a message. The cast to T is unchecked, so a mismatch shows up where the result is assigned.
     */
    private <T extends Activity> T getActivity() {
        AppContext ctx = getApp();
        Activity activity = ctx.getCurrentActivity();
        if (activity != null) {
            return (T) activity;
        }
        ActivityHost callbackActivity = ctx.getActivityHost();
        if (callbackActivity != null) {
            return (T) callbackActivity;
        }
        return null;
    }

    /**
     * Requires the Application object to be an AppContext. Otherwise the cast throws
     * ClassCastException.
     */
    private AppContext getApp() {
        return (AppContext) context.getApplicationContext();
    }

    private Context getContext() {
        return context.getApplicationContext();
    }

    /**
     * Reads the "self" variable from the global script scope. Returns null when there is no scope
     * or when "self" is not an IXoneObject, and that null is passed on to ScriptActivityCallback.
     */
    private IXoneObject getSelfObject() {
        ScriptableObject s = XOneJavascript.getGlobalScope();
        if (s == null) {
            return null;
        }
        Object item = s.get("self");
        if (item instanceof IXoneObject) {
            return (IXoneObject) item;
        }
        return null;
    }

    @Override
    public MethodSignature GetTypeInfo(String fieldName) {
        String requestName = fieldName.toLowerCase(Locale.US);
        if (mapTypeInfo.containsKey(requestName)) {
            return mapTypeInfo.get(requestName);
        }
        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] params) {
        return null;
    }

    @Override
    public Object Invoke(String _request, CallContext cc, Object[] params) {
        String request = _request.toLowerCase(Locale.US);
        switch (request) {
            case "setaction":
                return setAction(params);
            case "setdata":
                return setData(params);
            case "settype":
                return setType(params);
            case "setdataandtype":
                return setDataAndType(params);
            case "setpackage":
                return setPackage(params);
            case "setclassname":
                return setClassName(params);
            case "addcategory":
                return addCategory(params);
            case "addflag":
                return addFlag(params);
            case "putstringextra":
                return putStringExtra(params);
            case "putstringarrayextra":
                return putStringArrayExtra(params);
            case "putintegerextra":
                return putIntegerExtra(params);
            case "putintegerarrayextra":
                return putIntegerArrayExtra(params);
            case "putfloatextra":
                return putFloatExtra(params);
            case "putfloatarrayextra":
                return putFloatArrayExtra(params);
            case "putdoubleextra":
                return putDoubleExtra(params);
            case "putdoublearrayextra":
                return putDoubleArrayExtra(params);
            case "putbooleanextra":
                return putBooleanExtra(params);
            case "putbooleanarrayextra":
                return putBooleanArrayExtra(params);
            case "putbundleextra":
                return putBundleExtra(params);
            case "putfileextra":
                return putFileExtra(params);
            case "getlaunchintentforpackage":
                return getLaunchIntentForPackage(params);
            case "getmypackagename":
                return getMyPackageName();
            case "startactivity":
                return startActivity();
            case "startactivityforresult":
                return startActivityForResult(params);
            case "startservice":
                return startService();
            case "stopservice":
                return stopService();
            case "sendbroadcast":
                return sendBroadcast(params);
            case "sendorderedbroadcast":
                return sendOrderedBroadcast(params);
            case "registerbroadcastreceiver":
                return registerBroadcastReceiver(params);
            case "unregisterbroadcastreceiver":
                return unregisterBroadcastReceiver(params);
            case "isreceiverregistered":
                return isReceiverRegistered(params);
            case "setdatafromfile":
                return setDataFromFile(params);
        }
        // Names not listed in the switch end up here, and the message uses the name exactly as the
        // caller wrote it.
        throw new IllegalArgumentException(getName() + ": " + "Function/method/property " + _request + " not implemented.");
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent addCategory(Object... params) {
        // Takes either one argument, a literal category string, or two, a class name and a static
        // field name whose String value is the category.
        Utils.checkArgsPresent("AddCategory", params);
        // For any count other than 1 or 2, Utils.checkArgCount is called with an expected count of
        // 1 so that the count error is reported.
        if (params.length != 1 && params.length != 2) {
            Utils.checkArgCount("AddCategory", params, 1);
        }
        if (params.length == 1) {
            String category = StringUtils.asString(params[0]);
            if (TextUtils.isEmpty(category)) {
                throw new IllegalArgumentException("AddCategory" + "(): " + "Error, empty category parameter");
            }
            targetIntent.addCategory(category);
            return this;
        }
        if (params.length == 2) {
            String fullClassName = StringUtils.asString(params[0]);
            String fieldName = StringUtils.asString(params[1]);
            if (TextUtils.isEmpty(fullClassName)) {
                throw new IllegalArgumentException("AddCategory" + "(): " + "Error, empty class parameter");
            }
            if (TextUtils.isEmpty(fieldName)) {
                throw new IllegalArgumentException("AddCategory" + "(): " + "Error, empty field parameter");
            }
            // Example: ("android.content.Intent", "CATEGORY_BROWSABLE") gives the key
            // "android.content.Intent.CATEGORY_BROWSABLE". The first call reflects and caches the
            // value, and later calls read it from the map.
            String key = fullClassName + "." + fieldName;
            String category = mapCachedCategories.get(key);
            // An empty cached value counts as a miss, so only non-empty results stop repeated
            // reflection.
            if (TextUtils.isEmpty(category)) {
                category = findStaticStringValue("AddCategory", fullClassName, fieldName);
                mapCachedCategories.put(key, category);
            }
            // Intent categories form a set, so adding the same category twice has no extra effect.
            targetIntent.addCategory(category);
            return this;
        }
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent addFlag(Object... params) {
        // Takes either one numeric flag value or a class/field pair naming a static int constant.
        // In both cases the flag is combined into the existing flags.
        Utils.checkArgsPresent("AddFlag", params);
        if (params.length != 1 && params.length != 2) {
            Utils.checkArgCount("AddFlag", params, 1);
        }
        if (params.length == 1) {
            // toIntOr gives -1 when the argument cannot be read as an int, and the check below
            // reports that as an empty parameter.
            int flag = ValueConverter.toIntOr(params[0], -1);
            if (flag == -1) {
                throw new IllegalArgumentException("AddFlag" + "(): " + "Error, empty flag parameter");
            }
            // addFlags ORs into the existing flags, so repeated AddFlag calls add up. For example,
            // adding 0x1 and then 0x4 leaves both bits set (0x5).
            targetIntent.addFlags(flag);
            return this;
        }
        if (params.length == 2) {
            String fullClassName = StringUtils.asString(params[0]);
            String fieldName = StringUtils.asString(params[1]);
            if (TextUtils.isEmpty(fullClassName)) {
                throw new IllegalArgumentException("AddFlag" + "(): " + "Error, empty class parameter");
            }
            if (TextUtils.isEmpty(fieldName)) {
                throw new IllegalArgumentException("AddFlag" + "(): " + "Error, empty field parameter");
            }
            String key = fullClassName + "." + fieldName;
            Integer flag = mapCachedFlags.get(key);
            // Unlike the String caches, this check is on null alone, so a cached 0 is reused and
            // not looked up again.
            if (flag == null) {
                flag = findStaticIntegerValue("AddFlag", fullClassName, fieldName);
                mapCachedFlags.put(key, flag);
            }
            targetIntent.addFlags(flag);
            return this;
        }
        return this;
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new AndroidIntent(context, scriptRuntime);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent getLaunchIntentForPackage(Object... params) {
        // Replaces targetIntent with the launcher Intent from PackageManager, which drops anything
        // set earlier. Call this first in a chain, then add extras or flags.
        Utils.checkArgsPresent("GetLaunchIntentForPackage", params);
        Utils.checkArgCount("GetLaunchIntentForPackage", params, 1);
        String packageName = StringUtils.asString(params[0]);
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("GetLaunchIntentForPackage" + "(): " + "Error, empty package name parameter");
        }
        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launchable entry, which is reported as "not found" below.
        targetIntent = pm.getLaunchIntentForPackage(packageName);
        if (targetIntent == null) {
            throw new IllegalArgumentException("GetLaunchIntentForPackage" + "(): " + "Error, package name " + packageName + " not found");
        }
        return this;
    }

    @ScriptAllowed
    @Keep
    public String getMyPackageName() {
        // Returns this app's own package name, which is useful as an argument to SetPackage or
        // SetClassName when targeting the app's own components.
        return context.getPackageName();
    }

    @Override
    public String getName() {
        return "AndroidIntent";
    }

    @Override
    public ScriptStack getScope() {
        // Exposes the script runtime's stack as this object's scope.
        return scriptRuntime.getStack();
    }

    @Override
    public Intent getTargetIntent() {
        return targetIntent;
    }

    @ScriptAllowed
    @Keep
    public boolean isReceiverRegistered(Object... params) {
        Utils.checkArgsPresent("IsReceiverRegistered", params);
        Utils.checkArgCount("IsReceiverRegistered", params, 1);
        // A null or empty action is rejected rather than treated as unregistered.
        String action = StringUtils.asStringOr(params[0], null);
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("IsReceiverRegistered" + "(): " + "Empty action parameter");
        }
        return mapRegisteredReceivers.containsKey(action);
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putBooleanArrayExtra(Object... params) {
        Utils.checkArgsPresent("PutBooleanArrayExtra", params);
        Utils.checkArgCount("PutBooleanArrayExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // The second argument must be the script array type NativeArray; anything else fails with
        // ClassCastException in the cast.
        boolean[] value = JsConversions.toBooleanArray((NativeArray) params[1]);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutBooleanArrayExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putBooleanExtra(Object... params) {
        Utils.checkArgsPresent("PutBooleanExtra", params);
        Utils.checkArgCount("PutBooleanExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // The value is read as a string first, so both script booleans and strings such as "true"
        // reach ValueConverter.toBoolean. An empty string is rejected before conversion.
        String strValue = StringUtils.asString(params[1]);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutBooleanExtra" + "(): " + "Error, empty name parameter");
        }
        if (TextUtils.isEmpty(strValue)) {
            throw new IllegalArgumentException("PutBooleanExtra" + "(): " + "Error, empty value parameter");
        }
        boolean value = ValueConverter.toBoolean(strValue);
        targetIntent.putExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putBundleExtra(Object... params) {
        Utils.checkArgsPresent("PutBundleExtra", params);
        Utils.checkArgCount("PutBundleExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // The value must be a ScriptBundleWrapper. A null passes the cast and is caught by the
        // null check below; any other type throws ClassCastException here.
        ScriptBundleWrapper bundleWrapper = (ScriptBundleWrapper) params[1];
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutBundleExtra" + "(): " + "Error, empty name parameter");
        }
        if (bundleWrapper == null) {
            throw new IllegalArgumentException("PutBundleExtra" + "(): " + "Error, empty value parameter");
        }
        // The unwrapped Bundle is stored as a nested Bundle extra under the given name.
        targetIntent.putExtra(name, bundleWrapper.getBundle());
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putCharSequenceArrayListExtra(Object... params) {
        Utils.checkArgsPresent("PutCharSequenceArrayListExtra", params);
        Utils.checkArgCount("PutCharSequenceArrayListExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // The script array becomes a list of CharSequence elements. Android needs an ArrayList for
        // this extra, hence the cast on the returned list.
        ArrayList<CharSequence> values = (ArrayList<CharSequence>) JsConversions.toList((NativeArray) params[1], CharSequence.class);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutCharSequenceArrayListExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putCharSequenceArrayListExtra(name, values);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putDoubleArrayExtra(Object... params) {
        Utils.checkArgsPresent("PutDoubleArrayExtra", params);
        Utils.checkArgCount("PutDoubleArrayExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // The array elements are converted to a primitive double array before the name check.
        double[] values = JsConversions.toDoubleArray((NativeArray) params[1]);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutDoubleArrayExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putExtra(name, values);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putDoubleExtra(Object... params) {
        Utils.checkArgsPresent("PutDoubleExtra", params);
        Utils.checkArgCount("PutDoubleExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        double value = ValueConverter.toDoubleOr(params[1], -1d);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutDoubleExtra" + "(): " + "Error, empty name parameter");
        }
        if (value == -1d) {
            throw new IllegalArgumentException("PutDoubleExtra" + "(): " + "Error, empty value parameter");
        }
        targetIntent.putExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putExtra(Object... params) {
        Utils.checkArgsPresent("PutExtra", params);
        Utils.checkArgCount("PutExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        Object value = params[1];
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutExtra" + "(): " + "Error, empty name parameter");
        }
        if (value == null) {
            throw new IllegalArgumentException("PutExtra" + "(): " + "Error, empty value parameter");
        }

        // String is tested before CharSequence, so plain strings are stored as String extras and
        // can be read back with getStringExtra.
        if (value instanceof String) {
            targetIntent.putExtra(name, (String)value);
            return this;
        }
        if (value instanceof CharSequence) {
            targetIntent.putExtra(name, (CharSequence)value);
            return this;
        }
        if (value instanceof Integer) {
            targetIntent.putExtra(name, ((Integer)value).intValue());
            return this;
        }
        if (value instanceof Short) {
            targetIntent.putExtra(name, ((Short)value).shortValue());
            return this;
        }
        if (value instanceof Float) {
            targetIntent.putExtra(name, ((Float)value).floatValue());
            return this;
        }
        // A Double is stored as a double extra and is not narrowed to int, so a receiver has to
        // read it with getDoubleExtra.
        if (value instanceof Double) {
            targetIntent.putExtra(name, ((Double)value).doubleValue());
            return this;
        }
        if (value instanceof Boolean) {
            targetIntent.putExtra(name, ((Boolean)value).booleanValue());
            return this;
        }
        // Parcelable is tested before Serializable, so a value that is both is stored through the
        // Parcelable overload.
        if (value instanceof Parcelable) {
            targetIntent.putExtra(name, (Parcelable) value);
            return this;
        }
        // A value that matches none of these types adds no extra. The method still returns this
        // without an error.
        if (value instanceof Serializable) {
            targetIntent.putExtra(name, (Serializable)value);
        }
        return this;
    }

    @SneakyThrows
    @ScriptAllowed
    @Keep
    public AndroidIntent putFileExtra(Object... params) {
        // Turns an app-relative file path into a Uri extra, so the receiving app gets a Uri rather
        // than a raw filesystem path.
        Utils.checkArgsPresent("PutFileExtra", params);
        Utils.checkArgCount("PutFileExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        String filePath = StringUtils.asString(params[1]);

        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("PutFileExtra" + "(): " + "Error, empty value parameter");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutFileExtra" + "(): " + "Error, empty name parameter");
        }

        AppContext ctx = getApp();
        // The path is resolved against the app's base and files directories by
        // Utils.getFileFromPathStrict before any existence check.
        File src = Utils.getFileFromPathStrict(ctx.getAppPath(), ctx.getFilesPath(), filePath);

        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutFileExtra" + "(): " + "Error, empty name parameter");
        }
        // A missing path and a directory are both reported as FileNotFoundException. @SneakyThrows
        // lets this checked exception leave a method that declares none.
        if (!src.exists()) {
            throw new FileNotFoundException(
                    "PutFileExtra" + "(): " +
                            "File " + src.getAbsolutePath() + " does not exist");
        }
        if (!src.isFile()) {
            throw new FileNotFoundException(
                    "PutFileExtra" + "(): " +
                            "Path " + src.getAbsolutePath() + " is not a file");
        }

        // Utils.getFileUri builds the Uri using the application context, and the Uri is stored as
        // a Parcelable extra.
        Uri fileUri = Utils.getFileUri(context, src);
        targetIntent.putExtra(name, fileUri);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putFloatArrayExtra(Object... params) {
        Utils.checkArgsPresent("PutFloatArrayExtra", params);
        Utils.checkArgCount("PutFloatArrayExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // The array elements are converted to a primitive float array before the name check.
        float[] values = JsConversions.toFloatArray((NativeArray) params[1]);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutFloatArrayExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putExtra(name, values);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putFloatExtra(Object... params) {
        Utils.checkArgsPresent("PutFloatExtra", params);
        Utils.checkArgCount("PutFloatExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // toFloatOr gives -1 when the value cannot be converted, and the check below reports that
        // as an empty value.
        float value = ValueConverter.toFloatOr(params[1], -1f);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutFloatExtra" + "(): " + "Error, empty name parameter");
        }
        if (value == -1f) {
            throw new IllegalArgumentException("PutFloatExtra" + "(): " + "Error, empty value parameter");
        }
        targetIntent.putExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putIntegerArrayExtra(Object... params) {
        Utils.checkArgsPresent("PutIntegerArrayExtra", params);
        Utils.checkArgCount("PutIntegerArrayExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // The elements are converted to a primitive int array, which is stored under the given
        // name.
        int[] value = JsConversions.toIntArray((NativeArray) params[1]);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutIntegerArrayExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putIntegerArrayListExtra(Object... params) {
        Utils.checkArgsPresent("PutIntegerArrayListExtra", params);
        Utils.checkArgCount("PutIntegerArrayListExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // Android needs an ArrayList of Integer for this extra, so the returned list is cast to
        // that type.
        ArrayList<Integer> values = (ArrayList<Integer>) JsConversions.toTypedList((NativeArray) params[1], Integer.class, true);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutIntegerArrayListExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putIntegerArrayListExtra(name, values);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putIntegerExtra(Object... params) {
        Utils.checkArgsPresent("PutIntegerExtra", params);
        Utils.checkArgCount("PutIntegerExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // toIntOr gives -1 when the value cannot be read as an int, and the check below reports
        // that as an empty value.
        int value = ValueConverter.toIntOr(params[1], -1);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutIntegerExtra" + "(): " + "Error, empty name parameter");
        }
        if (value == -1) {
            throw new IllegalArgumentException("PutIntegerExtra" + "(): " + "Error, empty value parameter");
        }
        targetIntent.putExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putParcelableArrayListExtra(Object... params) {
        Utils.checkArgsPresent("PutParcelableArrayListExtra", params);
        Utils.checkArgCount("PutParcelableArrayListExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // Each element of the script array is taken as a Parcelable, and the list is stored as a
        // Parcelable ArrayList extra.
        ArrayList<Parcelable> value = (ArrayList<Parcelable>) JsConversions.toList((NativeArray) params[1], Parcelable.class);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutParcelableArrayListExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putParcelableArrayListExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putStringArrayExtra(Object... params) {
        Utils.checkArgsPresent("PutStringArrayExtra", params);
        Utils.checkArgCount("PutStringArrayExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // toArrayOf returns a generic result that has to be cast back to String[] before the
        // String-array overload of putExtra applies.
        String[] value = (String[]) JsConversions.toArrayOf((NativeArray) params[1], String[].class);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutStringArrayExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putStringArrayListExtra(Object... params) {
        Utils.checkArgsPresent("PutStringArrayListExtra", params);
        Utils.checkArgCount("PutStringArrayListExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // Stored with putStringArrayListExtra, so receivers read it with getStringArrayListExtra,
        // not as a String[] array.
        ArrayList<String> value = (ArrayList<String>) JsConversions.toList((NativeArray) params[1], String.class);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutStringArrayListExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putStringArrayListExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent putStringExtra(Object... params) {
        Utils.checkArgsPresent("PutStringExtra", params);
        Utils.checkArgCount("PutStringExtra", params, 2);

        String name = StringUtils.asString(params[0]);
        // Only the name is checked. An empty value string is stored as it is.
        String value = StringUtils.asString(params[1]);
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("PutStringExtra" + "(): " + "Error, empty name parameter");
        }
        targetIntent.putExtra(name, value);
        return this;
    }

    @ScriptAllowed
    @Keep
    public int registerBroadcastReceiver(Object... params) {
        Utils.checkArgsPresent("RegisterBroadcastReceiver", params);
        Utils.checkArgCount("RegisterBroadcastReceiver", params, 1);
        Object paramsObj = params[0];
        if (!(paramsObj instanceof NativeObject)) {
            throw new IllegalArgumentException("RegisterBroadcastReceiver" + "(): " + "Invalid parameter type");
        }
        NativeObject paramsPropsObj = (NativeObject) paramsObj;
        String action = ScriptUtils.getStringOr(paramsPropsObj, "action", null);
        String permission = ScriptUtils.getStringOr(paramsPropsObj, "permission", null);
        // exported defaults to true. It only takes effect on Android 13 and later, where the flag
        // is passed to registerReceiver.
        boolean exported = ScriptUtils.getBoolean(paramsPropsObj, "exported", true);
        Object onReceive = ScriptUtils.getRaw(paramsPropsObj, "onReceive");
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("RegisterBroadcastReceiver" + "(): " + "Empty action parameter");
        }
        if ((onReceive == null)) {
            throw new IllegalArgumentException("RegisterBroadcastReceiver" + "(): " + "Empty onReceive parameter");
        }
        // One receiver per action across the whole process. A second registration for the same
        // action throws instead of replacing the first.
        if (mapRegisteredReceivers.containsKey(action)) {
            throw new IllegalStateException("RegisterBroadcastReceiver" + "(): " + "Receiver for action " + action + " already registered");
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        // The onReceive value is handed to ScriptBroadcastReceiver as it was read from the script
        // object.
        ScriptBroadcastReceiver br = new ScriptBroadcastReceiver(onReceive, false);

        // A non-empty permission is passed as the broadcaster permission, so only senders holding
        // it can reach this receiver. The null handler means the callbacks run on the main thread.
        if (!TextUtils.isEmpty(permission)) {
            // From API 33 (TIRAMISU) on, the exported or not-exported flag is passed. Older
            // versions use the overloads that have no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(br, intentFilter, permission, null, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                context.registerReceiver(br, intentFilter, permission, null);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(br, intentFilter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                context.registerReceiver(br, intentFilter);
            }
        }

        // The map is updated only after registerReceiver returns, so a failed registration leaves
        // no entry behind.
        mapRegisteredReceivers.put(action, br);
        return 0;
    }

    @ScriptAllowed
    @Keep
    public int sendBroadcast(Object... params) {
        // Accepts zero or one argument. With a non-empty permission, only receivers holding that
        // permission get the broadcast.
        Utils.checkArgRange("SendBroadcast", params, 0, 1);
        // A missing argument becomes null and is handled the same way as an empty string.
        String receiverPermission = StringUtils.asStringOr(Utils.getArgOrNull(params, 0, null), null);

        if (TextUtils.isEmpty(receiverPermission)) {
            context.sendBroadcast(targetIntent);
        } else {
            context.sendBroadcast(targetIntent, receiverPermission);
        }
        return 0;
    }

    @ScriptAllowed
    @Keep
    public int sendOrderedBroadcast(Object... params) {
        // Sends the Intent as an ordered broadcast, which goes to receivers one at a time by
        // priority. A missing or empty permission becomes null, which means no permission is
        // required.
        Utils.checkArgRange("SendOrderedBroadcast", params, 0, 1);
        String receiverPermission = StringUtils.asStringOr(Utils.getArgOrNull(params, 0, null), null);

        if (TextUtils.isEmpty(receiverPermission)) {
            context.sendOrderedBroadcast(targetIntent, null);
        } else {
            context.sendOrderedBroadcast(targetIntent, receiverPermission);
        }
        return 0;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent setAction(Object... params) {
        // Like AddCategory, takes either a literal action string or a class/field pair whose
        // static String value becomes the action.
        Utils.checkArgsPresent("SetAction", params);
        if (params.length != 1 && params.length != 2) {
            Utils.checkArgCount("SetAction", params, 1);
        }
        if (params.length == 1) {
            // The one-argument form sets the string as given, without an emptiness check and
            // without using the cache.
            String action = StringUtils.asString(params[0]);
            targetIntent.setAction(action);
            return this;
        }
        if (params.length == 2) {
            String fullClassName = StringUtils.asString(params[0]);
            String fieldName = StringUtils.asString(params[1]);
            if (TextUtils.isEmpty(fullClassName)) {
                throw new IllegalArgumentException("SetAction" + "(): " + "Error, empty class parameter");
            }
            if (TextUtils.isEmpty(fieldName)) {
                throw new IllegalArgumentException("SetAction" + "(): " + "Error, empty field parameter");
            }
            // Example: ("android.content.Intent", "ACTION_SEND") resolves by reflection once.
            // After that it is read from mapCachedActions under
            // "android.content.Intent.ACTION_SEND".
            String key = fullClassName + "." + fieldName;
            String action = mapCachedActions.get(key);
            if (TextUtils.isEmpty(action)) {
                action = findStaticStringValue("SetAction", fullClassName, fieldName);
                mapCachedActions.put(key, action);
            }
            targetIntent.setAction(action);
            return this;
        }
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent setClassName(Object... params) {
        // Makes the Intent explicit: the first argument is the package that contains the
        // component, and the second is the component's full class name.
        Utils.checkArgsPresent("SetClassName", params);
        Utils.checkArgCount("SetClassName", params, 2);

        String packageName = StringUtils.asString(params[0]);
        String className = StringUtils.asString(params[1]);
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("SetClassName" + "(): " + "Error, empty package name parameter");
        }
        if (TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("SetClassName" + "(): " + "Error, empty class name parameter");
        }
        targetIntent.setClassName(packageName, className);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent setData(Object... params) {
        // Uri.parse does not validate its input. Intent.setData also clears any MIME type set
        // earlier, so use SetDataAndType when both are needed.
        Utils.checkArgsPresent("SetData", params);
        Utils.checkArgCount("SetData", params, 1);
        String uriPath = StringUtils.asString(params[0]);
        targetIntent.setData(Uri.parse(uriPath));
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent setDataAndType(Object... params) {
        // Needed when both data and type are wanted, because SetData and SetType each clear the
        // other.
        Utils.checkArgsPresent("SetDataAndType", params);
        Utils.checkArgCount("SetDataAndType", params, 2);

        String uriPath = StringUtils.asString(params[0]);
        String type = StringUtils.asString(params[1]);
        Uri uri;
        // A string that names an existing local path becomes a file Uri via Utils.getFileUri.
        // Anything else, such as a scheme-prefixed URI, is parsed as a Uri. The path is used as
        // given here and is not resolved against the app directories.
        File f = new File(uriPath);
        if (f.exists()) {
            uri = Utils.getFileUri(getContext(), f);
        } else {
            uri = Uri.parse(uriPath);
        }
        targetIntent.setDataAndType(uri, type);
        return this;
    }

    @SneakyThrows
    @ScriptAllowed
    @Keep
    public AndroidIntent setDataFromFile(Object... params) {
        // Resolves the path against the app directories, as PutFileExtra does, and sets the
        // resulting Uri as the Intent data. Like SetData, this clears any type set earlier.
        Utils.checkArgsPresent("SetDataFromFile", params);
        Utils.checkArgCount("SetDataFromFile", params, 1);

        String name = StringUtils.asString(params[0]);
        AppContext ctx = getApp();
        File src = Utils.getFileFromPathStrict(ctx.getAppPath(), ctx.getFilesPath(), name);

        if (!src.exists()) {
            throw new FileNotFoundException(
                    "SetDataFromFile" + "(): " +
                            "File " + src.getAbsolutePath() + " does not exist");
        }
        if (!src.isFile()) {
            throw new FileNotFoundException(
                    "SetDataFromFile" + "(): " +
                            "Path " + src.getAbsolutePath() + " is not a file");
        }

        Uri fileUri = Utils.getFileUri(context, src);
        targetIntent.setData(fileUri);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent setPackage(Object... params) {
        // Limits intent resolution to components inside the given package.
        Utils.checkArgsPresent("SetPackage", params);
        Utils.checkArgCount("SetPackage", params, 1);

        String packageName = StringUtils.asString(params[0]);
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("SetPackage" + "(): " + "Error, empty package name parameter");
        }
        targetIntent.setPackage(packageName);
        return this;
    }

    @ScriptAllowed
    @Keep
    public AndroidIntent setType(Object... params) {
        Utils.checkArgsPresent("SetType", params);
        // Intent.setType clears any data set earlier, so call SetDataAndType instead when both are
        // needed.
        Utils.checkArgCount("SetType", params, 1);

        String type = StringUtils.asString(params[0]);
        targetIntent.setType(type);
        return this;
    }

    @ScriptAllowed
    public int startActivity() {
        // Launches from an activity rather than the application context, so no new-task flag is
        // needed. Throws when no activity is available.
        Activity activity = getActivity();
        if (activity == null) {
            throw new NullPointerException("StartActivity" + "(): " + "No activity present to launch intent");
        }

        activity.startActivity(targetIntent);
        return 0;
    }

    @ScriptAllowed
    @Keep
    public int startActivityForResult(Object... params) {
        Utils.checkArgsPresent("StartActivityForResult", params);
        Utils.checkArgRange("StartActivityForResult", params, 1, 3);

        Object callback = params[0];
        Bundle bundle = null;

        if (callback == null) {
            throw new IllegalArgumentException("StartActivityForResult" + "(): " + "Empty first argument");
        }

        RequestResultHandler cb;
        // For a script function, the callback gets the app, the global "self" object and the
        // function. A second argument is read as a ScriptBundleWrapper.
        if (callback instanceof Function) {
            Function jsCallbackFunction = (Function) callback;
            AppContext app = getApp();
            IXoneObject selfObject = getSelfObject();
            cb = new ScriptActivityCallback(app, selfObject, jsCallbackFunction);
            if (params.length != 1) {
                // Wrapper is expected here
                ScriptBundleWrapper bundleWrapper = (ScriptBundleWrapper) params[1];
                bundle = bundleWrapper.getBundle();
            }
        }
        else if (callback instanceof IXoneObject) {
            IXoneObject fragment = (IXoneObject) callback;
            String nodeName = StringUtils.asString(params[1]);
            cb = new ScriptResultCallback(getApp(), fragment, nodeName);
            if (params.length != 2) {
                // Wrapper is expected here
                ScriptBundleWrapper bundleWrapper = (ScriptBundleWrapper) params[2];
                bundle = bundleWrapper.getBundle();
            }
        }
        else {
            throw new IllegalArgumentException(
                    "StartActivityForResult" + "(): " +
                            "Unknown argument of type " +
                            callback.getClass().getSimpleName());
        }

        // The activity found must also implement ResultLauncher; otherwise the assignment fails
        // with ClassCastException.
        ResultLauncher activity = getActivity();
        if (activity == null) {
            throw new NullPointerException("No activity present to launch intent");
        }

        // The callback is registered before launching so the activity already has a handler when
        // the result arrives. Request code 4000 matches ScriptResultCallback.getRequestCode.
        activity.registerResultCallback(cb);
        if (bundle == null) {
            //noinspection deprecation
            activity.startActivityForResult(targetIntent, 4000);
        } else {
            //noinspection deprecation
            activity.startActivityForResult(targetIntent, 4000, bundle);
        }
        return 0;
    }

    @ScriptAllowed
    @Keep
    public int startService() {
        // Uses the application context, so no activity is required. The return value is a constant
        // 0 rather than the started component.
        context.startService(targetIntent);
        return 0;
    }

    @ScriptAllowed
    @Keep
    public int stopService() {
        // Stops the service that targetIntent resolves to, through the application context.
        context.stopService(targetIntent);
        return 0;
    }

    @ScriptAllowed
    @Keep
    @Override
    public String toString() {
        // targetIntent is null after a GetLaunchIntentForPackage lookup that found nothing, and
        // this text covers that case.
        if (targetIntent == null) {
            return "Empty intent";
        }
        // Uses IntentUtils.inspectIntent to build the text, so scripts can print the Intent they
        // have built.
        return IntentUtils.inspectIntent(targetIntent).toString();
    }

    @ScriptAllowed
    @Keep
    public int unregisterBroadcastReceiver(Object... params) {
        Utils.checkArgsPresent("UnregisterBroadcastReceiver", params);
        Utils.checkArgCount("UnregisterBroadcastReceiver", params, 1);

        // The action is the key used by RegisterBroadcastReceiver. An unknown action returns 0
        // without an error.
        String action = StringUtils.asStringOr(params[0], null);
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException(
                    "UnregisterBroadcastReceiver" + "(): " +
                            "Empty action parameter");
        }

        if (!mapRegisteredReceivers.containsKey(action)) {
            return 0;
        }
        ScriptBroadcastReceiver br = mapRegisteredReceivers.get(action);
        // The receiver is unregistered from the same application context it was registered on, and
        // only then removed from the map.
        context.unregisterReceiver(br);
        mapRegisteredReceivers.remove(action);
        return 0;
    }

    /**
     * Result handler for the script-object form of StartActivityForResult. It holds the object and
     * node name to run when the launched activity returns.
     */
    public static class ScriptResultCallback implements RequestResultHandler {
        public final AppContext app;
        public final IXoneObject scriptObject;
        public final String nodeName;

        public ScriptResultCallback(AppContext app, IXoneObject obj, String nodeName) {
            this.app = app;
            this.scriptObject = obj;
            this.nodeName = nodeName;
        }

        @Override
        public void onActivityResult(int resultCode, Intent data) {
            try {
                Bundle res = null;
                if (data != null) {
                    res = data.getExtras();
                }
                Object[] nodeOrFuncParams;
                if (res != null) {
                    nodeOrFuncParams = new Object[]{ resultCode, new ScriptBundleWrapper(res) };
                } else {
                    nodeOrFuncParams = new Object[]{resultCode};
                }

                scriptObject.ExecuteNode(nodeName, nodeOrFuncParams);
            } catch (Exception ex) {
                // Any failure in the node shows up as a short toast instead of propagating out of
                // result delivery. This needs AppContext to be a Context for the cast.
                Utils.showToastShort((Context) app, Utils.describeException(ex));
            }
        }

        @Override
        public int getRequestCode() {
            // Must match the 4000 request code used in startActivityForResult so this handler is
            // paired with that launch.
            return 4000;
        }
    }
}
