package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Value conversions of the JSON data source.
 */
public final class ValueUtils {

    private ValueUtils() {
    }

    public static boolean parseBoolean(Object value, boolean defaultValue) {
        return StringUtils.parseBoolean(value, defaultValue);
    }

    /**
     * ISO 8601 local date-time text of a Date or Calendar; other values as text, null as null.
     */
    public static String formatDate(Object value) {
        if (value instanceof Calendar) {
            value = ((Calendar) value).getTime();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format((Date) value);
        }
        return value == null ? null : value.toString();
    }
}
