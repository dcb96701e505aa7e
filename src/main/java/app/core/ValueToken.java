/*
 * Classifies one script token as a word, a quoted string, a number or other, and stores its value
 * in converted form. From text, the checks run in this order: WordMatcher (value lowercased with
 * Locale.US), single-quote wrapping (quotes stripped after trimming), long, then double. Anything
 * else keeps the original CharSequence and, when it reads as [name], records name in listName.
 * From an Object, another ValueToken is copied field by field, and a Number is kept as is, tested
 * after the word check. Exactly one of the four final flags is true, while value and listName stay
 * public and mutable.
 */
package app.core;

import android.text.TextUtils;

import app.util.WordMatcher;

import java.util.Locale;

public final class ValueToken {
    public Object value;
    public String listName;
    public final boolean isWord;
    public final boolean isOther;
    public final boolean isQuoted;
    public final boolean isNumeric;
    public ValueToken(CharSequence text) {
        if (text == null) {
            throw new IllegalArgumentException("Token cannot be null");
        }
        if (WordMatcher.matches(text.toString())) {
            value = text.toString().toLowerCase(Locale.US);
            isWord = true;
            isOther = false;
            isQuoted = false;
            isNumeric = false;
        } else if (isQuotedString(text)) {
            value = unquote(text.toString().trim());
            isQuoted = true;
            isWord = false;
            isOther = false;
            isNumeric = false;
        } else if (isLong(text)) {
            value = Long.parseLong(text.toString());
            isNumeric = true;
            isQuoted = false;
            isWord = false;
            isOther = false;
        } else if (isDouble(text)) {
            // Double.parseDouble trims whitespace and accepts exponents, so " 7 " reaching here
            // becomes 7.0 and the overflowing text above becomes 1.0E20.
            value = Double.parseDouble(text.toString());
            isNumeric = true;
            isQuoted = false;
            isWord = false;
            isOther = false;
        } else {
            // Keeps the CharSequence itself, not a String; getStringValue and isList go through
            // toString. Nothing is trimmed, so "[items]" sets listName to items but " [items]"
            // sets none.
            value = text;
            isOther = true;
            isNumeric = false;
            isQuoted = false;
            isWord = false;
            if (isList()) {
                listName = parseListName();
            }
        }
    }

    public static boolean isDouble(CharSequence text) {
        if (text == null) {
            return false;
        }
        try {
            Double.parseDouble(text.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isQuotedString(Object value) {
		boolean result;
        if (value == null) {
            return false;
        }

        String token = value.toString();
		if (TextUtils.isEmpty(token)) {
			result = false;
        } else {
            token = token.trim();
			result = token.length() > 1 && token.startsWith("'") && token.endsWith("'");
        }
		return result;
    }

    public static boolean isLong(CharSequence text) {
        if (text == null) {
            return false;
        }
        try {
            Long.parseLong(text.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Drops the first and last characters whatever they are; fewer than two characters throws
     * StringIndexOutOfBoundsException, which the constructors avoid by calling it only after
     * isQuotedString has seen more than one character.
     */
    public static String unquote(CharSequence text) {
        // Remove leading and trailing quotes
        String str = text.toString();
        return str.substring(1, str.length() - 1);
    }

    /**
     * listName is set only at construction or by a direct field write, so it does not follow
     * setValue, whereas isList reads the current value.
     */
    public String getListName() {
        return listName;
    }

    public String getStringValue() {
        Object obj = value;
        if (obj == null) {
            return null;
        }
        return obj.toString();
    }

    public Object getValue() {
        return value;
    }

    public boolean isOther() {
        return isOther;
    }

    public boolean isNumeric() {
        return isNumeric;
    }

    public boolean isWord() {
        return isWord;
    }

    public boolean isQuoted() {
        return isQuoted;
    }

    public boolean isList() {
		boolean result;
        String str = getStringValue();
        if (str == null) {
			result = false;
        } else {
			result = str.startsWith("[") && str.endsWith("]");
        }
		return result;
    }

    public final String parseListName() {
        // Remove square brackets
        String str = value.toString();
        return str.substring(1, str.length() - 1);
    }

    /**
     * Changes only value: the flags and listName keep describing the token as built, so isNumeric
     * can stay true while value holds a String.
     */
    public void setValue(Object obj) {
        value = obj;
    }

    /**
     * Has no null check, so a null Number leaves value null with isNumeric true.
     */
    public ValueToken(Number number) {
        value = number;
        isNumeric = true;
        isQuoted = false;
        isOther = false;
        isWord = false;
    }

	/**
	 * Java picks the CharSequence constructor for a String and the Number one for a Number, so
	 * those reach here only through a static type of Object. A String "12" that WordMatcher
	 * rejects then becomes an other token holding "12", since nothing here parses numbers.
	 */
	public ValueToken(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("Token cannot be null");
		}
		if (object instanceof ValueToken) {
			ValueToken valueToken = (ValueToken) object;
			value = valueToken.value;
			listName = valueToken.listName;
			isWord = valueToken.isWord;
			isOther = valueToken.isOther;
			isQuoted = valueToken.isQuoted;
			isNumeric = valueToken.isNumeric;
        } else if (WordMatcher.matches(object.toString())) {
			value = object.toString().toLowerCase(Locale.US);
			isWord = true;
			isQuoted = false;
			isOther = false;
			isNumeric = false;
		} else if (object instanceof Number) {
			value = object;
			isNumeric = true;
			isQuoted = false;
			isOther = false;
			isWord = false;
		} else if (isQuotedString(object)) {
			value = unquote(object.toString().trim());
			isQuoted = true;
			isWord = false;
			isOther = false;
			isNumeric = false;
		} else {
			value = object;
			isOther = true;
			isNumeric = false;
			isQuoted = false;
			isWord = false;
			if (isList()) {
				listName = parseListName();
			}
        }
    }
}
