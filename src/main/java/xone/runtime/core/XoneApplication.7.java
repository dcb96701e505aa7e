package xone.runtime.core;

import app.javascript.JsConversions;
import script.vbs.Variable;
import script.vbs.BlockStatement;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Keep;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;
import app.util.ValueConverter;
import util.StringUtils;
import app.xml.XmlUtils;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config.AssistantConfig;

import components.AppComponent;
import debugger.DebugThread;
import org.mozilla.javascript.x0_2;

import errors.AuthenticationException;
import errors.CodedException;

import app.script.ScriptLanguage;
import execution.ClassNameUtils;
import app.data.ViewState;
import app.data.Validator;
import security.SecurityConfig;
import app.core.AppContext;
import app.core.ActivityHost;
import app.core.ContentSource;
import app.core.IntentTarget;
import app.core.ScriptEnvironment;
import framework.ScriptHost;
import app.core.ScriptLocale;
import app.core.ScriptStack;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.core.DebugListener;
import app.core.Refreshable;
import framework.ResourceLoader;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptEnvironment, IRuntimeObject, ResourceLoader, Refreshable, ScriptLocale, Parcelable {
    private final static String LOG_TAG = "XOneAndroidFramework";
    private final static String DEFAULT_FIELD_LANGUAGE = "##DEFAULT##";
    public XoneDataObject currencyObject;
    public String license;
    public XoneDataObject currentUser;
    public String rootPath;
    public String entIdColl;
    public boolean entIdCollFixed;
    public String entIdLevel;
    public boolean entIdLevelFixed;
    public XmlNode appEntryCollection;
    public String entIdOwner;
    public boolean connectionsLoaded;
    public String downloadFileUrl;
    public String userIdColl;
    public String connString;
    public String objectName;
    public String defaultLanguage;
    public int scriptDepth;
    public boolean cssLoaded;
    public SecurityConfig securityConfig;
    public boolean debugMode;
    public AssistantConfig appMachineLearningData;
    public boolean sqlProfilerMode;
    public boolean initialized;
    public String statusText;
    public boolean ready;
    public boolean busy;
    public boolean isLoaded;
    public int tabsMode;
    public Variable scriptVariable;
    public Map classCache;
    public Variable debugVariable;
    public AppComponent appComponent;
    public Map cryptoData;
    public boolean debugRunning;
    public DebugThread debugBreakpoints;
    public int layoutCount;
    public String consoleBuffer2;
    public String datemask;
    public Map entryPointCollections;
    public XmlNode config;
    public Map cacheMap;
    public int loadMode;
    public boolean encryptFiles;
    public ViewState debugContext;
    public XoneDataObject company;
    public IRuntimeObject userInterface;
    public String appPath = "";
    public String filesPath = "";
    public ScriptLanguage defaultLanguage2 = ScriptLanguage.Javascript;
    public final Map collPropCache;
    public boolean autoCommit;
    public boolean cssExtendsDefaultNodes;
    public boolean cacheEnabled;
    public final Set runningThreads;
    public boolean pushExit;
    public String appName;
    public final Map collections;
    public final Map collectionsByName2;
    public ThreadLocal errorHolder;
    public ThreadLocal contextHolder;
    public final int debugPort;
    public final Object debugLock;
    public ContentSource messageHolder;
    public List collectionList;
    public Map collectionCaches;
    public String visualConditions;
    public boolean charWidthCompatibility;
    public Map cachedValues;
    public Map defaultCollections;
    public Context androidContext;
    public ScriptHost scriptHost;
    public boolean imageValuePrioritized;

    @ScriptAllowed
    public void exit(Object... values) {
        AppContext androidApp = getAndroidApp();
        int resultCode = 0;
        // The argument count, 0 to 2, is checked before anything else, so too many arguments throw
        // even when there is no activity host.
        Utils.checkArgCountRange("Exit", values, 0, 2);
        // Without an application context or an activity host the call does nothing. An unknown
        // result name is then not rejected either, because validation happens only inside this
        // branch.
        if (androidApp != null) {
            ActivityHost host = androidApp.getActivityHost();
            if (host != null) {
                // With no arguments the host finishes without a result. With arguments, a result
                // code and an optional intent are passed back.
                if (values == null || values.length == 0) {
                    host.finish();
                    return;
                }
                String result = StringUtils.toStringOr(values[0], "OK");
                // When the second argument is present and non-null it must be an IntentTarget, or
                // the cast fails.
                Intent targetIntent = values.length > 1 && values[1] != null
                        ? ((IntentTarget) values[1]).getTargetIntent()
                        : null;
                // Códigos de resultado de Android: OK = -1, CANCELLED = 0, FIRST_USER = 1
                if (result.compareTo("OK") == 0) {
                    resultCode = -1;
                } else if (result.compareTo("CANCELLED") != 0) {
                    if (result.compareTo("FIRST_USER") != 0) {
                        throw new IllegalArgumentException("Exit(): Unknown result code " + result);
                    }
                    resultCode = 1;
                }
                host.finishWithResult(resultCode, targetIntent);
                return;
            }
        }
    }

    @Override
    public void addRuntimeObject(IRuntimeObject object) {
        ((Validator) contextHolder.get()).addObject(object);
    }

    public String resolveClassName(String className) {
        // An empty class name maps to the base XoneDataObject. Any other name is normalized before
        // it is resolved.
        if (StringUtils.isEmpty(className)) {
            return "XoneDataObject";
        }
        return resolveUserClass(ClassNameUtils.normalize(className));
    }

    /**
     * Applies the app-level attributes and child nodes of the config node. Returns true for a null
     * node. Returns false only when no default connection can be created for a prefix, or when a
     * style fails to load. Later steps are then skipped, and fields already set keep their new
     * values.
     */
    public final boolean loadConfigFile(XmlNode config) throws IOException {
        if (config == null)
            return true;
        appEntryCollection = config;
        XmlNodeList node;
        String language;
        String logLevelStr;

        String name = XmlUtils.getAttribute(config, "name");
        if (!StringUtils.isEmpty(name)) {
            this.appName = name;
        }
        language = XmlUtils.getAttribute(config, "default-language");
        language = StringUtils.normalize(language);
        // A missing or unknown default-language falls back to Javascript.
        this.defaultLanguage2 = ScriptLanguage.fromName(language, ScriptLanguage.Javascript);
        debugMode = StringUtils.parseBoolean(XmlUtils.getAttribute(config, "debug"), false);
        sqlProfilerMode = StringUtils.parseBoolean(XmlUtils.getAttribute(config, "sql-profiler"), false);
        this.debugRunning = StringUtils.parseBoolean(XmlUtils.getAttribute(config, "log-memory-usage"), false);

        String optimizationLevel = XmlUtils.getAttribute(config, "script-optimization-level");
        // Sin nivel configurado, una app depurable se ejecuta sin optimizar
        if (TextUtils.isEmpty(optimizationLevel)) {
            if (Utils.isAppDebuggable(androidContext)) {
                this.layoutCount = -1;
            } else {
                this.layoutCount = 9;
            }
        } else {
            // A non-numeric level falls back to 9.
            this.layoutCount = ValueConverter.toIntOr(optimizationLevel, 9);
        }
        // The level is clamped to -1..13 whatever its source, so 20 becomes 13 and -5 becomes -1.
        if (this.layoutCount < -1) {
            this.layoutCount = -1;
        } else if (this.layoutCount > 13) {
            this.layoutCount = 13;
        }

        String version = XmlUtils.getAttribute(config, "version");
        if (StringUtils.isEmpty(version)) {
            version = "1.0";
        }
        // ##VERSION## always gets a value, "1.0" when the attribute is missing or empty.
        setGlobalMacro("##VERSION##", version);
        XoneConnectionData connection;

        // Connection nodes whose data cannot be built are skipped without error.
        node = config.getChildNodesByName("connection");
        int cnCount = node.count();
        for (int i = 0; i < cnCount; i++) {
            connection = createConnectionData(node.get(i));
            if (connection == null)
                continue;
            registerConnection(connection);
        }
        // This runs after the connection loop, so the prefix goes to a declared connection when
        // one exists. Only when GetConnection() finds none is a default one created from a null
        // node.
        name = XmlUtils.getAttribute(config, "prefix");
        if (!StringUtils.isEmpty(name)) {
            connection = GetConnection();
            if (connection == null) {
                connection = createConnectionData(null);
                if (connection == null) {
                    return false;
                }
                registerConnection(connection);
            }
            connection.setPrefix(name);
        }

        setSelectiveReplication(StringUtils.parseBoolean(config.getAttribute("selective-replication"), false));
        // language and logLevelStr are reused here for system-name and collection-name. Entries
        // lacking either are ignored, and a repeated system-name overwrites the earlier mapping.
        node = config.getChildNodesByName("syscoll-name");
        cnCount = node.count();
        for (int i = 0; i < cnCount; i++) {
            XmlNode xmlNode = node.get(i);
            language = XmlUtils.getAttribute(xmlNode, "system-name");
            logLevelStr = XmlUtils.getAttribute(xmlNode, "collection-name");
            if (StringUtils.isEmpty(language) || StringUtils.isEmpty(logLevelStr))
                continue;
            collectionsByName2.put(language, logLevelStr);
        }
        // cssLoaded becomes true once the first style loads. A failing style stops the whole load
        // with false, and styles loaded before it stay applied.
        node = config.getChildNodesByName("style");
        for (int i = 0; i < node.count(); i++) {
            XmlNode style = node.get(i);
            if (!loadCachedCss(style.getAttribute("encoding"), style.getAttribute("url"), style.getAttribute("conditions"),
                    StringUtils.parseBoolean(style.getAttribute("strict-mode"), false))) {
                return false;
            }
            cssLoaded = true;
        }
        // This flag defaults to true when the attribute is absent, unlike the other flags read
        // here.
        autoCommit = StringUtils.parseBoolean(config.getAttribute("css-get-node-attrs-from-coll-class"), true);
        cssExtendsDefaultNodes = StringUtils.parseBoolean(config.getAttribute("css-extends-default-nodes"), false);
        return true;
    }

    public Object pushValueAndExit2(Object[] params) {
        checkParamsNotNull("PushValueAndExit", params);
        checkParamCount("PushValueAndExit", params, 1);
        pushObject(params[0]);
        return null;
    }

    /**
     * <p>Establece el error indicado y lanza una excepción con el mismo número y mensaje.</p>
     * <p> - errorNumber int Número de error</p>
     * <p> - errorMessage string Mensaje del error</p>
     */
    @ScriptAllowed
    public Object failWithMessage(Object... values) {
        Utils.checkArgCount("FailWithMessage", values, 2);

        // A non-numeric number becomes 0 and a null message becomes empty.
        int errorNumber = ValueConverter.toIntOr(values[0], 0);
        String errorMessage = StringUtils.toStringOr(values[1], "");

        // The error is stored before the throw, so it can still be read after the exception
        // unwinds the script.
        setError(errorNumber, errorMessage);
        throw new AuthenticationException(errorNumber, errorMessage);
    }

    @Override
    public void setVariable(int errorNumber, String errorMessage) {
        // Does nothing when there is no current error. Otherwise the failed SQL is cleared, so an
        // earlier statement is not reported alongside the new message.
        XoneError error = getError();
        if (error == null)
            return;
        error.setNumber(errorNumber);
        error.setDescription(errorMessage);
        error.setFailedSql(null);
    }

    /**
     * Returns null when caching is off or there is no cache map. Otherwise the first request
     * stores an empty set, and later calls for the same name return that same set.
     */
    public Set getTagSet(String collName) {
        if (!cacheEnabled)
            return null;
        Map c = collectionCaches;
        if (c == null)
            return null;
        Set result = null;
        if (c.containsKey(collName)) {
            result = (java.util.Set) c.get(collName);
        } else {
            result = new HashSet();
            collectionCaches.put(collName, result);
        }
        return result;
    }

    /**
     * Expects exactly two parameters, the value and the number of decimal places, both converted
     * before rounding.
     */
    public Double safeRound2(Object[] params) {
        checkParamsNotNull("SafeRound", params);
        checkParamCount("SafeRound", params, 2);
        double value = ValueConverter.toDouble(params[0]);
        int places = ValueConverter.toInt(params[1]);
        return ValueConverter.roundToDecimals(value, places);
    }

    @ScriptAllowed
    public x0_2 getAllGlobalMacros() {
        return JsConversions.mapToScriptable(getProperties());
    }

    @ScriptAllowed
    public String getAllowedEnterprises() {
        return getEntIdColl();
    }

    @ScriptAllowed
    public String getAllowedUsers() {
        return getUserIdColl();
    }

    @Override
    public AppContext getAndroidApp() {
        return androidContext == null ? null : (AppContext) androidContext.getApplicationContext();
    }

    @Override
    public AssistantConfig getAppMachineLearningData() {
        return appMachineLearningData;
    }

    @ScriptAllowed
    public String getAppName() {
        return this.appName;
    }

    @Override
    public XmlNode getAppNode() {
        return appEntryCollection;
    }

    @Override
    @ScriptAllowed
    public String getAppPath() {
        return this.appPath;
    }

    @Override
    public String getApplicationName() {
        return appName;
    }

    @Override
    public boolean getBreakPending() {
        ViewState context = getDebugContext();
        // A pending break is reported only when the context from getDebugContext() equals the
        // stored debugContext. Any other context gives false.
        if (context.equals(this.debugContext)) {
            return context.isSelectable();
        }
        return false;
    }

    @Override
    public boolean getCodeChanged() {
        return getDebugContext().isScrollable();
    }

    @ScriptAllowed
    public XoneDataCollection getCollection(Object... values) {
        return (XoneDataCollection) getCollectionFromScript(values);
    }

    @ScriptAllowed
    public int getCollectionCount() {
        return getCollectionCount2();
    }

    @Override
    public XmlNode getConfigFile() {
        return config;
    }

    @ScriptAllowed
    public String getConnString() {
        return GetConnection().getConnString();
    }

    @ScriptAllowed
    public XoneConnectionData getConnection(String key) {
        return getConnectionByName(key);
    }

    @Override
    public Map getCryptoData() {
        return cryptoData;
    }

    @Override
    public Object getCurrency() {
        return currencyObject;
    }

    @Override
    public Object getCurrentBlock() {
        BlockStatement block;
        // The null and editing checks and the read of the adapter happen under debugLock, so
        // debugContext cannot be swapped between them. The block is returned after the lock is
        // released.
        synchronized (debugLock) {
            ViewState context = this.debugContext;
            if (context == null || !context.isEditing()) {
                return null;
            }
            block = this.debugContext.getAdapter();
        }
        return block;
    }

    @ScriptAllowed
    public XoneDataObject getCurrentEnterprise() {
        return getEnterpriseObject(null);
    }

    @Override
    public String getDataBasePath() {
        return connString;
    }

    @Override
    public String getDatemask() {
        return datemask;
    }

    @Override
    public DebugListener getDebugger() {
        // This object serves as the debug listener only while debugBreakpoints is set.
        if (debugBreakpoints == null)
            return null;
        return this;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public ScriptLanguage getDefaultScriptLanguage() {
        return defaultLanguage2;
    }

    @Override
    public String getDownloadFileURL() {
        return downloadFileUrl;
    }

    @Override
    public String getEntIdColl() {
        return entIdColl;
    }

    @Override
    public String getEntIdLevel() {
        return entIdLevel;
    }

    @Override
    public String getEntIdOwner() {
        return entIdOwner;
    }

    @Override
    public String getEntryPointCollection(String visCon) {
        // Lookup order is a non-empty consoleBuffer2, then the first visual-condition descriptor
        // with an entry, then the ##DEFAULT## entry, else null. visCon only decides whether the
        // descriptor search runs; its text is never matched against anything.
        if (!TextUtils.isEmpty(consoleBuffer2)) {
            return consoleBuffer2;
        }
        if (!StringUtils.isEmpty(visCon)) {
            List<String> descriptors = GetCurrentVisualConditionsDescriptors();
            for (String descriptor : descriptors) {
                if (entryPointCollections.containsKey(descriptor)) {
                    return (String) entryPointCollections.get(descriptor);
                }
            }
        }
        if (entryPointCollections.containsKey(DEFAULT_FIELD_LANGUAGE)) {
            return (String) entryPointCollections.get(DEFAULT_FIELD_LANGUAGE);
        }
        return null;
    }

    @Override
    @ScriptAllowed
    public String getFilesPath() {
        return this.filesPath;
    }

    @ScriptAllowed
    public String getGlobalMacro(Object... values) {
        return (String) getGlobalMacro2(values);
    }

    /**
     * A null license is reported as an empty string, and a null root path likewise.
     */
    @Override
    public String getLicense() {
        return license == null ? "" : license;
    }

    @Override
    public ScriptLocale getLocale() {
        return this;
    }

    @Override
    public String getLoginCollectionName(String visCon) {
        // Lookup order is the first visual-condition descriptor found in cacheMap, then a
        // non-empty ##DEFAULT## entry, then the collprops child marked login-coll="true". An empty
        // default entry falls through to the collprops lookup.
        if (!StringUtils.isEmpty(visCon)) {
            List<String> descriptors = GetCurrentVisualConditionsDescriptors();
            for (String descriptor : descriptors) {
                if (cacheMap.containsKey(descriptor)) {
                    return (String) cacheMap.get(descriptor);
                }
            }
        }
        String collectionName = (String) cacheMap.get(DEFAULT_FIELD_LANGUAGE);
        if (!TextUtils.isEmpty(collectionName)) {
            return collectionName;
        }
        XmlNode props = getConfigFile().selectNode("collprops");
        XmlNode collProps = props.createChildNode("coll", "login-coll", "true");
        if (collProps != null) {
            return collProps.getAttribute("name");
        }
        return null;
    }

    @Override
    public String getMainConnectionString() {
        AppContext appData = getAndroidApp();
        if (appData == null) {
            return null;
        }

        File object = new File(appData.resolvePath(getDataBasePath()));
        // Only an existing database file yields a string, in the form "sqlite:" plus its absolute
        // path. A missing file or a missing application context gives null.
        return object.exists() ? "sqlite:" + object.getAbsolutePath() : null;
    }

    @Override
    public int getMappingVersion() {
        return this.loadMode;
    }

    @Override
    public ContentSource getMessageHolder() {
        return this.messageHolder;
    }

    @Override
    public String getName() {
        return "AppData";
    }

    @Override
    public boolean getPropagateBreak() {
        return getDebugContext().isCheckable();
    }

    @Override
    public boolean getPushExit() {
        return pushExit;
    }

    @ScriptAllowed
    public int getReplicationId() {
        return GetConnection().getMID();
    }

    @ScriptAllowed
    public Object getReservedObject(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Only these three names resolve to runtime objects. Every other name, including an empty
        // one, gives null.
        if (name.compareTo("pushMessage") == 0 || name.compareTo("replica") == 0
                || name.compareTo("codeScanner") == 0) {
            return resolveRuntimeObject(name);
        }
        return null;
    }

    @Override
    public String getRootPath() {
        String result = rootPath;
        return result == null ? "" : result;
    }

    @Override
    public ScriptStack getScope() {
        // The scope comes from the validator bound to the calling thread.
        return ((Validator) contextHolder.get()).getScope();
    }

    @Override
    public int getScriptOptimizationLevel() {
        return layoutCount;
    }

    @Override
    public SecurityConfig getSecurityConfig() {
        return securityConfig;
    }

    @Override
    public int getTabsMode() {
        return tabsMode;
    }

    @Override
    public String getUserIdColl() {
        return userIdColl;
    }

    @Override
    public IRuntimeObject getUserInterface() {
        return userInterface;
    }

    @ScriptAllowed
    public String getVisualConditions() {
        if (TextUtils.isEmpty(visualConditions)) {
            return "";
        }

        return visualConditions;
    }

    @Override
    public void setBreakpoints(String filePath, int[] breaklines) {
        addContextObject(new Variable(filePath, breaklines, this));
    }

    /**
     * Returns null and logs when config is missing, when the collection is in neither collprops
     * nor an external file, or when its load fails. Only a successful load is stored in
     * collections, under the requested name.
     */
    public final XoneDataCollection loadCollection(String name) {
        if (this.config == null) {
            if (TextUtils.isEmpty(name))
                Utils.logLine(LOG_TAG, "AppData.LoadCollection(): Error loading collection, empty collection name parameter, mappings xml object is null. AppData hashCode: " + this.hashCode());
            else
                Utils.logLine(LOG_TAG, "AppData.LoadCollection(): Error loading collection " + name + ", mappings xml object is null. AppData hashCode: " + this.hashCode());

            return null;
        }

        XmlNode collectionProps = null;
        XmlNode props = this.config.selectNode("collprops");
        if (props != null) {
            collectionProps = props.createChildNode("coll", "name", name);
        }

        XmlNode collectionData = null;
        XoneDataCollection result = null;
        // An inline collprops definition uses loadMode as its version. An external one uses the
        // version returned with it by findCollection2.
        int version = this.loadMode;
        if (collectionProps == null) {
            Pair<Integer, XmlNode> pair = findCollection2(name);
            if (pair == null) {
                Utils.logLine(LOG_TAG, "AppData.LoadCollection(): Collection " + name + " not found as an external file. AppData hashCode: " + this.hashCode());
                return null;
            } else {
                collectionData = pair.second;
                version = (Integer) pair.first;
            }
        } else {
            collectionData = collectionProps;
        }

        result = new XoneDataCollection(this, collectionData, version);
        if (!result.load()) {
            Utils.logLine(LOG_TAG, "AppData.LoadCollection(): Collection " + name + " found but DataCollection.Load() failed. AppData hashCode: " + this.hashCode());
            return null;
        }
        collections.put(name, result);
        return result;
    }

    public Object variantToString2(Object[] params) {
        if (params == null) {
            String msg = messageHolder.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            msg = msg.replace("{0}", "VariantToString");
            throw new CodedException(-90104, msg);
        }

        // One parameter converts plainly, and two use the second as an int format. Null parameters
        // throw -90104 and any other count throws -90105.
        if (params.length == 1) {
            return variantToString(params[0]);
        } else if (params.length == 2) {
            return variantToStringFormatted(params[0], ValueConverter.toInt(params[1]));
        }

        String msg = messageHolder.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
        msg = msg.replace("{0}", "VariantToString");
        throw new CodedException(-90105, msg);
    }

    @Override
    public int getCurrentLine() {
        Validator validator = (Validator) contextHolder.get();
        // Returns -1 when no validator is bound to the calling thread.
        if (validator != null) {
            return validator.getLine();
        } else {
            return -1;
        }
    }

    public Map getMapValues(String key) {
        // Returns null when caching is off, without consulting the collprops cache.
        if (!cacheEnabled)
            return null;
        return getCollPropValueCache(key, "coll", "values");
    }

    /**
     * Fields not marked fixed are cleared first, so they stay null when no company is given. With
     * a company they are recomputed from its id value.
     */
    public final void applyCompanyData(XoneDataObject value) throws Exception {
        if (!entIdCollFixed)
            entIdColl = null;
        if (!entIdLevelFixed)
            entIdLevel = null;
        if (!connectionsLoaded)
            entIdOwner = null;
        this.company = value;
        if (value != null) {
            objectName = value.getObjectName();
            defaultLanguage = value.getIdFieldName();
            boolean isStringKey = StringUtils.parseBoolean(value.getOwnerCollection().CollPropertyValue("stringkey"), false);
            // scriptDepth is 1 when the owning collection's stringkey property is true, else 0.
            this.scriptDepth = isStringKey ? 1 : 0;
            if (!entIdCollFixed)
                entIdColl = (resolveEntIdColl(company.getIdValue(true)));
            if (!entIdLevelFixed)
                entIdLevel = (resolveEntIdLevel(company.getIdValue(true)));
            if (!connectionsLoaded)
                entIdOwner = getParentIdString();
        }
        this.company = value;
        currencyObject = company.getMappedObject("IDMONEDA");
        if (currentUser != null) {
            company.put("MAP_IDCURRENTUSER", currentUser.getId());
        }

    }

    public Object writeConsoleString2(Object[] params) {
        if (params == null) {
            String msg = messageHolder.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            msg = msg.replace("{0}", "WriteConsoleString");

            throw new CodedException(-90102, msg);
        }

        // Exactly one parameter is accepted. Null parameters throw -90102 and any other count
        // throws -90103.
        if (params.length == 1) {
            logToConsole(params[0].toString());
            return null;
        } else {
            String msg = messageHolder.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
            msg = msg.replace("{0}", "WriteConsoleString");
            throw new CodedException(-90103, msg);
        }

    }

    @Override
    public boolean isCharWidthCompatibility() {
        return this.charWidthCompatibility;
    }

    @Override
    @ScriptAllowed
    @Keep
    public boolean isDebugMode() {
        return this.debugMode;
    }

    @Override
    public boolean isEncryptFiles() {
        return encryptFiles;
    }

    @ScriptAllowed
    public boolean isHiPhone() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        // visualConditions is a colon-separated list and a match must be a whole token, so
        // "hiphone" does not satisfy the "phone" check here. For example, "tablet:horizontal" is a
        // tablet and horizontal but not a phone. An empty or null value always gives false.
        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("hiphone");
    }

    @ScriptAllowed
    public boolean isHorizontal() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("horizontal");
    }

    @Override
    public boolean isImageValuePriorized() {
        return imageValuePrioritized;
    }

    @ScriptAllowed
    public boolean isMidPhone() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("phone");
    }

    @ScriptAllowed
    public boolean isMiniPhone() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("mini");
    }

    @ScriptAllowed
    public boolean isPhone() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        // Any of the three phone sizes counts as a phone, while isMidPhone alone matches only the
        // plain "phone" token.
        return conditions.contains("mini") || conditions.contains("phone") || conditions.contains("hiphone");
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @ScriptAllowed
    public boolean isReplicating() {
        return isRunning2();
    }

    @Override
    public boolean isSqlProfilerMode() {
        return this.sqlProfilerMode;
    }

    @ScriptAllowed
    public boolean isTablet() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("tablet");
    }

    @Override
    public boolean isTerminating() {
        return this.isLoaded;
    }

    @ScriptAllowed
    public boolean isVertical() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("vertical");
    }

    @ScriptAllowed
    public boolean isWatch() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("watchround") || conditions.contains("watchsquare");
    }

    @ScriptAllowed
    public boolean isWatchRound() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("watchround");
    }

    @ScriptAllowed
    public boolean isWatchSquare() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("watchsquare");
    }

    @Override
    public boolean isbusy() {
        return busy;
    }

    @Override
    public ScriptHost getScriptHost() {
        return scriptHost;
    }
}
