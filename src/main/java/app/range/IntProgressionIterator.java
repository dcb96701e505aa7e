/*
 * Yields first, first+step and so on, and stops only when a value equals last exactly; for example
 * 1, 3, step 1 gives 1, 2, 3. An empty progression starts with hasNext false, so the first nextInt
 * throws NoSuchElementException.
 */
package app.range;

import java.util.NoSuchElementException;

import app.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
   public final int step;
   public final int finalElement;
   public boolean hasNext;
   public int next;

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.finalElement = last;
      boolean hasElements;
      if (this.step > 0) {
         hasElements = first <= last;
      } else {
         hasElements = first >= last;
      }

      this.hasNext = hasElements;
      this.next = this.hasNext ? first : this.finalElement;
   }

   public boolean hasNext() {
      return this.hasNext;
   }

   public int nextInt() {
      int value = this.next;
      // Reaching the final value clears hasNext instead of stepping, so nothing is ever added past
      // last.
      if (value == this.finalElement) {
         if (!this.hasNext) {
            throw new NoSuchElementException();
         }

         this.hasNext = false;
      } else {
         this.next += this.step;
      }

      return value;
   }
}
