/*
 * Arithmetic progression of ints with a fixed non-zero step, iterated by IntProgressionIterator
 * from start until it reaches last. The constructor stores last as ProgressionKt computes it from
 * the requested end. isEmpty, equals, hashCode and toString all work from start, last and step,
 * and empty progressions count as equal to each other.
 */
package app.range;

import app.collections.IntIterator;
import internal.DefaultConstructorMarker;
import progression.ProgressionKt;

public class IntProgression implements Iterable {
   public static final IntProgression.Companion Companion = new IntProgression.Companion((DefaultConstructorMarker)null);
   public final int start;
   public final int last;
   public final int step;

   public IntProgression(int start, int endInclusive, int step) {
      if (step == 0) {
         throw new IllegalArgumentException("Step must be non-zero.");
      } else if (step == Integer.MIN_VALUE) {
         throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
      } else {
         this.start = start;
         this.last = ProgressionKt.getProgressionLastElement(start, endInclusive, step);
         this.step = step;
      }
   }

   public final int getStart() {
      return this.start;
   }

   public final int getLast() {
      return this.last;
   }

   public final int getStep() {
      return this.step;
   }

   public IntIterator iterator() {
      return new IntProgressionIterator(this.start, this.last, this.step);
   }

   public boolean isEmpty() {
      return this.step > 0 ? this.start > this.last : this.start < this.last;
   }

   /**
    * Two empty progressions compare equal whatever their bounds or step; otherwise start, last and
    * step must all match.
    */
   public boolean equals(Object other) {
      if (other instanceof IntProgression) {
         if (!this.isEmpty() || !((IntProgression)other).isEmpty()) {
            IntProgression progression = (IntProgression)other;
            if (this.start != progression.start || this.last != progression.last || this.step != progression.step) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Every empty progression hashes to -1 to agree with equals; for start 1, last 3, step 1 the
      // hash is (1*31+3)*31+1 = 1055.
      return this.isEmpty() ? -1 : (this.start * 31 + this.last) * 31 + this.step;
   }

   public String toString() {
      StringBuilder builder;
      int shownStep;
      if (this.step > 0) {
         builder = (new StringBuilder()).append(this.start).append("..").append(this.last).append(" step ");
         shownStep = this.step;
      } else {
         // A negative step is printed by its magnitude after downTo, so start 5, last 1, step -2
         // prints as 5 downTo 1 step 2.
         builder = (new StringBuilder()).append(this.start).append(" downTo ").append(this.last).append(" step ");
         shownStep = -this.step;
      }

      return builder.append(shownStep).toString();
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final IntProgression fromClosedRange(int rangeStart, int rangeEnd, int step) {
         return new IntProgression(rangeStart, rangeEnd, step);
      }
   }
}
