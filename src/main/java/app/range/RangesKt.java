/*
 * Int helpers: maxOf and minOf return the larger or smaller value, and downTo builds a progression
 * from from toward to with step -1.
 */
package app.range;

public abstract class RangesKt extends IntProgressionBase {

   public static int maxOf(int a, int b) {
      if (a < b) {
         return b;
      }
      return a;
   }

   public static int minOf(int a, int b) {
      if (a > b) {
         return b;
      }
      return a;
   }

   public static IntProgression downTo(int from, int to) {
      return IntProgression.Companion.fromClosedRange(from, to, -1);
   }
}
