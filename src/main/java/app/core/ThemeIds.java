/*
 * Holds one public static int resource identifier; it is not final, so code can reassign it at
 * runtime.
 */
package app.core;

public abstract class ThemeIds {

    public static int themeResId = 2131951721;
}
