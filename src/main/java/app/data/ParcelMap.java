/*
 * String-keyed map that can travel in an Android Parcel. It is backed by a ConcurrentHashMap that
 * ParcelUtils writes and reads. Putting null removes the key, because ConcurrentHashMap does not
 * accept null values.
 */
package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.error.ParcelUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Enumeration;

public final class ParcelMap implements Parcelable {
    /**
     * Android looks up this static CREATOR to recreate instances from a Parcel.
     */
    public static final ParcelMapCreator CREATOR = new ParcelMapCreator();
    public final ConcurrentHashMap entries;

    public boolean hasKey(String key) {
        return this.entries.containsKey(key);
    }

    /**
     * Index access walks the key enumeration. Its order is the hash map's own, not insertion
     * order, and it may shift when entries change. An index past the end or below zero gives null.
     */
    public Object valueAt(int index) {
        if (index >= this.entries.size()) {
            return null;
        } else {
            Enumeration k = this.entries.keys();
            int v = 0;

            while(k.hasMoreElements()) {
                String key = (String)k.nextElement();
                if (v == index) {
                    return this.entries.get(key);
                }

                v += 1;
            }
            return null;
        }
    }

    public Object get(String key) {
        return this.entries.containsKey(key) ? this.entries.get(key) : null;
    }

    public void clear() {
        this.entries.clear();
    }

    public Enumeration keys() {
        return this.entries.keys();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses the same enumeration order as valueAt; an index outside the map changes nothing.
     */
    public void setValueAt(int index, Object value) {
        Enumeration e = this.entries.keys();
        for (int v = 0; e.hasMoreElements(); v += 1) {
            String k = (String)e.nextElement();
            if (v == index) {
                this.entries.put(k, value);
                return;
            }
        }

    }

    public void put(String key, Object value) {
        if (value == null) {
            this.entries.remove(key);
        } else {
            this.entries.put(key, value);
        }

    }

    public void remove(String key) {
        this.entries.remove(key);
    }

    public int size() {
        return this.entries.size();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout must match what readConcurrentMap expects in the Parcel constructor below.
        ParcelUtils.writeTypedMap(out, this.entries);
    }

    public ParcelMap() {
        this.entries = new ConcurrentHashMap();
    }

    public ParcelMap(Parcel in) {
        this.entries = ParcelUtils.readConcurrentMap(in);
    }

    public static class ParcelMapCreator implements Parcelable.Creator {
        @Override
        public ParcelMap createFromParcel(Parcel parcel) {
            return new ParcelMap(parcel);
        }

        @Override
        public ParcelMap[] newArray(int size) {
            return new ParcelMap[size];
        }
    }
}
