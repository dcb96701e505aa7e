/*
 * Holds the application state that scripts and the host share. It reads the app configuration XML,
 * creates and registers database connections, loads and caches collections, stylesheets and
 * include scripts, and runs VBScript or JavaScript code with the global objects those scripts
 * expect. Scripts reach it through Invoke, which dispatches on lower-cased member names, or
 * through the @ScriptAllowed methods, while findMethodDef and getMethodSignature describe the
 * members. Per-thread state lives in ThreadLocals: the running Validator in contextHolder, the
 * XoneError in errorHolder and the debug ViewState in debugHolder, so helpers that read
 * contextHolder only work inside a runScript call on the same thread. A debugger thread started by
 * StartDebugging serves commands over a server socket and talks to script threads through flags on
 * the shared debugContext, guarded by debugLock; TerminateApp releases almost all of this state.
 */
package xone.runtime.core;

import app.io.VarIntCodec;
import app.config.AssistantConfig;
import css.CssParseException;
import css.StyleBlock;
import css.StyleSheet;
import app.data.SqlDialect;
import app.data.ViewState;
import debugger.DebugThread;
import app.core.ContentSource;
import app.core.Refreshable;
import app.core.ResourceLoader;
import app.core.RuntimeObjectFactory;
import app.core.ScriptEnvironment;
import app.core.ScriptLocale;
import app.core.SourceParseException;
import app.core.ValueHolder;
import app.core.XmlNode;
import app.error.Throwables;
import errors.CodedException;
import app.script.ScriptLanguage;
import script.vbs.DebugEvaluate;
import script.vbs.ScriptBlock;
import script.vbs.ScriptSource;
import script.vbs.Variable;
import security.SecurityConfig;
import app.util.CalendarUtils;
import app.util.LocaleStrings;
import app.util.ObjectFormatter;
import app.util.StringUtils;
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
import java.util.concurrent.ConcurrentHashMap;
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
import com.pelvera.db.commons.ConnectionDefaults;
import app.xml.XmlUtils;
import app.data.GpsConnectionData;
import app.data.RssConnectionData;
import app.data.DynamicConnectionData;
import app.data.HttpConnectionData;
import java.util.Locale;
import app.core.ScriptDispatcher;
import app.core.MethodSignature;
import script.vbs.PropertyReference;
import app.core.StateConstants;
import app.script.ScriptDescriptor;
import script.vbs.VbsLexer;
import com.pelvera.android.javascript.XOneJavascript;
import app.util.IniFile;
import app.data.ParamSet;
import app.data.UserInterfaceObject;
import app.data.Validator;
import app.core.JavaCompilerLoader;
import java.util.Collection;
import java.util.HashMap;
import org.mozilla.javascript.ScriptableObject;
import invocation.CallContext;
import exceptions.AuthenticationException;
import app.javascript.JsConversions;
import android.os.AsyncTask;
import app.xml.XmlElement;
import app.search.DbReader;
import app.config.JavascriptInclude;
import runtime.DebugCommand;
import app.core.Disposable;
import java.util.Collections;
import java.util.Date;
import org.mozilla.javascript.Scriptable;
import app.vbs.runtime.VbsFunction;
import app.xml.XmlDocument;
import script.vbs.ScriptUnit;
import android.app.Activity;
import android.util.Pair;
import com.pelvera.db.commons.DbResultSet;
import app.core.AppContext;
import app.core.Defaults;
import app.core.ErrorReporter;
import app.core.ScriptStack;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import xone.runtime.events.EventOnPushRegistered;
import script.vbs.BlockStatement;
import android.content.Intent;
import androidx.annotation.Keep;
import java.util.Arrays;
import components.AppComponent;
import org.mozilla.javascript.NativeObject;
import execution.ClassNameUtils;
import app.core.ActivityHost;
import app.core.IntentTarget;
import framework.ScriptHost;
import app.core.XmlNodeList;
import app.core.DebugListener;
import http.HttpClient;
import pinning.PinSet;
import security.DomainConfig;
import security.NetworkConfig;
import security.SslConfig;
import android.net.TrafficStats;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import com.android.xone.statesaver.StateBundle;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import app.data.CollectionLoadException;
import app.javascript.ScriptUtils;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArraySet;
import lombok.SneakyThrows;
import app.core.ResultLauncher;
import xone.runtime.callbacks.GoogleSignInTask;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import java.util.concurrent.Executor;
import xone.runtime.android.RestartActivity;
import app.error.ParcelUtils;
import errors.ScriptException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;
import app.core.ScriptExecutor;
import app.core.SignatureVerifier;

/**
 * Script-visible application object. findMethodDef holds the signature table that maps a runtime
 * object type and member name to a ScriptDescriptor.
 *
 * Script-visible application object that loads scripts, resolves names for the script runtime,
 * builds the allowed-user id list and answers the application properties scripts read and set.
 */
@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptEnvironment, IRuntimeObject, ResourceLoader, Refreshable, ScriptLocale, Parcelable {
    /**
     * Collection attribute names that FindStylesheetByClassName refuses to look up when the class
     * key is coll or starts with coll., so these attributes always come from the XML definition
     * and never from a stylesheet.
     */
    public static final HashSet defaultFlagSet = buildFlagSet();
    /**
     * Property attribute names that FindStylesheetByClassName refuses to look up when the class
     * key is prop or starts with prop., so stylesheets cannot override them.
     */
    public static final HashSet defaultKeywordSet = buildKeywordSet();
    /**
     * Shared counter behind nextId; it is incremented before each value is returned, so the first
     * id handed out is one above the starting value and ids are unique across threads.
     */
    public static final AtomicInteger idCounter = new AtomicInteger(268435456);
    /**
     * Parcelable factory; it rebuilds an application through the Parcel constructor, which
     * restores only pushExit, the app name and the collections and starts everything else afresh.
     */
    public static final Parcelable.Creator<XoneApplication> CREATOR = new ParcelCreator();
    /**
     * Object mapped from the company's IDMONEDA field; applyCompanyData sets it and getCurrency
     * returns it.
     */
    public XoneDataObject currencyObject;
    /**
     * Set by setSDCardPath and read back by getStartupScript, which also answers the script
     * property sdcardpath.
     */
    public String defaultEntryPoint;
    // The currently logged on user
    public XoneDataObject currentUser;
    public String entryPointName;
    /**
     * Comma-separated enterprise ids allowed for the current company, read by scripts as
     * allowedenterprises; applyCompanyData rebuilds it with buildEntIdCollection unless
     * entIdCollFixed is true.
     */
    public String entIdColl;
    /**
     * True when setUserIdColl received a non-empty list; refreshUserIds then keeps that list and
     * does not rebuild it from the Usuarios collection.
     */
    public boolean hasUpdates;
    /**
     * Enterprise id list built by buildEntIdLevel from the company's siblings; kept unchanged
     * while entIdLevelFixed is true.
     */
    public String entIdLevel;
    /**
     * Answers isRunning and the selectivereplication property; loadConfigFile sets it from the
     * selective-replication attribute, default false.
     */
    public boolean selectiveReplication;
    /**
     * The app configuration node in use; loadIncludes reads its include children and
     * loadSecurityConfig its include-security-config children.
     */
    public XmlNode appEntryCollection;
    /**
     * Parent enterprise id text from getParentIdString; applyCompanyData keeps the current value
     * while connectionsLoaded is true.
     */
    public String entIdOwner;
    /**
     * True after setEntIdLevel received a non-empty value, which stops applyCompanyData from
     * rebuilding entIdLevel.
     */
    public boolean entIdLevelFixed;
    /**
     * Application date mask; createConnectionData copies it into the main connection always and
     * into any other connection that has no mask of its own.
     */
    public String datemask;
    /**
     * Comma-separated user ids the current user may see, read by scripts as allowedusers and built
     * by buildUserIdString.
     */
    public String userIdColl;
    public String dataFormat;
    /**
     * True after setEntIdColl received a non-empty value, which stops applyCompanyData from
     * rebuilding entIdColl.
     */
    public boolean entIdCollFixed;
    /**
     * Table name of the company object, set by applyCompanyData and used as the table in the
     * enterprise hierarchy queries.
     */
    public String objectName;
    /**
     * Holds the company collection's id field name, set by applyCompanyData from getIdFieldName;
     * the enterprise queries use it as the id column.
     */
    public String defaultLanguage;
    /**
     * 1 when the company collection has stringkey set, else 0; passed as the second argument of
     * getObject when reading enterprise ids from result sets.
     */
    public int scriptDepth;
    /**
     * Database path from the master ini file, bd/gestion.db by default; getDataBasePath returns it
     * and getMainConnectionString resolves it to a file.
     */
    public String connString;
    /**
     * True after setEntIdOwner received a non-empty value, which stops applyCompanyData from
     * replacing entIdOwner.
     */
    public boolean connectionsLoaded;
    // Compiled VBScript include files, by path
    public Map dataSources;
    /**
     * Network security settings built by loadSecurityConfig from include-security-config files;
     * null when the app declares none, in which case applyNetworkPolicy does nothing.
     */
    public SecurityConfig securityConfig;
    public boolean busy;
    /**
     * Assistant settings read from app_ml.json by loadMlJson; stays null when that file is absent.
     */
    public AssistantConfig appMachineLearningData;
    /**
     * Set by pushObject(Object) when a script pushes a value with PushValueAndExit; the host reads
     * it through getPushExit.
     */
    public boolean pushExit;
    /**
     * Set at the start of TerminateApp and reported by isTerminating, so checkAppState refuses
     * work from then on; it is cleared again only when termination itself fails.
     */
    public boolean isLoaded;
    /**
     * Table prefix kept while there is no main connection; Initialize copies it into the
     * connection it creates, and getConnectionPrefix falls back to it.
     */
    public String objectPrefix;
    /**
     * True once any stylesheet has loaded, through a style node in the configuration or through
     * the script LoadCssFile call; isSilent returns it.
     */
    public boolean cssLoaded;
    /**
     * Set from the log-memory-usage attribute; when true, runScript writes a memory trace line at
     * each stage of a VBScript run.
     */
    public boolean debugRunning;
    public boolean debugReset;
    /**
     * License text from the master ini file; InitMasterData accepts it only empty or exactly 24
     * characters long, and turns two fixed character ranges of it into the master and database
     * ids.
     */
    public String license;
    /**
     * Master id kept for the main connection when applyLengths runs before that connection exists;
     * createConnectionData applies it, with dbId, only when it is positive.
     */
    public int masterId;
    public String embeddedData;
    public int dbId;
    /**
     * When its value is strong, ignoring case, getUserCollectionName maps the collection name
     * XoneUser to XoneStrongUser.
     */
    public String securityMode;
    /**
     * Mapping version given to LoadConfigFile and returned by getMappingVersion; with 2,
     * findCollection2 looks for .xne collection files before .xml ones.
     */
    public int loadMode;
    /**
     * Login collection names keyed by visual condition descriptor or ##DEFAULT##, filled by
     * addLoginCollection and read by getLoginCollectionName.
     */
    public Map cacheMap;
    /**
     * Variable reused by every call to the now built-in, so repeated calls update one object
     * instead of creating new ones.
     */
    public Variable timeContextNow;
    public Variable dateContext;
    /**
     * Entry point collection names keyed by visual condition descriptor or ##DEFAULT##, filled by
     * addEntryPointCollection; created on first use.
     */
    public Map entryPointCollections;
    /**
     * Variable reused by every call to the time built-in.
     */
    public Variable collectionsMapping;
    /**
     * Parsed root nodes of collection include files keyed by file name, filled on demand by
     * cacheIncludeFile; loadCollIndex resets it.
     */
    public Map collFiles;
    /**
     * Variable reused by every call to the timer built-in.
     */
    public Variable timerContext;
    /**
     * Provider of the built-in VBScript functions, created on the first name lookup by
     * createVbsFunctionsHelper and dropped by TerminateApp.
     */
    public VbsRuntimeFunctions debugSettings;
    /**
     * Collection name to include file name, read from collindex.xml; null until loadCollIndex
     * runs, which the first findCollection2 call triggers.
     */
    public Map cachedValues;
    /**
     * Listening socket of the debugger; openDebugSocket binds it and StopDebugging or the end of
     * onRefresh closes it.
     */
    public ServerSocket debugServerSocket;
    /**
     * Passphrase, salt, isv, logon key and mask read by InitMasterData; TerminateApp clears and
     * drops the map.
     */
    public Map cryptoData;
    public boolean debugPending;
    /**
     * The debugger thread; isDebugging and getDebugger treat any non-null value as debugging
     * switched on, and onRefresh clears it when the thread ends.
     */
    public DebugThread debugBreakpoints;
    /**
     * Script optimization level, clamped to the range -1 to 13 by loadConfigFile and returned by
     * getScriptOptimizationLevel.
     */
    public int layoutCount;
    public boolean replicating;
    public boolean debugFlag;
    public String rootPath;
    public boolean debugMode;
    /**
     * Named sets of keys added by addToNamedSet; getInheritedSet merges a collection's set with
     * those of its parent collections.
     */
    public Map collectionSets;
    /**
     * Root node of the mappings document; its collprops child holds the collection definitions
     * that loadCollection and createCollection2 use.
     */
    public XmlNode config;
    public boolean sqlProfilerMode;
    /**
     * Script callbacks per event name, each stored as a Pair of callback and argument list; bind
     * adds to any event and registerPush to its two push events.
     */
    public Map collectionLists;
    public XmlNode dbmsNode;
    public int tabsMode;
    // If true, files are opened through the encrypted reader.
    public boolean encryptFiles;
    // The debug context that is currently stopped, if any
    public ViewState debugContext;
    /**
     * The current enterprise data object, set by applyCompanyData during logon and cleared by
     * clearConnectionState.
     */
    public XoneDataObject company;
    /**
     * Script-side user interface object bound as UI and ui; Initialize creates a
     * UserInterfaceObject when none has been set.
     */
    public IRuntimeObject userInterface;
    public String appPath = "";
    public String filesPath = "";
    public ScriptLanguage defaultLanguage2 = ScriptLanguage.Javascript;
    public final String platformName;
    /**
     * JavaScript includes keyed by their source text, so the same text is evaluated once until
     * loadIncludes clears the map; TerminateApp clears each include's cache.
     */
    public Map globalScope;
    /**
     * Collection property value caches, three levels deep as described at getCollPropValueCache;
     * dropped whenever visual conditions or stylesheets change, since cached values depend on
     * both.
     */
    public final Map collPropCache;
    public String applicationId;
    /**
     * Id lengths that createConnectionData copies into the main connection; InitMasterData reads
     * new values from the ini file with the same defaults of 100 and 35.
     */
    public int operIdLength;
    public int rowIdLength;
    /**
     * Set from css-get-node-attrs-from-coll-class, default true, and returned by isRetainResults.
     */
    public boolean autoCommit;
    public boolean cssExtendsDefaultNodes;
    /**
     * When false, the property and tag caches are neither cleared nor handed out, and getMapValues
     * and getTagSet return null.
     */
    public boolean cacheEnabled;
    /**
     * Async tasks registered by addToRunningThreads; cancelRunningThreads cancels them all with
     * interruption when the app terminates.
     */
    public final Set runningThreads;
    /**
     * Loader used to open and read every app file; with no parent given the object is its own
     * loader and its openStream reads class resources.
     */
    public ResourceLoader applicationParent;
    public boolean initialized;
    public String appName;
    public Map connections;
    /**
     * Loaded collections by name; GetCollection answers from this map and loads a collection on
     * demand when its name is absent.
     */
    public final Map collections;
    /**
     * Alias map from a system collection name to the configured collection name, filled from
     * syscoll-name nodes and used by resolveAlias.
     */
    public final Map collectionsByName2;
    public final Map namedMaps;
    public ObjectFormatter objectSaver;
    /**
     * Text written to the script console, kept near 100000 characters at most by logToConsole and
     * returned by getOutput.
     */
    public StringBuilder consoleBuffer;
    /**
     * Values pushed by scripts; the newest value sits at index 0, where pushes insert and PopValue
     * removes.
     */
    public final Vector valueStack;
    /**
     * Holds each thread's XoneError; getError creates one on first use, so every thread sees its
     * own error state.
     */
    public ThreadLocal errorHolder;
    /**
     * Holds each thread's Validator for the VBScript run in progress; getStack, putRuntimeObject,
     * findObject and similar helpers read it and fail on a thread that is not running a script.
     */
    public ThreadLocal contextHolder;
    // Registered methods, grouped by a lower-cased group name and then by lower-cased method name
    public Map collectionsByName;
    /**
     * Macro name to value; applySubstitutions replaces the names in SQL text, getSystemValue looks
     * them up, and loadConfigFile adds ##VERSION##.
     */
    public Map globalMacros;
    /**
     * Fixed TCP port that openDebugSocket binds for the debugger client.
     */
    public final int debugPort;
    public final Semaphore connectionSemaphore;
    /**
     * Guards the debugContext field, which script threads and the debugger thread both read and
     * replace.
     */
    public final Object debugLock;
    // The debug data of every thread that asked for it
    public List debugContexts;
    /**
     * Holds each thread's debug state; getDebugContext creates one on first use and also adds it
     * to debugContexts.
     */
    public ThreadLocal debugHolder;
    /**
     * One NamedIntSet per module name, holding breakpoint line numbers; the set is searched
     * linearly by findDefinitionByName.
     */
    public List breakpoints;
    /**
     * Number of VBScript runs inside runScriptInContext right now, logged each time it changes.
     */
    public final AtomicInteger requestCounter;
    /**
     * Localized message texts; error paths read a key here and pass an English default used when
     * the key is missing.
     */
    public ContentSource messages;
    /**
     * Stylesheets loaded without conditions, searched from the last added to the first so later
     * files win.
     */
    public List collectionList;
    /**
     * Tag sets per collection name, handed out by getTagSet and dropped with the other caches.
     */
    public Map collectionCaches;
    /**
     * Conditional stylesheets keyed by the conditions string they were loaded with;
     * FindStylesheetByClassName reaches them through the visual condition descriptors.
     */
    public Map collectionListMap;
    /**
     * Colon-separated active visual conditions such as tablet:vertical; the is* checks split it
     * and match whole items.
     */
    public String visualConditions;
    /**
     * Base visual conditions stored by the last SetVisualConditions call with replaceAll; calls
     * without replaceAll append to this base.
     */
    public String deviceId;
    public final List openCollections;
    public boolean charWidthCompatibility = false;
    /**
     * Descriptor lists keyed by the trimmed visual conditions string, built once per string by
     * buildVisualConditionDescriptors.
     */
    public final Map cachedCollections;
    /**
     * Compiled script blocks for source names starting with @, reused by runScriptInContext
     * instead of compiling again.
     */
    public Map classCache;
    /**
     * Runtime objects bound by name into every VBScript run next to This, User and the other
     * globals.
     */
    public Map defaultCollections;
    public boolean initialized2;
    public Context androidContext;
    /**
     * Runtime object factory; createVbsFunctionsHelper asks it for built-ins, createObject creates
     * objects through it and getSession returns it.
     */
    public RuntimeObjectFactory errorObject;
    public boolean imageValuePrioritized = false;
    private static final String COMPONENT_TAG = "XOneScript";
    public String consoleOutput;
    public boolean restartPending;
    public boolean syncPending;
    public String entIdLevelVal;
    public Map sharedValues;
    public String scriptPath;
    private final static String LOG_TAG = "XOneAndroidFramework";
    /**
     * Key of the fallback entry in the entry point and login collection maps.
     */
    private final static String DEFAULT_FIELD_LANGUAGE = "##DEFAULT##";
    /**
     * File download URL read from the master ini file.
     */
    public String fileDownloadUrl;
    public String statusText;
    public boolean ready;
    public Variable scriptVariable;
    public Variable debugVariable;
    public AppComponent appComponent;
    /**
     * When non-empty it is returned by getEntryPointCollection before any configured entry point;
     * Login sets it to the collection it used.
     */
    public String overridenEntryPoint;
    public ScriptHost scriptHost;
    public VbsRuntimeFunctions runtimeFunctions;
    public String appFolder;
    public Map collChanged;
    public boolean isCxmlEditing;
    public String title;
    public boolean started;
    public Map inheritedSets;
    public Map nodeMaps;
    // Break flags, handed to the next debug context requested and then reset.
    public boolean breakPending;
    /**
     * breakPending goes to the selectable flag and breakAll to the checkable flag of the receiving
     * debug state.
     */
    public boolean breakRequested;
    public boolean breakAll;
    public Map valueMaps;
    public int pendingCount;

    /**
     * Parcelable creator registered as CREATOR.
     */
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
     * Sets the defaults, then builds the shared maps and per-thread holders; the constructing
     * thread's debug state is created here, named MainThread, set to step mode 4 and registered
     * first in debugContexts.
     */
    public XoneApplication(ResourceLoader parent, Context context, RuntimeObjectFactory factory) {
        this.appPath = "";
        this.filesPath = "";
        this.defaultLanguage2 = ScriptLanguage.Javascript;
        this.platformName = "android";
        this.globalScope = new Hashtable();
        this.collPropCache = new ConcurrentHashMap();
        this.applicationId = "1";
        this.operIdLength = 100;
        this.rowIdLength = 35;
        this.autoCommit = true;
        this.cssExtendsDefaultNodes = false;
        this.cacheEnabled = true;

        this.runningThreads = new HashSet();
        Utils.logLine("AcmeAndroidFramework", "A new AppData is being instantiated.");
        this.applicationParent = parent;
        // With no parent loader the object loads files itself; its openStream then reads class
        // resources and its readText returns null.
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
        this.connectionSemaphore = new Semaphore(1);
        this.debugLock = new Object();
        this.debugContexts = new ArrayList();
        this.debugHolder = new ThreadLocal();
        // The holder is filled before getDebugContext runs, which otherwise would create a
        // Thread:-named state and register it on its own, leaving the next line to add it a second
        // time.
        this.debugHolder.set(new ViewState("MainThread"));
        this.getDebugContext().setMaxLength(4);
        this.debugContexts.add(this.getDebugContext());
        this.breakpoints = new ArrayList();
        this.requestCounter = new AtomicInteger(0);
        this.messages = new LocaleStrings("EN");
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
     * Returns the default FirebaseApp, or null when none has been initialized, which FirebaseApp
     * signals with IllegalStateException; registerPush uses the null to decide whether to
     * initialize one with its options.
     */
    public static FirebaseApp getCurrentRuntime()
    {
        try
        {
            return FirebaseApp.getInstance();
        }
        catch (IllegalStateException e)
        {
            return null;
        }
    }

    /**
     * Atomic increment, so concurrent callers never get the same value; the first call returns
     * 268435457.
     */
    public static int nextId() {
        return idCounter.addAndGet(1);
    }

    /**
     * Builds the prop attribute names listed in defaultKeywordSet.
     */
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
     * Resolves a built-in name in this order: the VBScript runtime functions, then the runtime
     * object factory, then timer, now, date and time, which return a cached Variable refreshed
     * with the current value. Returns null when nothing matches, so findObject goes on to script
     * functions.
     */
    private IRuntimeObject createVbsFunctionsHelper(String functionName) {
        if (this.debugSettings == null) {
            this.debugSettings = new VbsRuntimeFunctions(this);
        }

        if (this.debugSettings.isKnownFunction(functionName)) {
            return this.debugSettings;
        }

        // The returned object is the one produced by the second createRuntimeObject call.
        if (this.errorObject != null && this.errorObject.createRuntimeObject(functionName) != null) {
            return this.errorObject.createRuntimeObject(functionName);
        }

        // Name matching for the four clock built-ins ignores case; the Variables keep the spelling
        // of the first call.
        String name = functionName.toLowerCase();
        // timer yields the seconds since midnight as computed by secondsSinceMidnight.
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

            // date keeps today's date and zeroes the time of day.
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
                // time zeroes the day of month, month and year (Calendar fields 5, 2 and 1), so
                // only the time of day carries meaning.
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
                // Any other name reaching here is now, which keeps the full current date and time;
                // a failure setting it is ignored without printing.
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
     * Reads characters 22 and 23 of the text as an integer; empty text gives 0. InitMasterData
     * passes the license through it as the database id, and only accepts licenses of exactly 24
     * characters, so the range exists.
     */
    public static int readTwoDigitField(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        return ValueConverter.toInt(value.substring(22, 24));
    }

    /**
     * Reads characters 18 to 21 of the text as an integer; empty text gives 0. InitMasterData
     * passes the result as the master id.
     */
    public static int readFourDigitField(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        return ValueConverter.toInt(value.substring(18, 22));
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first stylesheet with that name or
     * null.
     */
    public static StyleSheet findCssParserByName(String fileName, List parsers) {
        for (StyleSheet parser : (List<StyleSheet>) parsers) {
            if (fileName.compareTo(parser.getName()) == 0) {
                return parser;
            }
        }
        return null;
    }

    /**
     * Builds the coll attribute names listed in defaultFlagSet.
     */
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
     * Example: with securityMode Strong, the name XoneUser becomes XoneStrongUser; every other
     * name, or any other mode, is returned unchanged.
     */
    public String getUserCollectionName(String collectionName) {
        return !TextUtils.isEmpty(this.securityMode) && this.securityMode.equalsIgnoreCase("strong") && TextUtils.equals(collectionName, "XoneUser")
                ? "XoneStrongUser" : collectionName;
    }

    /**
     * Looks a compiled VBScript include up by path; returns null for an unknown path.
     */
    public final ScriptBlock resolveDataSource(String name) {
        return (ScriptBlock) this.dataSources.get(name);
    }

    /**
     * Parses the stylesheet named fileName and writes it, with the CRC of sourceFile, into
     * cacheFile so loadCachedCss can reuse it while the source is unchanged. A file that cannot be
     * opened raises CodedException -100, CSS parse errors pass through as they are, and other
     * parse failures are wrapped with their stack trace.
     */
    public final StyleSheet loadCssFile(File sourceFile, File cacheFile, String fileName, String basePath, boolean strictMode) {
        try {
            InputStream stream = this.applicationParent.openStream(fileName, this.encryptFiles);
            if (stream == null) {
                throw new CodedException(-100, "File not Found: " + fileName);
            }
            StyleSheet parser;
            try {
                parser = new StyleSheet(fileName, stream, basePath, strictMode);
            } catch (CssParseException e) {
                throw e;
            } catch (Exception e) {
                String stackTrace = Utils.stackTraceText(e);
                throw new CodedException(-100, e, "Error loading CSS file: " + fileName + "\r\n" + stackTrace);
            }
            // Cache the parsed stylesheet together with the checksum of its source file
            PersistableBundleCompat bundle = new PersistableBundleCompat();
            // The checksum stored here is what loadCachedCss compares against the source file on
            // the next load.
            bundle.putString("crc", Utils.computeFileChecksum(sourceFile, "crc", false));
            bundle.putParcelable("data", parser);
            bundle.saveToBinaryFile(cacheFile, 2);
            return parser;
        } catch (Exception e) {
            // Every failure, including one writing the cache file, is rethrown through
            // Throwables.propagate.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Adds a line to the module's breakpoint set, creating and registering the set the first time
     * the module gets a breakpoint.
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

    /**
     * Appends an unconditional stylesheet; a null parser is ignored. Lookups scan from the end, so
     * this sheet takes priority over earlier ones.
     */
    @Override
    public void AddNewCssParserByFileName(StyleSheet parser)
    {
        if (parser == null) {
            return;
        }
        this.collectionList.add(parser);
    }

    /**
     * Appends a condition to the active list, then drops every property cache and each
     * collection's caches, since style lookups depend on the conditions, and rebuilds the
     * descriptors. Example: tablet plus vertical gives tablet:vertical; from an empty list the
     * result starts with a colon.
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
     * Throws CodedException -92119 with the localized message naming the function when the
     * argument count is not the expected one.
     */
    public final void checkParamCount(String functionName, Object[] params, int expected){
        if (params.length != expected) {
            String errorMessage = this.messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
            throw new CodedException(-92119, errorMessage.replace("{0}", functionName));
        }
    }

    /**
     * Builds, once per trimmed conditions string, the ordered list of colon-joined condition runs
     * used to choose conditional stylesheets, entry points and login collections. Example: a:b:c
     * gives a:b:c, a:b, a, b:c, c and then b, so longer runs are tried before their parts.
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

        // The range narrows from both ends each pass; the middle item alone is added last when the
        // count is odd.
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

    /**
     * Marks the calling thread's debug state to stop before its next instruction: step mode 1 with
     * multiline and selectable set, and the checkable flag, later read by getPropagateBreak,
     * holding enabled.
     */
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
     * Throws CodedException -92113 when a script call passed no parameter array at all.
     */
    public final void checkParamsNotNull(String functionName, Object[] params){
        if (params == null) {
            throw new CodedException(-92113, "Error de ejecución. Faltan parámetros para '" + functionName + "'");
        }
    }

    /**
     * Answers the debugger's GetModuleCode: the argument is a module path decoded as UTF-8, and
     * the reply holds each source line of that VBScript include followed by a zero byte. Returns
     * null for an unknown module or one whose token is not resolved.
     */
    public final byte[] buildLookupBytes(byte[] rawAccessor){
        ValueHolder holder = this.resolveDataSource(StringUtils.toStringUtf8(rawAccessor));
        if(holder == null) return null;
        if(!holder.isResolved()) return null;
        int iterador = holder.getToken().getBuffer().getLineCount();

        ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();

        for(int idx = 0; idx < iterador; idx++){
            String currLookup = holder.getToken().getLine(idx);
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
     * Text without ## is returned as is. Otherwise each global macro name is replaced by its
     * value, then ##USER_ field macros are expanded. replaceAll treats names as regular
     * expressions and values as replacement strings. Example: with ##PREF## mapped to gen_, SELECT
     * * FROM ##PREF##users becomes SELECT * FROM gen_users.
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
     * Finds an InterruptedException at the top level, as the direct cause, or as the cause of an
     * InvocationTargetException cause; for the two nested cases it sets the thread's interrupt
     * flag again. Returns null when there is none.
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
     * While one thread is stopped in the debugger, breakpoints hit only on that thread; otherwise
     * the result is whether the module has a breakpoint at this line.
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
     * Empties the cache of one collection, or creates an empty one when absent so later lookups
     * find a map; does nothing while caching is off.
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
     * Drops all property value caches and tag sets at once; stylesheet changes call it because
     * cached values may come from CSS.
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
     * True when this thread has an error object, whatever its number; getError creates one on
     * first use, so after any getError call this stays true.
     */
    @Override
    public boolean ContainsError(){
        if (errorHolder == null) {
            return false;
        }
        return null != errorHolder.get();
    }

    /**
     * Forgets the company-derived state on logout: enterprise lists, company, table and id field
     * names, string-key flag and currency.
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
     * Expands ##USER_ macros from the current user's fields; any failure, including having no
     * logged user, leaves the text unchanged.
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

    /**
     * Formats a value as SQL literal text with the given date format through the ObjectFormatter.
     */
    @Override
    public String DevelopObjectValue(Object value, String format)
    {
        return this.objectSaver.formatSqlValue(value, format, true);
    }

    /**
     * Clears this thread's error only when one exists, so it never creates an error object.
     */
    public void clearErrors(){
        if(this.ContainsError()){
            this.getError().Clear();
        }
    }

    /**
     * Decodes a debugger breakpoint packet: a variable-length line number at the start, then the
     * module name read from the fixed offset 4 to the end. With isDebugMode true the breakpoint is
     * removed, otherwise added.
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
     * Answers GetModuleList: the path of every loaded VBScript include, each followed by a zero
     * byte, in map order.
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
     * Compiles the debugger's expression as an assignment to xpr_debug_result and runs it with the
     * Validator of the first thread that is inside a script run. Replies with the result text,
     * Empty for null, Unknown when the compiled block cannot report a result, or the text of any
     * error.
     */
    public final byte[] evaluateExpression(byte[] data){
        String scriptBuffer = "\r\nxpr_debug_result=" + StringUtils.toStringUtf8(data) + "\r\n";
        ScriptSource scriptSource = new ScriptSource("###evaluate###",messages);
        scriptSource.appendText(scriptBuffer);
        ScriptBlock codeBlock = null;

        try {
            codeBlock = scriptSource.findBlock("###evaluate###");
            if(codeBlock == null){
                // The 23-byte buffer holds exactly the 23 characters of the fixed message.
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
            // Binding needs the stopped thread's Validator in this thread's contextHolder; it is
            // removed afterwards so the debugger thread keeps no script context.
            if (activeDebugContext != null && activeDebugContext.isEditing()) {
                this.contextHolder.set(activeDebugContext.getValidator());
                try {
                    codeBlock.bind(this);
                } finally {
                    this.contextHolder.remove();
                }
            }
        } catch (Exception e) {
            // Any exception becomes the reply text; one without a message is reported as Null
            // Pointer.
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
     * Falls back to objectPrefix when there is no current connection.
     */
    public String getConnectionPrefix(){
        XoneConnectionData currentConnection = this.GetConnection();
        if(currentConnection != null) return currentConnection.getPrefix();
        return this.objectPrefix;
    }

    @Override
    public StyleSheet FindCssParserByFileName(String cssFile)
    {
        return findCssParserByName(cssFile, this.collectionList);
    }

    /**
     * Finds the style block for a class that defines the given property. With conditions active
     * and conditional sheets loaded, each cached descriptor is tried in order, longest runs first,
     * before the unconditional sheets; if no descriptors exist for the current conditions the
     * result is null without trying the unconditional sheets.
     */
    @Override
    public StyleBlock FindStylesheetByClassName(String rawKey,String classPath){
        if (rawKey.startsWith("coll.") || rawKey.equals("coll")) {
            if (defaultFlagSet.contains(classPath)) return null;
        } else if (rawKey.startsWith("prop.") || rawKey.equals("prop")) {
            if (defaultKeywordSet.contains(classPath)) return null;
        }
        if (StringUtils.isEmpty(visualConditions)) {
            return this.findStyleBlock(rawKey, classPath, collectionList);
        }
        if (collectionListMap != null && !collectionListMap.isEmpty()) {
            String queryKey = this.visualConditions.trim();
            List parsers = (List)this.cachedCollections.get(queryKey);
            if (parsers == null) {
                return null;
            }
            for (String parserKey : (List<String>) parsers) {
                if (this.collectionListMap.containsKey(parserKey)) {
                    final StyleBlock styleBlock = this.findStyleBlock(rawKey, classPath, (List) this.collectionListMap.get(parserKey));
                    if (styleBlock != null) {
                        return styleBlock;
                    }
                }
            }
        }
        return this.findStyleBlock(rawKey, classPath, this.collectionList);
    }

    /**
     * Searches only the stylesheets named collectionName, latest first, and returns the first
     * block named by the second argument; the block's properties are not checked.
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
        return this.findBlock(property, matchingParsers);
    }

    /**
     * Defines a collection at run time: the node is recorded under collprops, a XoneDataCollection
     * is built with the given mapping version, loaded and stored, replacing any collection of the
     * same name. Returns null for no name, no collprops node or a failed load; the previous
     * collection is removed before loading starts.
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
     * Pushes to the front of the value stack without setting pushExit, unlike pushObject(Object).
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
        return this.config.selectNode("collprops");
    }

    @Override
    public String GetCurrentVisualConditions()
    {
        return this.visualConditions;
    }

    /**
     * Returns null until descriptors have been built under exactly this conditions string.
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
     * Wraps the node returned for the //dbms path and this name in a SqlDialect; null when there
     * is no dbms node or no match.
     */
    @Override
    public Object GetDbmsNode(String name)
    {
        if(this.dbmsNode == null) return null;
        XmlNode dbmsIncidentNode = this.dbmsNode.createChildNode("//dbms", "name", name);
        if(dbmsIncidentNode == null) return null;
        return new SqlDialect(dbmsIncidentNode);
    }

	/**
	 * Backs PushValueAndExit: pushes to the front of the stack and sets pushExit, which the host
	 * reads through getPushExit.
	 */
	public void pushObject(Object o) {
		valueStack.insertElementAt(o, 0);
		pushExit = true;
	}

	/**
	 * Returns a PropertyReference bound to this object and the property name after dispatching the
	 * arguments to it.
	 */
	@Override
	public Object GetPropertyManager(String propName, Object arguments[]) {
		ScriptDispatcher dispatcher = new PropertyReference(propName, this, this);
		dispatcher.dispatch(arguments);
		return dispatcher;
	}

	/**
	 * Signature lookup for this object's own members, answered and cached through
	 * getMethodSignature.
	 */
	@Override
	public MethodSignature GetTypeInfo(String name) {
		return getMethodSignature("XoneApplication", name);
	}

	/**
	 * Returns the live descriptor cache, not a copy, so changes by the caller affect later
	 * lookups.
	 */
	@Override
	public Map GetVisualConditionsDescriptors() {
		return cachedCollections;
	}

	// Builds the connection data for the given node, or for the main connection when there is no node.
	public final XoneConnectionData createConnectionData(XmlNode conn_node) {
		String conn_name = null;
		if (conn_node != null)
			conn_name = XmlUtils.getAttribute(conn_node, "name");
		if (StringUtils.isNullOrEmpty(conn_name))
			conn_name = "##MAIN_CONNECTION##";

		XoneConnectionData conn_data = null;
		// Without a node the connection is a local database connection, and only then are the id
		// lengths and the main connection string filled in.
		if (conn_node == null)
		{
			conn_data = new XoneDbConnectionData(androidContext, conn_name, this);
			if (conn_name.compareTo("##MAIN_CONNECTION##") == 0) {
				conn_data.setOperIdLength(operIdLength);
				conn_data.setRowIdLength(rowIdLength);
				if (TextUtils.isEmpty(conn_data.getConnString())){
					conn_data.setConnString(getMainConnectionString());				
				}
			}
		} else {
			String conn_str = conn_node.getAttribute("connstring");
			// The provider named in the connection string picks the class: the two remote provider
			// names choose by progid, any other non-empty provider gets an HTTP connection, and no
			// provider at all falls back to a local database connection.
			Map csmap = ConnectionDefaults.parseConnString(conn_str);
			String sProvider = (String)csmap.get("provider");
			if (!TextUtils.isEmpty(sProvider))
			{
				if (sProvider.compareToIgnoreCase("jaltemex remote provider") == 0 ||
						sProvider.compareToIgnoreCase("xone remote provider") == 0)
				{
					String sProgId = (String)csmap.get("progid");
					if (sProgId == null)
						sProgId = "";
					// Progids are lower-cased with Locale.US so the match does not depend on the
					// device language.
					String sMeth = sProgId.toLowerCase(Locale.US);
					boolean bDynClass = false;
					switch(sMeth){
					case "cgsproxy.cproxy":
						conn_data = new HttpConnectionData(conn_name, this);
						break;
					case "cgscontent.provider":
						conn_data = new CXoneContentProviderConnection(androidContext, conn_name, this);
						break;
					case "cgscalendar.provider":
						conn_data = new DynamicConnectionData("com.pelvera.android.calendarlink.CalendarConnection", conn_name, this, androidContext);
						break;
					case "cgsrss.cproxy":
						conn_data = new RssConnectionData(androidContext, conn_name, this);
						break;
					case "cgssocketce.connectce":
						conn_data = new GpsConnectionData(androidContext, conn_name, this);
						break;
					default:
						bDynClass = true;
						break;
					}
					// Unknown progids load a connection class by that name; the current user's
					// login and password go with it as extended properties.
					if (bDynClass)
					{
						conn_data = new DynamicConnectionData(sProgId, conn_name, this, androidContext);	
						try
						{
							if (currentUser != null){
								conn_data.addExtendedProperty("xoneuser", currentUser.GetRawStringField("LOGIN"));
								conn_data.addExtendedProperty("xonepass",currentUser.GetRawStringField("PWD"));
							}
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				if (conn_data == null)
					conn_data = new HttpConnectionData(conn_name, this);
			}
			// Optional node attributes override the connection defaults; empty or missing
			// attributes keep them.
			if (conn_data != null){
				String sDateMaskLoc = conn_node.getAttribute("datemask");
				if (!TextUtils.isEmpty(sDateMaskLoc))
					conn_data.setDatemask(sDateMaskLoc);
				sDateMaskLoc = conn_node.getAttribute("rowidfieldname");
				if (!TextUtils.isEmpty(sDateMaskLoc))
					conn_data.setRowIdFieldName(sDateMaskLoc);
				sDateMaskLoc = conn_node.getAttribute("sqlfieldname");
				if (!TextUtils.isEmpty(sDateMaskLoc))
					conn_data.setSqlFieldName(sDateMaskLoc);
			}
			if (conn_data == null)
				conn_data = new XoneDbConnectionData(androidContext, conn_name, this);
		}					
		conn_data.SetPlatform("android");
		conn_data.setNodeData(conn_node);
		// The main connection always takes the app date mask and replication flag; any other
		// connection takes the mask only when it has none.
		if (conn_data.getName().equals("##MAIN_CONNECTION##")){
			conn_data.setIsReplicating(replicating);
			conn_data.setDatemask(datemask);
		}
		if (StringUtils.isNullOrEmpty(conn_data.getDatemask()))
			conn_data.setDatemask(datemask);
		if (conn_data.getName().equals("##MAIN_CONNECTION##")){
			// A positive master id, set through applyLengths, marks the main connection as
			// replicating with the stored master and database ids.
			if (masterId > 0){
				conn_data.setMID(masterId);
				conn_data.setDBID(dbId);
				conn_data.setIsReplicating(true);
			}
		}
		return conn_data;
	}

    /**
     * Returns the script signature of a method or property of the given runtime object type,
     * or null when the type or member is unknown. Parameters are added as (name, type code, optional).
     */
    public final MethodSignature findMethodDef(String objectName, String methodName){
        String lwClass = objectName.toLowerCase(Locale.US);
        String lwName = methodName.toLowerCase(Locale.US);

        ScriptDescriptor res = null;
        // Class and member names are lower-cased with Locale.US; an unknown class or member leaves
        // res null, which getMethodSignature reports as null.
        switch (lwClass) {
        case "xoneapplication":
            switch (lwName) {
            case "failwithmessage":
                res = new ScriptDescriptor("FailWithMessage", StateConstants.firstState);
                res.addParameter("Code", 3, false);
                res.addParameter("Message", 1, false);
                break;
            case "consoleoutput":
                res = new ScriptDescriptor("ConsoleOutput", StateConstants.secondState);
                break;
            case "writeconsolestring":
                res = new ScriptDescriptor("WriteConsoleString", StateConstants.firstState);
                res.addParameter("Value", 1, false);
                break;
            case "globalmacro":
                res = new ScriptDescriptor("GlobalMacro", StateConstants.firstState);
                res.addParameter("Macro", 255, false);
                break;
            case "userinterface":
                res = new ScriptDescriptor("UserInterface", StateConstants.secondState);
                break;
            case "createcollection":
                res = new ScriptDescriptor("CreateCollection", StateConstants.firstState);
                res.addParameter("Name", 1, false);
                res.addParameter("Node", 8, false);
                break;
            case "getcollection":
                res = new ScriptDescriptor("GetCollection", StateConstants.firstState);
                res.addParameter("Name", 1, false);
                break;
            case "datemask":
                res = new ScriptDescriptor("DateMask", StateConstants.secondState);
                break;
            case "filespath":
                res = new ScriptDescriptor("FilesPath", StateConstants.secondState);
                break;
            case "apppath":
                res = new ScriptDescriptor("AppPath", StateConstants.secondState);
                break;
            case "isreplicating":
                res = new ScriptDescriptor("IsReplicating", StateConstants.secondState);
                break;
            case "connstring":
                res = new ScriptDescriptor("ConnString", StateConstants.secondState);
                break;
            case "allowedusers":
                res = new ScriptDescriptor("AllowedUsers", StateConstants.secondState);
                break;
            case "allowedenterprises":
                res = new ScriptDescriptor("AllowedEnterprises", StateConstants.secondState);
                break;
            case "currententerprise":
                res = new ScriptDescriptor("CurrentEnterprise", StateConstants.secondState);
                break;
            case "replicationid":
                res = new ScriptDescriptor("ReplicationID", StateConstants.secondState);
                break;
            case "error":
                res = new ScriptDescriptor("Error", StateConstants.secondState);
                break;
            case "selectivereplication":
                res = new ScriptDescriptor("SelectiveReplication", StateConstants.secondState);
                break;
            case "popvalue":
                res = new ScriptDescriptor("PopValue", StateConstants.secondState);
                break;
            case "pushvalue":
                res = new ScriptDescriptor("PushValue", StateConstants.firstState);
                res.addParameter("Value", 255, false);
                break;
            case "pushvalueandexit":
                res = new ScriptDescriptor("PushValueAndExit", StateConstants.firstState);
                res.addParameter("Value", 255, false);
                break;
            case "encryptstring":
                res = new ScriptDescriptor("EncryptString", StateConstants.firstState);
                res.addParameter("Source", 1, false);
                res.addParameter("Flags", 3, false);
                break;
            case "decryptstring":
                res = new ScriptDescriptor("DecryptString", StateConstants.firstState);
                res.addParameter("Source", 1, false);
                res.addParameter("Flags", 3, false);
                break;
            case "objectprefix":
                res = new ScriptDescriptor("ObjectPrefix", StateConstants.secondState);
                break;
            case "getcollectioncount":
                res = new ScriptDescriptor("GetCollectionCount", StateConstants.secondState);
                break;
            case "executesql":
                res = new ScriptDescriptor("ExecuteSQL", StateConstants.firstState);
                res.addParameter("CommandString", 1, false);
                break;
            case "loadincludefile":
                res = new ScriptDescriptor("LoadIncludeFile", StateConstants.firstState);
                res.addParameter("Filename", 1, false);
                res.addParameter("ScriptLanguage", 1, false);
                // Encoding is the only optional parameter listed here, while WrapLoadIncludeFile
                // also accepts a fourth and fifth argument.
                res.addParameter("Encoding", 1, true);
                break;
            case "sdcardpath":
                res = new ScriptDescriptor("SDCardPath", StateConstants.secondState);
                break;
            case "isdebugmode":
                res = new ScriptDescriptor("IsDebugMode", StateConstants.firstState);
                break;
            case "setdebugmode":
                res = new ScriptDescriptor("SetDebugMode", StateConstants.firstState);
                res.addParameter("DebugMode", 6, false);
                break;
            case "varianttostring":
                res = new ScriptDescriptor("VariantToString", StateConstants.firstState);
                res.addParameter("Value", 255, false);
                res.addParameter("Flags", 3, true);
                break;
            case "saferound":
                res = new ScriptDescriptor("SafeRound", StateConstants.secondState);
                res.addParameter("Value", 5, false);
                res.addParameter("Digits", 2, false);
                break;
            case "loadmessagefile":
                res = new ScriptDescriptor("LoadMessageFile", StateConstants.firstState);
                res.addParameter("Language", 1, false);
                res.addParameter("Filename", 1, false);
                break;
            case "getmessage":
                res = new ScriptDescriptor("GetMessage", StateConstants.firstState);
                res.addParameter("Key", 1, false);
                res.addParameter("Default", 1, true);
                break;
            }
            break;
        case "xoneuserinterface":
            switch (lwName) {
            case "msgbox":
                res = new ScriptDescriptor("MsgBox", StateConstants.firstState);
                res.addParameter("MessageText", 1, false);
                res.addParameter("Caption", 1, false);
                res.addParameter("Options", 3, false);
                break;
            case "msgboxex":
                res = new ScriptDescriptor("MsgBoxEx", StateConstants.firstState);
                res.addParameter("MessageText", 1, false);
                res.addParameter("Caption", 1, false);
                res.addParameter("Options", 3, false);
                break;
            case "msgboxwithsound":
                res = new ScriptDescriptor("MsgBoxWithSound", StateConstants.firstState);
                res.addParameter("MessageText", 1, false);
                res.addParameter("Caption", 1, false);
                res.addParameter("Options", 3, false);
                res.addParameter("Sound", 1, false);
                res.addParameter("Vibrate", 1, false);
                res.addParameter("Repeat", 3, false);
                break;
            case "getinputstring":
                res = new ScriptDescriptor("GetInputString", StateConstants.firstState);
                res.addParameter("MessageText", 1, false);
                res.addParameter("Caption", 1, false);
                res.addParameter("Options", 3, false);
                break;
            case "openurl":
                res = new ScriptDescriptor("openurl", StateConstants.firstState);
                res.addParameter("path", 1, false);
                break;
            case "openfile":
                res = new ScriptDescriptor("openfile", StateConstants.firstState);
                res.addParameter("path", 1, false);
                break;
            case "ensurevisible":
                res = new ScriptDescriptor("ensurevisible", StateConstants.firstState);
                res.addParameter("target", 1, false);
                res.addParameter("targettype", 1, false);
                break;
            case "startscanner":
                res = new ScriptDescriptor("startscanner", StateConstants.firstState);
                res.addParameter("scanertype", 1, false);
                res.addParameter("barcodetype", 1, true);
                break;
            case "signdataobject":
                res = new ScriptDescriptor("SignDataObject", StateConstants.firstState);
                break;
            case "playsoundandvibrate":
                res = new ScriptDescriptor("PlaySoundAndVibrate", StateConstants.firstState);
                res.addParameter("Sound", 1, false);
                res.addParameter("Vibrate", 1, false);
                res.addParameter("Repeat", 3, false);
                break;
            case "stopplaysoundandvibrate":
                res = new ScriptDescriptor("StopPlaySoundAndVibrate", StateConstants.firstState);
                break;
            case "showcollection":
                res = new ScriptDescriptor("ShowCollection", StateConstants.firstState);
                res.addParameter("CollName", 1, false);
                res.addParameter("Options", 3, false);
                break;
            case "openmenu":
                res = new ScriptDescriptor("OpenMenu", StateConstants.firstState);
                res.addParameter("CollName", 1, false);
                res.addParameter("Mask", 3, false);
                res.addParameter("Mode", 3, false);
                break;
            case "startgps":
                res = new ScriptDescriptor("StartGPS", StateConstants.firstState);
                break;
            case "stopgps":
                res = new ScriptDescriptor("StopGPS", StateConstants.firstState);
                break;
            }
            break;
        case "xoneerror":
            switch (lwName) {
            case "failedsql":
                res = new ScriptDescriptor("FailedSQL", StateConstants.secondState);
                break;
            case "description":
                res = new ScriptDescriptor("Description", StateConstants.secondState);
                break;
            case "clear":
                res = new ScriptDescriptor("Clear", StateConstants.firstState);
                break;
            case "number":
                res = new ScriptDescriptor("Number", StateConstants.secondState);
                break;
            }
            break;
        case "xonedatacollection":
            switch (lwName) {
            case "accessstring":
                res = new ScriptDescriptor("AccessString", StateConstants.secondState);
                break;
            case "additem":
                res = new ScriptDescriptor("AddItem", StateConstants.firstState);
                res.addParameter("Item", 8, false);
                res.addParameter("Index", 2, true);
                break;
            case "count":
                res = new ScriptDescriptor("Count", StateConstants.secondState);
                break;
            case "filter":
                res = new ScriptDescriptor("Filter", StateConstants.secondState);
                break;
            case "linkfilter":
                res = new ScriptDescriptor("LinkFilter", StateConstants.secondState);
                break;
            case "idoutcurrency":
                res = new ScriptDescriptor("IDOutCurrency", StateConstants.secondState);
                break;
            case "getproperties":
                res = new ScriptDescriptor("GetProperties", StateConstants.firstState);
                break;
            case "idfieldname":
                res = new ScriptDescriptor("IdFieldName", StateConstants.secondState);
                break;
            case "updateidfieldname":
                res = new ScriptDescriptor("UpdateIdFieldName", StateConstants.secondState);
                break;
            case "clear":
                res = new ScriptDescriptor("Clear", StateConstants.firstState);
                break;
            case "macrocount":
                res = new ScriptDescriptor("MacroCount", StateConstants.secondState);
                break;
            case "macro":
                res = new ScriptDescriptor("Macro", StateConstants.secondState);
                res.addParameter("Name", 255, false);
                break;
            case "lock":
                res = new ScriptDescriptor("Lock", StateConstants.firstState);
                break;
            case "islocked":
                res = new ScriptDescriptor("IsLocked", StateConstants.secondState);
                break;
            case "unlock":
                res = new ScriptDescriptor("Unlock", StateConstants.firstState);
                break;
            case "propertycount":
                res = new ScriptDescriptor("PropertyCount", StateConstants.secondState);
                break;
            case "propertyname":
                res = new ScriptDescriptor("PropertyName", StateConstants.firstState);
                res.addParameter("Index", 2, false);
                break;
            case "propertytitle":
                res = new ScriptDescriptor("PropertyTitle", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "propertygroup":
                res = new ScriptDescriptor("PropertyGroup", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "propvisibility":
                res = new ScriptDescriptor("PropVisibility", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "proptype":
                res = new ScriptDescriptor("PropType", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "groupcount":
                res = new ScriptDescriptor("GroupCount", StateConstants.secondState);
                break;
            case "group":
                res = new ScriptDescriptor("Group", StateConstants.firstState);
                res.addParameter("Index", 2, false);
                break;
            case "removeitem":
                res = new ScriptDescriptor("RemoveItem", StateConstants.firstState);
                res.addParameter("Index", 255, false);
                break;
            case "movenext":
                res = new ScriptDescriptor("MoveNext", StateConstants.firstState);
                break;
            case "moveprevious":
                res = new ScriptDescriptor("MovePrevious", StateConstants.firstState);
                break;
            case "movelast":
                res = new ScriptDescriptor("MoveLast", StateConstants.firstState);
                break;
            case "movefirst":
                res = new ScriptDescriptor("MoveFirst", StateConstants.firstState);
                break;
            case "name":
                res = new ScriptDescriptor("Name", StateConstants.secondState);
                break;
            case "objectindex":
                res = new ScriptDescriptor("ObjectIndex", StateConstants.firstState);
                res.addParameter("Item", 8, false);
                break;
            case "sort":
                res = new ScriptDescriptor("Sort", StateConstants.secondState);
                break;
            case "currentitem":
                res = new ScriptDescriptor("CurrentItem", StateConstants.secondState);
                break;
            case "item":
                res = new ScriptDescriptor("Item", StateConstants.secondState);
                res.addParameter("Key", 1, false);
                res.addParameter("Val", 1, true);
                break;
            case "isbrowsing":
                res = new ScriptDescriptor("IsBrowsing", StateConstants.secondState);
                break;
            case "startbrowse":
                res = new ScriptDescriptor("StartBrowse", StateConstants.firstState);
                res.addParameter("Count", 6, true);
                break;
            case "browselength":
                res = new ScriptDescriptor("BrowseLength", StateConstants.secondState);
                break;
            case "endbrowse":
                res = new ScriptDescriptor("EndBrowse", StateConstants.firstState);
                break;
            case "loadall":
                res = new ScriptDescriptor("LoadAll", StateConstants.firstState);
                break;
            case "saveall":
                res = new ScriptDescriptor("SaveAll", StateConstants.firstState);
                break;
            case "deleteall":
                res = new ScriptDescriptor("DeleteAll", StateConstants.firstState);
                break;
            case "findobject":
                res = new ScriptDescriptor("FindObject", StateConstants.firstState);
                res.addParameter("SearchCriteria", 1, false);
                break;
            case "swapitems":
                res = new ScriptDescriptor("SwapItems", StateConstants.firstState);
                res.addParameter("nPreviousIndex", 2, false);
                res.addParameter("nNextIndex", 2, false);
                break;
            case "reload":
                res = new ScriptDescriptor("Reload", StateConstants.firstState);
                res.addParameter("Node", 8, false);
                break;
            case "createobject":
                res = new ScriptDescriptor("CreateObject", StateConstants.firstState);
                res.addParameter("NewObj", 6, true);
                break;
            case "createclone":
                res = new ScriptDescriptor("CreateClone", StateConstants.firstState);
                break;
            case "ownerobject":
                res = new ScriptDescriptor("OwnerObject", StateConstants.secondState);
                break;
            case "multiplekey":
                res = new ScriptDescriptor("MultipleKey", StateConstants.secondState);
                break;
            case "ownerapp":
                res = new ScriptDescriptor("OwnerApp", StateConstants.secondState);
                break;
            case "developedaccessstring":
                res = new ScriptDescriptor("DevelopedAccessString", StateConstants.secondState);
                break;
            case "generaterowid":
                res = new ScriptDescriptor("GenerateRowId", StateConstants.firstState);
                break;
            case "collpropertyvalue":
                res = new ScriptDescriptor("CollPropertyValue", StateConstants.firstState);
                res.addParameter("AttrName", 1, false);
                break;
            case "stringkey":
                res = new ScriptDescriptor("StringKey", StateConstants.secondState);
                break;
            case "deleteitem":
                res = new ScriptDescriptor("DeleteItem", StateConstants.firstState);
                res.addParameter("ObjectKey", 1, false);
                break;
            case "developedfilter":
                res = new ScriptDescriptor("DevelopedFilter", StateConstants.secondState);
                break;
            case "developedlinkfilter":
                res = new ScriptDescriptor("DevelopedLinkFilter", StateConstants.secondState);
                break;
            case "executesqlstring":
                res = new ScriptDescriptor("ExecuteSqlString", StateConstants.firstState);
                res.addParameter("Sentence", 1, false);
                break;
            case "full":
                res = new ScriptDescriptor("Full", StateConstants.secondState);
                break;
            case "browsedeleteall":
                res = new ScriptDescriptor("BrowseDeleteAll", StateConstants.firstState);
                break;
            case "browsedeletewithnorules":
                res = new ScriptDescriptor("BrowseDeleteWithNoRules", StateConstants.firstState);
                break;
            case "varianttostring":
                res = new ScriptDescriptor("VariantToString", StateConstants.firstState);
                res.addParameter("Value", 255, false);
                res.addParameter("Flags", 3, true);
                break;
            case "variables":
                res = new ScriptDescriptor("Variables", StateConstants.secondState);
                res.addParameter("Item", 255, false);
                break;
            }
            break;
        case "xonedataobject":
            switch (lwName) {
            case "item":
                res = new ScriptDescriptor("Item", StateConstants.secondState);
                res.addParameter("Key", 1, false);
                break;
            case "objectitem":
                res = new ScriptDescriptor("ObjectItem", StateConstants.firstState);

                res.addParameter("FieldName", 1, false);
                res.addParameter("SearchCollName", 1, true);
                break;
            case "olditem":
                res = new ScriptDescriptor("OldItem", StateConstants.secondState);
                res.addParameter("Key", 1, false);
                break;
            case "dirty":
                res = new ScriptDescriptor("Dirty", StateConstants.secondState);
                break;
            case "objectindex":
                res = new ScriptDescriptor("ObjectIndex", StateConstants.firstState);
                break;
            case "fieldpropertyvalue":
                res = new ScriptDescriptor("FieldPropertyValue", StateConstants.secondState);
                res.addParameter("FieldName", 1, false);
                res.addParameter("AttrName", 1, false);
                break;
            case "variables":
                res = new ScriptDescriptor("Variables", StateConstants.secondState);
                res.addParameter("Key", 255, false);
                break;
            case "save":
                res = new ScriptDescriptor("Save", StateConstants.firstState);
                break;
            case "clone":
                res = new ScriptDescriptor("Clone", StateConstants.firstState);
                res.addParameter("CopyId", 6, true);
                break;
            case "contents":
                res = new ScriptDescriptor("Contents", StateConstants.secondState);
                res.addParameter("Name", 255, true);
                break;
            case "contentscount":
                res = new ScriptDescriptor("ContentsCount", StateConstants.secondState);
                break;
            case "clearallvariables":
                res = new ScriptDescriptor("ClearAllVariables", StateConstants.firstState);
                break;
            case "deleteobject":
                res = new ScriptDescriptor("DeleteObject", StateConstants.firstState);
                break;
            case "create":
                res = new ScriptDescriptor("Create", StateConstants.firstState);
                res.addParameter("Params", 7, false);
                break;
            case "refresh":
                res = new ScriptDescriptor("Refresh", StateConstants.firstState);
                res.addParameter("Sentence", 1, true);
                break;
            case "ownercollection":
                res = new ScriptDescriptor("OwnerCollection", StateConstants.secondState);
                break;
            case "ownerapp":
                res = new ScriptDescriptor("OwnerApp", StateConstants.secondState);
                break;
            case "executenode":
                res = new ScriptDescriptor("ExecuteNode", StateConstants.firstState);
                res.addParameter("NodeName", 1, false);
                break;
            case "propertytitle":
                res = new ScriptDescriptor("PropertyTitle", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "setownercoll":
                res = new ScriptDescriptor("SetOwnerColl", StateConstants.firstState);
                res.addParameter("NewColl", 1, false);
                break;
            case "propertygroup":
                res = new ScriptDescriptor("PropertyGroup", StateConstants.firstState);
                res.addParameter("FieldName", 1, false);
                break;
            case "idfieldname":
                res = new ScriptDescriptor("IdFieldName", StateConstants.secondState);
                break;
            case "bind":
                res = new ScriptDescriptor("bind",StateConstants.firstState);
                res.addParameter("propName", 1, false);
                res.addParameter("eventName", 1, false);
                res.addParameter("functionName", 255, false);
                break;
            case "invokemethod":
                res = new ScriptDescriptor("InvokeMethod", StateConstants.firstState);
                res.addParameter("MethodName", 1, false);
                break;
            case "loadall":
                res = new ScriptDescriptor("LoadAll", StateConstants.firstState);
                break;
            }
            break;
        }
        return res;
    }

    /**
     * Removes a breakpoint line from the module's set; nothing happens when the module has no
     * breakpoints.
     */
    public final void setCounter(String name, int value) {
        NamedIntSet ct = findDefinitionByName(name);
        
        if (ct == null) {
            ct = findDefinitionByName(name);
            
            if(ct == null) {
                return;
            }
        }
        
        ct.removeIndex(value);
    }

    public String getStartupScript() {
        return defaultEntryPoint;
    }

    /**
     * Parses the stream as an ini file and applies it through InitMasterData(IniFile), returning
     * its result code.
     */
    @Override
    public int InitMasterData(InputStream stream) {
        return InitMasterData(new IniFile(stream));
    }

    /**
     * Ensures a user interface object and a main connection, giving the connection this string
     * when it has none, then opens one connection to prove it works. Throws CodedException -9001
     * with the connection string when it cannot be opened; only then is the app marked
     * initialized.
     */
    @Override
    public boolean Initialize(String connectionString) {
        
        if(userInterface == null){
            userInterface = new UserInterfaceObject(this);
        }
        
        XoneConnectionData dc = GetConnection();

        if(dc == null){
            dc = createConnectionData(null);
            dc.setConnString(connectionString);

            if(!StringUtils.isNullOrEmpty(objectPrefix)){
                dc.setPrefix(objectPrefix);
            }

            // The new main connection is stored under ##MAIN_CONNECTION##, so GetConnection finds
            // it from now on.
            registerConnection(dc);

        } else if (StringUtils.isNullOrEmpty(dc.getConnString())){
            dc.setConnString(connectionString);
        }

        if(dc.GetNewConnection(10,true) == null){
            String errorMessage = messages.readText("SYS_MSG_APP_OPENCONNERROR","Cannot open connection. ConnString='{0}'");
            errorMessage = errorMessage.replace("{0}",dc.getConnString());

            throw new CodedException(-9001,errorMessage);
        }

        initialized = true;
        
        return true;
    }

    /**
     * Called by the interpreter after an instruction. On the stopped debug thread it clears
     * read-only, re-arms a break when a step was requested (focused), sets the required flag that
     * the step commands poll for, and resets step mode to 0.
     */
    @Override
    public void InstructionCompleted() {
        ViewState ctx = getDebugContext();
        
        synchronized (debugLock) {
            ViewState current = debugContext;

            if(current != null && ctx.equals(current) && debugContext.isEditing()){
                debugContext.setReadOnly(false);

                if(debugContext.isFocused()) {
                    debugContext.setSelectable(true);
                }

                debugContext.setRequired(true);
                debugContext.setScrollable(false);
                setDebugStepMode(0);
            }
        }
    }

    /**
     * Called before an instruction runs. On the stopped debug thread it sets read-only, which
     * waitForBreak and the step commands wait for, and sets step mode 1 when a break is pending
     * (selectable), else 0.
     */
    @Override
    public void InstructionReady() {
        synchronized (debugLock) {
            ViewState current = debugContext;

            if(current != null && current.isEditing()){
                debugContext.setReadOnly(true);
                setDebugStepMode(debugContext.isSelectable() ? 1 : 0);
            }
        }
    }

    /**
     * Script entry point for this object's members: the name is lower-cased with Locale.US and
     * routed to its handler; read and write properties share handleProperty, which uses the call
     * context to tell get from set. Unknown names throw CodedException -90101.
     */
    @Override
    public Object Invoke(String method, CallContext callcontext, Object[] params) {
        switch(method.toLowerCase(Locale.US)){
            case "createcollection": return createCollectionFromArgs(method, params);
            case "currententerprise": return currentEnterprise(params);
            case "sdcardpath":
            case "filespath":
            case "apppath":
            case "objectprefix":
            case "connstring":
            case "allowedusers":
            case "allowedenterprises":
            case "error":
            case "isreplicating":
            case "consoleoutput":
            case "userinterface":
            case "popvalue":
            case "selectivereplication":
            case "replicationid":
            case "getcollectioncount":
            case "datemask": return handleProperty(method, callcontext, params);
            case "pushvalueandexit": return pushValueAndExit(params);
            case "writeconsolestring": return writeConsoleString(params);
            case "varianttostring": return variantToString(params);
            case "saferound": return safeRound(params);
            case "isdebugmode": return isDebugMode();
            case "globalmacro": return getGlobalMacro2(params);
            case "pushvalue": return pushValue(params);
            case "setdebugmode": return setDebugMode(params);
            case "decryptstring": return decryptString(params);
            case "loadmessagefile": return loadMessageFileScript(params);
            case "encryptstring": return encryptString(params);
            case "getcollection": return getCollectionFromScript(params);
            case "getmessage": return getMessage(params);
            case "executesql": return executeSql(params);
            case "loadincludefile": return WrapLoadIncludeFile(params);
            case "failwithmessage": return failWithMessage2(params);
            default:
                String templateMessage = messages.readText("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'");
                String errorMessage = templateMessage.replace("{0}", method);
                throw new CodedException(-90101, errorMessage);
        }
    }

    /**
     * True when any conditional stylesheet key contains the condition as a substring. Example: a
     * key tablet:vertical matches vertical and also tab. An empty condition throws
     * IllegalArgumentException.
     */
    @Override    
    public boolean IsConditionalCssLoaded(String condition) {
        if(StringUtils.isNullOrEmpty(condition)){
            throw new IllegalArgumentException("Empty condition argument");
        }
        
        if(collectionListMap != null && !collectionListMap.isEmpty()){

            for(String key:(Set<String>) collectionListMap.keySet()){
                if(!StringUtils.isNullOrEmpty(key)){
                    
                    if(key.contains(condition)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds to the destination every colon-joined run of parts that ends at endIndex
     * and every one that starts at startIndex, skipping entries already present.
     */
    public final void addColonPaths(String[] partArray, int startIndex, int endIndex, List destination) {
        if(startIndex == endIndex){
            if(!destination.contains(partArray[startIndex])){
                destination.add(partArray[startIndex]);
            }
            
            return;
        }
        
        // First pass, from the full run down to the first part alone: for parts a, b, c this adds
        // a:b:c, a:b and a.
        for(int i=endIndex;i>=startIndex;i--){
            StringBuilder name = new StringBuilder();
            
            for(int j=i;j>=startIndex;j--){
                if(name.length()>0){
                    name.insert(0,":");
                }
                name.insert(0,partArray[j]);
            }

            if(!destination.contains(name.toString())){
                destination.add(name.toString());    
            }
        }

        // Second pass, shrinking from the front: a:b:c is already there, so only b:c and c are
        // added.
        for(int i=startIndex;i<=endIndex;i++){
            StringBuilder name = new StringBuilder();
            for(int j=i;j<=endIndex;j++){
                if(name.length()>0){
                    name.append(":");
                }
                
                name.append(partArray[j]);
            }
            
            if(!destination.contains(name.toString())){
                destination.add(name.toString()); 
            }
        }
    }

    /**
     * As its own loader this object returns no file text, so includeJavascript then reports the
     * file as not found.
     */
    @Override
    public String readText(String path, boolean isBase64) {
        return null;
    }

    /**
     * Stops tracking a collection added by trackCollection.
     */
    public void removeCollection(XoneDataCollection collection){
        openCollections.remove(collection);
    }

    public boolean isRunning() {
        return selectiveReplication;
    }

    public String checkName(String name, int paramNumber) {
        StringUtils.isNullOrEmpty(name);

        return name;
    }

    /**
     * Returns the named map, creating and storing an empty Hashtable on the first request, so
     * callers share the same map by name.
     */
    public Map getOrCreateMap(String name) {
        
        if(namedMaps.containsKey(name)){
            return (Map) namedMaps.get(name);
        }

        Hashtable map = new Hashtable<>();
        namedMaps.put(name, map);
        
        return map;
    }

    /**
     * Calls a script function with the standard scope of appData, ui, user, err and the parameter
     * set. While debugging, the calling thread's debug state is attached under sourceName for the
     * call and released afterwards; on failure only the step mode is restored before the exception
     * is rethrown.
     */
    public Object runJavascript(String sourceName, Object selfObject, ParamSet paramSet, Object... args){
        int initialCounter  = 0;

        try {
            ViewState ctx;

            if(isDebugging()){
                ctx = getDebugContext();
                initialCounter = ctx.getMaxLength();
                attachDebugContext(ctx, sourceName);
            } else {
                ctx = null;
            }

            Map scope = buildScriptScope(paramSet);

            Object result = XOneJavascript.callFunction(androidContext, selfObject, scope, args);

            if (isDebugging()) {
                releaseDebugContext(ctx, initialCounter);
            }

            return result;
        }catch (Exception ex){
            if (isDebugging()) {
                setDebugStepMode(initialCounter);
            }

            throw ex;
        }
    }

    /**
     * Returns the self variable of the global JavaScript scope when it is a data object, else
     * null; registerPush captures it for callbacks that run later.
     */
    public final XoneDataObject getSelfDataObject(){
        ScriptableObject scriptScope = XOneJavascript.getGlobalScope();

        if(scriptScope == null){
            return null;
        }

        Object selfObject = scriptScope.get("self");

        if (!(selfObject instanceof XoneDataObject)) {
            return null;
        }

        return (XoneDataObject)selfObject;
    }

    /**
     * Formats through the main connection when one exists, otherwise with the application date
     * mask.
     */
    public String developValue(Object value) {
        XoneConnectionData dc = GetConnection();

        if(dc != null){
            return dc.DevelopObjectValue(value);
        }

        return DevelopObjectValue(value, datemask);
    }

    /**
     * Runs script text for a source name in the named language. JavaScript runs directly with the
     * standard scope and gets the global self and selfDataColl put back afterwards. VBScript gets
     * a fresh Validator for this thread holding every include and parameter block, then the
     * globals are bound and the code runs; the caller's Validator is restored on success and on
     * failure, so nested runs return to their caller. Blank code returns null.
     */
    public Object runScript(String sourceName, String languageCode, String sourceCode, ParamSet paramSet) {
        try {
            if (sourceCode != null && !TextUtils.isEmpty(sourceCode.trim())) {
                Exception exception;

                // The labeled block lets every failure path leave with the exception in one
                // variable, reported after the block.
                reportError:
                {
                    Validator previousContext;
                    ViewState ctx;

                    try {
                        String scriptLanguageCode = languageCode.toLowerCase(Locale.US);
                        // An unknown language name is turned into a NullPointerException, reported
                        // and rethrown like any script failure.
                        ScriptLanguage scriptLanguage = ScriptLanguage.fromName(scriptLanguageCode, null);

                        if(scriptLanguage == null){
                            throw new NullPointerException("scriptLanguage == null");
                        }

                        switch (scriptLanguage) {
                            case Javascript: {
                                int initialCounter = 0;
                                ViewState jsContext = null;
                                Object selfObject;
                                Object collectionObject;
                                ScriptableObject thisScope = XOneJavascript.getGlobalScope();

                                if (thisScope != null) {
                                    selfObject = ScriptableObject.getProperty(thisScope, "self");
                                    collectionObject = ScriptableObject.getProperty(thisScope, "selfDataColl");
                                } else {
                                    selfObject = null;
                                    collectionObject = null;
                                }

                                Object result;

                                try {
                                    if(isDebugging()){
                                        jsContext = getDebugContext();
                                        initialCounter = jsContext.getMaxLength();
                                        attachDebugContext(jsContext, sourceName);
                                    }

                                    Map scope = buildScriptScope(paramSet);

                                    result = XOneJavascript.callMethod(androidContext, sourceName, sourceCode, scope, globalScope);

                                    if (isDebugging()) {
                                        releaseDebugContext(jsContext, initialCounter);
                                    }

                                } catch (RuntimeException ex) {

                                    // Step mode returns to its value before the call; an interrupt
                                    // carried inside a runtime exception is rethrown as
                                    // InterruptedException.
                                    setDebugStepMode(initialCounter);
                                    InterruptedException interruptedException = extractInterruptedException(ex);

                                    if (interruptedException != null) {
                                        throw interruptedException;
                                    }

                                    throw ex;
                                } catch (Exception ex) {

                                    setDebugStepMode(initialCounter);
                                    if (ex instanceof InterruptedException) {
                                        Thread.currentThread().interrupt();
                                    }

                                    throw ex;
                                } finally {

                                    // the script may have replaced the caller's self objects
                                    if (thisScope != null) {
                                        ScriptableObject.putProperty(thisScope, "self", selfObject);
                                        ScriptableObject.putProperty(thisScope, "selfDataColl", collectionObject);
                                    }
                                }

                                return result;
                            }
                            case Vbscript: {
                                // Include files are loaded lazily by the first VBScript run when
                                // LoadConfigFile has not loaded them.
                                if(dataSources == null){
                                    if (debugRunning) {
                                        Utils.logDebug(COMPONENT_TAG, Utils.formatTrace(androidContext, "Start Memory Include Files:"));
                                    }

                                    loadIncludes(appEntryCollection);
                                }

                                previousContext = (Validator) contextHolder.get();

                                // Only an outermost run clears this thread's previous error; a
                                // nested run keeps it for its caller.
                                if ((previousContext == null) && ContainsError()) {
                                    getError().Clear();
                                }

                                if (debugRunning) {
                                    Utils.logDebug(COMPONENT_TAG, Utils.formatTrace(androidContext, "Start Script Initial context:"));
                                }

                                // Each run gets its own Validator; the caller's one stays in
                                // previousContext for the restore steps below.
                                contextHolder.set(new Validator(this));
                                Validator currentContext = (Validator) contextHolder.get();

                                // While debugging, the thread's debug state points at this
                                // Validator so the debugger can read its stack and scope.
                                if(isDebugging()) {
                                    ctx = getDebugContext();
                                    if (!debugContexts.contains(ctx)) {
                                        debugContexts.add(ctx);
                                    }

                                    ctx.setValidator(currentContext);
                                } else {
                                    ctx = null;
                                }

                                Map includeFiles = dataSources;

                                if(includeFiles == null){
                                    throw new NullPointerException("mapVbscriptIncludeFiles == null");
                                }

                                // Include blocks are added before parameter blocks, in map order.
                                for (ScriptBlock inc : (Collection<ScriptBlock>) includeFiles.values()) {
                                    if (currentContext == null) {
                                        throw new NullPointerException("currentContext == null");
                                    }

                                    currentContext.addBlock(inc);
                                }

                                for (int i = 0; i < paramSet.getList().size(); i++) {
                                    ScriptBlock param = (ScriptBlock) paramSet.getList()
                                            .elementAt(i);

                                    if (currentContext == null) {
                                        throw new NullPointerException("currentContext == null");
                                    }

                                    currentContext.addBlock(param);
                                }

                                break;
                            }
                            // Java scripts cannot run: the compiler call is made and then
                            // IllegalStateException is thrown.
                            case Java:
                                JavaCompilerLoader.createCompiler();
                                throw new IllegalStateException("Java compiler not present on this build");

                            default:
                                throw new IllegalArgumentException("RunScript(): Unknown script language " + scriptLanguageCode);
                        }
                    } catch (InterruptedException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        exception = ex;
                        break reportError;
                    }

                    try {
                        if (debugRunning) {
                            Utils.logDebug(COMPONENT_TAG, Utils.formatTrace(androidContext, "Start Script Add Global Item:"));
                        }

                        // Globals every VBScript sees: This, ThisDataColl, User, Err, UI when set,
                        // Application, each default collection and then the parameter values.
                        clearErrors();
                        addRuntimeObject(this);

                        putRuntimeObject("This", paramSet.getObject());
                        putRuntimeObject("ThisDataColl", paramSet.getCollection());

                        putRuntimeObject("User", currentUser);
                        putRuntimeObject("Err", getError());

                        IRuntimeObject ui = userInterface;

                        if (ui != null) {
                            putRuntimeObject("UI", ui);
                        }

                        putRuntimeObject("Application", this);

                        for (String key : (Set<String>) defaultCollections.keySet()) {
                            putRuntimeObject(key, (IRuntimeObject) defaultCollections.get(key));
                        }

                        Map params = paramSet.getValues();

                        if(params != null){
                            for (String key : (Set<String>) params.keySet()) {
                                // Parameter names may not be VBScript keywords (code -1990) or the
                                // reserved global names (code -1991).
                                if(VbsLexer.isKeyword(key)){
                                    throw new SourceParseException("Invalid use of reserved word '" + key + "'",-1990, 0);
                                }

                                if(isReservedName(key)){
                                    throw new SourceParseException("Invalid use of reserved word '" + key + "'",-1991, 0);
                                }

                                IRuntimeObject iobject;

                                Object object = params.get(key);

                                if (object instanceof IRuntimeObject) {
                                    iobject = (IRuntimeObject) object;
                                } else {
                                    // Plain values are wrapped in a Variable named after the
                                    // parameter.
                                    Variable variable = new Variable(key,null,this);
                                    variable.setValue(object);
                                    iobject = variable;
                                }

                                putRuntimeObject(key, iobject);
                            }
                        }

                        // Only an outermost run on a debugged thread starts editing and claims
                        // debugContext when no other thread holds it.
                        if (previousContext == null && ctx != null) {
                            ctx.startEditing();

                            synchronized(debugLock){
                                if(debugContext == null) {
                                    debugContext = ctx;
                                }
                            }
                        }

                        if (debugRunning) {
                            Utils.logDebug(COMPONENT_TAG, Utils.formatTrace(androidContext, "START Executing Script:"));
                        }

                        runScriptInContext(sourceName, sourceCode);

                        // After the run an outermost call releases debugContext and its Validator
                        // link, while a nested call points the debug state back at the caller's
                        // Validator.
                        if(ctx != null){
                            if(previousContext == null){
                                ctx.stopEditing();

                                synchronized(debugLock){
                                    if(debugContext == ctx) {
                                        debugContext = null;
                                    }
                                }

                                ctx.setValidator(null);
                            } else {
                                ctx.setValidator(previousContext);
                            }
                        }

                        if (debugRunning) {
                            Utils.logDebug(COMPONENT_TAG, Utils.formatTrace(androidContext, "END Executing Script:"));
                        }

                        contextHolder.set(previousContext);

                        // Debug state of threads other than the main one is discarded when their
                        // outermost run ends; if the debugger had activated that thread, the
                        // stored name is cleared too.
                        if ((previousContext == null) && (ctx != null) && !ctx.isMainThread()) {
                            debugContexts.remove(ctx);

                            if(!StringUtils.isNullOrEmpty(embeddedData) && embeddedData.equals(ctx.getName())){
                                embeddedData = null;
                            }
                        }

                        // A script that only set an error number, for example through
                        // FailWithMessage, ends here in a CodedException with that number and
                        // description.
                        if(getError().getNumber() != 0){
                            throw new CodedException(getError().getNumber(),getError().getDescription());
                        }

                        return null;
                    } catch (Exception ex) {
                        exception = ex;

                        // Cleanup mirrors the success path so a failed run leaves no stale debug
                        // or Validator state; a failure during cleanup replaces the original
                        // exception.
                        if (ctx != null) {
                            try {
                                ctx.stopEditing();

                                if (!ctx.isMainThread()) {
                                    List contexts = debugContexts;

                                    if (contexts != null) {
                                        contexts.remove(ctx);
                                    }
                                }
                            } catch (Exception cleanupException) {
                                exception = cleanupException;
                                break reportError;
                            }
                        }

                        try {
                            ThreadLocal holder = contextHolder;

                            if (holder != null) {
                                holder.set(previousContext);
                            }
                        } catch (Exception cleanupException) {
                            exception = cleanupException;
                        }
                    }
                }

                // AuthenticationException, which failWithMessage throws, is not written to the
                // console.
                if(!(exception instanceof AuthenticationException)){
                    reportScriptException(exception);
                }

                throw exception;
            }

            return null;
        } catch (Throwable thrown) {
            // Checked exceptions leave without wrapping through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    public String getSourceText() {
        return entryPointName;
    }

    public boolean hasAccess(String className, String methodName, long threadId) {
        return false;
    }

    /**
     * Adds an object to this thread's Validator; fails on a thread that is not running a script.
     */
    public void addContextObject(IRuntimeObject object){
        ((Validator) contextHolder.get()).addObject(object);
    }

    @Override
    public XoneDataObject getUser() {
        return currentUser;
    }

    public String checkIdentifier(String value, int paramNumber) {
        StringUtils.isNullOrEmpty(value);
        
        return value;
    }

    /**
     * Handles StepInto. When the stopped thread waits before an instruction (read-only), it sets
     * the step flags and polls every 10 ms until the thread reports the instruction done
     * (required) or a scope change (scrollable), then replies with captureDebugState. JavaScript
     * contexts (mode 2) only release the engine and reply null; a thread not waiting also replies
     * null.
     */
    public final byte[] takePendingOutput() {
        ViewState context;

        synchronized (debugLock) {
            ViewState current = debugContext;

            if (current != null && current.isEditing()) {
                context = debugContext;
            } else {
                context = null;
            }
        }

        if (context != null) {
            if (context.getMode() == 2) {
                XOneJavascript.releaseEngine();
                return null;
            }

            if (!context.isReadOnly()) {
                return null;
            }

            context.setFocused(true);
            context.setRequired(false);
            // checkable true is what sets StepInto apart from StepOver, which clears it.
            context.setCheckable(true);
            context.setSelectable(false);

            // wait for the debugged script to reach its next stop
            while (!context.isRequired() && !context.isScrollable()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException x) {
                    // An interrupt ends the wait early; the current debug state is still returned.
                    break;
                }
            }
        }

        byte[] data = captureDebugState();

        return data;
    }

    /**
     * Standard script scope without self, selfDataColl or parameters.
     */
    public final Map createGlobalMap(){
        return buildScriptScope(null);
    }

    /**
     * Compiles the source in this thread's Validator, or reuses a cached block for names starting
     * with @, and binds it, which is where it executes. The stack location and step mode are saved
     * first and put back on every exit, and requestCounter counts the run. Returns false when
     * compilation fails.
     */
    public final boolean runScriptInContext(String sourceName, String sourceCode) {
        
        int initialCounter  = getDebugContext().getMaxLength();

        // A thread already waiting before an instruction is set to step into the new code.
        if (getDebugContext().isReadOnly()) {
            getDebugContext().setFocused(true);
            getDebugContext().setSelectable(false);
        }

        // Step mode is 1 while a step is requested, else 0, for the duration of the run.
        setDebugStepMode(getDebugContext().isFocused() ? 1 : 0);

        ScriptBlock thisLocation = (ScriptBlock) getStack().getCurrentLocation();
        
        try {
            requestCounter.incrementAndGet();
            Utils.logDebug("Script Counter", String.valueOf(requestCounter.get()));

            ScriptBlock instruction = null;

            // names starting with "@" are compiled once and reused from the cache
            boolean isClass = sourceName.startsWith("@");

            if (isClass && (classCache.containsKey(sourceName))) {
                instruction = (ScriptBlock) classCache.get(sourceName);
            }

            if (instruction == null) {
                // A failed compile ends with false, not an exception.
                boolean compilerOk = ((Validator)contextHolder.get()).compile(sourceName, sourceCode);

                if(!compilerOk){
                    requestCounter.decrementAndGet();
                    Utils.logDebug("Script Counter", String.valueOf(requestCounter.get()));
                    return false;
                }

                if (isClass) {
                    classCache.put(sourceName, ((Validator)contextHolder.get()).getBlock());
                }
                
            } else {
                ((Validator)contextHolder.get()).setBlock(instruction);
            }

            try {
                // The stack's location moves to the new block here and is set back to thisLocation
                // on every exit.
                getStack().addBreakpoint(((Validator)contextHolder.get()).getBlock());

                ((Validator)contextHolder.get()).getBlock().bind(this);
            } catch (Exception x) {
                setDebugStepMode(initialCounter);

                getStack().addBreakpoint(thisLocation);
                setDebugStepMode(initialCounter);

                requestCounter.decrementAndGet();
                Utils.logDebug("Script Counter", String.valueOf(requestCounter.get()));
                throw x;
            }
            
            setDebugStepMode(initialCounter);

            getStack().addBreakpoint(thisLocation);
            
            requestCounter.decrementAndGet();
            Utils.logDebug("Script Counter", String.valueOf(requestCounter.get()));

            if ((getDebugContext().getMaxLength() != 1) && getDebugContext().isReadOnly()) {
                getDebugContext().setFocused(true);
                getDebugContext().setMultiline(false);
            }

            return true;

        } catch (Exception ex) {
            setDebugStepMode(initialCounter);

            getStack().addBreakpoint(thisLocation);
            setDebugStepMode(initialCounter);

            requestCounter.decrementAndGet();
            Utils.logDebug("Script Counter", String.valueOf(requestCounter.get()));
            throw ex;
            
        }

    }

    /**
     * Handles StepOver; it waits like takePendingOutput but clears checkable, and reads the shared
     * debugContext field rather than the reference taken under the lock.
     */
    public final byte[] takePendingOutputSync() {
        ViewState context;

        synchronized (debugLock) {
            ViewState current = debugContext;

            if (current != null && current.isEditing()) {
                context = debugContext;
            } else {
                context = null;
            }
        }

        if (context != null) {
            if(context.getMode() == 2) {
                XOneJavascript.releaseEngine();
                return null;
            }

            if (!debugContext.isReadOnly()) {
                return null;
            }

            debugContext.setFocused(true);
            debugContext.setRequired(false);
            debugContext.setCheckable(false);
            debugContext.setSelectable(false);

            while (!debugContext.isRequired() && !debugContext.isScrollable()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException x) {
                    break;
                }
            }
        }

        byte[] data = captureDebugState();

        return data;
    }

    /**
     * Builds the name map every JavaScript run sees: appData and err always, ui and user when
     * present, and from the parameter set self, selfDataColl and each value. Parameters are added
     * last, so one named like a built-in replaces it.
     */
    public final Map buildScriptScope(ParamSet paramSet) {
        Map map = new HashMap<>();

        map.put("appData", this);

        IRuntimeObject ui = getUserInterface();

        if (ui != null) {
            map.put("ui", ui);
        }

        XoneDataObject user = currentUser;

        if (user != null) {
            map.put("user", user);
        }

        map.put("err", getError());
            
        if (paramSet != null) {
            XoneDataObject selfObject = paramSet.getObject();

            if(selfObject != null){
                map.put("self", selfObject);
            }

            XoneDataCollection selfCollection = paramSet.getCollection();

            if(selfCollection != null){
                map.put("selfDataColl", selfCollection);
            }
                
            Map params = paramSet.getValues();

            if(params != null){
                for (String key : (Set<String>) params.keySet()) {
                    Object object = params.get(key);

                    // lists are handed to scripts as arrays
                    if((object instanceof List)){
                        map.put(key, (((List)object).toArray()));    
                    }else{
                        map.put(key, object);
                    }
                }
            }
        }

        return map;
    }

    /**
     * Sets number and description on this thread's error, creating the error object if needed.
     */
    public void setError(int number, String description) {
        XoneError err = getError();

        err.setNumber(number);
        err.setDescription(description);
    }

    /**
     * Unloads the first stylesheet with this name from the unconditional list and from each
     * conditional list.
     */
    public final void removeCollectionsNamed(String name){
        StyleSheet collection = null;

        if(collectionList != null){
            collection = findCssParserByName(name, collectionList);

            if(collection != null){
                collectionList.remove(collection);
            }
        }

        if(collectionListMap != null){
            for(List list: (Collection<List>) collectionListMap.values()){
                if(list == null){
                    continue;
                }

                if(list.isEmpty()){
                    continue;
                }

                collection = findCssParserByName(name, list);

                if(collection != null){
                    list.remove(collection);
                }
            }
        }
    }

    public boolean isSilent() {
        return cssLoaded;
    }

    /**
     * Removes and returns the newest value; an empty stack gives null, the same as a pushed null.
     */
    @Override
    public Object PopValue() {
        if (valueStack.isEmpty()) {
            return null;
        }

        Object o = valueStack.elementAt(0);
        valueStack.removeElementAt(0);
        return o;
    }

  /**
   * Dispatches one debugger command and returns its reply bytes, or null for none. Afterwards
   * every thread's autoCapitalize flag is cleared, which releases threads waiting in
   * SyncExecution.
   */
  @Override
  public byte[] ProcessDebuggingCommand(final DebugCommand debugCommand, byte[] param) {
    byte[] returnValue = null;
    
    switch (debugCommand) {
      case BreakOnNextInstruction:
        returnValue = requestBreak();
        break;
      case WaitForBreak:
        returnValue = waitForBreak();
        break;
      case GetCurrentCode:
        returnValue = readDebugOutput();
        break;
      case GetCurrentCodeLine:
        returnValue = captureDebugState();
        break;
      case StepInto:
        returnValue = takePendingOutput();
        break;
      case StepOver:
        returnValue = takePendingOutputSync();
        break;
      case FreeRun:
        returnValue = freeRun();
        break;
      case GetState:
        returnValue = getDebugLine();
        break;
      case GetLocalVariables:
        returnValue = getLocalVariables();
        break;
      case GetCurrentModuleName:
        returnValue = readCompanyFileBytes();
        break;
      case GetModuleList:
        returnValue = serializeSourceNames();
        break;
      case GetModuleCode:
        returnValue = buildLookupBytes(param);
        break;
      case AddBreakpoint:
        processBreakpointRequest(param, false);
        break;
      case EvaluateExpression:
        returnValue = evaluateExpression(param);
        break;
      case RemoveBreakpoint:
        processBreakpointRequest(param, true);
        break;
      case GetThreadList:
        returnValue = getThreadList(param);
        break;
      case GetActiveThread:
        returnValue = readEmbeddedBytes(param);
        break;
      case ActivateThread:
        returnValue = resolveDebugContext(param);
        break;
      // Unknown commands reply null.
      default:
    }

    for (int i = 0; i < debugContexts.size(); i++)
      ((ViewState)debugContexts.get(i)).setAutoCapitalize(false);
    
    return returnValue;
  }

  /**
   * Reply for GetThreadList: the number of threads inside a script run as little-endian bytes,
   * then each name followed by a zero byte; the argument is not used and any failure gives null.
   */
  public final byte[] getThreadList(byte[] param) {
    List<String> threads = new ArrayList<String>();
    for (int i = 0; i < debugContexts.size(); i++) {
      ViewState debugContext = (ViewState)debugContexts.get(i);
      if (debugContext.isEditing())
        threads.add(debugContext.getName());
    } 
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      buffer.write(ValueConverter.toLittleEndianBytes(threads.size()));
      for (int i = 0; i < threads.size(); i++) {
        StringUtils.writeString(threads.get(i), buffer);
        buffer.write(0);
      } 
      return buffer.toByteArray();
    } catch (Exception ex) {
      return null;
    } 
  }

  public String formatValue(Object pObject) {
    return formatValue(pObject, 0);
  }

  /**
   * Marks a context as running JavaScript (mode 2) under the given name with step mode 2, starts
   * its run and makes it the debugged context when none is held; releaseDebugContext undoes these
   * steps.
   */
  public final void attachDebugContext(ViewState context, CharSequence id) {
    if (isDebugging()) {
      if (context != null)
        if (!debugContexts.contains(context))
          debugContexts.add(context);
    }
    if (context != null) {
      context.setMode(2);
      context.setText(id);
      context.setMaxLength(2);
      context.startEditing();
      
      synchronized (debugLock) {
        
        if (debugContext == null)
          debugContext = context; 
      } 
      if (context.isReadOnly()) {
        context.setFocused(true);
        context.setSelectable(false);
      } 
    } 
  }

  /**
   * Maps a system collection name to its configured name from syscoll-name; unknown names pass
   * through unchanged.
   */
  public final String resolveAlias(String pName) {
    if (!this.collectionsByName2.containsKey(pName))
      return pName; 
    return (String)this.collectionsByName2.get(pName);
  }

  /**
   * Formats a value for SQL through developValue. JavaScript Date objects are converted to Java
   * dates first. For dates, bits 0x1 or 0x2 of dateSpec zero the time of day, otherwise bit 0x4
   * sets it to 23:59:59; bit 0x8 strips quotes from the text. Example: a date at 10:15 with
   * dateSpec 4 becomes 23:59:59 of the same day.
   */
  public String formatValue(Object pObject, int dateSpec) {
    if (pObject instanceof Scriptable && "Date".equals(((Scriptable)pObject).getClassName()))
      pObject = org.mozilla.javascript.Context.jsToJava(pObject, Date.class); 
    boolean rawFormat = false;
    boolean isDateObj = pObject instanceof Date;
    if (isDateObj) {
      if (dateSpec != 0) {
        Calendar c = CalendarUtils.toCalendarSafe(pObject);
        pObject = c;
        boolean removeTime = ((dateSpec & 0x3) != 0);
        boolean defaultTimeStart = ((dateSpec & 0x4) != 0);
        boolean addTime = ((dateSpec & 0x1) != 0);
        if (removeTime) {
          c.set(Calendar.HOUR_OF_DAY, 0);
          c.set(12, 0);
          c.set(13, 0);
          if (addTime)
            rawFormat = true; 
        } else if (defaultTimeStart) {
          c.set(Calendar.HOUR_OF_DAY, 23);
          c.set(12, 59);
          c.set(13, 59);
        } 
      } 
    } 
    String retValue = developValue(pObject);
    if (rawFormat) {
      StringUtils.appendSuffix(retValue, " 00:00:00");
    }
    
    if ((dateSpec & 0x8) != 0)
      retValue = Utils.stripQuotes(retValue); 
    return retValue;
  }

  /**
   * Cancels every registered task with interruption and then clears the set.
   */
  public final void cancelRunningThreads() {
    for (AsyncTask task : (Set<AsyncTask>)this.runningThreads)
      task.cancel(true); 
    this.runningThreads.clear();
  }

  /**
   * Removes one exact condition from the colon list; when it was present, caches are dropped and
   * descriptors rebuilt as in AddVisualCondition. Example: tablet:vertical minus vertical gives
   * tablet. The base list kept in deviceId is not changed.
   */
  @Override
  public void RemoveVisualCondition(String pCondition) {
    if (StringUtils.isEmpty(pCondition))
      return; 
    if (StringUtils.isEmpty(this.visualConditions))
      return; 
    String[] conditions = this.visualConditions.split(":");
    List<String> conditionList = new ArrayList<String>();
    Collections.addAll(conditionList, conditions);
    if (conditionList.remove(pCondition)) {
      this.visualConditions = String.join(":", conditionList);
      this.collPropCache.clear();
      this.collectionCaches.clear();
      Set<String> names = this.collections.keySet();
      for (String name : names) {
        XoneDataCollection coll = (XoneDataCollection)this.collections.get(name);
        if (coll != null)
          coll.ClearCaches(); 
      } 
      buildVisualConditionDescriptors();
    } 
  }

  /**
   * Scans the stylesheets from the last to the first for a block of this class that sets the
   * property. A block without it but with an extends property sends the search through
   * FindStylesheetByClassName to the parent class, so extends chains are followed; a later sheet's
   * block is checked before an earlier one.
   */
  public final StyleBlock findStyleBlock(String pClassName, String pPropName, List<StyleSheet> styleSheets) {
    if (styleSheets == null)
      return null; 
    StyleBlock block = null;
    for (int i = styleSheets.size(); i > 0; ) {
      i--;
      StyleSheet sheet = styleSheets.get(i);
      block = sheet.getBlock(pClassName);
      if (block != null) {
        if (block.hasProperty(pPropName))
          return block; 
        if (block.hasProperty("extends")) {
          String extends_ = block.getProperty("extends");
          StyleBlock parentBlock = FindStylesheetByClassName(extends_, pPropName);
          if (parentBlock != null)
            return parentBlock; 
        } 
      } 
    } 
    return null;
  }

  public XoneDataCollection getCollectionByName(String name) {
    return GetCollection(resolveAlias(name));
  }

  /**
   * Handles WaitForBreak: replies four little-endian bytes holding 1 when the debugged thread is
   * waiting before an instruction (read-only) and 0 after the timeout; with no thread in a
   * debugged run, four zero bytes.
   */
  public final byte[] waitForBreak() {
    byte[] returnValue = { 0, 0, 0, 0 };
    boolean stepOk;
    ViewState debugContext = null;
    synchronized (debugLock) {
      
      debugContext = this.debugContext;
      if (debugContext == null || !debugContext.isEditing()) {
        debugContext = null;
      }
    } 
    if (debugContext != null) {
      // Waits up to 30 seconds for the debugged thread to stop
      int i = 30000;
      while (!this.debugContext.isReadOnly()) {
        try {
          Thread.sleep(100L);
          i -= 100;
          // An interrupt also ends the wait, and the result reflects the state at that moment.
          if (i > 0)
            continue;
        } catch (InterruptedException ignored) {}
        break;
      } 
      stepOk = this.debugContext.isReadOnly();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try {
        buffer.write(ValueConverter.toLittleEndianBytes(stepOk ? 1 : 0));
        returnValue = buffer.toByteArray();
        buffer.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      } 
    } 
    return returnValue;
  }

  public boolean isDebugging() {
    return (this.debugBreakpoints != null);
  }

  /**
   * Sets scrollable on the debugged thread, which ends the step wait in takePendingOutput and is
   * cleared by readDebugOutput.
   */
  @Override
  public void ScopeChanged() {
    ViewState debugContext = null;
    synchronized (debugLock) {
      
      debugContext = this.debugContext;
      if (debugContext != null && debugContext.isEditing())
        this.debugContext.setScrollable(true); 
    } 
  }

  /**
   * With replaceAll the conditions become the new base (deviceId); otherwise they are appended to
   * the base, dropping earlier additions. Example: base tablet, then vertical gives
   * tablet:vertical, then horizontal gives tablet:horizontal. Caches and descriptors are rebuilt
   * as in AddVisualCondition.
   */
  @Override
  public void SetVisualConditions(String pConditions, boolean replaceAll) {
    if (StringUtils.isEmpty(pConditions))
      pConditions = ""; 
    if (replaceAll) {
      this.visualConditions = pConditions;
      this.deviceId = pConditions;
    } else {
      this.visualConditions = this.deviceId + ":" + pConditions;
    } 
    this.collPropCache.clear();
    this.collectionCaches.clear();
    Set<String> names = this.collections.keySet();
    for (String name : names) {
      XoneDataCollection coll = (XoneDataCollection)this.collections.get(name);
      if (coll != null)
        coll.ClearCaches(); 
    } 
    buildVisualConditionDescriptors();
  }

  /**
   * Starts the debugger thread once; later calls do nothing while it exists.
   */
  @Override
  public void StartDebugging() {
    if (this.debugBreakpoints != null)
      return; 
    this.debugBreakpoints = new DebugThread(this);
    this.debugBreakpoints.start();
  }

  /**
   * Sets the password flag on every debug state, which the socket loop in onRefresh and
   * SyncExecution check as the stop signal, then closes the socket and interrupts the thread.
   */
  @Override
  public void StopDebugging() {
    if (this.debugContexts != null)
      for (int i = 0; i < this.debugContexts.size(); i++)
        ((ViewState)this.debugContexts.get(i)).setPassword(true);  
    Utils.closeServerSocket(this.debugServerSocket);
    this.debugServerSocket = null;
    if (this.debugBreakpoints != null)
      this.debugBreakpoints.interrupt(); 
    this.debugBreakpoints = null;
  }

  /**
   * Raises autoCapitalize on each thread inside a run and waits, polling every 100 ms, until
   * ProcessDebuggingCommand clears it or debugging stops; always returns true.
   */
  @Override
  public boolean SyncExecution() {
    for (int i = 0; i < this.debugContexts.size(); i++) {
      ViewState debugContext = (ViewState)this.debugContexts.get(i);
      if (debugContext.isEditing()) {
        debugContext.setAutoCapitalize(true);
        while (debugContext.isAutoCapitalize() && !debugContext.isPassword()) {
          try {
            Thread.sleep(100L);
          } catch (InterruptedException ignored) {}
        } 
      } 
    } 
    return true;
  }

  /**
   * Scans the given stylesheets from the last to the first and returns the first block with this
   * name, or null.
   */
  public final StyleBlock findBlock(String pTagName, ArrayList<StyleSheet> styleSheets) {
    StyleBlock block = null;
    for (int i = styleSheets.size(); i > 0; ) {
      i--;
      StyleSheet sheet = styleSheets.get(i);
      block = sheet.getBlock(pTagName);
      if (block != null)
        return block; 
    } 
    return null;
  }

  /**
   * Cached signature lookup: the per-class map in collectionsByName is created on first use, a hit
   * is returned directly, and a miss asks findMethodDef and stores the result through
   * registerMethod. Unknown members are not cached, so they are looked up again each time.
   */
  public MethodSignature getMethodSignature(String pObjectName, String pMethodName) {
    String objectKey = pObjectName.trim().toLowerCase(Locale.US);
    Map map = (Map)this.collectionsByName.get(objectKey);
    if (map == null) {
      map = new Hashtable<Object, Object>();
      this.collectionsByName.put(objectKey, map);
    } 
    String methodKey = pMethodName.trim().toLowerCase(Locale.US);
    if (map.containsKey(methodKey))
      return (MethodSignature)map.get(methodKey); 
    MethodSignature sig = findMethodDef(objectKey, pMethodName);
    if (sig == null)
      return null; 
    registerMethod(pObjectName, sig);
    return sig;
  }

  /**
   * Backs CreateCollection: two arguments, a non-empty name and an XML node given as an XmlElement
   * or wrapped in XoneXmlObjectWrapper; other types throw IllegalArgumentException. The collection
   * is built with the current mapping version.
   */
  public XoneDataCollection createCollectionFromArgs(String pName, Object[] pParams) {
    checkParamsNotNull(pName, pParams);
    checkParamCount(pName, pParams, 2);
    String name = StringUtils.asString(pParams[0]);
    if (StringUtils.isEmpty(name))
      throw new IllegalArgumentException(pName + "(): Invalid argument (1) for XoneApplication." + pName + ". Name must not be empty."); 
    Object xmlObj = pParams[1];
    if (xmlObj == null)
      throw new NullPointerException(pName + "(): Empty XML node argument"); 
    if (xmlObj instanceof XmlElement)
      return createCollection2(name, (XmlNode)xmlObj, this.loadMode); 
    if (xmlObj instanceof XoneXmlObjectWrapper) {
      XoneXmlObjectWrapper wrapper = (XoneXmlObjectWrapper)xmlObj;
      return createCollection2(name, wrapper.getNode(), this.loadMode);
    } 
    throw new IllegalArgumentException(pName + "(): Invalid parameter type " + pParams[1].getClass().getSimpleName());
  }

  /**
   * Success callback of the push token request; forwards the token to onPushRegistered.
   */
  public final void pushRegistered(XoneDataObject pUser, List<String> pChannels, String pToken) {
    onPushRegistered(pToken, pUser, pChannels);
  }

  /**
   * Shuts the application down: marks it terminating, cancels tasks, stops debugging, terminates
   * each connection and releases caches, scripts, JavaScript engines and per-thread state. Most
   * maps are cleared and set to null, so later calls that use them see null. A failure midway
   * clears isLoaded and initialized and is rethrown.
   */
  @Override
  public void TerminateApp() {
    try {
      Utils.logLine("XOneAndroidFramework", "AppData is being terminated. Hash code: " + hashCode());
      this.isLoaded = true;
      
      cancelRunningThreads();
      
      StopDebugging();
      
      this.company = null;
      this.currentUser = null;
      
      Set<String> connectionNames = this.connections.keySet();
      for (String name : connectionNames) {
        XoneConnectionData conn = (XoneConnectionData)this.connections.get(name);
        if (conn != null)
          conn.Terminate(); 
      } 
      this.connections.clear();
      if (this.cryptoData != null) {
        this.cryptoData.clear();
        this.cryptoData = null;
      } 
      this.collections.clear();
      this.valueStack.removeAllElements();
      this.namedMaps.clear();
      this.collectionsByName2.clear();
      this.collectionList.clear();
      this.collectionListMap.clear();
      if (this.userInterface != null) {
        if (this.userInterface instanceof Disposable) {
          ((Disposable)this.userInterface).dispose();
        }
        this.userInterface = null;
      } 
      this.errorObject = null;
      if (this.defaultCollections != null) {
        this.defaultCollections.clear();
        this.defaultCollections = null;
      } 
      if (this.classCache != null) {
        this.classCache.clear();
        this.classCache = null;
      } 
      if (this.collectionCaches != null) {
        this.collectionCaches.clear();
        this.collectionCaches = null;
      } 
      if (this.breakpoints != null) {
        this.breakpoints.clear();
        this.breakpoints = null;
      } 
      this.collPropCache.clear();
      if (this.collectionSets != null) {
        this.collectionSets.clear();
        this.collectionSets = null;
      } 
      if (this.globalMacros != null) {
        this.globalMacros.clear();
        this.globalMacros = null;
      } 
      this.collections.clear();
      if (this.collectionListMap != null) {
        this.collectionListMap.clear();
        this.collectionListMap = null;
      } 
      if (this.connections != null) {
        this.connections.clear();
        this.connections = null;
      } 
      if (this.collectionList != null) {
        this.collectionList.clear();
        this.collectionList = null;
      } 
      if (this.debugContexts != null) {
        this.debugContexts.clear();
        this.debugContexts = null;
      } 
      if (this.dataSources != null) {
        this.dataSources.clear();
        this.dataSources = null;
      } 
      if (this.globalScope != null) {
        Collection<JavascriptInclude> values = this.globalScope.values();
        for (JavascriptInclude inc : values)
          inc.clearCache(); 
        this.globalScope.clear();
        this.globalScope = null;
      } 
      this.appMachineLearningData = null;
      this.securityConfig = null;
      XOneJavascript.releaseEngines();
      this.appEntryCollection = null;
      this.config = null;
      this.dbmsNode = null;
      this.collectionsByName.clear();
      this.collectionsByName = null;
      this.collectionsMapping = null;
      this.timeContextNow = null;
      this.timerContext = null;
      this.dateContext = null;
      // Only the calling thread's Validator and error can be reached through the ThreadLocals;
      // other threads' entries go with the dropped holders.
      if (this.contextHolder != null) {
        Validator validator = (Validator)this.contextHolder.get();
        if (validator != null)
          validator.release(); 
        this.contextHolder.remove();
        this.contextHolder = null;
      } 
      // The debugged thread's Validator is released only when it has one, and debugContext is
      // cleared in that case.
      if (this.debugContext != null) {
        Validator validator = this.debugContext.getValidator();
        if (validator != null) {
          validator.release();
          this.debugContext = null;
        } 
      } 
      if (this.debugHolder != null) {
        try {
          this.debugHolder.remove();
        } catch (Exception pEx) {
          pEx.printStackTrace();
        } 
        this.debugHolder = null;
      } 
      this.androidContext = null;
      this.applicationParent = null;
      this.objectSaver = null;
      this.debugSettings = null;
      if (this.errorHolder != null) {
        try {
          XoneError err = (XoneError)this.errorHolder.get();
          if (err != null) {
            this.errorHolder.remove();
          }
        } catch (Exception pEx) {
          pEx.printStackTrace();
        } 
        this.errorHolder = null;
      } 
      
      this.company = null;
      
      this.initialized = false;
      return;
    } catch (Exception ex) {
      this.initialized = false;
      this.isLoaded = false;
      throw Throwables.propagate(ex);
    } 
  }

  /**
   * Handles FreeRun: for a JavaScript context it releases the engine and zeroes the calling
   * thread's step mode; otherwise every thread waiting before an instruction has all step flags
   * cleared, so it runs on.
   */
  public final byte[] freeRun() {
    if (this.debugContext != null && this.debugContext.isEditing() && this.debugContext.getMode() == 2) {
      XOneJavascript.releaseEngine();
      getDebugContext().setMaxLength(0);
      return null;
    } 
    for (int i = 0; i < this.debugContexts.size(); i++) {
      ViewState context = (ViewState)this.debugContexts.get(i);
      if (context.isEditing() && context.isReadOnly()) {
        context.setCheckable(false);
        context.setFocused(false);
        context.setRequired(false);
        context.setSelectable(false);
        context.setMultiline(false);
      } 
    } 
    return null;
  }

  /**
   * Read-only property: with no arguments it returns the company; any argument throws
   * CodedException -90106.
   */
  public XoneDataObject currentEnterprise(Object[] pParams) {
    if (pParams == null || pParams.length <= 0) {
      return getCompany();
    }
    String errMsg = messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
    errMsg = errMsg.replace("{0}", "CurrentEnterprise");
    throw new CodedException(-90106, errMsg);
  }

  /**
   * Failure callback of the push token request; forwards to notifyPushFailed.
   */
  public final void pushFailed(XoneDataObject pDataObject, List<String> pChannels, Exception exception) {
    notifyPushFailed(exception, pDataObject, pChannels);
  }

  /**
   * Builds the list of enterprise ids below pId by querying the rows whose IDPADRE is pId and
   * recursing into each; a row with no children returns its own id. Example: if 1 has children 2
   * and 3, and 2 has child 4, then 2 gives 4, 3 gives 3 and 1 gives 4,3. A company without IDPADRE
   * returns pId.
   */
  public final String buildEntIdCollection(String pId) {
    try {
      if (!this.company.FieldExists("IDPADRE"))
        return pId; 
      // The row itself is excluded from its own children; the statement passes through
      // PrepareSqlString before it runs.
      String statement = "SELECT " + this.defaultLanguage + " FROM ##PREF##" + this.objectName + " WHERE IDPADRE=" + pId + " AND " + this.defaultLanguage + " <>" + pId;
      com.pelvera.db.commons.DbResultSet rs = null;
      try {
        XoneConnectionData connection = this.company.getOwnerCollection().getConnection();
        rs = connection.CreateRecordset(connection.PrepareSqlString(statement));
        if (rs == null) {
          String errMsg = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
          errMsg = errMsg.replace("{0}", "CXoneApplication::GenerateEntIdColl");
          throw new CodedException(-7676, errMsg);
        } 
        String tmpEntIdCol = "";
        while (rs.next()) {
          Long value = Long.valueOf(DbReader.readLong(rs, this.defaultLanguage));
          String entIdWrk = String.format("%d", new Object[] { value });
          if (!StringUtils.isEmpty(tmpEntIdCol))
            tmpEntIdCol = tmpEntIdCol + ","; 
          tmpEntIdCol = tmpEntIdCol + buildEntIdCollection(entIdWrk);
        } 
        rs.close();
        rs = null;
        if (StringUtils.isEmpty(tmpEntIdCol))
          tmpEntIdCol = pId; 
        // A list of several ids goes through removeFromList with pId before it is returned.
        if (tmpEntIdCol.contains(","))
          return StringUtils.removeFromList(tmpEntIdCol, pId); 
        return tmpEntIdCol;
      } catch (Exception e) {
        throw e;
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (com.pelvera.db.commons.DbException dbException) {}
        }
      } 
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  public String findPlaceholder(int start) {
    return null;
  }

  public String decryptValues(Object[] pParams) {
    checkParamsNotNull("DecryptString", pParams);
    checkParamCount("DecryptString", pParams, 2);
    String val = pParams[0].toString();
    int encA = ValueConverter.toInt(pParams[1]);
    return checkName(val, encA);
  }

  /**
   * Sets the step mode only while the debugger is on.
   */
  public final void markStepIfDebugging(int pLineNum) {
    if (isDebugging()) {
      setDebugStepMode(pLineNum);
    }
  }

  /**
   * Starts with pId and adds every enterprise sharing the company's IDPADRE, then walks up the
   * parent chain, removing each ancestor id from the list. The walk stops at an empty, zero,
   * two-character quoted or unchanged parent, or when the parent row is missing. Without a
   * company, an IDPADRE field or a usable parent, pId alone is returned.
   */
  public final String buildEntIdLevel(String pId) throws Exception {
    
    String entIdCol = pId;
    if (this.company == null)
      return entIdCol; 
    if (!this.company.FieldExists("IDPADRE"))
      return entIdCol; 
    Object idPadre = this.company.getRawValue("IDPADRE");
    if (idPadre == null)
      return entIdCol; 
    String tmpIdPadre = this.company.formatFieldValue(idPadre);
    if (StringUtils.isEmpty(tmpIdPadre))
      return entIdCol; 
    // Formatted ids starting with a quote are string keys, and a two-character value is an empty
    // quoted string; for numeric ids, 0 means no parent.
    if (tmpIdPadre.charAt(0) != '\'') {
      if (ValueConverter.toLong(idPadre) == 0L)
        return entIdCol; 
    } else if (tmpIdPadre.length() == 2) {
      return entIdCol;
    } 
    String statement = "SELECT " + this.defaultLanguage + " FROM ##PREF##" + this.objectName + " WHERE IDPADRE=" + tmpIdPadre + " AND ID<>" + pId;
    XoneConnectionData connection = this.company.getOwnerCollection().getConnection();
    statement = connection.PrepareSqlString(statement);
    com.pelvera.db.commons.DbResultSet rs = null;
    try {
      rs = connection.CreateRecordset(statement);
      if (rs == null)
        throw new Exception(messages.readText("SYS_MSG_APP_ENTIDLEVELFAILED_01", "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset.")); 
      while (rs.next()) {
        Object entId = rs.getObject(this.defaultLanguage, this.scriptDepth);
        String entIdVal = this.company.formatFieldValue(entId);
        if (!StringUtils.isEmpty(entIdCol))
          entIdCol = entIdCol + ","; 
        entIdCol = entIdCol + entIdVal;
      } 
      rs.close();
      rs = null;
      // Walks up the parent chain until an empty or repeated parent id is found
      do {
        entIdCol = StringUtils.removeFromList(entIdCol, tmpIdPadre);
        if (rs != null) {
          rs.close();
          rs = null;
        } 
        statement = "SELECT IDPADRE FROM ##PREF##" + this.objectName + " WHERE " + this.defaultLanguage + "=" + tmpIdPadre;
        rs = connection.CreateRecordset(connection.PrepareSqlString(statement));
        if (rs == null)
          throw new Exception(messages.readText("SYS_MSG_APP_ENTIDLEVELFAILED_01", "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset.")); 
        if (rs.next()) {
          Object tmpIdPadreObj = rs.getObject("IDPADRE", this.scriptDepth);
          if (tmpIdPadreObj == null) {
            break;
          }
          String tmpIdPadreStr = this.company.formatFieldValue(tmpIdPadreObj);
          if (StringUtils.isEmpty(tmpIdPadreStr))
            break; 
          if (tmpIdPadreStr.charAt(0) != '\'') {
            if (ValueConverter.toLong(tmpIdPadreObj) == 0L)
              break; 
            if (tmpIdPadreObj.equals(ValueConverter.toLongBoxed(tmpIdPadre)))
              break; 
          } else {
            if (tmpIdPadreStr.length() == 2)
              break; 
            if (tmpIdPadreStr.equals(tmpIdPadre)) {
              break;
            }
          } 
          tmpIdPadre = tmpIdPadreStr;
        } else {
          break;
        }
      } while (true);
      rs.close();
      return entIdCol;
    } catch (Exception ex) {
      if (rs != null) {
        try {
          rs.close();
        } catch (com.pelvera.db.commons.DbException dbException) {}
      }
      throw ex;
    } 
  }

  public String encryptValues(Object[] pParams) {
    checkParamsNotNull("EncryptString", pParams);
    checkParamCount("EncryptString", pParams, 2);
    String val = pParams[0].toString();
    int encA = ValueConverter.toInt(pParams[1]);
    return checkIdentifier(val, encA);
  }

    /**
     * Loads an include file on a script's request. Name and language are required; encoding
     * defaults to ISO-8859-1, and for JavaScript the fourth and fifth arguments become the
     * delayCompilation and compile flags of includeJavascript, false and true by default. Returns
     * false for an empty name or language; unknown languages throw.
     */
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

        boolean forceBackground = function_params.length >= 4 ?
                StringUtils.parseBoolean(function_params[3].toString(), false) : false;

        boolean mergeSymbolTable = true;
        if (function_params.length >= 5) {
            Object mergeArg = function_params[4];
            mergeSymbolTable = StringUtils.parseBoolean(mergeArg.toString(), true);
        }

        ScriptLanguage eLang = ScriptLanguage.fromName(language, null);
        if (eLang == null) {
            throw new IllegalArgumentException("Unknown script language " + language);
        }

        switch (eLang) {
            case Javascript:
                ParamSet pSet = new ParamSet((XoneDataCollection) null);
                includeJavascript(fileName, encoding, forceBackground, mergeSymbolTable, pSet);
                break;

            case Vbscript:
                includeScriptFile(fileName, encoding, null);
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
     * Returns the company's IDPADRE as decimal text, or the company's own id when IDPADRE is 0, or
     * empty text without a company.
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
     * Backs ExecuteSQL: one argument, macros substituted by applySubstitutions, run on the main
     * connection.
     */
    public Object executeSqlScript(Object[] params) {
        checkParamsNotNull("ExecuteSQL", params);
        checkParamCount("ExecuteSQL", params, 1);

        String sQuery = applySubstitutions(StringUtils.toText(params[0]));
        return GetConnection().ExecuteSqlString(sQuery);
    }

    /**
     * Calls each success callback with an event carrying the token and the captured self object as
     * This. A null token is logged and ignored. Failures go to the current activity's error
     * reporter when it has one, else to the stack trace.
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
     * Calls each failure callback that has a function with the exception's stack trace text; the
     * first callback error stops the rest and is only printed.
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
     * Builds the comma list of user ids the given user may see. Administrators, whose DERECHOS low
     * byte is 0xFF or whose %LEVEL3 is non-zero, list every other user; others list their
     * descendants through IDPADRE, one recursive call per child. Example: user 5 with children 7
     * and 8, where 7 has child 9, gives 5,7,9,8.
     */
    public String buildUserIdString(String idString, long userId) {
        String userIds;
        String idRoot = "";
        boolean admIUser = false;
        final String queryRewrite = "SELECT ";

        XoneDataCollection pUsersColl = findCollection("Usuarios");
        boolean hasParentField = true;
        if (StringUtils.isBlank(idString)) {
            // We start with the current user id
            idRoot = String.format("%d", userId);
            if (pUsersColl == null) {
                return idRoot;
            }

            hasParentField = pUsersColl.FieldExists("IDPADRE");
            userIds = idRoot;
        } else {
            userIds = null;
        }

        // The admin check reads the record of userId, so in recursive calls it applies to each
        // descendant in turn.
        if (pUsersColl != null) {
            userIds = String.format("%d", userId);
            XoneDataObject dataObject = pUsersColl.get(userIds);
            if (dataObject != null) {
                // This is the administrator id
                admIUser = (ValueConverter.toLong(dataObject.getRawValue("DERECHOS")) & 0xFF) == 0xff;
                if (!admIUser) {
                    // This is the administrator id (level3 user)
                    admIUser = (ValueConverter.toLong(dataObject.GetPropertyValue("%LEVEL3")) != 0);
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
                // At the top level without an IDPADRE field only the user's own id is returned.
                return idRoot;
            }

            query = queryRewrite + pUsersColl.getIdFieldName() +
                    " FROM " + pUsersColl.getFixedObjectName() +
                    " WHERE IDPADRE=" + userId;
        }

        DbResultSet rSet = null;
        try {
            rSet = pUsersColl.getConnection().CreateRecordset(query);
            if (rSet == null) {
                String message = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::GenerateUserIdString");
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
            rSet = null;

            // Results are appended to the caller's list with a comma between them.
            if (!StringUtils.isBlank(idString) && !StringUtils.isBlank(userIds)) {
                idString += ",";
            }
            idString = (idString == null ? "" : idString) + userIds;
        } catch (CodedException e) {
            // If we already assigned the message, rethrow.
            throw e;
        } catch (Exception e2) {
            final String message = e2.getMessage();
            String fullMessage = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::GenerateUserIdString");
            if (!TextUtils.isEmpty(message)) {
                fullMessage += message;
            }

            // Other failures become CodedException -10111 with the cause's message appended.
            throw new CodedException(-10111, e2, fullMessage);
        } finally {
            if (rSet != null) {
                try {
                    rSet.close();
                } catch (Exception ignored) {
                }
            }
        }

        return idString;
    }

    /**
     * Applies master and database ids to the main connection and marks it replicating. Before that
     * connection exists the ids are stored, and createConnectionData applies them later when the
     * master id is positive.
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
     * Backs FailWithMessage through Invoke: sets this thread's error and returns, so the VBScript
     * run ends in a CodedException from runScript's final error check rather than here.
     */
    public final Object failWithMessage2(Object[] param) {
        checkParamsNotNull("FailWithMessage", param);
        checkParamCount("FailWithMessage", param, 2);
        int errorNumber = ValueConverter.toInt(param[0]);
        String message = StringUtils.toText(param[1]);
        setError(errorNumber, message);
        return null;
    }

    /**
     * Prints the stack trace, then appends a localized failure message with the exception text and
     * a CRLF to the script console.
     */
    public final void reportScriptException(Exception e) {
        Utils.logLine("XOneAndroidFramework", "Internal stack trace:");
        e.printStackTrace();

        String strErr = e.getMessage();
        String message = messages.readText("SYS_MSG_GENERALFAIL", "{0} failed. ");
        message = message.replace("{0}", "CXoneApplication::RunScript");

        if (strErr != null) {
            message += strErr;
        }

        message += "\r\n";
        Utils.logLine("XOneAndroidFramework", "RunScript() exception message:");
        logToConsole(message);
    }

    /**
     * Rebuilds the allowed user list for this user unless setUserIdColl fixed it.
     */
    public void refreshUserIds(long userId) {
        if (!this.hasUpdates) {
            // Regenerate the userIds list
            userIdColl = buildUserIdString(null, userId);
        }
    }

    /**
     * Makes the user with this id of the Usuarios collection the current user. The current user
     * is kept when it already has the id; an unknown id leaves no current user.
     */
    public void loadUser(long userId) {
        if (currentUser != null && currentUser.getId() == userId) {
            return;
        }
        XoneDataCollection users = findCollection("Usuarios");
        currentUser = users == null ? null : users.findObjectById(String.valueOf(userId));
    }

    /**
     * The list of user ids the current user may see follows the current user.
     */
    public void onCurrentUserChanged() {
        if (currentUser != null) {
            refreshUserIds(currentUser.getId());
        }
    }

    /**
     * Filter for coll nodes found in collection files; it accepts every node.
     */
    public final boolean acceptCollection(XmlNode node) {
        return true;
    }

    /**
     * Backs GetCollection: exactly one String argument, with codes -90107 for none, -90108 for a
     * wrong count and -90109 for another type; the collection is loaded on its first request.
     */
    public Object getCollectionFromScript(Object[] params) {
        if (params == null) {
            String message = messages.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            message = message.replace("{0}", "AppData::GetCollection");
            throw new CodedException(-90107, message);
        }

        if (params.length != 1) {
            final String message = messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "AppData::GetCollection");
            throw new CodedException(-90108, message);
        }

        final Object param = params[0];
        if (!(param instanceof String)) {
            final String message = messages.readText("SYS_MSG_VBS_PARAMTYPEMISMATCH", "AppData::GetCollection(): Invalid parameter of type " + params[0].getClass().getSimpleName());
            throw new CodedException(-90109, message);
        }

        return GetCollection(param.toString());
    }

    /**
     * Replaces the console text; a blank value leaves it empty.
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

        // For the function lookup type a name not found on the stack or in the parent environment
        // is tried as a built-in, then as a sub or function of the root block and of every loaded
        // unit, ignoring case; other types end with null.
        if (type == Defaults.defaultStep) {
            IRuntimeObject runtimeObject = createVbsFunctionsHelper(name);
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

                    if (unit.getUnitName().equalsIgnoreCase(name)) {
                        return new VbsFunction(name, node, this);
                    }
                }
            }

            for (int i = 0; i < ((Validator) contextHolder.get()).getUnits().size(); i++) {
                ScriptBlock node = (ScriptBlock) ((Validator) contextHolder.get()).getUnits().elementAt(i);
                for (int j = 0; j < node.getSubNodes().size(); j++) {
                    ScriptBlock subNode = (ScriptBlock) node.getSubNodes().elementAt(j);
                    if (subNode instanceof ScriptUnit
                            && ((ScriptUnit) subNode).getUnitName().equalsIgnoreCase(name)) {
                        return new VbsFunction(name, subNode, this);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Handles GetActiveThread: replies with the name of the thread the debugger activated, or null
     * when none; the argument is not used.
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
     * The global names runScript binds itself; parameters may not reuse them in any letter case.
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

    /**
     * Backs GetMessage: with two arguments case 2 falls through into case 1, so the key is read
     * after the default. Other counts throw CodedException -92123.
     */
    public final String getMessage(Object[] params) {
        // First parameter is the message key, the optional second one the default value
        String key;
        String value = "";

        checkParamsNotNull("GetMessage", params);

        switch (params.length) {
            case 2:
                value = StringUtils.toText(params[1]);
            case 1:
                key = StringUtils.toText(params[0]);
                break;
            default:
                String text = messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
                text = text.replace("{0}", "GetMessage");
                throw new CodedException(-92123, text);
        }

        return messages.readText(key, value);
    }

    /**
     * Replaces the message source only when the language differs from what getBaseUrl of the
     * loaded one reports.
     */
    public void setMessageLanguage(String langId) {
        if (messages == null) {
            messages = new LocaleStrings(langId);
            return;
        }

        if (!messages.getBaseUrl().equals(langId)) {
            messages = new LocaleStrings(langId);
        }
    }

    /**
     * Records entry point conditions from a node into entryPointCollections, creating the map on
     * first use.
     */
    @Override
    public void addEntryPointCollection(XmlNode node, String name) {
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

    /**
     * Registers a task for cancelRunningThreads; null is ignored.
     */
    @Override
    public void addToRunningThreads(AsyncTask task) {
        if (null == task) {
            return;
        }

        runningThreads.add(task);
    }

    /**
     * Reads the message with templateName as the key and language as the default text.
     */
    @Override
    public String expandTemplate(String templateName, String language) {
        return messages.readText(templateName, language);
    }

    /**
     * Loads a nested configuration package and applies its app node, or the root itself when the
     * root is named app; a package without either applies nothing and succeeds.
     */
    public boolean loadPackage(final String name, final InputStream pack, boolean isEncoded) throws IOException {
        XmlDocument document = XmlDocument.create();
        document.load(androidContext, name, pack, isEncoded);
        XmlNode root = document.getRootNode();

        // Load the application entry point collection (base node is 'app')
        appEntryCollection = root.selectNode("app");
        if (appEntryCollection == null && root.getName().equals("app")) {
            // The package root node is "app" itself
            appEntryCollection = root;
        }

        return loadConfigFile(appEntryCollection);
    }

    /**
     * Backs GlobalMacro: exactly one argument, with codes -90104 and -90105, answered by
     * getSystemValue.
     */
    public Object getGlobalMacro2(Object[] params) {
        if (params == null) {
            String message = messages.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", "GlobalMacro");
            throw new CodedException(-90104, message);
        }

        if (params.length != 1) {
            String message = messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "GlobalMacro");
            throw new CodedException(-90105, message);
        }

        String keyword = StringUtils.toText(params[0]);

        return getSystemValue(keyword);
    }

    public void setSelectiveReplication(boolean value) {
        selectiveReplication = value;
    }

    /**
     * Registers a script callback for an event name: the first argument names the event and the
     * second is the callback; any further arguments are stored with it, as a Pair in
     * collectionLists.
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
     * Copies the global macros into a new map, so changes to the copy do not reach the macros.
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
     * The language is set first so messages exists before the stream is validated.
     */
    public final boolean loadMessageFileScript(Object[] params) {
        checkParamsNotNull("LoadMessageFile", params);
        checkParamCount("LoadMessageFile", params, 2);

        String langId = StringUtils.toText(params[0]);
        String fileName = StringUtils.toText(params[1]);

        setMessageLanguage(langId);
        InputStream stream = applicationParent.openStream(fileName, encryptFiles);
        // The new message source validates the opened stream, and its answer is returned to the
        // script.
        return messages.validateStream(stream);
    }

    /**
     * True when the newest stack value is a non-null instance of the class; the value is not
     * removed.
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
        RuntimeObjectFactory factory = getSession();
        if (factory == null) {
            return null;
        }

        return factory.getRuntimeObjectByName(className);
    }

    /**
     * As its own loader the object opens files as class resources, resolved relative to this
     * class's package unless the path starts with a slash.
     */
    @Override
    public InputStream openStream(String path, boolean isEncoded) {
        return XoneApplication.class.getResourceAsStream(path);
    }

    /**
     * Linear search of the breakpoint sets by exact module name.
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
     * Get and set paths for the properties Invoke routes here. Reads return the value; writes need
     * exactly one argument and the read-only names throw CodedException -92107. Unknown names and
     * other call contexts return null.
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
                        String errMsg = messages.readText("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.").replace("{0}", property);
                        throw new CodedException(-92107, errMsg);

                    case "connstring":
                        GetConnection().setConnString(value[0].toString());
                        break;

                    case "selectivereplication":
                        setSelectiveReplication(ValueConverter.toBoolean(value[0]));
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
                        setIsReplicating(ValueConverter.toBoolean(value[0]));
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
     * Forwards the current line to this thread's Validator when a script is running, else does
     * nothing.
     */
    @Override
    public void setLineNumber(int offset) {
        Validator validator = (Validator) contextHolder.get();

        if (validator != null) {
            validator.setLineNumber(offset);
        }
    }

    /**
     * Parsed stylesheets are cached under the app cache directory in css/ followed by the app
     * name, created on first use; IOException when it cannot be created.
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
     * Loads app_ml.json with the app path; a missing file leaves the data null, and the stream is
     * closed either way.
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
     * Backs PushValue: exactly one argument, pushed without setting pushExit.
     */
    public Object pushValue2(Object[] param) {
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

    /**
     * Closes the host activity. With no arguments it finishes; otherwise the first argument names
     * the result, default OK, and an optional second supplies the result intent. Unknown result
     * names throw; without an app or host nothing happens.
     */
    @ScriptAllowed
    public void exit(Object... values) {
        AppContext androidApp = getAndroidApp();
        int resultCode = 0;
        Utils.checkArgRange("Exit", values, 0, 2);
        if (androidApp != null) {
            ActivityHost host = androidApp.getSettings();
            if (host != null) {
                if (values == null || values.length == 0) {
                    host.finish();
                    return;
                }
                String result = StringUtils.toStringOr(values[0], "OK");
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

    /**
     * Adds the object to this thread's Validator, not to the value stack.
     */
    @Override
    public void pushObject(IRuntimeObject object) {
        ((Validator) contextHolder.get()).addObject(object);
    }

    /**
     * Normalizes a class name and applies the strong-security user mapping; empty names give
     * XoneDataObject.
     */
    public String resolveClassName(String className) {
        if (StringUtils.isEmpty(className)) {
            return "XoneDataObject";
        }
        return getUserCollectionName(ClassNameUtils.normalize(className));
    }

    /**
     * Applies the app node: name, default language, debug, profiler and memory-log flags,
     * optimization level, version macro, connections, table prefix, replication flag, collection
     * aliases and stylesheets. Returns false when a stylesheet fails to load or a prefix needs a
     * connection that cannot be created; a null node counts as success.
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
        // Unknown or missing language names fall back to JavaScript.
        this.defaultLanguage2 = ScriptLanguage.fromName(language, ScriptLanguage.Javascript);
        debugMode = StringUtils.parseBoolean(XmlUtils.getAttribute(config, "debug"), false);
        sqlProfilerMode = StringUtils.parseBoolean(XmlUtils.getAttribute(config, "sql-profiler"), false);
        this.debugRunning = StringUtils.parseBoolean(XmlUtils.getAttribute(config, "log-memory-usage"), false);

        String optimizationLevel = XmlUtils.getAttribute(config, "script-optimization-level");
        // Sin nivel configurado, una app depurable se ejecuta sin optimizar
        if (TextUtils.isEmpty(optimizationLevel)) {
            if (Utils.isDebuggable(androidContext)) {
                this.layoutCount = -1;
            } else {
                this.layoutCount = 9;
            }
        } else {
            // Non-numeric values give 9; the value is then clamped, so 20 becomes 13 and -5
            // becomes -1.
            this.layoutCount = ValueConverter.toIntOr(optimizationLevel, 9);
        }
        if (this.layoutCount < -1) {
            this.layoutCount = -1;
        } else if (this.layoutCount > 13) {
            this.layoutCount = 13;
        }

        String version = XmlUtils.getAttribute(config, "version");
        if (StringUtils.isEmpty(version)) {
            version = "1.0";
        }
        // The version is available to scripts and SQL as the ##VERSION## macro, 1.0 when the
        // attribute is absent.
        setGlobalMacro("##VERSION##", version);
        XoneConnectionData connection;

        node = config.getChildNodesByName("connection");
        int cnCount = node.count();
        // Each connection node is registered by name, so a later node with the same name replaces
        // an earlier one.
        for (int i = 0; i < cnCount; i++) {
            connection = createConnectionData(node.get(i));
            if (connection == null)
                continue;
            registerConnection(connection);
        }
        // The prefix goes to the main connection, created with default settings when no connection
        // node defined it.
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
        node = config.getChildNodesByName("syscoll-name");
        cnCount = node.count();
        // syscoll-name entries with an empty side are skipped.
        for (int i = 0; i < cnCount; i++) {
            XmlNode xmlNode = node.get(i);
            language = XmlUtils.getAttribute(xmlNode, "system-name");
            logLevelStr = XmlUtils.getAttribute(xmlNode, "collection-name");
            if (StringUtils.isEmpty(language) || StringUtils.isEmpty(logLevelStr))
                continue;
            collectionsByName2.put(language, logLevelStr);
        }
        node = config.getChildNodesByName("style");
        for (int i = 0; i < node.count(); i++) {
            XmlNode style = node.get(i);
            // Each style node loads with its encoding, url, conditions and strict-mode attributes;
            // one failure aborts the whole configuration.
            if (!loadCachedCss(style.getAttribute("encoding"), style.getAttribute("url"), style.getAttribute("conditions"),
                    StringUtils.parseBoolean(style.getAttribute("strict-mode"), false))) {
                return false;
            }
            cssLoaded = true;
        }
        // These two CSS flags are read last and default to true and false.
        autoCommit = StringUtils.parseBoolean(config.getAttribute("css-get-node-attrs-from-coll-class"), true);
        cssExtendsDefaultNodes = StringUtils.parseBoolean(config.getAttribute("css-extends-default-nodes"), false);
        return true;
    }

    /**
     * Backs PushValueAndExit: exactly one argument, pushed with pushExit set.
     */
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

        int errorNumber = ValueConverter.toIntOr(values[0], 0);
        String errorMessage = StringUtils.toStringOr(values[1], "");

        setError(errorNumber, errorMessage);
        throw new AuthenticationException(errorNumber, errorMessage);
    }

    /**
     * Sets this thread's error and clears its failed SQL; does nothing once the error holder is
     * gone.
     */
    @Override
    public void setVariable(int errorNumber, String errorMessage) {
        XoneError error = getError();
        if (error == null)
            return;
        error.setNumber(errorNumber);
        error.setDescription(errorMessage);
        error.setFailedSql(null);
    }

    /**
     * Returns the collection's tag set, creating an empty one on the first request; null when
     * caching is off or the caches were dropped.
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
     * Backs SafeRound: two arguments, the value and the number of decimals, rounded by
     * ValueConverter.roundToDecimals.
     */
    public Double safeRound2(Object[] params) {
        checkParamsNotNull("SafeRound", params);
        checkParamCount("SafeRound", params, 2);
        double value = ValueConverter.toDouble(params[0]);
        int places = ValueConverter.toInt(params[1]);
        return ValueConverter.roundToDecimals(value, places);
    }

    @ScriptAllowed
    public NativeObject getAllGlobalMacros() {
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

    /**
     * The Android application context cast to AppContext; null once TerminateApp has cleared the
     * context.
     */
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

    /**
     * True only on the debugged thread while a break is pending there (its selectable flag).
     */
    @Override
    public boolean getBreakPending() {
        ViewState context = getDebugContext();
        if (context.equals(this.debugContext)) {
            return context.isSelectable();
        }
        return false;
    }

    /**
     * Reports the scrollable flag that ScopeChanged sets on the calling thread's debug state.
     */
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

    /**
     * The block the debugged thread stored with setCurrentBlock, or null when no thread is in a
     * run.
     */
    @Override
    public Object getCurrentBlock() {
        BlockStatement block;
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
        return currentEnterprise(null);
    }

    @Override
    public String getDataBasePath() {
        return connString;
    }

    @Override
    public String getDatemask() {
        return datemask;
    }

    /**
     * This object serves as the debug listener only while the debugger thread exists.
     */
    @Override
    public DebugListener getDebugger() {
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
        return fileDownloadUrl;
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
        // Lookup order is a non-empty overridenEntryPoint, then the first visual-condition descriptor
        // with an entry, then the ##DEFAULT## entry, else null. visCon only decides whether the
        // descriptor search runs; its text is never matched against anything.
        if (!TextUtils.isEmpty(overridenEntryPoint)) {
            return overridenEntryPoint;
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

    @Override
    public String getLicense() {
        return license == null ? "" : license;
    }

    @Override
    public ScriptLocale getLocale() {
        return this;
    }

    /**
     * Same order as getEntryPointCollection without the override; when no descriptor or
     * ##DEFAULT## entry exists, the collprops coll node returned for login-coll true gives the
     * name.
     */
    @Override
    public String getLoginCollectionName(String visCon) {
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

    /**
     * sqlite: followed by the absolute path when the file resolved from connString exists; null
     * without an app or file.
     */
    @Override
    public String getMainConnectionString() {
        AppContext appData = getAndroidApp();
        if (appData == null) {
            return null;
        }

        File object = new File(appData.resolvePath(getDataBasePath()));
        return object.exists() ? "sqlite:" + object.getAbsolutePath() : null;
    }

    @Override
    public int getMappingVersion() {
        return this.loadMode;
    }

    @Override
    public ContentSource getMessageHolder() {
        return this.messages;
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

    /**
     * Gives scripts the built-ins pushMessage, replica and codeScanner by exact name, resolved
     * like any built-in; other names return null.
     */
    @ScriptAllowed
    public Object getReservedObject(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (name.compareTo("pushMessage") == 0 || name.compareTo("replica") == 0
                || name.compareTo("codeScanner") == 0) {
            return createVbsFunctionsHelper(name);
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

    /**
     * Adds a Variable named after the file and holding the lines to this thread's Validator.
     */
    @Override
    public void setBreakpoints(String filePath, int[] breaklines) {
        addContextObject(new Variable(filePath, breaklines, this));
    }

    /**
     * Loads a collection by name, first from its collprops definition in the mappings, else from a
     * file through findCollection2 with that file's mapping version, and stores it. Returns null
     * with a log line when mappings are missing, no definition is found or loading fails; a
     * missing file surfaces as CollectionLoadException.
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
        int version = this.loadMode;
        if (collectionProps == null) {
            Pair<Integer, XmlNode> pair = findCollection2(name);
            if (pair == null) {
                Utils.logLine(LOG_TAG, "AppData.LoadCollection(): Collection " + name + " not found as an external file. AppData hashCode: " + this.hashCode());
                return null;
            } else {
                collectionData = pair.second;
                version = pair.first;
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

    /**
     * Backs VariantToString: one argument formats plainly, two pass the second as the dateSpec
     * bits of formatValue; codes -90104 and -90105.
     */
    public Object variantToString2(Object[] params) {
        if (params == null) {
            String msg = messages.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            msg = msg.replace("{0}", "VariantToString");
            throw new CodedException(-90104, msg);
        }

        if (params.length == 1) {
            return formatValue(params[0]);
        } else if (params.length == 2) {
            return formatValue(params[0], ValueConverter.toInt(params[1]));
        }

        String msg = messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
        msg = msg.replace("{0}", "VariantToString");
        throw new CodedException(-90105, msg);
    }

    @Override
    public int getCurrentLine() {
        Validator validator = (Validator) contextHolder.get();
        if (validator != null) {
            return validator.getLine();
        } else {
            return -1;
        }
    }

    /**
     * The values cache of a collection's coll property, from getCollPropValueCache.
     */
    public Map getMapValues(String key) {
        if (!cacheEnabled)
            return null;
        return getCollPropValueCache(key, "coll", "values");
    }

    /**
     * Makes value the current company and rebuilds the enterprise lists unless their setters fixed
     * them. The id field name, table name and string-key flag are set first because the builders'
     * queries use them. It then maps the currency and stores the current user's id in the
     * company's MAP_IDCURRENTUSER field.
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
            this.scriptDepth = isStringKey ? 1 : 0;
            if (!entIdCollFixed)
                entIdColl = (buildEntIdCollection(company.getIdValue(true)));
            if (!entIdLevelFixed)
                entIdLevel = (buildEntIdLevel(company.getIdValue(true)));
            if (!connectionsLoaded)
                entIdOwner = getParentIdString();
        }
        this.company = value;
        currencyObject = company.findMappedObject("IDMONEDA");
        if (currentUser != null) {
            company.put("MAP_IDCURRENTUSER", currentUser.getId());
        }

    }

    /**
     * Backs WriteConsoleString: exactly one argument, written to the console; codes -90102 and
     * -90103.
     */
    public Object writeConsoleString2(Object[] params) {
        if (params == null) {
            String msg = messages.readText("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            msg = msg.replace("{0}", "WriteConsoleString");

            throw new CodedException(-90102, msg);
        }

        if (params.length == 1) {
            logToConsole(params[0].toString());
            return null;
        } else {
            String msg = messages.readText("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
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

    /**
     * The visual condition checks split the list on colons and match whole items, case-sensitive;
     * an empty list gives false.
     */
    @ScriptAllowed
    public boolean isHiPhone() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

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

    /**
     * True for any of mini, phone or hiphone.
     */
    @ScriptAllowed
    public boolean isPhone() {
        if (TextUtils.isEmpty(visualConditions)) {
            return false;
        }

        List<String> conditions = Arrays.asList(visualConditions.split(":"));

        return conditions.contains("mini") || conditions.contains("phone") || conditions.contains("hiphone");
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    // True once Initialize() has opened the main connection; TerminateApp() clears it.
    public boolean isInitialized() {
        return initialized;
    }

    // Data access is refused once TerminateApp() has started.
    public void checkAppState() {
        if (isTerminating())
            throw new IllegalStateException("Application is terminating");
    }

    // Text of an Android string resource id.
    public String getTextById(int id) {
        return androidContext.getString(id);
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

    /**
     * True for either watch shape.
     */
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

    public ScriptHost getScriptHost() {
        return scriptHost;
    }

 // Three-level cache: collection name -> property -> node name -> values
 public Map getCollPropValueCache(String collName, String prop, String size)
 {
  if (TextUtils.isEmpty(collName))
   throw new NullPointerException("Empty collection name parameter passed to GetCollPropValueCache");

  // Missing levels are created on demand, so the returned map exists and is shared by later
  // callers; an empty collection or node name throws NullPointerException.
  if (!collPropCache.containsKey(collName))
   collPropCache.put(collName, new ConcurrentHashMap());

  Map cacheByProp  = (Map)collPropCache.get(collName);

  if (cacheByProp == null)
  {
   cacheByProp = new ConcurrentHashMap();
   collPropCache.put(collName, cacheByProp);
  }

  if (!cacheByProp.containsKey(prop))
   cacheByProp.put(prop, new ConcurrentHashMap());

  Map cacheBySize = (Map)cacheByProp.get(prop);

  if (cacheBySize == null)
  {
   cacheBySize = new ConcurrentHashMap();
   cacheByProp.put(prop, cacheBySize);
  }

  if (TextUtils.isEmpty(size))
   throw new NullPointerException("Empty node name parameter passed to GetCollPropValueCache");

  if (!cacheBySize.containsKey(size))
   cacheBySize.put(size, new ConcurrentHashMap());

  return (Map)cacheBySize.get(size);
 }

 /**
  * Loads the mappings document as config, then applies the nested package when given, else the
  * document's app node; loads include files if not yet loaded, then the security config and the
  * assistant file. Returns null when the app configuration fails.
  */
 @Override
 public XmlDocument LoadConfigFile(String fileName, InputStream nestedXml, InputStream coreXml, boolean useCache, int loadMode) throws IOException, JSONException
 {
  this.loadMode = loadMode;
  XmlDocument xmlDoc = XmlDocument.create();
  xmlDoc.load(androidContext, fileName, coreXml, useCache);
  config = xmlDoc.getRootNode();
  if (nestedXml != null)
  {
   if (!loadPackage(fileName, nestedXml, useCache)) return null;
  }
  else
   if (!loadConfigFile(config.selectNode("app"))) return null;

  if (dataSources == null)
   loadIncludes(appEntryCollection);

  loadSecurityConfig(appEntryCollection, fileName, useCache);
  loadMlJson();
  return xmlDoc;
 }

 /**
  * Appends to the console buffer and the Android log. Empty messages and ones over 100000
  * characters are dropped; once the buffer is over 100000 characters, as many characters as the
  * new message holds are removed from its front first.
  */
 public void logToConsole(String message)
 {										   
  if (TextUtils.isEmpty(message) || (message.length() > 100000)) return; 

  if (consoleBuffer.length() > 100000)
   consoleBuffer.delete(0, message.length());

  consoleBuffer.append(message);
  Log.v("XOneConsole", message);
 }

 /**
  * Returns a loaded collection or loads it on demand; a stored null entry is returned as null with
  * a log line. An empty name throws IllegalArgumentException.
  */
 @Override
 public XoneDataCollection GetCollection(String collectionName)
 {
  if (TextUtils.isEmpty(collectionName))
   throw new IllegalArgumentException("Empty collection name argument in appData.getCollection()");

  if (collections.containsKey(collectionName))
  {
   XoneDataCollection result = (XoneDataCollection)collections.get(collectionName);
   if (result == null)
    Utils.logLine("XOneAndroidFramework", "AppData.GetCollection(): Collection list contains a key for " + collectionName + " but it is null. AppData hashCode: " + this.hashCode());
   return result;
  }
  else return loadCollection(collectionName);
 }

 /**
  * Creates the connection for a node and registers it by name.
  */
 public boolean setupConnection(XmlNode connectionNode)
 {
  XoneConnectionData conn = createConnectionData(connectionNode);

  if (conn == null) return false;
  return registerConnection(conn);
 }

 /**
  * Logs a throwable's stack trace at error level; null is ignored.
  */
 public void logError(Throwable exception)
 {
  if (exception == null) return;

  Log.e("Xone Console", Utils.stackTraceToString(exception));
 }

 /**
  * Clears this thread's Validator; fails on a thread that is not running a script.
  */
 @Override
 public void reset()
 {
  ((Validator)contextHolder.get()).clear();
 }

 // Uses the cached parsed stylesheet while its CRC matches the source file, otherwise parses it again
 public final boolean loadCachedCss(String cacheDir, String fileName, String tableName, boolean strictValues) throws IOException
 {
  StyleSheet cssParser;
  File sourceFile = new File(applicationParent.readText(fileName, encryptFiles));
  File cacheFile = new File(getCssCacheDir(), fileName);
  if (cacheFile.exists())
  {
   try
   {
    StateBundle bundle = null;
    try
    {
     bundle = PersistableBundleCompat.restoreFromBinaryFile(cacheFile, 2);
    }
    catch (CssParseException e1)
    {
     throw e1;
    }

    if (TextUtils.equals(bundle.getString("crc"), Utils.computeFileChecksum(sourceFile, "crc", false)))
    {
     cssParser = (StyleSheet)bundle.getParcelable("data");
     // A cached sheet parsed with another strict setting is parsed again.
     if (cssParser.isStrict() != strictValues)
      cssParser = loadCssFile(sourceFile, cacheFile, fileName, cacheDir, strictValues);
    }
    else
     cssParser = loadCssFile(sourceFile, cacheFile, fileName, cacheDir, strictValues);
   }
   catch (CssParseException e1)
   {
    throw e1;
   }
   catch (Exception e)
   {
    e.printStackTrace();
    boolean rv = cacheFile.delete();
    if (!rv)
     throw new IOException("Cannot delete cached CSS file!");
    cssParser = loadCssFile(sourceFile, cacheFile, fileName, cacheDir, strictValues);
   }
  }
  else
   cssParser = loadCssFile(sourceFile, cacheFile, fileName, cacheDir, strictValues);

  // Without conditions the sheet replaces any unconditional sheet of the same name and goes last;
  // with conditions it goes last in that conditions list.
  if (StringUtils.isNullOrEmpty(tableName))
  {
   StyleSheet existingSheet = findCssParserByName(fileName, collectionList);
   if (existingSheet != null) collectionList.remove(existingSheet);
   collectionList.add(cssParser);
   return true;
  }

  List l = (List)collectionListMap.get(tableName);
  if (l == null)
  {
   l = new ArrayList();
   collectionListMap.put(tableName, l);
  }
  else
  {
   StyleSheet existingSheet = findCssParserByName(fileName, l);
   if (existingSheet != null) l.remove(existingSheet);
  }
  l.add(cssParser);
  return true;
 }

 /**
  * Adds a key to a named set, creating the set on first use; sets allow iteration while keys are
  * added.
  */
 public void addToNamedSet(String setName, String key)
 {
  if (collectionSets == null)
   collectionSets = new Hashtable();

  Set s = (Set)collectionSets.get(setName);

  if (s == null)
  {
   s = new CopyOnWriteArraySet();
   collectionSets.put(setName, s);
  }

  s.add(key);
 }

 /**
  * Script form of stylesheet loading: either an object with name, encoding, conditions and
  * strictMode, or up to four positional arguments with the same meaning. Caches are cleared before
  * loading, and a failed load throws IllegalArgumentException.
  */
 @ScriptAllowed
 public void loadCssFile(Object... args) throws IOException
 {
  String fileName;
  String crcdir;
  String tableName;
  boolean strictValues;

  Utils.checkArgsPresent("LoadCssFile", args);
  Utils.checkArgRange("LoadCssFile", args, 1, 4);
   
  if ((args[0] instanceof NativeObject))
  {
   fileName = ScriptUtils.getStringOr((NativeObject)args[0], "name", "");
   crcdir = ScriptUtils.getStringOr((NativeObject)args[0], "encoding", "UTF-8");
   tableName = ScriptUtils.getStringOr((NativeObject)args[0], "conditions", "");
   strictValues = ScriptUtils.getBoolean((NativeObject)args[0], "strictMode", false);
  }
  else
  {
   fileName = Utils.getArgString(args, 0, "");
   crcdir = Utils.getArgString(args, 1, "UTF-8");
   tableName = Utils.getArgString(args, 2, "");
   strictValues = Utils.getArgBoolean(args, 3, false);
  }

  if (TextUtils.isEmpty(fileName))
   throw new IllegalArgumentException("LoadCssFile" + "(): Empty name argument");

  ClearCollPropValueCaches();
  if (!loadCachedCss(crcdir, fileName, tableName, strictValues))
   throw new IllegalArgumentException("LoadCssFile(): Cannot load file " + fileName);
  cssLoaded = true;
 }

 @ScriptAllowed
 @Keep
 public void loadIncludeFile(Object... args)
 {
  WrapLoadIncludeFile(args);
 }

 @ScriptAllowed
 public void login(Object... args) throws InterruptedException
 {
  AppContext app = getAndroidApp();

  if (app == null)
   throw new NullPointerException("Error, app == null");

  Utils.checkArgsPresent("Login", args);
  Utils.checkArgCount("Login", args, 1);

  String userName = ScriptUtils.getStringOr(((NativeObject)args[0]), "userName", null);
  String password = ScriptUtils.getStringOr(((NativeObject)args[0]), "password", null);
  boolean useSignIn = ScriptUtils.getBoolean(((NativeObject)args[0]), "isGoogleSignOn", false);
  boolean noPass = ScriptUtils.getBoolean(((NativeObject)args[0]), "noAuth", false);
  String entryPoint = ScriptUtils.getStringOr(((NativeObject)args[0]), "entryPoint", getEntryPointCollection(GetCurrentVisualConditions()));
  Object callback = ScriptUtils.getRawOr(((NativeObject)args[0]), "onLoginSuccessful", null);
  Object failCallback = ScriptUtils.getRawOr(((NativeObject)args[0]), "onLoginFailed", null);
  Object results = ScriptUtils.getRawOr(((NativeObject)args[0]), "onLoginCallResults", null);

  if (!useSignIn)
  {
   if (userName == null)
    throw new IllegalArgumentException(("Login" + "(): Null user name parameter"));

   if ((!noPass) && (password == null))
    throw new IllegalArgumentException(("Login" + "(): Null password parameter"));
  }

  if (TextUtils.isEmpty(entryPoint))
   throw new IllegalArgumentException(("Login" + "(): Empty entry point parameter"));

  XoneDataCollection coll = GetCollection(entryPoint);

  if (coll == null)
   throw new IllegalArgumentException("Login(): Entry point collection " + entryPoint + " not found");

  setOverridenEntryPoint(entryPoint);

  XoneDataObject user = getUser();

  if (user != null) Utils.logLine("XOneAndroidFramework", (("Login" + "(): User is already logged in")));

  if (useSignIn)
  {
   ResultLauncher editView = (ResultLauncher)app.getFragmentManager();

   if (editView == null)
    throw new IllegalStateException(("Login" + "(): No edit view is visible, cannot perform Google Sign In"));

   GoogleSignInAccount account = null;
   GoogleSignInTask gsignInTask = new GoogleSignInTask(editView);

   account = gsignInTask.get();

   if (account != null) userName = account.getEmail();

   if (results != null)
   {
    Map context = createGlobalMap();
    XOneJavascript.callFunction(androidContext, results, context, gsignInTask);
    return;
   }
  }

  // LogonUser returns null for a wrong password and throws for an unknown user; both reach the
  // failure callback, which gets Login failed in the first case.
  XoneDataObject user2 = null;
  Exception loginException = null;

  try
  {
   user2 = LogonUser(userName, password, "", noPass);
  }
  catch (Exception e)
  {
   loginException = e;
  }

  Map context = createGlobalMap();

  if (user2 != null)
  {
   Utils.saveLastExecuted(androidContext, userName, appName + "##user");

   if (callback != null)
    XOneJavascript.callFunction(androidContext, callback, context);

    app.reloadConfig();
  }
  else if (failCallback != null)
  {
   String message = loginException != null ? Utils.describeException(loginException) : "Login failed";
   XOneJavascript.callFunction(androidContext, failCallback, context, message);
  }
 }

 @ScriptAllowed
 public void logout(Object... args)
 {
  XoneDataObject user = getUser();
  if (user == null)
   throw new IllegalStateException(("Logout" + "(): User is not logged in"));

  XoneDataCollection coll = user.getOwnerCollection();

  if (coll != null)
   coll.Clear();

  currentUser = null;
  clearConnectionState();

  AppContext app =  getAndroidApp();

  if (app != null)
   app.onLogout();
 }

 /**
  * Body of the debugger thread: accepts one client at a time on the debug socket and serves its
  * commands until StopDebugging sets the password flag on this thread's debug state; then it
  * closes the socket, resets the flag and marks debugging off.
  */
 @Override
 public void onRefresh() {
  Utils.logLine("XOneDebug.log", "DebuggingThread Enter." );

  openDebugSocket();
  ViewState viewState = getDebugContext();
  while (!viewState.isPassword())
  {
   Socket client = null;
   try
   {
    if ( debugServerSocket == null)
     openDebugSocket();
    if ( debugServerSocket == null)
    {
     Utils.logLine("XOneDebug.log", "DebuggingThread Stopped.");
     return;
    }
    // accept blocks until a client connects; an I/O error, such as the socket being closed, ends
    // the wait with no client.
    client = debugServerSocket.accept();
    // Reads time out after 300000 ms, which drops the client through the error path.
    client.setSoTimeout ( 300000 );
   }
   catch (IOException stopServerException) 
   {}

   if (viewState.isPassword())
    break;

   if ( client != null )
   {
    // currentStage records how far the exchange got, for the error log line.
    int currentStage = 0;
    try
    {
     // Each request is a command code, a payload length and the payload; the reply is a length followed by the result
     while ( !viewState.isPassword() )
     {
      currentStage = 1;
      InputStream in = client.getInputStream();
      // Both header integers are read with VarIntCodec.readInt, and the reply length is written
      // the same way.
      int commandCode = VarIntCodec.readInt(in);
      int arraySize = VarIntCodec.readInt(in);
      currentStage = 2;
      byte[] inputData = null;

      if ( arraySize > 0 )
      {
       inputData = readDebugPayload ( in, arraySize );
      }

      currentStage = 3;
      byte[] retVal = ProcessDebuggingCommand ( DebugCommand.fromCode ( commandCode ) ,  inputData );
      currentStage = 4;
      if ( viewState.isPassword() )
       break;
      int rv = 0;
      if ( retVal != null )
       rv = retVal.length;
      currentStage = 5;
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      VarIntCodec.writeInt(bs, rv);
      if ( retVal != null )
      {
       currentStage = 6;
       bs.write ( retVal );
      }

      currentStage = 7;
      if ( viewState.isPassword() )
       break;

      byte[] data = bs.toByteArray();
      Utils.closeQuietly(bs);
      OutputStream outStream = client.getOutputStream();
      outStream.write(data);
      outStream.flush();

      try
      {
       // A short pause between requests.
       Thread.sleep(50);
      }
      catch (Exception e)
      {
      }

      Thread.yield();
     }
    }
    catch (Exception e)
    {
     e.printStackTrace();
     Utils.logLine("XOneDebug.log", "DebuggingThread Error=" + Utils.describeException(e) + ": " + StringUtils.intToString(currentStage) );
    }

    Utils.closeSocket(client);
    if ( viewState.isPassword() )
     break;
   }
  }

  Utils.closeServerSocket ( debugServerSocket);

  debugServerSocket = null;
  viewState.setPassword(false);
  debugBreakpoints = null;
 }

 // Reads up to length bytes, growing the buffer only as data actually arrives
 private static byte[] readDebugPayload(InputStream in, int length) throws IOException
 {
  byte[] chunk = new byte[8192];
  ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
  int remaining = length;
  while (remaining > 0)
  {
   int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
   // A closed stream ends the read early, returning fewer bytes than announced.
   if (count < 0) break;
   buffer.write(chunk, 0, count);
   remaining -= count;
  }
  return buffer.toByteArray();
 }

 public int getCollectionCount2()
 {
  return collections.size();
 }

 // A missing include file counts as loaded; a file without a root element does not
 @SneakyThrows
 public final boolean cacheIncludeFile (String fileName)
 {
  InputStream stream = applicationParent.openStream(fileName, encryptFiles);
  if (stream == null) return true;
  XmlDocument doc = XmlDocument.create();
  doc.load(androidContext, null, stream, true);
  stream.close();

  XmlElement includeNode = doc.getRootNode();
  if (includeNode == null) return false;
  collFiles.put(fileName, includeNode);
  return true;
 }

 /**
  * Applies the loaded network policy to the shared HTTP client.
  */
 public void applySecurityConfig()
 {
  HttpClient httpClient = HttpClient.getInstance();
  applyNetworkPolicy(httpClient);
 }

 @Override
 public XoneConnectionData GetConnection() 
 {  
  return getConnectionByName("##MAIN_CONNECTION##");
 }

 /**
  * Finds a collection definition outside the mappings and returns the mapping version with its
  * coll node. Names listed in collindex.xml come from their include file; otherwise in mode 2
  * name.xne is tried, then name.xml, and in other modes name.xml only. A missing file throws
  * CollectionLoadException.
  */
 public final Pair findCollection2(String collectionName)
 {
  if (cachedValues == null)
   loadCollIndex();

  if (cachedValues.containsKey(collectionName))
   return findCachedCollection(collectionName);

  int loadMode = this.loadMode;
  String fileName = collectionName + (loadMode == 2 ? ".xne" : ".xml");
  File collFile = new File(fileName);
  InputStream inputStream = applicationParent.openStream(fileName, encryptFiles);

  if (inputStream == null)
  {
   if (this.loadMode != 2)
    throw new CollectionLoadException (collectionName);

   fileName = collectionName + ".xml";
   inputStream = applicationParent.openStream(fileName, encryptFiles);

   if (inputStream == null)
    throw new CollectionLoadException (collectionName);

   // A fallback .xml file is reported as mapping version 1.
   loadMode = 1;
  }

  XmlDocument doc;
  try
  {
   doc = XmlDocument.create();
   doc.load(androidContext, null, inputStream, true);
  }
  finally
  {
   Utils.closeQuietly(inputStream);
  }

  XmlNode collNode = doc.getRootNode();

  if (collNode == null)
   return null;

  if (collNode.getName().equals("coll"))
  {
   if (!acceptCollection(collNode))
    return null;

   return new Pair(loadMode, collNode);
  }
  else if (collNode.getName().equals("xml"))
  {
   collNode = collNode.createChildNode("coll", "name", collectionName);

   if (collNode == null)
    return null;

   if (!acceptCollection(collNode))
    return null;

   return new Pair(loadMode, collNode);
  }
  else return null;
 }

 /**
  * When cleartext traffic is not allowed, on API 23 and later the VM policy, keeping its existing
  * settings, gains cleartext detection with the process killed as penalty. Each SSL domain's pins
  * are then added to the client's pinning config.
  */
 public void applyNetworkPolicy(HttpClient client)
 {
  SecurityConfig networkConfig = getSecurityConfig();
  if (networkConfig == null) return;
  NetworkConfig netConfig = networkConfig.getNetworkConfig();

  if (!netConfig.isCleartextAllowed())
  {
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
   {
    StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
    StrictMode.VmPolicy.Builder builder = null;

    if (vmPolicy != null)
     builder = new StrictMode.VmPolicy.Builder(vmPolicy);
    else
     builder = new StrictMode.VmPolicy.Builder();

    builder.detectCleartextNetwork();
    builder.penaltyDeathOnCleartextNetwork();
    StrictMode.setVmPolicy(builder.build());
   }	  
  }
  
  SslConfig sslConfig = netConfig.getSslConfig();

  if (sslConfig != null)
  {
   Set<DomainConfig> domains = sslConfig.getDomains();
   for (DomainConfig domain: domains)
   {
    String domainName = domain.getDomainName();
    Set sha1 = domain.getPins();
    client.getPinningConfig().addPins(domainName,
     new PinSet(sha1));
   }
  }
 }

 /**
  * Empty names mean the main connection; unknown names give null.
  */
 public XoneConnectionData getConnectionByName(String connectionName)
 {
  if (StringUtils.isNullOrEmpty(connectionName))
   connectionName = "##MAIN_CONNECTION##";

  if (!connections.containsKey(connectionName)) return null;
  return (XoneConnectionData)(connections.get(connectionName));
 }

 /**
  * Resolves a collection listed in collindex.xml: the include file is parsed once into collFiles,
  * the mapping version follows its .xne or .xml extension, and the coll node is looked up under
  * the file's collprops child when it has one, else under its root. A root named coll is returned
  * directly.
  */
 public final Pair findCachedCollection (String collectionName)
 {
  String includeFileName = (String)cachedValues.get(collectionName);
  XmlNode collNode = null;
  XmlNode collTmpNode = null;
  int loadMode = 0;

  if (!collFiles.containsKey(includeFileName))
   if (!cacheIncludeFile(includeFileName))
    return null;

  collNode = (XmlNode)collFiles.get(includeFileName);

  if (collNode == null)
   return null;

  loadMode = includeFileName.toLowerCase().endsWith(".xne") ? 2 : 1;

  if (collNode.getName().equals("coll"))
  {
   if (!acceptCollection(collNode))
    return null;

   return new Pair(loadMode, collNode);
  }
  else if (collNode.getName().equals("xml"))
  {
   XmlNode tmpNode = null;
   collTmpNode = collNode.selectNode("collprops");

   if (collTmpNode != null)
    tmpNode = collTmpNode.createChildNode("coll", "name", collectionName);
   else
    tmpNode = collNode.createChildNode("coll", "name", collectionName);

   if (tmpNode == null)
    return null;

   if (!acceptCollection(tmpNode))
    return null;
  }

  if ((collTmpNode = collNode.selectNode("collprops")) != null)
   collNode = collTmpNode.createChildNode("coll", "name", collectionName);
  else
   collNode = collNode.createChildNode("coll", "name", collectionName);

  if (collNode == null)
   return null;

  if (!acceptCollection(collNode))
   return null;

  return new Pair(loadMode, collNode);
 }

 /**
  * Binds the debug server socket on the wildcard address at debugPort, once; on failure the socket
  * and the debugger thread field are cleared, which turns debugging off.
  */
 public final void openDebugSocket ()
 {
  try
  {
   if (debugServerSocket == null)
   {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
     TrafficStats.getAndSetThreadStatsTag(1002);

    debugServerSocket = new ServerSocket();
    InetSocketAddress socketAddress = new InetSocketAddress ((debugPort) );
    debugServerSocket.bind (socketAddress);
   }
  }
  catch ( IOException e )
  {
   debugServerSocket = null;

   e.printStackTrace();
   debugBreakpoints = null;
   return;
  }

 }

 // Serializes the current debug token values as zero-terminated strings
 public final byte[] readDebugOutput()
 {
  ViewState viewState = null;
  synchronized (debugLock)
  {
   if (debugContext != null && debugContext.isEditing())
    viewState = debugContext;
  }

  if (viewState != null  )
  {
   ValueHolder debugValueToken = null;
   // The lines come from the block at the current call stack location, or from the main block when
   // there is none.
   if (debugContext.getValidator().getCallStack().getCurrentLocation() != null) 
    debugValueToken = (ScriptBlock)(debugContext.getValidator().getCallStack().getCurrentLocation());
   else
    debugValueToken = debugContext.getValidator().getMainBlock();
   if (debugValueToken == null) return null;
   if (!debugValueToken.isResolved()) return null;
   int len = debugValueToken.getToken().getBuffer().getLineCount();

   ByteArrayOutputStream stream = new ByteArrayOutputStream();
   for (int i=0; i< len; i++)
   {
    String currentValue = debugValueToken.getToken().getLine(i);
    try
    {
     StringUtils.writeString(currentValue, stream);
     stream.write(0);	
    }
    catch (IOException e)
    {
     e.printStackTrace();
    }
   }
   byte[] output = stream.toByteArray();
   Utils.closeQuietly(stream);
   // Clears scrollable once the code has been read.
   debugContext.setScrollable(false);

   return output;
  }
  else
   return null; 

 }

    /**
     * Resets both indexes and reads collindex.xml, mapping each coll node's name to its file. A
     * missing index is accepted and leaves the maps empty; a document without a root returns
     * false.
     */
    @SneakyThrows
    public final boolean loadCollIndex() {
        this.cachedValues = new Hashtable();
        this.collFiles = new Hashtable();

        InputStream fis = this.applicationParent.openStream("collindex.xml", this.encryptFiles);

        if (fis == null) {
            return true;
        }

        XmlDocument dom = XmlDocument.create();

        dom.load(this.androidContext, null, fis, true);

        fis.close();

        XmlNode node = dom.getRootNode();

        if (node == null) {
            return false;
        }

        XmlNodeList nl = node.getChildNodes();

        for (int i = 0; i < nl.count(); i++) {
            XmlNode n = nl.get(i);

            if (n.getName().equals("coll")) {
                String name = n.getAttribute("name");
                String file = n.getAttribute("file");

                this.cachedValues.put(name, file);
            }
        }

        return true;
    }

    @Override
    public Context getLocaleData() {
        return this.androidContext;
    }

    @ScriptAllowed
    public Object popValue() {
        return PopValue();
    }

    @ScriptAllowed
    public Object pushValue(Object... args) {
        return pushValue2(args);
    }

    @ScriptAllowed
    public Object pushValueAndExit(Object... args) {
        return pushValueAndExit2(args);
    }

    /**
     * Handles ActivateThread: makes the named thread the debugged one and replies 1, or replies 0
     * when no thread has that name; the stored name is cleared first in either case.
     */
    public final byte[] resolveDebugContext(byte[] data) {

        int code = 0;

        try {
            this.embeddedData = "";
            String arg = StringUtils.bytesToString(data);

            if (!StringUtils.isNullOrEmpty(arg)) {
                for (int i = 0; i < this.debugContexts.size(); i++) {
                    ViewState context = (ViewState) this.debugContexts.get(i);

                    if (context.getName().equals(arg)) {
                        this.debugContext = context;
                        this.embeddedData = arg;
                        code = 1;
                        break;
                    }
                }
            }

            return ValueConverter.toLittleEndianBytes(code);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Rebuilds the VBScript and JavaScript include caches from the include nodes of the app node.
     * Paths starting with a slash or backslash are made relative, each path loads once, and the
     * app's default language and ISO-8859-1 apply when unset. The Empresas collection is then
     * looked up, loading it if defined.
     */
    public final void loadIncludes(XmlNode mainNode) {
        List<String> files = new ArrayList<String>();

        this.dataSources = new Hashtable();

        if (globalScope == null) {
            this.globalScope = new Hashtable();
        } else {
            this.globalScope.clear();
        }

        XmlNodeList list;

        if (mainNode == null) {
            findCollection("Empresas");
            return;
        }

        list = mainNode.getChildNodesByName("include");

        for (int i = 0; i < list.count(); i++) {
            XmlNode node = list.get(i);

            String file = node.getAttribute("file");

            if (TextUtils.isEmpty(file)) {
                throw new IllegalArgumentException("Empty file name argument for include node");
            }

            if (file.startsWith("/") || file.startsWith("\\")) {
                file = Utils.normalizePath(file.substring(1), true);
            }

            ScriptLanguage language = ScriptLanguage.fromName(node.getAttribute("language"), this.defaultLanguage2);
            String encoding = node.getAttribute("encoding");
            boolean delayCompilation = StringUtils.parseBooleanOr(node.getAttribute("delay-compilation"), false);
            boolean compile = StringUtils.parseBooleanOr(node.getAttribute("compile"), true);

            if (android.text.TextUtils.isEmpty(encoding)) {
                encoding = "ISO-8859-1";
            }

            if (!files.contains(file)) {
                switch (language) {
                    case Java:
                        includeJavaFile(file, encoding);
                        break;
                    case Javascript:

                        includeJavascript(file, encoding, delayCompilation, compile, new ParamSet((XoneDataCollection) null));
                        break;
                    case Vbscript:
                        includeScriptFile(file, encoding, null);
                        break;
                    default:
                        throw new CodedException(0, "Error loading include file " + file + ", script language " + language.getScriptName() + " not implemented");
                }

                files.add(file);
            }
        }

        findCollection("Empresas");
    }

    /**
     * Undoes attachDebugContext after a JavaScript call: restores the text and step mode, ends the
     * run and releases debugContext when this context held it.
     */
    public final void releaseDebugContext(ViewState context, int maxLength) {

        if (context == null) {
            return;
        }

        context.restoreText();

        context.setMaxLength(maxLength);

        if ((context.getMaxLength() != 1) && context.isReadOnly()) {
            context.setFocused(true);
            context.setMultiline(false);
        }

        context.stopEditing();

        synchronized (this.debugLock) {
            if (this.debugContext == context) {
                this.debugContext = null;
            }
        }

        context.setValidator(null);
    }

    /**
     * Stores the connection under its name, replacing one of the same name; null is ignored and
     * the result is always true.
     */
    public final boolean registerConnection(XoneConnectionData connection) {

        if (connection != null) {
            this.connections.put(connection.getName(), connection);
        }

        return true;
    }

    /**
     * Parses a layout include file named by the node's file attribute; a missing attribute or file
     * throws.
     */
    public XmlDocument loadIncludeLayout(XmlNode mainNode) {

        XmlDocument dom = null;

        InputStream fileStream = null;

        String file = mainNode.getAttribute("file");

        if (TextUtils.isEmpty(file)) {
            throw new IllegalArgumentException("LoadIncludeLayoutFile(): Missing file path attribute");
        }

        String filePath = (file.startsWith("/") || file.startsWith("\\")) ? Utils.normalizePath(file.substring(1), true) : file;

        fileStream = this.applicationParent.openStream(filePath, this.encryptFiles);

        try {
            if (fileStream == null) {
                throw new NullPointerException("LoadIncludeLayoutFile(): Cannot load file " + file);
            }

            dom = XmlDocument.create();
            dom.load(null, null, fileStream, false);
        } finally {
            Utils.closeQuietly(fileStream);
        }

        return dom;
    }

    /**
     * Registers push callbacks and requests a messaging token. Accepts a function; an options
     * object with onSuccess, onFailure and Firebase settings, missing ones read from the
     * google-services JSON in the app path; or success and failure functions. Callbacks accumulate
     * across calls, and Firebase is initialized with these options only when no default app
     * exists.
     */
    @ScriptAllowed
    public void registerPush(Object... args) throws Exception {
        if (this.collectionLists == null) {
            this.collectionLists = new ConcurrentHashMap();
        }

        List handleSuccessBodies = (List) this.collectionLists.get("onPushRegistered");

        if (handleSuccessBodies == null) {
            handleSuccessBodies = new CopyOnWriteArrayList();

            this.collectionLists.put("onPushRegistered", handleSuccessBodies);
        }

        List handleFailureBodies = (List) this.collectionLists.get("onPushRegistrationFailure");

        if (handleFailureBodies == null) {
            handleFailureBodies = new CopyOnWriteArrayList();

            this.collectionLists.put("onPushRegistrationFailure", handleFailureBodies);
        }

        FirebaseOptions pushOptions = null;

        if (args != null) {
            Utils.checkArgRange("RegisterPush", args, 1, 3);

            if (args.length == 1) {
                Object listenersOrScript = args[0];

                if (listenersOrScript == null) {
                    throw new IllegalArgumentException("RegisterPush(): Empty argument");
                }

                if (listenersOrScript instanceof Function) {
                    handleSuccessBodies.add(new Pair(listenersOrScript, new ArrayList()));
                } else if (listenersOrScript.getClass().getSimpleName().equals("V8ValueFunction")) {
                    handleSuccessBodies.add(new Pair(listenersOrScript, new ArrayList()));
                } else {
                    // A string argument adds no callback; success must then come from an earlier
                    // call or the check below fails.
                    if (listenersOrScript instanceof String) {
                    } else if (listenersOrScript instanceof NativeObject) {
                        NativeObject jsArgument = (NativeObject) listenersOrScript;

                        Object jsHandleSuccess = ScriptUtils.getRawOr(jsArgument, "onSuccess", null);
                        Object jsHandleFailure = ScriptUtils.getRawOr(jsArgument, "onFailure", null);
                        String jsGoogleServicesJson = ScriptUtils.getStringOr(jsArgument, "googleServicesJson", "google-services.json");
                        String jsApplicationId = ScriptUtils.getStringOr(jsArgument, "applicationId", "");
                        String jsApiKey = ScriptUtils.getStringOr(jsArgument, "apiKey", "");
                        String jsDatabaseUrl = ScriptUtils.getStringOr(jsArgument, "databaseUrl", "");
                        String jsStorageBucket = ScriptUtils.getStringOr(jsArgument, "storageBucket", "");
                        String jsProjectId = ScriptUtils.getStringOr(jsArgument, "projectId", "");

                        if (jsHandleSuccess != null) {
                            handleSuccessBodies.add(new Pair(jsHandleSuccess, new ArrayList()));
                        }

                        if (jsHandleFailure != null) {
                            handleFailureBodies.add(new Pair(jsHandleFailure, new ArrayList()));
                        }

                        if (!TextUtils.isEmpty(jsGoogleServicesJson)) {
                            File googleServicesJson = new File(this.appPath, jsGoogleServicesJson);

                            if (googleServicesJson.exists()) {
                                JSONObject googleServicesJsonJson = Utils.readJsonObject(googleServicesJson);

                                JSONObject projectInfo = googleServicesJsonJson.getJSONObject("project_info");

                                // Application id and API key come from the client entry whose
                                // package name equals this app's; either one still missing after
                                // the search is an error.
                                if (TextUtils.isEmpty(jsApplicationId) || TextUtils.isEmpty(jsApiKey)) {
                                    String appPackage = this.androidContext.getPackageName();
                                    JSONArray clients = googleServicesJsonJson.getJSONArray("client");

                                    for (int i = 0; i < clients.length(); i++) {
                                        JSONObject client = clients.getJSONObject(i);
                                        JSONObject client_info = client.getJSONObject("client_info");
                                        JSONObject android_client_info = client_info.getJSONObject("android_client_info");

                                        if (TextUtils.equals(appPackage, android_client_info.getString("package_name"))) {
                                            if (TextUtils.isEmpty(jsApplicationId)) {
                                                jsApplicationId = client_info.getString("mobilesdk_app_id");
                                            }

                                            if (TextUtils.isEmpty(jsApiKey)) {
                                                jsApiKey = client.getJSONArray("api_key").getJSONObject(0).getString("current_key");
                                            }

                                            break;
                                        }
                                    }

                                    if (TextUtils.isEmpty(jsApplicationId)) {
                                        throw new IllegalArgumentException("RegisterPush(): Package name " + appPackage +
                                                " not found on " + jsGoogleServicesJson +
                                                " file. Make sure that this is the correct one" +
                                                " and that you have updated it correctly on Firebase Console.");
                                    } else if (TextUtils.isEmpty(jsApiKey)) {
                                        throw new IllegalArgumentException("RegisterPush(): API key for package " + appPackage +
                                                " not found on " + jsGoogleServicesJson +
                                                " file. Make sure that this is the correct one" +
                                                " and that you have updated it correctly on Firebase Console.");
                                    }
                                }

                                if (TextUtils.isEmpty(jsDatabaseUrl)) {
                                    jsDatabaseUrl = projectInfo.getString("firebase_url");
                                }

                                if (TextUtils.isEmpty(jsStorageBucket)) {
                                    jsStorageBucket = projectInfo.getString("storage_bucket");
                                }

                                if (TextUtils.isEmpty(jsProjectId)) {
                                    jsProjectId = projectInfo.getString("project_id");
                                }
                            }
                        }

                        pushOptions = new FirebaseOptions.Builder()
                                .setApplicationId(jsApplicationId)
                                .setApiKey(jsApiKey)
                                .setDatabaseUrl(jsDatabaseUrl)
                                .setStorageBucket(jsStorageBucket)
                                .setProjectId(jsProjectId).build();
                    } else {
                        throw new IllegalArgumentException("RegisterPush(): Incorrect parameter type");
                    }
                }
            } else if (args.length == 2) {
                if (args[0] instanceof Function && args[1] instanceof Function) {
                    handleSuccessBodies.add(new Pair(args[0], new ArrayList()));
                    handleFailureBodies.add(new Pair(args[1], new ArrayList()));
                } else {
                    if (args[1] instanceof Function) {
                        handleSuccessBodies.add(new Pair(args[1], new ArrayList()));
                    } else {
                        throw new IllegalArgumentException("RegisterPush(): Incorrect parameter type");
                    }
                }
            }
        }

        // At least one success callback must be registered, from this or an earlier call.
        if (handleSuccessBodies.isEmpty()) {
            throw new Exception("RegisterPush(): Error, onPushRegistered not set");
        }

        if (TextUtils.isEmpty(this.appName)) {
            throw new IllegalStateException("RegisterPush(): Empty app name");
        }

        if (XoneApplication.getCurrentRuntime() == null && pushOptions != null) {
            FirebaseApp.initializeApp(this.androidContext, pushOptions);
        }

        // The self object is captured now because the callbacks run later on AsyncTask's serial
        // executor.
        XoneDataObject selfDataObject = getSelfDataObject();

        Task task = FirebaseMessaging.getInstance().getToken();

        Executor callbackExecutor = AsyncTask.SERIAL_EXECUTOR;

        List successBodies = handleSuccessBodies;

        task.addOnSuccessListener(callbackExecutor, result -> pushRegistered(selfDataObject, successBodies, (String) result));

        List failureBodies = handleFailureBodies;

        task.addOnFailureListener(callbackExecutor, e -> pushFailed(selfDataObject, failureBodies, e));
    }

    @Override
    public void removeFromRunningThreads(AsyncTask thread) {

        if (thread == null) {
            return;
        }

        this.runningThreads.remove(thread);
    }

    /**
     * Ends the current activity like exit, with the same arguments, then restarts the app.
     */
    @ScriptAllowed
    public void restart(Object... args) {
        AppContext acApplication = getAndroidApp();

        Utils.checkArgRange("Restart", args, 0, 2);

        if (acApplication == null) {
            return;
        }

        exit(args);

        RestartActivity.restartApp((Context) acApplication, null);
    }

    /**
     * Uses the calling thread's Validator, which must already be set in contextHolder.
     */
    public void addRuntimeObject(IRuntimeObject object) {
        Validator context = (Validator) this.contextHolder.get();
        context.getStack().addObject(object);
    }

    /**
     * Reply for GetCurrentCodeLine: a variable-length integer taken from the selection index when
     * positive, else from the Validator level; a positive value while scrollable is set is sent as
     * -1. JavaScript contexts release the engine and send -1. With no debugged thread the reply is
     * four zero bytes.
     */
    public final byte[] captureDebugState() {

        byte[] result = new byte[]{0, 0, 0, 0};

        synchronized (this.debugLock) {
            if (this.debugContext != null) {
                int debugCode = -1;

                if (this.debugContext.getMode() == 2) {
                    XOneJavascript.releaseEngine();
                } else {
                    int selection;

                    if (this.debugContext.getSelectionIndex() > 0) {
                        selection = this.debugContext.getSelectionIndex();
                    } else {
                        selection = this.debugContext.getValidator().getLevel();
                    }

                    if (selection <= 0 || !this.debugContext.isScrollable()) {
                        debugCode = selection;
                    }
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                try {
                    VarIntCodec.write(baos, debugCode);

                    result = baos.toByteArray();
                } catch (IOException ignored) {
                } finally {
                    Utils.closeQuietly(baos);
                }
            }
        }

        return result;
    }

    /**
     * Java includes cannot load: the file is read and opened, then IllegalStateException is thrown
     * with the stream closed.
     */
    public void includeJavaFile(String file, String encoding) {

        if (TextUtils.isEmpty(file)) {
            throw new IllegalArgumentException("Empty file name argument for java include node");
        }

        this.applicationParent.readText(file, this.encryptFiles);

        InputStream stream = this.applicationParent.openStream(file, this.encryptFiles);

        try {
            JavaCompilerLoader.createCompiler();

            throw new IllegalStateException("Java compiler not present on this build");
        } finally {
            Utils.closeQuietly(stream);
        }
    }

    @Override
    public XoneDataObject getCompany() {
        return this.company;
    }

    @ScriptAllowed
    public Double safeRound(Object... args) {
        return safeRound2(args);
    }

    /**
     * Also derives the files path as the app path plus files/, adding a slash between when
     * missing. Example: /data/app gives /data/app/files/.
     */
    @Override
    public void setAppPath(String appPath) {
        this.appPath = appPath;
        this.filesPath = appPath;

        if (!appPath.endsWith("/")) {
            this.filesPath += "/";
        }

        this.filesPath += "files/";
    }

    @Override
    public void setApplicationName(String appName) {
        this.appName = appName;
    }

    @Override
    public void setCharWidthCompatibility(boolean value) {
        this.charWidthCompatibility = value;
    }

    /**
     * Writes to the main connection, which must exist.
     */
    @ScriptAllowed
    public void setConnString(String connString) {
        XoneConnectionData connectionData = GetConnection();

        connectionData.setConnString(connString);
    }

    /**
     * Stores a BlockStatement, or null, as the debugged thread's current block, and only when the
     * calling thread is that thread; other types are ignored.
     */
    @Override
    public void setCurrentBlock(Object selectedBlock) {

        BlockStatement tempBlock = null;

        if (selectedBlock != null) {
            if (selectedBlock instanceof BlockStatement) {
                tempBlock = (BlockStatement) selectedBlock;
            } else {
                return;
            }
        }

        ViewState viewState = getDebugContext();

        synchronized (this.debugLock) {
            if ((this.debugContext != null) && (this.debugContext.isEditing()) && viewState.equals(this.debugContext)) {
                this.debugContext.setAdapter(tempBlock);
            }
        }
    }

    @Override
    public void setDatemask(String datemask) {
        this.datemask = datemask;
    }

    /**
     * Sets the debug flag from one boolean argument; a value that does not convert gives null and
     * throws IllegalArgumentException.
     */
    @ScriptAllowed
    @Keep
    public Object setDebugMode(Object... args) {
        Object result = null;

        Utils.checkArgsPresent("SetDebugMode", args);
        Utils.checkArgCount("SetDebugMode", args, 1);

        Boolean tempDebugMode = Utils.getArgBooleanObj(args, 0, null);

        if (tempDebugMode == null) {
            throw new IllegalArgumentException("Empty debug mode argument");
        }

        this.debugMode = tempDebugMode;

        return result;
    }

    @Override
    public void setEntIdColl(String entIdColl) {
        this.entIdColl = entIdColl;

        this.entIdCollFixed = !StringUtils.isNullOrEmpty(entIdColl);
    }

    @Override
    public void setEntIdLevel(String entIdLevel) {
        this.entIdLevel = entIdLevel;

        this.entIdLevelFixed = !StringUtils.isNullOrEmpty(entIdLevel);
    }

    @Override
    public void setEntIdOwner(String entIdOwner) {
        this.entIdOwner = entIdOwner;

        this.connectionsLoaded = !StringUtils.isNullOrEmpty(entIdOwner);
    }

    @Override
    @ScriptAllowed
    public void setFilesPath(String filesPath) {
        this.filesPath = filesPath;
    }

    @Override
    public void setGlobalMacro(String macroName, String macroValue) {
        if (this.globalMacros == null) {
            this.globalMacros = new Hashtable();
        }

        this.globalMacros.put(macroName, macroValue);
    }

    @Override
    public void setImageValuePriorized(boolean imageValuePrioritized) {
        this.imageValuePrioritized = imageValuePrioritized;
    }

    @Override
    public void setIsEncrypt(boolean value) {
        this.encryptFiles = value;
    }

    /**
     * Also copies the flag to the main connection when one exists.
     */
    @ScriptAllowed
    public void setIsReplicating(boolean value) {
        this.replicating = value;

        XoneConnectionData connection = GetConnection();

        if (connection != null) {
            connection.setIsReplicating(this.replicating);
        }
    }

    /**
     * Goes to the main connection when one exists, otherwise it is stored for Initialize.
     */
    @Override
    public void setObjectPrefix(String objectPrefix) {
        XoneConnectionData connection = GetConnection();

        if (connection != null) {
            connection.setPrefix(objectPrefix);
        } else {
            this.objectPrefix = objectPrefix;
        }
    }

    @Override
    public void setOverridenEntryPoint(String entryPoint) {
        this.overridenEntryPoint = entryPoint;
    }

    @Override
    public synchronized void setPushExit(boolean pushExit) {
        this.pushExit = pushExit;
    }

    @Override
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    public void setSDCardPath(String sdCardPath) {
        this.defaultEntryPoint = sdCardPath;
    }

    @Override
    public void setTabsMode(int tabsMode) {
        this.tabsMode = tabsMode;
    }

    @Override
    public void setUserIdColl(String userIdColl) {
        this.userIdColl = userIdColl;

        this.hasUpdates = !StringUtils.isNullOrEmpty(userIdColl);
    }

    @Override
    public void setUserInterface(Object userInterface) {
        this.userInterface = (IRuntimeObject) userInterface;
    }

    @Override
    public void setisbusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Binds a name on this thread's script stack; needs a running Validator.
     */
    public final void putRuntimeObject(String objectName, IRuntimeObject object) {
        Validator context = (Validator) this.contextHolder.get();

        context.getStack().bindObject(objectName, object);
    }

    /**
     * Handles GetCurrentModuleName: the script name of the block at the stopped thread's current
     * location, or of its Validator's block. Answered only when that thread has empty text and is
     * not running JavaScript; otherwise null.
     */
    public final byte[] readCompanyFileBytes() {

        Validator context = null;

        if (this.contextHolder == null) {
            return null;
        }

        synchronized (this.debugLock) {
            if ((this.debugContext != null) && this.debugContext.isEditing()) {
                if (this.debugContext.getMode() == 2) {
                    XOneJavascript.releaseEngine();
                } else if (TextUtils.isEmpty(this.debugContext.getText())) {
                    context = this.debugContext.getValidator();
                }
            }
        }

        if (context != null) {
            ScriptBlock block;

            if (context.getEnvironment().getStack() != null) {
                block = (ScriptBlock) context.getEnvironment().getStack().getCurrentLocation();
            } else {
                block = context.getBlock();
            }

            if (block == null) {
                return null;
            }

            if (!block.isResolved()) {
                return null;
            } else {
                String blockName = block.getScriptName();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                try {
                    StringUtils.writeTo(blockName, baos);

                    byte[] result = baos.toByteArray();

                    baos.close();

                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }

        return null;
    }

    /**
     * Loads and evaluates a JavaScript include once per source text: the text read through the
     * loader is the globalScope key, so unchanged text is skipped. When the app context reports it
     * is destroyed the entry is dropped first, so the script is evaluated again. Encoding defaults
     * to UTF-8 and empty text throws a file-not-found error.
     */
    public Object includeJavascript(String sourceFile, String encoding, boolean delayCompilation, boolean compile, ParamSet paramSet) {

        String embeddedName = sourceFile;

        if (TextUtils.isEmpty(embeddedName)) {
            throw new IllegalArgumentException("Empty file name argument for javascript include node");
        }

        if (TextUtils.isEmpty(encoding)) {
            encoding = "UTF-8";
        }

        String script = this.applicationParent.readText(embeddedName, this.encryptFiles);

        if (TextUtils.isEmpty(script)) {
            throw Throwables.throwFileNotFound("Error loading javascript include node, file " + sourceFile + " not found in include files path");
        }

        AppContext context = (AppContext) this.androidContext;

        if ((context != null) && (context.isDestroyed())) {
            this.globalScope.remove(script);
        }

        if (this.globalScope.containsKey(script)) {
            return null;
        } else {
            JavascriptInclude includedScript = new JavascriptInclude(context, script, embeddedName, this.encryptFiles, encoding, delayCompilation, compile);

            this.globalScope.put(script, includedScript);

            return XOneJavascript.evaluate(this.androidContext, buildScriptScope(paramSet), includedScript);
        }
    }

    public String getOutput() {
        return this.consoleBuffer.toString();
    }

    /**
     * Example: App.AppData.@1b6d3586.
     */
    @Override
    @ScriptAllowed
    public String toString() {
        return "App." + this.getName() + ".@" + Integer.toHexString(hashCode());
    }

    public boolean isCssExtendsDefaultNodes() {
        return this.cssExtendsDefaultNodes;
    }

    @Override
    public XoneDataObject getCurrentCompany() {
        return this.company;
    }

	/**
	 * Removes the named stylesheet from all lists and drops cached property values, which may have
	 * come from it.
	 */
	@ScriptAllowed
	public void unloadCssFile(Object... args) {
		Utils.checkArgsPresent("UnloadCssFile", args);
		Utils.checkArgCount("UnloadCssFile", args, 1);
		String name = StringUtils.toStringOr(args[0], "");
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("UnloadCssFile" + "(): Empty name argument");
		}
		removeCollectionsNamed(name);
		ClearCollPropValueCaches();
	}

	/**
	 * Adds a collection to the open list once.
	 */
	public void trackCollection(XoneDataCollection collection) {
		if(!this.openCollections.contains(collection)) {
			this.openCollections.add(collection);
		}
	}

	/**
	 * Handles GetState: the debugged thread's selection index, or -1 when no thread is in a run,
	 * as four little-endian bytes. It also releases one permit of connectionSemaphore.
	 */
	public final byte[] getDebugLine() {
		byte[] result = {0, 0, 0, 0};
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			int line;
			synchronized (debugLock) {
				ViewState stopped = this.debugContext;
				line = stopped != null && stopped.isEditing() ? this.debugContext.getSelectionIndex() : -1;
			}
			connectionSemaphore.release();
			stream.write(ValueConverter.toLittleEndianBytes(line));
			result = stream.toByteArray();
			stream.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
	}

	/**
	 * Builds securityConfig from the files named by include-security-config nodes: each file's
	 * network node gives the cleartext flag and per-domain allowed hostnames and certificate pins.
	 * Files without a network node are skipped; unreadable files or empty roots throw. The result
	 * is applied to the HTTP client at the end.
	 */
	public final void loadSecurityConfig(XmlNode baseNode, String path, boolean strict) {
		if (baseNode == null) {
			return;
		}

		XmlNodeList nodes = baseNode.getChildNodesByName("include-security-config");

		if (nodes.count() > 0) {
			securityConfig = new SecurityConfig();

			Iterator includes = nodes.iterator();
			while (includes.hasNext()) {
				String filePath = ((XmlNode) includes.next()).getAttribute("file");
				if (filePath.startsWith("/") || filePath.startsWith("\\")) {
					filePath = Utils.normalizePath(filePath.substring(1), true);
				}

				XmlDocument xml = XmlDocument.create();

				InputStream input = this.applicationParent.openStream(filePath, this.encryptFiles);

				try {
					if(input == null) {
						throw new NullPointerException("Cannot load security config file " + filePath);
					}
					xml.load(this.androidContext, path, input, strict);
				} finally {
					Utils.closeQuietly(input);
				}

				XmlNode root = xml.getRootNode();
				if (root == null) {
					throw new NullPointerException("Cannot load security config file " + filePath + ", root node is empty");
				}

				XmlNode securityNode = root.selectNode("network");
				if (securityNode == null) continue;

				NetworkConfig networkConfig = new NetworkConfig();

				XmlNode textNode = securityNode.selectNode("allow-cleartext-traffic");
				if (textNode != null) {
					// getBoolean is given true as the value to use when the node holds none.
					networkConfig.setAllowCleartextTraffic(textNode.getBoolean(true));
				}

				XmlNode sslNode = securityNode.selectNode("ssl-config");
				if (sslNode != null) {
					SslConfig sslConfig = new SslConfig();

					for (XmlNode domainNode : (Iterable<XmlNode>) sslNode.getChildNodesByName("domain")) {
						DomainConfig domainConfig = new DomainConfig(domainNode.getAttribute("value"));

						Iterator hostNodes = domainNode.getChildNodesByName("allowed-hostname").iterator();
						while (hostNodes.hasNext()) {
							domainConfig.addAllowedHostname(((XmlNode) hostNodes.next()).getAttribute("value"));
						}

						Iterator pinNodes = domainNode.getChildNodesByName("certificate-pin").iterator();
						while (pinNodes.hasNext()) {
							domainConfig.addCertificatePin(((XmlNode) pinNodes.next()).getAttribute("value"));
						}

						sslConfig.addDomain(domainConfig);
					}

					networkConfig.setSslConfig(sslConfig);
				}

				securityConfig.addNetworkConfig(networkConfig);
			}

			applySecurityConfig();
		}
	}

	public Validator getThreadContext() {
		return (Validator) contextHolder.get();
	}

	@ScriptAllowed
	public Object variantToString(Object... args) {
		return variantToString2(args);
	}

	/**
	 * Stores a signature under the trimmed, lower-cased group and method names, creating the group
	 * map on first use.
	 */
	public final void registerMethod(String group, MethodSignature method) {
		String key = group.trim().toLowerCase();
		Map methods = (Map) this.collectionsByName.get(key);
		if (methods == null) {
			methods = new Hashtable();
			this.collectionsByName.put(key, methods);
		}
		methods.put(method.getName().trim().toLowerCase(), method);
	}

	/**
	 * Compiles a VBScript include once and caches it by path, appending the block to result's list
	 * when given. The text is read line by line in the given encoding, ISO-8859-1 by default, with
	 * CRLF endings, and each sub or function records its source file; unreadable or uncompilable
	 * files throw ScriptException -1.
	 */
	public void includeScriptFile(String path, String encoding, ParamSet result) {
		try {
			Context context = this.androidContext;
			// The cached copy is dropped when the host asks for files to be reloaded
			if (context instanceof AppContext && ((AppContext) context).isDevelopmentMode()) {
				this.dataSources.remove(path);
			}
			ScriptBlock scriptBlock = (ScriptBlock) this.dataSources.get(path);
			if(scriptBlock != null) {
				if(result != null) {
					result.getList().addElement(scriptBlock);
				}
			} else {
				if(path.startsWith("/") || path.startsWith("\\")) {
					path = Utils.normalizePath(path.substring(1), true);
				}
				if (TextUtils.isEmpty(encoding)) {
					encoding = "ISO-8859-1";
				}

				InputStream input = this.applicationParent.openStream(path, this.encryptFiles);
				if(input == null) {
					throw new ScriptException(-1, "VBScript include file load failed: " + path);
				}
				BufferedReader reader = null;
				InputStreamReader streamReader = null;
				String source;
				try {
					streamReader = new InputStreamReader(input, encoding);
					reader = new BufferedReader(streamReader);
					StringBuilder builder = new StringBuilder();
					while (true) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						builder.append(line);
						builder.append("\r\n");
					}
					source = builder.append("\r\n").toString();
				} finally {
					Utils.closeAll(reader, streamReader, input);
				}

				ScriptSource parser = new ScriptSource(path, this.messages);
				parser.appendText("\r\n");
				parser.appendText(source);
				ScriptBlock unit = parser.build();
				if(unit == null) {
					throw new ScriptException(-1, "VBScript include file load failed: " + path);
				}
				Vector subNodes = unit.getSubNodes();

				for(int x = 0; x < subNodes.size(); ++x) {
					ScriptUnit item = (ScriptUnit) subNodes.elementAt(x);
					item.setScriptFile(path);
				}

				this.dataSources.put(path, unit);
				if(result != null) {
					result.getList().addElement(unit);
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns the calling thread's debug state, creating and registering one named Thread: plus
	 * the thread name on first use. A break set by requestBreak goes to whichever thread calls
	 * next, with step mode 1.
	 */
	@Override
	public ViewState getDebugContext() {
		if (this.debugHolder == null) {
			this.debugHolder = new ThreadLocal();
		}

		ViewState context = (ViewState) this.debugHolder.get();

		if (context == null) {
			ThreadLocal holder = this.debugHolder;
			context = new ViewState("Thread:" + StringUtils.asString(Thread.currentThread().getName()));
			holder.set(context);
			this.debugContexts.add((ViewState) this.debugHolder.get());
		}

		boolean requested = this.breakRequested;
		if (requested) {
			context.setMultiline(requested);
			context.setSelectable(breakPending);
			context.setCheckable(breakAll);
			context.setMaxLength(1);
			breakAll = false;
			breakPending = false;
			this.breakRequested = false;
		}

		return context;
	}

	@ScriptAllowed
	public Object writeConsoleString(Object... args) {
		return writeConsoleString2(args);
	}

	/**
	 * Writes only pushExit, the app name and the collections; the Parcel constructor reads them in
	 * the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.pushExit?1:0);
		dest.writeString(appName);
		ParcelUtils.writeMap(dest, collections);
	}

	/**
	 * Handles BreakOnNextInstruction: marks the calling thread's state for a break and sets the
	 * pending flags so the next script thread to fetch its state stops too; the JavaScript engine
	 * is released.
	 */
	public final byte[] requestBreak() {
		Break(true);
		breakPending = true;
		breakRequested = true;
		breakAll = true;
		XOneJavascript.releaseEngine();
		return null;
	}

	/**
	 * Returns a global macro's value. ##MID## is computed from the main connection's master id on
	 * first use and then stored as a macro; other unknown keys give null.
	 */
	public String getSystemValue(String key) {
		if (this.globalMacros == null) {
			this.globalMacros = new Hashtable();
		}

		String value = (String) this.globalMacros.get(key);
		if(value != null) {
			return value;
		} else if("##MID##".equals(key)) {
			XoneConnectionData connData = this.GetConnection();
			if(connData != null) {
				value = String.valueOf(connData.getMID());
				this.globalMacros.put("##MID##", value);
				return value;
			}
		}

		return null;
	}

	/**
	 * Logon with the password check on.
	 */
	@Override
	public XoneDataObject LogonUser(String login, String password, String language) throws Exception {
		return this.LogonUser(login, password, language, false);
	}

	/**
	 * This thread's error object, created on first use; null only after TerminateApp dropped the
	 * holder.
	 */
	@Override
	public XoneError getError() {
		ThreadLocal holder = this.errorHolder;
		if (holder == null) {
			return null;
		}
		XoneError error = (XoneError) holder.get();
		if (error == null) {
			error = new XoneError();
			this.errorHolder.set(error);
		}
		return error;
	}

	/**
	 * Whole seconds since local midnight as a double, the value of the timer built-in. Example: at
	 * 01:00:30 it returns 3630.0.
	 */
	public Object secondsSinceMidnight() {
		long now = Calendar.getInstance().getTime().getTime();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		return (double) ((now - midnight.getTime().getTime()) / 1000L);
	}

	/**
	 * Finds the user by LOGIN in Usuarios and checks the password through the object's own
	 * verifier when it has one, else against PWD; an empty password matches only an empty PWD.
	 * Returns null on a mismatch and throws when the collection or user is missing. On success it
	 * sets the current user and applies the company mapped from IDEMPRESA.
	 */
	@Override
	public XoneDataObject LogonUser(String login, String password, String language, boolean skipCheck) throws Exception {
		XoneDataCollection usuarios = this.findCollection("Usuarios");
		if(usuarios == null) {
			throw new Exception(this.messages.readText("SYS_MSG_APP_LOGONNOUSERCOLL", language));
		} else {
			XoneDataObject dataObject = null;
			// The logincall property is set only around the lookup and removed afterwards.
			if(usuarios.getConnection() instanceof DynamicConnectionData) {
				usuarios.getConnection().addExtendedProperty("logincall", "true");
			}

			dataObject = usuarios.get("LOGIN", login);
			usuarios.getConnection().removeExtendedProperty("logincall");
			if(dataObject == null) {
				String msg = this.messages.readText("SYS_MSG_APP_LOGONUSERNOTFOUND", language);
				msg = msg.replace("{0}", login);
				throw new Exception(msg);
			} else {
				if(!skipCheck) {
					SignatureVerifier verifier = null;
					if(dataObject instanceof SignatureVerifier) {
						verifier = (SignatureVerifier) dataObject;
					}

					if(verifier != null) {
						Object[] actual = new Object[1];
						actual[0] = password;
						if(!verifier.verify(actual)) {
							return null;
						}
					} else {
						String expected = (String) dataObject.get("PWD");
						if(StringUtils.isEmpty(password)) {
							if(!StringUtils.isEmpty(expected)) {
								return null;
							}
						} else if(!password.equals(expected)) {
							return null;
						}
					}
				}

				currentUser = dataObject;

				if(usuarios.getConnection() instanceof DynamicConnectionData) {
					try {
						if(currentUser != null) {
							usuarios.getConnection().addExtendedProperty("xoneuser", currentUser.GetRawStringField("LOGIN"));
							usuarios.getConnection().addExtendedProperty("xonepass", currentUser.GetRawStringField("PWD"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				XoneDataObject empresa = dataObject.findMappedObject("IDEMPRESA");
				if(empresa == null) {
					return dataObject;
				} else {
					this.applyCompanyData(empresa);
					return dataObject;
				}
			}
		}
	}

	public ScriptExecutor getScriptExecutor() {
		return null;
	}

	/**
	 * Sets the calling thread's step mode; the result is always true.
	 */
	public final boolean setDebugStepMode(int mode) {
		getDebugContext().setMaxLength(mode);
		return true;
	}

	/**
	 * Handles GetLocalVariables: for each watched name in the stopped thread's scope, its name and
	 * value text are sent; null values show as Empty. JavaScript contexts release the engine and
	 * reply with no bytes; without a stopped thread the reply is null.
	 */
	public final byte[] getLocalVariables() {
		ThreadLocal holder = this.contextHolder;
		byte[] result = null;
		if (holder == null) {
			return null;
		}
		Utils.logDebug("XOneAndroidFramework", " +++ GetLocalVariables Enter.");
		ViewState context;
		synchronized (debugLock) {
			ViewState stopped = this.debugContext;
			if (stopped != null && stopped.isEditing()) {
				context = this.debugContext;
			} else {
				context = null;
			}
		}
		if (context != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			if (context.getMode() == 2) {
				XOneJavascript.releaseEngine();
			} else {
				List names = context.getValidator().getScope().getWatches();
				if (names != null) {
					for (int i = 0; i < names.size(); i++) {
						String name = (String) names.get(i);
						Variable variable = (Variable) context.getValidator().getScope().resolveObject(name, Defaults.defaultIndex);
						Object value = null;
						try {
							value = variable.getValue();
						} catch (Exception e) {
							// A value that cannot be read is reported as Empty
						}
						String text = "Empty";
						if (value != null) {
							text = value.toString();
						}
						try {
							// Name and value, each terminated by a zero byte
							StringUtils.writeString(name, stream);
							stream.write(0);
							StringUtils.writeString(text, stream);
							stream.write(0);
						} catch (IOException e) {
							// Writing to memory does not fail
						}
					}
				}
			}
			result = stream.toByteArray();
			Utils.closeQuietly(stream);
			Utils.logDebug("XOneAndroidFramework", " +++ GetLocalVariables Out.");
		}
		return result;
	}

	/**
	 * Runs the onlogon action of every collection whose collprops definition has an onlogon node,
	 * loading the collection when needed.
	 */
	public void fireOnLogonEvents() {
		XmlNode collPropsNode = config.selectNode("collprops");
		if (collPropsNode != null) {
			XmlNodeList collNodes = collPropsNode.getChildNodesByName("coll");
			for (int i = 0; i < collNodes.count(); i++) {
				XmlNode collNode = collNodes.get(i);
				if (collNode.selectNode("onlogon") != null) {
					XoneDataCollection collection = GetCollection(XmlUtils.getAttribute(collNode, "name"));
					if (collection != null) {
						collection.ExecuteCollAction("onlogon");
					}
				}
			}
		}
	}

	/**
	 * Returns the collection's named set merged with those of all its parent collections. When
	 * both exist the parent keys are added into the child's stored set, so the merge persists;
	 * with no own set the parent's set itself is returned.
	 */
	public Set getInheritedSet(XoneDataCollection collection) {
		if (this.collectionSets == null) {
			return null;
		}
		String name = collection.getName();
		Set set = (Set) this.collectionSets.get(name);
		XoneDataCollection parentCollection = collection.getParentCollection();
		if (parentCollection != null) {
			Set parentSet = getInheritedSet(parentCollection);
			if (parentSet != null) {
				if (set == null) {
					return parentSet;
				}
				set.addAll(parentSet);
				return set;
			}
		}
		return set;
	}

	/**
	 * Takes a JavaScript error object and logs its underlying Java exception, unwrapping Rhino
	 * wrappers; errors without a Java exception are ignored.
	 */
	@ScriptAllowed
	public Object writeConsoleString(Scriptable ex)
	{
		if (ex == null) {
			return null;
		}
		Object javaException = ScriptableObject.getProperty(ex, "javaException");
		if (javaException instanceof Wrapper) {
			javaException = ((Wrapper) javaException).unwrap();
		}
		Throwable localThrowable = javaException instanceof Throwable ? (Throwable) javaException : null;
		if ((localThrowable instanceof WrappedException)) {
			localThrowable = ((WrappedException)localThrowable).getWrappedException();
		}
		if (localThrowable != null) {
			logError(localThrowable);
		}
		return null;
	}

	/**
	 * Reads master settings from the ini file: license, download URL, database path with
	 * backslashes turned into slashes, id lengths and crypto settings. A license neither empty nor
	 * 24 characters long returns -2 with nothing applied. The license fields then go to
	 * applyLengths, which marks the app replicating. Returns 0 on success.
	 */
	@Override
	public int InitMasterData(IniFile ini) {
		String licString = ini.getString("License");
		if(!TextUtils.isEmpty(licString) && licString.length() != 24) {
			return -2;
		}
		this.fileDownloadUrl = ini.getString("FileDownloadURL");
		if(TextUtils.isEmpty(this.connString = ini.getString("ConnString"))) {
			this.connString = "bd/gestion.db";
		} else {
			this.connString = this.connString.replace("\\", "/");
		}
		this.operIdLength = ini.getInt("OperIdLength", 100);
		this.rowIdLength = ini.getInt("RowIdLength", 35);
		this.cryptoData = new HashMap();
		this.cryptoData.put("passphrase", ini.getStringOrDefault("PassPhrase", "PASSPHRASE_PLACEHOLDER"));
		this.cryptoData.put("salt", StringUtils.toKeyBytes(ini.getString("Salt"), "SALT_PLACEHOLDER".getBytes(), 16));
		this.cryptoData.put("isv", StringUtils.toKeyBytes(ini.getString("ISV"), "ISV_PLACEHOLDER_".getBytes(), 16));
		this.cryptoData.put("logonkey", ini.getStringOrDefault("LogonKey", "LOGON_KEY_PLACEHOLDER"));
		this.cryptoData.put("mask", ini.getInt("Mask", 1));
		this.license = licString;

		this.applyLengths(readFourDigitField(licString), readTwoDigitField(this.license));

		return 0;
	}

	/**
	 * Empties the cache for one value of a collection's property, creating the missing levels
	 * first; unlike the other clear methods it runs even when caching is off.
	 */
	@Override
	public void ClearCollPropValueCaches(String collName, String propertyName, String oldValue)
	{
		if (!this.collPropCache.containsKey(collName)) {
			ConcurrentHashMap newCollCache = new ConcurrentHashMap();
			this.collPropCache.put(collName, newCollCache);
		}
		Map collCache = (Map) this.collPropCache.get(collName);
		if (!collCache.containsKey(propertyName)) {
			collCache.put(propertyName, new ConcurrentHashMap());
		}
		Map propertyCache = (Map) collCache.get(propertyName);
		if (!propertyCache.containsKey(oldValue)) {
			propertyCache.put(oldValue, new ConcurrentHashMap());
		}
		Map valueCache = (Map) propertyCache.get(oldValue);
		if (valueCache != null) {
			valueCache.clear();
		}
	}

	/**
	 * Script form: two arguments, the macro name and value converted to text; an empty name throws
	 * NullPointerException.
	 */
	@ScriptAllowed
	public Object setGlobalMacro(Object... args) {
		Utils.checkArgsPresent("SetGlobalMacro", args);
		Utils.checkArgCount("SetGlobalMacro", args, 2);
		String key = StringUtils.asString(args[0]);
		String value = StringUtils.asString(args[1]);
		if(TextUtils.isEmpty(key)) {
			throw new NullPointerException("SetGlobalMacro" + "(): Empty macro name");
		} else {
			this.setGlobalMacro(key, value);
			return null;
		}
	}

	/**
	 * Restores from a parcel: pushExit, the app name and the collections, reattached to this
	 * object, read in the order writeToParcel wrote them. Everything else starts fresh as in the
	 * main constructor, with this object as loader and no Android context.
	 */
	public XoneApplication(Parcel in) {
		this.platformName = "android";
		this.globalScope = new Hashtable();
		this.collPropCache = new ConcurrentHashMap();
		this.applicationId = "1";
		this.operIdLength = 100;
		this.rowIdLength = 35;
		this.cacheEnabled = true;
		this.cssExtendsDefaultNodes = false;
		this.autoCommit = true;
		this.runningThreads = new HashSet();
		this.applicationParent = this;
		this.pushExit = in.readInt() != 0;
		this.appName = in.readString();
		this.connections = new Hashtable();
		this.collections = ParcelUtils.readHashtable(in, XoneDataCollection.class);
		for (XoneDataCollection collection : (Collection<XoneDataCollection>) this.collections.values()) {
			collection.attachApplication(this);
		}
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
		this.connectionSemaphore = new Semaphore(1);
		this.debugLock = new Object();
		this.debugContexts = new ArrayList();
		(this.debugHolder = new ThreadLocal()).set(new ViewState("MainThread"));
		this.getDebugContext().setMaxLength(4);
		this.debugContexts.add(this.getDebugContext());
		this.breakpoints = new ArrayList();
		this.requestCounter = new AtomicInteger(0);
		this.messages = new LocaleStrings("EN");
		this.collectionList = new ArrayList();
		this.collectionCaches = new Hashtable();
		this.collectionListMap = new Hashtable();
		this.visualConditions = "";
		this.deviceId = "";
		this.openCollections = new ArrayList();
		this.charWidthCompatibility = false;
		this.cachedCollections = new Hashtable();
		this.classCache = new Hashtable();
		this.defaultCollections = new Hashtable();
		this.initialized2 = true;
		this.runningThreads.clear();
	}

	@Override
	public boolean IsScriptExecute() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

    /**
     * Looks a system collection up by name through its syscoll-name alias. Null when the
     * collection is not defined.
     */
    public XoneDataCollection findCollection(String name) {
        try {
            return getCollectionByName(name);
        } catch (CollectionLoadException e) {
            return null;
        }
    }

    @Override
    public RuntimeObjectFactory getSession() {
        return this.errorObject;
    }
}
