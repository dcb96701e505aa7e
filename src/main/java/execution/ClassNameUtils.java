package execution;

/**
 * Class names of data objects as the mappings give them (classname or progid attributes).
 */
public final class ClassNameUtils {
    private ClassNameUtils() {
    }

    /**
     * The bare class name of a ProgID-style name: "XOneDataObject.XoneUser.1" and " XoneUser "
     * both give "XoneUser". Surrounding blanks, the library prefix and a trailing version number
     * are dropped; the case is kept.
     */
    public static String normalize(String className) {
        if (className == null) {
            return null;
        }
        String[] parts = className.trim().split("\\.");
        int last = parts.length - 1;
        while (last > 0 && parts[last].matches("\\d+")) {
            last--;
        }
        return parts[last].trim();
    }
}
