/*
 * An iterable, Parcelable list of XmlNode with count, index access, append, clear and an
 * attribute-match test.
 */
package app.core;

import android.os.Parcelable;

public interface XmlNodeList extends Iterable, Parcelable {
	boolean hasAttributeMatching(String tag, String attribute, String value);
	void appendNode(XmlNode node);
	void clear();
	int count();
	XmlNode get(int index);
}
