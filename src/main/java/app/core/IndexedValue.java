/*
 * Gives a current value, and a value looked up by an array of int indices.
 */
package app.core;

public interface IndexedValue {

  Object getValue();

  Object lookup(int[] args);
}
