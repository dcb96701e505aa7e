/*
 * Runs a script callback in the background on a named executor shared by all workers, and returns
 * a script-facing future. A worker is configured by the constructor-call argument or by
 * setCallback, setExecutor and setSelfObject, and start requires a callback to be set first.
 * Executors live in a static map keyed by name, so workers naming the same executor share its
 * threads, and its pool size is fixed when it is created. While a global script scope exists, each
 * callback runs under one class-wide lock with the global self swapped to the worker's self
 * object.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.ScriptUtils;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;
import com.pelvera.interfaces.IXoneObject;

import app.util.ValueConverter;
import app.util.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import app.core.ScriptStack;
import app.core.MethodSignature;

import invocation.CallContext;

@ScriptAllowed
@Keep
final public class WebWorker extends BaseFunction implements IRuntimeObject {

    private static final String TAG = "WebWorker";

    private static final String DEFAULT_EXECUTOR_NAME = "default";

    /**
     * Static and concurrent, so workers created on any thread share executors by name; this class
     * adds entries but never removes them.
     */
    private static final Map<String, ExecutorService> mapExecutors = new ConcurrentHashMap<>();

    /** Held by a worker while its callback runs with the global "self" bound to its self object. */
    private static final Object SELF_LOCK = new Object();

    /**
     * Starts as the default name, so start works without setExecutor and then creates the default
     * executor on demand.
     */
    private String sExecutor = DEFAULT_EXECUTOR_NAME;
    private Object jsCallback;
    private IXoneObject selfObject;

    public WebWorker() {
        super();
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        return null;
    }

    @Override
    public MethodSignature GetTypeInfo(String name) {
        return null;
    }

    @Override
    public Object Invoke(String s, CallContext callContext, Object[] objects) {
        throw new UnsupportedOperationException("This object is not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        WebWorker worker = new WebWorker();
        // With no argument the worker is returned unconfigured, and start refuses until
        // setCallback is called.
        if(args == null || args.length == 0) return worker;

        Object arg = args[0];
        Object cb;
        String sExecutor;

        if(arg == null) throw new IllegalArgumentException("WebWorker(): Empty argument");

        // A bare function uses the default executor. An options object supplies the callback and
        // optionally an executor: {callback: f, executor: "io"} runs f on the size-1 executor
        // named io. A missing callback makes setCallback below throw.
        if(arg instanceof Function) {
            cb = arg;
            sExecutor = DEFAULT_EXECUTOR_NAME;
        } else if(arg instanceof NativeObject) {
            NativeObject so = (NativeObject) arg;
            cb = ScriptUtils.getRawOr(so, "callback", null);
            sExecutor = ScriptUtils.getStringOr(so, "executor", DEFAULT_EXECUTOR_NAME);
        } else {
            throw new IllegalArgumentException("WebWorker(): Invalid argument of type " + args[0].getClass().getSimpleName());
        }

        worker.setCallback(cb);
        worker.setExecutor(sExecutor);

        return worker;
    }

    @Override
    public String getName() {
        return "WebWorker";
    }

    ////////////////////////////////////////////////////////
    // Object implementation
    ///////////////////////////////////////////////////////
    @Override
    public ScriptStack getScope() {
        return null;
    }

    @ScriptAllowed
    public WebWorker setCallback(Object... args) {
        Utils.checkArgsPresent("SetCallback", args);
        Utils.checkArgCount("SetCallback", args, 1);
        this.jsCallback = args[0];
        if(jsCallback == null) throw new IllegalArgumentException("SetCallback" + "(): Empty callback argument");
        return this;
    }

    @ScriptAllowed
    public WebWorker setExecutor(Object... args) {
        Utils.checkArgsPresent("SetExecutor", args);
        // Takes a name and an optional pool size, which is passed to the converter with 1 as its
        // fallback.
        Utils.checkArgRange("SetExecutor", args, 1, 2);
        this.sExecutor = StringUtils.safeToString(args[0], null);
        if(TextUtils.isEmpty(this.sExecutor)) throw new IllegalArgumentException("SetExecutor" + "(): Empty executor argument");

        final int nPoolSize;
        if(args.length > 1) {
            nPoolSize = ValueConverter.toIntOr(args[1], 1);
        } else {
            nPoolSize = 1;
        }

        // An existing executor must match the requested size. After setExecutor("net", 4) creates
        // a four-thread pool, a later setExecutor("net") asks for 1, sees core size 4 and throws,
        // while setExecutor("net", 4) reuses the pool.
        ExecutorService executor = mapExecutors.get(this.sExecutor);
        if(executor == null) {
            if(nPoolSize == 1) {
                executor = Executors.newSingleThreadExecutor();
            } else {
                executor = Executors.newFixedThreadPool(nPoolSize);
            }
            mapExecutors.put(this.sExecutor, executor);
        } else {
            final int nExistingPoolSize = getPoolSize(executor);
            if(nExistingPoolSize != nPoolSize) {
                throw new IllegalStateException("SetExecutor" + "(): Cannot change thread pool size after instantiation");
            }
        }

        return this;
    }

    @ScriptAllowed
    public WebWorker setSelfObject(Object... args) {
        Utils.checkArgsPresent("SetSelfObject", args);
        Utils.checkArgCount("SetSelfObject", args, 1);
        // Only data objects are accepted, because the value is later bound as the global self
        // while the callback runs.
        if(!(args[0] instanceof IXoneObject)) throw new IllegalArgumentException("SetSelfObject" + "(): Argument must be a DataObject instance");
        this.selfObject = (IXoneObject) args[0];
        return this;
    }

    @ScriptAllowed
    public FutureScriptWrapper<?> start() {
        if(this.jsCallback == null) throw new IllegalStateException("Start" + "(): You must call setCallback() first");
        if(TextUtils.isEmpty(this.sExecutor)) throw new IllegalStateException("Start" + "(): You must call setExecutor() first");

        // A name that came only from the default field has no map entry yet, so a single-thread
        // executor is created for it here.
        ExecutorService executor = mapExecutors.get(this.sExecutor);
        if(executor == null) {
            executor = Executors.newSingleThreadExecutor();
            mapExecutors.put(this.sExecutor, executor);
        }

        // Without an explicit self object, the current global self is captured now on the calling
        // thread, not when the task runs.
        if(this.selfObject == null) {
            this.selfObject = getSelfObject();
        }

        final Object cb = this.jsCallback;
        final IXoneObject selfObject = this.selfObject;

        // Runs the callback with "self" temporarily bound to the worker's self object
        Future<Object> t = executor.submit(() -> {
            ScriptableObject scope = XOneJavascript.getGlobalScope();
            if(scope == null) {
                // With no global scope there is no self to bind, so the callback runs without
                // taking the lock.
                return XOneJavascript.invokeOnObject(cb);
            } else {
                synchronized (SELF_LOCK) {
                    // One worker at a time binds the shared global "self", so each one restores the
                    // value it found.
                    Object previousSelf = ScriptableObject.getProperty(scope, "self");
                    ScriptableObject.putProperty(scope, "self", selfObject);
                    try {
                        return XOneJavascript.invokeOnObject(cb);
                    } finally {
                        ScriptableObject.putProperty(scope, "self", previousSelf);
                    }
                }
            }
        });

        // Wraps the executor's future, which completes with the callback's result or the exception
        // it threw.
        return new FutureScriptWrapper(t);
    }

    private IXoneObject getSelfObject() {
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        if(scope == null) return null;
        Object val = scope.get("self");
        if(val instanceof IXoneObject) return (IXoneObject) val;
        return null;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WebWorker ");
        if(jsCallback == null) {
            sb.append("(callback not set)");
        } else {
            sb.append("(callback)");
        }
        return sb.toString();
    }

    /**
     * Fixed pools report their core size. Anything else, including the executor from
     * newSingleThreadExecutor, counts as 1, which lets a size-1 request match it.
     */
    private static int getPoolSize(final ExecutorService executor) {
        if(executor instanceof ThreadPoolExecutor) {
            final ThreadPoolExecutor tpe = (ThreadPoolExecutor) executor;
            return tpe.getCorePoolSize();
        }
        return 1;
    }
}
