package resources;

/**
 * Drawables of the map controls: markers and the user location icons come with osmdroid.
 */
public abstract class DefaultIcons {
    public static int defaultMarker = org.osmdroid.library.R.drawable.marker_default;
    public static int markerIcon = org.osmdroid.library.R.drawable.marker_default;
    public static int location = org.osmdroid.library.R.drawable.person;
    public static int direction = org.osmdroid.library.R.drawable.round_navigation_white_48;
    public static int menuButtonBackground = com.pelvera.android.framework.R.drawable.button_background;
}
