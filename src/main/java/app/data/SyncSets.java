/*
 * Returns the table's live entry set, so changes to the table show through it.
 */
package app.data;

import java.util.Hashtable;
import java.util.Set;

public abstract class SyncSets {
    public static Set synchronizedEntrySet(Hashtable hashtable) {
        return hashtable.entrySet();
    }
}
