/*
 * Parses one SQL statement into fields, rebuilds SQL text from those fields, and packs the INSERT,
 * UPDATE and DELETE fields into bytes and back. parseSql trims the text, clears the per-statement
 * fields, skips leading brackets and dispatches on the first word. parseInsert, parseUpdate and
 * parseDelete continue from pos with readWord, nextToken and readValue, stepping the shared state
 * field, which must be 0 when they start; parseSelect rescans from position 0 with scanToken and a
 * local state. buildSql, serialize and resolveMatchValue then read what the parse left: table
 * name, column values, key value and WHERE text, or select columns, a join chain, clause texts and
 * union branches.
 */
package app.db.query;

import android.content.ContentValues;
import android.text.TextUtils;

import app.core.ContentSource;
import app.io.VarIntCodec;
import app.util.StringUtils;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Parse input, cursor and results all live in public fields of one instance, so a second parseSql
 * call reuses it: clear resets only the INSERT/UPDATE/DELETE fields, while select columns, joins
 * and union branches stay until reset is called.
 */
public final class SqlQuery
{
   /**
    * Words that end a value in readValue when they follow a blank at bracket depth 0; matching
    * ignores case. SELECT-side words such as union or join are not listed, and parseSelect does
    * not call readValue.
    */
   public final String [] keywords =
   { "insert", "update", "delete", "into", "values", "set", "where", "from", "having", "group", "by", "order" };

   /**
    * Cursor into sql: readWord, nextToken, readValue and scanToken advance it, while readToken and
    * nextNonBlankToken only peek from it. parseSelect sets it to 0 and rescans.
    */
   public int pos;
   public StringBuilder lastToken;
   /**
    * Column name to value text exactly as parsed, so quoted values keep their quotes (id to '7');
    * the builders, serialize and resolveMatchValue read it. Being a Hashtable it rejects null keys
    * and values, and its keys come back in its own order, not in parse order.
    */
   public Hashtable columnValues;
   /**
    * Column name to type code, read and written only through getColumnType and setColumnType; a
    * missing entry reads as 0.
    */
   public Hashtable columnTypes;
   /**
    * TableRef entries of column expression and alias for the current SELECT or branch; the field
    * is final, so reset empties it in place rather than replacing it.
    */
   public final Vector selectColumns;
   public String tableName;
   /**
    * parseInsert takes matchValue from this column's value, and parseDelete and parseUpdate
    * compare WHERE words against it case-sensitively.
    */
   public String keyColumn;
   /**
    * Key value without quotes, taken from the statement, derived by resolveMatchValue or read back
    * by deserialize.
    */
   public String matchValue;
   /**
    * After UPDATE or DELETE parsing it holds a leading " WHERE " or is ""; after SELECT parsing it
    * holds only the condition text, and buildSelectSql adds the keyword and brackets itself.
    */
   public String whereClause;
   /**
    * Trimmed statement text set by parseSql; every tokenizer reads from it.
    */
   public String sql;
   public SqlStatementType type;
   /**
    * Optional source of localized error texts used by message; null means the built-in default
    * texts.
    */
   public ContentSource messages;
   
   /**
    * Set once addUnion stores a branch; buildSelectSql then emits only subQueries.
    */
   public boolean hasUnion;
   /**
    * Union branches in statement order; each is a SqlQuery filled by copyFrom and built through
    * buildSql.
    */
   public Vector subQueries;
   /**
    * Set on a stored union branch that is joined to the next branch by plain UNION, not UNION ALL.
    */
   public boolean unionDistinct;
   
   /**
    * Clause bodies for SELECT without their keywords; parseSelect stores them trimmed.
    */
   public String having;
   public boolean distinct;
   public String groupBy;
   public String orderBy;
   
   /**
    * Head of the JoinClause list. addJoin pushes each new table at the head, so the head is the
    * last table read and getNext leads back toward the first.
    */
   public JoinClause source;
   
   /**
    * Progress of parseInsert (6 to 14, then 1), parseUpdate (15 to 22) and parseDelete (2 to 5);
    * readValue also tests it for 13. parseSql sets it to 0, and those three parsers refuse to
    * start from any other value. parseSelect keeps its own local state.
    */
   public int state;
   /**
    * Set when any added join table carried the prefix marker; nothing in this class clears it.
    */
   public boolean prefixed;
   /**
    * Passed to the join chain through setPlain and, when true, makes buildSelectSql append the
    * chain's conditions to the WHERE part.
    */
   public boolean useJoinFilters = false;
   /**
    * Wraps each union branch in brackets in buildUnionSql.
    */
   public boolean parenthesize = false;
   

   /**
    * Linear, case-insensitive search of keywords; "Where" and "WHERE" both match.
    */
   public final boolean isKeyword(String str) {
      for (String keyword : this.keywords) {
         if (keyword.compareToIgnoreCase(str) == 0)
            return true;
      }

      return false;
   }

   /**
    * Characters that end a word in readWord and readToken and come back as a one-character token.
    * Newline and carriage return are not in the set, so they stay inside words, while scanToken
    * uses its own set.
    */
   public final boolean isDelimiter(char ch) {
      switch (ch) {
         case '\t':
         case ' ':
         case '&':
         case '(':
         case ')':
         case '*':
         case '+':
         case ',':
         case '-':
         case '/':
         case '=':
         case '|':
            return true;
      }
      return false;
   }

   /**
    * Blank tokens for parseSelect's skipping. The comma counts as blank here, so wherever
    * parseSelect tests this first a comma is skipped like a space; in the column list a top-level
    * comma is caught before this test.
    */
   public final boolean isWhitespace(String token) {
      if (token.equals("\r") || token.equals("\n") || token.equals("\t") || token.equals(" ") || token.equals(",")) {
         return true;
      }
      return false;
   }

   /**
    * Starts with no message source, so errors use the default texts. keyColumn may be null for
    * SELECT, but parseDelete and parseUpdate compare WHERE words against it, where null makes
    * compareTo throw and the parse return false.
    */
   public SqlQuery(String keyColumn) {
      this.keyColumn = keyColumn;
      this.type = SqlStatementType.Unknown;
      this.columnValues = new Hashtable();
      this.columnTypes = new Hashtable();
      this.selectColumns = new Vector();
   }

   /**
    * Same as the one-argument form, but error texts come from messages.
    */
   public SqlQuery(String keyColumn, ContentSource messages) {
      this.keyColumn = keyColumn;
      this.type = SqlStatementType.Unknown;
      this.columnValues = new Hashtable();
      this.columnTypes = new Hashtable();
      this.selectColumns = new Vector();
      this.messages = messages;
   }

   /**
    * True for text starting and ending with a single quote, or text Double.parseDouble accepts:
    * "'a b'" and "12.5" pass, while "price*2" or "NULL" fail.
    */
   public static boolean isLiteral(String value) {
      if (value.startsWith("'") && value.endsWith("'"))
         return true;
      try {
         Double.parseDouble(value);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Converts parsed column values to ContentValues, or gives null when any value is not a
    * literal. A null value or NULL in any case becomes putNull; literals pass through stripQuotes
    * and then have each doubled quote collapsed to one, and are stored as strings. A value such as
    * a+b makes the whole call return null even after other keys were added. A null map also gives
    * null.
    */
   public static ContentValues toContentValues(Map values) {
      if (values == null) {
         return null;
      }
      ContentValues contentValues = new ContentValues();
      for (String key : (Set<String>) values.keySet()) {
         String valueStr = (String) values.get(key);
         if (valueStr == null || "NULL".equalsIgnoreCase(valueStr)) {
            contentValues.putNull(key);
         } else if (isLiteral(valueStr)) {
            String stripped = Utils.stripQuotes(valueStr);
            contentValues.put(key, stripped.replace("''", "'"));
         }
         else {
            return null;
         }
      }
      return contentValues;
   }

   /**
    * Removes a leading WHERE keyword followed by one space, ignoring case, and returns the
    * remainder without further trimming. Null or empty gives ""; text without that prefix comes
    * back as passed, leading blanks included. "  where a=1" gives "a=1", but "WHERE\ta=1" is
    * returned as is because a tab is not the space the test needs.
    */
   public static String stripWhere(String whereClause) {
      if (TextUtils.isEmpty(whereClause)) {
         return "";
      }
      String clause = whereClause.trim();
      if (clause.length() >= 6) {
         String tmpToken = clause.substring(0, 6);
         if (tmpToken.compareToIgnoreCase("WHERE ") == 0) {
            clause = clause.substring(6);
            return clause;
         }
      }
      return whereClause;
   }

   /**
    * Resets only the fields INSERT, UPDATE and DELETE fill, leaving type, state, columnTypes,
    * select columns, joins and union branches alone. whereClause becomes "", which parseDelete and
    * parseUpdate then append to; starting from null would put the word null in front.
    */
   public final void clear()
   {
      this.pos = 0;
      this.lastToken = null;
      this.columnValues = new Hashtable();
      this.tableName = null;
      this.whereClause = "";
      this.matchValue = null;
   }

   /**
    * Full reset of the SELECT parts, union branches included.
    */
   public void reset() {
      resetState(true);
   }

   /**
    * Clears the SELECT parts: join chain, select columns, DISTINCT and the clause texts, with
    * whereClause set to null. addUnion passes false so branches already stored survive while this
    * instance collects the next one; hasUnion, tableName and columnValues are left as they are.
    */
   public final void resetState(boolean resetSubQueries)
   {
      if (this.source != null) {
         this.source = null;
      }
      if (this.selectColumns != null)
         this.selectColumns.removeAllElements();
      if ((resetSubQueries) &&
         (this.subQueries != null)) {
         this.subQueries.removeAllElements();
      }

      this.distinct = false;
      this.whereClause = null;
      this.groupBy = null;
      this.orderBy = null;
      this.having = null;
   }

   /**
    * Peeks the token starting at localPos without moving pos; unlike readWord it treats both ' and
    * " as quotes. A delimiter at the start comes back alone, otherwise characters gather until the
    * next delimiter outside quotes, which is left unread. A quoted run ends at its closing quote
    * even mid-word and keeps both quotes and any doubled quote, so 'a''b' reads as all six
    * characters. A quote that never closes, as in 'abc or a lone quote, throws
    * IllegalArgumentException.
    */
   public final String readToken(int localPos) {
      boolean inString = false;
      char quote = ' ';
      char ch = ' ';
      String token = "";

      while (localPos < this.sql.length()) {
         ch = this.sql.charAt(localPos++);
         if ((ch != '\'') && (ch != '"')) {
            if ((!inString) && (isDelimiter(ch))) {
               if (!TextUtils.isEmpty(token)) break;
               return "" + ch;
            }
         }
         else {
            if (!inString) {
               inString = true;
               quote = ch;
            } else {
               if (localPos > this.sql.length())
                  throw new IllegalArgumentException(message("SYS_MSG_SQL_SYNTAXERROR", "Syntax error in SQL Sentence."));
               if (localPos >= this.sql.length()) {
                  token = token + ch;
                  break;
               }
               // A quote right after a closing quote is an escaped quote: both are kept and the
               // string goes on.
               if (this.sql.charAt(localPos) == quote) {
                  token = token + ch;
                  localPos++;
               } else {
                  token = token + ch;
                  break;
               }
            }
         }
         token = token + ch;
      }
      if (inString) {
         if (token.length() < 2)
            throw new IllegalArgumentException(message("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
         if (token.charAt(token.length() - 1) != quote) {
            throw new IllegalArgumentException(message("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
         }
      }
      return token;
   }

   /**
    * Reads one value expression for INSERT VALUES and UPDATE SET, starting at the next non-blank
    * token. Tokens are joined with their blanks, and brackets are counted so commas inside them do
    * not end the value. At depth 0 it ends before a comma, or before a blank whose next non-blank
    * token is a comma or a word from keywords; pos steps back one so the caller reads that comma
    * or blank next. For "a + b, c = 1" it returns "a + b" and leaves pos on the comma.
    */
   public final String readValue() {
      String value = nextToken();

      int countBrackets = 0;

      if (value.equals("("))
         countBrackets = 1;
      while (this.pos < this.sql.length()) {
         String token = readWord();
         if (token.compareTo("(") == 0) {
            countBrackets++;
         } else {
            if (token.compareTo(")") == 0) {
               // In the INSERT value list (state 13), a ')' that is the very last character of the
               // statement closes the list, not the value: pos steps back so state 14 reads it.
               // For VALUES ('x') the value returned is 'x'.
               if ((this.pos == this.sql.length()) && (this.state == 13))
               {
                  this.pos -= 1;
                  return value;
               }
               countBrackets--;
               // Outside that case, a ')' without a matching '(' inside the value throws.
               if (countBrackets < 0) {
                  throw new IllegalArgumentException(message("SYS_MSG_SQL_SYNTAXERROR", "Syntax error in SQL Sentence."));
               }
            }
            // A blank only ends the value when the token after it, peeked without moving pos, is a
            // comma or keyword; in UPDATE t SET a = 5 WHERE id=1 the value is "5" and pos is left
            // on the blank before WHERE.
            if ((token.compareTo(" ") == 0) && (countBrackets == 0)) {
               String tmpToken = nextNonBlankToken();
               if ((tmpToken.equals(",")) || (isKeyword(tmpToken)))
               {
                  this.pos -= 1;
                  return value;
               }
            }
            if ((token.compareTo(",") == 0) && (countBrackets == 0)) {
               this.pos -= 1;
               return value;
            }
         }
         value = value + token;
      }

      return value;
   }

   /**
    * Returns the next word from readWord, skipping lone blank tokens. Gives null when pos is
    * already at the end, and the last blank read when only blanks remain; the parsers call
    * compareTo on the result, so a statement that stops early ends in an exception their catch
    * turns into false.
    */
   public final String nextToken() {
      String token = null;
      while (this.pos < this.sql.length()) {
         token = readWord();
         if ((token.compareTo(" ") != 0) && (token.compareTo("\t") != 0) && (token.compareTo("\n") != 0) && (token.compareTo("\r") != 0))
         {
            break;
         }
      }
      return token;
   }

   /**
    * Peeks the next token that is not a lone space, tab, newline or carriage return, reading with
    * readToken so pos stays put; each token's length is added to step past it. Returns null when
    * pos is at the end.
    */
   public final String nextNonBlankToken() {
      String token = null;
      int localPos = this.pos;

      while (localPos < this.sql.length()) {
         token = readToken(localPos);
         localPos += token.length();
         if ((token.equals(" ")) || (token.equals("\t")) || (token.equals("\n")) || (token.equals("\r")))
         {
            continue;
         }
         break;
      }
      return token;
   }

   /**
    * Main tokenizer for INSERT, UPDATE, DELETE and the leading words in parseSql; it advances pos
    * and records lastToken. A delimiter read first comes back alone; otherwise characters gather
    * until a delimiter outside quotes, and pos steps back one so that delimiter is the next token.
    * Only single quotes open strings, and a string keeps its quotes and doubled quotes. For id='a
    * b',x the calls return "id", "=", "'a b'", "," and "x", then "" once the text is used up.
    */
   public final String readWord() {
      boolean inString = false;
      StringBuilder builder = new StringBuilder();
      while (this.pos < this.sql.length()) {
         char ch = this.sql.charAt(this.pos++);
         if (ch == '\''){
            if (!inString)
               inString = true;
            else {
               if (this.pos > this.sql.length())
                  throw new IllegalArgumentException(message("SYS_MSG_SQL_SYNTAXERROR", "Syntax error in SQL Sentence."));
               if (this.pos >= this.sql.length()) {
                  builder.append(ch);
                  break;
               }
               if (this.sql.charAt(this.pos) == '\'') {
                  builder.append(ch);
                  this.pos += 1;
               } else {
                  builder.append(ch);
                  break;
               }
            }
         }
         else if ((!inString) && (isDelimiter(ch))) {
            if (!TextUtils.isEmpty(builder)) {
               this.pos -= 1;
               this.lastToken = builder;
               return builder.toString();
            }
            this.lastToken = new StringBuilder(1);
            this.lastToken.append(ch);
            return this.lastToken.toString();
         }
         builder.append(ch);
      }
      
      // An opened quote that never closed, or a lone quote, throws IllegalArgumentException with
      // the incomplete-token text.
      if (inString) {
         if (builder.length() < 2)
            throw new IllegalArgumentException(message("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
         if (builder.charAt(builder.length() - 1) != '\'') {
            throw new IllegalArgumentException(message("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
         }
      }

      this.lastToken = builder;
      return builder.toString();
   }

   /**
    * Tokenizer used only by parseSelect. Its delimiters include carriage return and newline but
    * not & or |, and each comes back as a one-character token. A single quote after word
    * characters first ends that word; a quoted string comes back whole with both quotes, so 'a''b'
    * arrives as 'a' then 'b', which clause text rebuilds by concatenation. An unclosed quote takes
    * the rest of the text, and null comes back only when pos is already at the end. For a.b=1 the
    * tokens are "a.b", "=" and "1".
    */
   public final String scanToken() {
      int len = this.sql.length();
      int localPos = this.pos;
      boolean inString = false;
      while (localPos < len) {
         char ch = this.sql.charAt(localPos);
         switch (ch)
         {
         case ' ':
         case ',':
         case '/':
         case '=':
         case '(':
         case ')':
         case '\r':
         case '\n':
         case '\t':
         case '-':
         case '*':
         case '+':
            if (!inString) {
               if (localPos > len)
                  localPos--;
               // A delimiter at the current position is returned on its own; a word stops before
               // it.
               if (localPos == this.pos) {
                  localPos++;
               }
               String rv = this.sql.substring(this.pos, localPos);
               this.pos = localPos;
               return rv;
            }
            break;
         case '\'':
            if (!inString) {
               if (localPos > this.pos) {
                  String rv = this.sql.substring(this.pos, localPos);
                  this.pos = localPos;
                  return rv;
               }
               inString = true;
               localPos++;
               continue;
            }
            if (localPos <= len) {
               localPos++;
            }
            String rv = this.sql.substring(this.pos, localPos);
            this.pos = localPos;
            return rv;
         default:
            break;
         }
         localPos++;
      }
      if (this.pos < localPos) {
         String rv = this.sql.substring(this.pos, len);
         this.pos = localPos;
         return rv;
      }
      return null;
   }

   public boolean hasColumnValue(String columnName) {
      return this.columnValues.containsKey(columnName);
   }

   /**
    * Returns 0 when the map is null or holds no entry for the name.
    */
   public Integer getColumnType(String columnName) {
      if (this.columnTypes == null) {
         return Integer.valueOf(0);
      }
      if (!this.columnTypes.containsKey(columnName)) {
         return Integer.valueOf(0);
      }
      return (Integer) this.columnTypes.get(columnName);
   }

   /**
    * Null when the column has no value; a Hashtable never stores null, so a present key always has
    * text.
    */
   public String getColumnValue(String columnName) {
      if (!this.columnValues.containsKey(columnName)) {
         return null;
      }
      return (String) this.columnValues.get(columnName);
   }

   public void setColumnType(String columnName, Integer value) {
      if (this.columnTypes == null) {
         this.columnTypes = new Hashtable();
      }
      this.columnTypes.put(columnName, value);
   }

   /**
    * Creates the map if needed. A null name or value makes Hashtable.put throw
    * NullPointerException.
    */
   public void setColumnValue(String columnName, String value) {
      if (this.columnValues == null) {
         this.columnValues = new Hashtable();
      }
      this.columnValues.put(columnName, value);
   }

   /**
    * Returns the live map, so changes made through it change this query.
    */
   public Map getValues() {
      return this.columnValues;
   }

   /*
    * Parser states: 0 start, 1 column list, 2 FROM, 3 WHERE, 4 ORDER, 5 UNION, 6 UNION ALL,
    * 7 GROUP, 8 GROUP BY list, 9 ORDER BY list, 10 HAVING.
    */
   public final boolean parseSelect() {
      // Rescans from the start even though parseSql has already read past the first word, so the
      // SELECT keyword and any '(' before it are counted here again through outerDepth.
      this.pos = 0;
      // Type for the next join: the first FROM table is added with this initial LeftJoin, and a
      // LEFT, RIGHT or INNER keyword sets it for the table that follows.
      JoinType joinType = JoinType.LeftJoin;
      int len = this.sql.length();
      // table, alias and condition collect the current FROM entry until addJoin pushes it; val
      // gathers the text of the current column or clause.
      String table = "";
      String alias = "";
      String condition = "";
      String val = "";
      String fieldName = "";
      boolean tableSet = false;
      // This local state shadows the field of the same name, which only the INSERT, UPDATE and
      // DELETE parsers use.
      int state = 0;
      // FROM sub-states: 0 first table, 1 after LEFT/RIGHT/INNER, 2 after OUTER, 3 joined table, 4 ON condition, 5 after a closed join
      int fromState = 0;
      // parenDepth counts brackets inside the current clause, outerDepth brackets opened before a
      // SELECT keyword, subqueryParenDepth a bracketed joined table, and onParenDepth brackets in
      // the current ON condition.
      int parenDepth = 0;
      int outerDepth = 0;
      int subqueryParenDepth = 0;
      int onParenDepth = 0;
      // Set when an ON condition opens a bracket; a ')' that brings onParenDepth to 0 or below
      // while this flag is clear closes a bracket from the FROM list instead and ends the join.
      boolean lastOnParen = false;
      // hasColumn marks that the current column has its first token; hasAlias that AS, or a table
      // alias, was seen.
      boolean hasColumn = false;
      boolean hasAlias = false;

      while (this.pos < len) {
         String token = scanToken();
         switch (state)
         {
         // Before SELECT: brackets only adjust outerDepth, UNION starts a branch, and ORDER after
         // a stored union branch stores the current branch too, so the ORDER BY lands on this
         // instance and applies to the whole union.
         case 0:
            if (isWhitespace(token))
               continue;
            if (token.equals("("))
            {
               outerDepth++;
               continue;
            }
            if (token.equals(")"))
            {
               outerDepth--;
               if (outerDepth < 0) return false;
               continue;
            }

            token = token.toLowerCase();
            if (token.equals("union")) {
               state = 5;
               continue;
            }
            if (token.equals("order")) {
               if (hasUnion()) {
                  addUnion();
               }
               val = null;
               state = 4;
               parenDepth = 0;
               continue;
            }
            // Any other word where a statement should start makes the parse fail.
            if (!token.equals("select"))
               return false;
            alias = "";
            val = "";
            fieldName = "";
            state = 1;
            parenDepth = 0;
            hasColumn = false;
            break;
         // Column list. Text gathers into val except AS, FROM and DISTINCT at depth 0; blanks are
         // added then skipped, and a comma inside brackets is just text. For SELECT a.id AS k,
         // count(x) FROM t this adds (a.id, k) and then (count(x), "").
         case 1:
            if ((!token.equals(",")) || ((token.equals(",")) && (parenDepth > 0)))
            {
               if (((!token.equalsIgnoreCase("as")) && (!token.equalsIgnoreCase("from")) && (!token.equalsIgnoreCase("distinct"))) || (parenDepth > 0))
               {
                  val = val + token;
               }

               if (isWhitespace(token)) {
                  continue;
               }
            }
            if (token.equals("(")) {
               parenDepth++;
            }
            // A ')' below depth 0 in the column list fails the parse.
            if (token.equals(")") && 
               --parenDepth < 0) {
               return false;
            }

            if (parenDepth == 0) {
               // A top-level comma ends the column: without AS the whole gathered text is its
               // expression; with AS the text before AS is, and the last token after AS is the
               // alias.
               if (token.equals(","))
               {
                  if (!hasColumn) return false;
                  if (!hasAlias) fieldName = val.trim();

                  addColumn(fieldName, alias);
                  alias = "";
                  val = "";
                  fieldName = "";
                  hasColumn = false;
                  break;
               }
               // DISTINCT drops what was gathered so far and marks the whole SELECT.
               if (token.equalsIgnoreCase("distinct")) {
                  this.distinct = true;
                  val = "";
                  continue;
               }
               // FROM ends the last column, if one was started, and opens the table list; a SELECT
               // with no column before FROM still parses.
               if (token.equalsIgnoreCase("from"))
               {
                  if (hasColumn)
                  {
                     if (!hasAlias) fieldName = val.trim();

                     addColumn(fieldName, alias);
                     alias = "";
                     val = "";
                     fieldName = "";
                     hasColumn = false;
                  }
                  tableSet = false;
                  state = 2;
                  fromState = 0;
                  parenDepth = 0;
                  break;
               }
               // AS is valid once per column and only after its expression; a second AS, or an AS
               // before any expression, fails.
               if (token.equalsIgnoreCase("as"))
               {
                  if (!hasColumn) return false;
                  if (hasAlias) return false;

                  fieldName = val.trim();
                  val = "";
                  hasAlias = true;
                  continue;
               }
            }
            // The first non-blank token of a column becomes its expression for now; without AS the
            // full gathered text replaces it at the comma or FROM.
            if (!hasColumn)
            {
               fieldName = token;
               hasColumn = true;
               continue;
            }
            if (hasAlias) {
               alias = token;
            }
            continue;
         case 2:
            // First table: its first word is the table, the second its alias, and later words are
            // ignored until a join or clause keyword. A '(' here only raises parenDepth, so FROM
            // (a LEFT JOIN b ON a.id=b.id) WHERE x=1 joins a and b, closes the join at the ')' and
            // then moves to WHERE.
            if (fromState == 0) {
               if (isWhitespace(token)) {
                  continue;
               }
               if (token.equals("(")) {
                  parenDepth++;
                  continue;
               }
               // At depth 0, the ")" closes a "(" opened before SELECT and ends the FROM list.
               if ((token.equals(")")) && (parenDepth == 0) && (tableSet)) {
                  outerDepth--;
                  if (outerDepth < 0) return false;
                  addJoin(table, alias, condition, joinType);
                  table = "";
                  alias = "";
                  condition = "";
                  tableSet = false;
                  state = 0;
                  continue;
               }

               if ((!token.equalsIgnoreCase("left")) && (!token.equalsIgnoreCase("right")) && (!token.equalsIgnoreCase("inner")) && (!token.equalsIgnoreCase("where")) && (!token.equalsIgnoreCase("group")) && (!token.equalsIgnoreCase("order")) && (!token.equalsIgnoreCase("union")))
               {
                  if (!tableSet)
                  {
                     table = token;
                     tableSet = true;
                     continue;
                  }
                  if (hasAlias) continue;

                  alias = token;
                  hasAlias = true;
                  continue;
               }

               if (!tableSet) return false;

               // The table read so far is pushed with the type set by the previous keyword; the
               // new keyword then sets the type for the next table, LeftJoin when it is LEFT or a
               // clause word.
               addJoin(table, alias, condition, joinType);

               joinType = JoinType.LeftJoin;
               if (token.equalsIgnoreCase("right")) {
                  joinType = JoinType.RightJoin;
               }
               else if (token.equalsIgnoreCase("inner")) {
                  joinType = JoinType.InnerJoin;
               }

               // WHERE, GROUP, ORDER and UNION end the FROM list; GROUP and ORDER still need BY in
               // states 7 and 4.
               if (token.equalsIgnoreCase("where")) {
                  table = "";
                  alias = "";
                  condition = "";
                  tableSet = false;
                  state = 3;
                  parenDepth = 0;
                  break;
               }
               if ((token.equalsIgnoreCase("group")) || (token.equalsIgnoreCase("order")) || (token.equalsIgnoreCase("union")))
               {
                  table = "";
                  alias = "";
                  condition = "";
                  tableSet = false;
                  state = token.equalsIgnoreCase("group") ? 7 : (token.equalsIgnoreCase("order") ? 4 : 5);
                  break;
               }

               table = "";
               alias = "";
               condition = "";
               tableSet = false;
               fromState = 1;
               break;
            }
            // After LEFT, RIGHT or INNER: an optional OUTER, then JOIN is required or the parse
            // fails.
            if (fromState == 1) {
               if (isWhitespace(token)) {
                  continue;
               }
               if (token.equalsIgnoreCase("outer")) {
                  fromState = 2;
                  continue;
               }
               if (!token.equalsIgnoreCase("join")) {
                  return false;
               }
               val = "";
               fromState = 3;
               subqueryParenDepth = 0;
               continue;
            }
            if (fromState == 2) {
               if (isWhitespace(token)) {
                  continue;
               }
               if (!token.equalsIgnoreCase("join")) {
                  return false;
               }
               val = "";
               fromState = 3;
               subqueryParenDepth = 0;
               continue;
            }
            // Joined table: a bracketed subquery is gathered whole, inner blanks included, and
            // becomes the table once its brackets balance; otherwise the first word is the table
            // and the second its alias, and a third word fails. ON moves to the condition.
            if (fromState == 3) {
               if (isWhitespace(token)) {
                  if (subqueryParenDepth != 0) {
                     val += token;
                  }
                  continue;
               }
               if (token.equals("(")) {
                  subqueryParenDepth++;
                  val += token;
                  continue;
               }
               if (token.equals(")")) {
                  subqueryParenDepth--;
                  if (subqueryParenDepth < 0) {
                     return false;
                  }
                  val += token;
                  if (subqueryParenDepth != 0) {
                     continue;
                  }
                  table = val;
                  val = "";
                  tableSet = true;
                  continue;
               }
               if (subqueryParenDepth > 0) {
                  val += token;
                  continue;
               }
               if (token.equalsIgnoreCase("on")) {
                  condition = "";
                  fromState = 4;
                  onParenDepth = 0;
                  continue;
               }
               if (!tableSet) {
                  table = token;
                  tableSet = true;
                  continue;
               }
               if (hasAlias) return false;

               alias = token;
               hasAlias = true;
               continue;
            }
            // ON condition: every token, blanks included, is added to condition until a join
            // keyword at depth 0, a clause keyword, or a ')' that closes a bracket from the FROM
            // list ends it.
            if (fromState == 4) {
               if (token.equals("(")) {
                  onParenDepth++;
                  lastOnParen = true;
               }
               if (token.equals(")")) {
                  if (--onParenDepth <= 0) {
                     if (!lastOnParen) {
                        // That ')' closes a bracket opened in the FROM list, so parenDepth must be
                        // above 0; the join is pushed and fromState 5 waits for what follows.
                        parenDepth--;
                        if (parenDepth < 0) return false;
                        if (!tableSet) return false;
                        addJoin(table, alias, condition, joinType);

                        table = "";
                        alias = "";
                        condition = "";
                        tableSet = false;
                        fromState = 5;
                        break;
                     }
                     lastOnParen = false;
                  }
               }
               else if (((token.equalsIgnoreCase("left")) || (token.equalsIgnoreCase("right")) || (token.equalsIgnoreCase("inner"))) && (parenDepth == 0) && (onParenDepth == 0))
               {
                  // Another LEFT, RIGHT or INNER at top level closes this join and sets the type
                  // of the next one, as in a LEFT JOIN b ON a.k=b.k INNER JOIN c.
                  if (!tableSet) return false;

                  addJoin(table, alias, condition, joinType);

                  joinType = JoinType.LeftJoin;
                  if (token.equalsIgnoreCase("right")) {
                     joinType = JoinType.RightJoin;
                  }
                  else if (token.equalsIgnoreCase("inner"))
                  {
                     joinType = JoinType.InnerJoin;
                  }

                  table = "";
                  alias = "";
                  condition = "";
                  tableSet = false;
                  fromState = 1;
                  break;
               }

               // WHERE, GROUP, ORDER or UNION end the ON condition and close the join
               boolean endsJoin = token.equalsIgnoreCase("where");
               if (endsJoin) {
                  state = 3;
                  parenDepth = 0;
               }
               if (token.equalsIgnoreCase("union")) {
                  endsJoin = true;
                  state = 5;
               }
               // nextState holds 7 only for GROUP. Otherwise it is the current state, which WHERE
               // or UNION may just have set to 3 or 5, and the assignment below keeps it. Net
               // effect: WHERE gives 3, UNION gives 5, GROUP gives 7, ORDER gives 4, and anything
               // else stays in FROM.
               int nextState = 7;
               if (token.equalsIgnoreCase("group")) {
                  endsJoin = true;
                  parenDepth = 0;
               } else {
                  nextState = state;
               }
               if (token.equalsIgnoreCase("order")) {
                  endsJoin = true;
                  state = 4;
                  parenDepth = 0;
               } else {
                  state = nextState;
               }
               if (endsJoin) {
                  addJoin(table, alias, condition, joinType);

                  table = "";
                  alias = "";
                  condition = "";
                  tableSet = false;
                  break;
               }
               condition = condition + token;
               continue;
            }
            // fromState 5 follows a join closed by ')': blanks are skipped, a further ')' closes
            // another FROM bracket or, at depth 0, one opened before SELECT, and the next keyword
            // chooses a join or a clause.
            if ((fromState != 5) || (isWhitespace(token))) {
               continue;
            }
            if (token.equals(")")) {
               if (parenDepth != 0) {
                  parenDepth--;
                  condition = "";
                  continue;
               }
               outerDepth--;
               if (outerDepth < 0) return false;
            }
            // LEFT, RIGHT or INNER here goes back to expect OUTER or JOIN.
            if ((token.equalsIgnoreCase("left")) || (token.equalsIgnoreCase("right")) || (token.equalsIgnoreCase("inner"))) {
               fromState = 1;
               continue;
            }
            if (token.equalsIgnoreCase("where")) {
               state = 3;
               parenDepth = 0;
               continue;
            }
            if (token.equalsIgnoreCase("group")) {
               state = 7;
               parenDepth = 0;
               continue;
            }
            if (token.equalsIgnoreCase("union")) {
               if (parenDepth > 0)
                  return false;
               state = 5;
               continue;
            }
            if (token.equalsIgnoreCase("order")) {
               if (parenDepth > 0)
                  return false;
               state = 4;
            }
            continue;
         // WHERE body: tokens gather into val until ORDER, GROUP or UNION, with GROUP and UNION
         // rejected inside brackets. A ')' at depth 0 closes a bracket opened before SELECT and
         // ends the clause: (SELECT a FROM t WHERE x=1) UNION ALL ... leaves whereClause "x=1" and
         // returns to state 0.
         case 3:
            if (token.equalsIgnoreCase("order")) {
               whereClause = val.trim();
               state = 4;
               continue;
            }
            if (token.equalsIgnoreCase("group")) {
               if (parenDepth > 0)
                  return false;
               whereClause = val.trim();
               state = 7;
               continue;
            }
            if (token.equalsIgnoreCase("union")) {
               if (parenDepth > 0)
                  return false;
               whereClause = val.trim();
               state = 5;
               continue;
            }
            if (token.equals("(")) {
               parenDepth++;
            }
            if (token.equals(")")) {
               if (parenDepth == 0) {
                  outerDepth--;
                  if (outerDepth < 0)
                     return false;
                  whereClause = val.trim();
                  state = 0;
                  continue;
               }
               // When a bracket closes back to depth 0 the text so far is saved as whereClause, so
               // it is current even if the statement ends here; val keeps growing.
               if (--parenDepth == 0) {
                  val = val + token;
                  whereClause = val.trim();
                  continue;
               }
            }
            val = val + token;
            continue;
         // ORDER must be followed by BY with only blanks between; anything else fails. GROUP works
         // the same way in state 7.
         case 4:
            if (isWhitespace(token)) continue;
            if (token.equalsIgnoreCase("by")) {
               state = 9;
               val = "";
               parenDepth = 0;
               continue;
            }
            return false;
         // After UNION: ALL moves to state 6; otherwise the branch just parsed is stored and
         // marked unionDistinct, so buildUnionSql joins it with plain UNION, and parsing goes
         // straight to the next column list because the SELECT word is consumed here.
         case 5:
            if (isWhitespace(token)) {
               continue;
            }
            if (token.equalsIgnoreCase("all")) {
               state = 6;
               continue;
            }

            if ((!token.equalsIgnoreCase("select")) && (!token.equals("("))) {
               return false;
            }
            if (addUnion()) ((SqlQuery) this.subQueries.lastElement()).unionDistinct = true;
            table = "";
            alias = "";
            condition = "";
            val = "";
            fieldName = "";
            state = 1;
            parenDepth = 0;
            continue;
         // After UNION ALL: this pass consumes one token, normally the blank after ALL, stores the
         // branch without the distinct mark and returns to state 0 to read the next SELECT or '('.
         case 6:
            addUnion();
            table = "";
            alias = "";
            condition = "";
            val = "";
            fieldName = "";
            state = 0;
            parenDepth = 0;
            continue;
         case 7:
            if (isWhitespace(token)) continue;
            if (token.equalsIgnoreCase("by")) {
               state = 8;
               val = "";
               parenDepth = 0;
               continue;
            }
            return false;
         // GROUP BY list, gathered until HAVING or ORDER at depth 0; a ')' at depth 0 closes a
         // bracket opened before SELECT and ends the list. States 9 and 10 follow the same pattern
         // for ORDER BY and HAVING.
         case 8:
            if (token.equalsIgnoreCase("having")) {
               if (parenDepth > 0)
                  return false;
               groupBy = val.trim();
               val = "";
               state = 10;
               parenDepth = 0;
               continue;
            }
            if (token.equalsIgnoreCase("order"))
            {
               if (parenDepth > 0)
                  return false;

               groupBy = val.trim();
               state = 4;
               continue;
            }
            if (token.equals("(")) {
               parenDepth++;
            }
            if (token.equals(")"))
            {
               if (parenDepth == 0) {
                  outerDepth--;
                  if (outerDepth < 0) {
                     return false;
                  }
                  groupBy = val.trim();
                  state = 0;
                  continue;
               }
               if (--parenDepth == 0) {
                  val = val + token;
                  groupBy = val.trim();
                  continue;
               }
            }
            val = val + token;
            continue;
         // ORDER BY list: runs to the end of the text, to HAVING, or to a ')' that closes a
         // bracket opened before SELECT.
         case 9:
            if (token.equalsIgnoreCase("having")) {
               if (parenDepth > 0)
                  return false;
               orderBy = val.trim();
               val = "";
               state = 10;
               parenDepth = 0;
               continue;
            }
            if (token.equals("(")) {
               parenDepth++;
            }
            if (token.equals(")")) {
               if (parenDepth == 0) {
                  outerDepth--;
                  if (outerDepth < 0) {
                     return false;
                  }
                  orderBy = val.trim();
                  state = 0;
                  continue;
               }
               if (--parenDepth == 0) {
                  val = val + token;
                  orderBy = val.trim();
                  continue;
               }
            }
            val = val + token;
            continue;
         // HAVING body, ending at ORDER or at a ')' that closes a bracket opened before SELECT.
         case 10:
            if (token.equals("(")) {
               parenDepth++;
            }
            if (token.equals(")"))
            {
               if (parenDepth == 0) {
                  outerDepth--;
                  if (outerDepth < 0) {
                     return false;
                  }
                  having = val.trim();
                  state = 0;
                  continue;
               }
               if (--parenDepth == 0) {
                  val = val + token;
                  having = val.trim();
                  continue;
               }
            }
            if (token.equalsIgnoreCase("order")) {
               if (parenDepth > 0)
                  return false;
               having = val.trim();
               val = "";
               state = 4;
               continue;
            }
            val = val + token;
            continue;
         default:
            continue;
         }
         // a clause boundary was reached, so the next item starts without an alias
         hasAlias = false;
      }

      // A statement that ends inside the FROM list still has its last table pending, so it is
      // pushed here.
      if (tableSet) addJoin(table, alias, condition, joinType);

      // A clause still open at the end takes the gathered val; the trims below then apply to every
      // clause text.
      if ((state == 3) && (!TextUtils.isEmpty(val)))
         whereClause = val;
      if (!TextUtils.isEmpty(whereClause))
         whereClause = whereClause.trim();
      if ((state == 8) && (!TextUtils.isEmpty(val)))
         groupBy = val;
      if (!TextUtils.isEmpty(groupBy))
         groupBy = groupBy.trim();
      if ((state == 9) && (!TextUtils.isEmpty(val)))
         orderBy = val;
      if (!TextUtils.isEmpty(orderBy))
         orderBy = orderBy.trim();
      if ((state == 10) && (!TextUtils.isEmpty(val)))
         having = val;
      if (!TextUtils.isEmpty(having))
         having = having.trim();
      // The clause values must be final before this call, because addUnion copies them into the
      // last branch and then clears them here. For SELECT a FROM t UNION SELECT b FROM u, the
      // first branch was stored at UNION and the second is stored now, leaving this instance's own
      // columns and joins empty.
      if ((this.hasUnion) && (!this.selectColumns.isEmpty())) {
         addUnion();
      }
      // A "(" opened before SELECT and never closed leaves the statement unbalanced.
      if (outerDepth > 0)
         return false;
      this.type = SqlStatementType.Select;
      return true;
   }

   /**
    * Parses the rest of DELETE after parseSql has read the DELETE word: FROM, the table name, then
    * an optional WHERE whose raw words are copied into whereClause. DELETE FROM t with nothing
    * after the table still succeeds with an empty whereClause, while any other word in place of
    * WHERE fails. Errors thrown while reading, such as an unclosed quote, are printed and turn
    * into false.
    */
   public final boolean parseDelete() {
      if (this.state != 0) {
         return false;
      }
      try
      {
         this.state = 2;

         boolean hasKey = false;
         boolean hasEquals = false;
         while (this.pos < this.sql.length()) {
            switch (this.state) {
            case 2:
               String token = nextToken();

               if (token.compareToIgnoreCase("from") == 0)
                  this.state = 3;
               else
                  return false;
               break;
            case 3:
               this.tableName = nextToken();
               this.state = 4;
               break;
            case 4:
               token = nextToken();

               if (token.compareToIgnoreCase("where") == 0) {
                  this.whereClause = "";
                  this.state = 5;
               } else {
                  return false;
               }
               break;
            // Every word of the condition, blanks included, is appended. matchValue comes from a
            // quoted token longer than two characters that follows the key column and '=', with
            // blanks allowed between; any other non-blank token resets the tracking. With key id,
            // WHERE id = 'A1' AND n=2 gives matchValue A1, while id = 5 or id = '' leave it unset.
            case 5:
               token = readWord();
               if (token.compareTo(this.keyColumn) == 0) {
                  hasKey = true;
               }
               if ((hasKey) && 
                  (token.compareTo("=") == 0)) {
                  hasEquals = true;
               }

               if ((hasEquals) && 
                  (token.length() > 2) && 
                  (token.charAt(0) == '\'') && 
                  (token.charAt(token.length() - 1) == '\'')) {
                  this.matchValue = token.substring(1, token.length() - 1);
               }
               if ((hasKey) && (token.trim().length() > 0) && (token.compareTo(this.keyColumn) != 0) && (token.compareTo("=") != 0)) {
                  hasKey = false;
                  hasEquals = false;
               }

               this.whereClause += token;
               break;
            default:
               return false;
            }

         }

         // The stored whereClause gets the WHERE keyword in front, ready for buildDeleteSql and
         // buildUpdateSql to append unchanged; getWhereBody strips it again.
         if (!"".equals(this.whereClause))
            this.whereClause = (" WHERE " + this.whereClause);
         this.type = SqlStatementType.Delete;
         return true;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * Parses the rest of INSERT: INTO, the table, a bracketed list of single-token column names,
    * VALUES and a bracketed list of values. The counts of names and values must match, and only
    * the key column's value sets matchValue. Errors thrown inside are printed and give false.
    */
   public final boolean parseInsert()
   {
      if (this.state != 0) {
         return false;
      }

      try
      {
         this.state = 6;
         Vector lstFields = null;
         Vector lstValues = null;

         while (this.pos < this.sql.length()) {
            String token;
            switch (this.state)
            {
            case 1:
               // the value list is closed; nothing more is read
               break;
            case 6:
               token = nextToken();
               if (token.compareToIgnoreCase("into") != 0) return false;
               this.state = 7;
               break;
            case 7:
               this.tableName = nextToken();
               this.state = 8;
               break;
            case 8:
               token = nextToken();

               if (token.compareTo("(") != 0) return false;
               this.state = 9;
               lstFields = new Vector();
               lstValues = new Vector(); break;
            case 9:
               token = nextToken();

               // A comma where a name belongs, as in (a,,b), fails; state 13 applies the same rule
               // to values.
               if (token.compareTo(",") == 0) return false;
               lstFields.addElement(token.trim());
               this.state = 10; break;
            case 10:
               token = nextToken();

               if (token.compareTo(",") == 0) {
                  this.state = 9;
               }
               else if (token.compareTo(")") == 0)
                  this.state = 11;
               else
                  return false;
               break;
            case 11:
               token = nextToken();

               if (token.compareToIgnoreCase("values") != 0) return false;
               this.state = 12;
               break;
            case 12:
               token = nextToken();

               if (token.compareTo("(") != 0) return false;
               this.state = 13;
               break;
            case 13:
               // Values use readValue, so an expression with blanks or brackets such as lower('A')
               // is read as one value.
               token = readValue();

               if (token.compareTo(",") == 0) return false;
               lstValues.addElement(token.trim());
               this.state = 14; break;
            case 14:
               token = nextToken();

               if (token.compareTo(",") == 0) {
                  this.state = 13;
               }
               else if (token.compareTo(")") == 0) {
                  this.state = 1;
               }
               else
                  return false;
               break;
            default:
               return false;
            }
         }

         // The statement ended before the column list opened; the exception thrown here is caught
         // below and the parse returns false. lstValues is created together with lstFields, so
         // past this point both exist.
         if (lstFields == null) {
            throw new NullPointerException("lstFields == null");
         }
         if (lstFields.size() != lstValues.size()) {
            return false;
         }

         // With key id, INSERT INTO t (id,name) VALUES ('7','x''y') gives matchValue 7 and stores
         // id as '7' and name as 'x''y', quotes kept. A key value of NULL in any case clears
         // matchValue and the key column is left out of columnValues; a bare number becomes
         // matchValue as is.
         for (int i = 0; i < lstFields.size(); i++) {
            String fieldName = (String) lstFields.elementAt(i);
            String fieldValue = (String) lstValues.elementAt(i);
            if ((!TextUtils.isEmpty(this.keyColumn)) && (fieldName.compareTo(this.keyColumn) == 0)) {
               if ((fieldValue.charAt(0) == '\'') && (fieldValue.charAt(fieldValue.length() - 1) == '\'')) {
                  this.matchValue = fieldValue.substring(1, fieldValue.length() - 1);

               }
               else if (fieldValue.compareToIgnoreCase("NULL") == 0) {
                  fieldValue = null;
                  this.matchValue = null;
               } else {
                  this.matchValue = fieldValue;
               }
            }
            if (!StringUtils.isNullOrEmpty(fieldValue))
            {
               this.columnValues.put(fieldName, fieldValue);
            }
         }
         this.type = SqlStatementType.Insert;
         return true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }

   /**
    * Parses the rest of UPDATE: the table, SET, then name = value pairs joined by commas, and an
    * optional WHERE copied word by word with the same matchValue rule as parseDelete. Values come
    * from readValue and are stored as written; the key column's SET value does not set matchValue.
    * The result is false when the text stops right after '=', since state is still 19.
    */
   public final boolean parseUpdate()
   {
      try {
         if (this.state != 0) {
            return false;
         }
         this.state = 15;

         String key = null;
         boolean hasKey = false;
         boolean hasEquals = false;

         while (this.pos < this.sql.length()) {
            String token;
            switch (this.state)
            {
            case 15:
               this.tableName = nextToken();

               this.state = 16;
               break;
            case 16:
               token = nextToken();

               if (token.compareToIgnoreCase("set") != 0) return false;

               this.state = 17;
               break;
            case 17:
               key = nextToken();

               this.state = 18;
               break;
            case 18:
               token = nextToken();

               if (token.compareTo("=") != 0) return false;

               this.state = 19;
               break;
            case 19:
               String value = readValue();

               this.columnValues.put(key, value);

               this.state = 20;
               break;
            // After a value: WHERE starts the condition, a comma starts the next pair, anything
            // else fails.
            case 20:
               token = nextToken();

               if (token.compareToIgnoreCase("where") == 0) {
                  this.state = 22;
               } else {
                  if (token.compareTo(",") != 0) return false;
                  this.state = 17;
                  key = null;
               }
               break;
            case 21:
               token = nextToken();
               if (token.compareToIgnoreCase("where") != 0) return false;
               this.state = 22;
               break;
            case 22:
               token = readWord();

               if (token.compareTo(this.keyColumn) == 0) {
                  hasKey = true;
               }
               if ((hasKey) && 
                  (token.compareTo("=") == 0)) {
                  hasEquals = true;
               }

               if ((hasEquals) && 
                  (token.length() > 2) && 
                  (token.charAt(0) == '\'') && 
                  (token.charAt(token.length() - 1) == '\'')) {
                  this.matchValue = token.substring(1, token.length() - 1);
               }
               if ((hasKey) && (token.trim().length() > 0) && (token.compareTo(this.keyColumn) != 0) && (token.compareTo("=") != 0)) {
                  hasKey = false;
                  hasEquals = false;
               }

               this.whereClause += token;
               break;
            default:
               return false;
            }

         }

         if (!"".equals(this.whereClause))
            this.whereClause = (" WHERE " + this.whereClause);
         this.type = SqlStatementType.Update;
         return 19 != this.state;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }

   /**
    * Entry point: stores the trimmed text, clears the per-statement fields and picks the parser
    * from the first word after any leading '(' brackets, ignoring case. Returns Error for an
    * unknown first word or a failed parse, otherwise the type the parser set. The keyword must
    * follow the brackets directly: in "( SELECT ..." the first word read is a blank, so the result
    * is Error.
    */
   public SqlStatementType parseSql(String sql)
   {
      this.sql = sql.trim();
      clear();

      int countBrackets = 0;
      String token;
      boolean isBracket;
      do {
         token = readWord();

         isBracket = token.compareTo("(") == 0;
         if (isBracket) {
            countBrackets++;
         }
         
      } while (isBracket);
      // The INSERT, UPDATE and DELETE parsers refuse to run unless state is 0, so it is reset here
      // whatever an earlier parse left.
      this.state = 0;

      boolean isOk;
      token = token.toLowerCase();
      if (token.compareTo("insert") == 0)
         isOk = parseInsert();
      else if (token.compareTo("update") == 0)
         isOk = parseUpdate();
      else if (token.compareTo("delete") == 0)
         isOk = parseDelete();
      else if (token.equals("select"))
         isOk = parseSelect();
      else {
         return this.type = SqlStatementType.Error;
      }
      if (!isOk) {
         return this.type = SqlStatementType.Error;
      }
      // Each leading "(" must be matched by a ")" read after the statement. parseSelect rescans
      // from the start and reads its own closing brackets.
      if ((countBrackets > 0) && (this.type != SqlStatementType.Select)) {
         do {
            token = readWord();

            isBracket = token.compareTo(")") == 0;
            if (isBracket) {
               countBrackets--;
            }
         } while (isBracket);

         if (countBrackets > 0) {
            return this.type = SqlStatementType.Error;
         }
      }
      return this.type;
   }

   /**
    * Rebuilds SQL for the parsed type; any other type, such as Unknown or Error, gives null.
    */
   public String buildSql() {
      switch (this.type) {
      case Insert:
         return buildInsertSql();
      case Update:
         return buildUpdateSql();
      case Delete:
         return buildDeleteSql();
      case Select:
         return buildSelectSql();
      }
      return null;
   }

   /**
    * Refills tableName, matchValue, whereClause and columnValues from bytes laid out as serialize
    * writes them, after clear; type comes from the third byte. Returns false when the buffer is
    * under 10 bytes, a marker byte differs, or a stored length disagrees with the text read. Each
    * byte becomes one char from 0 to 255. A null buffer raises IOException, which, like any other
    * error inside, is rethrown unchecked through rethrow.
    */
   public boolean deserialize(byte[] buffer)
   {
      try {
         clear();
         if (buffer == null) {
            throw new IOException("Error de datos. El buffer de origen es nulo.");
         }
         // Three marker bytes, three strings of at least two bytes each and a count.
         if (buffer.length < 10) {
            return false;
         }
         ByteArrayInputStream input = new ByteArrayInputStream(buffer);
         byte ch = (byte)input.read();
         if (ch != 74) {
            return false;
         }
         ch = (byte)input.read();
         if (76 != ch) {
            return false;
         }
         ch = (byte)input.read();
         this.type = SqlStatementType.fromCode(ch);
         
         int tableNameLength = VarIntCodec.readInt(input);
         // Text is read up to its 0 terminator, and the varint length before it is only checked
         // against the result.
         this.tableName = "";
         do {
            ch = (byte)input.read();
            if (ch != 0) {
               this.tableName += (char)(ch & 0xFF);
            }
         } while (ch != 0);
         if (tableNameLength != this.tableName.length())
         {
            return false;
         }
         int matchValueLength = VarIntCodec.readInt(input);
         this.matchValue = "";
         // A zero length is still followed by its terminator, which is read and dropped here.
         if (matchValueLength > 0) {
            do {
               ch = (byte)input.read();
               if (ch != 0)
                  this.matchValue += (char)(ch & 0xFF);
            }
            while (ch != 0);
         }
         else {
            input.read();
         }

         if (matchValueLength != this.matchValue.length()) {
            return false;
         }

         int whereClauseLength = VarIntCodec.readInt(input);
         this.whereClause = "";
         if (whereClauseLength > 0) {
            do {
               ch = (byte)input.read();
               if (ch != 0)
                  this.whereClause += (char)(ch & 0xFF);
            }
            while (ch != 0);
         }
         else {
            input.read();
         }

         if (whereClauseLength != this.whereClause.length()) {
            return false;
         }
         int count = 0;

         count = VarIntCodec.readInt(input);
         // Keys and values carry no length, only a 0 terminator; an empty value reads back as "".
         for (int i = 0; i < count; i++) {
            String key = "";
            do {
               ch = (byte)input.read();
               if (ch != 0) {
                  key += (char)(ch & 0xFF);
               }
            } while (ch != 0);

            String value = "";
            do {
               ch = (byte)input.read();

               if (ch != 0) {
                  value += (char)(ch & 0xFF);
               }
            } while (ch != 0);

            this.columnValues.put(key, value);
         }

         // A null or empty matchValue was written as length 0 and reads back as ""; it is then
         // derived from the key column's value or the WHERE text.
         if (TextUtils.isEmpty(this.matchValue)) {
            this.matchValue = resolveMatchValue();
         }
         return true;
      } catch (Throwable error) {
         throw rethrow(error);
      }
   }

   /**
    * Layout read back by deserialize: marker bytes 74 and 76, the type code byte, tableName,
    * matchValue and whereClause as written by writeString, a varint pair count, then
    * each key and each value as 0-terminated bytes. Select columns, joins and clauses are not
    * written.
    */
   public byte[] serialize()
   {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(74);
      output.write(76);
      output.write((byte)this.type.getCode());
      
      writeString(this.tableName, output);
      writeString(this.matchValue, output);
      writeString(this.whereClause, output);
      
      // Pairs follow the Hashtable's enumeration order, not the order the columns were parsed in.
      Enumeration keys = this.columnValues.keys();

      // The count precedes the pairs so deserialize knows how many key and value pairs to read.
      VarIntCodec.writeInt(output, this.columnValues.size());
      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         String value = (String)this.columnValues.get(key);

         for (int n = 0; n < key.length(); n++) {
            // Each char is written as its low 8 bits only, so chars 0-255 (such as 'é') survive
            // deserialize and others lose their high bits. A 0 char inside a key or value would
            // end it early on reading.
            output.write((byte)key.charAt(n));
         }
         output.write(0);
         // A null or empty value writes only its terminator and reads back as "".
         if (!TextUtils.isEmpty(value)) {
            for (int n = 0; n < value.length(); n++) {
               output.write((byte)value.charAt(n));
            }
         }
         output.write(0);
      }
      return output.toByteArray();
   }

   /**
    * A varint length, one byte per char and a 0 terminator, as deserialize reads it back.
    */
   private static void writeString(String text, ByteArrayOutputStream output) {
      // A null text writes length 0 and the terminator, so it reads back as "".
      int length = text == null ? 0 : text.length();
      VarIntCodec.writeInt(output, length);
      for (int n = 0; n < length; n++) {
         output.write((byte)text.charAt(n));
      }
      output.write(0);
   }

   /**
    * Builds INSERT from columnValues in one pass, so each value lines up with its column; values
    * are written verbatim, quotes included, and an empty key is skipped. Returns null when no
    * usable column remains. For id to '7' and n to 3 it yields INSERT INTO t (id,n) VALUES
    * ('7',3), with the pair order set by the Hashtable.
    */
   public final String buildInsertSql() {
      if (this.columnValues.isEmpty()) {
         return null;
      }
      Enumeration keys = this.columnValues.keys();
      StringBuilder values = new StringBuilder();
      StringBuilder fields = new StringBuilder();
      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         String value = (String)this.columnValues.get(key);
         if ("".equals(key)) {
            continue;
         }
         if (!TextUtils.isEmpty(fields)) {
            fields.append(",");
            values.append(",");
         }
         fields.append(key);
         values.append(value);
      }
      if (TextUtils.isEmpty(fields)) {
         return null;
      }
      return "INSERT INTO " + this.tableName + " (" + fields + ") VALUES (" + values + ")";
   }

   /**
    * Builds UPDATE with name=value pairs in the Hashtable's order, followed by whereClause as
    * stored, which after parseUpdate starts with " WHERE " or is "". For a to 1 and b to 'x' with
    * whereClause " WHERE id='7'" the result is UPDATE t SET a=1,b='x'  WHERE id='7', with two
    * spaces before WHERE. Returns null when no column has a non-empty name.
    */
   public final String buildUpdateSql()
   {
      if (this.columnValues.isEmpty()) {
         return null;
      }

      Enumeration keys = this.columnValues.keys();
      String fields = "";
      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         String value = (String)this.columnValues.get(key);
         if ("".equals(key)) {
            continue;
         }
         if (!TextUtils.isEmpty(fields)) {
            fields = fields + ",";
         }
         fields = fields + String.format("%s=%s", new Object[] { key, value });
      }

      if (TextUtils.isEmpty(fields)) {
         return null;
      }
      return String.format("UPDATE %s SET %s %s", new Object[] { this.tableName, fields, this.whereClause });
   }
   
   public void setType(SqlStatementType sType){
	   type = sType;
   }
   
   public void setTableName(String pTableName){
	   tableName = pTableName;
   }
   
   /**
    * Stores the text as given: the UPDATE and DELETE builders append it unchanged and so need the
    * WHERE keyword in it, while buildSelectSql wraps it as WHERE (...) itself.
    */
   public void setWhereClause(CharSequence whereStr){
	   whereClause = whereStr.toString();
   }
   
   /**
    * Null without a table; otherwise whereClause follows a space, so a parsed " WHERE a=1" yields
    * DELETE FROM t  WHERE a=1.
    */
   public final String buildDeleteSql() {
      if (TextUtils.isEmpty(this.tableName)) {
         return null;
      }
      return "DELETE FROM " + this.tableName + " " + this.whereClause;
   }

   /**
    * Builds one SELECT from the column list, the join chain and the clause texts, or hands over to
    * buildUnionSql once branches exist; null when there is no FROM source. setPlain takes
    * useJoinFilters before the chain renders its SQL. Clauses follow in the fixed order WHERE,
    * join filters, GROUP BY, HAVING, ORDER BY.
    */
   public final String buildSelectSql()
   {
      if (this.hasUnion) {
         return buildUnionSql();
      }

      if (this.source == null) {
         return null;
      }

      this.source.setPlain(this.useJoinFilters);

      String sql = "SELECT " + (this.distinct ? "DISTINCT  " : "  ") + buildColumnList();

      sql = sql + " FROM " + this.source.toJoinSql();
      // A single table, one with no next link, gets its alias appended here.
      if (this.source.getNext() == null) {
         sql = sql + " " + this.source.getAlias();
      }
      sql = sql.trim();
      while (sql.endsWith("\t")) {
         sql = sql.substring(0, sql.length() - 1);
      }
      while (sql.endsWith("\r\n")) {
         sql = sql.substring(0, sql.length() - 2);
      }

      // The condition is bracketed so that join filters appended with AND cannot regroup it.
      if (!TextUtils.isEmpty(this.whereClause)) {
         sql = sql + " WHERE (" + this.whereClause + ")";
      }

      // With join filters on, the chain's conditions become the WHERE part, or are ANDed to it
      // when a condition already exists.
      if (this.useJoinFilters) {
         String filter = this.source.getConditionChain();
         if (!TextUtils.isEmpty(filter)) {
            if (TextUtils.isEmpty(this.whereClause))
               filter = " WHERE (" + filter + ")";
            else
               filter = " AND (" + filter + ")";
         }
         sql = sql + filter;
      }

      if (!TextUtils.isEmpty(this.groupBy)) {
         sql = sql + " GROUP BY " + this.groupBy;
      }
      if (!TextUtils.isEmpty(this.having)) {
         sql = sql + " HAVING " + this.having;
      }
      if (!TextUtils.isEmpty(this.orderBy)) {
         sql = sql + " ORDER BY " + this.orderBy;
      }
      return sql;
   }

   /**
    * Joins the branches in order; the word between two branches comes from the earlier branch's
    * unionDistinct, UNION when set and UNION ALL otherwise, on its own line. With parenthesize
    * each branch is bracketed, so two branches give (A) \r\nUNION\r\n (B); an ORDER BY held by
    * this instance comes last and applies to the whole union.
    */
   public final String buildUnionSql() {
      String sql = "";
      for (int i = 0; i < this.subQueries.size(); i++) {
    	String query = ((SqlQuery)this.subQueries.elementAt(i)).buildSql();
         if (!TextUtils.isEmpty(sql)) {
            sql = sql + " \r\n" + (((SqlQuery)this.subQueries.elementAt(i - 1)).unionDistinct ? "UNION" : "UNION ALL") + "\r\n ";
         }
         sql = sql + (this.parenthesize ? "(" : "") + query + (this.parenthesize ? ")" : "");
      }

      if (!TextUtils.isEmpty(this.orderBy)) {
         sql = sql + "\r\n" + "ORDER BY" + " " + this.orderBy;
      }
      return sql;
   }

   /**
    * Joins the select columns with commas, adding AS alias where an alias is set; [(a, ""),
    * (count(x), n)] gives a,count(x) AS n.
    */
   public final String buildColumnList()
   {
      int count = this.selectColumns.size();
      String columns = "";
      int i = 0;
      for (int index = 0; index < this.selectColumns.size(); index++) {
         TableRef tr = (TableRef)this.selectColumns.elementAt(index);
         columns = columns + tr.getTable();
         if (!TextUtils.isEmpty(tr.getAlias())) {
            columns = columns + " AS " + tr.getAlias();
         }
         if (i < count - 1) {
            columns = columns + ",";
         }
         i++;
      }
      return columns;
   }

   public String getSql() {
      return this.sql;
   }

   public void setHaving(String having) {
      this.having = having;
   }

   public String getHaving() {
      return this.having;
   }

   /**
    * Pushes a new JoinClause at the head of the chain, so the chain runs from the last table added
    * back to the first. A table starting with the 8-character ##PREF## marker has it removed, and
    * both the clause and this query record the prefix; ##PREF##orders becomes orders. Table, alias
    * and condition are trimmed, so none may be null.
    */
   public final void addJoin(String table, String alias, String condition, JoinType joinType)
   {
      boolean hasPrefix = false;

      if (table.startsWith("##PREF##")) {
         table = table.substring(8);
         hasPrefix = true;
         this.prefixed = true;
      }

      JoinClause localSource = new JoinClause(table.trim(), alias.trim());

      localSource.setNext(this.source);
      localSource.setConditionAndJoin(condition.trim(), joinType);
      localSource.setPrefixed(hasPrefix);
      this.source = localSource;
   }

   /**
    * Stores the current SELECT as a branch and clears this instance for the next one. The copy
    * takes its basic fields from the copy constructor and its columns, joins and clauses from
    * copyFrom. When this instance has no FROM source, copyFrom returns false, nothing is stored
    * and the current parse state is left as it is. resetState(false) keeps the earlier branches.
    */
   public final boolean addUnion() {
      if (this.subQueries == null) {
         this.subQueries = new Vector();
      }
      SqlQuery newQuery = new SqlQuery(this);
      newQuery.setType(SqlStatementType.Select);
      if (!newQuery.copyFrom(this)) {
         return false;
      }

      this.subQueries.addElement(newQuery);
      resetState(false);
      this.hasUnion = true;
      return true;
   }

   /**
    * Re-adds another chain to this query tail first: the recursion walks to the first table added
    * and returns toward the head, so addJoin's head insertion rebuilds the same order. Recursion
    * depth equals the chain length, and the result is always true.
    */
   public final boolean addJoinChain(JoinClause other)
   {
      JoinClause previous = other.getNext();
      if (previous != null) {
         addJoinChain(previous);
      }
      addJoin(other.getPrefixedTable(), other.getAlias(), other.getCondition(), other.getJoinType());

      return true;
   }

   public JoinClause getSource() {
      return this.source;
   }

   /**
    * Makes this query a copy of another's SELECT parts after a full reset. Columns are copied
    * before the source check, so a source query with no FROM gives false with its columns already
    * added here.
    */
   public boolean copyFrom(SqlQuery query) {
      reset();

      for (int i = 0; i < query.getSelectColumns().size(); i++) {
         TableRef tr = (TableRef)query.getSelectColumns().elementAt(i);
         addColumn(tr.getTable(), tr.getAlias());
      }

      JoinClause localSource = query.getSource();
      if (localSource == null) {
         return false;
      }

      addJoinChain(localSource);

      this.distinct = query.isDistinct();
      this.whereClause = query.getWhereClause();
      this.groupBy = query.getGroupBy();
      this.orderBy = query.getOrderBy();
      this.having = query.getHaving();

      return true;
   }

   public Vector getSelectColumns() {
      return this.selectColumns;
   }

   /**
    * Returns the existing entry when one with the same expression and alias exists, so SELECT a, a
    * keeps one column; otherwise appends a new TableRef and returns it.
    */
   public TableRef addColumn(String columnExpr, String alias) {
      for (int i = 0; i < this.selectColumns.size(); i++) {
         TableRef currColumn = (TableRef)this.selectColumns.elementAt(i);
         if ((currColumn.getTable().equals(columnExpr)) && (currColumn.getAlias().equals(alias))) {
            return currColumn;
         }
      }
      TableRef localColumn = new TableRef(columnExpr, alias);
      this.selectColumns.addElement(localColumn);
      return localColumn;
   }

   public boolean isDistinct() {
      return this.distinct;
   }

   public String getWhereClause() {
      return this.whereClause;
   }

   /**
    * Condition text without a leading WHERE, matched ignoring case through Locale.US; " WHERE
    * id='7'" as stored by parseDelete gives id='7'. Text without that prefix comes back untrimmed,
    * and null or empty gives "".
    */
   public String getWhereBody() {
      if (TextUtils.isEmpty(this.whereClause)) {
         return "";
      }
      String body = this.whereClause.trim();
      if (body.toUpperCase(Locale.US).startsWith("WHERE")) {
         body = body.substring(5).trim();
      }
      else {
         body = this.whereClause;
      }
      return body;
   }

   public String getGroupBy() {
      return this.groupBy;
   }

   public String getOrderBy() {
      return this.orderBy;
   }

   public String getTableName() {
      return this.tableName;
   }

   public String getKeyColumn() {
      return this.keyColumn;
   }

   public SqlStatementType getType() {
      return this.type;
   }

   public boolean hasUnion() {
      return this.hasUnion;
   }

   public Vector getSubQueries() {
      return this.subQueries;
   }

   /**
    * Returns matchValue when set; otherwise derives it from the key column's value passed through
    * trimChars with a single quote, or failing that from the text between the first two single
    * quotes of whereClause, so " WHERE id='A1' AND n='x'" gives A1. A found value is kept in
    * matchValue; with none found the old value, null or "", is returned. keyColumn must not be
    * null here, as Hashtable.containsKey rejects a null key.
    */
   public String resolveMatchValue() {
      if (!TextUtils.isEmpty(this.matchValue)) {
         return this.matchValue;
      }
      String value = this.columnValues.containsKey(this.keyColumn) ? (String)this.columnValues.get(this.keyColumn) : null;

      if (TextUtils.isEmpty(value)) {
         String whereExpr = getWhereClause();
         if (!TextUtils.isEmpty(whereExpr)) {
            int start = whereExpr.indexOf("'") + 1;
            int end = whereExpr.indexOf("'", start);
            if (start > 0 && end >= start) {
               value = whereExpr.substring(start, end);
            }
         }
      } else {
         value = StringUtils.trimChars(value, "'");
      }

      if (!TextUtils.isEmpty(value)) {
         this.matchValue = value;
      }
      return this.matchValue;
   }

   /**
    * Localized text for code from messages, or the given default when there is no message source.
    */
   public final String message(String code, String value)
   {
      if (this.messages == null) {
         return value;
      }

      return this.messages.readText(code, value);
   }

   /**
    * Copies the key column, type, table name, whereClause, sql and message source, with
    * columnValues copied entry by entry into a new table. columnTypes and select columns start
    * empty, and joins, groupBy, orderBy and having start null; addUnion fills those through
    * copyFrom.
    */
   public SqlQuery(SqlQuery source)
   {
      this.messages = source.getMessages();

      this.keyColumn = source.getKeyColumn();
      this.type = source.getType();

      this.columnValues = new Hashtable();
      this.columnTypes = new Hashtable();
      this.tableName = source.getTableName();
      this.whereClause = source.getWhereClause();

      Set<Map.Entry<String, String>> set = source.getValues().entrySet();
      for (Map.Entry<String, String> entry : set) {
         String key = entry.getKey();
         String value = entry.getValue();
         this.columnValues.put(key, value);
      }

      this.sql = source.getSql();
      this.selectColumns = new Vector();
   }

   public ContentSource getMessages() {
      return this.messages;
   }

   /**
    * Throws any Throwable without declaring it: the cast to T is erased, so a checked exception
    * such as IOException passes through unchanged. The RuntimeException return type only lets
    * callers write throw rethrow(e); the method never returns normally.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
