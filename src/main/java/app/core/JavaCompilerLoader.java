package app.core;

import app.error.Reflect;

/**
 * createCompiler always returns null, so callers must handle a null compiler.
 */
public abstract class JavaCompilerLoader {
  public static JavaCompiler createCompiler() {
    // The loaded instance is only handed to the helper; no compiler is returned.
    Reflect.newInstance("com.pelvera.android.javacompiler.XOneJavaCompiler");
    return null;
  }
}
