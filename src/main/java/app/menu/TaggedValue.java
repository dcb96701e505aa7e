/*
 * Holds any value together with one boolean flag, both fixed at construction.
 */
package app.menu;

public class TaggedValue {
    public final Object value;
    public final boolean flagged;

    public TaggedValue(Object value, boolean flagged) {
        this.value = value;
        this.flagged = flagged;
    }

    public Object getValue() {
        return value;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
