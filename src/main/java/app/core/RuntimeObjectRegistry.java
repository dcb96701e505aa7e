package app.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.error.Throwables;
import app.http2.ViewPluginInfo;
import app.plugin.PluginLoader;

/**
 * The runtime-object factory of the program: maps each name that scripts use for a runtime object
 * (VBScript CreateObject and bare names, the JavaScript globals, createObject("X") and the
 * reserved objects) to its class, and builds the object. Names are matched ignoring case.
 *
 * The classes are named, not linked, so that a runtime object that is left out of the build, or
 * one that lives in an optional module (the ML object), only makes its name unknown. A name
 * without a class is handed on to the plug-ins: the object of the plug-in that an installed app
 * declares under that alias (PluginLoader). A name that no plug-in declares gives null.
 *
 * An object is built with the public constructor whose parameters this factory can fill with the
 * most arguments: the application (Context, AppContext), the running XOne app (IXoneApp,
 * ScriptEnvironment, XoneApplication) or a new empty Bundle.
 */
public final class RuntimeObjectRegistry implements RuntimeObjectFactory {

    public static final Map<String, String> CLASS_NAMES = new HashMap<>();

    static {
        final String objects = "com.pelvera.android.script.runtimeobjects.";
        // JavaScript globals that give a new object on each read (ScriptEngine.installXOneObjects)
        register("FileManager", objects + "XOneFileManager");
        register("WebSocket", objects + "XOneWebSocket");
        register("XOneNFC", "com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime");
        register("DebugTools", objects + "XOneDebugTools");
        register("ImageDrawing", objects + "ImageDrawing");
        register("BluetoothSerialPort", objects + "BluetoothSerialPort");
        register("AndroidIntent", objects + "AndroidIntent");
        register("Bundle", "com.pelvera.android.javascript.ScriptBundleWrapper");
        register("IniParser", objects + "IniParser");
        register("WifiManager", objects + "XOneWifiManager");
        register("WifiConfiguration", objects + "XOneWifiConfiguration");
        register("WifiP2p", "app.wifip2p.WifiP2pModule");
        register("Animation", objects + "Animation");
        register("SqlManager", objects + "SqlManager");
        register("SystemDebug", objects + "SystemDebug");
        register("AccountManager", objects + "ScriptAccountManager");
        register("GpsTools", objects + "GpsTools");
        register("Worker", objects + "WebWorker");
        register("OAuth2", objects + "ScriptOauth2");
        register("IrManager", objects + "IrManager");
        register("Socket", objects + "XOneSocket");
        register("EncodingUtils", "xone.runtime.core.XoneEncodingUtils");
        register("KeyStore", "com.pelvera.android.javascript.objects.XOneKeyStore");
        register("AccessibilityManager", objects + "XOneAccessibilityManager");
        register("BeaconyManager", objects + "BeaconyManager");
        register("SoundManager", objects + "SoundManager");
        register("VibrationManager", objects + "VibrationManager");
        register("WearableConnection", objects + "WearableConnection");
        register("ItronDeviceManager", objects + "ItronDeviceManager");
        register("DeviceManager", objects + "DeviceManager");
        // JavaScript reserved objects, one per app (ScriptEngine.installReservedObjects)
        register("replica", objects + "XoneReplicaConsole");
        register("pushMessage", objects + "PushMessage");
        register("$http", objects + "HttpRuntimeObject");
        register("live", objects + "XoneLiveScriptObject");
        register("systemSettings", objects + "SystemSettings");
        register("fingerprintManager", objects + "XOneFingerprintManager");
        register("biometricsManager", objects + "XOneBiometricsManager");
        register("clipboard", objects + "XOneClipboard");
        register("packageManager", objects + "XOnePackageManager");
        register("deviceInfo", objects + "DeviceInfo");
        register("smsService", "com.pelvera.android.sms.SmsService");
        register("bluetoothSerial", objects + "BluetoothSerialPort");
        register("bleSerial", objects + "BleSerialPort");
        register("bleManager", objects + "BleManager");
        register("sensorManager", objects + "ScriptSensorManager");
        register("paymentManager", objects + "PaymentManager");
        register("appBroadcastManager", objects + "AppBroadcastManager");
        // VBScript CreateObject names: the objects' own names (getName) where they differ
        register("xone.encodingutils", "xone.runtime.core.XoneEncodingUtils");
        register("File", objects + "XoneFileObject");
        register("FileSystemObject", objects + "XoneFileSystemObject");
        register("Encoder", objects + "Encoder");
        register("AmazonAppStore", objects + "AmazonAppStore");
        register("BarcodeGenerator", "barcode.BarcodeGeneratorObject");
        register("NFCRuntime", "com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime");
        register("WebWorker", objects + "WebWorker");
        register("HttpRuntimeObject", objects + "HttpRuntimeObject");
        register("BiometricsManager", objects + "XOneBiometricsManager");
        register("Replica", objects + "XoneReplicaConsole");
    }

    public static void register(String name, String className) {
        CLASS_NAMES.put(name.toLowerCase(Locale.US), className);
    }

    public final AppContext app;
    /**
     * The objects of findObject, for the XOne app they were built for. A new XOne app (the app
     * was loaded again) starts a new set.
     */
    public final Map<String, Object> objects = new ConcurrentHashMap<>();
    public IXoneApp objectsOwner;

    public RuntimeObjectRegistry(AppContext app) {
        this.app = app;
    }

    public static String getClassName(String name) {
        if (name == null) {
            return null;
        }
        return CLASS_NAMES.get(name.toLowerCase(Locale.US));
    }

    @Override
    public Object createObject(String name) {
        String className = getClassName(name);
        if (className == null) {
            return createPluginObject(name);
        }

        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        return newInstance(type);
    }

    @Override
    public synchronized Object findObject(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        IXoneApp owner = app.getXoneApp();
        if (owner != objectsOwner) {
            objects.clear();
            objectsOwner = owner;
        }

        String key = name.toLowerCase(Locale.US);
        Object object = objects.get(key);
        if (object == null) {
            object = createObject(name);
            if (object != null) {
                objects.put(key, object);
            }
        }
        return object;
    }

    /**
     * A new object of the plug-in that an installed app declares under the alias, built by
     * PluginLoader (which checks the plug-in's signature); null when no plug-in has the alias or
     * its class does not load.
     */
    public Object createPluginObject(String alias) {
        if (TextUtils.isEmpty(alias)) {
            return null;
        }
        Context context = getContext();
        ViewPluginInfo plugin = PluginLoader.findPluginByAlias(context, alias);
        if (plugin == null) {
            return null;
        }
        PluginLoader loader = new PluginLoader(context, plugin.getPackageName(), plugin.getClassName());
        return loader.isLoaded() ? loader.createRuntimeObject(context, app.getXoneApp()) : null;
    }

    /**
     * VBScript CreateObject: a new object of the name.
     */
    @Override
    public IRuntimeObject getRuntimeObjectByName(String name) {
        return asRuntimeObject(createObject(name));
    }

    /**
     * A bare name in VBScript: the one object of the name, so asking twice is cheap and gives the
     * same object. Names without a class give null.
     */
    @Override
    public IRuntimeObject createRuntimeObject(String name) {
        return asRuntimeObject(findObject(name));
    }

    /**
     * VBScript CreateObjectEx(className, arguments...): any class, built by its class name with the
     * given arguments.
     */
    @Override
    public IRuntimeObject invokeRuntime(Object[] args) {
        Object xoneApp = app.getXoneApp();
        ScriptEnvironment environment = xoneApp instanceof ScriptEnvironment ? (ScriptEnvironment) xoneApp : null;
        return (IRuntimeObject) newInstance(loadClass("com.pelvera.android.script.runtimeobjects.XoneCreateObject"),
                new Object[] { environment, args });
    }

    /**
     * Objects that are not IRuntimeObjects reach VBScript through the wrapper that exposes their
     * script methods.
     */
    public IRuntimeObject asRuntimeObject(Object object) {
        if (object == null || object instanceof IRuntimeObject) {
            return (IRuntimeObject) object;
        }
        return (IRuntimeObject) newInstance(loadClass("com.pelvera.android.script.plugins.RuntimeObjectWrapper"),
                new Object[] { getContext(), app.getXoneApp(), object });
    }

    public Context getContext() {
        return app instanceof Context ? (Context) app : app.getApplicationContext();
    }

    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Builds an object with the constructor that takes the most arguments this factory can give.
     */
    public Object newInstance(Class<?> type) {
        Object[] available = new Object[] { app, getContext(), app.getXoneApp() };
        Constructor<?> best = null;
        Object[] bestArgs = null;
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] args = new Object[parameterTypes.length];
            boolean filled = true;
            for (int i = 0; i < parameterTypes.length && filled; i++) {
                args[i] = argumentFor(parameterTypes[i], available);
                filled = args[i] != null;
            }
            if (filled && (best == null || parameterTypes.length > bestArgs.length)) {
                best = constructor;
                bestArgs = args;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No constructor of " + type.getName() + " can be called for a script object");
        }
        return newInstance(best, bestArgs);
    }

    public static Object argumentFor(Class<?> parameterType, Object[] available) {
        if (parameterType == Bundle.class) {
            return new Bundle();
        }
        for (Object value : available) {
            if (parameterType.isInstance(value)) {
                return value;
            }
        }
        return null;
    }

    public static Object newInstance(Class<?> type, Object[] args) {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterTypes().length == args.length) {
                return newInstance(constructor, args);
            }
        }
        throw new IllegalArgumentException("No constructor of " + type.getName() + " takes " + args.length + " arguments");
    }

    public static Object newInstance(Constructor<?> constructor, Object[] args) {
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw Throwables.propagate(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw Throwables.propagate(e);
        }
    }
}
