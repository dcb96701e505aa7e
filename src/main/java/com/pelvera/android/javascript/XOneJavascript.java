/*
 * Manages the app's JavaScript runtime: it picks V8 or Rhino and builds it lazily, keeps a code
 * cache directory of compiled dex files, and exposes Java methods to scripts. Engines, the dex
 * compiler, the cache directory and the executor live in static fields that all callers share, and
 * each is created on first use. Script dex files written to the cache can be merged into one file
 * by a pluggable dex compiler. On Android N through P they can also be compiled ahead of time with
 * the system dex2oat tool. The cache directory must be resolved once with a non-null AppContext
 * before any call that passes null.
 */
package com.pelvera.android.javascript;

import app.core.AppContext;
import app.core.ScriptEngine;
import app.core.ScriptResult;
import app.config.JavascriptInclude;
import app.error.Reflect;
import app.error.Throwables;
import app.javascript.DexClassCache;
import app.javascript.JavascriptEngine;
import app.javascript.ScriptDexFilter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.DexCompiler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;

final public class XOneJavascript {
    /**
     * Null when the V8 engine class cannot be loaded; every V8 choice below checks this and falls
     * back to Rhino.
     */
    public final static Class v8EngineClass;
    /**
     * Created lazily by getV8Engine and cleared by releaseEngines, as is rhinoEngine below.
     */
    public static ScriptEngine v8Engine;
    public static scripting.ScriptEngine rhinoEngine;
    public static DexCompiler dexCompiler;
    /**
     * Set from the first non-null AppContext seen by getCacheDirectory; later contexts are
     * ignored.
     */
    public static File codeCacheDir;
    public static ExecutorService executor;

    static{
        v8EngineClass = Reflect.loadClass("com.pelvera.android.javascript.v8.V8JavascriptEngine");
    }

    public static void log(String logMessage){
        // TextUtils.isEmpty is true for null as well as "", so both are dropped.
        if (!TextUtils.isEmpty(logMessage))
            Utils.logLine("XOneJavaScript", logMessage);
    }

    public static void clearAllCaches(AppContext appContext){
        resetEngine(appContext);
        clearDiskClassCache(appContext);
    }

    /**
     * Unlike clearDiskClassCache, this keeps the directory itself and removes only its contents.
     */
    public static void clearCodeCache(AppContext appContext){
        resetEngine(appContext);
        Utils.deleteContents(getCacheDirectory(appContext));
    }

    /**
     * Deletes the whole folder and then recreates it. Failures are only logged, so callers never
     * get an exception from here.
     */
    public static void clearDiskClassCache(AppContext appContext) {
        File directory = getCacheDirectory(appContext);

        if (directory.exists()) {
            try {
                Utils.deleteFolderOrThrow(directory);
            } catch (IOException e) {
                e.printStackTrace();
                log("clearDiskClassCache(): Directory deletion failed");
            }
        }
        // Also runs when deletion failed part way, so the directory exists again for later writes.
        if (!directory.exists()) {
            if (!directory.mkdirs())
                log("clearDiskClassCache(): Cannot recreate cache directory");
        }
    }

    public static void resetEngine(AppContext appContext){
        getEngine(appContext).reset();
    }

    public static void compileDexNatively(File file, String fileName, int optimizeLevel){
        // Direct compilation runs only on API 24 through 28; outside that range the method logs
        // and returns without compiling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            log("Script optimization level is >= 11, but Android version is lower than Nougat. Native code compilation is unavailable");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            log("Script optimization level is >= 11, but Android version is greater than Oreo. Direct native code compilation is unavailable, compilation will be done in the background");
            return;
        }
        File dex2oat = new File("/system/bin/dex2oat");
        if (!dex2oat.exists()) {
            log("Compiler executable /system/bin/dex2oat does not exist. Skipping compilation of javascript code");
            return;
        }
        if (!dex2oat.canExecute()) {
            log("Cannot execute compiler /system/bin/dex2oat, insufficient permissions. Skipping compilation of javascript code");
            return;
        }
        try{
            String arch = getAbi();
            String oatFileName = "optimized/" + fileName + ".dex";
            // The output sits next to the dex file. For /cache/foo.dex with fileName "foo" on an
            // arm64 device at API 28, it is /cache/oat/arm64/foo.odex; on API 24 and 25 it is
            // /cache/optimized/foo.dex.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                oatFileName = "oat/" + arch + "/" + fileName + ".odex";
            File parent;
            File outputFile = new File(file.getParentFile(), oatFileName);
            if ((parent = outputFile.getParentFile()) != null){
                if (!parent.exists() && !parent.mkdirs()){
                    throw new IOException("Cannot create directory " + parent.getAbsolutePath());
                }
            }
            StringBuilder compilerArguments = new StringBuilder();
            compilerArguments.append(dex2oat.getAbsolutePath());
            compilerArguments.append(" --instruction-set=");
            compilerArguments.append(arch);
            compilerArguments.append(" --dex-file=");
            compilerArguments.append(file.getAbsolutePath());
            compilerArguments.append(" --oat-file=");
            compilerArguments.append(outputFile.getAbsolutePath());
            compilerArguments.append(" --compiler-filter=everything");
            // The flags below are added only on API 28, and only when optimizeLevel is at least 12
            // or 13.
            if (optimizeLevel >= 12 && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) compilerArguments.append(" --deduplicate-code=true");
            if (optimizeLevel >= 13 && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) compilerArguments.append(" --compact-dex-level=none");
            // Because API 29 and above returned earlier, this flag is added only on API 28.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) compilerArguments.append(" --class-loader-context=&");
            Utils.execCommand(compilerArguments);
        }catch (RuntimeException e){
            throw e;
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public static File writeDexFile(AppContext appContext, byte[] dexContent, String fileName){
        if (dexContent == null) throw new NullPointerException("Error, empty dex bytecode array");
        FileOutputStream fos = null;
        File dexFile = new File(getCacheDirectory(appContext), fileName + ".dex");
        // Any older file with the same name is deleted before the new bytes are written.
        if (dexFile.exists()) dexFile.delete();
        try {
            fos = new FileOutputStream(dexFile);
            fos.write(dexContent);
        } catch (IOException ex) {
            throw Throwables.propagate(ex);
        }finally {
            // Runs on success and on failure alike, so the stream is closed before the exception
            // propagates.
            Utils.closeQuietly(fos);
        }
        return dexFile;
    }

    public static Object evaluate(Context ctx, Map<String, Object> globalParameters, JavascriptInclude includedScript){
        // The cast throws ClassCastException when the Context is not an AppContext; callFunction
        // and callMethod below cast the same way.
        return getEngine((AppContext) ctx).evaluate(globalParameters, includedScript);
    }

    public static Object callFunction(Context ctx, Object funcObject, Map<String, Object> globalParameters, Object... args){
        return getEngine((AppContext) ctx).invoke(funcObject, globalParameters, args);
    }

    public static Object callMethod(Context ctx, String classFullName, String methodName, Map<String, Object> globalParameters, Map<String, Object> callParameters){
        return getEngine((AppContext) ctx).callFunction(classFullName, methodName, globalParameters, callParameters);
    }

    public static File getCacheDirectory(AppContext appContext){
        // Once cached, the stored directory is returned even when appContext is null, and it is
        // recreated if something deleted it.
        if (codeCacheDir != null){
            ensureDirectory(codeCacheDir);
            return codeCacheDir;
        } else if (appContext != null) {
            codeCacheDir = appContext.getCodeCacheDir();
            ensureDirectory(codeCacheDir);
            return codeCacheDir;
        }else{
            // Reached only when nothing cached the directory earlier and no context was given.
            throw new NullPointerException("Error, IXoneAndroidApp is null");
        }
    }

    public static String getAbi() {
        // Maps the JVM architecture name to a dex2oat instruction set: "aarch64" gives "arm64",
        // "i686" or "x86" gives "x86", and anything else, including a missing property, gives
        // "arm".
        String key = System.getProperty("os.arch");
        if (key == null)
            return "arm";
        switch (key) {
            default: return "arm";
            case "i686":
            case "x86": return "x86";
            case "aarch64": return "arm64";
        }
    }

    public static synchronized ScriptResult releaseEngine(){
        // A null context makes the engine type depend only on the API level and on whether the V8
        // class loaded, not on the saved preference.
        ScriptEngine engine = getEngine(null);
        return engine.getResult();
    }

    public static DexCompiler getDexCompiler(){
        if (dexCompiler != null)
            return dexCompiler;
        // On API 26 and above the R8 and D8 compilers are tried in that order. Dx is the last
        // fallback on every API level, and the first one that instantiates is cached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dexCompiler = (DexCompiler) Reflect.newInstance("com.pelvera.android.dexcompiler.r8.R8DexCompiler");
            if (dexCompiler != null)
                return dexCompiler;
            dexCompiler = (DexCompiler) Reflect.newInstance("com.pelvera.android.dexcompiler.r8.D8DexCompiler");
            if (dexCompiler != null)
                return dexCompiler;
        }
        dexCompiler = (DexCompiler) Reflect.newInstance("com.pelvera.android.dexcompiler.dx.DxDexCompiler");
        if (dexCompiler == null)
            throw new NullPointerException("Dex compiler not found");
        return dexCompiler;
    }

    /**
     * Always allows creation, so it never returns null unless an engine factory fails.
     */
    public static ScriptEngine getEngine(AppContext iApp){
        ScriptEngine out = findEngine(iApp, true);
        if (out == null) throw new IllegalStateException("engine == null");
        return out;
    }

    public static ScriptEngine findEngine(AppContext iApp, boolean canCreate){
        if (getEngineType(iApp) == JavascriptEngine.V8) {
            // With canCreate false, an engine is returned only if it already exists; otherwise the
            // method returns null.
            if (canCreate || v8Engine != null)
                return getV8Engine(iApp);
        }
        else {
            if (canCreate || rhinoEngine != null)
                return getRhinoEngine(iApp);
        }
        return null;
    }

    public static ScriptableObject getGlobalScope(){
        ScriptEngine engine = getEngine(null);
        return (ScriptableObject) engine.getState();
    }

    public static File getMergedDexFile(){
        return new File(getCacheDirectory(null),"js_merged.dex");
    }

    public static JavascriptEngine getEngineType(AppContext iApp){
        if (iApp == null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && v8EngineClass != null){
                return JavascriptEngine.V8;
            }else{
                return JavascriptEngine.Rhino;
            }
        }else{
            // The saved preference defaults to V8, then falls back to Rhino when the V8 class is
            // missing or the device is below API 23.
            SharedPreferences preferences = iApp.getSharedPreferences("engine_preferences", Context.MODE_PRIVATE);
            JavascriptEngine engine = JavascriptEngine.fromClassName(preferences.getString("engine_preferences_key", JavascriptEngine.V8.getClassName()));
            if (engine == JavascriptEngine.V8 && (v8EngineClass == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
                return JavascriptEngine.Rhino;
            else
                return engine;
        }
    }

    public static ScriptEngine getRhinoEngine(AppContext iApp){
        if (rhinoEngine == null){
            rhinoEngine = new scripting.ScriptEngine(iApp);
        }
        return rhinoEngine;
    }

    public static ScriptEngine getV8Engine (AppContext iApp){
        if (v8Engine == null){
            // Looks up the constructor that takes an AppContext and invokes it through reflection;
            // a null result becomes an IllegalArgumentException.
            v8Engine = (ScriptEngine) Reflect.newInstanceWith(Reflect.findConstructor(v8EngineClass, AppContext.class), iApp);
            if (v8Engine == null) throw new IllegalArgumentException("Cannot instantiate V8 engine");
        }
        return v8Engine;
    }

    public static List<File> listDexFiles(File directory){
        File[] files = directory.listFiles(new ScriptDexFilter(directory));
        // listFiles returns null when the path is not a readable directory; that case and an empty
        // folder both give a new empty list.
        if (files == null || files.length == 0){
            return new ArrayList<>();
        }
        else{
            List<File> out = new ArrayList<>();
            for(File file : files){
                if (file != null) out.add(file);
            }
            return out;
        }
    }

    public static void ensureDirectory(File directory){
        if (directory == null) return;
        if (!directory.exists()){
            // Fails loudly, unlike clearDiskClassCache, because callers need the directory to
            // write into.
            if (!directory.mkdirs()){
                throw new RuntimeException("Cannot create code cache directory");
            }
        }
    }

    public static int mergeDexFiles(AppContext iApp){
        List<File> fileList = new ArrayList<>();
        List<File> fileListLocal = listDexFiles(getCacheDirectory(iApp));
        // Only dex files not yet held by DexClassCache are merged.
        for(File js : fileListLocal){
            if (!DexClassCache.isCached(js)){
                fileList.add(js);
            }
        }
        int fileCount = fileList.size();
        if (fileCount == 0) return 0;
        // A lone js_merged.dex has nothing to merge with, so no work is done.
        if (fileCount == 1 && fileList.get(0).getName().equals("js_merged.dex")) return 0;
        File mergedFile = getMergedDexFile();
        DexCompiler dexCompiler = getDexCompiler();
        try {
            dexCompiler.mergeDexFiles(mergedFile, fileList, true);
        } catch(Exception e){
            log("DEX file merging failed! Deleting code cache");
            fileList.clear();
            clearCodeCache(iApp);
            return -1;
        }
        log("Merged dex files: " + fileCount);
        // When the merged file was one of the inputs, removing it here keeps it from being deleted
        // below.
        fileList.remove(mergedFile);
        for(File js : fileList){
            Utils.deleteFileIfExists(js);
            // The profile file that sits beside each source under oat/ is deleted along with the
            // dex file.
            Utils.deleteFileIfExists(new File(js.getParentFile(), "oat/" + js.getName() + ".cur.prof"));
        }
        // Returns the number of source files deleted; for inputs a.dex, b.dex and js_merged.dex,
        // this is 2.
        return fileList.size();
    }

    public static void releaseEngines(){
        Utils.closeQuietly(rhinoEngine);
        Utils.closeQuietly(v8Engine);
        // Clearing both fields makes the next getEngine build a fresh engine.
        rhinoEngine = null;
        v8Engine = null;
    }

    public static Object invokeOnObject(Object target, Object... args){
        return getEngine(null).callMethod(target, args);
    }
    public static Object invokeFunction(Function objectToCall, Object... args){
        return getEngine(null).callMethod(objectToCall, args);
    }
    public static void submitAsync(Callable callable){
        // A single worker thread means submitted callables run one at a time, in the order they
        // were submitted.
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        executor.submit(callable);
    }

    @Keep
    public static void addFunctions(ArrayList<Method> methodArray, Scriptable object){
        ScriptEngine engine = getEngine(null);
        // Only Rhino engines accept these methods; with V8 the call does nothing.
        if (engine instanceof scripting.ScriptEngine) ((scripting.ScriptEngine)engine).addMethodsAsProperties(methodArray, object);
    }

    @Keep
    public static void addFunctions(ArrayList<Method> methodArray, Scriptable scope, Object owner){
        if(methodArray == null || methodArray.isEmpty()) return;
        // putProperty replaces an existing property with the same name, so for overloaded methods
        // only the last one in the list stays visible.
        for(Method m: methodArray) ScriptableObject.putProperty(scope, m.getName(), new BaseFunctionJavaMethodWrapper(owner, m));
    }

    @Keep
    public static void addFunctions(Collection<Method> methodArray, Scriptable scope){
        if(methodArray == null || methodArray.isEmpty()) return;
        // The scope itself serves as the owner that each wrapped method is bound to.
        for(Method m: methodArray) ScriptableObject.putProperty(scope, m.getName(), new BaseFunctionJavaMethodWrapper(scope, m));
    }

    @Keep
    public static void addFunctions(Collection<Method> methodArray, Scriptable scope, Object owner){
        if(methodArray == null || methodArray.isEmpty()) return;
        for(Method m: methodArray) ScriptableObject.putProperty(scope, m.getName(), new BaseFunctionJavaMethodWrapper(owner, m));
    }

    @Keep
    public static void addFunctions(Scriptable object){
        // Unlike the other overloads, this one resolves the engine from the application context,
        // so the saved engine preference applies.
        ScriptEngine engine = getEngine((AppContext) Utils.getContext());
        if (engine instanceof scripting.ScriptEngine) ((scripting.ScriptEngine)engine).exposeAnnotatedMethods(object);
    }
}
