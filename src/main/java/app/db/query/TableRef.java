/*
 * Mutable pairing of a table name with its alias, exposed as public fields and getters.
 */
package app.db.query;

public final class TableRef {
    public String table;

    public String getAlias() {
        return alias;
    }

    public String getTable() {
        return table;
    }

    public String alias;

    public TableRef(String table, String alias) {
        this.table = table;
        this.alias = alias;
    }
}
