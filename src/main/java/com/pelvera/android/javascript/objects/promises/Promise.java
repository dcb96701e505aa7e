/*
 * Implements a script-visible promise on a PromiseChain, running each step on a shared cached
 * thread pool. Constructing one from a script function wraps that function as a PromiseExecutor,
 * starts a new chain holding the promise and schedules it. Each "then" adds another promise with
 * its handlers to the same chain and schedules it too. Scheduling stops once the chain reports
 * cancellation, and each task's Future is handed to the chain.
 */
package com.pelvera.android.javascript.objects.promises;

import app.promise.PromiseChain;
import app.promise.SettleFunction;
import app.promise.PromiseHandler;
import app.promise.PromiseExecutor;
import app.promise.PromiseState;
import app.promise.PromiseTask;

import androidx.annotation.Keep;

import app.core.AppContext;
import app.task3.NamedThreadFactory;

import com.pelvera.android.javascript.XOneJavascript;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;

public final class Promise extends BaseFunction {

    /**
     * One pool shared by every promise; cached threads are created on demand from a factory given
     * the name "PromiseThread".
     */
    public static final ExecutorService executor = java.util.concurrent.Executors.newCachedThreadPool(new NamedThreadFactory("PromiseThread"));

    public PromiseHandler onFulfilled;
    public PromiseHandler onRejected;
    public PromiseChain chain;
    public PromiseState state = PromiseState.PENDING;
    public PromiseExecutor parent;

    /**
     * The handler marks the promise rejected, stores the result on its chain, then settles the
     * chain with true as the rejection flag, returning the result unchanged.
     */
    public static PromiseHandler rejectHandler(Promise promise) {
        return (result) -> {
            promise.setState(PromiseState.REJECTED);
            promise.getChain().setResult(result);
            promise.getChain().settle(true);
            return result;
        };
    }

    /**
     * Mirrors rejectHandler but marks the promise fulfilled and settles the chain with false.
     */
    public static PromiseHandler fulfillHandler(Promise promise) {
        return (result) -> {
            promise.setState(PromiseState.FULFILLED);
            promise.getChain().setResult(result);
            promise.getChain().settle(false);
            return result;
        };
    }

    public static Future submitTask(final Promise promise)
    {
        return Promise.executor.submit(new PromiseTask(promise));
    }

    /**
     * Submits nothing when chain.isCancelled() is true. Otherwise the Future is passed to the chain.
     */
    public void schedule(final Promise promise)
    {
        if (promise.getChain().isCancelled()) return;
        final Future future =  Promise.submitTask(promise);
        // The chain keeps the Future of the task just submitted.
        promise.getChain().setFuture(future);
    }

    public Promise chainHandlers(PromiseHandler onFulfilled, PromiseHandler onRejected) {
        // The new promise joins this promise's chain instead of starting its own, so its handlers
        // run within the same sequence.
        Promise p = new Promise(chain);
        p.onFulfilled = onFulfilled;
        p.onRejected = onRejected;
        schedule(p);
        return p;
    }

    public Promise thenFulfilled(Function onFulfilled) {
        return then(onFulfilled, null);
    }

    public Promise then(Function onFulfilled, Function onRejected) {
        // A null script function leaves the matching handler null; a non-null one is called
        // through XOneJavascript.invokeFunction with the settled value as its argument.
        return chainHandlers(
                (onFulfilled != null) ? (p) -> XOneJavascript.invokeFunction(onFulfilled, p) : null,
                (onRejected != null) ? (p) -> XOneJavascript.invokeFunction(onRejected, p) : null);
    }

    @Override
    public Object call(Context ctx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Reached when a script calls the constructor; the first argument must be the executor
        // function, otherwise the cast fails.
        return new Promise((Function)args[0]);
    }

    public class ThenFunction extends BaseFunction {

        @Override
        public Object call(Context ctx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Accepts one argument (fulfilled handler only) or two (fulfilled and rejected); any
            // other count throws.
            if (args.length == 1) {
                return Promise.this.thenFulfilled((Function) args[0]);
            } else if (args.length == 2) {
                return Promise.this.then((Function) args[0], (Function) args[1]);
            } else throw new IllegalArgumentException("Incorrect parameter count");
        }
    }

    @Keep
    public Promise (AppContext appContext) {

    }

    public Promise(Function executor)
    {
        // The script executor receives resolve and reject wrapped as SettleFunction objects;
        // delegating to the PromiseExecutor constructor creates the chain and schedules this
        // promise before "then" is attached below.
        this((resolve, reject) ->
            XOneJavascript.invokeFunction(executor, new SettleFunction(resolve), new SettleFunction(reject)));

        ScriptableObject.putProperty(this, "then", new ThenFunction());
    }

    /**
     * Joins the given chain without scheduling. Like the first promise, it has its own "then".
     */
    public Promise(final PromiseChain chain) {
        this.chain = chain;
        chain.add(this);
        ScriptableObject.putProperty(this, "then", new ThenFunction());
    }

    public Promise(final PromiseExecutor parent) {
        // Starts a fresh chain with this promise as its first member, then schedules it at once.
        chain = new PromiseChain();
        this.parent = parent;
        chain.add(this);
        schedule(this);
    }

    public PromiseHandler getOnFulfilled()
    {
        return onFulfilled;
    }

    public PromiseHandler getOnRejected()
    {
        return onRejected;
    }

    public PromiseChain getChain()
    {
        return chain;
    }

    public PromiseExecutor getParent()
    {
        return parent;
    }

    public void setState(PromiseState state)
    {
        this.state = state;
    }
}
