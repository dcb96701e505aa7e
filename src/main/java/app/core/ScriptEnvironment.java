/*
 * Describes a script's runtime context. It holds variables set by index, the current line number,
 * pushed runtime objects, the locale and session factory, the stack and debugger, template
 * expansion, breakpoints per path, and object lookup by path and index.
 */
package app.core;

import com.pelvera.interfaces.IRuntimeObject;

public interface ScriptEnvironment {

  void reset();

  void setVariable(int index, String value);

  void setLineNumber(int number);

  int getCurrentLine();

  void pushObject(IRuntimeObject obj);

  ScriptLocale getLocale();

  RuntimeObjectFactory getSession();

  ScriptStack getStack();

  DebugListener getDebugger();

  String expandTemplate(String value, String tag);

  void setBreakpoints(String path, int[] lines);

  IRuntimeObject findObject(String path, int index);
}
