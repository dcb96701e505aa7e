/*
 * Static helpers that fetch a named contents collection from an object and read nodes from that
 * collection's property tree. getContents and getItemProperty return null for null or empty inputs
 * and for exceptions thrown by Contents. getLongPressItem and getSelectedItem do no argument
 * checks first; any exception, including one from a null source or property tree, is printed and
 * turned into null.
 */
package app.list;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.core.XmlNode;

public abstract class ItemLookup {
    public static IXoneCollection getContents(IXoneObject source, String contentName) {
        if (source == null) {
            return null;
        }
        if (TextUtils.isEmpty(contentName)) {
            return null;
        }
        try {
            return source.Contents(contentName);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static XmlNode getItemProperty(IXoneObject source, String contentName, String propertyName) {
        if (source == null) {
            return null;
        }
        if (TextUtils.isEmpty(contentName)) {
            return null;
        }
        if (TextUtils.isEmpty(propertyName)) {
            return null;
        }
        IXoneCollection collection = getContents(source, contentName);
        if (collection == null) {
            return null;
        }
        XmlNode properties = collection.getProperties();
        if (properties == null) {
            return null;
        }
        // 40 and 41 are the char codes of '(' and ')'; a trailing parenthesised part is cut off
        // before selecting. For "price(2)", the last '(' is at 5 and the last ')' at 7, so the
        // path becomes "price". In "a)b(c", ')' comes before the last '(', so the name is used
        // unchanged.
        String normalizedPath = propertyName;
        int leftBracket = propertyName.lastIndexOf(40);
        if (leftBracket != -1) {
            int rightBracket = propertyName.lastIndexOf(41);
            if (rightBracket != -1 && rightBracket > leftBracket) {
                normalizedPath = propertyName.substring(0, leftBracket);
            }
        }
        return properties.selectNode(normalizedPath);
    }

    public static XmlNode getLongPressItem(IXoneObject source, String contentName) {
        try {
            IXoneCollection collection = source.Contents(contentName);
            if (collection == null) {
                return null;
            }
            // A null property tree throws here, and the catch below turns that into a null result.
            return collection.getProperties().selectNode("longpressitem");
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static XmlNode getSelectedItem(IXoneObject source, String contentName) {
        try {
            IXoneCollection collection = source.Contents(contentName);
            if (collection == null) {
                return null;
            }
            return collection.getProperties().selectNode("selecteditem");
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
