/*
 * Holds an immutable script entry with a language, label, description and enabled flag, identified
 * either by a key or by a value plus data.
 */
package app.script;

public final class ScriptSpec {

    public final ScriptLanguage language;
    public final String key;
    public final Object value;
    public final Object data;
    public final String label;
    public final String description;
    public final boolean enabled;

    /**
     * Key-based form: value and data stay null.
     */
    public ScriptSpec(ScriptLanguage language, String key, String label, String description, boolean enabled) {
        this.language = language;
        this.key = key;
        this.label = label;
        this.description = description;
        this.value = null;
        this.data = null;
        this.enabled = enabled;
    }

    /**
     * Value-based form: key stays null, so a null key shows which constructor built the entry.
     */
    public ScriptSpec(ScriptLanguage language, Object value, Object data, String label, String description, boolean enabled) {
        this.language = language;
        this.key = null;
        this.label = label;
        this.description = description;
        this.value = value;
        this.data = data;
        this.enabled = enabled;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public ScriptLanguage getLanguage() {
        return language;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public Object getData() {
        return data;
    }

}
