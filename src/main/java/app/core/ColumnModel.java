/*
 * Declares a named column with an ascending flag, items and indexes, which builds a ValueBox
 * selection from an index array.
 */
package app.core;

import java.util.Vector;

public interface ColumnModel extends IndexedValue, Selectable {
    ValueBox createSelection(int[] indexes);

    int[] getIndexes();

    String getName();

    boolean isAscending();

    Vector getItems();
}
