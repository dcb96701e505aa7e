/*
 * Mutable record of a column, a line and an inString flag, with no behavior.
 */
package script.vbs;

public final class ParseState {
   public int column;
   public int line;
   public boolean inString;
}
