/*
 * Sorts vectors of data objects by an order text such as "name, age desc", comparing field values
 * as strings one key at a time. It also offers thin entry points that rebuild and query a
 * connection's search index through the shared SearchDatabaseHelper. sortByOrder parses the text
 * into SortKey objects, and sortVector sorts with compareLists, which asks compareByField about
 * each key in turn.
 */
package app.search;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;

import app.error.Throwables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public abstract class SearchUtils {
    /**
     * The string forms are compared lexicographically, so "10" sorts before "9". A descending key
     * negates the result.
     */
    public static int compareByField(SortKey key, IXoneObject lhs, IXoneObject rhs) {
        String fieldName = key.getFieldName();
        boolean desc = key.isDescending();
        String leftString = getStringField(lhs, fieldName);
        String rightString = getStringField(rhs, fieldName);
        int result = leftString.compareTo(rightString);
        if (result == 0) {
            return 0;
        }
        return desc ? -1 * result : result;
    }

    public static int compareLists(List<SortKey> list, XoneDataObject lhs, XoneDataObject rhs) {
        // The first key that tells the objects apart decides. If every key ties, or there are no
        // keys, the result is 0 and the stable sort keeps the existing order.
        for (SortKey key : list) {
            int result = compareByField(key, lhs, rhs);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public static void rebuildSearchIndex(Context context, String connection, String indexName,
            XoneDataCollection collection, String[] columns, Vector rowIds, int ftsVersion) {
        SearchDatabaseHelper helper = SearchDatabaseHelper.getInstance(context, connection);
        // This must run before insertRows because it drops any older table of this name. The
        // objects in the vector passed as rowIds therefore go into an empty table and get
        // positions in vector order.
        helper.createVirtualTable(indexName, collection, columns, ftsVersion);
        helper.insertRows(indexName, collection, columns, rowIds);
    }

    public static List searchRowIds(Context context, String connection, String indexName, String textToSearch) {
        SearchDatabaseHelper helper = SearchDatabaseHelper.getInstance(context, connection);
        // Returns the zero-based positions of the matching objects, in terms of the order in which
        // they were inserted.
        return helper.search(indexName, textToSearch);
    }

    public static String getStringField(IXoneObject object, String fieldName) {
        // A missing object or field name yields an empty string, which sorts before any non-empty
        // value.
        if (object == null) {
            return "";
        }
        if (TextUtils.isEmpty(fieldName)) {
            return "";
        }
        try {
            Object fieldValue = object.get(fieldName);
            return StringUtils.toStringOr(fieldValue, "");
        } catch (Exception exception) {
            // Failures from the field lookup are rethrown through Throwables.propagate.
            throw Throwables.propagate(exception);
        }
    }

    public static Vector sortByOrder(Vector vector, String ordersText) {
        // A null order text throws NullPointerException. Blank text returns the vector unchanged.
        String cleanOrders = ordersText.trim();
        if (TextUtils.isEmpty(cleanOrders)) {
            return vector;
        }
        Scanner sc = new Scanner(cleanOrders);
        sc.useDelimiter(",");
        List<SortKey> orders = new ArrayList<>();
        while (sc.hasNext()) {
            String field = sc.next();
            // Empty entries, such as the middle one in "a,,b", are skipped.
            if (!TextUtils.isEmpty(field)) {
                Scanner scField = new Scanner(field);
                scField.useDelimiter("\\s");
                if (scField.hasNext()) {
                    String fieldName = scField.next();
                    // Only a second word equal to desc, in any letter case, makes the key
                    // descending. "name, age DESC" gives name ascending then age descending, and
                    // any later words are ignored.
                    boolean descending = scField.hasNext() && ((scField.next()).compareToIgnoreCase("desc") == 0);
                    SortKey sortKey = new SortKey(fieldName, descending);
                    orders.add(sortKey);
                }
            }
        }
        return sortVector(vector, orders);
    }

    public static Vector sortVector(Vector vector, final List<SortKey> orders) {
        // Sorts the given vector in place and returns the same instance. An element that is not a
        // XoneDataObject throws ClassCastException.
        Collections.sort(vector, (first, second) -> compareLists(orders, (XoneDataObject)first, (XoneDataObject)second));
        return vector;
    }
}
