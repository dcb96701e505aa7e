/*
 * Four directions for moving to a row; all() builds a new array on each call.
 */
package app.data;

public enum RowPosition {
   First,
   Last,
   Next,
   Previous;

   RowPosition() {
   }

   public static RowPosition[] all() {
      return new RowPosition[]{First, Last, Next, Previous};
   }
}
