/*
 * Holds a one-element attribute array, and attr_index 0 selects its only entry.
 */
package com.pelvera.android.framework;

public abstract class StyleableIds {

    public static int[] attrs = { 2130969586 };
    public static int attr_index = 0;
}
