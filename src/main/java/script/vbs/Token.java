/*
 * Mutable pair of token type and text, updated in place by the lexer.
 */
package script.vbs;

public final class Token {
   public int type;
   public String text;

   public void update(int type, String text) {
      this.type = type;
      this.text = text;
   }

   /**
    * Retypes a token of type 46, which the lexer gives the word "error", as type 2, the lexer's
    * type for an ordinary word, and reports whether it did.
    */
   public boolean consumeDot() {
      if (this.type != 46) {
         return false;
      } else {
         this.type = 2;
         return true;
      }
   }

   public boolean textEquals(String name) {
      return this.getText().equals(name);
   }

   public int getType() {
      return this.type;
   }

   public String getText() {
      return this.text;
   }

   public void setType(int type) {
      this.type = type;
   }

   public Token(int type, String text) {
      this.type = type;
      this.text = text;
   }
}
