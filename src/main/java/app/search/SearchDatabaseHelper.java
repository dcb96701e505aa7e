/*
 * Keeps one SQLite database per connection name, holding full-text virtual tables that index data
 * objects for text search. createVirtualTable drops any table of the same name and builds a new
 * one from the column specs. insertRows then adds one row per object in the order given, and
 * search turns matching rowids back into zero-based positions in that order. Column specs
 * containing commas become text columns named content, content1 and so on, each filled by joining
 * several fields, and schema creation and insertion must apply the same rule. Every database
 * method is synchronized on the instance, opens the database and passes it to Utils.closeDatabase
 * when done.
 */
package app.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import app.util.CalendarUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public final class SearchDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Indexed by the ftsVersion argument of createVirtualTable: 0 adds no USING clause, while 1
     * and 2 select an FTS module. Any other value throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] ftsVersions = new String[]{"", "USING fts3", "USING fts4"};
    /**
     * Holds one helper per connection name. ConcurrentHashMap rejects a null key, so a null
     * connection throws NullPointerException in getInstance.
     */
    public static final Map<String, SearchDatabaseHelper> instances = new ConcurrentHashMap<>();
    /**
     * Read-only mapping from data property types to SQLite column types, used only for columns
     * that are not grouped content columns.
     */
    public static final Map<String, String> typeMap = createTypeMap();

    /**
     * The cached helper keeps only the application context. The file is named after the
     * connection, so "main" gives main_searchdb.db, at schema version 1.
     */
    public SearchDatabaseHelper(Context context, String connection) {
        super(context.getApplicationContext(), connection + "_searchdb.db", null, 1);
    }

    public static Map<String, String> createTypeMap() {
        Map<String, String> aux = new HashMap<>();
        aux.put("D", "TEXT");
        aux.put("DT", "TEXT");
        aux.put("N", "INTEGER");
        aux.put("N2", "REAL");
        return Collections.unmodifiableMap(aux);
    }

    /**
     * Unknown or null types fall back to TEXT. For example, N2 gives REAL, while NC, which is
     * absent from the map, gives TEXT.
     */
    public static String sqlType(String propType) {
        if (typeMap.containsKey(propType)) {
            return typeMap.get(propType);
        }
        return "TEXT";
    }

    /**
     * Synchronized on the class so that two threads asking for the same new connection cannot both
     * create and store a helper.
     */
    public static synchronized SearchDatabaseHelper getInstance(Context context, String connection) {
        SearchDatabaseHelper result;
        result = instances.get(connection);
        if (result == null) {
            result = new SearchDatabaseHelper(context, connection);
            instances.put(connection, result);
        }
        return result;
    }

    /**
     * Joins the raw string value of each field with single spaces and drops the trailing
     * separator. Fields {"name","city"} holding Ann and Rome give "Ann Rome", and an empty array
     * gives "".
     */
    public final String buildContent(XoneDataObject obj, String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String col : columns) {
            String str = StringUtils.toNonNullString(obj.GetRawStringField(col));
            sb.append(str);
            sb.append(" ");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public synchronized void createVirtualTable(String tableName, IXoneCollection coll, String[] columns, int ftsVersion) {
        SQLiteDatabase db = null;
        // Null or empty column specs leave any existing table untouched.
        if (columns == null || columns.length == 0) {
            return;
        }
        try {
            // Dropping the table first means a rebuild replaces the whole index instead of adding
            // to it.
            if (tableExists(tableName)) {
                dropTable(tableName);
            }
            db = getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE VIRTUAL TABLE ");
            sb.append(tableName);
            sb.append(" ");
            sb.append(ftsVersions[ftsVersion]);

            // A single spec becomes one content column. This matches insertRows, which treats a
            // lone spec as a content field even without a comma.
            if (columns.length == 1) {
                sb.append(" (content,tokenize=simple);");
            }
            else
            {
                sb.append(" (");
                int contentFieldsCount = 0;
                for (String col : columns) {
                    // A comma-separated column groups several fields into one text column
                    boolean isContentField = col.indexOf(44) >= 0;
                    // This test must select the same specs that insertRows treats as content
                    // fields, or the generated column names will not match the inserted keys.
                    if (isContentField) {
                        sb.append("content");
                        // The first grouped column is named content and later ones content1,
                        // content2 and so on, the same numbering insertRows uses.
                        if (contentFieldsCount > 0) {
                            sb.append(contentFieldsCount);
                        }
                        sb.append(" ").append("TEXT");
                        sb.append(",");
                        contentFieldsCount++;
                    }
                    else {
                        // Plain fields take their SQLite type from the collection's property type,
                        // so an N property named age gives "age INTEGER".
                        String fieldType = sqlType(coll.PropType(col));
                        sb.append(col);
                        sb.append(" ");
                        sb.append(fieldType);
                        sb.append(",");
                    }
                }
                // With an FTS module the trailing comma stays in front of the tokenize option. For
                // specs {"name,city","age"} and ftsVersion 2, with age of type N, the statement
                // becomes CREATE VIRTUAL TABLE t USING fts4 (content TEXT,age
                // INTEGER,tokenize=simple);
                if (ftsVersion > 0) {
                    sb.append("tokenize=simple);");
                }
                else {
                    // Without a module no tokenize option follows, so the last comma is removed
                    // before the list is closed.
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(");");
                }
            }
            db.execSQL(sb.toString());
        }
        finally {
            Utils.closeDatabase(db);
        }
    }

    public final synchronized void dropTable(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The name goes into the SQL text as is, so it must be a valid table identifier. DROP
            // TABLE without IF EXISTS fails on a missing table, which is why createVirtualTable
            // checks tableExists first.
            db.execSQL("DROP TABLE " + tableName);
        }
        finally {
            Utils.closeDatabase(db);
        }
    }

    public synchronized List search(String tableName, String filter) {
        List rowIds = new ArrayList();
        // Filters holding >, < or = are run as a raw SQL condition, so "age > 30" runs SELECT
        // rowid,* FROM t WHERE age > 30. Errors in this branch are not caught here.
        boolean queryWithOperator = containsOperator(filter);
        if (queryWithOperator) {
            String query = "SELECT rowid,* FROM " + tableName + " WHERE " + filter;
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = getReadableDatabase();
                c = db.rawQuery(query, null);
                if (c.moveToFirst()) {
                    do {
                        // rowids start at 1, positions at 0
                        int index = c.getInt(0) - 1;
                        // The list holds boxed Integer positions. If rowids ran 1, 2, 3 in a
                        // freshly built table, rowid 3 maps to the third inserted object at
                        // position 2.
                        rowIds.add(index);
                    } while (c.moveToNext());
                }
            } finally {
                Utils.closeCursor(c);
                Utils.closeDatabase(db);
            }
        }
        else {
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = getReadableDatabase();
                String query = "SELECT rowid,* FROM " + tableName + " WHERE " + tableName + " MATCH ?";
                String[] params = new String[1];
                String auxFilter = "content:";
                // The content: prefix limits matching to the first grouped column, and the
                // trailing * asks for a prefix match, so "ann" becomes content:ann* and also
                // matches Anna.
                params[0] = auxFilter + filter + "*";
                c = db.rawQuery(query, params);
                if (c.moveToFirst()) {
                    do {
                        int index = c.getInt(0) - 1;
                        rowIds.add(index);
                    } while (c.moveToNext());
                }
                else {
                    // No full-text match: fall back to a substring search
                    String query2 = "SELECT rowid FROM " + tableName + " WHERE content LIKE ?";
                    // The empty first cursor is closed before it is replaced. It is then set to
                    // null so that the finally block does not close it again if the second query
                    // throws.
                    Utils.closeCursor(c);
                    c = null;
                    // The substring search also reads only the content column, so filter "nna"
                    // becomes %nna%.
                    c = db.rawQuery(query2, new String[]{"%" + filter + "%"});
                    if (c.moveToFirst()) {
                        do {
                            int index = c.getInt(0) - 1;
                            rowIds.add(index);
                        } while (c.moveToNext());
                    }
                }

            } catch (Exception exception) {
                // In the text-search branch, errors are printed and the positions gathered so far
                // are returned, possibly as an empty list.
                exception.printStackTrace();
            }
            finally {
                Utils.closeCursor(c);
                Utils.closeDatabase(db);
            }
        }
        return rowIds;
    }


    /**
     * Inserts one row per object in the order of rows, which is the order that search's zero-based
     * positions refer to. Each element must be a XoneDataObject, or the cast throws
     * ClassCastException.
     */
    public synchronized void insertRows(String tableName, XoneDataCollection coll, String[] columns, Vector rows) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            for (Object row : rows) {
                XoneDataObject obj = (XoneDataObject) row;
                ContentValues cv = new ContentValues();
                int contentFieldsCount = 0;
                for (String col:columns) {
                    // A lone spec is always a content field, matching the single content column
                    // that createVirtualTable builds for it.
                    boolean isContentField = col.indexOf(',') >= 0 || columns.length == 1;
                    if (isContentField) {
                        // For spec "name,city" the grouped text is built from both fields, for
                        // example "Ann Rome".
                        String[] contentFields = col.split(",");
                        String content = buildContent(obj, contentFields);
                        cv.put(contentFieldsCount > 0 ? "content" + contentFieldsCount : "content", content);
                        contentFieldsCount++;
                    }
                    else {
                        // Other columns are converted by putValue according to the collection's
                        // property type.
                        Object value = obj.get(col);
                        putValue(cv, coll, col, value);
                    }
                }
                db.insert(tableName, null, cv);
            }
        }
        finally {
            Utils.closeDatabase(db);
        }
    }

    /**
     * Returns true if >, < or = appears anywhere, so "a=b" is true and "ann" is false. A null
     * filter throws NullPointerException.
     */
    public final boolean containsOperator(String filter) {
        boolean hasGreater = filter.contains(">");
        boolean hasLess = filter.contains("<");
        boolean hasEqual = filter.contains("=");
        return hasLess || hasGreater || hasEqual;
    }

    public final synchronized boolean tableExists(String tableName) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = getReadableDatabase();
            String query = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?";
            c = db.rawQuery(query, new String[]{String.valueOf(tableName)});
            // Any matching row in sqlite_master means the name is already in use.
            boolean tableExists = c != null && c.getCount() > 0;
            return tableExists;
        }
        finally {
            Utils.closeCursor(c);
            Utils.closeDatabase(db);
        }
    }

    public final void putValue(ContentValues cv, XoneDataCollection coll, String fieldName, Object value) {
        String propType = coll.PropType(fieldName);
        // Any type starting with D, including DT, is stored as yyyy-MM-dd HH:mm:ss text formatted
        // with the default locale. This matches the TEXT column type given to D and DT.
        if (propType.startsWith("D")) {
            Calendar calValue = CalendarUtils.toCalendar(value);
            if (calValue == null) {
                throw new NullPointerException("Error in DatabaseSearchHelper.setInsertValue(), calendar is null");
            }
            Date date = calValue.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String strDate = sdf.format(date);
            cv.put(fieldName, strDate);
        }
        else if ("NC".equals(propType)) {
            boolean booleanValue = StringUtils.toBooleanValue(value);
            cv.put(fieldName, booleanValue);
        }
        else if (propType.startsWith("N")) {
            // Exactly N stores an int, matching INTEGER. Longer N types such as N2 store a double,
            // matching REAL.
            if (propType.length() == 1) {
                int iValue = ValueConverter.toInt(value);
                cv.put(fieldName, iValue);
            }
            else {
                double dValue = ValueConverter.toDouble(value);
                cv.put(fieldName, dValue);
            }
        }
        else {
            String strValue = StringUtils.toNonNullString(value);
            cv.put(fieldName, strValue);
        }
    }

    /**
     * Tables are created on demand by createVirtualTable, so none are made when the database file
     * is first opened.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
