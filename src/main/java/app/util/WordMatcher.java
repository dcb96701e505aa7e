package app.util;

import java.util.regex.Pattern;

/**
 * A word token: a letter or underscore followed by letters, digits or underscores.
 */
public final class WordMatcher {

    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private WordMatcher() {
    }

    public static boolean matches(String text) {
        return text != null && WORD.matcher(text).matches();
    }
}
