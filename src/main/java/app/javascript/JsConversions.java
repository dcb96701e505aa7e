/*
 * Converts values between Java and Rhino JavaScript in both directions. The Java-to-script methods
 * turn byte and primitive arrays, dates, calendars, collections, maps and org.json trees into
 * Rhino arrays, objects and Date instances, and toScriptable dispatches among them on the runtime
 * type. The Date builders need a Rhino Context entered on the calling thread. The script-to-Java
 * methods go through jsToJavaSafe, which wraps Context.jsToJava, maps null and undefined to null
 * and adds Calendar support; toJava dispatches on the kind of script value. Collection conversions
 * are shallow, except the org.json ones, which recurse into nested objects and arrays.
 */
package app.javascript;

import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Symbol;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import app.util.JsonUtils;

public abstract class JsConversions {

	// Bytes

	public static NativeInt8Array requireInt8Array(byte[] buffer) {
		// Unlike bytesToInt8Array, which returns null for null input, this method rejects null.
		if (buffer == null) {
			throw new IllegalArgumentException("buffer == null");
		}

		// The typed array starts zero-filled at the full length, and each byte is then stored by
		// index, so {1, -2} gives an Int8Array [1, -2].
		NativeInt8Array array = new NativeInt8Array(buffer.length);

		for(int i = 0; i < buffer.length; i++) {
			ScriptableObject.putProperty(array, i, Byte.valueOf(buffer[i]));
		}

		return array;
	}

	/**
	 * Performs the same copy as requireInt8Array, but null input yields null instead of an
	 * exception.
	 */
	public static NativeInt8Array bytesToInt8Array(byte[] bytes) {
		if (bytes == null) {
			return null;
		}

		NativeInt8Array a = new NativeInt8Array(bytes.length);

		for(int i = 0; i < bytes.length; i++) {
			ScriptableObject.putProperty(a, i, Byte.valueOf(bytes[i]));
		}

		return a;
	}

	public static Object[] castArray(Object[] mixedTypeArray, Class arrayItemClass, Class arrayInferredType) {
		// An array that already has the inferred array type is returned as is, without a copy. A
		// null array fails this test and falls through to the null check below.
		if (arrayInferredType.isInstance(mixedTypeArray)) {
			return mixedTypeArray;
		}

		if (mixedTypeArray == null) {
			return null;
		}

		if (mixedTypeArray.length == 0) {
			return (Object[])Array.newInstance(arrayItemClass, 0);
		}

		// Otherwise the elements are copied into a new array of the item class, so Object[]{"a",
		// "b"} with String.class becomes String[]{"a", "b"}. An element that can't be assigned to
		// that class makes System.arraycopy throw ArrayStoreException.
		Object[] result = (Object[])Array.newInstance(arrayItemClass, mixedTypeArray.length);

		System.arraycopy(mixedTypeArray, 0, result, 0, result.length);

		return result;
	}

	public static Scriptable longToScriptableDate(long value) {
		// A Rhino Context must be entered on this thread. The value is read as milliseconds since
		// the epoch, and the Date is built in a fresh standard scope on each call.
		Context context = Context.getCurrentContext();

		return context.newObject(context.initStandardObjects(), "Date", new Object[] { value });
	}

	// Primitive arrays

	public static NativeArray primitiveArrayToScriptable(Object arr) {
		// One branch per primitive kind boxes each element into its wrapper type in a new
		// NativeArray, so int[]{1, 2} becomes [1, 2] of Integer and a char[] yields Character
		// values. A reference array such as String[] reaches the last branch and throws
		// IllegalArgumentException.
		if (arr instanceof byte[]) {
			byte[] array = (byte[])arr;

			Object[] javascriptValues = new Object[array.length];

			for(int i = 0; i < array.length; i++) {
				javascriptValues[i] = Byte.valueOf(array[i]);
			}

			return new NativeArray(javascriptValues);
		}
		else if (arr instanceof int[]) {
			int[] array = (int[])arr;

			Object[] javascriptValues = new Object[array.length];

			for(int i = 0; i < array.length; i++) {
				javascriptValues[i] = Integer.valueOf(array[i]);
			}

			return new NativeArray(javascriptValues);
		}
		else if (arr instanceof boolean[]) {
			boolean[] array = (boolean[])arr;

			Object[] javascriptValues = new Object[array.length];

			for(int i = 0; i < array.length; i++) {
				javascriptValues[i] = Boolean.valueOf(array[i]);
			}

			return new NativeArray(javascriptValues);
		}
		else if (arr instanceof long[]) {
			long[] array = (long[])arr;

			Object[] javascriptValues = new Object[array.length];

			for(int i = 0; i < array.length; i++) {
				javascriptValues[i] = Long.valueOf(array[i]);
			}

			return new NativeArray(javascriptValues);
		}
		else if (arr instanceof double[]) {
			double[] array = (double[])arr;

			Object[] javascriptValues = new Object[array.length];

			for(int i = 0; i < array.length; i++) {
				javascriptValues[i] = Double.valueOf(array[i]);
			}

			return new NativeArray(javascriptValues);
		}
		else if (arr instanceof float[]) {
			float[] array = (float[])arr;

			Object[] javascriptValues = new Object[array.length];

			for(int i = 0; i < array.length; i++) {
				javascriptValues[i] = Float.valueOf(array[i]);
			}

			return new NativeArray(javascriptValues);
		}
		else if (arr instanceof short[]) {
			short[] array = (short[])arr;

			Object[] javascriptValues = new Object[array.length];

			for(int i = 0; i < array.length; i++) {
				javascriptValues[i] = Short.valueOf(array[i]);
			}

			return new NativeArray(javascriptValues);
		}
		else if (arr instanceof char[]) {
			char[] array = (char[])arr;

			Object[] javascriptValues = new Object[array.length];

			for(int i = 0; i < array.length; i++) {
				javascriptValues[i] = Character.valueOf(array[i]);
			}

			return new NativeArray(javascriptValues);
		}
		else {
			throw new IllegalArgumentException("Unsupported primitive type " + arr.getClass().getName());
		}
	}

	// Date

	public static Scriptable calendarToScriptable(Calendar calendar) {

		if (calendar == null) {
			return null;
		}

		Scriptable scope = Context.getCurrentContext().initStandardObjects();

		// Only the instant is carried over. The Calendar's time zone is dropped, because the
		// script Date is built from getTimeInMillis alone.
		return Context.getCurrentContext().newObject(scope, "Date", new Object[] { calendar.getTimeInMillis() });
	}

	public static Scriptable dateToScriptable(Date date) {

		if (date == null) {
			return null;
		}

		Scriptable scope = Context.getCurrentContext().initStandardObjects();

		return Context.getCurrentContext().newObject(scope, "Date", new Object[] { date.getTime() });
	}

	// Collections

	public static NativeArray listToScriptable(List source) {

		if (source == null) {
			return null;
		}

		// The copy is shallow: elements go in as they are, so a nested List stays a Java List
		// inside the script array.
		return new NativeArray(source.toArray(new Object[0]));
	}

	public static NativeArray setToScriptableArray(Set setValues) {
		// Unlike setToScriptable below, this method rejects a null set instead of returning null.
		// Element order follows the set's iterator.
		if (setValues == null) {
			throw new IllegalArgumentException("setValues == null");
		}

		return new NativeArray(setValues.toArray(new Object[0]));
	}

	public static NativeArray setToScriptable(Set source) {

		if (source == null) {
			return null;
		}

		return new NativeArray(source.toArray(new Object[0]));
	}

	public static NativeArray jsonArrayToScriptable(JSONArray source) {
		// A null source throws at this call. Nested JSONObject and JSONArray items are converted
		// recursively, and every other item, including strings and numbers, is stored unchanged.
		int arrayLen = source.length();

		NativeArray result = new NativeArray(arrayLen);

		for(int i = 0; i < arrayLen; i++) {
			Object sourceValue = JsonUtils.optArrayItem(source, i);

			Object resultValue = sourceValue;

			if (sourceValue instanceof JSONObject) {
				// Objects

				JSONObject sourceObjectValue = (JSONObject)sourceValue;

				resultValue = jsonObjectToScriptable(sourceObjectValue);
			}
			else if (sourceValue instanceof JSONArray) {
				JSONArray sourceArrayValue = (JSONArray)sourceValue;

				resultValue = jsonArrayToScriptable(sourceArrayValue);
			}

			ScriptableObject.putProperty(result, i, resultValue);
		}

		return result;
	}

	public static NativeObject jsonObjectToScriptable(JSONObject source) {
		NativeObject result = new NativeObject();

		Iterator<String> keys = source.keys();

		while(keys.hasNext()) {
			try {
				String key = keys.next();

				// get can't miss here, because each key comes from keys(). The JSONException catch
				// exists only because get declares that checked exception.
				Object sourceValue = source.get(key);

				Object resultValue = sourceValue;

				if (sourceValue instanceof JSONObject) {
					resultValue = jsonObjectToScriptable((JSONObject)sourceValue);
				}
				else if (sourceValue instanceof JSONArray) {
					// Arrays

					resultValue = jsonArrayToScriptable((JSONArray)sourceValue);
				}

				ScriptableObject.putProperty(result, key, resultValue);
			}
			catch(JSONException e) {
				// Should never happen

				throw new RuntimeException(e);
			}
		}

		return result;
	}

	public static NativeArray stringArrayToScriptable(String[] stringArray) {
		return new NativeArray(stringArray);
	}

	public static NativeArray floatArrayToScriptable(float[] arr) {
		// Each float becomes a boxed Float through the float[] branch of
		// primitiveArrayToScriptable.
		return primitiveArrayToScriptable(arr);
	}

	public static NativeObject mapToScriptable(Map source) {

		if (source == null) {
			return null;
		}

		Set entrySet = source.entrySet();

		NativeObject result = new NativeObject();

		for(Map.Entry entry : (Set<Map.Entry>)entrySet) {
			Object keyObject = entry.getKey();
			Object keyValue = entry.getValue();

			// A null key is refused before any type test runs.
			if (keyObject == null) {
				throw new IllegalArgumentException("Keys in map cannot be null");
			}

			if (keyObject instanceof Number) {
				// Number keys become integer indexes by truncation, so 2.7 maps to 2. Keys 1 and
				// 1.5 both land on index 1, and the entry the map visits last wins. Values are
				// stored unconverted under every key type.
				int key = ((Number)keyObject).intValue();

				ScriptableObject.putProperty(result, key, keyValue);
			}
			else if (keyObject instanceof CharSequence) {
				String key = keyObject.toString();

				ScriptableObject.putProperty(result, key, keyValue);
			}
			else if (keyObject instanceof Symbol) {
				// Symbols

				Symbol keySymbol = (Symbol)keyObject;

				ScriptableObject.putProperty(result, keySymbol, keyValue);
			}
			else {
				// Any other key type, such as a Date, is refused.
				throw new IllegalArgumentException("Invalid key of type " + keyObject.getClass().getSimpleName());
			}
		}

		return result;
	}

	public static Object toScriptable(Object value) {

		if (value == null) {
			return null;
		}

		// The order of the tests decides the result: List is checked before arrays, JSON objects,
		// Sets and Maps. A JSONArray matches none of these branches and is returned unchanged, as
		// are strings, numbers and booleans.
		if (value instanceof Calendar) {
			return calendarToScriptable((Calendar)value);
		}
		else if (value instanceof Date) {
			return dateToScriptable((Date)value);
		}
		else if (value instanceof List) {
			return listToScriptable((List)value);
		}
		else if (value.getClass().isArray()) {

			Class componentType = value.getClass().getComponentType();

			if (componentType != null && componentType.isPrimitive()) {
				// Primitive array

				return primitiveArrayToScriptable(value);
			}

			// Reference arrays are wrapped directly, so their elements are not passed through
			// toScriptable.
			return new NativeArray((Object[])value);
		}
		else if (value instanceof JSONObject) {
			return jsonObjectToScriptable((JSONObject)value);
		}
		else if (value instanceof Set) {
			return setToScriptable((Set)value);
		}
		else if (value instanceof Map) {
			return mapToScriptable((Map)value);
		}

		return value;
	}

	// Numbers

	public static Number convertNumber(Number sourceValue, Class requiredClass) {
		// Narrowing follows Java's Number methods, so 3.9 to Integer gives 3 and 70000 to Short
		// gives 4464. Any other target, such as Byte, gives null.
		if (requiredClass == Integer.class) {
			return Integer.valueOf(sourceValue.intValue());
		}
		else if (requiredClass == Float.class) {
			return Float.valueOf(sourceValue.floatValue());
		}
		else if (requiredClass == Long.class) {
			return Long.valueOf(sourceValue.longValue());
		}
		else if (requiredClass == Short.class) {
			return Short.valueOf(sourceValue.shortValue());
		}
		else if (requiredClass == Double.class) {
			return Double.valueOf(sourceValue.doubleValue());
		}

		return null;
	}

	// Javascript to Java conversions

	public static Object toJava(Object value) {
		// Wrapper is tested first, so a Java object that Rhino wrapped comes back unwrapped. The
		// remaining branches handle Dates, arrays, cons strings and typed arrays, and any other
		// value returns unchanged.
		if (value instanceof Wrapper) {
			return unwrapWrapper((Wrapper)value);
		}
		else if (isScriptableDate(value)) {
			return toJavaDate(value);
		}
		else if (value instanceof NativeArray) {
			return toObjectArray((NativeArray)value);
		}
		else if (value instanceof org.mozilla.javascript.ConsString) {
			return toJavaString((org.mozilla.javascript.ConsString)value);
		}
		else if (value instanceof NativeArrayBufferView) {
			return toByteArray((NativeArrayBufferView)value);
		}

		return value;
	}

	/**
	 * NativeDate is not public in Rhino, so a JavaScript Date is told by its class name.
	 */
	public static boolean isScriptableDate(Object value) {
		return value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName());
	}

	/**
	 * Context.jsToJava that also turns a JavaScript Date into a Calendar. Null and undefined give
	 * null.
	 */
	public static <T> T jsToJavaSafe(Object value, Class<T> requiredClass) {
		if (value == null || value instanceof Undefined) {
			return null;
		}

		if (requiredClass == Calendar.class) {
			Calendar calendar = Calendar.getInstance();
			// The value first goes through Context.jsToJava to a java.util.Date. That Date is then
			// set on a Calendar in the default time zone and locale.
			calendar.setTime((Date)Context.jsToJava(value, Date.class));
			return (T)calendar;
		}

		return (T)Context.jsToJava(value, requiredClass);
	}

	public static Calendar toCalendar(Object dateValue) {
		return jsToJavaSafe(dateValue, Calendar.class);
	}

	public static Date toJavaDate(Object dateValue) {
		return jsToJavaSafe(dateValue, Date.class);
	}

	public static String toJavaString(org.mozilla.javascript.ConsString stringValue) {
		return jsToJavaSafe(stringValue, String.class);
	}

	public static byte[] toByteArray(NativeArrayBufferView arrayBuffer) {
		if (arrayBuffer == null) {
			return null;
		}

		int length = arrayBuffer.size();

		byte[] result = new byte[length];

		for(int i = 0; i < length; i++) {
			Object value = arrayBuffer.get(Integer.valueOf(i));

			if (value instanceof Byte) {
				result[i] = ((Byte)value).byteValue();
			}
			else {
				// Integer elements keep only their low 8 bits, so 200 becomes -56. Byte elements
				// are copied directly.
				result[i] = (byte) ((Integer)value).intValue();
			}
		}

		return result;
	}

	public static Object[] toObjectArray(NativeArray jsArray) {
		return toArrayOf(jsArray, Object[].class);
	}

	public static Object[] toArrayOf(NativeArray jsArray, Class componentType) {
		// The given class is used as the target array type itself, as toObjectArray does with
		// Object[].class.
		return (Object[])jsToJavaSafe(jsArray, componentType);
	}

	public static boolean[] toBooleanArray(NativeArray jsArray) {
		Object[] result = jsToJavaSafe(jsArray, Object[].class);

		boolean[] resultArray = new boolean[result.length];

		for(int i = 0; i < result.length; i++) {
			Object item = result[i];

			if (item instanceof Boolean) {
				resultArray[i] = ((Boolean)item).booleanValue();
			}
			else {
				// Items that are not Boolean go through toString and Boolean.parseBoolean, so
				// "TRUE" gives true while 1 or "yes" give false.
				resultArray[i] = Boolean.parseBoolean(item.toString());
			}
		}

		return resultArray;
	}

	public static ArrayList toList(NativeArray jsArray, Class requiredClass) {
		// No number conversion is applied here, so every non-null item must already be an instance
		// of the class or toTypedList throws.
		return toTypedList(jsArray, requiredClass, false);
	}

	public static Vector toVector(NativeArray jsArray) {
		Vector result = new Vector(jsArray.size());

		// Elements are copied from NativeArray's List view as that view returns them, with no
		// further conversion.
		result.addAll(jsArray);

		return result;
	}

	public static ArrayList toTypedList(NativeArray jsArray, Class requiredClass, boolean applyNumberConversions) {

		if (requiredClass == null) {
			throw new IllegalArgumentException("Class type argument must not be null");
		}

		ArrayList result = new ArrayList(jsArray.size());

		for(int i = 0; i < jsArray.size(); i++) {
			Object item = jsArray.get(i);

			// Null items are kept whatever the required class is.
			if (item == null || requiredClass.isInstance(item)) {
				result.add(item);
				continue;
			}

			// With conversions on, a number of another type is converted when the required class
			// is a Number subclass. A Double 2.0 with Integer.class becomes 2, but with Byte.class
			// convertNumber returns null, so the list ends up shorter than the array.
			if (applyNumberConversions && (item instanceof Number) && Number.class.isAssignableFrom(requiredClass)) {
				Number convertedValue = convertNumber((Number)item, requiredClass);

				if (convertedValue != null) { // Value conversion has failed, item is skipped
					result.add(convertedValue);
				}

				continue;
			}

			// Any other mismatch aborts the whole conversion.
			throw new IllegalArgumentException("Found an object of type " + item.getClass().getSimpleName() + " in javascript array. All objects must be of type " + requiredClass.getSimpleName());
		}

		return result;
	}

	public static Object unwrapWrapper(Wrapper wrappedValue) {
		return wrappedValue.unwrap();
	}

	public static double[] toDoubleArray(NativeArray jsArray) {
		Object[] result = jsToJavaSafe(jsArray, Object[].class);

		double[] resultArray = new double[result.length];

		for(int i = 0; i < result.length; i++) {
			Object item = result[i];

			// Items that are not numbers are parsed from their text, so "2.5" gives 2.5. Text that
			// can't be parsed throws NumberFormatException.
			if (item instanceof Number) {
				resultArray[i] = ((Number)item).doubleValue();
			}
			else {
				resultArray[i] = Double.parseDouble(item.toString());
			}
		}

		return resultArray;
	}

	public static float[] toFloatArray(NativeArray jsArray) {
		Object[] result = jsToJavaSafe(jsArray, Object[].class);

		float[] resultArray = new float[result.length];

		for(int i = 0; i < result.length; i++) {
			Object item = result[i];

			if (item instanceof Number) {
				resultArray[i] = ((Number)item).floatValue();
			}
			else {
				resultArray[i] = Float.parseFloat(item.toString());
			}
		}

		return resultArray;
	}

	public static int[] toIntArray(NativeArray jsArray) {
		Object[] result = jsToJavaSafe(jsArray, Object[].class);

		int[] resultArray = new int[result.length];

		for(int i = 0; i < result.length; i++) {
			Object item = result[i];

			// Numbers are truncated by intValue, so 2.9 gives 2, but text goes through
			// Integer.parseInt, so "2.9" throws NumberFormatException.
			if (item instanceof Number) {
				resultArray[i] = ((Number)item).intValue();
			}
			else {
				resultArray[i] = Integer.parseInt(item.toString());
			}
		}

		return resultArray;
	}

	public static long[] toLongArray(NativeArray jsArray) {
		// Rhino builds the long[] itself here, with no per-item fallback to parsing text.
		return jsToJavaSafe(jsArray, long[].class);
	}

	public static Bundle[] toBundleArray(NativeArray jsArray) {
		Object[] result = jsToJavaSafe(jsArray, Object[].class);

		Bundle[] resultArray = new Bundle[result.length];

		for(int i = 0; i < result.length; i++) {
			Object item = result[i];

			// Bundles are kept and script wrappers are unwrapped to their Bundle. Any other item
			// leaves a null slot, so the length always matches the script array.
			if (item instanceof Bundle) {
				resultArray[i] = (Bundle)item;
			}
			else if (item instanceof ScriptBundleWrapper) {
				resultArray[i] = ((ScriptBundleWrapper)item).getBundle();
			}
		}

		return resultArray;
	}

} // end JsConversions
