/*
 * Returns the table's live values view, so changes to the table show through it.
 */
package app.data;

import java.util.Collection;
import java.util.Hashtable;

public abstract class SyncCollections {
    public static Collection synchronizedValues(Hashtable hashtable) {
        return hashtable.values();
    }
}
