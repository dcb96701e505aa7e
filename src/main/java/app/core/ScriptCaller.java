/*
 * Invokes script code by function name with a parameter string, or with argument arrays.
 */
package app.core;

public interface ScriptCaller {

  void invokeMethod(String funcName, String params, boolean flag);

  void invokeArray(Object[] args, boolean onProgress);

  void invokeNamed(String name, Object[] args, boolean onProgress);
}
