/*
 * SAX Attributes that are also Parcelable and accept added name and value pairs.
 */
package app.core;

import android.os.Parcelable;

import org.xml.sax.Attributes;

public interface XmlAttributes extends Attributes, Parcelable {
	void addAttribute(String qName, String value);
}
