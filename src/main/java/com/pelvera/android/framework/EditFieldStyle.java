/*
 * Holds a single public static int that is not final.
 */
package com.pelvera.android.framework;

public abstract class EditFieldStyle {
    public static int raw_7f120000 = 2131886080;
}
