/*
 * Describes the debug stack of a running script. It reports whether the script is paused, running,
 * stepping or finished, and pushes and pops frames. It also tracks watches, the last, caller and
 * current locations, and breakpoints. Runtime objects can be added, removed, bound to a name and
 * resolved by name and depth. stepOver, stepInto, stepOut and resume control execution.
 */
package app.core;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.List;

public interface ScriptStack {

  boolean isPaused();

  boolean isRunning();

  boolean isStepping();

  boolean isFinished();

  void pushFrame();

  void popFrame();

  List getWatches();

  ScopeNode getLastLocation();

  ScopeNode getCallerLocation();

  ScopeNode getCurrentLocation();

  void setCallerLocation(ScopeNode location);

  void setCurrentLocation(ScopeNode location);

  void addBreakpoint(ScopeNode location);

  void addObject(IRuntimeObject object);

  void removeObject(IRuntimeObject object);

  void bindObject(String name, IRuntimeObject object);

  IRuntimeObject resolveObject(String name, int depth);

  void stepOver();

  void stepInto();

  void stepOut();

  void resume();
}
