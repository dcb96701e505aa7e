package app.database.browser;

/**
 * A node value of the database browser tree: a table or view, or one of its rows.
 */
public interface DatabaseItem {
}
