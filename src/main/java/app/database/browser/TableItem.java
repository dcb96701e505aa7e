/*
 * Tree value for a table or view node, identified by name, with a flag marking views. The column
 * list starts null, is filled by the row loader on first use, and is then reused.
 */
package app.database.browser;

import java.util.LinkedList;

public final class TableItem implements DatabaseItem {
    public final String name;
    public final boolean view;
    public LinkedList<ColumnInfo> columns;

    public TableItem(String name, boolean view) {
        this.name = name;
        this.view = view;
    }

    public LinkedList<ColumnInfo> getColumns() {
        return columns;
    }

    public String getName() {
        return name;
    }

    public boolean isView() {
        return view;
    }

    public void setColumns(LinkedList<ColumnInfo> columns) {
        this.columns = columns;
    }
}
