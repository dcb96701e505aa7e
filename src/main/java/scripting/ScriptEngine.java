/*
 * Runs app JavaScript on Mozilla Rhino, either interpreted or as classes compiled to dex and
 * loaded at runtime. createContext enters a Rhino Context and, on first use, builds one shared
 * global scope holding standard objects, caller bindings and getter-backed native objects.
 * evaluate, invoke, callFunction and callMethod each enter a Context and exit it in a finally
 * block. Compiled scripts are keyed by the class name a ScriptDigest derives from a source string
 * or file, and are looked up first in memory, then in a merged dex, then in a per-script .dex file
 * before being compiled anew. Failures become WrappedScriptException messages built from
 * baseErrorMessage plus include or node details, while errors from native code are rethrown as
 * their cause with a rewritten message.
 */
package scripting;

import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.objects.CreateObjectGetter;
import com.pelvera.android.javascript.objects.NativeAlertFunction;
import com.pelvera.android.javascript.objects.NativeConfirmFunction;
import com.pelvera.android.javascript.objects.NativeConsole;
import com.pelvera.android.javascript.objects.NativeCreateObjectFunction;
import com.pelvera.android.javascript.objects.NativeJavascriptObjectGetter;
import com.pelvera.android.javascript.objects.NativePromptFunction;
import com.pelvera.android.javascript.objects.NativeTimeout;
import com.pelvera.android.javascript.objects.ReservedObjectGetter;
import com.pelvera.android.javascript.objects.promises.Promise;
import com.pelvera.android.javascript.objects.xml.parser.NativeDOMParser;
import com.pelvera.android.javascript.objects.xml.serializer.NativeXMLSerializer;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import compiler.CompiledOutput;
import compiler.ScriptCompiler;

import app.config.JavascriptInclude;
import app.config.ScriptLine;

import app.core.AppContext;
import app.core.ScriptResult;

import dalvik.system.DexClassLoader;

import debug.DebuggerHook;

import errors.StackOverflowWrapper;

import exceptions.AuthenticationException;
import exceptions.PluginException;
import exceptions.WrappedScriptException;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import app.error.Reflect;
import app.javascript.DexClassCache;
import app.javascript.EngineInitializer;
import app.javascript.EngineResources;
import app.javascript.FeatureContextFactory;
import app.javascript.JsConversions;
import app.javascript.ScriptDigest;
import app.error.ScriptLogger;
import app.error.Throwables;

/**
 * One instance owns a single global scope and a single compiled-script cache, and every call
 * shares them, so close and reset affect all later calls on the instance.
 */
public final class ScriptEngine implements app.core.ScriptEngine {
    public final AppContext app;
    /**
     * Throwable's private detail-message field, looked up by reflection so that wrapException can
     * overwrite the message of an existing cause without creating a new exception.
     */
    public final Field detailMessageField;
    /**
     * Maps a digest-derived class name to a ready Script instance; stays null until cacheScript
     * first stores something, which is why getCachedScript and reset check for null.
     */
    public Map compiledScripts;
    /**
     * Maps a class name to its list of ScriptAllowed methods, so exposeAnnotatedMethods reflects
     * over each class once.
     */
    public final Map scriptMethodCache;
    /**
     * Set once by initializeScope and never cleared; close leaves it in place.
     */
    public FeatureContextFactory contextHolder;
    /**
     * Built lazily by createContext and cleared by close; while it is null, the next createContext
     * rebuilds it with all globals.
     */
    public ScriptableObject globalScope;
    /**
     * Class loader over the merged dex file, created by loadFromDexLoader on first need and then
     * reused for every lookup.
     */
    public DexClassLoader dexLoader;
    /**
     * Counter passed to the loading-screen message, incremented on each updateLoadingMessage call.
     */
    public int messageIndex;

    /**
     * The field lookup runs before the null check, so a null app still triggers that reflection
     * before the IllegalArgumentException is thrown.
     */
    public ScriptEngine(AppContext app) {
        detailMessageField = Reflect.findField(Throwable.class, "detailMessage");
        scriptMethodCache = new ConcurrentHashMap();
        if (app == null) {
            throw new IllegalArgumentException("app == null");
        } else {
            this.app = app;
        }
    }

    /**
     * Adds the offending source text (looked up by the exception's line number) and the include's
     * name to the base message; the "Line:" part is left out when the include returns no text for
     * that line.
     */
    public static String includeErrorMessage(JavascriptInclude include, RhinoException exception) {
        StringBuilder builder = baseErrorMessage(exception);
        String line = include.getLine(exception.lineNumber());
        if (!TextUtils.isEmpty(line)) {
            builder.append('\n').append("Line: ").append(line);
        }

        return builder.append('\n').append("In include file: ").append(include.getName()).toString();
    }

    /**
     * The value of getNodeName is reported as the collection name and getPath as the node; each of
     * the line and collection parts is left out when empty.
     */
    public static String nodeErrorMessage(ScriptLine scriptLine, RhinoException exception) {
        StringBuilder builder = baseErrorMessage(exception);
        String collectionName = scriptLine.getNodeName();
        String nodeName = scriptLine.getPath();
        String line = scriptLine.getLine(exception.lineNumber());
        if (!TextUtils.isEmpty(line)) {
            builder.append('\n').append("Line: ").append(line);
        }

        if (!TextUtils.isEmpty(collectionName)) {
            builder.append('\n').append("In collection name: ").append(collectionName);
        }

        builder.append('\n');
        // For a path of "onchange", the message names the field from getFieldName instead of the
        // node path.
        if (nodeName.equals("onchange")) {
            builder.append("In <onchange> node field: ").append(scriptLine.getFieldName());
        } else {
            builder.append("In node: ").append(nodeName);
        }

        return builder.toString();
    }

    public static StringBuilder baseErrorMessage(RhinoException exception) {
        String sourceName = exception.sourceName();
        int lineNumber = exception.lineNumber();
        int columnNumber = exception.columnNumber();
        boolean isWrapped = exception instanceof WrappedException;
        String exceptionType;
        String message;
        if (isWrapped) {
            Throwable wrapped = ((WrappedException) exception).getWrappedException();
            exceptionType = wrapped.getClass().getSimpleName();
            message = wrapped.getMessage();
        } else {
            exceptionType = null;
            message = null;
        }

        // Non-wrapped exceptions, and wrapped ones whose cause has no message, fall back to
        // Rhino's details text.
        if (TextUtils.isEmpty(message)) {
            message = exception.details();
        }

        StringBuilder builder = new StringBuilder();
        if (isWrapped) {
            builder.append("Javascript runtime exception in native method.");
        } else if (exception instanceof EvaluatorException) {
            builder.append("Javascript evaluator exception.");
        } else if (exception instanceof EcmaError) {
            builder.append("Javascript runtime exception.");
        } else {
            builder.append("Javascript exception.");
        }

        builder.append('\n');
        if (!TextUtils.isEmpty(exceptionType)) {
            builder.append("Exception type: ").append(exceptionType).append('\n');
        }

        // A source name equal to "XOneScript" is never printed.
        if (!TextUtils.isEmpty(sourceName) && sourceName.compareTo("XOneScript") != 0) {
            builder.append("Source: ").append(sourceName).append('\n');
        }

        if (!TextUtils.isEmpty(message)) {
            builder.append("Cause: ").append(message).append('\n');
        }

        // A newline separates the line and column numbers only when both are present, so the
        // result never ends in a newline after the numbers.
        if (lineNumber != 0) {
            builder.append("Line number: ").append(lineNumber);
            if (columnNumber != 0) {
                builder.append('\n');
            }
        }

        if (columnNumber != 0) {
            builder.append("Column number: ").append(columnNumber);
        }

        return builder;
    }

    /**
     * The first call installs a new FeatureContextFactory as Rhino's process-wide global factory;
     * later calls cast whatever global exists, so any explicit global set elsewhere must also be a
     * FeatureContextFactory, or the cast throws ClassCastException.
     */
    public final FeatureContextFactory ensureContextHolder() {
        if (!ContextFactory.hasExplicitGlobal()) {
            FeatureContextFactory factory = new FeatureContextFactory();
            ContextFactory.getGlobalSetter().setContextFactoryGlobal(factory);
            return factory;
        }

        return (FeatureContextFactory) ContextFactory.getGlobal();
    }

    /**
     * Always returns null here; getResult calls it and also returns null.
     */
    public DebuggerHook getDebuggerHook() {
        return null;
    }

    @Override
    public ScriptableObject getState() {
        return globalScope;
    }

    /**
     * Tries three sources in order: the in-memory map, the merged dex loader, then a single
     * <className>.dex file. It returns null when all three miss, which tells callers to compile.
     */
    public final Script findCompiledScript(ScriptDigest digest) {
        Script script = getCachedScript(digest);
        if (script != null) {
            return script;
        }

        Script loaded = loadFromDexLoader(digest);
        return loaded != null ? loaded : loadFromCompiledFile(digest);
    }

    /**
     * Returns null without creating a loader when the cache directory lists no dex files, or when
     * the merged dex file is absent.
     */
    public final Script loadFromDexLoader(ScriptDigest digest) {
        List dexFiles = XOneJavascript.listDexFiles(XOneJavascript.getCacheDirectory(null));
        if (dexFiles.isEmpty()) {
            return null;
        }

        // The loader is created at most once; after that, new merged dex contents are not picked
        // up by this instance.
        if (dexLoader == null) {
            File mergedDexFile = XOneJavascript.getMergedDexFile();
            if (!mergedDexFile.exists()) {
                return null;
            }

            dexLoader = DexClassCache.obtainLoader(app, mergedDexFile, true);
            if (dexLoader == null) {
                return null;
            }
        }

        // The digest's script file name doubles as the class name inside the dex and as the cache
        // key.
        String className = digest.getScriptFileName();

        Class scriptClass;
        try {
            scriptClass = dexLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            return null;
        }

        try {
            Script script = (Script) scriptClass.newInstance();
            cacheScript(className, script);
            return script;
        } catch (IllegalAccessException e) {
            throw Throwables.propagate(e);
        } catch (InstantiationException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Loads a class from <cacheDir>/<className>.dex. Any failure in loading or instantiating
     * deletes that file and returns null, so the caller compiles the script again and rewrites it.
     */
    public final Script loadFromCompiledFile(ScriptDigest digest) {
        String className = digest.getScriptFileName();
        File dexFile = new File(XOneJavascript.getCacheDirectory(null), className + ".dex");
        if (!dexFile.exists()) {
            return null;
        }

        Script script;
        try {
            script = (Script) DexClassCache.loadClass(app, dexFile, className).newInstance();
        } catch (Exception e) {
            logMessage("Error loading compiled file " + dexFile.getAbsolutePath()
                    + ". We will delete the file and recompile it.");
            e.printStackTrace();
            if (!dexFile.delete()) {
                logMessage("Cannot delete compiled file " + dexFile.getAbsolutePath());
            }

            return null;
        }

        cacheScript(className, script);
        return script;
    }

    /**
     * Enters a Context that the caller must exit with Context.exit. Bindings are written onto the
     * global scope on every call; standard objects and native globals are installed only when the
     * scope is new.
     */
    public final Context createContext(Map bindings) {
        boolean needsScope = initializeScope();
        Context context = enterContext();
        // Bindings are put before installGlobals, so a binding that shares a name with a global
        // getter is then overwritten by installGlobals on the new scope.
        if (needsScope) {
            globalScope = context.initStandardObjects();
            putBindings(globalScope, bindings);
            installGlobals(globalScope);
            return context;
        }

        // On an existing scope, the bindings overwrite same-named properties left from earlier
        // calls.
        putBindings(globalScope, bindings);
        return context;
    }

    /**
     * Returns null both when the cache was never created and when the class name is absent.
     */
    public final Script getCachedScript(ScriptDigest digest) {
        if (compiledScripts == null) {
            return null;
        }

        String className = digest.getScriptFileName();
        return (Script) compiledScripts.get(className);
    }

    /**
     * Runs a Rhino Function with a fresh per-call object as its scope and a null this; null args
     * become an empty array.
     */
    @Override
    public Object invoke(Object target, Map bindings, Object... args) {
        if (args == null) {
            args = new Object[0];
        }

        Function function = (Function) target;
        Context context = createContext(bindings);

        try {
            // The per-call object is created from the global scope and receives the bindings as
            // well, on top of the copy that createContext wrote to the global scope.
            Scriptable scope = context.newObject(globalScope);
            putBindings(scope, bindings);
            return function.call(context, scope, null, args);
        } catch (StackOverflowError | WrappedException e) {
            throw wrapException(e, function, null, null);
        } catch (JavaScriptException e) {
            throw e;
        } catch (RhinoException e) {
            throw new WrappedScriptException(e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public ScriptResult getResult() {
        getDebuggerHook();
        return null;
    }

    /**
     * Only methods declared directly on the class count; inherited and compiler-generated
     * synthetic methods are skipped.
     */
    public final List getScriptMethods(Class type) {
        List methods = new ArrayList();

        for (Method method : type.getDeclaredMethods()) {
            if (!method.isSynthetic() && method.isAnnotationPresent(ScriptAllowed.class)) {
                methods.add(method);
            }
        }

        return methods;
    }

    /**
     * Falls back to level 9 when there is no app context or no app object; otherwise the app's
     * configured level is used, and levels of 11 or more also trigger native dex compilation in
     * the compile paths.
     */
    public final int getOptimizationLevel(AppContext appContext) {
        if (appContext == null) {
            return 9;
        }

        IXoneApp xoneApp = appContext.getXoneApp();
        if (xoneApp == null) {
            return 9;
        }

        return xoneApp.getScriptOptimizationLevel();
    }

    // Always throws; the return type only lets callers write "throw wrapException(...)".
    public final RuntimeException wrapException(Throwable error, Function function, String scriptName, String source) {
        // The error must be a StackOverflowError or a WrappedException, as at every call site; a
        // stack overflow is first wrapped so both cases continue as a WrappedException.
        WrappedException wrapped;
        if (error instanceof StackOverflowError) {
            wrapped = new WrappedException(new StackOverflowWrapper((StackOverflowError) error));
        } else {
            if (!(error instanceof WrappedException)) {
                throw new RuntimeException("Dead code!");
            }

            wrapped = (WrappedException) error;
        }

        Throwable cause = wrapped.getWrappedException();
        // Plugin and authentication failures escape unchanged, with neither message rewriting nor
        // wrapping.
        if (cause instanceof PluginException || cause instanceof AuthenticationException) {
            throw (RuntimeException) cause;
        }

        // A cause that is an Error, including the stack-overflow wrapper if it is one, is rethrown
        // as the WrappedException itself, so the message is not rewritten.
        if (cause instanceof Error) {
            throw wrapped;
        }

        StringBuilder builder = baseErrorMessage(wrapped);
        String functionName;
        // Only BaseFunction exposes a name; for callFunction, which passes a null function, the
        // cause's message is instead set to the node message built from the script name and
        // source.
        if (function instanceof BaseFunction) {
            functionName = ((BaseFunction) function).getFunctionName();
        } else {
            if (scriptName != null && source != null) {
                String message = nodeErrorMessage(new ScriptLine(scriptName, source), wrapped);
                Reflect.setFieldValue(cause, detailMessageField, message);
            }

            functionName = null;
        }

        if (!TextUtils.isEmpty(functionName)) {
            builder.append("\nIn function: ").append(functionName);
        } else {
            builder.append("\nIn anonymous function");
        }

        // The message is rewritten in place on the cause, for example "Javascript runtime
        // exception in native method.\nException type: IOException\nCause: x\nIn function: save".
        // A node message already set above is kept.
        if (function instanceof BaseFunction || scriptName == null || source == null) {
            Reflect.setFieldValue(cause, detailMessageField, builder.toString());
        }
        // The cause is thrown directly when unchecked; a checked exception goes through
        // Throwables.propagate; any other Throwable is wrapped in a RuntimeException; with no
        // cause at all, the WrappedException is thrown.
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        } else if (cause instanceof Exception) {
            throw Throwables.propagate(cause);
        } else if (cause != null) {
            throw new RuntimeException(cause);
        } else {
            throw wrapped;
        }
    }

    /**
     * Empty or null messages are dropped rather than logged.
     */
    public final void logMessage(CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            Utils.logMessage("XOneJavaScript", message);
        }
    }

    /**
     * Registers the EngineInitializer listener on the first call only, since contextHolder is
     * never reset. The return value tells createContext whether a global scope still has to be
     * built.
     */
    public final boolean initializeScope() {
        if (contextHolder == null) {
            // Return value is not needed here; the call is made for its side effects.
            XOneJavascript.getCacheDirectory(app);
            contextHolder = ensureContextHolder();
            contextHolder.addListener(new EngineInitializer(app));
        }

        return globalScope == null;
    }

    /**
     * Installs three groups in a fixed order: Rhino-defined natives, app objects, and reserved
     * objects. Each name becomes a getter, so a script reading it runs the getter object rather
     * than a pre-created value. Rhino errors raised while defining them surface as
     * WrappedScriptException.
     */
    public final void installGlobals(ScriptableObject scope) {
        try {
            installNativeObjects(scope);
            installXOneObjects(scope);
            installReservedObjects(scope);
        } catch (RhinoException e) {
            throw new WrappedScriptException(e);
        }
    }

    /**
     * Clears only the scope; the compiled-script cache, dex loader and context factory stay, so
     * the next createContext rebuilds globals but reuses compiled scripts.
     */
    @Override
    public void close() {
        globalScope = null;
    }

    /**
     * Runs on the thread submitted by runInclude, naming it after the include before compiling.
     */
    public final Object compileInBackground(JavascriptInclude include, CompilerEnvirons compilerEnv, ScriptDigest digest) {
        Thread.currentThread().setName("ScriptCompilationCallable##" + include.getName());
        return compileInclude(include, compilerEnv, digest);
    }

    /**
     * The false argument makes this a getter, and index 0 is passed alongside the name.
     */
    public final void defineCreateObjectGetter(ScriptableObject scope, String name) {
        scope.setGetterOrSetter(name, 0, new CreateObjectGetter(app, name), false);
    }

    // Reports compilation progress to the loading screen, when that activity is available.
    public final void updateLoadingMessage() {
        Method method = Reflect.findMethodInClass("com.pelvera.android.framework.activities.LoadAppActivity", "updateMessages", Object.class);
        if (method != null) {
            // The counter is used as the format argument and then incremented, so successive calls
            // pass 0, 1, 2 and so on.
            String message = app.getString(EngineResources.errorMessageId, Integer.valueOf(messageIndex++));
            Reflect.invokeStaticMethod(method, message);
        }
    }

    /**
     * Each name gets its own CreateObjectGetter carrying that name; defining a name again replaces
     * the earlier getter.
     */
    public final void installXOneObjects(ScriptableObject scope) {
        defineCreateObjectGetter(scope, "FileManager");
        defineCreateObjectGetter(scope, "WebSocket");
        defineCreateObjectGetter(scope, "XOneNFC");
        defineCreateObjectGetter(scope, "DebugTools");
        defineCreateObjectGetter(scope, "ImageDrawing");
        defineCreateObjectGetter(scope, "BluetoothSerialPort");
        defineCreateObjectGetter(scope, "SerialPort");
        defineCreateObjectGetter(scope, "AndroidIntent");
        defineCreateObjectGetter(scope, "Bundle");
        defineCreateObjectGetter(scope, "IniParser");
        defineCreateObjectGetter(scope, "WifiManager");
        defineCreateObjectGetter(scope, "WifiConfiguration");
        defineCreateObjectGetter(scope, "WifiP2p");
        defineCreateObjectGetter(scope, "Animation");
        defineCreateObjectGetter(scope, "SqlManager");
        defineCreateObjectGetter(scope, "SerialPort");
        defineCreateObjectGetter(scope, "SystemDebug");
        defineCreateObjectGetter(scope, "AccountManager");
        defineCreateObjectGetter(scope, "GpsTools");
        defineCreateObjectGetter(scope, "Worker");
        defineCreateObjectGetter(scope, "OAuth2");
        defineCreateObjectGetter(scope, "IrManager");
        defineCreateObjectGetter(scope, "Socket");
        defineCreateObjectGetter(scope, "EncodingUtils");
        defineCreateObjectGetter(scope, "XOnePrinter");
        defineCreateObjectGetter(scope, "XOnePDF");
        defineCreateObjectGetter(scope, "BarcodeGenerator");
        defineCreateObjectGetter(scope, "QRGenerator");
        defineCreateObjectGetter(scope, "XOneOCR");
        defineCreateObjectGetter(scope, "XOneTwitter");
        defineCreateObjectGetter(scope, "XOneSigner");
        defineCreateObjectGetter(scope, "KeyStore");
        defineCreateObjectGetter(scope, "AccessibilityManager");
        defineCreateObjectGetter(scope, "PinpadPayment");
        defineCreateObjectGetter(scope, "Loomis");
        defineCreateObjectGetter(scope, "TensorFlow");
        defineCreateObjectGetter(scope, "VeridasManager");
        defineCreateObjectGetter(scope, "RTCClient");
        defineCreateObjectGetter(scope, "GeoTabKeyless");
        defineCreateObjectGetter(scope, "MobbSign");
        defineCreateObjectGetter(scope, "BeaconyManager");
        defineCreateObjectGetter(scope, "SoundManager");
        defineCreateObjectGetter(scope, "VibrationManager");
        defineCreateObjectGetter(scope, "WearableConnection");
        defineCreateObjectGetter(scope, "ItronDeviceManager");
        defineCreateObjectGetter(scope, "DeviceManager");
    }

    /**
     * Reads the include through the app with its crypto flag and declared encoding, then compiles
     * it in interpreted form and runs it in the given scope. A missing stream raises a
     * NullPointerException naming the path, and IOException is rethrown unchecked.
     */
    public final Object evalInterpreted(JavascriptInclude include, Context context, Scriptable scope) {
        String path = include.getRelativePath();
        boolean crypto = include.isCrypto();
        String encoding = include.getEncoding();
        InputStream stream = null;
        InputStreamReader reader = null;

        try {
            stream = app.openStream(path, crypto);
            if (stream == null) {
                throw new NullPointerException("Cannot load file " + path);
            }

            reader = new InputStreamReader(stream, encoding);
            // The relative path is the source name and numbering starts at 1, so Rhino errors
            // report include paths and lines that findIncludeForError and includeErrorMessage can
            // match.
            return context.compileReader(reader, path, 1, null).exec(context, scope);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        } finally {
            Utils.closeAll(reader, stream);
        }
    }

    /**
     * Writes the bytes to <cacheDir>/<className>.dex, replacing any existing file, and returns
     * that file; callFunction uses this method, and loadFromCompiledFile later reads the same
     * location.
     */
    public final File writeDexFile(AppContext appContext, byte[] dexBytes, String className) {
        if (dexBytes == null) {
            throw new NullPointerException("Error, empty dex bytecode array");
        }

        File dexFile = new File(XOneJavascript.getCacheDirectory(appContext), className + ".dex");
        // The result of delete is ignored; if deletion fails, the FileOutputStream still truncates
        // the file.
        if (dexFile.exists()) {
            dexFile.delete();
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(dexFile);
            stream.write(dexBytes);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        } finally {
            Utils.closeQuietly(stream);
        }

        return dexFile;
    }

    /**
     * Each Method becomes a function property named after it; when overloads share a name, the
     * last one in list order replaces the others.
     */
    public void addMethodsAsProperties(List methods, Scriptable scope) {
        if (methods != null && !methods.isEmpty()) {
            for (Method method : (List<Method>) methods) {
                ScriptableObject.putProperty(scope, method.getName(), new BaseFunctionJavaMethodWrapper(scope, method));
            }
        }
    }

    /**
     * Publishes the ScriptAllowed methods of the scope's own runtime class onto that same scope,
     * computing the list once per class name and reusing the cached list afterwards.
     */
    public void exposeAnnotatedMethods(Scriptable scope) {
        if (scope != null) {
            Class type = scope.getClass();
            String typeName = type.getName();
            // Two threads may both miss and compute the list; both results are equal, and the
            // later put simply replaces the earlier one.
            List methods = (List) scriptMethodCache.get(typeName);
            if (methods == null) {
                methods = getScriptMethods(type);
                scriptMethodCache.put(typeName, methods);
            }

            if (!methods.isEmpty()) {
                for (Method method : (List<Method>) methods) {
                    ScriptableObject.putProperty(scope, method.getName(), new BaseFunctionJavaMethodWrapper(scope, method));
                }
            }
        }
    }

    /**
     * Runs an include directly on the global scope rather than a per-call object, so its top-level
     * declarations remain visible to later calls until close.
     */
    @Override
    public Object evaluate(Map bindings, JavascriptInclude include) {
        if (include == null) {
            throw new NullPointerException("Error, empty include file argument");
        }

        Context context = createContext(bindings);
        try {
            // globalScope is read after createContext has built it, so it is null only if building
            // failed without throwing.
            ScriptableObject scope = globalScope;
            if (scope == null) {
                throw new NullPointerException("Error, cannot obtain global javascript execution scope");
            }

            // Rhino errors are reported with the include's name and offending line; other
            // exceptions propagate unchanged.
            return runInclude(include, context, scope);
        } catch (RhinoException e) {
            throw new WrappedScriptException(includeErrorMessage(include, e), e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Each getter receives the class, so a script reading the name gets an object created through
     * NativeJavascriptObjectGetter for that class.
     */
    public final void defineClassGetter(ScriptableObject scope, Class type, String name) {
        scope.setGetterOrSetter(name, 0, new NativeJavascriptObjectGetter(app, type), false);
    }

    /**
     * Registers browser-like globals such as console, alert, Promise and the timer functions as
     * class-based getters.
     */
    public final void installNativeObjects(ScriptableObject scope) {
        defineClassGetter(scope, NativeConsole.class, "console");
        defineClassGetter(scope, NativeCreateObjectFunction.class, "createObject");
        defineClassGetter(scope, NativeAlertFunction.class, "alert");
        defineClassGetter(scope, NativePromptFunction.class, "prompt");
        defineClassGetter(scope, NativeConfirmFunction.class, "confirm");
        defineClassGetter(scope, NativeDOMParser.class, "DOMParser");
        defineClassGetter(scope, NativeXMLSerializer.class, "XMLSerializer");
        defineClassGetter(scope, Promise.class, "Promise");
        defineClassGetter(scope, NativeTimeout.SetTimeoutFunction.class, "setTimeout");
        defineClassGetter(scope, NativeTimeout.ClearTimeoutFunction.class, "clearTimeout");
        defineClassGetter(scope, NativeTimeout.SetIntervalFunction.class, "setInterval");
        defineClassGetter(scope, NativeTimeout.ClearIntervalFunction.class, "clearInterval");
    }

    /**
     * Same getter pattern as the other installers, using ReservedObjectGetter keyed by name.
     */
    public final void defineReservedGetter(ScriptableObject scope, String name) {
        scope.setGetterOrSetter(name, 0, new ReservedObjectGetter(app, name), false);
    }

    /**
     * Registers the reserved service names; installGlobals calls this last, so these names replace
     * any same-named getter defined earlier.
     */
    public final void installReservedObjects(ScriptableObject scope) {
        defineReservedGetter(scope, "codeScanner");
        defineReservedGetter(scope, "replica");
        defineReservedGetter(scope, "push");
        defineReservedGetter(scope, "pushMessage");
        defineReservedGetter(scope, "$http");
        defineReservedGetter(scope, "live");
        defineReservedGetter(scope, "systemSettings");
        defineReservedGetter(scope, "fingerprintManager");
        defineReservedGetter(scope, "biometricsManager");
        defineReservedGetter(scope, "clipboard");
        defineReservedGetter(scope, "packageManager");
        defineReservedGetter(scope, "deviceInfo");
        defineReservedGetter(scope, "smsService");
        defineReservedGetter(scope, "serial");
        defineReservedGetter(scope, "bluetoothSerial");
        defineReservedGetter(scope, "bleSerial");
        defineReservedGetter(scope, "bleManager");
        defineReservedGetter(scope, "crypto");
        defineReservedGetter(scope, "sensorManager");
        defineReservedGetter(scope, "efiDiagItv");
        defineReservedGetter(scope, "paymentManager");
        defineReservedGetter(scope, "appBroadcastManager");
        defineReservedGetter(scope, "ml");
    }

    /**
     * Creates the map on first use; a second script under the same class name replaces the first.
     */
    public final void cacheScript(String className, Script script) {
        if (compiledScripts == null) {
            compiledScripts = new ConcurrentHashMap();
        }

        compiledScripts.put(className, script);
    }

    /**
     * Keys must be Strings or the cast fails. Values that JsConversions cannot turn into a
     * Scriptable are wrapped with Context.javaToJS. Every caller in this class runs it while a
     * Context is entered.
     */
    public final void putBindings(Scriptable scope, Map bindings) {
        if (bindings != null && !bindings.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) bindings.entrySet()) {
                String key = (String) entry.getKey();
                Object value = JsConversions.toScriptable(entry.getValue());
                if (!(value instanceof Scriptable)) {
                    value = Context.javaToJS(value, scope);
                }

                ScriptableObject.putProperty(scope, key, value);
            }
        }
    }

    /**
     * Compiles one include to JVM bytecode, converts it to dex at the app's optimization level,
     * writes it, optionally compiles it natively, and loads the class. It returns the class
     * without caching an instance; runInclude creates and runs one. Null arguments raise an
     * IllegalArgumentException naming the missing argument.
     */
    public Class compileInclude(JavascriptInclude include, CompilerEnvirons compilerEnv, ScriptDigest digest) {
        if (include == null) {
            throw new IllegalArgumentException("Empty includeFile argument");
        } else if (compilerEnv == null) {
            throw new IllegalArgumentException("Empty compilerEnv argument");
        } else if (digest == null) {
            throw new IllegalArgumentException("Empty checksum data argument");
        }

        String className = digest.getScriptFileName();
        long start = System.currentTimeMillis();
        String name = include.getName();
        String path = include.getRelativePath();
        boolean crypto = include.isCrypto();
        InputStream stream = null;

        CompiledOutput output;
        try {
            // The stream is opened only to check that the file exists, so a missing file fails
            // with "Cannot load file" before any compile work; the compiled text comes from
            // include.getContent.
            stream = app.openStream(path, crypto);
            if (stream == null) {
                throw new NullPointerException("Cannot load file " + path);
            }

            String content = include.getContent();
            output = new ScriptCompiler(compilerEnv).compileInclude(content, name, 1, className);
        } finally {
            Utils.closeQuietly(stream);
        }

        byte[] bytecode = output.getBytecode();
        int optimizationLevel = getOptimizationLevel(app);
        byte[] dexBytes = XOneJavascript.getDexCompiler().compile(bytecode, optimizationLevel, className);
        File dexFile = XOneJavascript.writeDexFile(app, dexBytes, className);
        // Native compilation runs only at level 11 or more; with the default of 9 it is skipped.
        if (optimizationLevel >= 11) {
            XOneJavascript.compileDexNatively(dexFile, className, optimizationLevel);
        }

        // The timing covers opening, compiling, dex conversion, writing and loading, not
        // execution.
        Class compiled = DexClassCache.loadClass(app, dexFile, className);
        Utils.logLine("XOneJavaScript", "Compilation of " + path + " took " + (System.currentTimeMillis() - start) + " ms.");
        return compiled;
    }

    /**
     * Every call enters a Context that must be matched by Context.exit on the same thread.
     */
    public final Context enterContext() {
        return ensureContextHolder().enterContext();
    }

    /**
     * Drops cached Script instances only; the dex loader and the files on disk remain, so
     * findCompiledScript can still reload scripts from them.
     */
    @Override
    public void reset() {
        Map scripts = compiledScripts;
        if (scripts == null) {
            return;
        }

        scripts.clear();
    }

    /**
     * Chooses between interpreted, cached, delayed and immediate compilation. Example: with
     * compile and delayCompile both true and nothing cached, the first run is interpreted and
     * compilation is queued; later runs look the result up through findCompiledScript.
     */
    public final Object runInclude(JavascriptInclude include, Context context, Scriptable scope) {
        File file = include.getFile();
        boolean compile = include.isCompile();
        boolean delayCompile = include.isDelayCompile();
        // A non-compiled include lowers the level on this Context for good; the caller exits the
        // Context afterwards.
        if (!compile) {
            context.setOptimizationLevel(-1);
        }

        if (context.getOptimizationLevel() < 0) {
            return evalInterpreted(include, context, scope);
        }

        // The digest is derived from the include's file, so the class name is tied to that file.
        ScriptDigest digest = new ScriptDigest(file);
        Script script = findCompiledScript(digest);
        if (script != null) {
            return script.exec(context, scope);
        }

        CompilerEnvirons compilerEnv = new CompilerEnvirons();
        compilerEnv.initFromContext(context);
        // The level is restored in finally even if interpretation throws, and the compiler
        // environment was captured before the level was lowered, so the background compile keeps
        // the original settings.
        if (delayCompile) {
            // Run interpreted now and compile in the background for later runs.
            int optimizationLevel = context.getOptimizationLevel();

            Object result;
            try {
                context.setOptimizationLevel(-1);
                result = evalInterpreted(include, context, scope);
            } finally {
                context.setOptimizationLevel(optimizationLevel);
            }

            // The result of the background compile is discarded; only its side effects on the
            // cache directory and loaded classes remain.
            XOneJavascript.submitAsync(() -> compileInBackground(include, compilerEnv, digest));
            return result;
        }

        // Compilation is synchronous here, so the loading screen message is updated first.
        updateLoadingMessage();
        Class compiled = compileInclude(include, compilerEnv, digest);

        try {
            return ((Script) compiled.newInstance()).exec(context, scope);
        } catch (IllegalAccessException e) {
            throw Throwables.propagate(e);
        } catch (InstantiationException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Runs a source string in a per-call object with the bindings. At an interpreted level it
     * compiles the string each call; otherwise it uses a cached or newly compiled class keyed by
     * the source digest. The includes map is used only to attribute errors.
     */
    @Override
    public Object callFunction(String scriptName, String source, Map bindings, Map includes) {
        Context context = createContext(bindings);

        try {
            // Bindings are written on both the global scope (by createContext) and this per-call
            // object.
            Scriptable scope = context.newObject(globalScope);
            putBindings(scope, bindings);
            ScriptLogger.logJavaScript("Executing script: " + scriptName);
            // The empty source name means interpreted errors carry no source, so
            // findIncludeForError finds no include for them.
            if (context.getOptimizationLevel() < 0) {
                return context.compileString(source, "", 1, null).exec(context, scope);
            }

            // Equal source strings give equal digests, so identical scripts share one compiled
            // class.
            ScriptDigest digest = new ScriptDigest(source);
            String className = digest.getScriptFileName();
            Script script = findCompiledScript(digest);
            if (script != null) {
                return script.exec(context, scope);
            }

            long start = System.currentTimeMillis();
            CompilerEnvirons compilerEnv = new CompilerEnvirons();
            compilerEnv.initFromContext(context);
            byte[] bytecode = new ScriptCompiler(compilerEnv).compileScript(source, "", 1, className).getBytecode();
            int optimizationLevel = getOptimizationLevel(app);
            byte[] dexBytes = XOneJavascript.getDexCompiler().compile(bytecode, optimizationLevel, className);
            File dexFile = writeDexFile(app, dexBytes, className);
            if (optimizationLevel >= 11) {
                XOneJavascript.compileDexNatively(dexFile, className, optimizationLevel);
            }

            // The instance is cached before running, so a script that fails during exec still
            // counts as compiled on later calls.
            Script compiled = (Script) DexClassCache.loadClass(app, dexFile, className).newInstance();
            cacheScript(className, compiled);
            logMessage("Compilation of " + scriptName + " took " + (System.currentTimeMillis() - start) + " ms.");
            return compiled.exec(context, scope);
        } catch (StackOverflowError | WrappedException e) {
            throw wrapException(e, null, scriptName, source);
        } catch (JavaScriptException | PluginException | AuthenticationException e) {
            throw e;
        } catch (RhinoException e) {
            // An error whose source name matches an include is reported against that include;
            // otherwise it is reported against this script's node.
            JavascriptInclude include = findIncludeForError(e, includes);
            if (include != null) {
                throw new WrappedScriptException(includeErrorMessage(include, e), e);
            }

            ScriptLine scriptLine = new ScriptLine(scriptName, source);
            throw new WrappedScriptException(nodeErrorMessage(scriptLine, e), e);
        } catch (IllegalAccessException e) {
            throw Throwables.propagate(e);
        } catch (InstantiationException e) {
            throw Throwables.propagate(e);
        } finally {
            ScriptLogger.logJavaScript("End executing script: " + scriptName);
            Context.exit();
        }
    }

    /**
     * Unlike invoke, this neither builds the scope nor applies bindings, so an earlier
     * createContext must have set globalScope; args are passed as given, without a null check.
     */
    @Override
    public Object callMethod(Object target, Object... args) {
        Function function = (Function) target;
        // Only StackOverflowError is converted; Rhino and other exceptions propagate unchanged.
        Context context = enterContext();

        try {
            return function.call(context, context.newObject(globalScope), null, args);
        } catch (StackOverflowError e) {
            throw wrapException(e, function, null, null);
        } finally {
            Context.exit();
        }
    }

    /**
     * Returns null for an empty source name or a null map; otherwise it returns the first include,
     * in the map's iteration order, whose key ends with the source name.
     */
    public final JavascriptInclude findIncludeForError(RhinoException exception, Map includes) {
        String sourceName = exception.sourceName();
        if (!TextUtils.isEmpty(sourceName) && includes != null) {
            for (String key : (Set<String>) includes.keySet()) {
                // Suffix matching means "utils.js" matches both "lib/utils.js" and "myutils.js",
                // whichever is reached first.
                if (key.endsWith(sourceName)) {
                    return (JavascriptInclude) includes.get(key);
                }
            }
        }

        return null;
    }
}
