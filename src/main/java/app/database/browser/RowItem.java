/*
 * Tree value for one table row: column names mapped to display strings, in the order the loader
 * inserted them.
 */
package app.database.browser;

import java.util.Map;

public final class RowItem implements DatabaseItem {
    public final Map<String, String> values;

    public RowItem(Map<String, String> values) {
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
