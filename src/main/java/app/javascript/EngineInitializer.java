/*
 * Configures each new Rhino Context as it is created: it installs the annotation-based class
 * shutter, selects ES6, turns off Java primitive wrapping, calls XOneJavascript.releaseEngine and
 * sets the optimization level from the host app. Released contexts are left untouched.
 */
package app.javascript;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

import app.core.AppContext;

public final class EngineInitializer implements ContextFactory.Listener {
	public final AppContext host;

	public EngineInitializer(AppContext host) {
		super();

		this.host = host;
	}

	@Override
	public void contextReleased(Context context) {
	}

	@Override
	public void contextCreated(Context context) {
		int optimizationLevel = 9;

		// An existing class shutter is kept (Rhino refuses to replace it); the annotation-based one
		// is only a default.
		try {
			context.setClassShutter(new ScriptClassShutter());
		} catch (SecurityException e) {
		}

		context.setLanguageVersion(Context.VERSION_ES6);

		// Java strings, numbers and booleans returned to scripts then arrive as JavaScript
		// primitives instead of wrapped Java objects.
		context.getWrapFactory().setJavaPrimitiveWrap(false);

		XOneJavascript.releaseEngine();

		IXoneApp app = host.getXoneApp();

		if (app != null) {
			optimizationLevel = app.getScriptOptimizationLevel();
		}

		// The level defaults to 9 when the host has no app. An app value above 9 is capped, so 12
		// becomes 9, while lower values pass through unchanged.
		context.setOptimizationLevel(optimizationLevel <= 9 ? optimizationLevel : 9);
	}

}
