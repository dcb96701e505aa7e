package scripting;

/**
 * Names of the mappings attributes that hold script event handlers ("onclick", "onchange", ...).
 */
public final class ScriptAttributes {

    private ScriptAttributes() {
    }

    /**
     * An event attribute is "on" followed by the event name.
     */
    public static boolean isEventAttribute(String attributeName) {
        return attributeName != null
                && attributeName.length() > 2
                && attributeName.regionMatches(true, 0, "on", 0, 2)
                && Character.isLetter(attributeName.charAt(2));
    }
}
