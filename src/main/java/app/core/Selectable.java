/*
 * Declares taking a value and handling a change of selected indices from a sender.
 */
package app.core;

public interface Selectable {
    public void setValue(Object obj);
    public void onSelectionChanged(Object sender, int[] selectedIndices);
}
