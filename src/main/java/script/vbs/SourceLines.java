/*
 * Holds source text as trimmed lines with a current-line cursor.
 */
package script.vbs;

import java.util.Vector;

public final class SourceLines {
   public final Vector lines = new Vector();
   public int currentIndex;

   public void addLine(String line) {
      this.lines.addElement(line.trim());
   }

   public String currentLine() {
      return (String)this.lines.elementAt(this.currentIndex);
   }

   /**
    * Splits on line feeds and trims each piece, so the carriage return of CRLF endings disappears
    * and a trailing newline adds no empty line. For "a\n\nb\n" the lines are "a", "", "b".
    */
   public void addLines(String lines) {
      int begin = 0;

      for(int index = lines.indexOf(10); index != -1; index = lines.indexOf(10, begin)) {
         this.addLine(lines.substring(begin, index));
         begin = index + 1;
         if (begin >= lines.length()) {
            break;
         }
      }

      if (begin < lines.length()) {
         this.addLine(lines.substring(begin));
      }

   }

   public void clear() {
      this.currentIndex = 0;
      this.lines.removeAllElements();
   }

   public int getCurrentIndex() {
      return this.currentIndex;
   }

   /**
    * Out-of-range indexes give null instead of throwing.
    */
   public String getLine(int index) {
      return index >= 0 && index < this.lines.size() ? (String)this.lines.elementAt(index) : null;
   }

   public int getLineCount() {
      return this.lines.size();
   }

   /**
    * Clamps the cursor: with 3 lines, 7 becomes 2 and -4 becomes 0; with no lines every index ends
    * at 0.
    */
   public void setCurrentIndex(int index) {
      if (index > this.lines.size()) {
         this.currentIndex = this.lines.size() - 1;
      } else {
         this.currentIndex = index;
      }

      if (this.currentIndex < 0) {
         this.currentIndex = 0;
      }

   }

   public SourceLines() {
      this.clear();
   }
}
