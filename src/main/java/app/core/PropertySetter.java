/*
 * Declares setting a named value on a given target object.
 */
package app.core;

public interface PropertySetter {
    void setItemProperty(Object target, String name, Object value);
}
