package com.pelvera.db.commons;

/**
 * The side of a collection that a connection needs to expand custom SQL operators such as the
 * bit-mask condition: field properties and the database name of a field.
 */
public interface CustomOperation {
    String FieldPropertyValue(String fieldName, String propertyName);

    String resolveFieldName(String fieldName);

    String qualifyField(String fieldName);
}
