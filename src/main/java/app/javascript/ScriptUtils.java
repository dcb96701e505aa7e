/*
 * Static helpers that read typed values from Rhino script objects, write values into them, and
 * turn script and Java values into JSON text. Most getters return the caller's default for a null
 * object or an empty or missing key, while the require methods throw IllegalArgumentException
 * instead. Serialization starts at toJsonStringFormatted and goes to appendJsonValue, which
 * dispatches to appendJsonArray, appendJsonMap and appendJsonNativeObject; these call back into it
 * for every nested value. Every key and text value passes through escapeJsonString. The
 * JSONObject, JSONArray, Bundle and Intent converters parse that text with org.json.
 */
package app.javascript;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.javascript.objects.ScriptCertificate;
import com.pelvera.android.javascript.objects.ScriptPrivateKey;
import com.pelvera.android.javascript.objects.ScriptPublicKey;
import com.pelvera.interfaces.IXoneObject;

import app.error.Throwables;
import app.util.BundleUtils;
import app.util.IntentUtils;
import app.util.StringUtils;
import app.util.ValueConverter;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.NativeObject;

public abstract class ScriptUtils {
    /**
     * Regexes for a backslash, newline, carriage return, tab, form feed and double quote, paired
     * by index with escapeReplacements. The backslash comes first so that backslashes inserted by
     * later passes are not doubled again.
     */
    public static final Pattern[] escapePatterns = new Pattern[]{
            Pattern.compile("\\\\"),
            Pattern.compile("\\n"),
            Pattern.compile("\\r"),
            Pattern.compile("\\t"),
            Pattern.compile("\\f"),
            Pattern.compile("\\\"")
    };

    /**
     * Replacement texts for escapePatterns, passed through Matcher.quoteReplacement so that
     * replaceAll inserts each backslash literally. For example, a tab character becomes the two
     * characters backslash and t.
     */
    public static final String[] escapeReplacements = {
            Matcher.quoteReplacement("\\\\"),
            Matcher.quoteReplacement("\\n"),
            Matcher.quoteReplacement("\\r"),
            Matcher.quoteReplacement("\\t"),
            Matcher.quoteReplacement("\\f"),
            Matcher.quoteReplacement("\\\"")
    };

    /**
     * Accepts either a Java PrivateKey or a ScriptPrivateKey wrapper, unwrapping the latter with
     * getObject. Any other value, a missing key, a null object or an empty key gives null.
     */
    public static PrivateKey getPrivateKey(NativeObject obj, String key) {
        final Object result = getRawOr(obj, key, null);
        if (result instanceof PrivateKey) {
            return (PrivateKey) result;
        }
        if (result instanceof ScriptPrivateKey) {
            return ((ScriptPrivateKey) result).getObject();
        }
        return null;
    }

    /**
     * Accepts either a Java PublicKey or a ScriptPublicKey wrapper, unwrapping the latter with
     * getObject. Every other case gives null.
     */
    public static PublicKey getPublicKey(NativeObject obj, String key) {
        final Object result = getRawOr(obj, key, null);
        if (result instanceof PublicKey) {
            return (PublicKey) result;
        }
        if (result instanceof ScriptPublicKey) {
            return ((ScriptPublicKey) result).getObject();
        }
        return null;
    }

    /**
     * Only the null-object and empty or missing key cases are handled here; converting the value,
     * and falling back when that fails, is left to ValueConverter.toShortOr.
     */
    public static final short getShort(NativeObject obj, String key, short defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (!obj.containsKey(key)) {
            return defaultValue;
        }
        final Object result = obj.get(key);
        return ValueConverter.toShortOr(result, defaultValue);
    }

    /**
     * Shorthand for getStringOr with an empty default, so absent keys read as the empty string.
     */
    public static final String getStringOrEmpty(NativeObject obj, String key) {
        return getStringOr(obj, key, "");
    }

    /**
     * The default is used only for a null object or an empty or absent key. A present key always
     * yields StringUtils.safeToString of its value, even when that value is not a string.
     */
    public static final String getStringOr(NativeObject obj, String key, String defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final Object result = obj.get(key);
        return StringUtils.safeToString(result);
    }

    /**
     * Only a NativeArray value replaces the default, with each element converted by
     * StringUtils.safeToString. A present value of any other type, such as a lone string, still
     * returns defaultValue. An empty script array gives a zero-length array, not the default.
     */
    public static final String[] getStringArray(NativeObject obj, String key, String[] defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (obj.containsKey(key)) {
            final Object result = obj.get(key);
            if (result instanceof NativeArray) {
                NativeArray array = (NativeArray) result;
                int size = array.size();
                defaultValue = new String[size];
                for (int x = 0; x < size; x++) {
                    defaultValue[x] = StringUtils.safeToString(array.get(x));
                }
            }
        }
        return defaultValue;
    }

    /**
     * Broader than getStringArray: a single string becomes a one-element array, so 'a' and ['a']
     * give the same result. A NativeArray is converted element by element with
     * StringUtils.safeToString. A java.util.List keeps null elements as null and uses toString for
     * the rest. Other types return defaultValue.
     */
    public static final String[] getStringArrayOrList(NativeObject obj, String key, String[] defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (obj.containsKey(key)) {
            final Object result = obj.get(key);
            if (result instanceof CharSequence) {
                return new String[]{result.toString()};
            } else if (result instanceof NativeArray) {
                NativeArray array = (NativeArray) result;
                int size = array.size();
                defaultValue = new String[size];
                for (int x = 0; x < size; x++) {
                    defaultValue[x] = StringUtils.safeToString(array.get(x));
                }
            } else if (result instanceof List) {
                List array = (List) result;
                int size = array.size();
                defaultValue = new String[size];
                for (int x = 0; x < size; x++) {
                    final Object o = array.get(x);
                    defaultValue[x] = (o == null ? null : o.toString());
                }
            }
        }
        return defaultValue;
    }

    /**
     * Builds a new ArrayList of the elements' string forms when the value is a NativeArray. Any
     * other value keeps defaultValue, which may be null.
     */
    public static final List getList(NativeObject obj, String key, List defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (obj.containsKey(key)) {
            final Object result = obj.get(key);
            if (result instanceof NativeArray) {
                NativeArray array = (NativeArray) result;
                int size = array.size();
                defaultValue = new ArrayList(size);
                for (int x = 0; x < size; x++) {
                    defaultValue.add(StringUtils.safeToString(array.get(x)));
                }
            }
        }
        return defaultValue;
    }

    /**
     * Tries the keys in the given order and returns the first whose text is non-empty. For keys
     * title and name, with title empty and name Box, the result is Box. Empty keys are skipped
     * through getStringOr. When nothing matches, or the object is null, the result is the empty
     * string, never null.
     */
    public static final String getFirstNonEmptyString(NativeObject obj, String... keys) {
        if (obj == null) {
            return "";
        }

        for (String key : keys) {
            final String result = getStringOr(obj, key, "");
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
        }
        return "";
    }

    /**
     * Same conversion as getList, but into a LinkedHashSet, so duplicates collapse while
     * first-seen order stays: ['b','a','b'] gives b then a.
     */
    public static final Set getLinkedSet(NativeObject obj, String key, Set defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (obj.containsKey(key)) {
            final Object result = obj.get(key);
            if (result instanceof NativeArray) {
                NativeArray array = (NativeArray) result;
                int size = array.size();
                defaultValue = new LinkedHashSet(size);
                for (int x = 0; x < size; x++) {
                    defaultValue.add(StringUtils.safeToString(array.get(x)));
                }
            }
        }
        return defaultValue;
    }

    /**
     * Like getLinkedSet, but the HashSet keeps no iteration order. Duplicate strings still
     * collapse to one entry.
     */
    public static final Set getHashSet(NativeObject obj, String key, Set defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (obj.containsKey(key)) {
            final Object result = obj.get(key);
            if (result instanceof NativeArray) {
                NativeArray array = (NativeArray) result;
                int size = array.size();
                defaultValue = new HashSet(size);
                for (int x = 0; x < size; x++) {
                    defaultValue.add(StringUtils.safeToString(array.get(x)));
                }
            }
        }
        return defaultValue;
    }

    /**
     * Each put method in this class silently does nothing for a null object or an empty key, so
     * callers get no signal that the value was dropped.
     */
    public static final void putBoolean(NativeObject obj, String key, boolean value) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }

        ScriptableObject.putProperty(obj, key, value);
    }

    /**
     * Stores the long through JsConversions.longToScriptableDate. The property therefore holds the
     * converted object, not the plain number that putLong would store.
     */
    public static final void putLongValue(NativeObject obj, String key, long value) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }
        final Object date = JsConversions.longToScriptableDate(value);
        ScriptableObject.putProperty(obj, key, date);
    }

    public static final void putDouble(NativeObject obj, String key, double value) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }
        ScriptableObject.putProperty(obj, key, value);
    }

    public static final void putFloat(NativeObject obj, String key, float value) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }
        ScriptableObject.putProperty(obj, key, value);
    }

    public static final void putInt(NativeObject obj, String key, int value) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }
        ScriptableObject.putProperty(obj, key, value);
    }

    public static final void putLong(NativeObject obj, String key, long value) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }
        ScriptableObject.putProperty(obj, key, value);
    }

    public static final void putArray(NativeObject obj, String key, NativeArray value) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }
        ScriptableObject.putProperty(obj, key, value);
    }

    public static final void putObject(NativeObject obj, String key, Object value) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }
        ScriptableObject.putProperty(obj, key, value);
    }

    /**
     * Strict counterpart of getDouble. Instead of returning a default it throws
     * IllegalArgumentException, checking in turn for a null object, an empty key, a missing key, a
     * null value and an undefined value, each with its own message.
     */
    public static final double requireDouble(NativeObject obj, String key) {
        if (obj == null) {
            throw new IllegalArgumentException("Empty object");
        }
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty property name");
        }

        if (!obj.containsKey(key)) {
            throw new IllegalArgumentException("Property " + key + " is missing");
        }

        final Object result = obj.get(key);
        if (result == null) {
            throw new IllegalArgumentException("Property " + key + " is null");
        }
        if (result instanceof Undefined) {
            throw new IllegalArgumentException("Property " + key + " is undefined");
        }

        // Any Number is widened to double. A CharSequence is trimmed and parsed, so ' 3.5 ' gives
        // 3.5, while 'abc' throws with the NumberFormatException as its cause. Booleans and other
        // types fall through to the final exception.
        if (result instanceof Number) {
            return ((Number) result).doubleValue();
        }
        if (result instanceof CharSequence) {
            String numberValue = result.toString().trim();
            if (TextUtils.isEmpty(numberValue)) {
                throw new IllegalArgumentException("Empty value for property " + key);
            }
            double value;
            try {
                value = Double.parseDouble(numberValue);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number value " + numberValue + " for property " + key, e);
            }
            return value;
        }

        throw new IllegalArgumentException("Unknown value of type " + result.getClass().getSimpleName() + " for property " + key);
    }

    public static final void putString(NativeObject obj, String key, String value) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }

        ScriptableObject.putProperty(obj, key, value);
    }

    /**
     * A null or empty value is replaced by defaultValue before storing. defaultValue itself is
     * stored as given, even if it is null.
     */
    public static final void putStringOrDefault(NativeObject obj, String key, String value, String defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return;
        }

        final String finalValue = (TextUtils.isEmpty(value) ? defaultValue : value);
        ScriptableObject.putProperty(obj, key, finalValue);
    }

    /**
     * Same sequence of checks as requireDouble, but only numbers and strings are accepted. Numbers
     * are turned to text with toString, so a Double 5.0 becomes '5.0', not '5'.
     */
    public static final String requireString(NativeObject obj, String key) {
        if (obj == null) {
            throw new IllegalArgumentException("Empty object");
        }
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty property name");
        }

        if (!obj.containsKey(key)) {
            throw new IllegalArgumentException("Property " + key + " is missing");
        }

        final Object result = obj.get(key);
        if (result == null) {
            throw new IllegalArgumentException("Property " + key + " is null");
        }
        if (result instanceof Undefined) {
            throw new IllegalArgumentException("Property " + key + " is undefined");
        }
        if (result instanceof Number || result instanceof CharSequence) {
            return result.toString();
        }
        throw new IllegalArgumentException("Unknown value of type " + result.getClass().getSimpleName() + " for property " + key);
    }

    /**
     * Writes two spaces per level, so indent 3 writes six spaces. An indent of 0 or less,
     * including the compact-mode value -1, writes nothing.
     */
    public static final void appendIndent(StringBuilder builder, int indent) {
        for (int i = indent - 1; i >= 0; i--) {
            builder.append("  ");
        }
    }

    /**
     * An indent of -1 means compact output with no newlines or indentation; 0 or more means pretty
     * output at that nesting depth. startedIfs is true when the value starts its own line, as
     * array elements do, so indentation is written first. Map and object values follow their key
     * on the same line and pass false.
     */
    public static final void appendJsonValue(StringBuilder builder, Object val, boolean startedIfs, int indent) {
        if (startedIfs) {
            appendIndent(builder, indent);
        }

        if (val == null) {
            builder.append("null");
        } else if (val instanceof Number) {
            // Numbers and booleans are written through their Java toString, without quotes.
            builder.append(val);
        } else if (val instanceof Boolean) {
            builder.append(val);
        } else if (val instanceof Date) {
            // Dates are written as {"$date": millis}
            final Map map = new HashMap();
            // With indent -1, a Date of 1000 ms is written as {"$date":1000}. The key goes through
            // appendJsonMap and is escaped like any other key.
            map.put("$date", ((Date) val).getTime());
            appendJsonMap(builder, map, indent);
        } else if (val instanceof Collection) {
            // Collection is tested before Map and ScriptableObject, so a value that is both kinds
            // is written as an array.
            appendJsonArray(builder, (Collection) val, indent);
        } else if (val instanceof Map) {
            appendJsonMap(builder, (Map) val, indent);
        } else if (val instanceof ScriptableObject) {
            final ScriptableObject nativeObject = (ScriptableObject) val;
            final String className = nativeObject.getClassName();
            // A script Date is unwrapped by calling its getTime method and re-dispatched as a Java
            // Date with startedIfs false, since any indentation was already written above. If
            // getTime does not return a Number, the object is written field by field instead.
            if (className.equals("Date")) {
                Object millis = ScriptableObject.callMethod(nativeObject, "getTime", null);
                if (millis instanceof Number) {
                    final Date date = new Date(((Number) millis).longValue());
                    appendJsonValue(builder, date, false, indent);
                    return;
                }
            }
            appendJsonNativeObject(builder, nativeObject, indent);
        } else {
            // Every remaining type, including strings and characters, is written as the quoted,
            // escaped text of its toString.
            builder.append('\"');
            builder.append(escapeJsonString(val.toString()));
            builder.append('\"');
        }
    }

    /**
     * Pretty mode puts each element on its own line, one level deeper. [1,2] at indent 0 gives
     * '[', newline, two spaces and 1, comma, newline, two spaces and 2, newline, then ']'. Compact
     * mode gives [1,2]. An empty collection at depth 0 gives [].
     */
    public static final void appendJsonArray(StringBuilder builder, Collection array, int indent) {
        builder.append('[');
        final Iterator it = array.iterator();
        // The first element is handled outside the loop, so commas go only between elements and
        // never after the last.
        if (it.hasNext()) {
            if (indent > -1) {
                builder.append('\n');
            }
            final int nextIndent = indent > -1 ? indent + 1 : -1;
            final Object next = it.next();
            appendJsonValue(builder, next, true, nextIndent);
            while (it.hasNext()) {
                builder.append(',');
                if (indent > -1) {
                    builder.append('\n');
                }
                appendJsonValue(builder, it.next(), true, nextIndent);
            }
            if (indent > -1) {
                builder.append('\n');
            }
        }
        // The closing bracket is indented to the array's own depth, so it lines up with the start
        // of the line that opened it.
        if (indent > -1) {
            appendIndent(builder, indent);
        }
        builder.append(']');
    }

    /**
     * Writes entries as "key": value, with each key turned to text by toString and escaped. Pretty
     * mode puts each entry on its own line at indent + 1, with a space after the colon: {a=1} at
     * indent 0 gives '{', newline, two spaces, "a": 1, newline, '}'. Compact mode gives {"a":1}.
     * Entries follow the map's iteration order.
     */
    public static final void appendJsonMap(StringBuilder builder, Map map, int indent) {
        builder.append('{');
        final Iterator it = map.entrySet().iterator();
        if (it.hasNext()) {
            if (indent > -1) {
                builder.append('\n');
            }
            // Nested values get indent + 1, so their closing brackets line up with their key. In
            // compact mode -1 is passed on unchanged.
            final int fieldIndent = (indent > -1 ? indent + 1 : -1);
            final Map.Entry entry = (Map.Entry) it.next();
            final String key = entry.getKey().toString();
            final Object value = entry.getValue();
            if (indent > -1) {
                appendIndent(builder, indent + 1);
            }

            builder.append('\"');
            builder.append(escapeJsonString(key));
            builder.append("\":");
            if (indent > -1) {
                builder.append(' ');
            }
            appendJsonValue(builder, value, false, fieldIndent);
            while (it.hasNext()) {
                builder.append(',');
                if (indent > -1) {
                    builder.append('\n');
                }

                final Map.Entry entryInner = (Map.Entry) it.next();
                final String keyInner = entryInner.getKey().toString();
                final Object valueInner = entryInner.getValue();
                if (indent > -1) {
                    appendIndent(builder, indent + 1);
                }
                builder.append('\"');
                builder.append(escapeJsonString(keyInner));
                builder.append("\":");
                if (indent > -1) {
                    builder.append(' ');
                }
                appendJsonValue(builder, valueInner, false, fieldIndent);
            }
            if (indent > -1) {
                builder.append('\n');
            }
        }
        if (indent > -1) {
            appendIndent(builder, indent);
        }
        builder.append('}');
    }

    /**
     * Serializes the ids from getAllIds. Integer ids, such as array indexes, are read with the int
     * overload of getProperty; all others are read by name. Both kinds are written as quoted keys,
     * so index 0 becomes the key "0". The layout matches appendJsonMap, but commas are placed by
     * position, after every entry except the last.
     */
    public static final void appendJsonNativeObject(StringBuilder builder, ScriptableObject nativeObject, int indent) {
        builder.append('{');
        final Object[] ids = nativeObject.getAllIds();
        if (ids.length > 0) {
            if (indent > -1) {
                builder.append('\n');
            }
            final int size = ids.length;
            for (int x = 0; x < size; x++) {
                final String key = ids[x].toString();
                final Object value = ids[x] instanceof Integer
                        ? ScriptableObject.getProperty(nativeObject, ((Integer) ids[x]).intValue())
                        : ScriptableObject.getProperty(nativeObject, key);

                if (indent > -1) {
                    appendIndent(builder, indent + 1);
                }
                builder.append('\"');
                builder.append(escapeJsonString(key));
                builder.append("\":");
                if (indent > -1) {
                    builder.append(' ');
                }
                int nextIndent = (indent > -1 ? indent + 1 : -1);
                appendJsonValue(builder, value, false, nextIndent);

                if (x < size - 1) {
                    builder.append(',');
                    if (indent > -1) {
                        builder.append('\n');
                    }
                }
            }

            if (indent > -1) {
                builder.append('\n');
            }
        }
        if (indent > -1) {
            appendIndent(builder, indent);
        }
        builder.append('}');
    }

    /**
     * The value is turned to text and parsed by StringUtils.parseBoolean, which gets defaultValue
     * as its fallback. A present key is not short-circuited to the default here.
     */
    public static final boolean getBoolean(NativeObject obj, String key, boolean defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final Object result = obj.get(key);
        return StringUtils.parseBoolean(StringUtils.safeToString(result), defaultValue);
    }

    /**
     * Unlike getBoolean, empty text returns defaultValue before any parsing. The result is boxed,
     * so callers can pass null to tell an unset value from false.
     */
    public static final Boolean getBooleanObject(NativeObject obj, String key, Boolean defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final String result = StringUtils.safeToString(obj.get(key));
        if (TextUtils.isEmpty(result)) {
            return defaultValue;
        }
        return StringUtils.parseBooleanObject(result, defaultValue);
    }

    /**
     * Runs the six escape passes in sequence. Example: the text a, backslash, quote becomes a,
     * backslash, backslash, backslash, quote, because the first pass doubles the backslash and the
     * last pass puts a backslash before the quote.
     */
    public static final String escapeJsonString(String origianalVal) {
        String newStr;
        int size = escapePatterns.length;
        newStr = null;
        // Each replacement works on the result of the previous one; backslashes are escaped first
        for (int x = 0; x < size; x++) {
            newStr = escapePatterns[x].matcher(origianalVal).replaceAll(escapeReplacements[x]);
            origianalVal = newStr;
        }
        return newStr;
    }

    /**
     * Always produces pretty-printed text; for compact output, call toJsonStringFormatted with
     * false.
     */
    public static final String toJsonString(Object obj) {
        return toJsonStringFormatted(obj, true);
    }

    /**
     * formatted selects indent 0 for pretty output or -1 for compact output. The top value is
     * marked as starting a line only in pretty mode, where depth 0 adds no spaces anyway.
     */
    public static final String toJsonStringFormatted(Object object, boolean formatted) {
        StringBuilder builder = new StringBuilder();
        int indent = formatted ? 0 : -1;
        appendJsonValue(builder, object, formatted, indent);
        return builder.toString();
    }

    /**
     * Serializes the value, then parses the text with org.json. The top-level value must therefore
     * serialize to an object, otherwise JSONException is thrown; a script Date, for instance,
     * yields a {"$date": ...} object.
     */
    public static final JSONObject toJsonObject(Object obj) throws JSONException {
        return new JSONObject(toJsonString(obj));
    }

    /**
     * Formatting changes only the whitespace of the intermediate text, which the org.json parser
     * ignores, so the resulting object is the same either way.
     */
    public static final JSONObject toJsonObjectFormatted(Object obj, boolean formatting) throws JSONException {
        return new JSONObject(toJsonStringFormatted(obj, formatting));
    }

    /**
     * Same as toJsonObject, but a parse failure is handed to Throwables.propagate and whatever
     * that returns is thrown, so callers need not declare JSONException.
     */
    public static final JSONObject toJsonObjectUnchecked(Object obj) {
        try {
            return new JSONObject(toJsonString(obj));
        } catch (JSONException e) {
            throw Throwables.propagate(e);
        }
    }

    public static final JSONObject toJsonObjectFormattedUnchecked(Object obj, boolean formatting) {
        try {
            return new JSONObject(toJsonStringFormatted(obj, formatting));
        } catch (JSONException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * A missing value, a value that is not a script object, or one whose conversion fails all give
     * a new empty JSONObject instead of null. Callers therefore cannot tell absence from an empty
     * object.
     */
    public static final JSONObject getJsonObject(NativeObject obj, String key) {
        NativeObject nestedObject = getScriptObjectOr(obj, key, null);
        if (nestedObject == null) {
            return new JSONObject();
        }
        try {
            return toJsonObject(nestedObject);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Any failure, including the checked JSONException, is rethrown unchanged through sneakyThrow.
     * The method declares no exception, yet callers may still receive a JSONException.
     */
    public static final JSONArray toJsonArray(Object obj) {
        try {
            return new JSONArray(toJsonString(obj));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike toJsonArray, only JSONException is caught, and it is routed through
     * Throwables.propagate.
     */
    public static final JSONArray toJsonArrayUnchecked(Object obj) {
        try {
            return new JSONArray(toJsonString(obj));
        } catch (JSONException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Goes through the JSON text form, so script Dates reach BundleUtils.jsonToBundle as {"$date":
     * millis} objects.
     */
    public static final Bundle toBundle(NativeObject obj) throws JSONException {
        JSONObject json = toJsonObject(obj);
        return BundleUtils.jsonToBundle(json);
    }

    /**
     * The intent is built by IntentUtils.intentFromJson from the same JSON form that toBundle
     * uses.
     */
    public static final Intent toIntent(NativeObject obj) throws JSONException {
        JSONObject json = toJsonObject(obj);
        return IntentUtils.intentFromJson(json);
    }

    public static final NativeObject getScriptObject(NativeObject obj, String property) {
        return getScriptObjectOr(obj, property, null);
    }

    /**
     * Only a NativeObject value is returned. Arrays, strings and other types fall back to
     * defaultValue, just like a missing key.
     */
    public static final NativeObject getScriptObjectOr(NativeObject obj, String key, NativeObject defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        Object result = obj.get(key);
        if (result instanceof NativeObject) {
            return (NativeObject) result;
        }

        return defaultValue;
    }

    /**
     * Builds a Bundle from the nested object's JSON form, one entry per top-level key.
     * JSONObject.NULL becomes a null Serializable; Serializable values such as strings, numbers
     * and booleans are stored as they are; any other value is stored as its toString text. Any
     * exception is printed and defaultValue returned.
     */
    public static final Bundle getBundle(NativeObject obj, String key, Bundle defaultValue) {
        if (obj == null || getScriptObjectOr(obj, key, null) == null) {
            return defaultValue;
        }
        try {
            NativeObject nestedObject;
            String str = (nestedObject = getScriptObjectOr(obj, key, null)) == null ? new JSONObject().toString() : toJsonString(nestedObject);
            JSONObject jsonObject = new JSONObject(str);
            Bundle bundle = new Bundle();
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object value = jsonObject.get(k);
                if (value == JSONObject.NULL) {
                    bundle.putSerializable(k, null);
                } else if (value instanceof Serializable) {
                    bundle.putSerializable(k, (Serializable) value);
                } else {
                    bundle.putString(k, value.toString());
                }
            }
            return bundle;

        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Returns the stored NativeArray itself, not a copy, so changes made through it are visible on
     * the script object.
     */
    public static final NativeArray getArrayOr(NativeObject obj, String key, NativeArray defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        Object result = obj.get(key);
        if (result instanceof NativeArray) {
            return (NativeArray) result;
        }
        return defaultValue;
    }

    public static final double getDouble(NativeObject obj, String key, double defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (!obj.containsKey(key)) {
            return defaultValue;
        }
        final Object result = obj.get(key);
        return ValueConverter.toDoubleOr(result, defaultValue);
    }

    /**
     * A Float is returned as it is, other Numbers are narrowed with floatValue, and anything else
     * is parsed from its text. '1.5' gives 1.5f, while empty text or 'abc' gives defaultValue.
     */
    public static final Float getFloatObject(NativeObject obj, String key, Float defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final Object result = obj.get(key);
        if (result == null) {
            return defaultValue;
        }
        if (result instanceof Float) {
            return (Float) result;
        }
        if (result instanceof Number) {
            return ((Number) result).floatValue();
        }
        final String valueStr = result.toString();
        if (TextUtils.isEmpty(valueStr)) {
            return defaultValue;
        }

        float value;

        try {
            value = Float.parseFloat(valueStr);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return value;
    }

    /**
     * A present null value short-circuits to defaultValue before ValueConverter.toFloatOr sees it.
     */
    public static final float getFloat(NativeObject obj, String key, float defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (!obj.containsKey(key)) {
            return defaultValue;
        }
        final Object result = obj.get(key);
        if (result == null) {
            return defaultValue;
        }
        return ValueConverter.toFloatOr(result, defaultValue);
    }

    /**
     * Because the default is 0, a missing key and a stored 0 look the same. Use getIntOr or
     * getIntegerObject when the difference matters.
     */
    public static final int getInt(NativeObject obj, String key) {
        return getIntOr(obj, key, 0);
    }

    public static final int getIntOr(NativeObject obj, String key, int defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        Object result = obj.get(key);
        return ValueConverter.toIntOr(result, defaultValue);
    }

    /**
     * Only a NativeArray replaces defaultValue. Each element goes through ValueConverter.toInt,
     * which takes no per-element default.
     */
    public static final int[] getIntArray(NativeObject obj, String key, int[] defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (obj.containsKey(key)) {
            final Object result = obj.get(key);
            if (result instanceof NativeArray) {
                NativeArray array = (NativeArray) result;
                int size = array.size();
                defaultValue = new int[size];
                for (int x = 0; x < size; x++) {
                    defaultValue[x] = ValueConverter.toInt(array.get(x));
                }
            }
        }
        return defaultValue;
    }

    /**
     * Like getIntArray, but returns an ArrayList of boxed ints.
     */
    public static final List getIntList(NativeObject obj, String key, List defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (obj.containsKey(key)) {
            final Object result = obj.get(key);
            if (result instanceof NativeArray) {
                NativeArray array = (NativeArray) result;
                int size = array.size();
                defaultValue = new ArrayList(size);
                for (int x = 0; x < size; x++) {
                    defaultValue.add(ValueConverter.toInt(array.get(x)));
                }
            }
        }
        return defaultValue;
    }

    /**
     * Boxed variant: passing a null default lets callers detect a missing key.
     */
    public static final Integer getIntegerObject(NativeObject obj, String key, Integer defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final Object result = obj.get(key);
        return ValueConverter.toIntegerBoxedOr(result, defaultValue);
    }

    public static final long getLong(NativeObject obj, String key, long defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (!obj.containsKey(key)) {
            return defaultValue;
        }
        final Object result = obj.get(key);
        return ValueConverter.toLongOr(result, defaultValue);
    }

    /**
     * The value's text is parsed by Color.parseColor, which accepts forms such as #RRGGBB and
     * #AARRGGBB. '#FF0000' gives opaque red, 0xFFFF0000. Any text it rejects with
     * IllegalArgumentException gives defaultValue.
     */
    public static final int getColor(NativeObject obj, String key, int defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final Object result = obj.get(key);
        final String str = StringUtils.safeToString(result);
        int value;
        try {
            value = Color.parseColor(str);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Same parsing as getColor, but boxed, so a null default can signal a missing or rejected
     * color.
     */
    public static final Integer getColorObject(NativeObject obj, String key, Integer defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final Object result = obj.get(key);
        final String str = StringUtils.safeToString(result);
        int value;
        try {
            value = Color.parseColor(str);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Returns the value only if it implements IXoneObject; every other case yields null.
     */
    public static final IXoneObject getXoneObject(NativeObject obj, String key) {
        if (obj == null) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (!obj.containsKey(key)) {
            return null;
        }

        final Object result = obj.get(key);
        if (result instanceof IXoneObject) {
            return (IXoneObject) result;
        }
        return null;
    }

    public static final Object getRaw(NativeObject obj, String key) {
        return getRawOr(obj, key, null);
    }

    /**
     * Returns the stored value without conversion. The default applies only for a null object or
     * an empty or missing key, so a key present with a null value returns null.
     */
    public static final Object getRawOr(NativeObject obj, String key, Object defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        return obj.get(key);
    }

    /**
     * defaultValue covers only a null object or an empty or missing key. Any present value is
     * passed to JsConversions.toCalendar and its result is returned as is.
     */
    public static final Calendar getCalendar(NativeObject obj, String key, Calendar defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final Object result = obj.get(key);
        return JsConversions.toCalendar(result);
    }

    /**
     * Accepts a Java Date as is, a Calendar through getTime, or a value that
     * JsConversions.isScriptableDate recognizes, converted by JsConversions.toJavaDate. Null and
     * all other types give defaultValue.
     */
    public static final Date getDate(NativeObject obj, String key, Date defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final Object result = obj.get(key);
        if (result == null) {
            return defaultValue;
        }

        Date value;
        if (result instanceof Date) {
            value = (Date) result;
        } else if (result instanceof Calendar) {
            value = ((Calendar) result).getTime();
        } else if (JsConversions.isScriptableDate(result)) {
            value = JsConversions.toJavaDate(result);
        } else {
            return defaultValue;
        }

        return value;
    }

    /**
     * Accepts a Java X509Certificate or a ScriptCertificate wrapper unwrapped with getObject;
     * everything else gives null.
     */
    public static final X509Certificate getX509Certificate(NativeObject obj, String key) {
        final Object result = getRawOr(obj, key, null);
        if (result instanceof X509Certificate) {
            return (X509Certificate) result;
        }
        if (result instanceof ScriptCertificate) {
            return ((ScriptCertificate) result).getObject();
        }
        return null;
    }

    /**
     * Encodes the chars with the named charset without first building a String. Charset.forName
     * throws for an unknown or illegal name. The encoder's backing array may be longer than the
     * encoded data, so only position to limit is copied: in UTF-8 the single char é gives two
     * bytes.
     */
    public static final byte[] encodeChars(char[] chars, String encodingName) {
        CharBuffer charBuff = CharBuffer.wrap(chars);
        Charset charset = Charset.forName(encodingName);
        ByteBuffer byteBuff = charset.encode(charBuff);
        final byte[] bytes = Arrays.copyOfRange(byteBuff.array(), byteBuff.position(), byteBuff.limit());
        // Clear the intermediate buffer so the encoded data does not linger in memory
        Arrays.fill(byteBuff.array(), (byte) 0);
        return bytes;
    }

    /**
     * A byte[] is returned itself, not copied. A char[] is encoded as UTF-8, and a typed-array
     * view is copied element by element. Any other value keeps defaultValue.
     */
    public static final byte[] getBytes(NativeObject obj, String key, byte[] defaultValue) {
        if (obj == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        if (!obj.containsKey(key)) {
            return defaultValue;
        }

        final Object result = obj.get(key);
        if (result instanceof byte[]) {
            return (byte[]) result;
        }
        if (result instanceof char[]) {
            // The caller's char array is left untouched; only the intermediate buffer inside
            // encodeChars is cleared.
            return encodeChars((char[]) result, "UTF-8");
        }
        if (result instanceof NativeArrayBufferView) {
            ScriptableObject arrayBufferView = (NativeArrayBufferView) result;
            int size = arrayBufferView.size();
            defaultValue = new byte[size];
            for (int x = 0; x < size; x++) {
                // Elements are read by boxed index. Values other than Byte are taken as Integer
                // and narrowed to their low eight bits, so 200 becomes -56.
                final Object object = arrayBufferView.get(Integer.valueOf(x));
                if (object instanceof Byte) {
                    defaultValue[x] = (Byte) object;
                } else {
                    defaultValue[x] = (byte) ((Integer) object).intValue();
                }
            }
        }

        return defaultValue;
    }

    /**
     * Accepts an X509Certificate array as is, a ScriptCertificate array unwrapped with getObject,
     * or a script array whose elements may mix both kinds. Anything else, including a missing key,
     * gives null.
     */
    public static final X509Certificate[] getX509Certificates(NativeObject obj, String key) {
        Object val = getRawOr(obj, key, null);
        if (val instanceof X509Certificate[]) {
            return (X509Certificate[]) val;
        }

        if (val instanceof ScriptCertificate[]) {
            ScriptCertificate[] scriptCertificates = (ScriptCertificate[]) val;
            int size = scriptCertificates.length;
            X509Certificate[] arr = new X509Certificate[size];
            for (int x = 0; x < size; x++) {
                arr[x] = scriptCertificates[x].getObject();
            }
            return arr;
        }

        // In a script array, elements of other types are skipped, and so are wrappers whose
        // getX509Certificate returns null. The result can therefore be shorter than the input, or
        // empty.
        if (val instanceof NativeArray) {
            NativeArray certArray = (NativeArray) val;

            List listCertificates = new ArrayList();
            int size = certArray.size();
            for (int x = 0; x < size; x++) {
                final Object o = certArray.get(x);
                if (o instanceof X509Certificate) {
                    listCertificates.add((X509Certificate) o);
                } else if (o instanceof ScriptCertificate) {
                    X509Certificate cert = ((ScriptCertificate) o).getX509Certificate();
                    if (cert != null) {
                        listCertificates.add(cert);
                    }
                }
            }

            X509Certificate[] arr = new X509Certificate[listCertificates.size()];
            // toArray fills the presized array when it fits, so the cast applies to that same
            // X509Certificate[] instance.
            arr = (X509Certificate[]) listCertificates.toArray(arr);

            return arr;
        }

        return null;
    }

    /**
     * Throws any Throwable, checked or not, without wrapping it. The cast to the type parameter T
     * is unchecked and erased, so the compiler lets a checked exception escape undeclared. The
     * RuntimeException return type only lets callers write throw sneakyThrow(t); the method never
     * returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
