/*
 * Maps link names to LinkInfo entries. The first addLink for a name creates its entry, and later
 * calls update that entry. The getters look up the link and pass the call to its entry. An unknown
 * link gives a fallback instead: null for most values, the marker "##NOLINK##" for the secondary
 * value, and false for hasValues.
 */
package app.transfer;

import java.util.Hashtable;
import java.util.Map;

public final class LinkRegistry {

   /**
    * This is a Hashtable, so passing a null link name to any method throws NullPointerException.
    */
   public final Map<String, LinkInfo> links = new Hashtable<>();

   public void addLink(final String link,
                       final String primary,
                       final String secondary,
                       final String key) {
      // On the first call for a link, the given pair and key become its current values. Nothing is
      // put in the per-key maps, even when key is non-empty.
      LinkInfo linkInfo = links.get(link);

      if (linkInfo == null) {
         linkInfo = new LinkInfo(primary, secondary, key);
         links.put(link, linkInfo);
      } else {
         // Later calls follow the rules of LinkInfo.update.
         linkInfo.update(primary, secondary, key);
      }
   }

   public String getKey(final String link) {
      LinkInfo linkInfo = links.get(link);

      if (linkInfo == null) {
         return null;
      }

      return linkInfo.getKey();
   }

   public String getSecondary(final String link) {
      LinkInfo linkInfo = links.get(link);

      if (linkInfo == null) {
         // A distinct marker lets callers tell an unknown link from a known link whose secondary
         // value is null.
         return "##NOLINK##";
      }

      return linkInfo.getSecondary();
   }

   public String getSecondaryByKey(final String link,
                                   final String key) {
      LinkInfo linkInfo = links.get(link);
      if (linkInfo == null) {
         return null;
      }
      return linkInfo.getSecondaryByKey(key);
   }

   public String getPrimary(final String link) {
      LinkInfo linkInfo = links.get(link);

      if (linkInfo == null) {
         return null;
      }

      return linkInfo.getPrimary();
   }

   public String getPrimaryByKey(final String link,
                                 final String key) {
      LinkInfo linkInfo = links.get(link);
      if (linkInfo == null) {
         return null;
      }
      return linkInfo.getPrimaryByKey(key);
   }

   public boolean hasValues(final String link) {
      LinkInfo linkInfo = links.get(link);
      if (linkInfo == null) {
         return false;
      }

      return linkInfo.hasValues();
   }

   public Map<String, LinkInfo> getLinks() {
      // Returns the live map, so changes made through it affect the registry.
      return links;
   }

}
