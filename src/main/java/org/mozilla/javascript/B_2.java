/*
 * Index-based length, read and write access to an array-like object's elements.
 */
package org.mozilla.javascript;

public interface B_2 {
    int getArrayLength();
    void setArrayElement(int index, Object newValue);
    Object getArrayElement(int index);
}
