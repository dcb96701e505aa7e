package app.promise;

import com.pelvera.android.javascript.objects.promises.Promise;

import java.util.concurrent.Callable;

import org.mozilla.javascript.JavaScriptException;

/**
 * Runs one stage of a promise chain on the promise executor. The first stage runs the executor
 * function, which settles it through resolve or reject. A later stage waits for the stage before
 * it and passes that value through its fulfilled or rejected handler; with no handler for the
 * outcome the value and the outcome pass on unchanged. A handler that throws rejects its stage.
 */
public final class PromiseTask implements Callable {
    public final Promise promise;

    public PromiseTask(Promise promise) {
        this.promise = promise;
    }

    @Override
    public Object call() throws Exception {
        if (promise.getParent() != null) {
            try {
                promise.getParent().execute(Promise.fulfillHandler(promise), Promise.rejectHandler(promise));
            } catch (RuntimeException e) {
                Promise.rejectHandler(promise).apply(reason(e));
            }
            return null;
        }

        PromiseChain chain = promise.getChain();
        chain.awaitPrevious(promise);
        Object value = chain.getResult();
        boolean rejected = chain.isRejected();
        PromiseHandler handler = rejected ? promise.getOnRejected() : promise.getOnFulfilled();
        if (handler == null) {
            (rejected ? Promise.rejectHandler(promise) : Promise.fulfillHandler(promise)).apply(value);
            return null;
        }

        try {
            value = handler.apply(value);
        } catch (RuntimeException e) {
            Promise.rejectHandler(promise).apply(reason(e));
            return null;
        }
        Promise.fulfillHandler(promise).apply(value);
        return null;
    }

    /**
     * A script "throw x" gives x; any other failure is passed as the exception itself.
     */
    public static Object reason(RuntimeException e) {
        return e instanceof JavaScriptException ? ((JavaScriptException) e).getValue() : e;
    }
}
