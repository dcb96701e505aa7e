/*
 * Immutable pairing of a result column's name with its cursor index, cached per table for row
 * loading.
 */
package app.database.browser;

public final class ColumnInfo {
    public final String name;
    public final int index;

    public ColumnInfo(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
