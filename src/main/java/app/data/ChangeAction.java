/*
 * Two change kinds, Insert and Delete; getAll returns a fresh array holding both.
 */
package app.data;

public enum ChangeAction {
    Insert,
    Delete;

    public static ChangeAction[] getAll() {
        return new ChangeAction[]{
            Insert,
            Delete
        };
    }
}
