/*
 * Lists the three script languages, each with a lowercase name and a "name:" prefix, and maps a
 * name or a prefixed string back to its language.
 */
package app.script;

import android.text.TextUtils;

import java.util.Locale;

public enum ScriptLanguage {

    Java("java"),
    Javascript("javascript"),
    Vbscript("vbscript");

    public final String scriptName;
    public final String scriptPrefix;

    ScriptLanguage(String name) {
        scriptName = name;
        scriptPrefix = name + ":";
    }

    public static ScriptLanguage[] allValues() {
        return new ScriptLanguage[] { Java, Javascript, Vbscript };
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getScriptPrefix() {
        return scriptPrefix;
    }

    public static ScriptLanguage fromName(String name, ScriptLanguage defaultLanguage) {
        if (TextUtils.isEmpty(name))
            return defaultLanguage;

        // Names match case-insensitively; an unknown non-empty name throws instead of returning
        // the default.
        name = name.toLowerCase(Locale.US);

        for (ScriptLanguage language : values())
            if (name.equals(language.scriptName))
                return language;

        throw new IllegalArgumentException("Unknown script language " + name);
    }

    /**
     * Prefix matching is case-sensitive and includes the colon, so "javascript:x" does not match
     * Java's "java:" prefix.
     */
    public static ScriptLanguage fromPrefix(String value, ScriptLanguage defaultLanguage) {
        if (!TextUtils.isEmpty(value))
            for (ScriptLanguage language : values())
                if (value.startsWith(language.scriptPrefix))
                    return language;

        return defaultLanguage;
    }

}
