package resources;

/**
 * Drawables of the Google map marker list.
 */
public abstract class MarkerDrawables {
    public static int defaultImage = com.pelvera.android.framework.R.drawable.default_image;
    public static int headerBackground = com.pelvera.android.framework.R.drawable.button_background;
}
