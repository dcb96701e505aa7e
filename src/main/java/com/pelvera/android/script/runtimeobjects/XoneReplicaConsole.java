/*
 * Exposes replicator control and status to scripts. A script runtime looks up a method's declared
 * signature through GetTypeInfo, which reads a static table keyed by lower-cased names, and
 * dispatches calls through Invoke to the public methods. License calls share one lazily loaded
 * IniFile over license.ini in the app path: reads load it once, while restriction edits reload it
 * from disk, change its global section and write it back. Counters come from per-app
 * SharedPreferences and queue sizes from the master_replica_queue table of an encrypted database.
 * Start, download and queue-draining requests go through Utils.startReplicator, and most public
 * methods are synchronized on the instance, which serializes access to the cached license file.
 */
package com.pelvera.android.script.runtimeobjects;

import script.vbs.Variable;

import app.crypto.SqlCipherHelper;
import app.crypto.DatabaseWrapper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbConnection;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.ReplicaFilesManager;

import app.util.IniFile;
import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Reflect;
import app.error.Throwables;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.config.ReplicaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import app.core.ReplicaFilesFactory;
import app.core.StateConstants;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.AppContext;
import app.core.SearchResult;
import app.core.ScriptStack;

import app.script.ScriptDescriptor;
import app.javascript.ScriptUtils;
import invocation.CallContext;
import app.audit.AuditLog;

/**
 * A Rhino BaseFunction, so scripts can call it like a constructor (see call), and an
 * IRuntimeObject, so the script host can discover and invoke its methods by name through
 * GetTypeInfo and Invoke.
 */
@ScriptAllowed
@Keep
public final class XoneReplicaConsole extends BaseFunction implements IRuntimeObject {
    /**
     * Tag applied to the current thread's traffic stats before the test connections in
     * testConnection, so Android traffic accounting attributes that socket traffic to this value.
     */
    private static final int THREAD_SOCKET_STATS_TAG = 1000;
    /**
     * Prefix for restriction keys in the license file's global section; a restriction named "Sync"
     * is stored under the key "RestrictionSync".
     */
    private static final String RESTRICTION = "Restriction";
    private final AppContext app;
    private final ScriptEnvironment scriptRuntime;
    /**
     * Cached license file, null until loadLicenseIni runs and reset by reloadLicenseFile; it is
     * read and replaced only inside synchronized methods, so it relies on the instance lock.
     */
    private IniFile ifhLicense;
    /**
     * Marker removed from log lines by populateDataFromFile before the log text is returned to
     * scripts.
     */
    private static final String INIT_LOG_TAG = "##XONEREPLICATORTAG##";

    /**
     * Built once when the class loads; keys are lower-cased with Locale.US, so signature lookups
     * ignore case.
     */
    private static final Map<String, MethodSignature> mapTypeInfo = createTypeInfoData();

    /**
     * Registers this object's functions with the JavaScript layer as soon as it is created, so
     * each instance made through call is registered too.
     */
    public XoneReplicaConsole(AppContext app, ScriptEnvironment scriptRuntime) {
        this.app = app;
        this.scriptRuntime = scriptRuntime;
        XOneJavascript.addFunctions(this);
    }

    /**
     * Failures are only printed, so a device where tagging throws still runs the connection test.
     */
    private static void applyThreadAndSocketStatsTag() {
        try {
            TrafficStats.setThreadStatsTag(THREAD_SOCKET_STATS_TAG);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts null so finally blocks can call it whether or not the query ran; a close failure is
     * printed instead of thrown, so it cannot replace the caller's return value.
     */
    private static void closeResultSetSafely(DbResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each descriptor is stored under its lower-cased name, e.g. "GetHostname" under
     * "gethostname", matching the lower-casing done in GetTypeInfo and Invoke. Parameters are
     * declared with addParameter in call order, and the numeric and boolean arguments are passed
     * on unchanged to ScriptDescriptor.
     */
    private static Map<String, MethodSignature> createTypeInfoData() {
        final Map<String, MethodSignature> result = new Hashtable<>();
        final Locale locale = Locale.US;

        final ScriptDescriptor recordsRX = new ScriptDescriptor("RecordsRX", StateConstants.firstState);
        result.put(recordsRX.getName().toLowerCase(locale), recordsRX);

        final ScriptDescriptor recordsTX = new ScriptDescriptor("RecordsTX", StateConstants.firstState);
        result.put(recordsTX.getName().toLowerCase(locale), recordsTX);

        final ScriptDescriptor totalRecordsRX = new ScriptDescriptor("TotalRecordsRX", StateConstants.firstState);
        result.put(totalRecordsRX.getName().toLowerCase(locale), totalRecordsRX);

        final ScriptDescriptor totalRecordsTX = new ScriptDescriptor("TotalRecordsTX", StateConstants.firstState);
        result.put(totalRecordsTX.getName().toLowerCase(locale), totalRecordsTX);

        final ScriptDescriptor recordsPend = new ScriptDescriptor("RecordsPend", StateConstants.firstState);
        result.put(recordsPend.getName().toLowerCase(locale), recordsPend);

        final ScriptDescriptor lastError = new ScriptDescriptor("LastError", StateConstants.firstState);
        result.put(lastError.getName().toLowerCase(locale), lastError);

        final ScriptDescriptor currentState = new ScriptDescriptor("CurrentState", StateConstants.firstState);
        result.put(currentState.getName().toLowerCase(locale), currentState);

        final ScriptDescriptor log = new ScriptDescriptor("Log", StateConstants.firstState);
        result.put(log.getName().toLowerCase(locale), log);

        final ScriptDescriptor getHostname = new ScriptDescriptor("GetHostname", StateConstants.firstState);
        getHostname.addParameter("index", 2, true);
        result.put(getHostname.getName().toLowerCase(locale), getHostname);

        final ScriptDescriptor getLicense = new ScriptDescriptor("GetLicense", StateConstants.firstState);
        result.put(getLicense.getName().toLowerCase(locale), getLicense);

        final ScriptDescriptor getMid = new ScriptDescriptor("GetMid", StateConstants.firstState);
        result.put(getMid.getName().toLowerCase(locale), getMid);

        final ScriptDescriptor getDatabaseId = new ScriptDescriptor("GetDatabaseId", StateConstants.firstState);
        result.put(getDatabaseId.getName().toLowerCase(locale), getDatabaseId);

        final ScriptDescriptor getFileDownloadUrl = new ScriptDescriptor("GetFileDownloadUrl", StateConstants.firstState);
        result.put(getFileDownloadUrl.getName().toLowerCase(locale), getFileDownloadUrl);

        final ScriptDescriptor start = new ScriptDescriptor("Start", StateConstants.firstState);
        start.addParameter("type", 1, true);
        result.put(start.getName().toLowerCase(locale), start);

        final ScriptDescriptor stop = new ScriptDescriptor("Stop", StateConstants.firstState);
        result.put(stop.getName().toLowerCase(locale), stop);

        final ScriptDescriptor setRestriction = new ScriptDescriptor("SetRestriction", StateConstants.firstState);
        setRestriction.addParameter("restriction", 1, false);
        setRestriction.addParameter("options", 7, false);
        result.put(setRestriction.getName().toLowerCase(locale), setRestriction);

        final ScriptDescriptor clearRestrictions = new ScriptDescriptor("ClearRestrictions", StateConstants.firstState);
        clearRestrictions.addParameter("restriction", 1, false);
        result.put(clearRestrictions.getName().toLowerCase(locale), clearRestrictions);

        final ScriptDescriptor clearAllRestrictions = new ScriptDescriptor("ClearAllRestrictions", StateConstants.firstState);
        result.put(clearAllRestrictions.getName().toLowerCase(locale), clearAllRestrictions);

        final ScriptDescriptor processReplicatorQueue = new ScriptDescriptor("ProcessReplicatorQueue", StateConstants.firstState);
        processReplicatorQueue.addParameter("object", 8, false);
        result.put(processReplicatorQueue.getName().toLowerCase(locale), processReplicatorQueue);

        final ScriptDescriptor getReplicaQueuePendingOperations = new ScriptDescriptor("GetReplicaQueuePendingOperations", StateConstants.firstState);
        getReplicaQueuePendingOperations.addParameter("appName", 1, false);
        result.put(getReplicaQueuePendingOperations.getName().toLowerCase(locale), getReplicaQueuePendingOperations);

        final ScriptDescriptor testConnection = new ScriptDescriptor("TestConnection", StateConstants.firstState);
        result.put(testConnection.getName().toLowerCase(locale), testConnection);

        final ScriptDescriptor testAuthentication = new ScriptDescriptor("TestAuthentication", StateConstants.firstState);
        result.put(testAuthentication.getName().toLowerCase(locale), testAuthentication);

        final ScriptDescriptor cleanFilesDatabase = new ScriptDescriptor("CleanFilesDatabase", StateConstants.firstState);
        result.put(cleanFilesDatabase.getName().toLowerCase(locale), cleanFilesDatabase);

        final ScriptDescriptor downloadFile = new ScriptDescriptor("DownloadFile", StateConstants.firstState);
        downloadFile.addParameter("parameters", 8, false);
        result.put(downloadFile.getName().toLowerCase(locale), downloadFile);

        final ScriptDescriptor setReplicaDebugDatabaseEnabled = new ScriptDescriptor("SetReplicaDebugDatabaseEnabled", StateConstants.firstState);
        setReplicaDebugDatabaseEnabled.addParameter("enabled", 6, false);
        result.put(setReplicaDebugDatabaseEnabled.getName().toLowerCase(locale), setReplicaDebugDatabaseEnabled);

        final ScriptDescriptor deleteReplicaDebugDatabase = new ScriptDescriptor("DeleteReplicaDebugDatabase", StateConstants.firstState);
        result.put(deleteReplicaDebugDatabase.getName().toLowerCase(locale), deleteReplicaDebugDatabase);

        return result;
    }

    /**
     * Throws NullPointerException, naming the calling script method, for a null or empty license;
     * getMid and getDatabaseId run it before taking substrings of the license number.
     */
    private static void doLicenseNumberCheck(String methodName, String licenseNumber) {
        if (TextUtils.isEmpty(licenseNumber)) {
            throw new NullPointerException(methodName + "(): Empty license number");
        }
    }

    private AppContext getApp() {
        return app;
    }

    /**
     * May return null while the app isn't loaded, so callers check it before use.
     */
    private IXoneApp getAppData() {
        return getApp().getXoneApp();
    }

    /**
     * Casts the AppContext to an Android Context; an AppContext that is not also a Context makes
     * this throw ClassCastException.
     */
    private Context getContext() {
        return (Context) app;
    }

    /**
     * Resolves license.ini inside the loaded app's path. It throws instead of returning null when
     * app data is missing or the path is empty, so every license read fails early in those states.
     */
    private synchronized File getLicenseFile() {
        final IXoneApp obj = getAppData();
        if (obj == null) {
            throw new RuntimeException("getLicenseFile(): appData is null. App may not be loaded yet");
        }

        final String path = obj.getAppPath();
        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("getLicenseFile(): Cannot obtain application path");
        }
        return new File(path, "license.ini");
    }

    /**
     * The preferences file name ends with the app name, so each app reads its own rx/tx counters.
     */
    private SharedPreferences getReplicatorPreferences() {
        final AppContext currentApp = getApp();
        return currentApp.getSharedPreferences("com.pelvera.replicator.shared." + currentApp.getAppName(), Context.MODE_PRIVATE);
    }

    /**
     * Accepts anything Double.parseDouble accepts, including "1e3", "NaN" and "Infinity"; null or
     * empty input returns false without trying to parse.
     */
    private static boolean isDouble(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * A missing database counts as an empty queue, so the wait loop in processReplicatorQueue ends
     * instead of polling a file that does not exist.
     */
    private static boolean isReplicaQueueEmpty(Context context, File db) {
        if (!(db.exists())) {
            Utils.logDebug("XOneAndroidFramework", "isReplicaQueueEmpty(): Database " + db.getAbsolutePath() + " doesn't  exist, returning true");
            return true;
        }

        // The database is encrypted, so the key stored for this file is loaded before opening it.
        final String password = SqlCipherHelper.loadStoredKey(context, db);
        DatabaseWrapper dbw;
        boolean result = true;
        Cursor cur = null;
        dbw = null;

        try {
            dbw = new DatabaseWrapper.Builder().setFile(db)
                    .setKey(password)
                    .setNoLocalizedCollators(true).setCorruptionListener(
                            dbObj -> Utils.logDebug("XOneAndroidFramework", "Database is corrupted: " + dbObj.getPath()))
                    .build();
            // COUNT always returns one row; the queue counts as empty when N is 0 or less, and
            // result stays true if no row could be read. Query or open failures propagate after
            // the finally block closes the cursor and database.
            cur = dbw.rawQuery("SELECT COUNT(id) AS N FROM master_replica_queue", null);
            if (cur.moveToFirst()) result = cur.getInt(0) <= 0;

        } finally {
            Utils.closeCursor(cur);
            Utils.closeDatabase(dbw);
        }
        return result;
    }

    /**
     * Loads the license only once; later changes to the file on disk are not seen until
     * reloadLicenseFile clears the cache. If getLicenseFile throws, ifhLicense stays null and the
     * next call tries again.
     */
    private synchronized void loadLicenseIni() {
        if (null != ifhLicense) {
            return;
        }
        File fileLicense = getLicenseFile();
        ifhLicense = new IniFile(fileLicense);
    }

    /**
     * Sends an explicit broadcast to the named receiver in the given package, carrying the app
     * name and task id as "app-name" and "id-task" extras. The application context is used, so the
     * caller's context is not kept by the broadcast.
     */
    public static void notifyLive(Context context, String packageToNotify, String receiverName, String appName, String idTask) {
        context = context.getApplicationContext();
        final Intent intent = new Intent();
        intent.setClassName(packageToNotify, receiverName);
        intent.putExtra("app-name", appName);
        intent.putExtra("id-task", idTask);
        context.sendBroadcast(intent);
    }

    // Reading stops at the first empty line.
    private static StringBuilder populateDataFromFile(File file) {
        FileReader fr = null;
        BufferedReader br = null;
        String sLine;
        final StringBuilder result = new StringBuilder();

        // A null, missing or non-regular file yields an empty builder, so getLog returns "".
        if (file == null || !file.exists() || !file.isFile()) {
            return result;
        }
        try {
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                while (true) {
                    sLine = br.readLine();
                    // readLine returns null at end of file, which isEmpty also treats as the stop
                    // condition, so a file without blank lines is read to the end.
                    if (TextUtils.isEmpty(sLine)) {
                        break;
                    }
                    // Marked lines are trimmed, then every " null" and the marker are removed; for
                    // example "##XONEREPLICATORTAG##Sync null" becomes "Sync".
                    if (sLine.contains(INIT_LOG_TAG)) {
                        sLine = sLine.trim().replace(" null", "").replace(INIT_LOG_TAG, "");
                    }

                    result.append(sLine);
                    result.append("\n");
                }
            } catch (EOFException ex) {
            } catch (IOException io) {
                // Read errors are printed and the lines read so far are still returned.
                io.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            // Closes the reader and the underlying FileReader whether reading finished normally or
            // not.
            Utils.closeAll(br, fr);
        }

        return result;
    }

    /**
     * Converts each piece to a Boolean when it is "true" or "false" in any case, else to a Double
     * when parseable, else keeps the string; ["TRUE","3","a"] becomes [true, 3.0, "a"], so
     * integers always end up as doubles.
     */
    private static Object[] reconvertValues(String[] stringValues) {
        final Object[] arrayObjects = new Object[stringValues.length];

        for (int i = 0; i < stringValues.length; i++) {
            final String sValue = stringValues[i];
            if (Pattern.compile("true|false", Pattern.CASE_INSENSITIVE).matcher(sValue).matches()) {
                arrayObjects[i] = Boolean.parseBoolean(sValue);
            } else if (isDouble(sValue)) {
                arrayObjects[i] = Double.parseDouble(sValue);
            } else {
                arrayObjects[i] = sValue;
            }
        }
        return arrayObjects;
    }

    /**
     * Drops the cache and reads license.ini again, so restriction edits start from the current
     * file content rather than an older copy.
     */
    private synchronized void reloadLicenseFile() {
        ifhLicense = null;
        loadLicenseIni();
    }

    /**
     * Does nothing when no license is loaded; otherwise it writes the whole cached content
     * straight over license.ini.
     */
    private synchronized void saveLicenseFile() {
        if (null == ifhLicense) {
            return;
        }

        File fileLicense = getLicenseFile();
        ifhLicense.saveTo(fileLicense);
    }

    /**
     * Builds the JSON text stored for a restriction. A script NativeObject is serialized directly,
     * a Variable is parsed entry by entry, and any other type, including null, throws
     * IllegalArgumentException.
     */
    private static String toJson(Object arg) {

        if (arg instanceof NativeObject) {
            return ScriptUtils.toJsonStringFormatted(arg, false);
        }
        if (!(arg instanceof Variable)) {
            throw new IllegalArgumentException("Incorrect parameter type");
        }

        final Variable obj = (Variable) arg;
        @SuppressWarnings("rawtypes")
        final Vector methods = obj.getItems();

        final JSONObject jsonOptions = new JSONObject();

        // Each entry has the form "key:value[,value...]".
        for (Object left : methods) {
            final String line = StringUtils.safeToString(left);

            if (TextUtils.isEmpty(line)) {
                continue;
            }
            // An entry with no ':' makes indexOf return -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException. Only the first ':' splits, so the value part may
            // contain further colons.
            final int indexSeparator = line.indexOf(":");
            final String key = line.substring(0, indexSeparator);
            final String value = line.substring(indexSeparator + 1);

            // For example "colors:red,1,true" gives key "colors" with array ["red", 1.0, true],
            // while "max:5" gives a single value 5.0; "k:" splits into one empty string, which is
            // stored as "".
            final String[] stringValues = value.split(",");

            final Object[] arrayObjects = reconvertValues(stringValues);

            try {
                if (stringValues.length == 1) {
                    jsonOptions.put(key, arrayObjects[0]);
                } else {
                    final JSONArray jarray = new JSONArray();
                    for (Object oValue : arrayObjects) {
                        jarray.put(oValue);
                    }
                    jsonOptions.put(key, jarray);
                }
            } catch (JSONException e) {
                // JSONException is checked, so it is rethrown as an unchecked exception through
                // Throwables.propagate.
                throw Throwables.propagate(e);
            }
        }
        return jsonOptions.toString();
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName) {
        // Lower-cases with Locale.US so lookup matches the keys of mapTypeInfo; unknown names
        // return null.
        final String lowerCase = methodName.toLowerCase(Locale.US);

        if (mapTypeInfo.containsKey(lowerCase)) {
            return mapTypeInfo.get(lowerCase);
        }
        return null;
    }

    @Override
    public Object Invoke(String methodName, CallContext ctx, Object[] objects) {
        // Names are matched case-insensitively, so "GetMid" and "GETMID" reach the same method;
        // the raw argument array is passed on and each method checks its own argument count.
        switch (methodName.toLowerCase(Locale.US)) {
            case "cleanfilesdatabase":
                return cleanFilesDatabase();
            case "clearallrestrictions":
                return clearAllRestrictions();
            case "getreplicaqueuependingoperations":
                return getReplicaQueuePendingOperations(objects);
            case "setrestriction":
                return setRestriction(objects);
            case "getmid":
                return getMid();
            case "processreplicatorqueue":
                return processReplicatorQueue(objects);
            case "getdatabaseid":
                return getDatabaseId();
            case "getlicense":
                return getLicense();
            case "getfiledownloadurl":
                return getFileDownloadUrl();
            case "totalrecordsrx":
                return getTotalRecordsRx();
            case "totalrecordstx":
                return getTotalRecordsTx();
            case "log":
                return getLog();
            case "stop":
                return stop();
            case "start":
                return start(objects);
            case "testauthentication":
                return testAuthentication();
            case "testconnection":
                return testConnection();
            case "recordsrx":
                return getRecordsRx();
            case "recordstx":
                return getRecordsTx();
            case "downloadfile":
                return downloadFile(objects);
            case "setreplicadebugdatabaseenabled":
                return setReplicaDebugDatabaseEnabled(objects);
            case "recordspend":
                return getRecordsPend();
            case "clearrestrictions":
                return clearRestrictions(objects);
            case "gethostname":
                return getHostname(objects);
            case "deletereplicadebugdatabase":
                return deleteReplicaDebugDatabase();
        }

        // Any name without a case here throws, and the message uses getName(), for example
        // "Replica(): Function Foo not implemented.".
        throw new IllegalArgumentException(getName() + "(): Function " + methodName + " not implemented.");
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the function from script builds a fresh instance that shares the app and script
        // runtime but starts with an empty license cache; the call arguments are ignored.
        return new XoneReplicaConsole(getApp(), scriptRuntime);
    }

    @ScriptAllowed
    @Keep
    public synchronized int cleanFilesDatabase() {
        // Finds the helper by reflection with a (Context, String) signature and passes it the
        // license number; when the method cannot be found, or the call returns a non-Number, the
        // result is 0.
        Method method = Reflect.findMethodInClass("com.pelvera.replicator.helpers.DatabaseFilesHelper", "cleanFilesDatabase",
                Context.class, String.class);

        if (method == null) {
            return 0;
        }

        Object obj = Reflect.invokeStaticMethod(method, getContext(), getLicense());

        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }

        return 0;
    }

    @ScriptAllowed
    @Keep
    public synchronized XoneReplicaConsole clearAllRestrictions() {
        // Starts from the current file on disk so restrictions written elsewhere since the last
        // load are cleared too.
        reloadLicenseFile();
        final Bundle bundle = ifhLicense.getGlobalSection();
        final Set<String> keys = bundle.keySet();
        final List<String> listRemove = new ArrayList<>();

        // Matching keys are collected first and removed afterwards, since removing from the bundle
        // while iterating its key set can throw ConcurrentModificationException.
        for (String key : keys) {
            if (StringUtils.startsWith(key, RESTRICTION)) {
                listRemove.add(key);
            }
        }
        for (String toRemove : listRemove) {
            bundle.remove(toRemove);
        }
        saveLicenseFile();

        return this;
    }

    @ScriptAllowed
    @Keep
    public synchronized XoneReplicaConsole clearRestrictions(Object... objects) {
        final String FNAME = "ClearRestrictions";
        Utils.checkArgsPresent(FNAME, objects);
        Utils.checkArgCount(FNAME, objects, 1);

        final String[] restrictionNames = StringUtils.safeToString(objects[0]).split(",");
        // String.split yields a zero-length array only for input made solely of commas such as
        // ","; an empty string still yields one empty name.
        if (0 == restrictionNames.length) {
            throw new IllegalArgumentException(FNAME + "(): Restriction name is empty");
        }

        reloadLicenseFile();

        for (String left : restrictionNames) {
            final String nameToCompare = RESTRICTION + left;
            ifhLicense.removeGlobalKey(nameToCompare);
        }
        saveLicenseFile();

        return this;
    }

    @ScriptAllowed
    @Keep
    public boolean deleteReplicaDebugDatabase() {
        return AuditLog.deleteDatabase(getContext());
    }

    @ScriptAllowed
    @Keep
    public XoneReplicaConsole downloadFile(Object... objects) {
        Utils.checkArgCount("DownloadFile", objects, 1);
        final NativeObject settings = (NativeObject) objects[0];
        String appName;

        String[] fileNames = ScriptUtils.getStringArrayOrList(settings, "name", new String[0]);
        appName = ScriptUtils.getStringOr(settings, "appName", "");
        final String license = ScriptUtils.getStringOr(settings, "license", "");

        if (fileNames == null || fileNames.length == 0) {
            throw new IllegalArgumentException("DownloadFile(): Empty file name argument");
        }
        final Context context = getContext();
        final AppContext currentApp = getApp();
        final IXoneApp appData = getAppData();
        final String langId = currentApp.getAppPath();

        if (TextUtils.isEmpty(appName)) {
            // The app name falls back to the loaded app's name, so without an explicit appName the
            // app must already be loaded.
            if (appData == null) {
                throw new IllegalStateException("DownloadFile(): AppData is null. App may not be loaded yet");
            }
            appName = appData.getApplicationName();
            if (TextUtils.isEmpty(appName)) {
                throw new IllegalArgumentException("DownloadFile(): Empty app name");
            }
        }

        String sLicense = license;

        if (TextUtils.isEmpty(sLicense)) {
            // Reads a separate IniFile under the app path instead of the cached ifhLicense, so the
            // license used here does not depend on the cache's state.
            final File config = new File(langId, "license.ini");
            final IniFile fil = new IniFile(config);
            sLicense = fil.getString("License");

            if (TextUtils.isEmpty(sLicense)) {
                throw new IllegalArgumentException("DownloadFile(): Empty license");
            }
        }
        final List<File> targetFiles = new ArrayList<>();

        for (int i = 0; i < fileNames.length; i++) {
            // Every name is checked before anything is queued, so one empty name rejects the whole
            // request.
            if (TextUtils.isEmpty(fileNames[i])) {
                throw new IllegalArgumentException("DownloadFile(): Empty file name argument at index " + i);
            }
            final File fName = Utils.getFile(appName, langId, fileNames[i], false, 1);
            targetFiles.add(fName);
        }

        final ReplicaFilesManager manager = ReplicaFilesFactory.create(context);
        if (manager == null) {
            throw new IllegalStateException("DownloadFile(): ReplicaFilesManager instance not found");
        }
        // All resolved files are added in one call as ReplicaType.In with the chosen app name and
        // license.
        manager.addFiles(context, targetFiles, ReplicaType.In, appName, sLicense, new File(""));

        final Bundle extras = new Bundle();
        extras.putString("type", "files");
        extras.putBoolean("retryOnError", true);

        // The extras tell the replicator to run a files pass and to retry on errors; the source
        // label "ScriptDownloadFile" is passed to Utils.startReplicator.
        Utils.startReplicator((Context) getApp(), "ScriptDownloadFile", null, extras);
        return this;
    }

    @ScriptAllowed
    @Keep
    public synchronized int getDatabaseId() {
        loadLicenseIni();
        String licenseNumber = ifhLicense.getString("license");

        doLicenseNumberCheck("GetDatabaseId", licenseNumber);

        // The database id is stored at positions 22-23 of the license number.
        final String sDatabaseIdentifier = licenseNumber.substring(22, 24);
        return Integer.parseInt(sDatabaseIdentifier);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @ScriptAllowed
    @Keep
    public synchronized String getFileDownloadUrl() {
        loadLicenseIni();
        return ifhLicense.getString("filedownloadurl");
    }

    @ScriptAllowed
    @Keep
    public synchronized String getHostname(Object... objects) {
        Utils.checkArgRange("GetHostname", objects, 0, 1);

        final int index = objects != null ? ValueConverter.toInt(objects[0]) : 0;

        if (index < 0) {
            throw new IllegalArgumentException("GetHostname(): Incorrect parameter");
        }

        loadLicenseIni();

        if (index == 0 || index == 1) {
            return ifhLicense.getString("hostname");
        }

        return ifhLicense.getString("hostname" + index);
    }

    @ScriptAllowed
    @Keep
    public synchronized String getLicense() {
        loadLicenseIni();
        return ifhLicense.getString("license");
    }

    @ScriptAllowed
    @Keep
    public synchronized String getLog() {
        final String path = getApp().getFilesDir().getPath();
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        final File logFile = new File(path, "log_replicator.log");
        return populateDataFromFile(logFile).toString();
    }

    @ScriptAllowed
    @Keep
    public synchronized int getMid() {
        loadLicenseIni();

        final String licenseNumber = ifhLicense.getString("license");
        doLicenseNumberCheck("GetMid", licenseNumber);

        // The MID is stored at positions 18-21 of the license number.
        final String genericIdentifier = licenseNumber.substring(18, 22);
        return Integer.parseInt(genericIdentifier);
    }

    @Override
    public String getName() {
        return "Replica";
    }

    @ScriptAllowed
    @Keep
    public synchronized int getRecordsPend() {
        DbResultSet rs = null;

        try {
            final IXoneApp appData = getAppData();
            if (null == appData) return 0;

            final Object cd = appData.GetConnection();
            if (!(cd instanceof XoneConnectionData)) return 0;
            final XoneConnectionData connData = (XoneConnectionData) cd;

            DbConnection connection = connData.GetNewConnection(true);
            if (connection == null) return 0;

            rs = connection.executeQuery("SELECT COUNT(id) AS N FROM master_replica_queue");
            return rs.next() ? rs.getColumnIndex("N") : 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeResultSetSafely(rs);
        }

        return 0;
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getRecordsRX() {
        return getRecordsRx();
    }

    @ScriptAllowed
    @Keep
    public synchronized int getRecordsRx() {
        final SharedPreferences preferences = getReplicatorPreferences();
        return preferences.getInt("rxsession", 0);
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getRecordsTX() {
        return getRecordsTx();
    }

    @ScriptAllowed
    @Keep
    public synchronized int getRecordsTx() {
        final SharedPreferences preferences = getReplicatorPreferences();
        return preferences.getInt("txsession", 0);
    }

    @ScriptAllowed
    @Keep
    public synchronized int getReplicaQueuePendingOperations(Object... objects) {
        Cursor cur = null;
        String appName = Utils.getArgString(objects, 0, null);

        final AppContext currentApp = getApp();
        if (TextUtils.isEmpty(appName)) {
            appName = currentApp.getAppName();
        }
        if (TextUtils.isEmpty(appName)) {
            throw new IllegalArgumentException("GetReplicaQueuePendingOperations(): Empty app name argument");
        }
        final String fileName = "gestion.db";
        final String basePath = Utils.resolveLowerCasePathOfType(appName, currentApp.getAppPath(), fileName, 4);

        if (TextUtils.isEmpty(basePath)) {
            throw new NullPointerException("GetReplicaQueuePendingOperations(): Cannot obtain database path");
        }

        final File file = new File(basePath);
        if (!(file.exists())) {
            Utils.logDebug("XOneAndroidFramework", "GetReplicaQueuePendingOperations(): Database " + file.getAbsolutePath() + " doesn't exist, returning 0");
            return 0;
        }

        final String password = SqlCipherHelper.loadStoredKey((Context) currentApp, file);
        DatabaseWrapper dbw = null;

        try {
            dbw = new DatabaseWrapper.Builder().setFile(file)
                    .setKey(password)
                    .setNoLocalizedCollators(true).setCorruptionListener(
                            dbObj -> Utils.logDebug("XOneAndroidFramework", "Database is corrupted: " + dbObj.getPath()))
                    .build();
            cur = dbw.rawQuery("SELECT ID FROM master_replica_queue", null);
            // The count is the number of rows returned, one per queued ID.
            return cur.getCount();
        } finally {
            Utils.closeCursor(cur);
            Utils.closeDatabase(dbw);
        }
    }

    @Override
    public ScriptStack getScope() {
        return scriptRuntime.getStack();
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getTotalRecordsRX() {
        return getTotalRecordsRx();
    }

    @ScriptAllowed
    @Keep
    public synchronized int getTotalRecordsRx() {
        final SharedPreferences preferences = getReplicatorPreferences();
        return preferences.getInt("rx", 0);
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getTotalRecordsTX() {
        return getTotalRecordsTx();
    }

    @ScriptAllowed
    @Keep
    public synchronized int getTotalRecordsTx() {
        final SharedPreferences preferences = getReplicatorPreferences();
        return preferences.getInt("tx", 0);
    }

    @ScriptAllowed
    @Keep
    public synchronized boolean processReplicatorQueue(Object... objects) {
        Object arg = Utils.getArgOrNull(objects, 0, null);
        final Context context = getContext();
        boolean result;

        if (arg instanceof LiveSecureProvisioningResponse) {
            final LiveSecureProvisioningResponse aux = (LiveSecureProvisioningResponse) arg;
            // The response supplies the database path directly, so no path is resolved here.
            result = processReplicatorQueue(context, aux.getDatabasePath(), 60);

            if (!result) {
                Utils.logDebug("XOneAndroidFramework", "Failure processing replicator queue!");
                return false;
            }
            Utils.logDebug("XOneAndroidFramework", "Replicator queue is empty. Notifiying live and finishing job.");
            // The provisioning receiver is notified only after the queue has drained; on timeout
            // or interruption the method returns false without notifying.
            notifyLive(context, aux.getLivePackageName(), aux.getLiveReceiver(), aux.getAppName(),
                    aux.getIdTask());
        } else if (arg instanceof CharSequence) {
            // A plain string is taken as an app name, and its gestion.db path is resolved the same
            // way as in getReplicaQueuePendingOperations.
            final String appName = arg.toString();
            final String basePath = Utils.resolveLowerCasePathOfType(appName, getApp().getAppPath(), "gestion.db", 4);
            if (TextUtils.isEmpty(basePath)) {
                throw new IllegalArgumentException("ProcessReplicatorQueue(): Empty database path");
            }
            result = processReplicatorQueue(context, basePath, 60);

            if (!result) {
                Utils.logDebug("XOneAndroidFramework", "Failure processing replicator queue!");
                return false;
            }
            Utils.logDebug("XOneAndroidFramework", "Replicator queue is empty. Nothing to do here.");
        } else {
            // Null and any other argument type are rejected.
            throw new IllegalArgumentException("ProcessReplicatorQueue(): Invalid parameter");
        }
        return result;
    }

    // Starts the replicator every 10 seconds until the queue is empty; a timeout (in seconds) of 0 or less waits indefinitely.
    public static boolean processReplicatorQueue(Context context, String database, int timeout) {
        // The queue is checked before each round, so an already empty queue returns true without
        // starting the replicator. With timeout 60, maxTimeMillis is 60000 and elapsed time is
        // checked only after each 10-second sleep, so the loop gives up after roughly six or seven
        // rounds.
        context = context.getApplicationContext();
        final boolean timeoutEnabled = timeout > 0;
        final long maxTimeMillis = TimeUnit.SECONDS.toMillis(timeout);
        final long startTimeMillis = System.currentTimeMillis();
        final File file = new File(database);

        while (!isReplicaQueueEmpty(context, file)) {
            Utils.logDebug("XOneAndroidFramework", "Replicator queue is not empty. Starting replicator and sleeping...");
            // Each round asks the replicator to run again with this source label, then waits 10
            // seconds before checking the queue.
            Utils.startReplicator(context, "replicator-source-secure-provisioning", null, null);
            try {
                TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption, then reports failure.
                Thread.currentThread().interrupt();
                ex.printStackTrace();
                return false;
            }

            if (timeoutEnabled) {
                final long currentTimeMillis = System.currentTimeMillis();
                final long timeSpentOperation = currentTimeMillis - startTimeMillis;
                if (timeSpentOperation > maxTimeMillis) {
                    return false;
                }
            }
        }

        return true;
    }

    @ScriptAllowed
    @Keep
    public synchronized int resetFilesDatabaseStatus() {
        final Method method = Reflect.findMethodInClass("com.pelvera.replicator.helpers.DatabaseFilesHelper",
                "resetFilesDatabaseStatus",
                Context.class, String.class);
        if (method == null) return 0;

        Object obj = Reflect.invokeStaticMethod(method, getContext(), getLicense());

        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        return 0;
    }

    @ScriptAllowed
    @Keep
    public XoneReplicaConsole setReplicaDebugDatabaseEnabled(Object... objects) {
        final String FNAME = "SetReplicaDebugDatabaseEnabled";
        Utils.checkArgsPresent(FNAME, objects);
        Utils.checkArgCount(FNAME, objects, 1);

        // ValueConverter falls back to false when the value cannot be converted.
        final boolean enabled = ValueConverter.toBooleanOr(objects[0], false);

        AuditLog.setEnabled(getContext(), enabled);

        return this;
    }

    @ScriptAllowed
    @Keep
    public synchronized XoneReplicaConsole setRestriction(Object... objects) {
        final String FNAME = "SetRestriction";
        Utils.checkArgsPresent(FNAME, objects);
        Utils.checkArgCount(FNAME, objects, 2);

        final String restrictionName = StringUtils.safeToString(objects[0]);

        if (TextUtils.isEmpty(restrictionName)) {
            throw new IllegalArgumentException(FNAME + "(): Restriction name is empty");
        }

        final String restrictionValue = RESTRICTION + restrictionName;

        if (objects[1] == null) {
            throw new IllegalArgumentException(FNAME + "(): Empty options");
        }
        reloadLicenseFile();
        // Conversion runs after the reload but before any write, so a bad options value throws
        // while license.ini is still unchanged.
        final String options = toJson(objects[1]);

        ifhLicense.putGlobal(restrictionValue, options);

        final File fileLicense = getLicenseFile();
        final File parentDir = fileLicense.getParentFile();
        final File tempFile = new File(parentDir, "license_temp.ini");

        // Write to a temporary file first, then move it over the license file.
        try {
            // Saving to a temporary file in the same directory and renaming it over license.ini
            // replaces the file in one step instead of rewriting it in place; IOException is
            // rethrown unchecked.
            ifhLicense.saveTo(tempFile);
            Utils.renameFile(tempFile, fileLicense);
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        }

        return this;
    }

    @ScriptAllowed
    @Keep
    public synchronized boolean start(Object... objects) {
        Utils.checkArgRange("Start", objects, 0, 1);

        Bundle extras = null;
        if (objects != null) {
            // toLowerCase() uses the default locale, unlike the Locale.US lookups elsewhere in
            // this class.
            String type = StringUtils.safeToString(objects[0]).toLowerCase();
            if (type.compareTo("files") != 0 && type.compareTo("data") != 0) {
                throw new IllegalArgumentException("Unknown replica type " + type);
            }
            extras = new Bundle();
            extras.putString("type", type);
        }
        return Utils.startReplicator((Context) this.app, "Script", null, extras);
    }

    @ScriptAllowed
    @Keep
    public synchronized boolean stop() {
        return Utils.stopReplicator((Context) getApp());
    }

    @ScriptAllowed
    @Keep
    public synchronized NativeObject testAuthentication() {
        final NativeObject result = new NativeObject();
        final Method desc = Reflect.findMethodInClass("com.pelvera.replicator.AppDescriptor", "get",
                Context.class, String.class);

        final SearchResult rows = (SearchResult) Reflect.invokeStaticMethod(desc, getContext(), getApp().getAppName());

        if (rows == null) {
            ScriptableObject.putProperty(result, "result", Boolean.FALSE);
            ScriptableObject.putProperty(result, "error", "Application descriptor not found");
            return result;
        }

        try {
            final boolean r = rows.hasMore();

            ScriptableObject.putProperty(result, "result", Boolean.valueOf(r));
            if (!r) {
                ScriptableObject.putProperty(result, "error", "Logon failed");
            } else {
                ScriptableObject.putProperty(result, "error", "");
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
            ScriptableObject.putProperty(result, "result", Boolean.FALSE);
            ScriptableObject.putProperty(result, "error", Utils.describeException(ex));
        }

        return result;
    }

    @ScriptAllowed
    @Keep
    public synchronized NativeObject testConnection() {
        final NativeObject result = new NativeObject();
        final Method desc = Reflect.findMethodInClass("com.pelvera.replicator.AppDescriptor", "get",
                Context.class, String.class);

        final SearchResult rows = (SearchResult) Reflect.invokeStaticMethod(desc, getContext(), getApp().getAppName());
        if (rows == null) {
            ScriptableObject.putProperty(result, "result", Boolean.FALSE);
            ScriptableObject.putProperty(result, "error", "Application descriptor not found");
            return result;
        }

        // Stops at the first host that accepts a connection.
        for (String ip : (List<String>) rows.getRows()) {
            Socket socket = null;
            try {
                socket = new Socket();
                applyThreadAndSocketStatsTag();
                // The 60000 ms read timeout is set before connecting; the connect timeout comes
                // from the descriptor.
                socket.setSoTimeout(60000);
                socket.connect(new InetSocketAddress(ip, rows.getCount()), rows.getTotal() * 1000);
                ScriptableObject.putProperty(result, "result", Boolean.TRUE);
                ScriptableObject.putProperty(result, "error", "");

                break;
            } catch (Exception e) {
                ScriptableObject.putProperty(result, "result", Boolean.FALSE);
                ScriptableObject.putProperty(result, "error", Utils.describeException(e));
            } finally {
                Utils.closeSocket(socket);
            }
        }
        return result;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // Includes the license content only when it has already been loaded; toString never loads
        // it.
        final StringBuilder result = new StringBuilder();
        result.append("Replicator script object with several methods to control replica and obtain information.");
        if (ifhLicense != null) {
            result.append("\nLoaded license file: ");
            result.append(ifhLicense.toString());
        }
        return result.toString();
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] args) {
        return null;
    }
}
