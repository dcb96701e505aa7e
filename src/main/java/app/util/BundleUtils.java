/*
 * Static helpers that read and write Android Bundle values by key without the caller having to
 * guard against a null bundle, an empty key, an absent entry or a value of the wrong type. In each
 * of those cases the getters fall back to a caller-supplied default, and the putters skip the
 * write and return null. Nested containers are handled by recursion: getBundle turns a stored
 * PersistableBundle into a Bundle through persistableToBundle, jsonToBundle calls itself for
 * nested objects, and describeExtras calls itself for child bundles and hands child intents to
 * IntentUtils.
 */
package app.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for working with Bundles, includes <code>getKey(bundle, att, default)</code> methods
 * which allows you to express clearly what you want to do and it deals with nulls and default values.
 * Rather than having to write
 * <pre>
 *     int someVal;
 *     if(bnd == null || !bnd.containsKey(att)){
 *         someVal = DEFAULT_INT;
 *     }else{
 *         someVal = bndl.getInt(ATT, DEFAULT_INT);
 *     }
 * </pre>
 * just write
 * <pre>
 *     int someVal = BundleUtils.getInt(bundle, ATT, DEFAULT_INT);
 * </pre>
 */
public abstract class BundleUtils {

    public static boolean getBoolean(final Bundle bnd, final String att, final boolean dflt) {
        // Unlike most getters here, this one does not check for an empty key; an absent key
        // returns dflt before Bundle.getBoolean is reached.
        if (bnd == null || !bnd.containsKey(att)) return dflt;
        return bnd.getBoolean(att, dflt);
    }

    public static Bundle getBundle(final Bundle bnd, @Nullable final String att,
                                   final Bundle dflt) {
        if (bnd == null || TextUtils.isEmpty(att)) return dflt;
        // The value is fetched untyped so that both Bundle and PersistableBundle entries can be
        // accepted; anything else, including null, yields dflt.
        Object item = bnd.get(att);
        if (item instanceof Bundle) {
            return (Bundle) item;
        } else if (item instanceof PersistableBundle) {
            // The null default passed here is never used, because item is non-null at this point,
            // so the result is always a fresh copy.
            return persistableToBundle((PersistableBundle) item, null);
        } else {
            return dflt;

        }

    }

    public static byte[] getByteArray(final Bundle bnd, final String att, final byte[] dflt) {
        if (bnd == null || TextUtils.isEmpty(att)) return dflt;
        Object item = bnd.get(att);
        return (item instanceof byte[]) ? (byte[]) item : dflt;
    }

    public static int getInt(@Nullable final Bundle bnd, @Nullable final String att,
                             final int dflt) {
        // The stored value is passed to ValueConverter.toIntOr whatever its type, with dflt as the
        // fallback, rather than being read with Bundle.getInt.
        if (bnd == null | TextUtils.isEmpty(att) || !bnd.containsKey(att)) return dflt;
        return ValueConverter.toIntOr(bnd.get(att), dflt);
    }

    public static Intent getIntent(@Nullable final Bundle bundle, @Nullable final String att,
                                   final Intent dflt) {
        if (bundle == null | TextUtils.isEmpty(att) || !bundle.containsKey(att)) return dflt;
        // The instanceof check is what turns an absent key, a null entry or a non-Intent entry
        // into dflt.
        Object result = bundle.get(att);
        if (result instanceof Intent) {
            return (Intent) result;
        } else {
            return dflt;
        }
    }

    public static long getLong(final Bundle bnd, final String att, final long dflt) {
        if (bnd == null | TextUtils.isEmpty(att)) return dflt;
        // No containsKey check is needed: Bundle.getLong returns dflt itself when the key is
        // missing or holds another type.
        return bnd.getLong(att, dflt);
    }

    public static Parcelable getParcelable(@Nullable final Bundle bnd, @Nullable final String att,
                                           Parcelable dflt) {
        if (bnd == null || TextUtils.isEmpty(att)) return dflt;
        @Nullable final Parcelable item = bnd.getParcelable(att);
        // A key explicitly mapped to null is treated like a missing key, so the caller gets dflt
        // rather than null.
        return item != null ? item : dflt;
    }

    public static Serializable getSerializable(final Bundle bnd, final @Nullable String att,
                                               Serializable dflt) {
        if (bnd == null || TextUtils.isEmpty(att)) return dflt;
        final Serializable item = bnd.getSerializable(att);
        return item != null ? item : dflt;
    }


    @Nullable
    public static String getString(final Bundle bnd, @Nullable final String att) {
        // Passing a null default means a missing or null entry comes back as null.
        return getStringOrDefault(bnd, att, null);
    }

    @Nullable
    public static String getStringOrDefault(final Bundle bnd, @Nullable final String att,
                                            final String dflt) {
        if (bnd == null | TextUtils.isEmpty(att)) return dflt;
        final String item = bnd.getString(att);
        return item != null ? item : dflt;
    }

    public static boolean getBooleanFromString(final Bundle bundle, String att, boolean dflt) {
        if (bundle == null || !bundle.containsKey(att)) return dflt;
        // The entry must be stored as a String; getString returns null for other types, which
        // falls back to dflt below.
        final String item = bundle.getString(att);
        if (item == null) return dflt;
        // The text is interpreted by StringUtils.parseBoolean, which also receives dflt for text
        // it cannot read as a boolean.
        return StringUtils.parseBoolean(item, dflt);

    }

    /**
     * Given a bundle attribute with a JSON String value, parse that String into a JSONObject
     * or return null if it can't be parsed.
     */
    @Nullable
    public static JSONObject getJSONObject(@Nullable final Bundle bundle, @Nullable final String att) {

        if (bundle == null | TextUtils.isEmpty(att)) return null;
        final String result = bundle.getString(att);
        if (result == null) return null;
        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            return null;
        }
    }

    public static List getStringList(final Bundle bnd, @Nullable final String att,
                                     final List dflt) {
        if (bnd == null | TextUtils.isEmpty(att)) return dflt;
        // Only an entry stored as a String ArrayList is returned; any other entry, or none, gives
        // dflt.
        List<String> item = bnd.getStringArrayList(att);
        return item != null ? item : dflt;
    }

    @Nullable
    public static Bundle putBoolean(@Nullable final Bundle bundle, @Nullable final String att,
                                    boolean val) {
        // Returning null instead of the bundle signals to a chaining caller that nothing was
        // written.
        if (bundle == null || TextUtils.isEmpty(att)) return null;
        bundle.putBoolean(att, val);
        return bundle;
    }

    @Nullable
    public static Bundle putInt(@Nullable final Bundle bundle, @Nullable final String att, int val) {
        if (bundle == null || TextUtils.isEmpty(att)) return null;
        bundle.putInt(att, val);
        return bundle;
    }


    @Nullable
    public static Bundle putSerializable(@Nullable final Bundle bnd, @Nullable final String att,
                                         @Nullable final Serializable val) {
        if (bnd == null || TextUtils.isEmpty(att)) return null;
        bnd.putSerializable(att, val);
        return bnd;
    }


    @Nullable
    public static Bundle putString(@Nullable final Bundle bnd, @Nullable final String att,
                                   @Nullable final CharSequence val) {
        if (bnd == null || TextUtils.isEmpty(att)) return null;
        // A null value is still written, so the key ends up present with a null value; a non-null
        // value is stored as its toString text.
        if (val == null) {
            bnd.putString(att, null);
        } else {
            bnd.putString(att, val.toString());
        }
        return bnd;
    }

    public static StringBuilder describeExtras(@Nullable final Bundle bundle) {
        final StringBuilder info = new StringBuilder();
        if (bundle == null) return info.append("No extras found for this bundle");
        final Set<String> keys = bundle.keySet();
        // Each entry below is appended as its own line beginning with a newline, giving the class
        // name (if not null), the key and a rendering of the value.
        if (keys == null || keys.isEmpty()) return info.append("Bundle is empty");
        for (String key : keys) {
            final Object data = bundle.get(key);
            String type = data != null ? data.getClass().getCanonicalName() : "";
            StringBuilder desc = new StringBuilder();
            desc.append("\nExtra ");
            if (!TextUtils.isEmpty(type)) {
                desc.append(type);
            }
            desc.append(' ').append(key).append(" -> ");
            if (data == null) {
                desc.append("null");
            } else if (data.getClass().isArray()) {
                if (data instanceof byte[]) {
                    // Byte arrays are shown as text decoded with the platform default charset;
                    // other arrays list each item followed by a comma, for example an int array of
                    // 1 and 2 gives 1,2,
                    desc.append(new String((byte[]) data));
                } else {
                    for (int i = 0; i < Array.getLength(data); i++) {
                        desc.append(Array.get(data, i)).append(',');
                    }
                }
            } else if (data instanceof Intent) {
                StringBuilder intentInfo = IntentUtils.inspectIntent((Intent) data);
                desc.append("Child intent values: ").append(intentInfo);
            } else if (data instanceof Bundle) {

                // The recursion puts the nested bundle's entries, or its empty or missing message,
                // inline after this label.
                desc.append("Child bundle values: ").append(describeExtras((Bundle) data));
            } else {
                desc.append(data);
            }

            info.append(desc);
        }

        return info;

    }

    @Nullable
    public static Bundle persistableToBundle(@Nullable final PersistableBundle bnd,
                                             @Nullable final Bundle dflt) {
        if (bnd == null) return dflt;
        // The entries are copied into a new Bundle, so later changes to the result do not touch
        // the PersistableBundle.
        Bundle bundle = new Bundle();
        bundle.putAll(bnd);
        return bundle;
    }

    public static Bundle jsonToBundle(@Nullable final JSONObject obj) {
        if (obj == null) return null;
        final int len = obj.length();
        // The bundle is given the JSON object's key count as its initial capacity.
        final Bundle result = new Bundle(len);
        for (final Iterator<String> it = obj.keys(); it.hasNext(); ) {
            final String key = it.next();
            final Object val;
            try {
                val = obj.get(key);
            } catch (JSONException e) {
                // The key comes from the object's own keys, so this failure is rewrapped as an
                // unchecked exception rather than declared.
                throw new RuntimeException(e);
            }
            if (val == null || val == JSONObject.NULL) {
                // JSON null is stored as a null String, so the key remains present in the Bundle.
                result.putString(key, null);
                continue;
            }
            if (val instanceof String) {
                // The String case comes before the CharSequence case, so plain strings are stored
                // with putString.
                result.putString(key, (String) val);
                continue;
            }
            if (val instanceof CharSequence[]) {
                result.putCharSequenceArray(key, (CharSequence[]) val);
                continue;

            }
            if (val instanceof CharSequence) {
                result.putCharSequence(key, (CharSequence) val);
                continue;
            }
            if (val instanceof Double) {
                result.putDouble(key, (Double) val);
                continue;
            }

            if (val instanceof Float) {
                result.putFloat(key, (Float) val);
                continue;
            }
            if (val instanceof Integer) {
                // Integer is the last boxed numeric type checked here; Long and Boolean values
                // fall through to the Serializable case further down.
                result.putInt(key, (Integer) val);
                continue;
            }

            if (val instanceof Character) {
                result.putChar(key, (Character) val);
                continue;
            }
            if (char.class.isInstance(val)) {
                result.putChar(key, (Character) val);
                continue;
            }
            if (double.class.isInstance(val)) {
                result.putDouble(key, (Double) val);
                continue;
            }

            if (float.class.isInstance(val)) {
                result.putFloat(key, (Float) val);
                continue;
            }

            if (int.class.isInstance(val)) {
                result.putInt(key, (Integer) val);
                continue;
            }
            if (val instanceof int[]) {
                result.putIntArray(key, (int[]) val);
                continue;
            }
            if (val instanceof Parcelable[]) {
                result.putParcelableArray(key, (Parcelable[]) val);
                continue;
            }
            if (val instanceof Parcelable) {
                result.putParcelable(key, (Parcelable) val);
                continue;
            }
            if (val instanceof Serializable) {
                result.putSerializable(key, (Serializable) val);
                continue;
            }
            if (val instanceof JSONObject) {
                // A nested object becomes a nested Bundle converted the same way, so deep
                // structures are converted recursively.
                result.putBundle(key, jsonToBundle((JSONObject) val));
                continue;
            }
            // An array is kept as the text of its items, a String[] that JsonUtils.bundleToJson
            // turns back into a JSONArray.
            if (val instanceof JSONArray) {
                result.putStringArray(key, JsonUtils.optStringArray(obj, key, null));
                continue;
            }
            // Every value a JSONObject holds has its case above. Any other type stops the whole
            // conversion, and the message names the key.
            throw new IllegalArgumentException("toBundle(): Unknown type " + val.getClass().getSimpleName() + " for key " + key);
        }
        return result;

    }

}
