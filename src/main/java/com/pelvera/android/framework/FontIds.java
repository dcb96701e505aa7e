package com.pelvera.android.framework;

/**
 * Font ids passed to getFont. The app bundles one font, res/font/default_font.ttf, so every name
 * has its id.
 */
public abstract class FontIds {
    public static int appFont = 2131296257;
    public static int defaultFont = 2131296257;
    public static int firstId = 2131296257;
    public static int messageFont = 2131296257;
}
