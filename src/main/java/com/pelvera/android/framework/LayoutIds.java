package com.pelvera.android.framework;

/**
 * Ids passed to setContentView. Names carry the value in hex.
 */
public abstract class LayoutIds {
    public static int layout_7f0e0022 = 2131623970;
    public static int layout_7f0e0028 = 2131623976;
    public static int layout_7f0e0029 = 2131623977;
    public static int layout_7f0e003b = 2131623995;
    public static int layout_7f0e003c = 2131623996;
    public static int layout_7f0e003d = 2131623997;
    public static int layout_7f0e0043 = 2131624003;
    public static int layout_7f0e0044 = 2131624004;
    public static int layout_7f0e0045 = 2131624005;
    public static int layout_7f0e0046 = 2131624006;
    public static int layout_7f0e0054 = 2131624020;
    public static int layout_7f0e0055 = 2131624021;
    public static int layout_7f0e0056 = 2131624022;
    public static int layout_7f0e005c = 2131624028;
    public static int layout_7f0e005d = 2131624029;
    public static int layout_7f0e005e = 2131624030;
    public static int layout_7f0e0071 = 2131624049;
    public static int layout_7f0e0072 = 2131624050;
    public static int layout_7f0e0073 = 2131624051;
    public static int layout_7f0e0074 = 2131624052;
    public static int layout_7f0e0075 = 2131624053;
    public static int layout_7f0e0076 = 2131624054;
    public static int layout_7f0e0077 = 2131624055;
    public static int layout_7f0e00a7 = 2131624103;
    public static int layout_7f0e00a8 = 2131624104;
    public static int layout_7f0e00ab = 2131624107;
    /**
     * The value is 0x7f0e00b0, between layout_7f0e00ab and layout_7f0e00b1; it is used by
     * AppLauncherAndShortcuts.
     */
    public static int app_launcher = 2131624112;
    public static int layout_7f0e00b1 = 2131624113;
    public static int layout_7f0e00b2 = 2131624114;
    public static int layout_7f0e00b3 = 2131624115;
    public static int layout_7f0e00b5 = 2131624117;
    public static int layout_7f0e00b8 = 2131624120;
    public static int layout_7f0e00b9 = 2131624121;
    public static int layout_7f0e00ba = 2131624122;
    public static int layout_7f0e00bb = 2131624123;
    public static int layout_7f0e00bd = 2131624125;
}
