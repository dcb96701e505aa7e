/*
 * Builds the list of CssStyle entries (property name, title, line, position) that place a
 * collection's properties in a list row, and measures a ListView's content height. If any property
 * node has listview-visible set to "true", only those nodes are used, with explicit line and
 * position numbers, and the result is sorted. Otherwise each property whose visibility bits meet
 * the mask is laid out in declaration order, with newline flags deciding line breaks. An optional
 * filter keeps a property when its filterProperty value equals filterValue, or when that value is
 * empty and filterValue equals filterSecondaryValue.
 */
package app.list;

import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.pelvera.interfaces.IXoneCollection;

import app.css.CssStyle;
import app.style.ViewStyler;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.XmlNodeList;

public abstract class ListItemBuilder {
    /**
     * A null filterProperty lets every property through the filter.
     */
    public static List getListItems(IXoneCollection collection, int visibilityMask) {
        return getFilteredListItems(collection, visibilityMask, null, null, null);
    }

    public static List getFilteredListItems(IXoneCollection collection, int visibilityMask, String filterProperty, String filterValue, String filterSecondaryValue) {
        List items = new ArrayList();
        XmlNodeList selectedNodes = collection.getProperties().selectNodes("prop", "listview-visible", "true", true);
        int defaultLine = 0;
        if (selectedNodes.count() > 0) {
            int index = 0;
            while (index < selectedNodes.count()) {
                String propertyName = selectedNodes.get(index).getAttribute("name");
                String lineValue = collection.FieldPropertyValue(propertyName, "listview-line");
                // A missing or non-numeric listview-line falls back to defaultLine
                Integer lineNumber = Integer.valueOf(parseIntOrDefault(lineValue, defaultLine));
                // The position falls back to 1 when listview-position is missing or not a number.
                Integer positionValue = Integer.valueOf(parseIntOrDefault(collection.FieldPropertyValue(propertyName, "listview-position"), 1));
                if (filterProperty != null) {
                    String propertyValue = collection.FieldPropertyValue(propertyName, filterProperty);
                    // An empty value passes only when the primary and secondary filter values are
                    // equal, so the secondary value acts as a default match.
                    if (StringUtils.areEqual(filterValue, propertyValue) || (StringUtils.isEmpty(propertyValue) && StringUtils.areEqual(filterValue, filterSecondaryValue))) {
                        items.add(new CssStyle(propertyName, collection.PropertyTitle(propertyName), lineNumber.intValue(), positionValue.intValue()));
                    }
                } else {
                    items.add(new CssStyle(propertyName, collection.PropertyTitle(propertyName), lineNumber.intValue(), positionValue.intValue()));
                }
                index++;
                defaultLine++;
            }
            // Only this explicit-layout path is sorted, using CssStyle's natural ordering; the
            // fallback path keeps declaration order.
            Collections.sort(items);
            return items;
        }
        Integer position = 1;
        // This check runs only for an active filter, meaning a non-empty value that differs from
        // the secondary value; a null result from createChildNode ends the build with an empty
        // list.
        if (!TextUtils.isEmpty(filterProperty) && !TextUtils.isEmpty(filterValue) && !TextUtils.equals(filterValue, filterSecondaryValue)) {
            if (collection.getProperties().createChildNode("prop", filterProperty, filterValue) == null) {
                return items;
            }
        }
        int propertyCount = collection.getPropertyCount();
        boolean firstItem = true;
        int line = 0;
        for (int i = 0; i < propertyCount; i++) {
            String propertyName = collection.PropertyName(i);
            // Integer.decode also accepts hex such as "0x3". With visibility 3 and mask 2, 3 & 2 =
            // 2, so the property passes; visibility 1 fails. A non-numeric visibility throws
            // NumberFormatException out of this method.
            if ((Integer.decode(collection.PropVisibility(propertyName)).intValue() & visibilityMask) != 0) {
                boolean visible = filterProperty == null;
                if (!visible) {
                    String propertyValue = collection.FieldPropertyValue(propertyName, filterProperty);
                    if (StringUtils.areEqual(filterValue, propertyValue) || (StringUtils.isEmpty(propertyValue) && StringUtils.areEqual(filterValue, filterSecondaryValue))) {
                        visible = true;
                    }
                }
                if (visible) {
                    boolean newline;
                    // Mask 2 looks at grid-newline ahead of newline; both branches pass true as
                    // the default.
                    if (visibilityMask == 2) {
                        newline = StringUtils.parseBoolean(ViewStyler.firstNonEmpty(collection.FieldPropertyValue(propertyName, "grid-newline"), collection.FieldPropertyValue(propertyName, "newline")), true);
                    } else {
                        newline = StringUtils.parseBoolean(collection.FieldPropertyValue(propertyName, "newline"), true);
                    }
                    if (!newline && !firstItem) {
                        position = Integer.valueOf(position + 1);
                    } else {
                        line++;
                    }
                    items.add(new CssStyle(propertyName, collection.PropertyTitle(propertyName), line, position.intValue()));
                    firstItem = false;
                }
            }
        }
        return items;
    }

    public static int getListHeight(ListView listView) {
        return measureListHeight(listView, -1);
    }

    /**
     * A maxItems of -1, or one above the adapter count, measures every item. Any other negative
     * value measures nothing and returns 0.
     */
    public static int measureListHeight(ListView listView, int maxItems) {
        Adapter adapter = listView.getAdapter();
        int height = 0;
        if (adapter == null) {
            return 0;
        }
        if (maxItems == -1 || maxItems > adapter.getCount()) {
            maxItems = adapter.getCount();
        }
        for (int index = 0; index < maxItems; index++) {
            // Each row is built fresh with no recycled view and measured with unspecified specs
            // (0, 0), so its natural height is used.
            View itemView = adapter.getView(index, null, listView);
            itemView.measure(0, 0);
            height += itemView.getMeasuredHeight();
        }
        // Dividers sit only between rows: three 40px rows with a 2px divider give 120 + 2 × 2 =
        // 124. With no rows, the max keeps the divider term at 0.
        return height + (listView.getDividerHeight() * Math.max(maxItems - 1, 0));
    }

    /**
     * Trims whitespace before parsing, so " 3 " gives 3; null or unparsable text returns the
     * default.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
