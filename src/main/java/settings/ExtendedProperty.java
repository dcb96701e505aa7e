package settings;

/**
 * A calendar property attribute that pages read, with the value used when it is unset.
 */
public final class ExtendedProperty {
    public final String key;
    public final String defaultValue;

    public ExtendedProperty(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
