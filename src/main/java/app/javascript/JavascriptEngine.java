/*
 * Lists the two script engine implementations, each tied to a fully qualified class name.
 * fromClassName maps such a name back to its constant.
 */
package app.javascript;

import android.text.TextUtils;

public enum JavascriptEngine {
	Rhino("com.pelvera.android.javascript.RhinoJavascriptEngine"),
	V8("com.pelvera.android.javascript.v8.V8JavascriptEngine");

	public final String className;

	private JavascriptEngine(String className) {
		this.className = className;
	}

	public static JavascriptEngine[] getAll() {
		return new JavascriptEngine[] { Rhino, V8 };
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Matching is exact and case-sensitive. A null or unlisted name ends in
	 * IllegalArgumentException, because no constant carries a null name.
	 */
	public static JavascriptEngine fromClassName(String className) {
		for(JavascriptEngine e : values()) {
			if (TextUtils.equals(e.getClassName(), className)) {
				return e;
			}
		}

		throw new IllegalArgumentException("Unknown engine");
	}
}
