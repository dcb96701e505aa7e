/*
 * Holds one CSS selector's declarations as a Bundle that maps each property name to its trimmed
 * string value. It writes itself to a Parcel and is rebuilt from one through CREATOR. StyleSheet
 * fills it while parsing and stores it in its rules Bundle under the selector.
 */
package css;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class StyleBlock implements Parcelable {
    public final String name;
    public final Bundle properties;

    public StyleBlock(String name) {
        this.name = name;
        properties = new Bundle();
    }

    /**
     * Trims surrounding whitespace, so ' red ' is stored as 'red'. A repeated name replaces the
     * earlier value, and value must not be null because trim is called on it.
     */
    public void put(String name, String value) {
        properties.putString(name, value.trim());
    }

    public boolean hasProperty(String propertyName) {
        return properties.containsKey(propertyName);
    }

    public String getProperty(String propertyName) {
        return properties.containsKey(propertyName) ? properties.getString(propertyName) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes name and then properties; the Parcel constructor reads them back in the same
        // order.
        out.writeString(name);
        out.writeBundle(properties);
    }

    public static final Parcelable.Creator<StyleBlock> CREATOR = new StyleBlockCreator();

    public StyleBlock(Parcel in) {
        name = in.readString();
        // The class loader is set on the Bundle so that its values can be recreated when read.
        properties = in.readBundle(StyleBlock.class.getClassLoader());
    }

    public static class StyleBlockCreator implements Parcelable.Creator<StyleBlock> {
        @Override
        public StyleBlock createFromParcel(Parcel in) {
            return new StyleBlock(in);
        }

        @Override
        public StyleBlock[] newArray(int size) {
            return new StyleBlock[size];
        }
    }
}
