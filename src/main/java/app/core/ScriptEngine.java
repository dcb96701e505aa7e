/*
 * Describes a script engine that invokes targets, calls named functions, evaluates includes, and
 * exposes its state and last result. Because it extends Closeable, an engine can be opened in
 * try-with-resources.
 */
package app.core;

import app.config.JavascriptInclude;

import java.io.Closeable;
import java.util.Map;

public interface ScriptEngine extends Closeable {

  Object invoke(Object target, Map argumentMap, Object ... arguments);

  Object callFunction(String script, String funcName, Map args, Map globals);

  Object evaluate(Map vars, JavascriptInclude request);

  Object getState();

  ScriptResult getResult();

  void reset();

  Object callMethod(Object value, Object... inputs);
}
