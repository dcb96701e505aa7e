/*
 * Progression with step 1 from start to last inclusive; EMPTY is 1..0. Equality and hashing ignore
 * step, since it is always 1. All empty ranges equal each other and hash to -1; otherwise start
 * and last must match. For example 2..5 hashes to 2*31+5 = 67 and prints as 2..5.
 */
package app.range;

import internal.DefaultConstructorMarker;

public final class IntRange extends IntProgression {
   public static final IntRange.Companion Companion = new IntRange.Companion((DefaultConstructorMarker)null);
   public static final IntRange EMPTY = new IntRange(1, 0);

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive, 1);
   }

   public boolean isEmpty() {
      return this.getStart() > this.getLast();
   }

   public boolean equals(Object other) {
      if (other instanceof IntRange) {
         if (!this.isEmpty() || !((IntRange)other).isEmpty()) {
            IntRange range = (IntRange)other;
            if (this.getStart() != range.getStart() || this.getLast() != range.getLast()) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public int hashCode() {
      return this.isEmpty() ? -1 : this.getStart() * 31 + this.getLast();
   }

   public String toString() {
      return this.getStart() + ".." + this.getLast();
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
