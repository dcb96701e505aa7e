/*
 * Turns a source string into tokens one at a time. scanToken reads characters through readChar,
 * keeping the next unconsumed one in lookahead, and returns a numeric type while leaving the
 * token's text in text. nextToken copies both into the single shared Token unless pushBack asked
 * for the same token again. Words such as End, Exit, Do, Loop and Select scan the following token
 * themselves and fuse the two into one type, and setSource must be called before scanning.
 */
package script.vbs;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.util.StringUtils;
import app.util.ValueConverter;

public final class VbsLexer {
   /**
    * Text of the last scanned token; reset to empty at the start of every scan.
    */
   public String text;
   public int position;
   /**
    * Next character to examine: 0 means none has been read yet for this source, -1 means the end
    * was reached.
    */
   public int lookahead;
   public String source;
   /**
    * Set by pushBack so the next nextToken call returns the current token again without scanning.
    */
   public boolean pushedBack;
   /**
    * Single Token instance returned by every nextToken call and overwritten in place, so callers
    * must read it before asking for the next token.
    */
   public final Token token;
   /**
    * Type of the last token classified by scanToken; recursive scans for compound words overwrite
    * it.
    */
   public int tokenType;
   /**
    * Reserved words looked up by isKeyword; scanToken matches its own set of words separately.
    */
   public static final List KEYWORDS = Arrays.asList("and", "as", "boolean", "byref", "byte", "byval", "call", "case", "class", "const", "currency", "debug", "dim", "do", "double", "each", "else", "elseif", "empty", "end", "endif", "enum", "eqv", "event", "exit", "false", "for", "function", "get", "goto", "if", "imp", "implements", "in", "integer", "is", "let", "like", "long", "loop", "lset", "me", "mod", "new", "next", "not", "nothing", "null", "on", "option", "optional", "or", "paramarray", "preserve", "private", "public", "raiseevent", "redim", "rem", "resume", "rset", "select", "set", "shared", "single", "static", "stop", "sub", "then", "to", "true", "type", "typeof", "until", "variant", "wend", "while", "with", "xor");

   /**
    * Case-insensitive check against KEYWORDS, so "Dim" and "DIM" both match; names that
    * StringUtils.isEmpty rejects are not keywords.
    */
   public static boolean isKeyword(String name) {
      if (StringUtils.isEmpty(name)) {
         return false;
      } else {
         String keyword = name.toLowerCase(Locale.US);
         return KEYWORDS.contains(keyword);
      }
   }

   public final void clearText() {
      this.text = "";
   }

   public VbsLexer() {
      this.clearText();
      this.token = new Token(7, "");
      this.position = 0;
      this.lookahead = 0;
      this.pushedBack = false;
   }

   /**
    * Returns the next character and advances, or -1 without advancing once position reaches the
    * end.
    */
   public int readChar() {
      return this.position < this.source.length() ? this.source.charAt(this.position++) : -1;
   }

   public Token getToken() {
      return this.token;
   }

   public boolean hasPushedBack() {
      return this.pushedBack;
   }

   /**
    * After pushBack the token is returned unchanged and the flag cleared, so one push-back replays
    * exactly one token.
    */
   public Token nextToken() {
      if (!this.pushedBack) {
         int nextToken = this.scanToken();
         this.token.update(nextToken, this.text);
      } else {
         this.pushedBack = false;
      }

      return this.token;
   }

   /**
    * peekChar(1) is the character right after lookahead, because position already points past it;
    * past the end it returns 70 instead of a character.
    */
   public int peekChar(int offset) {
      int index = this.position + offset - 1;
      return index >= this.source.length() ? 70 : this.source.charAt(index);
   }

   public void pushBack() {
      this.pushedBack = true;
   }

   /**
    * Resets position and lookahead for the new source but leaves text, the token and the push-back
    * flag as they were.
    */
   public void setSource(String src) {
      this.source = src;
      this.position = 0;
      this.lookahead = 0;
   }

   /**
    * Returns 0 for a case-insensitive match under Locale.US and -1 otherwise; an empty or null
    * side never matches.
    */
   public final int compareText(String text1, String text2) {
      return !TextUtils.isEmpty(text1) && !TextUtils.isEmpty(text2) && text1.toLowerCase(Locale.US).equals(text2.toLowerCase(Locale.US)) ? 0 : -1;
   }

   @Override
   public String toString() {
      return this.text + ":" + this.tokenType;
   }

   public String getText() {
      return this.text;
   }

   public final int scanToken() {
      if (this.lookahead == 0) {
         this.lookahead = this.readChar();
      }

      this.clearText();

      while(true) {
         switch(this.lookahead) {
            // At the end of input the type is 7 and text stays empty.
            case -1:
               this.tokenType = 7;
               return this.tokenType;
            case 9:
            case 10:
            case 13:
            case 32:
               this.lookahead = this.readChar();
               break;
            // A double-quoted string is type 8. Characters up to the next quote or the end of
            // source form text without the quotes, and the closing quote is consumed, so for the
            // source "ab" c, text is ab and c is left for the next scan.
            case 34:
               this.lookahead = this.readChar();

               String value;
               for(value = ""; this.lookahead != -1 && this.lookahead != 34; this.lookahead = this.readChar()) {
                  value = value + (char)this.lookahead;
               }

               this.text = value;
               this.lookahead = this.readChar();
               this.tokenType = 8;
               return this.tokenType;
            // After the skip, both recursive scans and the loop itself meet lookahead -1, so the
            // result is type 7 with empty text.
            case 39:
               // comment: skip the rest of the source
               while(this.lookahead != -1) {
                  this.lookahead = this.readChar();
               }

               this.scanToken();
               this.scanToken();
               break;
            default:
               // Words start with an ASCII letter or Ñ/ñ and continue with letters, digits or
               // underscores. The word is then compared case-insensitively with the recognized
               // words in the order below.
               if ("ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ".indexOf(this.lookahead) != -1) {
                  String word = "";

                  while(-1 != "ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ1234567890_".indexOf(this.lookahead)) {
                     word = word + (char)this.lookahead;
                     this.lookahead = this.readChar();
                  }

                  this.text = word;
                  if (this.compareText(word, "if") == 0) {
                     this.tokenType = 14;
                  } else if (this.compareText(this.text, "Then") == 0) {
                     this.tokenType = 21;
                  } else if (this.compareText(this.text, "End") == 0) {
                     // End scans the next token and fuses the pair: End If gives 19, End Function
                     // 23, End Select 18 and End Sub 44. Any other follower keeps its own type,
                     // and text becomes the follower's text.
                     this.tokenType = this.scanToken();
                     if (this.tokenType == 14) {
                        this.tokenType = 19;
                     } else if (this.tokenType == 22) {
                        this.tokenType = 23;
                     } else if (this.tokenType == 15) {
                        this.tokenType = 18;
                     } else if (this.tokenType == 43) {
                        this.tokenType = 44;
                     }
                  } else if (this.compareText(this.text, "Else") == 0) {
                     this.tokenType = 20;
                  } else if (this.compareText(this.text, "While") == 0) {
                     this.tokenType = 24;
                  } else if (this.compareText(this.text, "For") == 0) {
                     this.tokenType = 29;
                  } else if (this.compareText(this.text, "To") == 0) {
                     this.tokenType = 31;
                  } else if (this.compareText(this.text, "Exit") == 0) {
                     // Exit fuses with the next token: Function gives 34, While 37, Sub 36, For
                     // 33, and Do 35 only when that Do scans as 28. Any other follower gives 69.
                     this.tokenType = this.scanToken();
                     if (this.tokenType == 22) {
                        this.tokenType = 34;
                     } else if (this.tokenType == 24) {
                        this.tokenType = 37;
                     } else if (this.tokenType == 43) {
                        this.tokenType = 36;
                     } else if (this.tokenType == 28) {
                        this.tokenType = 35;
                     } else if (this.tokenType == 29) {
                        this.tokenType = 33;
                     } else {
                        this.tokenType = 69;
                     }
                  } else if (this.compareText(this.text, "Step") == 0) {
                     this.tokenType = 38;
                  } else if (this.compareText(this.text, "Next") == 0) {
                     this.tokenType = 32;
                  } else if (this.compareText(this.text, "Until") == 0) {
                     this.tokenType = 25;
                  } else if (this.compareText(this.text, "Wend") == 0) {
                     this.tokenType = 39;
                  } else if (this.compareText(this.text, "Loop") == 0) {
                     // Loop scans one more token: end of input gives 27, While or Until gives 30
                     // with that word consumed, and anything else gives 69.
                     this.tokenType = this.scanToken();
                     if (this.tokenType == 7) {
                        this.tokenType = 27;
                     } else if (this.tokenType != 24 && this.tokenType != 25) {
                        this.tokenType = 69;
                     } else {
                        this.tokenType = 30;
                     }
                  } else if (this.compareText(this.text, "Do") == 0) {
                     // Do follows the same rule with 28 and 26, so "Do Until x" yields 26 and x is
                     // the next token read.
                     this.tokenType = this.scanToken();
                     if (this.tokenType == 7) {
                        this.tokenType = 28;
                     } else if (this.tokenType != 24 && this.tokenType != 25) {
                        this.tokenType = 69;
                     } else {
                        this.tokenType = 26;
                     }
                  } else if (this.compareText(this.text, "Function") == 0) {
                     this.tokenType = 22;
                  } else if (this.compareText(this.text, "Sub") == 0) {
                     this.tokenType = 43;
                  } else if (this.compareText(this.text, "Return") == 0) {
                     this.tokenType = 42;
                  } else if (this.compareText(this.text, "Dim") == 0) {
                     this.tokenType = 40;
                  } else if (this.compareText(this.text, "Set") == 0) {
                     this.tokenType = 41;
                  } else if (this.compareText(this.text, "on") == 0) {
                     this.tokenType = 45;
                  } else if (this.compareText(this.text, "error") == 0) {
                     this.tokenType = 46;
                  } else if (this.compareText(this.text, "resume") == 0) {
                     this.tokenType = 47;
                  } else if (this.compareText(this.text, "goto") == 0) {
                     this.tokenType = 48;
                  } else if (this.compareText(this.text, "Not") == 0) {
                     this.tokenType = 67;
                  } else if (this.compareText(this.text, "Is") == 0) {
                     this.tokenType = 61;
                  } else if (this.compareText(this.text, "Nothing") == 0) {
                     this.tokenType = 1;
                  } else if (this.compareText(this.text, "OR") == 0) {
                     this.tokenType = 60;
                  } else if (this.compareText(this.text, "MOD") == 0) {
                     this.tokenType = 53;
                  } else if (this.compareText(this.text, "AND") == 0) {
                     this.tokenType = 59;
                  } else if (this.compareText(this.text, "true") == 0) {
                     this.tokenType = 12;
                  } else if (this.compareText(this.text, "false") == 0) {
                     this.tokenType = 13;
                  } else if (this.compareText(this.text, "Select") == 0) {
                     // Select scans ahead: followed by Case it gives 16; otherwise it gives 15 and
                     // sets the push-back flag, so the next nextToken call returns the current
                     // token again.
                     int s = this.scanToken();
                     if (s == 17) {
                        this.tokenType = 16;
                     } else {
                        this.tokenType = 15;
                        this.pushBack();
                     }
                  } else if (this.compareText(this.text, "Case") == 0) {
                     this.tokenType = 17;
                  } else if (this.lookahead == 32) {
                     // skip blanks to tell a call "name (" from a plain identifier
                     do {
                        this.lookahead = this.readChar();
                        if (32 == this.lookahead) {
                           continue;
                        }

                        if (this.lookahead == 40) {
                           this.tokenType = 9;
                        } else {
                           this.tokenType = 2;
                        }
                        break;
                     } while(this.lookahead != -1);
                  } else if (this.lookahead == 40) {
                     this.tokenType = 9;
                  } else {
                     this.tokenType = 2;
                  }
               } else {
                  // A run of digits is type 4, and a '.' followed by optional digits makes it type
                  // 5, so 12.50 scans as type 5.
                  if ((char)this.lookahead >= 48 && (char)this.lookahead <= 57) {
                     this.tokenType = 4;

                     String number;
                     for(number = ""; (char)this.lookahead >= 48 && (char)this.lookahead <= 57; this.lookahead = this.readChar()) {
                        number = number + (char)this.lookahead;
                     }

                     if ((char)this.lookahead == '.') {
                        this.tokenType = 5;
                        number = number + (char)this.lookahead;
                        this.lookahead = this.readChar();
                     }

                     while((char)this.lookahead >= '0' && (char)this.lookahead <= '9') {
                        number = number + (char)this.lookahead;
                        this.lookahead = this.readChar();
                     }

                     // A second '.' returns 69 at once, without consuming that dot and with text
                     // still empty.
                     if ((char)this.lookahead == '.') {
                        return 69;
                     }

                     if (this.tokenType == 4) {
                        this.text = number;
                        this.text = Integer.toString(ValueConverter.toInt(number));
                     } else {
                        this.text = number;
                        this.text = ValueConverter.toDoubleBoxed(number).toString();
                     }
                  } else {
                     // Single-character operators map one to one: + 49, - 50, * 51, / 52, \ 56, ^
                     // 57, & 58, = 68, | 55. Any other character is type 71 with itself as text.
                     if (this.lookahead == 43) {
                        this.tokenType = 49;
                     } else if (this.lookahead == 45) {
                        this.tokenType = 50;
                     } else if (this.lookahead == 42) {
                        this.tokenType = 51;
                     } else if (this.lookahead == 47) {
                        this.tokenType = 52;
                     } else if (this.lookahead == 92) {
                        this.tokenType = 56;
                     } else if (this.lookahead == 94) {
                        this.tokenType = 57;
                     } else if (this.lookahead == 38) {
                        this.tokenType = 58;
                     } else if (this.lookahead == 62) {
                        // For >= and <= the second character is consumed here and the read at the
                        // end moves past the next one; > alone is 63 and < alone 64.
                        if (this.peekChar(1) == 61) {
                           this.readChar();
                           this.tokenType = 65;
                           this.text = ">=";
                        } else {
                           this.tokenType = 63;
                        }
                     } else if (this.lookahead == 60) {
                        if (this.peekChar(1) == 61) {
                           this.readChar();
                           this.tokenType = 66;
                           this.text = "<=";
                        } else if (this.peekChar(1) == 62) {
                           this.lookahead = this.readChar();
                           this.tokenType = 62;
                           this.text = "<>";
                        } else {
                           this.tokenType = 64;
                        }
                     } else if (this.lookahead == 61) {
                        this.tokenType = 68;
                     } else if (this.lookahead == 124) {
                        this.tokenType = 55;
                     } else {
                        this.tokenType = 71;
                        this.text = "";
                        this.text = this.text + (char)this.lookahead;
                     }

                     // Operators that did not set text get their single character as text.
                     if (this.text.length() == 0) {
                        this.text = "";
                        this.text = this.text + (char)this.lookahead;
                     }

                     // Consumes the operator's last character so the next scan starts after it.
                     this.lookahead = this.readChar();
                  }
               }

               return this.tokenType;
         }
      }
   }
}
