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

/**
 * Parcel helpers. Each reader must consume fields in exactly the order its paired writer emits
 * them.
 */
public abstract class ParcelUtils
{

    /**
     * Pairs with writeTypedMap, reading a count and then a key, value class name and value per
     * entry. A null parcel gives an empty map, and any failure is rethrown through
     * Throwables.propagate.
     */
    public static ConcurrentHashMap readConcurrentMap(Parcel parcel)
    {
        if (parcel == null)
            return new ConcurrentHashMap();
        try
        {
            int i = parcel.readInt();
            ConcurrentHashMap concurrenthashmap = new ConcurrentHashMap();
            for (int j = 0; j < i; j++)
            {
                String s = parcel.readString();
                String s1 = parcel.readString();
                if (TextUtils.isEmpty(s1))
                    throw new IllegalArgumentException("Cannot obtain class name from parcel");
                // The class named by the writer must be loadable here, and its loader is used to
                // read the value.
                Object obj = parcel.readValue(Class.forName(s1).getClassLoader());
                if (s == null)
                    throw new IllegalArgumentException("ConcurrentHashMap does not accept null keys");
                if (obj == null)
                    throw new IllegalArgumentException("ConcurrentHashMap does not accept null values");
                concurrenthashmap.put(s, obj);
            }
            return concurrenthashmap;
        }
        catch (Exception exception)
        {
            throw Throwables.propagate(exception);
        }
    }

    /**
     * Any failure yields an empty map. The parcel position stays wherever reading stopped, so
     * later reads from it no longer line up.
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

    public static Hashtable readHashtable(Parcel parcel, Class class1)
    {
        return readHashtableWithLoader(parcel, class1 != null ? class1.getClassLoader() : null);
    }

    /**
     * Pairs with writeMap. Hashtable rejects null keys and values, so such an entry throws
     * NullPointerException.
     */
    public static Hashtable readHashtableWithLoader(Parcel parcel, ClassLoader classloader)
    {
        int j = parcel.readInt();
        Hashtable hashtable = new Hashtable();
        int i = 0;
        while (i < j) 
        {
            String s = parcel.readString();
            Object obj = parcel.readValue(classloader);
            hashtable.put(s, obj);
            i++;
        }
        return hashtable;
    }

    /**
     * Pairs with writeStringMap. Entries keep the order in which the writer iterated them.
     */
    public static LinkedHashMap readLinkedMap(Parcel parcel)
    {
        int j = parcel.readInt();
        LinkedHashMap linkedhashmap = new LinkedHashMap();
        int i = 0;
        while (i < j) 
        {
            String s = parcel.readString();
            String s1 = parcel.readString();
            linkedhashmap.put(s, s1);
            i++;
        }
        return linkedhashmap;
    }

    /**
     * Never returns null.
     */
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
        // Holding the map's own lock keeps the size and the entries consistent for code that
        // synchronizes on the same map. Keys must be Strings.
        synchronized (map)
        {
            parcel.writeInt(map.size());
            for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                String s = (String)entry.getKey();
                Object obj = entry.getValue();
                parcel.writeString(s);
                parcel.writeValue(obj);
            }
        }
    }

    public static void writeStringMap(Parcel parcel, Map map)
    {
        parcel.writeInt(map.size());
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String s = (String)entry.getKey();
            String s1 = (String)entry.getValue();
            parcel.writeString(s);
            parcel.writeString(s1);
        }
    }

    // The value's class name is written first so the reader can pick its class loader
    public static void writeTypedMap(Parcel parcel, ConcurrentHashMap concurrenthashmap)
    {
        // Null is written as a count of 0. Each value needs a class resolvable by name on the
        // reading side.
        if (concurrenthashmap == null)
            concurrenthashmap = new ConcurrentHashMap();
        parcel.writeInt(concurrenthashmap.size());
        for (Iterator iterator = concurrenthashmap.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String s = (String)entry.getKey();
            Object obj = entry.getValue();
            String s1 = obj.getClass().getName();
            parcel.writeString(s);
            parcel.writeString(s1);
            parcel.writeValue(obj);
        }

    }
}
