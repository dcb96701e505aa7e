/*
 * Null-tolerant helpers around org.json for reading typed values with defaults, writing values
 * with argument checks, parsing, and converting Android Bundles to JSON. The opt readers share one
 * pattern: missing source, missing key or JSONObject.NULL give the default, and otherwise
 * ValueConverter or StringUtils coerces the raw value. putBundle, toJsonArray and toObjectArray
 * call each other recursively, turning nested Bundles into objects and arrays of any element type
 * into JSONArrays. The put helpers return the mutated object, or null when an argument was
 * rejected.
 */
package app.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import app.error.Throwables;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {

	/**
	 * Returns null, not obj, when obj is null or key or value is empty, so a null result means
	 * nothing was stored. A JSONException from put is printed and obj is still returned.
	 */
	public static JSONObject putStringIfNotEmpty(JSONObject obj, CharSequence key, CharSequence value) {

		if (obj == null) {
			return null;
		}

		if (TextUtils.isEmpty(key)) {
			return null;
		}

		if (TextUtils.isEmpty(value)) {
			return null;
		}

		try {
			obj.put(key.toString(), value.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}


	public static String toJsonString(JSONObject jobj, boolean format) {

		if (jobj == null) {
			return "";
		}

		try {
			if (format) {
				// An argument of 4 pretty-prints with four-space indentation. Any exception during
				// serialization falls through to the empty-string result.
				return jobj.toString(4);
			}

			return jobj.toString();

		} catch (Exception e) {
		}

		return "";
	}

	/**
	 * Every "no value" case throws NullPointerException: a null object, a missing key,
	 * JSONObject.NULL, or a value whose string form is null or empty. After has() succeeds, get
	 * does not throw for a missing key.
	 */
	public static String getRequiredString(final JSONObject jobj, final String key) throws JSONException {

		if (jobj == null) {
			throw new NullPointerException("jsonObject == null");
		}

		if (!jobj.has(key)) {
			throw new NullPointerException("No value found for object " + key);
		}

		final Object jstrValue = jobj.get(key);

		if (jstrValue == JSONObject.NULL) {
			throw new NullPointerException("No value found for object " + key);
		}

		final String strValue = StringUtils.toStringOr(jstrValue, null);

		if (TextUtils.isEmpty(strValue)) {
			throw new NullPointerException("No value found for object " + key);
		}

		return strValue;
	}

	public static JSONObject bundleToJson(Bundle b) {
		JSONObject jExtras = new JSONObject();
		return putBundle(jExtras, b);
	}

	public static JSONObject putBundle(JSONObject response, Bundle b) {

		if (b == null || b.size() <= 0) {
			return response;
		}

		// The response is modified in place and returned. Each value type gets its own branch:
		// null, arrays of any element type, nested Bundles, and everything else passed straight to
		// JSONObject.put.
		for (String key : b.keySet()) {
			final Object value = b.get(key);

			try {
				if (value == null) {
					// With org.json, putting a null value removes the key, so a null Bundle entry
					// leaves no key in the result instead of a JSON null.
					response.put(key, null);
					continue;
				}

				if (value.getClass().isArray()) {
					response.put(key, toJsonArray(toObjectArray(value)));
					continue;
				}

				if (value instanceof Bundle) {
					response.put(key, putBundle(new JSONObject(), (Bundle) value));
					continue;
				}

				response.put(key, value);

			} catch (JSONException e) {
				// JSONObject.put rejects values such as non-finite doubles; such a failure aborts
				// the whole conversion with an unchecked exception.
				throw new RuntimeException(e);
			}
		}

		return response;
	}

	public static String getRequiredStringUnchecked(final JSONObject jobj, final String key) {

		try {
			return getRequiredString(jobj, key);

		} catch (JSONException ex) {
			// Routes the checked JSONException through Throwables.propagate and throws its result,
			// so callers need no throws clause.
			throw Throwables.propagate(ex);
		}
	}

	/**
	 * Unlike parseJsonObjectOrNull, an empty string raises IllegalArgumentException and malformed
	 * JSON is rethrown through Throwables.propagate.
	 */
	public static JSONObject parseJsonObject(String jsonString) {

		if (TextUtils.isEmpty(jsonString)) {
			throw new IllegalArgumentException("Empty JSON string argument");
		}

		try {
			return new JSONObject(jsonString);

		} catch (JSONException e) {
			throw Throwables.propagate(e);
		}
	}

	public static JSONArray toJsonArray(Object[] value) {

		JSONArray jArray = new JSONArray();

		for (Object objEntry : value) {
			if (objEntry == null) {
				jArray.put(null);
				continue;
			}

			// Nested arrays, primitive or not, are converted recursively, so an int[][] becomes a
			// JSONArray of JSONArrays.
			if (objEntry.getClass().isArray()) {
				jArray.put(toJsonArray(toObjectArray(objEntry)));
				continue;
			}

			jArray.put(objEntry);
		}

		return jArray;
	}

	/**
	 * Object arrays are returned as they are, without a copy. Primitive arrays are boxed element
	 * by element through reflection: an int[] {1, 2} becomes an Object[] holding Integer 1 and
	 * Integer 2.
	 */
	private static Object[] toObjectArray(Object array) {

		if (array instanceof Object[]) {
			return (Object[]) array;
		}

		final Object[] result = new Object[Array.getLength(array)];

		for (int i = 0; i < result.length; i++) {
			result[i] = Array.get(array, i);
		}

		return result;
	}

	public static boolean optBoolean(JSONObject jsonSource, String key, boolean defaultValue) {

		if (jsonSource != null && jsonSource.has(key)) {

			try {
				final Object obj = jsonSource.get(key);

				if (obj == JSONObject.NULL) {
					return defaultValue;
				}

				return ValueConverter.toBooleanOr(obj, defaultValue);

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	public static byte[] optBytes(JSONObject jsonSource, String key) {
		return optBytesOr(jsonSource, key, null);
	}

	/**
	 * Decodes Base64 encoded bytes from a JSon Object
	 * @param jsonSource Json to get binary value from
	 * @param key Object key in jsonSource
	 * @param fail Default value in case the key is not found
	 * @return either the decoded bytes or the fail value in case json source or key are null, or key is not found
	 */
	public static byte[] optBytesOr(JSONObject jsonSource, String key, byte[] fail) {

		// Decodes with NO_PADDING | NO_WRAP. getString throws JSONException for a missing key,
		// which is printed and turned into the fail value.
		if (jsonSource == null | TextUtils.isEmpty(key)) {
			return fail;
		}

		try {
			return Base64.decode(jsonSource.getString(key), Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (JSONException e) {
			e.printStackTrace();
			return fail;
		}
	}

	public static double optDouble(JSONObject jsonSource, String key, double defaultValue) {

		if (jsonSource != null && jsonSource.has(key)) {

			try {
				final Object value = jsonSource.get(key);

				if (value == JSONObject.NULL) {
					return defaultValue;
				}

				return ValueConverter.toDoubleOr(value, defaultValue);

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	public static int optInt(JSONObject jsonSource, String key, int defaultValue) {

		if (jsonSource != null && jsonSource.has(key)) {

			try {
				final Object value = jsonSource.get(key);

				if (value == JSONObject.NULL) {
					return defaultValue;
				}

				return ValueConverter.toIntOr(value, defaultValue);

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	public static List optIntList(JSONObject jsonSource, String key, List defaultValue) {

		if (jsonSource != null && jsonSource.has(key)) {

			try {
				final Object value = jsonSource.get(key);

				// The value is cast to JSONArray, and each element goes through getInt, which also
				// accepts numeric strings. One element that cannot be read as an int throws
				// JSONException, and the whole list is replaced by defaultValue.
				if (value != JSONObject.NULL) {

					final JSONArray jArray = (JSONArray) value;

					final List<Integer> resultList = new ArrayList<Integer>(jArray.length());

					for (int i = 0; i < jArray.length(); i++) {
						resultList.add(jArray.getInt(i));
					}

					return resultList;
				}

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	public static JSONArray optJsonArray(JSONObject jsonSource, String key) {
		return optJsonArrayOr(jsonSource, key, null);
	}

	public static JSONArray optJsonArrayOr(JSONObject jsonSource, String key, JSONArray defaultValue) {

		if (jsonSource != null && jsonSource.has(key)) {

			try {
				final JSONArray value = jsonSource.getJSONArray(key);

				if (value != JSONObject.NULL) {
					return value;
				}

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	public static JSONObject optJsonObject(JSONObject jsonSource, String key) {
		return optJsonObjectOr(jsonSource, key, null);
	}

	public static JSONObject optJsonObjectOr(JSONObject jsonSource, String key, JSONObject defaultValue) {

		if (jsonSource != null && jsonSource.has(key)) {

			try {
				final Object value = jsonSource.get(key);

				// The instanceof test sends JSONObject.NULL and any non-object value to
				// defaultValue without an exception.
				if (value instanceof JSONObject) {
					return (JSONObject) value;
				}

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	public static long optLong(JSONObject jsonSource, String key) {
		return optLongOr(jsonSource, key, 0L);
	}

	public static long optLongOr(JSONObject jsonSource, String key, long defaultValue) {

		if (jsonSource != null && jsonSource.has(key)) {

			try {
				final Object value = jsonSource.get(key);

				if (value == JSONObject.NULL) {
					return defaultValue;
				}

				return ValueConverter.toLongOr(value, defaultValue);

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	public static Object optArrayItem(JSONArray jsonSource, int index) {
		return optArrayItemOr(jsonSource, index, null);
	}

	public static Object optArrayItemOr(JSONArray jsonSource, int index, Object defaultValue) {

		if (jsonSource != null && jsonSource.length() >= index) {

			try {
				final Object value = jsonSource.get(index);

				if (value == JSONObject.NULL) {
					return defaultValue;
				}

				return value;

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	public static String optStringItem(JSONArray jsonSource, int index) {
		return optStringItemOr(jsonSource, index, null);
	}

	public static String optStringItemOr(JSONArray jsonSource, int index, String defaultValue) {

		if (jsonSource != null && jsonSource.length() >= index) {

			try {
				final Object value = jsonSource.get(index);

				if (value == JSONObject.NULL) {
					return defaultValue;
				}

				return StringUtils.toStringOr(value, defaultValue);

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	/**
	 * Unlike most single-argument readers here, the fallback is "" rather than null.
	 */
	public static String optString(JSONObject jsonSource, String key) {
		return optStringOr(jsonSource, key, "");
	}

	public static String optStringOr(JSONObject jsonSource, String key, String defaultValue) {

		if (jsonSource != null && jsonSource.has(key)) {

			try {
				final Object value = jsonSource.get(key);

				if (value == JSONObject.NULL) {
					return defaultValue;
				}

				return StringUtils.toStringOr(value, defaultValue);

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	public static String[] optStringArray(JSONObject jsonSource, String key, String[] defaultValue) {

		if (jsonSource != null && jsonSource.has(key)) {

			try {
				final Object value = jsonSource.get(key);

				// A non-array value, including JSONObject.NULL, gives defaultValue. An element
				// that getString cannot read throws JSONException, and the whole result is
				// replaced by defaultValue.
				if (value instanceof JSONArray) {

					final JSONArray jArray = (JSONArray) value;

					final String[] strArray = new String[jArray.length()];

					for (int i = 0; i < strArray.length; i++) {
						strArray[i] = jArray.getString(i);
					}

					return strArray;
				}

			} catch (JSONException e) {
				//nothing here
			}
		}

		return defaultValue;
	}

	/**
	 * Returns null for an empty string or text that does not parse as a JSON array, so callers
	 * need not catch JSONException.
	 */
	public static JSONArray parseJsonArray(String string) {

		if (TextUtils.isEmpty(string)) {
			return null;
		}

		try {
			return new JSONArray(string);

		} catch (JSONException ignored) {}

		return null;
	}

	public static JSONObject parseJsonObjectOrNull(String jsonString) {

		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}

		try {
			return new JSONObject(jsonString);

		} catch (JSONException e) {}

		return null;
	}

	public static JSONObject putBoolean(JSONObject obj, String key, boolean value) {

		if (obj == null) {
			return null;
		}

		if (TextUtils.isEmpty(key)) {
			return null;
		}

		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public static JSONObject putInt(JSONObject obj, String key, int value) {

		if (obj == null) {
			return null;
		}

		if (TextUtils.isEmpty(key)) {
			return null;
		}

		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public static JSONObject putJsonArray(JSONObject obj, String key, JSONArray value) {

		if (obj == null) {
			return null;
		}

		// A null value returns null before anything is written, so the key is never removed
		// through a null put.
		if (value == null) {
			return null;
		}

		if (TextUtils.isEmpty(key)) {
			return null;
		}

		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	public static JSONArray appendJsonObject(JSONArray array, JSONObject obj) {

		if (array == null) {
			return null;
		}

		if (obj == null) {
			return null;
		}

		// JSONArray.put returns the array itself, so the result is the same array with obj
		// appended, or null when either argument was null.
		return array.put(obj);
	}

	public static JSONObject putJsonObject(JSONObject obj, String key, JSONObject value) {

		if (obj == null) {
			return null;
		}

		if (TextUtils.isEmpty(key)) {
			return null;
		}

		if (value == null) {
			return null;
		}

		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

}
