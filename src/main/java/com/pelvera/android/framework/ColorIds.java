package com.pelvera.android.framework;

/**
 * Non-final, so read at runtime rather than inlined into callers.
 */
public abstract class ColorIds {
    public static int color_7f060076 = 2131099766;
    /**
     * Passed to SimpleAdapter as the row layout, so the value is a layout id.
     */
    public static int menuItem = 2131624177;
}
