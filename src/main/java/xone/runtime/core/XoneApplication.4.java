package xone.runtime.core;

import script.vbs.ScriptBlock;
import script.vbs.VbsLexer;
import script.vbs.Variable;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import app.util.IniFile;
import app.util.ObjectFormatter;
import util.StringUtils;

import app.data.ParamSet;
import app.data.UserInterfaceObject;
import app.data.Validator;
import app.data.ViewState;
import app.script.ScriptLanguage;
import app.core.JavaCompilerLoader;
import engine.MessageSource;
import app.core.Refreshable;
import engine.ResourceLoader;
import app.core.ScriptEnvironment;
import app.core.ScriptLocale;
import app.core.SourceParseException;
import app.core.XmlNode;
import css.StyleSheet;
import tasks.CallbackTask;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Q0_2;

import calls.CallContext;
import errors.AuthenticationException;
import errors.CodedException;

@ScriptAllowed
public final class XoneApplication implements IXoneApp, ScriptEnvironment, IRuntimeObject, ResourceLoader, Refreshable, ScriptLocale, Parcelable {

    private static final String COMPONENT_TAG = "XOneScript";

    public XoneDataObject currentUser;
    public String appName;
    public XmlNode appEntryCollection;
    public boolean debugFlag;
    public boolean pushExit;
    public String defaultLanguage;
    public String dataFormat;
    public int operIdLength;
    public String entryPointName;
    public boolean cssLoaded;
    public Map dataSources;
    public boolean selectiveReplication;
    public String objectPrefix;
    public boolean initialized;
    public String defaultEntryPoint;
    public String embeddedData;
    public String entIdLevel;
    public Map cacheMap;
    public boolean debugRunning;
    public String objectName;
    public String datemask;
    public XmlNode config;
    public boolean connectionsLoaded;
    public Map cachedValues;
    public ViewState debugContext;
    public IRuntimeObject userInterface;
    public Map globalScope;
    public int rowIdLength;
    public int scriptDepth;
    public final Set runningThreads;
    public boolean hasUpdates;
    public String consoleOutput;
    public final Map namedMaps;
    public ObjectFormatter objectSaver;
    public StringBuilder consoleBuffer;
    public final Vector valueStack;
    public ThreadLocal contextHolder;
    public final Object lockObject;
    public List debugContexts;
    public final AtomicInteger requestCounter;
    public MessageSource messageSource;
    public List collectionList;
    public Map collectionListMap;
    public final List openCollections;
    public final Map cachedCollections;
    public Map classCache;
    public Map defaultCollections;
    public Context androidContext;

    public final void setCounter(String name, int value) {
        CallbackTask ct = findDefinitionByName(name);
        
        // A name with no matching definition is ignored.
        if (ct == null) {
            ct = findDefinitionByName(name);
            
            if(ct == null) {
                return;
            }
        }
        
        ct.setCount(value);
    }

    public String getStartupScript() {
        return defaultEntryPoint;
    }

    @Override
    public int InitMasterData(InputStream stream) {
        return InitMasterData(new IniFile(stream));
    }
    
    @Override
    public boolean Initialize(String connectionString) {
        
        if(userInterface == null){
            userInterface = new UserInterfaceObject(this);
        }
        
        // An existing connection is reused. Its connection string is set only when empty, and the
        // object prefix is applied only to a newly created connection.
        XoneConnectionData dc = GetConnection();

        if(dc == null){
            dc = createConnectionData(null);
            dc.setConnString(connectionString);

            if(!StringUtils.isNullOrEmpty(objectPrefix)){
                dc.setPrefix(objectPrefix);
            }

            registerConnection(dc);

        } else if (StringUtils.isNullOrEmpty(dc.getConnString())){
            dc.setConnString(connectionString);
        }

        // Initialization fails with CodedException -9001, showing the connection string, when no
        // connection can be opened. initialized stays false in that case.
        if(dc.GetNewConnection(10,true) == null){
            String errorMessage = messageSource.getString("SYS_MSG_APP_OPENCONNERROR","Cannot open connection. ConnString='{0}'");
            errorMessage = errorMessage.replace("{0}",dc.getConnString());

            throw new CodedException(-9001,errorMessage);
        }

        initialized = true;
        
        return true;
    }

    @Override
    public void InstructionCompleted() {
        ViewState ctx = getDebugContext();
        
        synchronized (lockObject) {
            ViewState current = debugContext;

            // The step is completed only when the calling thread's debug context is the one
            // currently being edited.
            if(current != null && ctx.equals(current) && debugContext.isEditing()){
                debugContext.setReadOnly(false);

                if(debugContext.isFocused()) {
                    debugContext.setSelectable(true);
                }

                debugContext.setRequired(true);
                debugContext.setScrollable(false);
                markDebugStep(0);
            }
        }
    }

    @Override
    public void InstructionReady() {
        synchronized (lockObject) {
            ViewState current = debugContext;

            if(current != null && current.isEditing()){
                debugContext.setReadOnly(true);
                markDebugStep(debugContext.isSelectable() ? 1 : 0);
            }
        }
    }

    @Override
    public Object Invoke(String method, CallContext callcontext, Object[] params) {
        // Method names match without regard to case. Locale.US keeps the lower-casing independent
        // of the device language. Unknown names throw CodedException -90101 with the name
        // substituted into the message.
        switch(method.toLowerCase(Locale.US)){
            case "createcollection": return createCollection(method, params);
            case "currententerprise": return getCurrentEnterprise(params);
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
            case "globalmacro": return globalMacro(params);
            case "pushvalue": return pushValue(params);
            case "setdebugmode": return setDebugMode(params);
            case "decryptstring": return decryptString(params);
            case "loadmessagefile": return loadMessageFile(params);
            case "encryptstring": return encryptString(params);
            case "getcollection": return getCollectionFromScript(params);
            case "getmessage": return getMessage(params);
            case "executesql": return executeSql(params);
            case "loadincludefile": return WrapLoadIncludeFile(params);
            case "failwithmessage": return failWithMessage(params);
            default:
                String templateMessage = messageSource.getString("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'");
                String errorMessage = templateMessage.replace("{0}", method);
                throw new CodedException(-90101, errorMessage);
        }
    }

    @Override    
    public boolean IsConditionalCssLoaded(String condition) {
        // A null or empty condition is rejected. A non-empty condition matches any key that
        // contains it as a substring, not only an equal key.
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
        // A single index adds just that part. For parts [a,b,c] with start 0 and end 2, the loops
        // add, in order, "a:b:c", "a:b", "a", "b:c", "c". The full path is produced by both loops
        // but added once.
        if(startIndex == endIndex){
            if(!destination.contains(partArray[startIndex])){
                destination.add(partArray[startIndex]);
            }
            
            return;
        }
        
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

    @Override
    public String readText(String path, boolean isBase64) {
        return null;
    }

    /**
     * Only the collection list is changed. The collection itself is not closed here.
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

    public Map getOrCreateMap(String name) {
        
        // Maps are created on first request and kept under their name. Later calls return the same
        // instance. Being a Hashtable, the new map rejects null keys and values.
        if(namedMaps.containsKey(name)){
            return (Map) namedMaps.get(name);
        }

        Hashtable map = new Hashtable<>();
        namedMaps.put(name, map);
        
        return map;
    }

    public Object runJavascript(String sourceName, Object selfObject, ParamSet paramSet, Object... args){
        int initialCounter  = 0;

        try {
            ViewState ctx;

            // The step counter is saved before acquiring the debug context. It is then released
            // with that value on success, or marked back to it on failure.
            if(isDebuggerAttached()){
                ctx = getDebugContext();
                initialCounter = ctx.getMaxLength();
                acquireDebugContext(ctx, sourceName);
            } else {
                ctx = null;
            }

            Map scope = buildScriptScope(paramSet);

            Object result = XOneJavascript.callFunction(androidContext, selfObject, scope, args);

            if (isDebuggerAttached()) {
                releaseDebugContext(ctx, initialCounter);
            }

            return result;
        }catch (Exception ex){
            if (isDebuggerAttached()) {
                markDebugStep(initialCounter);
            }

            throw ex;
        }
    }

    public final XoneDataObject getSelfDataObject(){
        Q0_2 scriptScope = XOneJavascript.getGlobalScope();

        // Returns null when there is no global scope or when "self" is not a data object.
        if(scriptScope == null){
            return null;
        }

        Object selfObject = scriptScope.get("self");

        if (!(selfObject instanceof XoneDataObject)) {
            return null;
        }

        return (XoneDataObject)selfObject;
    }

    public String developValue(Object value) {
        XoneConnectionData dc = GetConnection();

        // With a connection, formatting follows the connection's rules. Without one, it falls back
        // to this application's datemask.
        if(dc != null){
            return dc.DevelopObjectValue(value);
        }

        return DevelopObjectValue(value, datemask);
    }

    public Object runScript(String sourceName, String languageCode, String sourceCode, ParamSet paramSet) {
        try {
            // Blank or whitespace-only source returns null without touching the error object, the
            // thread context or the debugger. A null languageCode fails here and is reported like
            // any other script error.
            if (sourceCode != null && !TextUtils.isEmpty(sourceCode.trim())) {
                Exception exception;

                // Every failure path leaves this block with its exception in "exception". It is
                // then reported, unless it is an AuthenticationException, and rethrown.
                // InterruptedException skips the report and propagates directly.
                reportError:
                {
                    Validator previousContext;
                    ViewState ctx;

                    try {
                        String scriptLanguageCode = languageCode.toLowerCase(Locale.US);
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
                                // self and selfDataColl are captured before the call so the
                                // finally block can put the caller's values back, even when the
                                // script throws.
                                Q0_2 thisScope = XOneJavascript.getGlobalScope();

                                if (thisScope != null) {
                                    selfObject = Q0_2.getProperty(thisScope, "self");
                                    collectionObject = Q0_2.getProperty(thisScope, "selfDataColl");
                                } else {
                                    selfObject = null;
                                    collectionObject = null;
                                }

                                Object result;

                                try {
                                    if(isDebuggerAttached()){
                                        jsContext = getDebugContext();
                                        initialCounter = jsContext.getMaxLength();
                                        acquireDebugContext(jsContext, sourceName);
                                    }

                                    Map scope = buildScriptScope(paramSet);

                                    result = XOneJavascript.callMethod(androidContext, sourceName, sourceCode, scope, globalScope);

                                    if (isDebuggerAttached()) {
                                        releaseDebugContext(jsContext, initialCounter);
                                    }

                                } catch (RuntimeException ex) {

                                    // The debug step counter is reset to its value from before the
                                    // call on both failure paths, so a failed script does not
                                    // leave the debugger one level deeper.
                                    restoreDebugStep(initialCounter);
                                    // A runtime exception that carries an InterruptedException is
                                    // unwrapped so the interrupt reaches the caller instead of
                                    // being reported as a script error.
                                    InterruptedException interruptedException = extractInterruptedException(ex);

                                    if (interruptedException != null) {
                                        throw interruptedException;
                                    }

                                    throw ex;
                                } catch (Exception ex) {

                                    restoreDebugStep(initialCounter);
                                    if (ex instanceof InterruptedException) {
                                        // Catching InterruptedException clears the thread's
                                        // interrupt flag, so it is set again before rethrowing.
                                        Thread.currentThread().interrupt();
                                    }

                                    throw ex;
                                } finally {

                                    // the script may have replaced the caller's self objects
                                    if (thisScope != null) {
                                        Q0_2.putProperty(thisScope, "self", selfObject);
                                        Q0_2.putProperty(thisScope, "selfDataColl", collectionObject);
                                    }
                                }

                                return result;
                            }
                            case Vbscript: {
                                // Include files are loaded only once, the first time a VBScript
                                // runs while dataSources is still null.
                                if(dataSources == null){
                                    if (debugRunning) {
                                        Utils.log(COMPONENT_TAG, Utils.formatTrace(androidContext, "Start Memory Include Files:"));
                                    }

                                    loadIncludes(appEntryCollection);
                                }

                                // A non-null previous Validator means this is a nested run inside
                                // another script on the same thread. That Validator is restored
                                // when this run ends.
                                previousContext = (Validator) contextHolder.get();

                                // Only the outermost run clears a leftover error, so a nested
                                // script does not erase an error its caller has not checked yet.
                                if ((previousContext == null) && ContainsError()) {
                                    getError().Clear();
                                }

                                if (debugRunning) {
                                    Utils.log(COMPONENT_TAG, Utils.formatTrace(androidContext, "Start Script Initial context:"));
                                }

                                contextHolder.set(new Validator(this));
                                Validator currentContext = (Validator) contextHolder.get();

                                if(isDebuggerAttached()) {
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

                                // Include blocks are added before the parameter blocks. The
                                // Validator gets all of them before anything is compiled.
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
                            Utils.log(COMPONENT_TAG, Utils.formatTrace(androidContext, "Start Script Add Global Item:"));
                        }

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

                        // The default collections are registered after the fixed names, so a
                        // default collection with the same key as This, User, Err, UI or
                        // Application replaces it.
                        for (String key : (Set<String>) defaultCollections.keySet()) {
                            putRuntimeObject(key, (IRuntimeObject) defaultCollections.get(key));
                        }

                        Map params = paramSet.getValues();

                        if(params != null){
                            for (String key : (Set<String>) params.keySet()) {
                                // Parameter names become script variables. A VBScript keyword is
                                // rejected with -1990, and a reserved runtime name is rejected
                                // with -1991.
                                if(VbsLexer.isKeyword(key)){
                                    throw new SourceParseException("Invalid use of reserved word '" + key + "'",-1990, 0);
                                }

                                if(isReservedName(key)){
                                    throw new SourceParseException("Invalid use of reserved word '" + key + "'",-1991, 0);
                                }

                                IRuntimeObject iobject;

                                Object object = params.get(key);

                                // Plain values are wrapped in a Variable with the parameter's
                                // name. Values that are already runtime objects are registered as
                                // they are.
                                if (object instanceof IRuntimeObject) {
                                    iobject = (IRuntimeObject) object;
                                } else {
                                    Variable variable = new Variable(key,null,this);
                                    variable.setValue(object);
                                    iobject = variable;
                                }

                                putRuntimeObject(key, iobject);
                            }
                        }

                        // Only the outermost run on a debugged thread starts editing and claims
                        // the shared debug context. It does not take over a context another thread
                        // already holds.
                        if (previousContext == null && ctx != null) {
                            ctx.startEditing();

                            synchronized(lockObject){
                                if(debugContext == null) {
                                    debugContext = ctx;
                                }
                            }
                        }

                        if (debugRunning) {
                            Utils.log(COMPONENT_TAG, Utils.formatTrace(androidContext, "START Executing Script:"));
                        }

                        runScriptInContext(sourceName, sourceCode);

                        if(ctx != null){
                            // The outermost run gives up the shared context only if it still owns
                            // it. A nested run hands the debug context back to the caller's
                            // Validator.
                            if(previousContext == null){
                                ctx.stopEditing();

                                synchronized(lockObject){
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
                            Utils.log(COMPONENT_TAG, Utils.formatTrace(androidContext, "END Executing Script:"));
                        }

                        contextHolder.set(previousContext);

                        if ((previousContext == null) && (ctx != null) && !ctx.isMainThread()) {
                            debugContexts.remove(ctx);

                            if(!StringUtils.isNullOrEmpty(embeddedData) && embeddedData.equals(ctx.getName())){
                                embeddedData = null;
                            }
                        }

                        // Script errors stored in the error object instead of thrown still reach
                        // the caller as a CodedException with the same number and description.
                        if(getError().getNumber() != 0){
                            throw new CodedException(getError().getNumber(),getError().getDescription());
                        }

                        return null;
                    } catch (Exception ex) {
                        exception = ex;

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
                                // If cleanup itself fails, its exception replaces the script's
                                // exception and is the one reported and thrown.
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

                if(!(exception instanceof AuthenticationException)){
                    reportScriptException(exception);
                }

                throw exception;
            }

            return null;
        } catch (Throwable thrown) {
            // Checked exceptions, including InterruptedException, leave this method as unchecked
            // throwables, because its signature declares none.
            throw rethrowUnchecked(thrown);
        }
    }
    
    public String getSourceText() {
        return entryPointName;
    }
    
    public boolean hasAccess(String className, String methodName, long threadId) {
        return false;
    }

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

    public final byte[] takePendingOutput() {
        ViewState context;

        synchronized (lockObject) {
            ViewState current = debugContext;

            if (current != null && current.isEditing()) {
                context = debugContext;
            } else {
                context = null;
            }
        }

        if (context != null) {
            // Mode 2 releases the JavaScript engine and returns no output.
            if (context.getMode() == 2) {
                XOneJavascript.releaseEngine();
                return null;
            }

            if (!context.isReadOnly2()) {
                return null;
            }

            // These flags tell the debugged script to continue. The loop below polls every 10 ms
            // until the script sets required or scrollable again.
            context.setFocused(true);
            context.setRequired(false);
            context.setCheckable(true);
            context.setSelectable(false);

            // wait for the debugged script to reach its next stop
            while (!context.isRequired() && !context.isScrollable()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException x) {
                    // An interrupt ends the wait early. The state is captured anyway.
                    break;
                }
            }
        }

        // Without an active editing context, the state is captured at once with no waiting.
        byte[] data = captureDebugState();

        return data;
    }

    public final Map createGlobalMap(){
        return buildScriptScope(null);
    }

    public final boolean runScriptInContext(String sourceName, String sourceCode) {
        
        int initialCounter  = getDebugContext().getMaxLength();

        if (getDebugContext().isReadOnly()) {
            getDebugContext().setFocused(true);
            getDebugContext().setSelectable(false);
        }

        markDebugStep(getDebugContext().isFocused() ? 1 : 0);

        ScriptBlock thisLocation = (ScriptBlock) getStack().getCurrentLocation();
        
        try {
            requestCounter.incrementAndGet();
            Utils.log("Script Counter", String.valueOf(requestCounter.get()));

            ScriptBlock instruction = null;

            // names starting with "@" are compiled once and reused from the cache
            boolean isClass = sourceName.startsWith("@");

            if (isClass && (classCache.containsKey(sourceName))) {
                instruction = (ScriptBlock) classCache.get(sourceName);
            }

            if (instruction == null) {
                boolean compilerOk = ((Validator)contextHolder.get()).compile(sourceName, sourceCode);

                // A compile failure returns false instead of throwing. The request counter is
                // decremented before returning.
                if(!compilerOk){
                    requestCounter.decrementAndGet();
                    Utils.log("Script Counter", String.valueOf(requestCounter.get()));
                    return false;
                }

                if (isClass) {
                    classCache.put(sourceName, ((Validator)contextHolder.get()).getBlock());
                }
                
            } else {
                ((Validator)contextHolder.get()).setBlock(instruction);
            }

            try {
                // The compiled block is pushed as the current stack location while it runs.
                // thisLocation, taken before compiling, is pushed back afterwards so the caller's
                // position is restored.
                getStack().addBreakpoint(((Validator)contextHolder.get()).getBlock());

                ((Validator)contextHolder.get()).getBlock().execute(this);
            } catch (Exception x) {
                markDebugStep(initialCounter);

                getStack().addBreakpoint(thisLocation);
                markDebugStep(initialCounter);

                requestCounter.decrementAndGet();
                Utils.log("Script Counter", String.valueOf(requestCounter.get()));
                throw x;
            }
            
            // The step counter goes back to its value at entry, whether the block returned or
            // threw.
            markDebugStep(initialCounter);

            getStack().addBreakpoint(thisLocation);
            
            requestCounter.decrementAndGet();
            Utils.log("Script Counter", String.valueOf(requestCounter.get()));

            if ((getDebugContext().getMaxLength() != 1) && getDebugContext().isReadOnly()) {
                getDebugContext().setFocused(true);
                getDebugContext().setMultiline(false);
            }

            return true;

        } catch (Exception ex) {
            markDebugStep(initialCounter);

            getStack().addBreakpoint(thisLocation);
            markDebugStep(initialCounter);

            requestCounter.decrementAndGet();
            Utils.log("Script Counter", String.valueOf(requestCounter.get()));
            throw ex;
            
        }

    }

    public final byte[] takePendingOutputSync() {
        ViewState context;

        synchronized (lockObject) {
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

            if (!debugContext.isReadOnly2()) {
                return null;
            }

            debugContext.setFocused(true);
            debugContext.setRequired(false);
            // Unlike takePendingOutput, this sets checkable to false before waiting.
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
     * Always contains appData and err. ui, user, self and selfDataColl are added only when
     * non-null.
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
                // Parameters are added last, so a parameter named like a fixed key, such as self
                // or user, overrides that key.
                for (String key : (Set<String>) params.keySet()) {
                    Object object = params.get(key);

                    // lists are handed to scripts as arrays
                    if((object instanceof List)){
                        // A List becomes an Object[] copy of its elements. Other values are passed
                        // unchanged.
                        map.put(key, (((List)object).toArray()));    
                    }else{
                        map.put(key, object);
                    }
                }
            }
        }

        return map;
    }

    public void setError(int number, String description) {
        XoneError err = getError();

        err.setNumber(number);
        err.setDescription(description);
    }

    /**
     * Removes the style sheet found under this name from the main list and from each non-empty
     * list in collectionListMap.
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

    @Override
    public Object PopValue() {
        // Values are taken from the front of the stack, index 0. An empty stack yields null
        // instead of throwing.
        if (valueStack.isEmpty()) {
            return null;
        }

        Object o = valueStack.elementAt(0);
        valueStack.removeElementAt(0);
        return o;
    }
        
}
