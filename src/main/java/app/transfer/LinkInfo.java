/*
 * Holds one link's current primary value, secondary value and key, plus per-key maps of primary
 * and secondary values. When no key is given, update replaces the current pair. With a key, update
 * records the pair under that key and sets the current key to the part before "=".
 */
package app.transfer;

import app.util.StringUtils;

import java.util.Hashtable;
import java.util.Map;

public final class LinkInfo {

   public String primary;
   public String secondary;
   /**
    * These maps are Hashtables, so null keys or values are rejected with NullPointerException.
    */
   public final Map<String, String> secondaryValues;
   public final Map<String, String> primaryValues;
   public String key;

   public LinkInfo(final String primary,
                   final String secondary,
                   final String key) {
      this.primary = primary;
      this.secondary = secondary;
      this.key = key;
      secondaryValues = new Hashtable<>();
      primaryValues = new Hashtable<>();
   }

   public boolean hasValues() {
      // Only the primary map is checked; update stores each pair in both maps together.
      return !primaryValues.isEmpty();
   }

   public void update(final String primary,
                      final String secondary,
                      final String key) {
      // With a null or empty key, the current pair is overwritten and the maps and the key are
      // left as they are.
      if (StringUtils.isEmpty(key)) {
         this.primary = primary;
         this.secondary = secondary;
      } else {
         // The pair is stored under the full key, and with a non-empty key the current primary and
         // secondary fields stay unchanged.
         primaryValues.put(key, primary);
         secondaryValues.put(key, secondary);
         // Only the part before "=" is kept as the current key
         if (key.contains("=")) {
            // For example, key "lang=en" stores the values under "lang=en" and sets the current
            // key to "lang".
            this.key = key.split("=")[0];
         } else {
            this.key = key;
         }
      }
   }

   public String getKey() {
      return key;
   }

   public String getSecondary() {
      return secondary;
   }

   public String getSecondaryByKey(final String key) {
      return secondaryValues.get(key);
   }

   public String getPrimary() {
      return primary;
   }

   public String getPrimaryByKey(final String key) {
      return primaryValues.get(key);
   }

}
