/*
 * Pairs a name with a list of distinct int indexes. addIndex skips values already present, and
 * removeIndex boxes its argument so List.remove(Object) deletes by value rather than by position.
 */
package app.vbs.runtime;

import java.util.ArrayList;
import java.util.List;

public final class NamedIntSet {

    public final String name;
    public final List indexes;

    public NamedIntSet(String name) {
        this.name = name;
        this.indexes = new ArrayList();
    }

    public void addIndex(int index) {
        if(!this.indexes.contains(Integer.valueOf(index))) {
            this.indexes.add(Integer.valueOf(index));
        }

    }

    public boolean containsIndex(int index) {
        return this.indexes.contains(Integer.valueOf(index));
    }

    public void removeIndex(int index) {
        this.indexes.remove(Integer.valueOf(index));
    }

    public String getName() {
        return this.name;
    }
}
