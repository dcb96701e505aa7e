/*
 * A ScriptObject that also lists items and reports a collapsed, expanded or unspecified state.
 */
package app.core;

import java.util.List;

public interface Panel extends ScriptObject {

  List getItems();

  PanelState getState();

  enum PanelState {
    COLLAPSED,
    EXPANDED,
    UNSPECIFIED;

    /**
     * Each call builds a new array in declaration order, so a caller can change the result without
     * touching other callers' copies.
     */
    public static PanelState[] allStates() {
      return new PanelState[] {
        COLLAPSED,
        EXPANDED,
        UNSPECIFIED
      };
    }
  }
}
