/*
 * Describes a callable method: its type, its name, and its parameters and which of them are
 * optional.
 */
package app.core;

import java.util.Map;

public interface MethodSignature {

  int getType();

  String getName();

  int getParameterCount();

  Map getParameters();

  boolean isOptional(int index);
}
