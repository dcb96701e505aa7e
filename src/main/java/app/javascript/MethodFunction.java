/*
 * A script-callable function that ignores its arguments and returns a text label naming the held
 * reflective method, such as "Method: toString", or just "Method" when none is held. The method
 * itself is never invoked.
 */
package app.javascript;

import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class MethodFunction extends BaseFunction {
	public final Method method;

	public MethodFunction(Method method) {
		super();

		this.method = method;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		if (method != null) {
			return "Method: " + method.getName();
		}

		return "Method";
	}
}
