/*
 * Holds two public, non-final static ints, defaultStep at 1 and defaultIndex at 0, which any code
 * can reassign.
 */
package app.core;

public abstract class Defaults {
  public static int defaultStep = 1;
  public static int defaultIndex = 0;
}
