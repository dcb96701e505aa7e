package app.map3;

import com.pelvera.android.utils.Utils;

/**
 * Log of the OpenStreetMap control, under the tag GeoUtils logs with.
 */
public abstract class MapLog {

    public static void logError(final CharSequence message) {
        GeoUtils.logError(message);
    }

    public static void log(final CharSequence message) {
        Utils.logLine("XOneOpenStreetMap", String.valueOf(message));
    }
}
