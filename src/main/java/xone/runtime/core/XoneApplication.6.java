package xone.runtime.core;

import app.javascript.JsConversions;
import app.util.LocaleStrings;
import app.util.StringUtils;
import app.util.ValueParser;
import app.data.ParamSet;
import app.data.Validator;
import app.config.AssistantConfig;
import app.vbs.runtime.NamedIntSet;
import app.vbs.runtime.VbsFunction;
import app.xml.XmlDocument;
import app.xml.XmlUtils;
import app.script.ScriptLanguage;
import script.vbs.ScriptBlock;
import script.vbs.ScriptUnit;
import app.invocation.CallContext;
import app.errors.CodedException;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.DbResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import app.core.AppContext;
import app.core.ContentSource;
import app.core.Defaults;
import app.core.ErrorReporter;
import app.core.ResourceLoader;
import app.core.Refreshable;
import app.core.RuntimeObjectFactory;
import app.core.ScriptEnvironment;
import app.core.ScriptLocale;
import app.core.ScriptStack;
import app.core.XmlNode;

import j$.util.concurrent.ConcurrentHashMap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.json.JSONException;

import xone.runtime.events.EventOnPushRegistered;

/**
 * Script-visible application object that loads scripts, resolves names for the script runtime,
 * builds the allowed-user id list and answers the application properties scripts read and set.
 */
@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptEnvironment, IRuntimeObject, ResourceLoader, Refreshable, ScriptLocale, Parcelable {
    /**
     * Built once when the class is initialised and shared by every instance.
     */
    public static final HashSet defaultKeywordSet = buildKeywordSet();

    public XoneDataObject currentUser;
    public String appName;
    public XmlNode appEntryCollection;
    public String userIdColl;
    public boolean hasUpdates;
    public AssistantConfig appMachineLearningData;
    public boolean selectiveReplication;
    public String objectPrefix;
    public boolean initialized;
    public boolean isLoaded;
    public boolean cssExtendsDefaultNodes;
    public String defaultEntryPoint;
    public int masterId;
    public String embeddedData;
    public int dbId;
    public String dataFormat;
    public Map collectionsByName;
    public Map collectionLists;
    public boolean replicating;
    public Map entryPointCollections;
    public Map cacheMap;
    public int loadMode;
    public boolean encryptFiles;
    public XoneDataObject company;
    public String appPath = "";
    public boolean busy;
    public final Set runningThreads;
    public ResourceLoader applicationParent;
    public boolean charWidthCompat;
    public String scriptPath;
    public final Map collections;
    public StringBuilder consoleBuffer;
    public final Vector valueStack;
    public ThreadLocal errorHolder;
    public ThreadLocal contextHolder;
    public Map cachedCollections;
    public Map globalMacros;
    public final Semaphore connectionSemaphore;
    public List breakpoints;
    public ContentSource contentSource;
    public List collectionList;
    public boolean pushExit;
    public final Map cachedValues;
    public Map sharedValues;
    public Context androidContext;

    @Override
    public boolean WrapLoadIncludeFile(Object[] function_params) {
        checkParamsNotNull("LoadIncludeFile", function_params);
        Utils.checkArgRange("LoadIncludeFile", function_params, 2, 5);

        String fileName = StringUtils.toText(function_params[0]);
        String language = StringUtils.toText(function_params[1]);

        // The two first parameters are not optional
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(language)) {
            return false;
        }

        String encoding = function_params.length >= 3 ? StringUtils.toText(function_params[2]) : null;
        if (TextUtils.isEmpty(encoding)) {
            // If the encoding is not provided, use ISO-8859-1 as default
            encoding = "ISO-8859-1";
        }

        // Defaults to false when absent or unparsable, while the merge flag below defaults to
        // true.
        boolean forceBackground = function_params.length >= 4 ?
                StringUtils.parseBoolean(function_params[3].toString(), false) : false;

        boolean mergeSymbolTable = true;
        if (function_params.length >= 5) {
            Object param5 = function_params[4];
            mergeSymbolTable = StringUtils.parseBoolean(param5.toString(), true);
        }

        // The null default makes an unknown name come back as null, so it is reported here instead
        // of inside fromName.
        ScriptLanguage eLang = ScriptLanguage.fromName(language, null);
        if (eLang == null) {
            throw new IllegalArgumentException("Unknown script language " + language);
        }

        switch (eLang) {
            case Javascript:
                // JavaScript includes run with an empty parameter set bound to no collection. Only
                // this branch uses the background and merge flags.
                ParamSet pSet = new ParamSet((XoneDataCollection) null);
                includeJavascript(fileName, encoding, forceBackground, mergeSymbolTable, pSet);
                break;

            case Vbscript:
                includeVbScript(fileName, encoding, null);
                break;

            case Java:
                includeJavaFile(fileName, encoding);
                break;

            default:
                throw new IllegalArgumentException("Unknown script language " + eLang);
        }

        return true;
    }

    /**
     * With no company this returns "". An IDPADRE of 0 means the company has no parent, so its own
     * id is returned. Otherwise the parent id is returned in decimal, e.g. IDPADRE 42 gives "42".
     */
    public final String getParentIdString() {
        XoneDataObject company = this.company;
        if (company == null) {
            return "";
        }
        long idPadre = company.GetLong("IDPADRE");
        if (idPadre == 0L) {
            return this.company.GetObjectIdString();
        }

        return String.format("%d", idPadre);
    }


    /**
     * Takes exactly one argument. Substitutions are applied to the text before it reaches the
     * connection.
     */
    public Object executeSqlScript(Object[] params) {
        checkParamsNotNull("ExecuteSQL", params);
        checkParamCount("ExecuteSQL", params, 1);

        String sQuery = applySubstitutions(StringUtils.toText(params[0]));
        return GetConnection().ExecuteSqlString(sQuery);
    }

    /**
     * Each callback is a Pair whose first element is the script function, as stored by bind().
     * Every callback gets its own event carrying the token. The first exception stops the
     * remaining callbacks and goes to the current activity when it is an ErrorReporter, otherwise
     * to the stack trace output.
     */
    public final void onPushRegistered(
            final String result,
            final XoneDataObject currentUser,
            final List activeCallbacks) {

        try {

            if (result == null) {
                Utils.logLine("XOneAndroidFramework", "XoneApplication.registerPush(): onSuccess invoked with empty result. Ignoring.");
                return;
            }

            if (!activeCallbacks.isEmpty()) {
                for (Object activeCallback : activeCallbacks) {
                    Pair pair = (Pair) activeCallback;
                    EventOnPushRegistered ev = new EventOnPushRegistered();
                    ev.pushToken = result;

                    ParamSet pSet = new ParamSet(currentUser);
                    Object func = pair.first;
                    runJavascript("registerPush", func, pSet, ev);
                }
            }
        } catch (Exception e) {
            AppContext androidApp = getAndroidApp();
            if (androidApp == null) {
                e.printStackTrace();
                return;
            }
            Activity activity = androidApp.getCurrentActivity();
            if (activity instanceof ErrorReporter) {
                ((ErrorReporter) activity).logError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks with no function are skipped. Each one receives the failure's stack trace as text.
     * An exception in one callback ends the loop and is only printed.
     */
    public final void notifyPushFailed(final Exception e, final XoneDataObject currentUser, final List activeCallbacks) {
        if (!activeCallbacks.isEmpty()) {
            try {
                for (Object activeCallback : activeCallbacks) {
                    Pair pair = (Pair) activeCallback;
                    Object func = pair.first;
                    if (func == null) {
                        continue;
                    }
                    String stack = Utils.stackTraceToString(e);
                    ParamSet pSet = new ParamSet(currentUser);

                    runJavascript("registerPush", func, pSet, stack);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Builds a comma-separated id list, recursing through the user hierarchy. Example: user 1 with
     * children 2 and 3 and no grandchildren gives "1,2", then "1,2,3". An administrator instead
     * gets every other user's id appended to its own, e.g. "5,1,2".
     */
    public String buildUserIdString(String idString, long userId) {
        String userIds;
        String idRoot = "";
        boolean admIUser = false;
        final String queryRewrite = "SELECT ";

        XoneDataCollection pUsersColl = findCollection("Usuarios");
        boolean hasParentField = true;
        // A blank idString marks the outermost call. Recursive calls pass the ids gathered so far,
        // which are never blank.
        if (StringUtils.isBlank(idString)) {
            // We start with the current user id
            idRoot = String.format("%d", userId);
            // Without a Usuarios collection no hierarchy can be read, so only the user's own id is
            // returned.
            if (pUsersColl == null) {
                return idRoot;
            }

            hasParentField = pUsersColl.FieldExists("IDPADRE");
            userIds = idRoot;
        } else {
            userIds = null;
        }

        if (pUsersColl != null) {
            userIds = String.format("%d", userId);
            XoneDataObject dataObject = pUsersColl.get(userIds);
            if (dataObject != null) {
                // This is the administrator id
                admIUser = (ValueParser.toLong(dataObject.getStoredValue("DERECHOS")) & 0xFF) == 0xff;
                if (!admIUser) {
                    // This is the administrator id (level3 user)
                    admIUser = (ValueParser.toLong(dataObject.GetPropertyValue("%LEVEL3")) != 0);
                }
            }
        }

        String query = "";
        if (admIUser) {
            query = queryRewrite + pUsersColl.getIdFieldName() +
                    " FROM " + pUsersColl.getFixedObjectName() +
                    " WHERE ID <>" + userId;
        } else {
            // Let's check if the user has father
            if (!hasParentField) {
                return idRoot;
            }

            query = queryRewrite + pUsersColl.getIdFieldName() +
                    " FROM " + pUsersColl.getFixedObjectName() +
                    " WHERE IDPADRE=" + userId;
        }

        DbResultSet rSet;
        try {
            rSet = pUsersColl.getConnection().CreateRecordset(query);
            if (rSet == null) {
                String message = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::GenerateUserIdString");
                // CodedException is rethrown unchanged below, so this code and message reach the
                // caller as they are.
                throw new CodedException(-18181, message);
            }

            while (rSet.next()) {
                long newUserId = rSet.getColumnIndex(pUsersColl.getIdFieldName());
                String strVal = String.format("%d", newUserId);

                if (admIUser) {
                    if (!StringUtils.isBlank(userIds)) {
                        userIds += ",";
                    }
                    // Let's build a list with all users
                    userIds += strVal;
                } else {
                    // Let's build a chain for every user hierarchy
                    userIds = buildUserIdString(userIds, newUserId);
                }
            }

            rSet.close();

            // The comma is added only when both sides are non-empty, so the result never starts or
            // ends with a separator.
            if (!StringUtils.isBlank(idString) && !StringUtils.isBlank(userIds)) {
                idString += ",";
            }
            idString = (idString == null ? "" : idString) + userIds;
        } catch (CodedException e) {
            // If we already assigned the message, rethrow.
            throw e;
        } catch (Exception e2) {
            final String message = e2.getMessage();
            String fullMessage = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::GenerateUserIdString");
            if (!TextUtils.isEmpty(message)) {
                fullMessage += message;
            }

            // Any other failure is wrapped with code -10111, and its own message is appended when
            // it has one.
            throw new CodedException(-10111, e2, fullMessage);
        }

        return idString;
    }

    /**
     * The replicating flag is set first in both paths. With no connection the ids are kept on this
     * object. Otherwise they go to the connection only and these fields stay unchanged.
     */
    public void applyLengths(int masterId, int dbid) {

        // Mark the application as 'replicating'
        replicating = true;

        XoneConnectionData pConn = GetConnection();
        if (pConn == null) {
            this.masterId = masterId;
            this.dbId = dbid;
            return;
        }

        pConn.setMID(masterId);
        pConn.setDBID(dbid);
        pConn.setIsReplicating(true);

    }

    /**
     * Takes exactly two arguments, error number then message. It records the error and returns
     * null instead of throwing.
     */
    public final Object failWithMessage(Object[] param) {
        checkParamsNotNull("FailWithMessage", param);
        checkParamCount("FailWithMessage", param, 2);
        int errorNumber = ValueParser.toInt(param[0]);
        String message = StringUtils.toText(param[1]);
        setError(errorNumber, message);
        return null;
    }

    /**
     * Builds the text from the SYS_MSG_GENERALFAIL template plus the exception message when there
     * is one, ends it with CRLF and writes it to the console.
     */
    public final void reportScriptException(Exception e) {
        Utils.logLine("XOneAndroidFramework", "Internal stack trace:");
        e.printStackTrace();

        String strErr = e.getMessage();
        String message = contentSource.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
        message = message.replace("{0}", "CXoneApplication::RunScript");

        if (strErr != null) {
            message += strErr;
        }

        message += "\r\n";
        Utils.logLine("XOneAndroidFramework", "RunScript() exception message:");
        logToConsole(message);
    }

    /**
     * The list is rebuilt from the top of the hierarchy, and only while hasUpdates is false.
     */
    public void refreshUserIds(long userId) {
        if (!this.hasUpdates) {
            // Regenerate the userIds list
            userIdColl = buildUserIdString(null, userId);
        }
    }

    public final boolean acceptCollection(XmlNode node) {
        return true;
    }

    /**
     * Accepts exactly one argument, and it must already be a String. Other types are rejected with
     * -90109 rather than converted.
     */
    public Object getCollectionFromScript(Object[] params) {
        if (params == null) {
            String message = contentSource.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            message = message.replace("{0}", "AppData::GetCollection");
            throw new CodedException(-90107, message);
        }

        if (params.length != 1) {
            final String message = contentSource.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "AppData::GetCollection");
            throw new CodedException(-90108, message);
        }

        final Object param = params[0];
        if (!(param instanceof String)) {
            final String message = contentSource.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH", "AppData::GetCollection(): Invalid parameter of type " + params[0].getClass().getSimpleName());
            throw new CodedException(-90109, message);
        }

        return GetCollection(param.toString());
    }

    /**
     * Reuses the existing builder. A blank or null buffer leaves the console output empty.
     */
    public void setConsoleOutput(String buffer) {
        if (consoleBuffer == null) {
            consoleBuffer = new StringBuilder();
        } else {
            consoleBuffer.setLength(0);
        }

        if (!StringUtils.isBlank(buffer)) {
            consoleBuffer.append(buffer);
        }
    }

    /**
     * Needs a Validator set for the current thread. Lookup order: the script stack, then the
     * parent environment (skipped while stepping), then, only for the default step type, runtime
     * objects, functions in the root block, and finally functions inside loaded units. Function
     * names match case-insensitively.
     */
    @Override
    public IRuntimeObject findObject(String name, int type) {
        // Let the current script stack resolve the name first.
        if (((Validator) contextHolder.get()).getStack() != null) {
            IRuntimeObject proxy = ((Validator) contextHolder.get()).getStack().resolveObject(name, type);
            if (proxy != null) {
                return proxy;
            }

            // Try to resolve it in the parent environment, if present
            if ((!((Validator) contextHolder.get()).getStack().isStepping())
                    && (((Validator) contextHolder.get()).getEnvironment() != null)) {
                proxy = ((Validator) contextHolder.get()).getEnvironment().findObject(name, type);
                if (proxy != null) {
                    return proxy;
                }
            }
        }

        if (type == Defaults.defaultStep) {
            IRuntimeObject runtimeObject = resolveRuntimeObject(name);
            if (runtimeObject != null) {
                return runtimeObject;
            }

            // If XoneDataCollection or XoneDataObject still not found, check for a vbs function
            for (int i = 0; i < ((Validator) contextHolder.get()).getRootBlock().getSubNodes().size(); i++) {
                ScriptBlock node = (ScriptBlock) ((Validator) contextHolder.get()).getRootBlock().getSubNodes().elementAt(i);
                if (node instanceof ScriptUnit) {
                    ScriptUnit unit = (ScriptUnit) node;
                    if ((unit).getToken() == null) {
                        // Inherit the node's token
                        unit.setToken(node.getToken());
                    }

                    if (unit.getFunctionName().equalsIgnoreCase(name)) {
                        return new VbsFunction(name, node, this);
                    }
                }
            }

            for (int i = 0; i < ((Validator) contextHolder.get()).getUnits().size(); i++) {
                ScriptBlock node = (ScriptBlock) ((Validator) contextHolder.get()).getUnits().elementAt(i);
                for (int j = 0; j < node.getSubNodes().size(); j++) {
                    ScriptBlock subNode = (ScriptBlock) node.getSubNodes().elementAt(j);
                    if (subNode instanceof ScriptUnit
                            && ((ScriptUnit) subNode).getFunctionName().equalsIgnoreCase(name)) {
                        return new VbsFunction(name, subNode, this);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns null when there is no embedded data or when writing it fails for any reason.
     */
    public final byte[] readEmbeddedBytes(byte[] output) {
        byte[] bytes = null;
        try {
            if (!StringUtils.isBlank(this.embeddedData)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                StringUtils.writeTo(this.embeddedData, out);
                bytes = out.toByteArray();
            }
        } catch (Exception ignore) {
        }

        return bytes;
    }

    /**
     * Matching ignores case, so "User" and "USER" are both reserved.
     */
    public final boolean isReservedName(String name) {
        String[] reservedNames = {
                "this",
                "thisdatacoll",
                "user",
                "err",
                "ui",
                "application"
        };

        for (String reservedName : reservedNames) {
            if (name.equalsIgnoreCase(reservedName)) {
                return true;
            }
        }

        return false;
    }

    public final String getMessage(Object[] params) {
        // First parameter is the message key, the optional second one the default value
        String key;
        String value = "";

        checkParamsNotNull("GetMessage", params);

        // The missing break is needed: with two arguments the default value is read and execution
        // falls through to read the key. With one argument the default stays "".
        switch (params.length) {
            case 2:
                value = StringUtils.toText(params[1]);
            case 1:
                key = StringUtils.toText(params[0]);
                break;
            default:
                String text = contentSource.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
                text = text.replace("{0}", "GetMessage");
                throw new CodedException(-92123, text);
        }

        return contentSource.readText(key, value);
    }

    /**
     * Strings are reloaded only when the language differs from the one already loaded. A null
     * source is always created.
     */
    public void setMessageLanguage(String langId) {
        if (contentSource == null) {
            contentSource = new LocaleStrings(langId);
            return;
        }

        if (!contentSource.getBaseUrl().equals(langId)) {
            contentSource = new LocaleStrings(langId);
        }
    }

    @Override
    public void addEntryPointCollection(XmlNode node, String name) {
        // Created on first use. Entries for the same node accumulate across calls.
        if (entryPointCollections == null) {
            entryPointCollections = new HashMap();
        }

        XmlUtils.fillConditionMap(entryPointCollections, node, name);
    }

    @Override
    public void addLoginCollection(XmlNode node, String name) {
        if (cacheMap == null) {
            cacheMap = new HashMap();
        }

        XmlUtils.fillConditionMap(cacheMap, node, name);
    }

    @Override
    public void addToRunningThreads(AsyncTask task) {
        // Null tasks are ignored, so the set never holds null.
        if (null == task) {
            return;
        }

        runningThreads.add(task);
    }

    @Override
    public String expandTemplate(String templateName, String language) {
        return contentSource.readText(templateName, language);
    }

    /**
     * The 'app' node is looked up as a child first. Only if that fails is the root used, and only
     * when it is itself named 'app'. Otherwise loadConfigFile receives null.
     */
    public boolean loadPackage(final String name, final InputStream pack, boolean isEncoded) throws IOException {
        XmlDocument document = XmlDocument.create();
        document.load(androidContext, name, pack, isEncoded);
        XmlNode root = document.getRoot();

        // Load the application entry point collection (base node is 'app')
        appEntryCollection = root.selectNode("app");
        if (appEntryCollection == null && root.getName().equals("app")) {
            // The package root node is "app" itself
            appEntryCollection = root;
        }

        return loadConfigFile(appEntryCollection);
    }

    /**
     * Takes exactly one argument. Null and wrong counts throw -90104 and -90105.
     */
    public Object getGlobalMacro(Object[] params) {
        if (params == null) {
            String message = contentSource.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", "GlobalMacro");
            throw new CodedException(-90104, message);
        }

        if (params.length != 1) {
            String message = contentSource.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "GlobalMacro");
            throw new CodedException(-90105, message);
        }

        String keyword = StringUtils.toText(params[0]);

        return getSystemValue(keyword);
    }

    public void setSelectiveReplication(boolean value) {
        selectiveReplication = value;
    }

    /**
     * First argument is the context name, second the callback, and any further arguments are
     * converted from script values to Java and stored with it. Repeated binds to the same context
     * add entries rather than replace them.
     */
    @ScriptAllowed
    public void bind(Object... params) {
        Utils.checkArgsPresent("bind", params);
        Utils.checkArgMin("bind", params, 2);

        if (collectionLists == null) {
            collectionLists = new ConcurrentHashMap();
        }

        final String context = StringUtils.toText(params[0]);
        List bindList = null;
        if (collectionLists.containsKey(context)) {
            bindList = (List) collectionLists.get(context);
        }

        if (bindList == null) {
            // A copy-on-write list lets the push handlers iterate callbacks while others are being
            // bound.
            bindList = new CopyOnWriteArrayList();
            collectionLists.put(context, bindList);
        }

        Object pCallback = params[1];
        ArrayList paramList = new ArrayList();

        // At least 3 parameters. So lets extract these parameters
        if (params.length > 2) {
            Object newParam;
            for (int i = 2; i < params.length; i++) {
                Object param = params[i];
                // Let's change "param" to a Java based object if it is 'Javascript' based
                newParam = JsConversions.toJava(param);
                paramList.add(newParam);
            }
        }

        bindList.add(new Pair(pCallback, paramList));
    }

    @Override
    public ScriptStack getStack() {
        return ((Validator) contextHolder.get()).getStack();
    }

    /**
     * Returns a new map, empty when there are no macros, so callers can change it without touching
     * globalMacros.
     */
    public Map getProperties() {
        Map propertyMap = new HashMap();

        // Add macros
        if ((globalMacros != null) && (!globalMacros.isEmpty())) {
            for (Object o : globalMacros.entrySet()) {
                Map.Entry pair = (Map.Entry) o;
                propertyMap.put(pair.getKey(), pair.getValue());
            }
        }

        return propertyMap;
    }

    /**
     * The language is set first so contentSource exists before the stream is validated.
     */
    public final boolean loadMessageFileScript(Object[] params) {
        checkParamsNotNull("LoadMessageFile", params);
        checkParamCount("LoadMessageFile", params, 2);

        String langId = StringUtils.toText(params[0]);
        String fileName = StringUtils.toText(params[1]);

        setMessageLanguage(langId);
        InputStream stream = applicationParent.openStream(fileName, encryptFiles);
        return contentSource.validateStream(stream);
    }

    /**
     * False for a null class, a missing or empty stack, or a null entry. Only the element at index
     * 0 is tested.
     */
    @Override
    public boolean checkStackValueClass(final Class clazz) {
        if ((clazz == null) || (valueStack == null)) {
            return false;
        }

        if (valueStack.isEmpty()) {
            return false;
        }

        Object objVal = valueStack.elementAt(0);
        if (objVal == null) {
            return false;
        }

        return clazz.isInstance(objVal);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @ScriptAllowed
    public void clearCaches() {
        ClearCollPropValueCaches();
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    @ScriptAllowed
    public XoneDataCollection createCollection(Object... params) {
        return createCollectionFromArgs("createCollection", params);
    }

    /**
     * Creates a runtime object by class name through the runtime object factory.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"}) // Called from JavaScript
    @ScriptAllowed
    public Object createObject(String className) {
        RuntimeObjectFactory factory = getRuntimeFactory();
        if (factory == null) {
            return null;
        }

        return factory.getRuntimeObjectByName(className);
    }

    @Override
    public InputStream openStream(String path, boolean isEncoded) {
        // Resolves the path against this class's resources, giving null when nothing is found.
        return XoneApplication.class.getResourceAsStream(path);
    }

    /**
     * Exact, case-sensitive match. The first entry with the name wins, and null means none.
     */
    public final NamedIntSet findDefinitionByName(final String name) {
        for (int i = 0; i < breakpoints.size(); i++) {
            NamedIntSet entry = (NamedIntSet) breakpoints.get(i);
            if (entry.getName().equals(name)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Property names match case-insensitively. Unknown names are ignored and return null. Setting
     * needs exactly one value, and the listed read-only names throw -92107.
     */
    public final Object handleProperty(final String property, CallContext ctx, final Object[] value) {
        final String propNameL = property.toLowerCase();

        switch (ctx) {
            case GetProperty:
                switch (propNameL) {
                    case "getcollectioncount":
                        return collections.size();

                    case "connstring":
                        return GetConnection().getConnString();

                    case "allowedusers":
                        return getUserIdColl();

                    case "allowedenterprises":
                        return getEntIdColl();

                    case "datemask":
                        return getDatemask();

                    case "selectivereplication":
                        return isRunning();

                    case "isreplicating":
                        return isReplicating();

                    case "apppath":
                        return getAppPath();

                    case "consoleoutput":
                        return getOutput();

                    case "filespath":
                        return getFilesPath();

                    case "sdcardpath":
                        return getStartupScript();

                    case "error":
                        return getError();

                    case "objectprefix":
                        return getConnectionPrefix();

                    case "userinterface":
                        return getUserInterface();

                    case "replicationid":
                        return GetConnection().getMID();

                    case "popvalue":
                        return PopValue();

                    default:
                        break;
                }
                break;

            case SetProperty:
                checkParamsNotNull(property, value);
                checkParamCount(property, value, 1);

                switch (propNameL) {
                    case "getcollectioncount":
                    case "allowedusers":
                    case "allowedenterprises":
                    case "sdcardpath":
                    case "filespath":
                    case "error":
                    case "popvalue":
                    case "replicationid":
                        String errMsg = contentSource.readText("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.").replace("{0}", property);
                        throw new CodedException(-92107, errMsg);

                    case "connstring":
                        GetConnection().setConnString(value[0].toString());
                        break;

                    case "selectivereplication":
                        setSelectiveReplication(ValueParser.toBoolean(value[0]));
                        break;

                    case "datemask":
                        setDatemask(value[0].toString());
                        break;

                    case "apppath":
                        setAppPath(value[0].toString());
                        break;

                    case "objectprefix":
                        setObjectPrefix(value[0].toString());
                        break;

                    case "isreplicating":
                        setIsReplicating(ValueParser.toBoolean(value[0]));
                        break;

                    case "consoleoutput":
                        setConsoleOutput(StringUtils.toText(value[0].toString()));
                        break;

                    case "userinterface":
                        setUserInterface(value[0]);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        return null;
    }

    @SuppressWarnings("unused") // Called from JavaScript
    @ScriptAllowed
    public String decryptString(Object... params) {
        return decryptValues(params);
    }

    /**
     * Does nothing when no Validator is bound to the current thread.
     */
    @Override
    public void setLineNumber(int offset) {
        Validator validator = (Validator) contextHolder.get();

        if (validator != null) {
            validator.setLineNumber(offset);
        }
    }

    /**
     * One directory per application under the cache's css folder, created on demand. Throws when
     * it cannot be created.
     */
    public final File getCssCacheDir() throws IOException {
        File root = new File(androidContext.getCacheDir(), "css/" + getApplicationName());
        if (!root.exists()) {
            if (!root.mkdirs()) {
                throw new IOException("Cannot create CSS cache directory");
            }
        }

        return root;
    }

    /**
     * The file is optional, and when it is absent the previous data is kept. The stream is closed
     * even when parsing fails.
     */
    public final void loadMlJson() throws IOException, JSONException {
        final String resourceName = "app_ml.json";
        InputStream stream = applicationParent.openStream(resourceName, encryptFiles);

        if (stream == null) {
            // There is no machine learning config
            return;
        }

        try {
            appMachineLearningData = new AssistantConfig(stream, appPath);
        } finally {
            Utils.closeQuietly(stream);
        }
    }

    /**
     * Takes exactly one argument and always returns null.
     */
    public Object pushValue(Object[] param) {
        checkParamsNotNull("PushValue", param);
        checkParamCount("PushValue", param, 1);
        pushStackEntry(param[0]);
        return null;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"}) // Called from JavaScript
    @ScriptAllowed
    public String encryptString(Object... params) {
        return encryptValues(params);
    }

    @SuppressWarnings({"unused", "RedundantSuppression"}) // Called from JavaScript
    @ScriptAllowed
    public XoneError error() {
        return getError();
    }

    @SuppressWarnings({"unused", "RedundantSuppression"}) // Called from JavaScript
    @ScriptAllowed
    public Object executeSql(Object... params) {
        return executeSqlScript(params);
    }

}
