/*
 * Builds SoapEnvelopeInfo request records from data objects and their child collections.
 * objectToRecord is the entry point: it walks every property named by the object's owner
 * collection and writes plain values through writeValue. Properties of type "Z" hold child
 * contents, and their "serialize" attribute picks how they are written: as one nested Vector, as
 * repeated child records, or as the first property only. collectionToVector and objectToRecord
 * call each other for nested contents, and both print any exception and return null.
 */
package soap.client;

import soap.PropertyInfo;
import app.soap.SoapEnvelopeInfo;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.util.StringUtils;

import java.util.Vector;

public abstract class ContentSerializer {
	/**
	 * Values of the "serialize" field attribute; an empty attribute means the nested-vector form.
	 */
	private static final String VALUE_SERIALIZE_PARENT_NOT_INCLUDED = "parent-not-included";
	private static final String VALUE_SERIALIZE_NO_HIERARCHY = "no-hierarchy";

	/**
	 * Reads only the first property name of the collection; for each member it writes that
	 * property's value under that name, then adds an empty child envelope of the same name in the
	 * given namespace. A null collection throws.
	 */
	public static void writeFirstProperty(SoapEnvelopeInfo envelopeInfo, IXoneCollection collection, String namespace, boolean removeNamespace) {
		if (collection == null)
			throw new NullPointerException("contentDataCollection == null");

		String propName = collection.PropertyName(0);

		long containerCount = collection.getCount();
		for (int i = 0; i < containerCount; i++) {
			IXoneObject xoneObject = collection.get(i);
			Object propVal = xoneObject.get(propName);
			writeValue(envelopeInfo, propVal, propName, removeNamespace);
			envelopeInfo.addChild(propName, new SoapEnvelopeInfo(namespace, propName));
		}
	}

	public static void writeChildCollection(SoapEnvelopeInfo envelopeInfo, IXoneCollection contentDataCollection, String propertyName, String namespace,
											boolean removeNamespace) {
		if (contentDataCollection == null)
			throw new NullPointerException("contentDataCollection == null");

		for (int j = 0; j < contentDataCollection.getCount(); j++) {
			IXoneObject object = contentDataCollection.get(j);
			// Each child becomes its own record, and all of them go under the same propertyName,
			// so the parent holds one repeated entry per child.
			Object propValue = objectToRecord(object, namespace);

			writeValue(envelopeInfo, propValue, propertyName, removeNamespace);
		}
	}

	public static void writeValue(SoapEnvelopeInfo envelopeInfo, Object propValue, String propertyName, boolean removeNamespace) {
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.name = propertyName;
		// When removeNamespace is false, the property takes the namespace of the envelope it is
		// added to.
		if (removeNamespace)
			propertyInfo.namespace = null;
		else
			propertyInfo.namespace = envelopeInfo.getNamespace();
		// A null value has no class to read, so it is typed as Object.
		propertyInfo.type = (propValue == null) ? Object.class : propValue.getClass();

		envelopeInfo.addValue(propertyInfo, propValue);
	}

	public static Vector collectionToVector(IXoneCollection collection, String objectName) {
		if (collection == null)
			return null;

		try {
			Vector results = new Vector();
			int collectionPropCount = collection.getPropertyCount();

			for (int i = 0; i < collection.getCount(); i++) {
				// Single-property collections add the raw objects. Example: 3 objects with 1
				// property give 3 IXoneObject entries, and with 2 properties they give 3
				// SoapEnvelopeInfo records.
				if (collectionPropCount == 1)
					results.add(collection.get(i));
				else {
					SoapEnvelopeInfo envelopeInfo = objectToRecord(collection.get(i), objectName);
					results.add(envelopeInfo);
				}
			}
			return results;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static SoapEnvelopeInfo objectToRecord(IXoneObject object, String namespace) {
		if (object == null)
			return null;

		try {
			IXoneCollection ownerCollection = object.getOwnerCollection();
			// The record is named after the owner collection's object name, and its property list
			// comes from that collection.
			SoapEnvelopeInfo result = new SoapEnvelopeInfo(namespace, ownerCollection.getObjectName());
			int propertyCount = ownerCollection.getPropertyCount();

			for (int i = 0; i < propertyCount; i++) {
				String propertyName = object.getOwnerCollection().PropertyName(i);
				String propType = object.FieldPropertyValue(propertyName, "type");
				String removeNamespaceStr = object.FieldPropertyValue(propertyName, "remove-namespace");
				// A missing or unparsable "remove-namespace" attribute counts as false.
				boolean removeNamespace = StringUtils.parseBoolean(removeNamespaceStr, false);
				if (removeNamespace)
					namespace = "";
				// "Z" marks a property whose value is the child collection named by its "contents"
				// attribute.
				if ("Z".equals(propType)) {
					String contentName = object.FieldPropertyValue(propertyName, "contents");

					IXoneCollection contentDataCollection = object.Contents(contentName);

					String serializeOptions = object.FieldPropertyValue(propertyName, "serialize");

					// A "serialize" value that matches neither constant writes nothing for this
					// property.
					if (TextUtils.isEmpty(serializeOptions)) {
						Vector internalVector = collectionToVector(contentDataCollection, namespace);
						writeValue(result, internalVector, propertyName, removeNamespace);
					} else if (serializeOptions.compareTo(VALUE_SERIALIZE_PARENT_NOT_INCLUDED) == 0) {
						writeChildCollection(result, contentDataCollection, propertyName, namespace, removeNamespace);
					} else if (serializeOptions.compareTo(VALUE_SERIALIZE_NO_HIERARCHY) == 0)
						writeFirstProperty(result, contentDataCollection, namespace, removeNamespace);

				} else {
					Object propVal = object.get(propertyName);
					writeValue(result, propVal, propertyName, removeNamespace);
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
