/*
 * Holds one XML element's attributes as an insertion-ordered map from name to value, filled from a
 * pull parser, from another instance, or from a parcel. Positional lookups walk the key order, so
 * index i is the i-th attribute the parser reported. Namespace URIs are not tracked: every type is
 * "string", every URI is empty, and the lookups that take a uri ignore it.
 */
package app.xml;

import android.os.Parcel;
import android.os.Parcelable;

import app.error.ParcelUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class XmlAttributes implements app.core.XmlAttributes {
	public static class AttributesCreator implements Parcelable.Creator {
		public AttributesCreator() {
		}

		public XmlAttributes createFromParcel(Parcel parcel) {
			return new XmlAttributes(parcel);
		}

		public XmlAttributes[] newArray(int size) {
			return new XmlAttributes[size];
		}
	}

	/**
	 * The LinkedHashMap keeps parser order; a repeated name replaces its value but keeps its first
	 * position.
	 */
	public final Map attributes;

	public static final Parcelable.Creator<XmlAttributes> CREATOR = new AttributesCreator();

	public XmlAttributes(XmlPullParser reader ) {
		attributes = new LinkedHashMap();

		if (reader != null) {
			int attrCount = reader.getAttributeCount();
			if (attrCount > 0) {
				for (int i = 0; i < attrCount; i++) {
					// Stored under the parser's attribute name, with no namespace.
					attributes.put(reader.getAttributeName(i),
							reader.getAttributeValue(i));
				}
			}
		}
	}

	@Override
	public void addAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public boolean hasAttribute(String key) {
		return attributes.containsKey(key);
	}

	public int describeContents() {
		return 0;
	}

	public int getIndex(String attributeName) {
		return getIndex(null, attributeName);
	}

	/**
	 * Scans the keys in order; for example, keys a, b, c give index 2 for c, and an absent name
	 * gives -1.
	 */
	public int getIndex(String uri, String attributeName) {
		int index = 0;
		Iterator localNames = attributes.keySet().iterator();
		while (localNames.hasNext()) {
			String localName = (String) localNames.next();
			if (localName.equals(attributeName))
				return index;
			else
				index++;
		}
		return -1;
	}

	public int getLength() {
		return attributes.size();
	}

	public String getLocalName(int index) {
		int iter = 0;
		Iterator localNames = attributes.keySet().iterator();
		while (localNames.hasNext()) {
			String localName = (String) localNames.next();
			if (iter == index)
				return localName;
			else
				iter++;
		}
		// An index out of range yields an empty name, so getValue(index) then looks up the key "".
		return "";
	}

	public String getQName(int index) {
		return getLocalName(index);
	}

	public String getType(int index) {
		return "string";
	}

	public String getType(String uri, String localName) {
		return "string";
	}

	public String getType(String qName) {
		return "string";
	}

	public String getURI(int index) {
		return "";
	}

	public String getValue(int index) {
		String localName = getLocalName(index);
		return (String) attributes.get(localName);
	}

	public String getValue(String uri, String localName) {
		return (String) attributes.get(localName);
	}

	public String getValue(String qName) {
		return (String) attributes.get(qName);
	}

    /**
     * Paired with the Parcel constructor below, which reads the map back through ParcelUtils.
     */
    public void writeToParcel(Parcel out, int flags) {
        ParcelUtils.writeStringMap(out, attributes);
    }
	public XmlAttributes(Parcel parcel) {
		attributes = ParcelUtils.readLinkedMap(parcel);
	}

	public XmlAttributes(XmlAttributes src) {
		attributes = new LinkedHashMap();
		
		if (src != null) {
			int attrCount = src.getLength();
			if (attrCount > 0) {
				for (int i = 0; i < attrCount; i++) {
					// Copies by position, and each step rescans the source's keys, so the cost
					// grows with the square of the attribute count.
					attributes.put(src.getLocalName(i),
							src.getValue(i));
				}
			}
		}
	}
}
