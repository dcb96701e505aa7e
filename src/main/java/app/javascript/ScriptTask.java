/*
 * Runs a script function on a value as a Callable. While the function runs, the global scope's
 * "self" property is bound to the given object, and the previous binding is restored afterwards,
 * even when the call throws. The owning host is held only weakly. A failure is logged to the host
 * if it is still reachable and not destroyed, printed otherwise, and the task then returns null.
 */
package app.javascript;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import app.core.ActivityHost2;
import app.core.ErrorReporter;

public final class ScriptTask implements Callable {
	public final WeakReference ownerRef;
	public final Object value;
	public final IXoneObject self;
	public final NativeObject function;

	public ScriptTask(ActivityHost2 host, Object value, IXoneObject self, NativeObject function) {
		super();

		ownerRef = new WeakReference<>(host);
		this.value = value;
		this.self = self;
		this.function = function;
	}

	public final ActivityHost2 getLiveOwner() {
		ActivityHost2 owner = (ActivityHost2)ownerRef.get();

		if (owner == null) {
			return null;
		}

		if (owner.isDestroyed()) {
			return null;
		}

		return owner;
	}

	@Override
	public Object call() {
		try {
			ScriptableObject scope = XOneJavascript.getGlobalScope();

			// Without a global scope, the function runs with no self binding at all.
			if (scope == null) {
				return XOneJavascript.invokeOnObject(value, function);
			}

			// The prior value is saved so that a task run from inside another script leaves that
			// script's self intact.
			Object oldSelf = ScriptableObject.getProperty(scope, "self");

			ScriptableObject.putProperty(scope, "self", self);

			try {
				return XOneJavascript.invokeOnObject(value, function);
			} finally {
				ScriptableObject.putProperty(scope, "self", oldSelf);
			}
		}
		catch(Exception e) {
			// A host that was collected or destroyed yields null here, and the error then falls
			// back to the stack trace.
			ErrorReporter owner = getLiveOwner();

			if (owner != null) {
				owner.logError(e);
			}
			else {
				e.printStackTrace();
			}

			return null;
		}
	}
}
