/*
 * Describes a scripted UI object. It offers variable lookup by name and holds its context store
 * and data object, title, subtitle, hint and summary text, visibility and read-only flags, and its
 * index, row, column and depth.
 */
package app.core;

import com.pelvera.interfaces.IXoneObject;

import app.config.ScopedValueStore;

public interface ScriptObject {
  PropertyNamed findVariable(String name);

  PropertyNamed getVariable(String name);

  ScopedValueStore getContext();

  IXoneObject getXoneObject();

  String getDescription();

  String getSubtitle();

  void setTitle(String title);

  String getTitle();

  void setVisible(boolean value);

  boolean isVisible();

  void setReadOnly(boolean value);

  boolean isReadOnly();

  String getHint();

  int getIndex();

  int getRow();

  int getColumn();

  int getDepth();

  String getSummary();
}
