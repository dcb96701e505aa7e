package com.pelvera.interfaces;

/**
 * What data objects and collections have in common: the mapping properties of their fields and
 * nodes, script variables, and the application that owns them.
 */
public interface IXoneDataCommon {
    String FieldPropertyValue(String fieldName, String propertyName);

    String FieldPropertyValue(String fieldName, String propertyName, boolean evaluate);

    String NodePropertyValue(String nodeName, String attrName, String propName);

    String NodePropertyValue(String nodeName, String attrName, String propName, boolean evaluate);

    String PropertyTitle(String fieldName);

    Object getVariables(String name);

    void setVariables(String name, Object value);

    IXoneApp getOwnerApp();
}
