package app.promise;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * The resolve or reject function that a promise executor receives from script. Calling it hands
 * its first argument (undefined when there is none) to the handler.
 */
public final class SettleFunction extends BaseFunction {
    public final PromiseHandler handler;

    public SettleFunction(PromiseHandler handler) {
        this.handler = handler;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        handler.apply(args.length > 0 ? args[0] : Undefined.instance);
        return Undefined.instance;
    }
}
