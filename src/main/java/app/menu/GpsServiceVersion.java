package app.menu;

/**
 * The GPS service an app uses, after the gps-service-version attribute of its app node ("v1" or
 * "v2").
 */
public enum GpsServiceVersion {
    VERSION_1,
    VERSION_2;

    /**
     * "v1" or "1" gives VERSION_1; anything else VERSION_2, the default.
     */
    public static GpsServiceVersion fromString(String value) {
        if (value != null && (value.equalsIgnoreCase("v1") || value.equals("1"))) {
            return VERSION_1;
        }
        return VERSION_2;
    }
}
