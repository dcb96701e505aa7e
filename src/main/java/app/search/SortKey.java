/*
 * Immutable pairing of a field name with a sort direction, read by SearchUtils.compareByField.
 */
package app.search;

public final class SortKey {
    public final String fieldName;
    public final boolean descending;

    public SortKey(String fieldName, boolean descending) {
        this.fieldName = fieldName;
        this.descending = descending;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isDescending() {
        return descending;
    }
}
