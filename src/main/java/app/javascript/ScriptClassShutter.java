package app.javascript;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.ClassShutter;

/**
 * A class shutter to disallow the creation of Java classes unless it's enabled
 * by @ScriptAllowed annotation
 */
public final class ScriptClassShutter implements ClassShutter {

	@Override
	public boolean visibleToScripts(String className) {
		Class type;
		try {
			type = Class.forName(className, false, ScriptClassShutter.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return false;
		}
		return type.getAnnotation(ScriptAllowed.class) != null;
	}
}
