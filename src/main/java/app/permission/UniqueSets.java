/*
 * Turns an array into an unmodifiable set, rejecting null and repeated elements instead of
 * silently dropping them.
 */
package app.permission;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class UniqueSets {

   public static Set fromUniqueArray(final Object[] elements) {
      final var set = new HashSet(elements.length);

      for (Object element : elements) {
         // A null element throws NullPointerException.
         element = Objects.requireNonNull(element);
         // add returns false for an element equal to one already present. For example,
         // {"a","b","a"} fails with "duplicate element: a".
         if (!set.add(element)) {
            throw new IllegalArgumentException("duplicate element: " + element);
         }
      }

      // Callers get a read-only view; adding or removing through it throws
      // UnsupportedOperationException.
      return Collections.unmodifiableSet(set);
   }

}
