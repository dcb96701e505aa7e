package xone.runtime.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Keep;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneApp;

import codec.VarIntCodec;
import app.config.JavascriptInclude;
import app.core.AppContext;
import app.core.JavaCompilerLoader;
import app.core.Refreshable;
import core.ResourceLoader;
import app.core.ScriptEnvironment;
import app.core.ScriptLocale;
import app.core.XmlNode;
import app.core.XmlNodeList;
import app.data.ParamSet;
import data.ValidationContext;
import app.data.ViewState;
import error.CodedException;
import app.error.Throwables;
import app.javascript.ScriptUtils;
import lombok.SneakyThrows;
import app.script.ScriptLanguage;
import app.util.ObjectFormatter;
import util.StringUtils;
import app.util.ValueConverter;
import app.xml.XmlDocument;

import script.vbs.BlockStatement;
import script.vbs.ScriptBlock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.x0_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import j$.util.concurrent.ConcurrentHashMap;

import xone.runtime.android.RestartActivity;

@ScriptAllowed
public final class XoneApplication implements
        IXoneApp,
        ScriptEnvironment,
        IRuntimeObject,
        ResourceLoader,
        Refreshable,
        ScriptLocale,
        Parcelable {

    public static final HashSet defaultKeywordSet = buildKeywordSet();

    public final Object debugLock;

    public final Set runningThreads;

    public String rootPath;

    public String appPath = "";

    public String filesPath = "";

    public String appName;

    public int loadMode;

    public int layoutCount;

    public String datemask;

    public boolean isBusy;

    public String userIdColl;

    public String entIdColl;

    public String entIdOwner;

    public String entIdLevel;

    public boolean imageValuePriorized = false;

    public String consoleBuffer2;

    public boolean charWidthCompatibility = false;

    public String globalEntryPoint;

    public ThreadLocal contextHolder;

    public IRuntimeObject userInterface;

    public XoneDataObject company;

    public Map connections;

    public Map dataSources;

    public Map cachedValues;

    public Map collFiles;

    public Map globalMacros;

    public Map collectionLists;

    public Map globalScope;

    public Map cacheMap;

    public Map entryPointCollections;

    public String embeddedData;

    public XmlNode config;

    public ScriptLanguage defaultLanguage2 = ScriptLanguage.Javascript;

    public ViewState debugContext;

    public boolean debugMode;

    public Context androidContext;

    public StringBuilder consoleBuffer;

    public int tabsMode;

    public boolean replicating;

    public boolean encryptFiles;

    public boolean debugRunning;

    public boolean debugFlag;

    public boolean initialized;

    public boolean hasUpdates;

    public String objectPrefix;

    public boolean entIdCollFixed;

    public boolean entIdLevelFixed;

    public boolean connectionsLoaded;

    public boolean pushExit;

    public ObjectFormatter objectSaver;

    public ResourceLoader applicationParent;

    public List debugContexts;

    public boolean cssExtendsDefaultNodes;

    /**
     * Rebuilds the application through the Parcel constructor when Android unparcels it.
     */
    public static class ParcelCreator implements Parcelable.Creator {
        @Override
        public XoneApplication createFromParcel(Parcel parcel) {
            return new XoneApplication(parcel);
        }

        @Override
        public XoneApplication[] newArray(int size) {
            return new XoneApplication[size];
        }
    }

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

        XmlNode node = dom.getRoot();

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
     * Looks up a debug context by the name decoded from the bytes; the first match wins. It
     * returns the little-endian bytes of 1 when found, 0 otherwise, or null on any exception.
     * embeddedData is cleared first, so it stays empty when nothing matches.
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
     * Resets dataSources and empties globalScope, so every JavaScript include is evaluated again.
     * findCollection("Empresas") runs even when there is no main node.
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

            // A leading slash or backslash is stripped so the path is taken relative to the
            // application files.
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

            // Duplicates are skipped by path string. A file is recorded only after its include
            // succeeds, and any include failure aborts the whole loop.
            if (!files.contains(file)) {
                switch (language) {
                    case Java:
                        includeJavaFile(file, encoding);
                        break;
                    case Javascript:

                        includeJavascript(file, encoding, delayCompilation, compile, new ParamSet((XoneDataCollection) null));
                        break;
                    case Vbscript:
                        includeVbScript(file, encoding, null);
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
     * Order matters: text and length are restored before editing stops. The shared debug context
     * is cleared only if it still refers to this one, checked under debugLock, and the validator
     * is dropped last.
     */
    public final void releaseDebugContext(ViewState context, int maxLength) {

        if (context == null) {
            return;
        }

        context.restoreText();

        context.setMaxLength(maxLength);

        // A read-only context whose length is not 1 gets focus back in single-line mode.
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
     * A null connection is ignored and the result is always true. A connection with an existing
     * name replaces the earlier one.
     */
    public final boolean registerConnection(XoneConnectionData connection) {

        if (connection != null) {
            this.connections.put(connection.getName(), connection);
        }

        return true;
    }

    /**
     * Throws when the attribute is empty or the file cannot be opened. The stream is closed in
     * every case.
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
     * Accepts no arguments, one, or two. One argument is a success function, a string (accepted
     * but adds nothing), or a script object with onSuccess, onFailure and project settings. With
     * two arguments, both functions become success and failure handlers; otherwise only a function
     * in the second position is kept. Three arguments pass the range check but register nothing.
     */
    @ScriptAllowed
    public void registerPush(Object... args) throws Exception {
        // Handler lists are created lazily as copy-on-write lists, so later calls can append while
        // callbacks iterate over them.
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

        s5.l_2 pushOptions = null;

        if (args != null) {
            Utils.checkArgRange("RegisterPush", args, 1, 3);

            if (args.length == 1) {
                Object listenersOrScript = args[0];

                if (listenersOrScript == null) {
                    throw new IllegalArgumentException("RegisterPush(): Empty argument");
                }

                if (listenersOrScript instanceof Function) {
                    // Each handler is paired with an empty argument list.
                    handleSuccessBodies.add(new Pair(listenersOrScript, new ArrayList()));
                } else if (listenersOrScript.getClass().getSimpleName().equals("V8ValueFunction")) {
                    handleSuccessBodies.add(new Pair(listenersOrScript, new ArrayList()));
                } else {
                    if (listenersOrScript instanceof String) {
                    } else if (listenersOrScript instanceof x0_2) {
                        x0_2 jsArgument = (x0_2) listenersOrScript;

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
                            // The services file is resolved against appPath and defaults to
                            // google-services.json. If it is missing, the explicit values are used
                            // as given, possibly empty.
                            File googleServicesJson = new File(this.appPath, jsGoogleServicesJson);

                            if (googleServicesJson.exists()) {
                                JSONObject googleServicesJsonJson = Utils.readJsonObject(googleServicesJson);

                                JSONObject projectInfo = googleServicesJsonJson.getJSONObject("project_info");

                                // Only the client whose package_name equals this app's package
                                // supplies the id and key, and the key is the first api_key entry.
                                // Values given explicitly are never replaced.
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

                                // org.json getString throws if the key is absent, so a
                                // project_info without these fields fails the call even when the
                                // caller only left them blank.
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

                        pushOptions = new s5.l_2.b_2()
                                .c(jsApplicationId)
                                .b(jsApiKey)
                                .d(jsDatabaseUrl)
                                .f(jsStorageBucket)
                                .e(jsProjectId).a();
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

        // This is checked after the arguments are parsed. A call that supplies only onFailure
        // still passes if an earlier call added a success handler, because the lists persist in
        // collectionLists and every call appends to them.
        if (handleSuccessBodies.isEmpty()) {
            throw new Exception("RegisterPush(): Error, onPushRegistered not set");
        }

        if (TextUtils.isEmpty(this.appName)) {
            throw new IllegalStateException("RegisterPush(): Empty app name");
        }

        // Options exist only for the script-object form, and they are applied only when
        // getCurrentRuntime() returns null.
        if (XoneApplication.getCurrentRuntime() == null && pushOptions != null) {
            s5.e_2.q(this.androidContext, pushOptions);
        }

        // The self object is read once here, before the token task completes, and the callbacks
        // use that captured value.
        XoneDataObject selfDataObject = getSelfDataObject();

        m4.l_2 task = FirebaseMessaging.m().p();

        // Both callbacks run on the serial executor, so success and failure handlers run one at a
        // time in the order they were queued.
        Executor callbackExecutor = AsyncTask.SERIAL_EXECUTOR;

        List successBodies = handleSuccessBodies;

        // The handler lists are reassigned while being created, so they are not effectively final;
        // these final copies let the lambdas capture them.
        task.f(callbackExecutor, result -> handlePushRegistered(this, selfDataObject, successBodies, (String) result));

        List failureBodies = handleFailureBodies;

        task.d(callbackExecutor, e -> reportPushFailure(selfDataObject, failureBodies, e));
    }

    @Override
    public void removeFromRunningThreads(AsyncTask thread) {

        if (thread == null) {
            return;
        }

        this.runningThreads.remove(thread);
    }

    /**
     * Argument count is checked before the null-app early return, and exit runs before the restart
     * is requested.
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
     * Uses the calling thread's ValidationContext, which must already be set in contextHolder.
     */
    public void addRuntimeObject(IRuntimeObject object) {
        ValidationContext context = (ValidationContext) this.contextHolder.get();
        context.getStack().addObject(object);
    }

    /**
     * Returns four zero bytes when no debug context is set, or when encoding fails. Otherwise it
     * returns the var-int encoding of a code.
     */
    public final byte[] captureDebugState() {

        byte[] result = new byte[]{0, 0, 0, 0};

        synchronized (this.debugLock) {
            if (this.debugContext != null) {
                int debugCode = -1;

                // Mode 2 releases the engine and always reports -1.
                if (this.debugContext.getMode() == 2) {
                    XOneJavascript.releaseEngine();
                } else {
                    int selection;

                    // The selection index is used when it is positive; otherwise the validator
                    // level is used. For example, index 3 on a non-scrollable context gives 3, but
                    // on a scrollable one gives -1.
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
     * This always ends in IllegalStateException, so a Java include aborts loadIncludes. The stream
     * is still closed.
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
     * filesPath is always appPath plus "files/", with a separator added when missing. For example,
     * "/app" and "/app/" both give "/app/files/". A null path throws.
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

    @ScriptAllowed
    public void setConnString(String connString) {
        XoneConnectionData connectionData = GetConnection();

        connectionData.setConnString(connString);
    }

    /**
     * A non-null value that is not a BlockStatement is ignored, while null clears the adapter. The
     * adapter changes only if the shared context is editing and equals the one returned by
     * getDebugContext().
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
     * Requires exactly one non-null boolean argument, and always returns null.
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

        // The fixed flag follows whether the value is non-empty.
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

        // connectionsLoaded follows whether the owner is non-empty.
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
    public void setImageValuePriorized(boolean imageValuePriorized) {
        this.imageValuePriorized = imageValuePriorized;
    }

    @Override
    public void setIsEncrypt(boolean value) {
        this.encryptFiles = value;
    }

    /**
     * The field is always updated, and the connection only when one exists.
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
     * With a connection the prefix goes only to it, and the local field stays unchanged.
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
        this.consoleBuffer2 = entryPoint;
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
        this.globalEntryPoint = sdCardPath;
    }

    @Override
    public void setTabsMode(int tabsMode) {
        this.tabsMode = tabsMode;
    }

    @Override
    public void setUserIdColl(String userIdColl) {
        this.userIdColl = userIdColl;

        // hasUpdates follows whether the value is non-empty.
        this.hasUpdates = !StringUtils.isNullOrEmpty(userIdColl);
    }

    @Override
    public void setUserInterface(Object userInterface) {
        this.userInterface = (IRuntimeObject) userInterface;
    }

    @Override
    public void setisbusy(boolean isBusy) {
        this.isBusy = isBusy;
    }

    /**
     * Binds by name on the calling thread's stack, so the holder must be set for this thread.
     */
    public final void putRuntimeObject(String objectName, IRuntimeObject object) {
        ValidationContext context = (ValidationContext) this.contextHolder.get();

        context.getStack().bindObject(objectName, object);
    }

    /**
     * Returns the current block name as bytes, or null when there is no holder, no editable
     * context with empty text, no block, no body, or a write error. The decision is made under
     * debugLock, and serialising happens outside it.
     */
    public final byte[] readCompanyFileBytes() {

        ValidationContext context = null;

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

            // The environment stack, when present, takes precedence over the validator's own
            // block.
            if (context.getEnvironment().getStack() != null) {
                block = (ScriptBlock) context.getEnvironment().getStack();
            } else {
                block = context.getBlock();
            }

            if (block == null) {
                return null;
            }

            if (!block.hasBody()) {
                return null;
            } else {
                String blockName = block.getName2();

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
     * Returns null when the same script text was already included. Otherwise it returns the result
     * of evaluating it. globalScope must already exist, as loadIncludes creates it.
     */
    public Object includeJavascript(String sourceFile, String encoding, boolean delayCompilation, boolean compile, ParamSet paramSet) {

        String embeddedName = sourceFile;

        if (TextUtils.isEmpty(embeddedName)) {
            throw new IllegalArgumentException("Empty file name argument for javascript include node");
        }

        // Callers that pass no encoding get UTF-8 here; loadIncludes always passes ISO-8859-1
        // instead.
        if (TextUtils.isEmpty(encoding)) {
            encoding = "UTF-8";
        }

        String script = this.applicationParent.readText(embeddedName, this.encryptFiles);

        if (TextUtils.isEmpty(script)) {
            throw Throwables.throwFileNotFound("Error loading javascript include node, file " + sourceFile + " not found in include files path");
        }

        AppContext context = (AppContext) this.androidContext;

        // A destroyed app context drops the cached entry, so the script is evaluated again.
        if ((context != null) && (context.isDestroyed())) {
            this.globalScope.remove(script);
        }

        // The cache key is the script text, not the file name. Two files with identical content
        // are evaluated once, and the file is read again on every call.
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

    @Override
    @ScriptAllowed
    public String toString() {
        // For example, App.Sales.@1a2b3c, with the hash in hex.
        return "App." + this.getName() + ".@" + Integer.toHexString(hashCode());
    }

    public boolean isCssExtendsDefaultNodes() {
        return this.cssExtendsDefaultNodes;
    }

    @Override
    public XoneDataObject getCurrentCompany() {
        return this.company;
    }
}
