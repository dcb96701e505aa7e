/*
 * Lets a component report and change whether it is floating.
 */
package app.core;

public interface Floatable {

  boolean isFloating();

  void setFloating(boolean value);
}
