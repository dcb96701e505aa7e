/*
 * Rhino function object that ignores its arguments and receiver and returns the same stored value
 * from every call.
 */
package app.http2;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class ConstantFunction extends BaseFunction {

    public final Object value;

    public ConstantFunction(Object value) {

        this.value = value;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {

        return value;
    }
}
