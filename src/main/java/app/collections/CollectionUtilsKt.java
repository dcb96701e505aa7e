/*
 * Collection helpers over arrays and lists: they wrap an array as a Collection, return one shared
 * empty list, compute a list's last valid index and build a list from varargs.
 */
package app.collections;

import app.internal.Intrinsics;

import java.util.Collection;
import java.util.List;

public abstract class CollectionUtilsKt extends ArrayOpsKt {
   public static final Collection asCollection(Object[] array) {
      Intrinsics.checkNotNullParameter(array, "<this>");
      return new ArrayAsCollection(array, false);
   }

   public static List emptyListOf() {
      return EmptyList.instance;
   }

   /**
    * An empty list gives -1.
    */
   public static int getLastIndex(List list) {
      Intrinsics.checkNotNullParameter(list, "<this>");
      return list.size() - 1;
   }

   public static List listOfAll(Object... elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      // An empty argument array yields the shared empty list instance rather than a new list on
      // each call.
      return (List)(elements.length > 0 ? ArrayLists.toList(elements) : emptyListOf());
   }

   public static void throwIndexOverflow() {
      throw new ArithmeticException("Index overflow has happened.");
   }
}
