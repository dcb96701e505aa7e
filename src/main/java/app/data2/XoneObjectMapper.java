/*
 * Converts an IXoneObject into plain maps, lists and scalars that can be sent as an XML-RPC
 * argument. toMap walks the owner collection's properties and hands each one to putField, which
 * picks a shape from the field's type, serialize and serialize-as properties. Contents fields
 * recurse through toList or toIndexedMap back into toMap, and object fields recurse through the
 * field walkers back into putField, so nesting depth follows the data.
 */
package app.data2;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;
import app.util.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class XoneObjectMapper {

	public static Map toMap(IXoneObject xoneObject) {
		if (xoneObject == null) {
			return null;
		}

		Map map = new HashMap();

		int nSize = xoneObject.getOwnerCollection().getPropertyCount();
		for (int i = 0; i < nSize; ++i) {
			putField(map, xoneObject, xoneObject.getOwnerCollection().PropertyName(i));
		}
		return map;
	}
	public static void putField(Map map, IXoneObject xoneObject, String strFieldName) {
		if (xoneObject == null) {
			return;
		}

		if (map == null) {
			map = new HashMap();
		}

		// A missing type defaults to T and serialize defaults to true; fields that are not
		// serialized, or whose type starts with B, are left out.
		String fieldType = xoneObject.FieldPropertyValue(strFieldName, "type");
		if (TextUtils.isEmpty(fieldType)) {
			fieldType = "T";
		}

		String fieldSerializeValue = xoneObject.FieldPropertyValue(strFieldName, "serialize");

		boolean bSerializeField = StringUtils.parseBoolean(fieldSerializeValue, true);

		String serializeAs = StringUtils.valueOrDefault(xoneObject.FieldPropertyValue(strFieldName, "serialize-as"), "");

		if (!bSerializeField || fieldType.startsWith("B")) {
			return;
		}

		// Z fields read the collection named by the contents property: struct gives a map keyed by
		// position, and any other setting gives a list, each entry an object map.
		if ("Z".equals(fieldType)) {
			// Contents collection
			IXoneCollection objInternalCollection = xoneObject.Contents(xoneObject.FieldPropertyValue(strFieldName, "contents"));

			switch (serializeAs) {
				case "struct": {
					map.put(strFieldName, toIndexedMap(objInternalCollection));
					return;
				}
				case "array":
				default: {
					final List list = toList(objInternalCollection);
					map.put(strFieldName, list);
					return;
				}
			}
		} else if (fieldType.startsWith("D")) {
			// Date field
			map.put(strFieldName, xoneObject.get(strFieldName));
			return;
		} else if (fieldType.startsWith("N")) {
			// Values are converted by serialize-as: i4 to int, i8 to long, double, boolean, or
			// string with null kept; any other setting stores the raw value.
			final Object valueObject = xoneObject.get(strFieldName);

			switch (serializeAs) {
				case "i4": {
					map.put(strFieldName, ValueConverter.toInt(valueObject));
					break;
				}
				case "string": {
					final String strValue = valueObject == null ? null : valueObject.toString();
					map.put(strFieldName, strValue);
					break;

				}
				case "i8": {
					map.put(strFieldName, ValueConverter.toLong(valueObject));
					break;
				}
				case "double": {
					map.put(strFieldName, ValueConverter.toDouble(valueObject));
					break;
				}
				case "boolean": {
					map.put(strFieldName, StringUtils.toBoolean(valueObject));
					break;
				}
				default: {
					map.put(strFieldName, valueObject);
				}
			}
			return;

		} else if (fieldType.equals("O")) {
			// Only the exact type O counts as a nested object; both branches fill a new map from
			// its fields, and a null object gives an empty map.
			final IXoneObject objInternalObject = (IXoneObject) xoneObject.get(strFieldName);

			Map objMap = new HashMap();
			switch (serializeAs) {
				case "struct":
					addStructFields(objMap, objInternalObject);
					break;
				case "array":

				default: {
					addAllFields(objMap, objInternalObject);
				}
			}

			map.put(strFieldName, objMap);
			return;
		}

		// T and every other type store the raw value.
		map.put(strFieldName, xoneObject.get(strFieldName));
	}
	/**
	 * Feeds each name from the owner collection's GetFields to putField, so nested fields follow
	 * the same type and serialize rules; does nothing without an object or collection.
	 */
	public static void addStructFields(Map map, IXoneObject objInternalObject) {
		if (objInternalObject == null) {
			return;
		}

		IXoneCollection objInternalCollection = objInternalObject.getOwnerCollection();
		if (objInternalCollection == null) {
			return;
		}

		final ArrayList propertyNames = objInternalCollection.GetFields();
		final int maxIndex = propertyNames.size();

		for (int i = 0; i < maxIndex; i++) {
			putField(map, objInternalObject, (String) propertyNames.get(i));
		}
	}
	public static void addAllFields(Map map, IXoneObject objInternalObject) {
		if (objInternalObject == null) {
			return;
		}

		IXoneCollection objInternalCollection = objInternalObject.getOwnerCollection();
		if (objInternalCollection == null) {
			return;
		}

		final ArrayList propertyNames = objInternalCollection.GetFields();
		final int maxIndex = propertyNames.size();

		for (int i = 0; i < maxIndex; i++) {
			putField(map, objInternalObject, (String) propertyNames.get(i));
		}
	}

	/**
	 * Example: three objects become keys "0", "1" and "2" mapped to their toMap results; a null
	 * collection gives null.
	 */
	public static Map toIndexedMap(IXoneCollection objInternalCollection) {
		if (objInternalCollection == null) {
			return null;
		}

		Map map = new HashMap();

		int nCount = objInternalCollection.getCount();
		for (int i = 0; i < nCount; ++i) {
			map.put(String.valueOf(i), toMap(objInternalCollection.get(i)));
		}
		return map;
	}
	/**
	 * Keeps collection order; a null collection gives null as the field's value.
	 */
	public static List toList(IXoneCollection objInternalCollection) {
		if (objInternalCollection == null) {
			return null;
		}
		List list = new ArrayList();
		int nCount = objInternalCollection.getCount();
		for (int i = 0; i < nCount; ++i) {
			list.add(toMap(objInternalCollection.get(i)));
		}
		return list;
	}

}
