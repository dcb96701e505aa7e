/*
 * Writes maps into an Android Parcel as a count followed by entries and reads them back, and reads
 * lists without returning null. A Parcel is read in sequence, so each reader must be called at the
 * same position and with the same layout as its writer. writeTypedMap pairs with readConcurrentMap
 * (key, class name, value), writeMap pairs with readHashtable (key, value), and writeStringMap
 * pairs with readLinkedMap (two strings).
 */
package app.error;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ParcelUtils
{

    public static ConcurrentHashMap readConcurrentMap(Parcel parcel)
    {
        if (parcel == null)
            return new ConcurrentHashMap();
        try
        {
            int count = parcel.readInt();
            ConcurrentHashMap map = new ConcurrentHashMap();
            for (int j = 0; j < count; j++)
            {
                String key = parcel.readString();
                String className = parcel.readString();
                if (TextUtils.isEmpty(className))
                    throw new IllegalArgumentException("Cannot obtain class name from parcel");
                // The class name written by writeTypedMap selects the loader passed to readValue.
                // An unknown name makes Class.forName throw ClassNotFoundException, which ends up
                // in the catch below.
                Object value = parcel.readValue(Class.forName(className).getClassLoader());
                // ConcurrentHashMap.put rejects null keys and values, so these checks report them
                // as IllegalArgumentException with a message before the put is reached.
                if (key == null)
                    throw new IllegalArgumentException("ConcurrentHashMap does not accept null keys");
                if (value == null)
                    throw new IllegalArgumentException("ConcurrentHashMap does not accept null values");
                map.put(key, value);
            }
            return map;
        }
        catch (Exception exception)
        {
            throw Throwables.propagate(exception);
        }
    }

    /**
     * Never throws on bad data: any failure is printed and an empty map is returned. Entries
     * already read are dropped, and the parcel position stays wherever reading stopped.
     */
    public static ConcurrentHashMap readConcurrentMapSafe(Parcel parcel)
    {
        try
        {
            return readConcurrentMap(parcel);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return new ConcurrentHashMap();
        }
    }

    public static Hashtable readHashtable(Parcel parcel, Class valueClass)
    {
        // A null class passes a null loader on to readValue.
        return readHashtableWithLoader(parcel, valueClass != null ? valueClass.getClassLoader() : null);
    }

    public static Hashtable readHashtableWithLoader(Parcel parcel, ClassLoader classloader)
    {
        int count = parcel.readInt();
        Hashtable hashtable = new Hashtable();
        int i = 0;
        while (i < count) 
        {
            String key = parcel.readString();
            Object value = parcel.readValue(classloader);
            // Hashtable rejects null keys and values, so a null string or value in the parcel
            // throws NullPointerException here.
            hashtable.put(key, value);
            i++;
        }
        return hashtable;
    }

    /**
     * Insertion order follows the parcel, so entries come back in the order in which
     * writeStringMap's iteration wrote them.
     */
    public static LinkedHashMap readLinkedMap(Parcel parcel)
    {
        int count = parcel.readInt();
        LinkedHashMap linkedhashmap = new LinkedHashMap();
        int i = 0;
        while (i < count) 
        {
            String key = parcel.readString();
            String value = parcel.readString();
            linkedhashmap.put(key, value);
            i++;
        }
        return linkedhashmap;
    }

    public static ArrayList readStringList(Parcel parcel)
    {
        if (parcel == null)
            return new ArrayList();
        ArrayList arraylist = parcel.createStringArrayList();
        if (arraylist == null)
            arraylist = new ArrayList();
        return arraylist;
    }

    public static ArrayList readTypedList(Parcel parcel, Parcelable.Creator creator)
    {
        if (parcel == null)
            return new ArrayList();
        ArrayList arraylist = parcel.createTypedArrayList(creator);
        if (arraylist == null)
            arraylist = new ArrayList();
        return arraylist;
    }

    public static void writeMap(Parcel parcel, Map map)
    {
        // Holding the map's own monitor keeps maps that lock on themselves, such as
        // Collections.synchronizedMap with its default lock, from changing while entries are
        // written. Keys must be Strings, or the cast throws ClassCastException.
        synchronized (map)
        {
            parcel.writeInt(map.size());
            for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                String key = (String)entry.getKey();
                Object value = entry.getValue();
                parcel.writeString(key);
                parcel.writeValue(value);
            }
        }
    }

    public static void writeStringMap(Parcel parcel, Map map)
    {
        parcel.writeInt(map.size());
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            parcel.writeString(key);
            parcel.writeString(value);
        }
    }

    // The value's class name is written first so the reader can pick its class loader
    public static void writeTypedMap(Parcel parcel, ConcurrentHashMap concurrenthashmap)
    {
        // A null map is written as a count of zero, which readConcurrentMap reads back as an empty
        // map.
        if (concurrenthashmap == null)
            concurrenthashmap = new ConcurrentHashMap();
        parcel.writeInt(concurrenthashmap.size());
        for (Iterator iterator = concurrenthashmap.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();
            // ConcurrentHashMap holds no null values, so every value has a class to name here.
            String className = value.getClass().getName();
            parcel.writeString(key);
            parcel.writeString(className);
            parcel.writeValue(value);
        }

    }
}
