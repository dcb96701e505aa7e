package app.resources2;

/**
 * These values must match the app's generated resource table. The fields are not final.
 */
public abstract class ColorIds {
    public  static int color1 = 0x7f0e003e;
    public static int color2 = 0x7f0e003f;
    public static int color3 = 0x7f0e0040;
    public static int color4 = 0x7f0e0041;
    public static int color5 = 0x7f0e0042;
    /**
     * Passed to SimpleAdapter as the row layout, so the value is a layout id (menu_item_row).
     */
    public static int menuItem = 0x7f0e00f1;
}
