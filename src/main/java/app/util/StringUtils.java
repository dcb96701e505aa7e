package app.util;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the whole runtime: null-safe conversions of script and mapping values
 * to strings and booleans, literal replacements, and the byte forms used by the debugger and the
 * password fields. Several callers reach the same rule under different names.
 */
public abstract class StringUtils
{
    // ---- Object to text. Null stays null. ----

    public static String asString(final Object value)
    {
        return value == null ? null : value.toString();
    }

    public static String toStringValue(final Object value)
    {
        return asString(value);
    }

    public static String toText(final Object value)
    {
        return asString(value);
    }

    public static String toStr(final Object value)
    {
        return asString(value);
    }

    public static String stringValue(final Object value)
    {
        return asString(value);
    }

    public static String toStringOrNull(final Object value)
    {
        return asString(value);
    }

    public static String valueOf(final Object value)
    {
        return asString(value);
    }

    public static String intToString(final int value)
    {
        return Integer.toString(value);
    }

    // ---- Object to text. Null becomes the given default. ----

    public static String asString(final Object value, final String defaultValue)
    {
        return value == null ? defaultValue : value.toString();
    }

    public static String asStringOr(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    public static String asStringOrDefault(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    public static String toStringOr(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    public static String toStringOrDefault(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    public static String toStringOrNull(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    public static String toStrOr(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    public static String toTextOr(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    public static String safeToString(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    public static String safeToStringOr(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    public static String safeString(final Object value, final String defaultValue)
    {
        return asString(value, defaultValue);
    }

    // ---- Object to text. Null becomes "". ----

    public static String safeToString(final Object value)
    {
        return asString(value, "");
    }

    public static String toStringSafe(final Object value)
    {
        return asString(value, "");
    }

    public static String toSafeString(final Object value)
    {
        return asString(value, "");
    }

    public static String safeString(final Object value)
    {
        return asString(value, "");
    }

    public static String toNonNullString(final Object value)
    {
        return asString(value, "");
    }

    public static String toStringOrEmpty(final Object value)
    {
        return asString(value, "");
    }

    public static String nullToEmpty(final String value)
    {
        return value == null ? "" : value;
    }

    public static String orEmpty(final String value)
    {
        return nullToEmpty(value);
    }

    /**
     * The text form of the bundle entry under key, or null when there is none.
     */
    public static String AnyToString(final Bundle bundle, final String key)
    {
        return bundle == null ? null : asString(bundle.get(key));
    }

    // ---- Script arguments ----

    /**
     * The text form of args[index], or defaultValue when the array is too short or the entry is
     * null.
     */
    public static String getArgString(final Object[] args, final int index, final String defaultValue)
    {
        if (args == null || index < 0 || args.length <= index)
            return defaultValue;
        return asString(args[index], defaultValue);
    }

    public static String getArgStringOr(final Object[] args, final int index, final String defaultValue)
    {
        return getArgString(args, index, defaultValue);
    }

    public static String getStringArgument(final Object[] args, final int index, final String defaultValue)
    {
        return getArgString(args, index, defaultValue);
    }

    public static String argAsStringOr(final Object[] args, final int index, final String defaultValue)
    {
        return getArgString(args, index, defaultValue);
    }

    public static String asStringAt(final Object[] args, final int index, final String defaultValue)
    {
        return getArgString(args, index, defaultValue);
    }

    // ---- Emptiness ----

    public static boolean isEmpty(final CharSequence value)
    {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(final CharSequence value)
    {
        return isEmpty(value);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(final CharSequence value)
    {
        if (value == null)
            return true;
        for (int i = 0; i < value.length(); i++)
        {
            if (!Character.isWhitespace(value.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Null or empty text gives defaultValue. Mapping attributes that are not set read as empty.
     */
    public static String defaultIfEmpty(final String value, final String defaultValue)
    {
        return isEmpty(value) ? defaultValue : value;
    }

    public static String orDefault(final String value, final String defaultValue)
    {
        return defaultIfEmpty(value, defaultValue);
    }

    public static String valueOrDefault(final String value, final String defaultValue)
    {
        return defaultIfEmpty(value, defaultValue);
    }

    public static String emptyToDefault(final String value, final String defaultValue)
    {
        return defaultIfEmpty(value, defaultValue);
    }

    public static String ifEmpty(final String value, final String defaultValue)
    {
        return defaultIfEmpty(value, defaultValue);
    }

    public static String nonEmptyOr(final String value, final String defaultValue)
    {
        return defaultIfEmpty(value, defaultValue);
    }

    public static String withDefault(final String value, final String defaultValue)
    {
        return defaultIfEmpty(value, defaultValue);
    }

    public static String stringOr(final Object value, final String defaultValue)
    {
        return defaultIfEmpty(asString(value), defaultValue);
    }

    public static String defaultIfBlank(final String value, final String defaultValue)
    {
        return isBlank(value) ? defaultValue : value;
    }

    /**
     * Returns value when it has text, otherwise throws IllegalArgumentException with message.
     */
    public static String checkNotEmpty(final String value, final String message)
    {
        if (isEmpty(value))
            throw new IllegalArgumentException(message);
        return value;
    }

    // ---- Booleans ----

    /**
     * The one rule behind every boolean read from mappings and scripts: a Boolean is itself,
     * "true" and "false" in any letter case are read as such, whole numbers are true unless 0
     * ("1", "-1", "0"), and null, empty or any other text gives defaultValue.
     */
    public static boolean parseBoolean(final Object value, final boolean defaultValue)
    {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value == null)
            return defaultValue;
        final String text = value.toString().trim();
        if (text.length() == 0)
            return defaultValue;
        if (text.equalsIgnoreCase("true"))
            return true;
        if (text.equalsIgnoreCase("false"))
            return false;
        try
        {
            return Long.parseLong(text) != 0;
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static boolean parseBoolean2(final Object value, final boolean defaultValue)
    {
        return parseBoolean(value, defaultValue);
    }

    public static boolean parseBooleanOr(final Object value, final boolean defaultValue)
    {
        return parseBoolean(value, defaultValue);
    }

    public static boolean getBoolean(final Object value, final boolean defaultValue)
    {
        return parseBoolean(value, defaultValue);
    }

    public static boolean toBoolean(final Object value, final boolean defaultValue)
    {
        return parseBoolean(value, defaultValue);
    }

    public static boolean toBooleanOr(final Object value, final boolean defaultValue)
    {
        return parseBoolean(value, defaultValue);
    }

    public static boolean booleanOr(final Object value, final boolean defaultValue)
    {
        return parseBoolean(value, defaultValue);
    }

    public static boolean toBoolean(final Object value)
    {
        return parseBoolean(value, false);
    }

    public static boolean isTrue(final Object value)
    {
        return parseBoolean(value, false);
    }

    public static boolean safeToBoolean(final Object value)
    {
        return parseBoolean(value, false);
    }

    public static boolean toBooleanValue(final Object value)
    {
        return parseBoolean(value, false);
    }

    /**
     * Like parseBoolean, but the default may be null, so an unset value can stay unset.
     */
    public static Boolean parseBooleanObject(final Object value, final Boolean defaultValue)
    {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value == null)
            return defaultValue;
        final String text = value.toString().trim();
        if (text.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        if (text.equalsIgnoreCase("false"))
            return Boolean.FALSE;
        try
        {
            return Long.parseLong(text) != 0;
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static Boolean toBooleanObject(final Object value, final Boolean defaultValue)
    {
        return parseBooleanObject(value, defaultValue);
    }

    // ---- Comparison ----

    public static boolean areEqual(final Object a, final Object b)
    {
        return Objects.equals(a, b);
    }

    public static boolean safeEquals(final Object a, final Object b)
    {
        return Objects.equals(a, b);
    }

    public static boolean isEqual(final Object a, final Object b)
    {
        return Objects.equals(a, b);
    }

    public static boolean equalsText(final Object a, final Object b)
    {
        return Objects.equals(a, b);
    }

    public static boolean equalsValue(final Object a, final Object b)
    {
        return Objects.equals(a, b);
    }

    public static boolean matchesMask(final String mask, final String value)
    {
        return TextUtils.equals(mask, value);
    }

    public static boolean equalsIgnoreCase(final String a, final String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWith(final String value, final String prefix)
    {
        return value != null && prefix != null && value.startsWith(prefix);
    }

    public static boolean startsWithIgnoreCase(final String value, final String prefix)
    {
        return value != null && prefix != null && value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * True when value is one of items, compared exactly or ignoring letter case.
     */
    public static boolean contains(final String value, final Collection<String> items, final boolean ignoreCase)
    {
        if (value == null || items == null)
            return false;
        for (String item : items)
        {
            if (ignoreCase ? value.equalsIgnoreCase(item) : value.equals(item))
                return true;
        }
        return false;
    }

    // ---- Replacing and trimming. Patterns are literal text, not regular expressions. ----

    public static String replace(final String text, final String search, final String replacement)
    {
        if (text == null || isEmpty(search))
            return text;
        return text.replace(search, replacement == null ? "" : replacement);
    }

    public static String replaceAll(final String text, final String search, final String replacement)
    {
        return replace(text, search, replacement);
    }

    public static String replaceToken(final String text, final String search, final String replacement)
    {
        return replace(text, search, replacement);
    }

    public static String removeAll(final String text, final String search)
    {
        return replace(text, search, "");
    }

    public static String replaceOnce(final String text, final String search, final String replacement)
    {
        if (text == null || isEmpty(search))
            return text;
        final int idx = text.indexOf(search);
        if (idx < 0)
            return text;
        return text.substring(0, idx) + (replacement == null ? "" : replacement) + text.substring(idx + search.length());
    }

    public static String replaceIgnoreCase(final String text, final String search, final String replacement)
    {
        if (text == null || isEmpty(search))
            return text;
        return Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE)
                .matcher(text)
                .replaceAll(Matcher.quoteReplacement(replacement == null ? "" : replacement));
    }

    /**
     * Replaces a leading prefix, matched ignoring letter case, so "HTTP://x" with "http" gives
     * "http://x". Text without the prefix comes back unchanged.
     */
    public static String replacePrefix(final String text, final String prefix, final String replacement)
    {
        if (!startsWithIgnoreCase(text, prefix))
            return text;
        return (replacement == null ? "" : replacement) + text.substring(prefix.length());
    }

    /**
     * Removes every character of chars wherever it appears: ("12-34#5", "#-") gives "12345".
     */
    public static String stripChars(final String text, final String chars)
    {
        if (text == null || isEmpty(chars))
            return text;
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            if (chars.indexOf(c) < 0)
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Removes the characters of chars from both ends only: ("'a''b'", "'") gives "a''b".
     */
    public static String strip(final String text, final String chars)
    {
        if (text == null || isEmpty(chars))
            return text;
        int start = 0;
        int end = text.length();
        while (start < end && chars.indexOf(text.charAt(start)) >= 0)
            start++;
        while (end > start && chars.indexOf(text.charAt(end - 1)) >= 0)
            end--;
        return text.substring(start, end);
    }

    public static String trimChars(final String text, final String chars)
    {
        return strip(text, chars);
    }

    public static String trimSeparator(final String text, final String separator)
    {
        return strip(text, separator);
    }

    public static String trimSeparatorSequence(final CharSequence text, final String separator)
    {
        return strip(text == null ? null : text.toString(), separator);
    }

    /**
     * The text before the first separator, or the whole text when there is none.
     */
    public static String substringBefore(final String text, final String separator)
    {
        if (text == null || separator == null)
            return text;
        final int idx = text.indexOf(separator);
        return idx < 0 ? text : text.substring(0, idx);
    }

    public static String removePrefix(final String text, final String prefix)
    {
        if (text != null && prefix != null && text.startsWith(prefix))
            return text.substring(prefix.length());
        return text;
    }

    public static String removeSuffix(final String text, final String suffix)
    {
        if (text != null && suffix != null && text.endsWith(suffix))
            return text.substring(0, text.length() - suffix.length());
        return text;
    }

    /**
     * Appends suffix unless the text already ends with it.
     */
    public static String ensureSuffix(final String text, final String suffix)
    {
        if (text == null)
            return suffix;
        if (suffix == null || text.endsWith(suffix))
            return text;
        return text + suffix;
    }

    public static String appendSuffix(final String text, final String suffix)
    {
        return ensureSuffix(text, suffix);
    }

    public static String join(final String text, final String suffix)
    {
        return ensureSuffix(text, suffix);
    }

    /**
     * Surrounds the value with quote, doubling any quote inside it: ("O'Neil", "'") gives
     * "'O''Neil'".
     */
    public static String quote(final String value, final String quote)
    {
        final String text = value == null ? "" : value;
        return quote + text.replace(quote, quote + quote) + quote;
    }

    public static String clean(final String text)
    {
        return text == null ? null : text.trim();
    }

    public static String normalize(final String text)
    {
        return text == null ? null : text.trim();
    }

    /**
     * Splits on every separator and keeps empty parts: ("a,,b,", ',') gives "a", "", "b", "".
     */
    public static String[] split(final String text, final char separator)
    {
        if (text == null)
            return new String[0];
        final List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == separator)
            {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    public static int countChar(final String text, final char c)
    {
        if (text == null)
            return 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == c)
                count++;
        }
        return count;
    }

    /**
     * The rest of second from the first index where it differs from first: ("abc", "abxyz")
     * gives "xyz", and equal texts give "".
     */
    public static String difference(final String first, final String second)
    {
        if (first == null)
            return second;
        if (second == null)
            return first;
        int i = 0;
        while (i < first.length() && i < second.length() && first.charAt(i) == second.charAt(i))
            i++;
        if (i == first.length() && i == second.length())
            return "";
        return second.substring(i);
    }

    /**
     * Removes every entry equal to item from a comma-separated list: ("1,2,3", "2") gives "1,3".
     */
    public static String removeFromList(final String list, final String item)
    {
        if (list == null || item == null)
            return list;
        final StringBuilder sb = new StringBuilder();
        for (String entry : split(list, ','))
        {
            if (entry.trim().equals(item.trim()))
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(entry);
        }
        return sb.toString();
    }

    // ---- Characters, numbers and names ----

    public static boolean isDigit(final char c)
    {
        return c >= '0' && c <= '9';
    }

    /**
     * The characters a number may be written with: digits, sign and decimal point.
     */
    public static boolean isNumericChar(final char c)
    {
        return isDigit(c) || c == '.' || c == '-' || c == '+';
    }

    public static boolean isNumber(final String text)
    {
        if (isBlank(text))
            return false;
        try
        {
            Double.parseDouble(text.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * True for the words a formula uses as values rather than field names (true, false, null,
     * nothing, empty) and for names already in brackets.
     */
    public static boolean isLiteral(final String name)
    {
        if (isEmpty(name))
            return false;
        if (name.startsWith("[") && name.endsWith("]"))
            return true;
        final String lower = name.toLowerCase(Locale.US);
        return lower.equals("true") || lower.equals("false") || lower.equals("null")
                || lower.equals("nothing") || lower.equals("empty");
    }

    // ---- Colours ----

    /**
     * A "#RRGGBB" or "#AARRGGBB" colour, or one of the names Color.parseColor knows. Text it
     * cannot read throws IllegalArgumentException.
     */
    public static int parseColor(final String value)
    {
        return Color.parseColor(value.trim());
    }

    /**
     * As parseColor, but null, empty or unreadable text gives defaultValue.
     */
    public static int parseColorOr(final String value, final int defaultValue)
    {
        if (isBlank(value))
            return defaultValue;
        try
        {
            return parseColor(value);
        }
        catch (IllegalArgumentException e)
        {
            return defaultValue;
        }
    }

    public static int parseColor(final String value, final int defaultValue)
    {
        return parseColorOr(value, defaultValue);
    }

    public static int toColor(final String value, final int defaultValue)
    {
        return parseColorOr(value, defaultValue);
    }

    public static Integer parseColorNullable(final String value, final Integer defaultValue)
    {
        if (isBlank(value))
            return defaultValue;
        try
        {
            return parseColor(value);
        }
        catch (IllegalArgumentException e)
        {
            return defaultValue;
        }
    }

    // ---- Dates ----

    /**
     * The current local time as "yyyy-MM-dd HH:mm:ss", the form written into the replica queue.
     */
    public static String currentTimestamp()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Reads a date, with an optional time, through CalendarUtils.parseCalendar. Text it cannot
     * read throws; empty text throws IllegalArgumentException.
     */
    public static Calendar parseDate(final Object localeData, final String value)
    {
        final Calendar calendar = CalendarUtils.parseCalendar(value);
        if (calendar == null)
            throw new IllegalArgumentException("Empty date");
        return calendar;
    }

    public static Calendar parseDateWithMode(final Object localeData, final String value, final int mode)
    {
        return parseDate(localeData, value);
    }

    /**
     * Reads a date in the order of an application datemask ("dmy", "mdy" or "ymd"; an empty mask
     * means "dmy"), with any of '/', '-' or '.' between the parts and an optional
     * "HH:mm[:ss]" after a space or 'T'. A four-digit first part is always read as the year.
     */
    public static Calendar toDate(final String mask, final String value)
    {
        String text = value.trim();
        String timePart = null;
        final int sep = text.indexOf(' ') > 0 ? text.indexOf(' ') : text.indexOf('T');
        if (sep > 0)
        {
            timePart = text.substring(sep + 1).trim();
            text = text.substring(0, sep);
        }
        final String[] parts = text.split("[/\\-.]");
        if (parts.length < 3)
            throw new IllegalArgumentException("Invalid date: " + value);

        String order = isEmpty(mask) ? "dmy" : mask.toLowerCase(Locale.US);
        if (parts[0].trim().length() == 4)
            order = "ymd";
        int day = 1, month = 1, year = 1970;
        for (int i = 0; i < 3 && i < order.length(); i++)
        {
            final int n = Integer.parseInt(parts[i].trim());
            switch (order.charAt(i))
            {
                case 'd': day = n; break;
                case 'm': month = n; break;
                case 'y': year = n; break;
            }
        }

        int hour = 0, minute = 0, second = 0;
        if (!isEmpty(timePart))
        {
            final String[] t = timePart.split(":");
            hour = Integer.parseInt(t[0].trim());
            if (t.length > 1) minute = Integer.parseInt(t[1].trim());
            if (t.length > 2) second = (int) Double.parseDouble(t[2].trim());
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar;
    }

    // ---- Bytes ----

    public static Charset utf8()
    {
        return StandardCharsets.UTF_8;
    }

    public static byte[] toBytes(final String text)
    {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] stringToBytes(final String text)
    {
        return toBytes(text);
    }

    public static byte[] getBytes(final String text)
    {
        return toBytes(text);
    }

    public static String bytesToString(final byte[] data)
    {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Text of a NUL-terminated byte field: stops at the first 0 byte.
     */
    public static String fromBytes(final byte[] data)
    {
        if (data == null)
            return null;
        int length = 0;
        while (length < data.length && data[length] != 0)
            length++;
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    public static String toStringUtf8(final byte[] data)
    {
        return bytesToString(data);
    }

    /**
     * Key material from an ini setting: the text's bytes, or fallback when the text is empty,
     * cut or zero-padded to length bytes.
     */
    public static byte[] toKeyBytes(final String value, final byte[] fallback, final int length)
    {
        final byte[] source = isEmpty(value) ? fallback : value.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(source, length);
    }

    /**
     * Text form of a hash: "hex" gives lowercase hexadecimal, "base64" (and an empty encoding)
     * gives Base64 without line breaks, any other name gives the bytes read as UTF-8.
     */
    public static String encode(final byte[] data, final String encoding)
    {
        if ("hex".equalsIgnoreCase(encoding))
        {
            final StringBuilder sb = new StringBuilder(data.length * 2);
            for (byte b : data)
                sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            return sb.toString();
        }
        if (isEmpty(encoding) || "base64".equalsIgnoreCase(encoding))
            return Base64.encodeToString(data, Base64.NO_WRAP);
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String encodeBytes(final byte[] data, final String encoding)
    {
        return encode(data, encoding);
    }

    /**
     * The inverse of encode: the stored text's bytes are decoded with the same encoding name and
     * read as UTF-8.
     */
    public static String decode(final byte[] data, final String encoding)
    {
        if ("hex".equalsIgnoreCase(encoding))
        {
            final String hex = new String(data, StandardCharsets.US_ASCII);
            final byte[] out = new byte[hex.length() / 2];
            for (int i = 0; i < out.length; i++)
                out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            return new String(out, StandardCharsets.UTF_8);
        }
        if (isEmpty(encoding) || "base64".equalsIgnoreCase(encoding))
            return new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Writes each char of text as its low 8 bits into target from offset on, one byte per char.
     */
    public static void encodeInto(final String text, final byte[] target, final int offset)
    {
        for (int i = 0; i < text.length(); i++)
            target[offset + i] = (byte) text.charAt(i);
    }

    /**
     * Writes each char as its low 8 bits, without length or terminator; the debugger protocol
     * adds the 0 byte itself.
     */
    public static void writeString(final String text, final OutputStream out) throws IOException
    {
        if (text == null)
            return;
        for (int i = 0; i < text.length(); i++)
            out.write((byte) text.charAt(i));
    }

    public static void writeStringTo(final String text, final OutputStream out) throws IOException
    {
        writeString(text, out);
    }

    public static void writeTo(final String text, final OutputStream out) throws IOException
    {
        writeString(text, out);
    }

    /**
     * Reads one byte per char from offset. A negative length reads up to the first 0 byte or the
     * end of data.
     */
    public static String readString(final byte[] data, final int offset, final int length)
    {
        final StringBuilder sb = new StringBuilder();
        final int end = length < 0 ? data.length : Math.min(data.length, offset + length);
        for (int i = offset; i < end; i++)
        {
            if (length < 0 && data[i] == 0)
                break;
            sb.append((char) (data[i] & 0xFF));
        }
        return sb.toString();
    }
}
