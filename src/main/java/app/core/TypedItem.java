/*
 * An item that reports its int type and whether it is selected.
 */
package app.core;

public interface TypedItem {
  boolean isSelected();

  int getType();
}
