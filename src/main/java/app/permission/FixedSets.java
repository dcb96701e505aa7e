/*
 * Builds an unmodifiable set from exactly eight elements, leaving the null and duplicate checks to
 * UniqueSets.
 */
package app.permission;

import java.util.Set;

public abstract class FixedSets {

   public static Set ofEight(final Object nElem1,
                             final Object nElem2,
                             final Object nElem3,
                             final Object nElem4,
                             final Object nElem5,
                             final Object nElem6,
                             final Object nElem7,
                             final Object nElem8) {
      // All eight elements must be non-null and distinct. For example, passing the same object
      // twice makes fromUniqueArray throw IllegalArgumentException.
      return UniqueSets.fromUniqueArray(new Object[]{
            nElem1,
            nElem2,
            nElem3,
            nElem4,
            nElem5,
            nElem6,
            nElem7,
            nElem8
      });
   }

}
