/*
 * Drawable resource ids as public static ints that are not final, so any code may reassign them.
 */
package app.resources2;

public abstract class DrawableIds {

    public static int drawableIcon = 0x7f080131;
    public static int drawableBackground = 0x7f080132;
    public static int drawableLogo = 0x7f08013a;
    public static int defaultFileIcon = 0x7f08024f;
}
