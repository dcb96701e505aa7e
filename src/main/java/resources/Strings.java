package resources;

/**
 * Strings of the OpenStreetMap control.
 */
public abstract class Strings {
    public static int menuButtonText = com.pelvera.android.framework.R.string.menuOpen;
}
