/*
 * Wraps an ordered list of XmlNode values that the lookups in XmlElement fill with appendNode and
 * hand back to callers. Reads by index return null instead of throwing when the index is out of
 * range, and the whole list can be sent through a Parcel as a generic list.
 */
package app.xml;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.StringUtils;

import app.core.XmlNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class XmlNodeList implements app.core.XmlNodeList, Parcelable {
    /**
     * Holds the nodes in the order they were appended.
     */
    public final List items;

    /**
     * Copies the given collection into a new ArrayList, so later changes to the source do not show
     * here; a null argument throws NullPointerException.
     */
    public XmlNodeList(Collection newItems) {
        this.items = new ArrayList<>(newItems);
    }

    public XmlNodeList() {
        this.items = new ArrayList();
    }

    @Override
    public void appendNode(XmlNode node) {
        items.add(node);
    }

    @Override
    public int count() {
        return items.size();
    }

    @Override
    public XmlNode get(int index) {
        // Returns null for negative or too-large indexes, e.g. get(2) on a two-item list.
        return index >= 0 && index < this.items.size() && !this.items.isEmpty() ? (XmlNode) this.items.get(index) : null;
    }

    @Override
    public Iterator iterator() {
        return this.items.iterator();
    }

    @Override
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    @Override
    public boolean hasAttributeMatching(String nodeName, String attrName, String attrValue) {
        boolean isOK = false;
        try {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                XmlNode xmlNode = (XmlNode) iterator.next();
                if (xmlNode.getName().equals(nodeName) && StringUtils.orEmpty(xmlNode.getAttribute(attrName)).equals(attrValue)) {
                    isOK = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeList stores each item by its own type, so every item must be something Parcel can
        // write, such as an XmlElement.
        parcel.writeList(items);
    }


    public XmlNodeList(Parcel source) {
        // Items are rebuilt with the class loader of XmlNode.
        this.items = source.readArrayList(XmlNode.class.getClassLoader());
    }

    public static final Parcelable.Creator<XmlNodeList> CREATOR = new Creator<XmlNodeList>() {
        @Override
        public XmlNodeList createFromParcel(Parcel parcel) {
            return new XmlNodeList(parcel);
        }

        @Override
        public XmlNodeList[] newArray(int i) {
            return new XmlNodeList[i];
        }
    };
}
