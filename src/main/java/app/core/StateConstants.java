/*
 * Holds two public, non-final static ints, firstState at 1 and secondState at 2, which any code
 * can reassign.
 */
package app.core;

public abstract class StateConstants {
  public static int secondState = 2;
  public static int firstState = 1;
}
