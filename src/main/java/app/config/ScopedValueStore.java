/*
 * Keeps arbitrary values in a shared Hashtable. The scoped methods build the joined key
 * themselves, while containsKey and getValue expect the already joined form, such as "user:name".
 */
package app.config;

import java.util.Hashtable;
import java.util.Map;

/**
 * Stores values under keys made of a scope name and a key, joined by ':'.
 */
public final class ScopedValueStore
{
    public final Map entries = new Hashtable();

    /**
     * Hashtable rejects null values, so null is stored as an empty string, and the previous value
     * for the key, or null, is returned. The join adds no escaping, so scope "a:b" with key "c"
     * and scope "a" with key "b:c" share one entry.
     */
    public Object putScoped(final String scopeName, final String key, final Object value)
    {
        final Object values =
                (value == null)
                        ? ""
                        : value;
        final String sKey = scopeName + ":" + key;

        return this.entries.put(sKey, values);
    }

    public void clearAll()
    {
        this.entries.clear();
    }

    public boolean containsScoped(final String scopeName, final String key)
    {
        return this.entries.containsKey(scopeName + ":" + key);
    }

    public boolean containsKey(final String key)
    {
        return this.entries.containsKey(key);
    }

    public Object getValue(final String key)
    {
        return this.entries.get(key);
    }

    public Object getScoped(final String scopeName, final String key)
    {
        return this.entries.get(scopeName + ":" + key);
    }
}
