package com.pelvera.android.framework;

public abstract class StyleIds {
    /**
     * The name carries the value in hex: 0x7f14013a is 2132017466.
     */
    public static int style_7f14013a = 2132017466;
    /**
     * Read with getString, so the value is a string id.
     */
    public static int weekLabel = 2131952529;
}
