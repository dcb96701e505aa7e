package com.pelvera.android.framework;

/**
 * Non-final, so read at runtime rather than inlined into callers.
 */
public abstract class ColorIds {
    public static int color_7f060076 = 2131099766;
}
