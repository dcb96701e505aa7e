package xone.runtime.core;

import codec.VarIntCodec;
import app.config.AssistantConfig;
import css.CssParseException;
import css.StyleBlock;
import css.StyleSheet;
import app.data.SqlDialect;
import app.data.ViewState;
import debug.DebugThread;
import app.core.ContentSource;
import app.core.Refreshable;
import engine.ResourceLoader;
import app.core.RuntimeObjectFactory;
import app.core.ScriptEnvironment;
import app.core.ScriptLocale;
import app.core.SourceParseException;
import app.core.ValueHolder;
import app.core.XmlNode;
import app.error.Throwables;
import exception.CodedException;
import host.RuntimeHost;
import app.script.ScriptLanguage;
import script.vbs.DebugEvaluate;
import script.vbs.ScriptBlock;
import script.vbs.ScriptSource;
import script.vbs.Variable;
import security.SecurityConfig;
import app.util.CalendarUtils;
import app.util.LocaleStrings;
import app.util.ObjectFormatter;
import util.StringUtils;
import app.util.ValueConverter;
import app.vbs.runtime.NamedIntSet;
import app.vbs.runtime.VbsRuntimeFunctions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.xone.statesaver.PersistableBundleCompat;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import j$.util.concurrent.ConcurrentHashMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptEnvironment, IRuntimeObject, ResourceLoader, Refreshable, ScriptLocale, Parcelable {
    public static final HashSet defaultFlagSet = buildFlagSet();
    public static final HashSet defaultKeywordSet = buildKeywordSet();
    /**
     * nextId pre-increments, so the first id handed out is 268435457.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(268435456);
    public static final Parcelable.Creator<XoneApplication> CREATOR = new ParcelCreator();

    public XoneDataObject currencyObject;
    public String defaultEntryPoint;
    public XoneDataObject currentUser;
    public String entryPointName;
    public String entIdColl;
    public boolean hasUpdates;
    public String entIdLevel;
    public boolean selectiveReplication;
    public XmlNode appEntryCollection;
    public String entIdOwner;
    public boolean entIdLevelFixed;
    public String datemask;
    public String userIdColl;
    public String dataFormat;
    public boolean entIdCollFixed;
    public String objectName;
    public String defaultLanguage;
    public int scriptDepth;
    public String connString;
    public boolean connectionsLoaded;
    public Map dataSources;
    public SecurityConfig securityConfig;
    public boolean busy;
    public AssistantConfig appMachineLearningData;
    public boolean pushExit;
    public boolean isLoaded;
    public String objectPrefix2;
    public boolean cssLoaded;
    public boolean debugRunning;
    public boolean debugReset;
    public String license;
    public int masterId;
    public String embeddedData;
    public int dbId;
    public String securityMode;
    public int loadMode;
    public Map cacheMap;
    public Variable timeContextNow;
    public Variable dateContext;
    public Map entryPointCollections;
    public Variable collectionsMapping;
    public Map collFiles;
    public Variable timerContext;
    public VbsRuntimeFunctions debugSettings;
    public Map cachedValues;
    public ServerSocket debugServerSocket;
    public Map cryptoData;
    public boolean debugPending;
    public DebugThread debugBreakpoints;
    public int layoutCount;
    public boolean replicating;
    public boolean debugFlag;
    public String objectPrefix;
    public String rootPath;
    public boolean debugMode;
    public Map collectionSets;
    public XmlNode config;
    public boolean sqlProfilerMode;
    public Map collectionLists;
    public XmlNode dbmsNode;
    public int tabsMode;
    public boolean encryptFiles;
    public ViewState debugContext;
    public XoneDataObject company;
    public IRuntimeObject userInterface;
    public String appPath;
    public String filesPath;
    public ScriptLanguage defaultLanguage2;
    public final String platformName;
    public Map globalScope;
    public final Map collPropCache;
    public String applicationId;
    public int opIdLength;
    public int rowIdLength;
    public boolean autoCommit;
    public boolean cssExtendsCollectionSelectors;
    public boolean cacheEnabled;
    public final Set runningThreads;
    public ResourceLoader applicationParent;
    public boolean initialized;
    public String appName;
    public Map connections;
    public final Map collections;
    public final Map collectionsByName2;
    public final Map namedMaps;
    public ObjectFormatter objectSaver;
    public StringBuilder consoleBuffer;
    public final Vector valueStack;
    public ThreadLocal errorHolder;
    public ThreadLocal contextHolder;
    public Map collectionsByName;
    public Map globalMacros;
    public final int debugPort;
    public final Semaphore connectionSemaphore;
    public final Object debugLock;
    public List debugContexts;
    public ThreadLocal debugHolder;
    public List breakpoints;
    public final AtomicInteger requestCounter;
    public ContentSource isRuntimeEnabled;
    public List collectionList;
    public Map collectionCaches;
    public Map collectionListMap;
    public String visualConditions;
    public String deviceId;
    public final List openCollections;
    public boolean charWidthCompatibility;
    public final Map cachedCollections;
    public Map classCache;
    public Map defaultCollections;
    public boolean initialized2;
    public Context androidContext;
    public RuntimeObjectFactory errorObject;
    public boolean imageValuePrioritized;

    public static class ParcelCreator implements Parcelable.Creator
    {
        @Override
        public XoneApplication createFromParcel(Parcel parcel)
        {
            return new XoneApplication(parcel);
        }

        @Override
        public XoneApplication[] newArray(int size)
        {
            return new XoneApplication[size];
        }
    }

    /**
     * A null parent makes this instance its own resource loader. The main thread's debug context
     * is created here and is always the first entry of debugContexts.
     */
    public XoneApplication(ResourceLoader parent, Context context, RuntimeObjectFactory factory) {
        this.appPath = "";
        this.filesPath = "";
        this.defaultLanguage2 = ScriptLanguage.Javascript;
        this.platformName = "android";
        this.globalScope = new Hashtable();
        this.collPropCache = new ConcurrentHashMap();
        this.applicationId = "1";
        this.opIdLength = 100;
        this.rowIdLength = 35;
        this.autoCommit = true;
        this.cssExtendsCollectionSelectors = false;
        this.cacheEnabled = true;

        this.runningThreads = new HashSet();
        Utils.logLine("AcmeAndroidFramework", "A new AppData is being instantiated.");
        this.applicationParent = parent;
        if (this.applicationParent == null) {
            this.applicationParent = this;
        }

        this.androidContext = context;
        this.initialized = false;
        this.errorObject = factory;
        this.appName = "Acme Android  Application";
        this.connections = new Hashtable();
        this.collections = new Hashtable();
        this.collectionsByName2 = new Hashtable();
        this.namedMaps = new Hashtable();
        this.objectSaver = new ObjectFormatter();
        this.consoleBuffer = new StringBuilder();
        this.valueStack = new Vector();
        this.errorHolder = new ThreadLocal();
        this.contextHolder = new ThreadLocal();
        this.collectionsByName = new Hashtable();
        this.globalMacros = new Hashtable();
        this.debugPort = 7797;
        // One permit, so only one holder of the connection semaphore at a time.
        this.connectionSemaphore = new Semaphore(1);
        this.debugLock = new Object();
        this.debugContexts = new ArrayList();
        this.debugHolder = new ThreadLocal();
        this.debugHolder.set(new ViewState("MainThread"));
        this.getDebugContext().setMaxLength(4);
        this.debugContexts.add(this.getDebugContext());
        this.breakpoints = new ArrayList();
        this.requestCounter = new AtomicInteger(0);
        this.isRuntimeEnabled = new LocaleStrings("EN");
        this.collectionList = new ArrayList();
        this.collectionCaches = new Hashtable();
        this.collectionListMap = new Hashtable();
        this.visualConditions = "";
        this.deviceId = "";
        this.openCollections = new ArrayList();
        this.charWidthCompatibility = false;
        this.imageValuePrioritized = false;
        this.cachedCollections = new Hashtable();
        this.classCache = new Hashtable();
        this.defaultCollections = new Hashtable();
        this.initialized2 = true;
        this.runningThreads.clear();
    }

    /**
     * Yields null instead of throwing when the host is not available.
     */
    public static RuntimeHost getCurrentRuntime()
    {
        try
        {
            return RuntimeHost.getInstance();
        }
        catch (IllegalStateException e)
        {
            return null;
        }
    }

    /**
     * Atomic, so concurrent callers never receive the same id.
     */
    public static int nextId() {
        return idCounter.addAndGet(1);
    }

    public static HashSet buildKeywordSet() {
        HashSet keywords = new HashSet();
        keywords.add("mapcol");
        keywords.add("mapfld");
        keywords.add("bit");
        keywords.add("formula");
        keywords.add("name");
        keywords.add("group");
        keywords.add("frame");
        keywords.add("type");
        keywords.add("linkedto");
        keywords.add("linkedfield");
        return keywords;
    }

    /**
     * Lookup order: built-in VBS runtime functions, then the factory, then the timer/now/date/time
     * names compared case-insensitively. Unknown names yield null. Each of the four names reuses
     * one cached Variable, so every call overwrites the value earlier callers hold.
     */
    private IRuntimeObject createVbsFunctionsHelper(String functionName) {
        if (this.debugSettings == null) {
            this.debugSettings = new VbsRuntimeFunctions(this);
        }

        if (this.debugSettings.isKnownFunction(functionName)) {
            return this.debugSettings;
        }

        if (this.errorObject != null && this.errorObject.createRuntimeObject(functionName) != null) {
            return this.errorObject.createRuntimeObject(functionName);
        }

        String name = functionName.toLowerCase();
        if (name.equals("timer")) {
            if (this.timerContext == null) {
                this.timerContext = new Variable(functionName, null, this);
            }

            Variable timer = this.timerContext;
            try {
                timer.setValue(this.secondsSinceMidnight());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return timer;
        }

        if (name.equals("now") || name.equals("date") || name.equals("time")) {
            Calendar calendar = Calendar.getInstance();
            Variable dateVar;

            if (name.equals("date")) {
                CalendarUtils.clearTimeOfDay(calendar);
                if (this.dateContext == null) {
                    this.dateContext = new Variable(functionName, null, this);
                }

                try {
                    this.dateContext.setValue(calendar);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                dateVar = this.dateContext;
            } else if (name.equals("time")) {
                // Calendar fields 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR. Zeroing them leaves
                // only the time of day meaningful.
                calendar.set(5, 0);
                calendar.set(2, 0);
                calendar.set(1, 0);
                if (this.collectionsMapping == null) {
                    this.collectionsMapping = new Variable(functionName, null, this);
                }

                try {
                    this.collectionsMapping.setValue(calendar);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                dateVar = this.collectionsMapping;
            } else {
                if (this.timeContextNow == null) {
                    this.timeContextNow = new Variable(functionName, null, this);
                }

                try {
                    this.timeContextNow.setValue(calendar);
                } catch (Exception ex) {
                    // ignored
                }

                dateVar = this.timeContextNow;
            }

            try {
                dateVar.setValue(calendar);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return dateVar;
        }
        return null;
    }

    /**
     * Reads the two characters at indexes 22 and 23 as an int. A non-empty value shorter than 24
     * characters throws StringIndexOutOfBoundsException; null or empty gives 0.
     */
    public static int readTwoDigitField(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        return ValueConverter.toInt(value.substring(22, 24));
    }

    /**
     * Reads the four characters at indexes 18 to 21 as an int. A non-empty value shorter than 22
     * characters throws StringIndexOutOfBoundsException; null or empty gives 0.
     */
    public static int readFourDigitField(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        return ValueConverter.toInt(value.substring(18, 22));
    }

    /**
     * Returns the first exact, case-sensitive name match, or null. A null fileName throws
     * NullPointerException if the list is not empty.
     */
    public static StyleSheet findCssParserByName(String fileName, List parsers) {
        for (StyleSheet parser : (List<StyleSheet>) parsers) {
            if (fileName.compareTo(parser.getName()) == 0) {
                return parser;
            }
        }
        return null;
    }

    public static HashSet buildFlagSet() {
        HashSet flags = new HashSet();
        flags.add("connection");
        flags.add("objname");
        flags.add("updateobj");
        flags.add("progid");
        flags.add("stringkey");
        flags.add("loadall");
        flags.add("withopen");
        flags.add("idfieldname");
        flags.add("useextdata");
        return flags;
    }

    /**
     * In "strong" security mode, matched case-insensitively, the exact name "XoneUser" maps to
     * "XoneStrongUser"; every other name passes through.
     */
    public String getUserCollectionName(String collectionName) {
        return !TextUtils.isEmpty(this.securityMode) && this.securityMode.equalsIgnoreCase("strong") && TextUtils.equals(collectionName, "XoneUser")
                ? "XoneStrongUser" : collectionName;
    }

    public final ScriptBlock resolveDataSource(String name) {
        return (ScriptBlock) this.dataSources.get(name);
    }

    /**
     * A CssParseException propagates unchanged; any other parse failure becomes code -100 with the
     * stack trace in the message. The cache file is written only after a successful parse, and
     * every exception leaves as a runtime exception.
     */
    public final StyleSheet loadCssFile(File sourceFile, File cacheFile, String fileName, String basePath, boolean strictMode) {
        try {
            InputStream stream = this.applicationParent.getResourceStream(fileName, this.encryptFiles);
            if (stream == null) {
                throw new CodedException(-100, "File not Found: " + fileName);
            }
            StyleSheet parser;
            try {
                parser = new StyleSheet(fileName, stream, basePath, strictMode);
            } catch (CssParseException e) {
                throw e;
            } catch (Exception e) {
                String stackTrace = Utils.getStackTraceText(e);
                throw new CodedException(-100, e, "Error loading CSS file: " + fileName + "\r\n" + stackTrace);
            }
            // Cache the parsed stylesheet together with the checksum of its source file
            PersistableBundleCompat bundle = new PersistableBundleCompat();
            bundle.putString("crc", Utils.computeFileHash(sourceFile, "crc", false));
            bundle.putParcelable("data", parser);
            bundle.saveToBinaryFile(cacheFile, 2);
            return parser;
        } catch (Exception e) {
            throw Throwables.toRuntimeException(e);
        }
    }

    /**
     * Keeps one NamedIntSet per module in breakpoints, created on the first breakpoint for that
     * module.
     */
    @Override
    public void AddBreakpoint(String module, int line)
    {
        NamedIntSet definition = this.findDefinitionByName(module);
        if (definition == null) {
            if ((definition = this.findDefinitionByName(module)) == null) {
                definition = new NamedIntSet(module);
                this.breakpoints.add(definition);
            }
        }
        definition.addIndex(line);
    }

    @Override
    public void AddNewCssParserByFileName(StyleSheet parser)
    {
        if (parser == null) {
            return;
        }
        this.collectionList.add(parser);
    }

    /**
     * Each condition is appended with a ":" prefix, so "" becomes ":a" and then ":a:b". Every
     * cached property and style lookup depends on the condition string, so all caches are dropped
     * before the descriptors are rebuilt.
     */
    @Override
    public void AddVisualCondition(String conditions)
    {
        if (StringUtils.isEmpty(conditions)) {
            return;
        }
        this.visualConditions = this.visualConditions + ":" + conditions;
        this.collPropCache.clear();
        this.collectionCaches.clear();
        Set<String> keys = this.collections.keySet();
        for (String collectionName : keys){
            XoneDataCollection currentCollection = (XoneDataCollection) this.collections.get(collectionName);
            if (currentCollection != null){
                currentCollection.ClearCaches();
            }
        }
        this.buildVisualConditionDescriptors();
    }

    /**
     * Code -92119; the localized message gets the function name in place of {0}.
     */
    public final void checkParamCount(String functionName, Object[] params, int expected){
        if (params.length != expected) {
            String errorMessage = this.isRuntimeEnabled.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
            throw new CodedException(-92119, errorMessage.replace("{0}", functionName));
        }
    }

    /**
     * Descriptors are computed once per trimmed condition string and cached in cachedCollections.
     * Parts are visited in pairs from both ends towards the middle. For ":a:b", split gives ["",
     * "a", "b"], so addColonPaths runs with (0,2) and then (1,1).
     */
    public final void buildVisualConditionDescriptors(){
        String conditionKey = this.visualConditions.trim();
        if (StringUtils.isEmpty(conditionKey)) {
            return;
        }

        if (this.cachedCollections.containsKey(conditionKey)) {
            return;
        }

        String[] conditionParts = this.visualConditions.split(":");
        ArrayList<String> buffer = new ArrayList<String>();
        int startIndex = 0;
        int endIndex = conditionParts.length - 1;

        while (startIndex <= endIndex) {
            this.addColonPaths(conditionParts, startIndex, endIndex, buffer);
            startIndex++;
            endIndex--;
        }
        this.cachedCollections.put(conditionKey, buffer);
    }

    public String getApplicationName2()
    {
        return this.entIdColl;
    }

    @Override
    public void Break(boolean enabled)
    {
        ViewState context = this.getDebugContext();
        context.setMultiline(true);
        context.setSelectable(true);
        context.setCheckable(enabled);
        context.setMaxLength(1);
    }

    /**
     * Code -92113 only for a null array; an empty array passes.
     */
    public final void checkParamsNotNull(String functionName, Object[] params){
        if (params == null) {
            throw new CodedException(-92113, "Error de ejecución. Faltan parámetros para '" + functionName + "'");
        }
    }

    /**
     * Returns null when the source is unknown or unresolved. Otherwise every item name is written
     * followed by a 0 byte, so names "a" and "bc" give a,0,bc,0.
     */
    public final byte[] buildLookupBytes(byte[] rawAccessor){
        ValueHolder holder = this.resolveDataSource(StringUtils.toStringUtf8(rawAccessor));
        if(holder == null) return null;
        if(!holder.isResolved()) return null;
        int iterador = holder.getToken().getItems().getCount();

        ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();

        for(int idx = 0; idx < iterador; idx++){
            String currLookup = holder.getToken().getItemName(idx);
            try {
                StringUtils.writeStringTo(currLookup, streamBuffer);
                streamBuffer.write(0);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        byte[] res = streamBuffer.toByteArray();
        Utils.closeQuietly(streamBuffer);
        return res;
    }

    /**
     * Macros are applied only when "##" occurs. replaceAll treats each key as a regular expression
     * and each value as a replacement pattern, so "$" and "\" in them are special. Hashtable
     * iteration order is unspecified, so overlapping macros may resolve in any order.
     */
    public String applySubstitutions(String identifier) {
        if (!identifier.contains("##")) {
            return identifier;
        }

        Set<String> keys = this.globalMacros.keySet();
        for (String placeHolder : keys) {
            identifier = identifier.replaceAll(placeHolder, (String) this.globalMacros.get(placeHolder));
        }

        return replaceUserPlaceholders(identifier);
    }

    /**
     * Looks at most two levels deep: the throwable itself, its direct cause, or the cause of an
     * InvocationTargetException cause. When the interrupt is unwrapped from a cause, the thread's
     * interrupt flag is set again. Returns null when nothing matches.
     */
    public final InterruptedException extractInterruptedException(Throwable throwable) {
        if (throwable instanceof InterruptedException) {
            return (InterruptedException)throwable;
        }
        Throwable actual = throwable.getCause();
        if (actual instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            return (InterruptedException)actual;
        }
        if (actual instanceof InvocationTargetException && (actual = actual.getCause()) instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            return (InterruptedException)actual;
        }
        return null;
    }

    /**
     * While a debugContext is set, breakpoints fire only on the thread whose own context equals
     * it. Other threads run through.
     */
    @Override
    public boolean CheckBreakpoint(String module, int line)
    {
        if (this.debugContext != null)
        {
            ViewState breakpointDebugContext = this.getDebugContext();
            if (!this.debugContext.equals(breakpointDebugContext)) {
                return false;
            }
        }

        NamedIntSet definition = this.findDefinitionByName(module);
        if (definition == null) {
            return false;
        }
        return definition.containsIndex(line);
    }

    /**
     * Does nothing when caching is disabled. Otherwise, afterwards an empty map always exists
     * under this name.
     */
    @Override
    public void ClearCollPropValueCache(String name)
    {
        if (!this.cacheEnabled) {
            return;
        }
        Map map = (Map) this.collPropCache.get(name);
        if (map != null) {
            map.clear();
        } else {
            map = new ConcurrentHashMap();
            this.collPropCache.put(name, map);
        }
    }

    /**
     * collectionCaches is dropped together with collPropCache so neither holds values computed
     * under the other's stale state.
     */
    @Override
    public void ClearCollPropValueCaches()
    {
        if (!this.cacheEnabled) {
            return;
        }
        this.collPropCache.clear();
        this.collectionCaches.clear();
    }

    /**
     * Errors are held per thread, so this reports only the calling thread's error.
     */
    @Override
    public boolean ContainsError(){
        if (errorHolder == null) {
            return false;
        }
        return null != errorHolder.get();
    }

    /**
     * Resets the per-connection identity fields; scriptDepth goes back to 0.
     */
    public final void clearConnectionState()
    {
        this.entIdColl = null;
        this.entIdLevel = null;
        this.entIdOwner = null;
        this.company = null;
        this.objectName = null;
        this.defaultLanguage = null;
        this.scriptDepth = 0;
        this.currencyObject = null;
    }

    /**
     * Any failure, including a null currentUser, leaves the text unchanged.
     */
    public String replaceUserPlaceholders(String text)
    {
        String result = text;

        if (text.contains("##USER_")) {
            try {
                result = currentUser.replaceFieldMacros(text, "##USER_");
            } catch (Exception e) {
            }
        }

        return result;
    }

    public boolean isRunning2() {
        return this.replicating;
    }

    @Override
    public String DevelopObjectValue(Object value, String format)
    {
        return this.objectSaver.formatSqlValue(value, format, true);
    }

    public void clearErrors(){
        if(this.ContainsError()){
            this.getError().Clear();
        }
    }

    /**
     * Packet layout: a varint line number first, then the module name read from byte offset 4.
     * isDebugMode routes the pair to setCounter instead of AddBreakpoint.
     */
    public final void processBreakpointRequest(byte[] data, boolean isDebugMode)
    {
        Utils.logLine("AcmeDebug.log", "Enter ProcessAddOrRemoveBreakpoint()");

        ByteArrayInputStream packetStream = new ByteArrayInputStream(data);
        int lineNumber;

        try {
            lineNumber = VarIntCodec.readVarInt(packetStream);
        } catch(IOException e){
            e.printStackTrace();
            return;
        } finally {
            Utils.closeQuietly(packetStream);
        }

        String scriptId = StringUtils.readString(data, 4, -1);
        Utils.logLine("AcmeDebug.log", "ProcessAddOrRemoveBreakpoint Module=" + scriptId + " Line=" + String.valueOf(lineNumber));
        if (isDebugMode) {
            this.setCounter(scriptId, lineNumber);
        } else {
            this.AddBreakpoint(scriptId, lineNumber);
        }
        
        Utils.logLine("AcmeDebug.log", "Exit ProcessAddOrRemoveBreakpoint()");
    }

    /**
     * Same framing as buildLookupBytes: each data source name is followed by a 0 byte, and an
     * empty map gives an empty array.
     */
    public final byte[] serializeSourceNames(){
        ByteArrayOutputStream streamResult = new ByteArrayOutputStream();
        Set<String> listOfSourceNames = this.dataSources.keySet();

        for(String identifier : listOfSourceNames){

            try {
                StringUtils.writeStringTo(identifier, streamResult);
            } catch (IOException e) {
                e.printStackTrace();
            }

            streamResult.write(0);
        }
        
        byte[] res = streamResult.toByteArray();
        Utils.closeQuietly(streamResult);
        return res;
    }

    /**
     * Wraps the expression as an assignment to xpr_debug_result inside a block named
     * ###evaluate###. It is evaluated only while some debug context is editing, and the first such
     * context in debugContexts wins. The response is plain text: a parse message, "Empty" for a
     * null result, or "Unknown" when the block is not a DebugEvaluate.
     */
    public final byte[] evaluateExpression(byte[] data){
        String scriptBuffer = "\r\nxpr_debug_result=" + StringUtils.toStringUtf8(data) + "\r\n";
        ScriptSource scriptSource = new ScriptSource("###evaluate###",isRuntimeEnabled);
        scriptSource.appendText(scriptBuffer);
        ScriptBlock codeBlock = null;

        try {
            codeBlock = scriptSource.findBlock("###evaluate###");
            if(codeBlock == null){
                // 23 is the length of "Expression Syntax Error": 10 + 1 + 6 + 1 + 5 characters.
                byte[] errorResponse = new byte[23];
                StringUtils.encodeInto("Expression Syntax Error", errorResponse, 0);
                return errorResponse;
            }
        } catch (SourceParseException e) {
            String errorMessage = e.getMessage();
            byte[] errorResponse = new byte[errorMessage.length()];
            StringUtils.encodeInto(errorMessage, errorResponse, 0);
            return errorResponse;
        }

        ViewState activeDebugContext = null;
        try {
            for (int debugCounter = 0, debugContextsCount = this.debugContexts.size(); debugCounter < debugContextsCount; ++debugCounter) {
                ViewState currentDebugContext = (ViewState)this.debugContexts.get(debugCounter);
                if (currentDebugContext.isEditing()) {
                    activeDebugContext = currentDebugContext;
                    break;
                }
            }
            if (activeDebugContext != null && activeDebugContext.isEditing()) {
                // The validator is published on this thread only for the duration of bind, then
                // removed so later work on the thread does not see it.
                this.contextHolder.set(activeDebugContext.getValidator());
                codeBlock.bind(this);
                this.contextHolder.remove();
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                return e.getMessage().getBytes();
            }
            return "Null Pointer.".getBytes();
        }
        String result = null;
        if (codeBlock instanceof DebugEvaluate) {
            final Object o = ((DebugEvaluate)codeBlock).getResult();
            result = ((o == null) ? "Empty" : o.toString());
        }
        else {
            result = "Unknown";
        }
        byte[] returnValue = new byte[result.length()];
        StringUtils.encodeInto(result, returnValue, 0);
        return returnValue;
    }

    /**
     * Falls back to objectPrefix2 when there is no current connection.
     */
    public String getConnectionPrefix(){
        XoneConnectionData currentConnection = this.GetConnection();
        if(currentConnection != null) return currentConnection.getPrefix();
        return this.objectPrefix2;
    }

    @Override
    public StyleSheet FindCssParserByFileName(String cssFile)
    {
        return findCssParserByName(cssFile, this.collectionList);
    }

    /**
     * Names in defaultFlagSet (for "coll" keys) and defaultKeywordSet (for "prop" keys) are never
     * resolved from CSS. With active visual conditions, the condition-specific lists are searched
     * in descriptor order before the base list.
     */
    @Override
    public StyleBlock FindStylesheetByClassName(String rawKey,String classPath){
        if (rawKey.startsWith("coll.") || rawKey.equals("coll")) {
            if (defaultFlagSet.contains(classPath)) return null;
        } else if (rawKey.startsWith("prop.") || rawKey.equals("prop")) {
            if (defaultKeywordSet.contains(classPath)) return null;
        }
        if (StringUtils.isEmpty(visualConditions)) {
            return this.findStyleSheet(rawKey, classPath, collectionList);
        }
        if (collectionListMap != null && !collectionListMap.isEmpty()) {
            String queryKey = this.visualConditions.trim();
            List parsers = (List)this.cachedCollections.get(queryKey);
            // With no cached descriptors for the current conditions this returns null, without
            // falling back to the base list.
            if (parsers == null) {
                return null;
            }
            for (String parserKey : (List<String>) parsers) {
                if (this.collectionListMap.containsKey(parserKey)) {
                    final StyleBlock styleBlock = this.findStyleSheet(rawKey, classPath, (List) this.collectionListMap.get(parserKey));
                    if (styleBlock != null) {
                        return styleBlock;
                    }
                }
            }
        }
        return this.findStyleSheet(rawKey, classPath, this.collectionList);
    }

    /**
     * Every stylesheet whose name matches exactly, case-sensitively, is searched, not only the
     * first.
     */
    @Override
    public StyleBlock FindStylesheetByFileAndClassName(String collectionName, String property)
    {
        final ArrayList<StyleSheet> matchingParsers = new ArrayList<StyleSheet>();
        for (StyleSheet cs : (List<StyleSheet>) this.collectionList) {
            if (collectionName.compareTo(cs.getName()) == 0) {
                matchingParsers.add(cs);
            }
        }
        return this.findStyleSheetByFiles(property, matchingParsers);
    }

    /**
     * The name falls back to the node's "name" attribute, and null is returned when neither is
     * set. Any existing collection with that name is dropped before loading. If the new one then
     * fails to load, no collection is left under that name.
     */
    public XoneDataCollection createCollection2(String name, XmlNode node, int mode)
    {
        String collectionName = name;
        if (StringUtils.isEmpty(collectionName)) collectionName = node.getAttribute("name");
        if (StringUtils.isEmpty(collectionName)) return null;

        if (this.collections.containsKey(collectionName)) {
            XoneDataCollection collectionToRemove = (XoneDataCollection)this.collections.get(collectionName);
            this.collections.remove(collectionName);
        }

        XmlNode collectionProps = this.config.selectNode("collprops");
        if(collectionProps == null) return null;

        XmlNode newCollectionNode = collectionProps.createChildNode("coll", "name", collectionName);

        if(newCollectionNode != null){
            collectionProps.moveAfter(newCollectionNode, node);
        } else {
            collectionProps.addAttribute(node, node.getName(), "name", collectionName);
        }

        // Registered only after load() succeeds.
        XoneDataCollection createdCollection = new XoneDataCollection(this, node, mode);
        if (!createdCollection.load()) {
            return null;
        }
        this.collections.put(collectionName, createdCollection);
        return createdCollection;
    }

    public boolean isRetainResults()
    {
        return autoCommit;
    }

    /**
     * Index 0 is the top of the stack.
     */
    public void pushStackEntry(Object o){
        this.valueStack.insertElementAt(o, 0);
    }

    public String getPlatformName()
    {
        return "android";
    }

    @Override
    public String GetApplicationId()
    {
        return applicationId;
    }

    @Override
    public XmlNode GetConfigurationNode(){

        if(this.config == null) return null;
        final XmlNode confCollectionNode = this.config.selectNode("collprops");
        return confCollectionNode;
    }

    @Override
    public String GetCurrentVisualConditions()
    {
        return this.visualConditions;
    }

    /**
     * Looks up by the untrimmed condition string, while buildVisualConditionDescriptors stores
     * under the trimmed one.
     */
    @Override
    public List GetCurrentVisualConditionsDescriptors()
    {
        if (cachedCollections.containsKey(visualConditions)) {
            return (List)this.cachedCollections.get(visualConditions);
        }
        return null;
    }

    /**
     * Returns null when no dbms configuration or no matching entry exists. Each call builds a new
     * SqlDialect.
     */
    @Override
    public Object GetDbmsNode(String name)
    {
        if(this.dbmsNode == null) return null;
        XmlNode dbmsIncidentNode = this.dbmsNode.createChildNode("//dbms", "name", name);
        if(dbmsIncidentNode == null) return null;
        SqlDialect resultObject = new SqlDialect(dbmsIncidentNode);
        return resultObject;
    }
}
