/*
 * Declares one get/set pair for an Object value; ColumnModel.createSelection returns this type.
 */
package app.core;

public interface ValueBox {
    public void setValue(Object obj);
    public Object getValue();
}
