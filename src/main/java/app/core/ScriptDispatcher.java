/*
 * Adds a single dispatch of an argument array on top of ColumnModel.
 */
package app.core;

public interface ScriptDispatcher extends ColumnModel {
  void dispatch(Object[] args);
}
