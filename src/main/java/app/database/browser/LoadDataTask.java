/*
 * Background job that reads an SQLite database through DatabaseWrapper and builds tree nodes for
 * the browser. With no node, it lists every table and view from sqlite_master under a new root
 * named after the database file. With a table node, it loads all rows of that table as its
 * children. Nodes are filled in on the thread running the job, and only the adapter calls (setRoot
 * or expand) are handed to postToUiThread. Exceptions from either path go to the adapter's error
 * reporting.
 */
package app.database.browser;

import app.crypto.DatabaseWrapper;

import com.pelvera.android.utils.Utils;

import app.task3.AsyncJob;

import ui.tree.TreeNode;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class LoadDataTask implements AsyncJob<Void> {
    public final DatabaseWrapper database;
    public final TreeNode item;
    public final DatabaseItemAdapter adapter;

    public LoadDataTask(DatabaseItemAdapter adapter, @NonNull DatabaseWrapper database, @Nullable TreeNode item) {
        this.adapter = adapter;
        this.database = database;
        this.item = item;
    }

    @Override
    public Void call() {
        // Renames whichever thread runs the job, so it can be identified in thread listings.
        Thread.currentThread().setName("LoadDatabaseDataTask");

        try {
            if (item == null) {
                loadTableList(database);
            } else {
                loadRows(database, item);
            }
        } catch (Exception e) {
            adapter.reportError(e);
        }

        return null;
    }

    public final List listNamesOfType(DatabaseWrapper database, String type) {
        // The type is concatenated into the SQL text, and the only callers pass the constants
        // "table" and "view".
        String sql = "SELECT name FROM sqlite_master WHERE type = '" + type + "'";
        Cursor cursor = database.rawQuery(sql, null);

        try {
            List<String> result = new ArrayList<>();

            // An empty result returns the empty list, and the finally block still closes the
            // cursor.
            if (!cursor.moveToFirst()) return result;

            int nameIndex = cursor.getColumnIndex("name");

            do {
                String name = cursor.getString(nameIndex);
                result.add(name);
            } while (cursor.moveToNext());

            return result;
        } finally {
            Utils.closeCursor(cursor);
        }
    }

    public final List listTables(DatabaseWrapper database) {
        return listNamesOfType(database, "table");
    }

    public final List listViews(DatabaseWrapper database) {
        return listNamesOfType(database, "view");
    }

    public final void showNoDataResult(final TreeNode node) {
        adapter.expand(node);
    }

    public final void showRowsResult(final TreeNode treeNode) {
        adapter.expand(treeNode);
    }

    public final void showTables(final TreeNode node) {
        adapter.setRoot(node);
    }

    public final void loadRows(@NonNull DatabaseWrapper database, TreeNode node) {
        TreeNode tableNode = node;
        // Clearing first makes a repeated load replace the rows instead of appending duplicates.
        tableNode.getChildren().clear();
        TableItem tableItem = (TableItem) tableNode.getValue();

        String tableName = tableItem.getName();

        // All-null arguments select every column and every row of the table, in the database's
        // default order.
        Cursor cursor = database.query(tableName, null,
                null, null, null, null,
                null);

        try {
            if (!cursor.moveToFirst()) {
                // An empty table still gets one placeholder row that maps "NO DATA" to an empty
                // value, so expanding the node shows something.
                Map<String, String> resultData = new LinkedHashMap<>();
                resultData.put("NO DATA", "");
                RowItem rowItem = new RowItem(resultData);

                tableNode.addChild(rowItem).setExpanded(false);

                postToUiThread(() -> this.showNoDataResult(tableNode));
            } else {
                LinkedList<ColumnInfo> columns = tableItem.getColumns();

                // Column order is computed once per TableItem and reused on later loads of the
                // same node.
                if (columns == null) {
                    columns = new LinkedList();

                    for (String columnName : cursor.getColumnNames()) {
                        int index = cursor.getColumnIndex(columnName);
                        ColumnInfo columnNameIndex = new ColumnInfo(columnName, index);

                        // Only a column named exactly ID, case-sensitive, moves to the front; for
                        // example, columns (name, ID, age) become (ID, name, age).
                        if (TextUtils.equals(columnName, "ID")) {
                            columns.addFirst(columnNameIndex);
                        } else {
                            columns.add(columnNameIndex);
                        }
                    }

                    tableItem.setColumns(columns);
                }

                do {
                    Map<String, String> values = new LinkedHashMap<>();

                    for (ColumnInfo i : columns) {
                        String name = i.getName();
                        int index = i.getIndex();

                        String value;

                        int type = cursor.getType(index);

                        // Blobs are shown as a marker rather than read as strings.
                        if (type == Cursor.FIELD_TYPE_BLOB) {
                            value = "[BLOB]";
                        } else {
                            value = cursor.getString(index);
                        }

                        // The LinkedHashMap keeps the column order for display.
                        values.put(name, value);
                    }

                    TreeNode rowNode = tableNode.addChild(new RowItem(values));
                    rowNode.setExpanded(false);
                } while (cursor.moveToNext());

                postToUiThread(() -> this.showRowsResult(tableNode));
            }
        } finally {
            Utils.closeCursor(cursor);
        }
    }

    public final void loadTableList(DatabaseWrapper database) {
        List<String> tables = listTables(database);
        List<String> views = listViews(database);

        String databaseName = this.database.getFileName();

        // The root is itself a TableItem, named after the database file.
        TableItem rootItem = new TableItem(databaseName, false);
        final TreeNode rootNode = new TreeNode(rootItem);

        // Tables are added before views, and every child starts collapsed until its rows are
        // loaded.
        for (String name : tables) {
            TreeNode node = rootNode.addChild(new TableItem(name, false));
            node.setExpanded(false);
        }

        for (String name : views) {
            TreeNode node = rootNode.addChild(new TableItem(name, true));
            node.setExpanded(false);
        }

        postToUiThread(() -> this.showTables(rootNode));
    }
}
