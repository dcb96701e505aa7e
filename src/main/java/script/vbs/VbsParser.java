/*
 * Turns lines of VBScript-style source into a tree of statement and expression nodes. parseProgram
 * and parseBlock set the line range and the lexer's source, then call parseStatement until advance
 * marks the end of input with token type 6. parseStatement hands keyword tokens to parseKeyword
 * and identifiers to parseCall. Expressions are built by parseOperandsWithPrecedence, which pushes
 * operands and then operator FunctionCalls into an ExpressionEvaluator in postfix order, ranked by
 * the precedence table. The methods share the current token, the reader's line index, the lexer's
 * push-back, the inCallArgs flag and the subroutines map, and every error goes through fail, which
 * throws SourceParseException.
 */
package script.vbs;

import android.text.TextUtils;

import app.core.ContentSource;
import app.core.SourceParseException;
import app.core.ValueHolder;
import app.util.StringUtils;
import app.util.ValueConverter;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

public final class VbsParser
{
  public final Vector pendingStatements;
  /**
   * Host text source: each error message is looked up by key, with the English text given at the
   * call as fallback.
   */
  public final ContentSource messages;
  /**
   * Function and Sub blocks keyed by name, filled by parseSub and parseFunction and attached to
   * the result in parseBlock; Hashtable.put lets a later definition with the same name replace an
   * earlier one.
   */
  public final Hashtable subroutines;
  /**
   * The lexer's pushBack and hasPushedBack let the parser peek at the next token and then return
   * to it.
   */
  public final VbsLexer lexer;
  /**
   * Every finished node gets this through setToken; its host supplies messages and its source name
   * labels each function block.
   */
  public final ScriptSource context;
  /**
   * Maps an operator token type to its binding rank, where a higher rank binds tighter; filled
   * once by initPrecedence and read through precedenceOf.
   */
  public final Hashtable precedence;
  /**
   * Source lines plus the current line index; the constructor leaves this null, so setReader has
   * to run before any parse.
   */
  public SourceLines reader;
  /**
   * Written at the end of every parseOperandsWithPrecedence call and read by parseCall to tell
   * whether the argument just parsed was one whole parenthesised group.
   */
  public boolean inCallArgs;
  /**
   * Block being built by parseBlock; each function or sub block is given its sub nodes.
   */
  public ScriptBlock currentBlock;
  /**
   * Index of the last line advance may move to; an end-of-line token on or past it becomes type 6.
   */
  public int lineLimit;
  /**
   * Current token; advance replaces it, or retypes it in place at the end of input.
   */
  public Token token;

  public VbsParser(ScriptSource ctx)
  {
    super();
    messages = ctx.getHost();
    lexer = new VbsLexer();
    pendingStatements = new Vector();
    precedence = new Hashtable();
    subroutines = new Hashtable();
    context = ctx;
    inCallArgs = false;
    // Starts with the lexer's own token object; parseBlock reads the real first token once the
    // lexer has a source line.
    token = lexer.getToken();
    initPrecedence();
  }

  /**
   * Handles the statement parseKeyword sends for type 41: after the keyword, parseCall has to
   * produce an AssignmentStatement, which is wrapped in an AssignStatement and then has its target
   * and value set to null.
   */
  public final ValueHolder parseAssignment()
  {
    advance();

    // Types 2 and 9 are the two identifier forms; type 9 is a name that is directly followed by
    // "(", as parseArguments then expects.
    if ((token.getType() != 2)
        && (token.getType() != 9))
      fail(messages.readText(
          "SYS_MSG_VBS_PARSEERROR_10", "Variable expected."));

    ValueHolder hold = parseCall();

    if (!(hold instanceof AssignmentStatement))
      fail(messages.readText(
          "SYS_MSG_VBS_PARSEERROR_11", "Assignment expected."));

    AssignmentStatement assign = (AssignmentStatement) hold;
    AssignStatement res = new AssignStatement(assign, reader.getCurrentIndex());
    res.setLabel(reader.getLine(res.getIndex()));
    assign.setTarget(null);
    assign.setValue(null);
    res.setToken(context);
    return res;
  }

  /**
   * A leading ":" separator is skipped before dispatch. Type 6 returns null without advancing, so
   * the caller's loop that tests for 6 can stop. Type 7 steps to the next line and returns null,
   * so statement lists get a null entry for each line end.
   */
  public final ValueHolder parseStatement()
  {
    if ((token.getType() == 71)
        && token.getText().equals(":"))
      advance();

    int type = token.getType();

    if ((type == 2) || (type == 9))
      return parseCall();

    switch (type)
    {
      case 14:
      case 16:
      case 19:
      case 22:
      case 23:
      case 24:
      case 26:
      case 28:
      case 29:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
        return parseKeyword();

      case 6:
        return null;

      case 7:
        advance();
        return null;

      default:
        fail(messages.readText(
            "SYS_MSG_VBS_IDENTIFIEREXPECTED", "Expected identifier."));
        return null;
    }
  }

  /**
   * Parses a sub definition into a SimpleScriptBlock that shares the current block's sub nodes,
   * stores it in subroutines, and returns nothing, so parseKeyword yields null and the definition
   * is not added as a statement.
   */
  public final void parseSub()
  {
    SimpleScriptBlock block = new SimpleScriptBlock(context.getSourceName(),
        reader.getCurrentIndex());
    block.setLabel(reader.getLine(block.getIndex()));
    advance();

    if ((token.getType() != 9)
        && (token.getType() != 2))
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_14",
          "Function identifier expected."));

    String id = token.getText();
    block.setName(id);
    block.setStatements(currentBlock.getSubNodes());
    advance();

    // Without "(" the token is left as it is, and the body loop's first parseStatement deals with
    // it.
    if (!StringUtils.isEmpty(token.getText()) && token.getText().equals("("))
    {
      advance();

      // Collects parameter names, with an optional comma after each, until ")"; any token that is
      // neither a type-2 name nor ")" makes fail throw, so the loop cannot run past the header.
      while (StringUtils.isEmpty(token.getText())
          || !token.textEquals(")"))
      {
        if (token.getType() != 2)
          fail(messages.readText("SYS_MSG_VBS_PARSEERROR_15",
              "Function parameter name expected."));

        block.addParam(token.getText(), reader.getCurrentIndex());
        advance();

        if ((token.getType() == 71) && token.textEquals(","))
          advance();
      }

      // Steps past ")" and then past the token that follows it, before the body is parsed.
      advance();
      advance();
    }

    // The body ends at type 44, the closing token the error below calls 'End Sub', or at the end
    // of input, which is an error.
    while ((token.getType() != 44)
        && (token.getType() != 6))
    {
      block.addStatement(parseStatement());

      // Checked after each statement, on the token that will begin the next one.
      if (token.getType() == 22)
        fail(messages.readText("SYS_MSG_VBS_PARSEERROR_16",
             "Nested functions are not allowed."));
    }

    if (token.getType() == 6)
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_17",
           "'End Sub' expected"));

    advance();
    block.setToken(context);
    subroutines.put(id, block);
  }

  /**
   * Parses a comma-separated declaration list, for example "Dim a, b(3, 4)" gives an
   * IdentifierExpr for a and an ArrayDeclaration for b with bounds [3, 4]; the end-of-line token
   * is left for the caller.
   */
  public final ValueHolder parseDim()
  {
    if (token.getType() != 40)
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_31", "Expected 'Dim'"));

    DimStatement dim = new DimStatement(reader.getCurrentIndex());
    dim.setLabel(reader.getLine(dim.getIndex()));

    do
    {
      advance();

      if ((token.getType() != 2)
          && (token.getType() != 9))
        fail(messages.readText("SYS_MSG_VBS_PARSEERROR_10",
             "Variable expected."));

      String id = token.getText();

      if (token.getType() == 9)
      {
        Vector bounds = new Vector();
        // Steps past the array name and then past its "(".
        advance();
        advance();

        // Each bound must be a type-4 integer literal; "b()" leaves the bounds empty, because the
        // ")" check below passes at once.
        while (token.getType() == 4)
        {
          bounds.addElement(ValueConverter.toIntegerBoxed(token.getText()));
          advance();

          if ((token.getType() == 71) && token.textEquals(")"))
            break;

          if ((token.getType() != 71) || !token.textEquals(","))
            fail(messages.readText(
                "SYS_MSG_VBS_PARSEERROR_01", "',' or ')' expected"));

          advance();
        }

        // Reached with a non-integer bound such as "b(x)", because the loop above only runs over
        // type-4 tokens.
        if ((token.getType() != 71) || !token.textEquals(")"))
          fail(messages.readText(
              "SYS_MSG_VBS_PARSEERROR_32", "Integer value expected."));

        ArrayDeclaration dimef = new ArrayDeclaration(id, bounds,
            reader.getCurrentIndex());
        dimef.setLabel(reader.getLine(dimef.getIndex()));
        dim.addDeclaration(dimef);
      }
      else
      {
        IdentifierExpr dimef = new IdentifierExpr(id, reader.getCurrentIndex());
        dim.addDeclaration(dimef);
        dimef.setLabel(reader.getLine(dimef.getIndex()));
      }

      // Moves past ")" or past the plain name to the separator.
      advance();

      // After each declaration only a comma or the end of the line may follow; the do loop's
      // advance steps over the comma.
      if ((token.getType() != 7)
          && (StringUtils.isEmpty(token.getText())
              || !token.textEquals(",")))
        fail(messages.readText("SYS_MSG_VBS_PARSEERROR_33",
             "Expected ','"));
    }
    while (token.getType() != 7);

    dim.setToken(context);
    return dim;
  }

  /**
   * Parses a condition and then statements up to the type-39 closing token; the end-of-line token
   * after the condition is consumed by the first parseStatement call.
   */
  public final ValueHolder parseWhile()
  {
    WhileStatement loop = new WhileStatement(reader.getCurrentIndex());
    loop.setLabel(reader.getLine(loop.getIndex()));

    advance();
    loop.setCondition(parseExpression());

    while ((token.getType() != 39)
        && (token.getType() != 6))
      loop.addStatement(parseStatement());

    if (token.getType() != 39)
      fail("No se encuentra el 'End While'");

    advance();
    loop.setToken(context);
    return loop;
  }

  public void clearPending()
  {
    pendingStatements.removeAllElements();
  }

  /**
   * Must be called before parseProgram or parseBlock.
   */
  public void setReader(SourceLines lines)
  {
    reader = lines;
  }

  /**
   * The isEmpty guard keeps repeated calls from refilling the table. For example types 51 and 52
   * (rank 20) bind tighter than 49 and 50 (rank 10), type 57 (rank 23) binds tightest, and types
   * 60 and 59 (ranks 1 and 2) bind loosest.
   */
  public final void initPrecedence()
  {
    if (!precedence.isEmpty())
      return;

    precedence.put(new Integer(60), new Integer(1));
    precedence.put(new Integer(59), new Integer(2));
    precedence.put(new Integer(68), new Integer(5));
    precedence.put(new Integer(62), new Integer(5));
    precedence.put(new Integer(63), new Integer(5));
    precedence.put(new Integer(65), new Integer(5));
    precedence.put(new Integer(64), new Integer(5));
    precedence.put(new Integer(66), new Integer(5));
    precedence.put(new Integer(49), new Integer(10));
    precedence.put(new Integer(50), new Integer(10));
    precedence.put(new Integer(58), new Integer(9));
    precedence.put(new Integer(51), new Integer(20));
    precedence.put(new Integer(52), new Integer(20));
    precedence.put(new Integer(56), new Integer(19));
    precedence.put(new Integer(53), new Integer(18));
    precedence.put(new Integer(67), new Integer(3));
    precedence.put(new Integer(61), new Integer(5));
    precedence.put(new Integer(57), new Integer(23));
  }

  /**
   * Used by attachArgument on an evaluator: returns true after rewriting the operand list, and
   * false so that attachToFirstOperand is tried instead. flag chooses FunctionCallNode over
   * MethodCallNode.
   */
  public final boolean attachToPrecedingOperator(ExpressionEvaluator eval,
      Expression holder, boolean flag)
  {
    MethodCallNode call = null;

    int i;
    Expression expr;
    MethodCallNode ref2 = null;

    // Walks back over the operands looking for a member call whose owner
    // is preceded by a function call or identifier.
    for (i = eval.getOperands().size() - 1; i >= 0; --i)
    {
      // Example: operands [x, 1, 2, m], where m is a MethodCallNode with two subscripts. At i = 3,
      // m is chosen and i becomes 1, and the loop's decrement then examines x at 0, stepping over
      // m's two argument operands.
      expr = (Expression) eval.getOperands().elementAt(i);

      if (call != null)
      {
        if (expr instanceof FunctionCall)
        {
          SymbolReference temp = (FunctionCall) expr;

          if (flag)
            ref2 = new FunctionCallNode(temp.getName(),
                temp.getSubscriptCount(), holder, reader.getCurrentIndex());
          else
            ref2 = new MethodCallNode(temp.getName(),
                temp.getSubscriptCount(), holder, reader.getCurrentIndex());

          ref2.setLabel(reader.getLine(ref2.getIndex()));
          break;
        }
        else if (expr instanceof IdentifierExpr)
        {
          IdentifierExpr temp = (IdentifierExpr) expr;

          if (flag)
            ref2 = new FunctionCallNode(temp.getName(), 0, holder,
                reader.getCurrentIndex());
          else
            ref2 = new MethodCallNode(temp.getName(), 0, holder,
                reader.getCurrentIndex());

          ref2.setLabel(reader.getLine(ref2.getIndex()));
          break;
        }
        else
          call = null;
      }
      else
      {
        if (expr instanceof MethodCallNode)
        {
          MethodCallNode obj = (MethodCallNode) expr;
          Expression node2 = obj.getObject();

          if ((node2 instanceof FunctionCall)
              || (node2 instanceof IdentifierExpr))
          {
            i -= obj.getSubscriptCount();
            call = obj;
          }
        }
      }
    }

    // The chosen call's object becomes the new node built around holder, and that node replaces
    // the operand at i.
    if ((ref2 != null) && (call != null))
    {
      call.setObject(ref2);
      eval.getOperands().removeElementAt(i);
      eval.getOperands().insertElementAt(ref2, i);
      return true;
    }

    return false;
  }

  /**
   * Fallback for attachArgument: the first operand, or the head when that is not a MethodCallNode,
   * is replaced by a call node that keeps the operand's name and subscript count (0 for an
   * identifier) and has holder as its object. Nothing changes for other operand kinds.
   */
  public final void attachToFirstOperand(ExpressionEvaluator eval,
      Expression holder, boolean attach)
  {
    Expression temp = eval.getHead();
    boolean flag = false;

    if (temp instanceof MethodCallNode)
    {
      temp = (Expression) eval.getOperands().elementAt(0);
      flag = true;
    }

    String id = null;
    int subscripts = 0;

    if (temp instanceof FunctionCall)
    {
      SymbolReference call = (FunctionCall) temp;

      // When operand 0 was taken, it is removed and the new node is inserted back at 0; otherwise
      // getTail is called and the new node is pushed.
      if (flag)
        eval.getOperands().removeElementAt(0);
      else
        eval.getTail();

      id = call.getName();
      subscripts = call.getSubscriptCount();
    }
    else if (temp instanceof IdentifierExpr)
    {
      IdentifierExpr call = (IdentifierExpr) temp;

      if (flag)
        eval.getOperands().removeElementAt(0);
      else
        eval.getTail();

      id = call.getName();
    }

    if (!StringUtils.isEmpty(id))
    {
      MethodCallNode ref = null;

      if (attach)
      {
        ref = new FunctionCallNode(id, subscripts, holder,
            reader.getCurrentIndex());
        ref.setLabel(reader.getLine(ref.getIndex()));
      }
      else
      {
        ref = new MethodCallNode(id, subscripts, holder,
            reader.getCurrentIndex());
        ref.setLabel(reader.getLine(ref.getIndex()));
      }

      if (flag)
      {
        eval.getOperands().insertElementAt(ref, 0);
        return;
      }

      eval.push(ref);
    }
  }

  /**
   * Returns true to end the operand loop in parseOperandsWithPrecedence. A negative column means
   * no operand limit, so it returns false at once without advancing. Shown callers pass a limit of
   * 1 or -1.
   */
  public boolean checkOperator(ParseState state)
  {
    if (state.column < 0)
      return false;

    // inString is set only after literals and plain identifiers, where token still sits on the
    // operand itself and must be stepped past to see the operator after it. Calls and bracketed
    // groups have already been consumed.
    if (state.inString)
      advance();

    boolean flag;

    // flag is set only for operator types that have a rank in the precedence table.
    switch (token.getType())
    {
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
        flag = true;
        break;

      default:
        flag = false;
        break;
    }

    if ((state.column - 1) <= 0)
    {
      // After the last allowed operand, an operator stronger than state.line keeps the loop going,
      // so it can bind to the operand just read; it is pushed back so that the loop's own advance
      // does not step past it.
      if (flag && (state.line < precedenceOf(token.getType())))
      {
        if (state.inString)
          lexer.pushBack();
        return false;
      }

      state.column--;
      return true;
    }

    return false;
  }

  /**
   * Hook called whenever a new source line is loaded for the lexer; it does nothing here.
   */
  public final void onLine(String line)
  {
  }

  /**
   * Parses a member chain after a dot, or after "(" for a default call. Each node is pushed onto
   * eval with the previous node as its object, and the method recurses while "." or "(" follows.
   * The first node of the chain is returned. Example: for ".b.c(1)" after a, node b(a) is pushed
   * and then c(b) after its argument.
   */
  public final MethodCallNode parseMemberChain(Expression holder,
      ExpressionEvaluator eval)
  {
    MethodCallNode call = null;

    if ((token.getType() == 71)
        && token.textEquals("("))
    {
      // The empty name marks a call made directly on holder rather than on a named member.
      SymbolReference ref = parseArguments("", eval);
      call = new FunctionCallNode(ref, holder);
      call.setLabel(reader.getLine(call.getIndex()));
    }
    else
    {
      // Tokens other than names get the dot consumed first, so a name lexed together with its dot
      // is still found.
      if ((token.getType() != 2)
          && (token.getType() != 9))
        token.consumeDot();

      if (token.getType() == 2)
      {
        call = new MethodCallNode(token.getText(), 0, holder,
            reader.getCurrentIndex());
        call.setLabel(reader.getLine(call.getIndex()));
        advance();
      }
      else if (token.getType() == 9)
      {
        String id = token.getText();
        advance();
        SymbolReference ref = parseArguments(id, eval);
        call = new MethodCallNode(ref, holder);
        call.setLabel(reader.getLine(call.getIndex()));
      }
      else
      {
        fail(messages.readText("SYS_MSG_VBS_PARSEERROR_05",
            "Object member expected."));
        call = null;
      }
    }

    eval.push(call);

    if (((token.getType() == 71)
            && token.textEquals("."))
        || ((token.getType() == 71)
            && token.textEquals("(")))
    {
      if ((token.getType() == 71)
          && token.textEquals("."))
        advance();

      parseMemberChain(call, eval);
    }

    return call;
  }

  /**
   * Parses the part of a statement after a member dot or "(" and makes holder the object of
   * whatever it finds. A leading "(" chooses the FunctionRefNode and FunctionCallNode variants. A
   * CallTemplate becomes a ReferenceNode that takes over its arguments.
   */
  public final ValueHolder parseCallOrAssignment(Expression holder)
  {
    ValueHolder hold = null;
    boolean flag = (token.getType() == 71)
                   && token.textEquals("(");
    boolean flag2 = (token.getType() == 2)
                    || (token.getType() == 9) || flag;

    if (!flag2)
    {
      token.consumeDot();
      flag2 = token.getType() == 2;
    }

    if (flag2)
    {
      hold = parseCall();

      if (hold instanceof ReferenceNode)
      {
        attachToStatement(hold, holder, flag);
      }
      else if (hold instanceof CallTemplate)
      {
        CallTemplate temp = (CallTemplate) hold;
        ReferenceNode ref = null;

        if (!flag)
          ref = new ReferenceNode(temp.getName(), temp.getArgumentCount(),
              holder, reader.getCurrentIndex());
        else
          ref = new FunctionRefNode(temp.getName(), temp.getArgumentCount(),
              holder, reader.getCurrentIndex());

        ref.setArguments(temp.getArguments());
        temp.getArguments().removeAllElements();
        ref.setLabel(reader.getLine(ref.getIndex()));
        hold = ref;
      }
      else if (hold instanceof AssignmentStatement)
        attachToStatement(hold, holder, flag);
    }
    else
    {
      // fail always throws, so the null assignment and the setToken call below it are not reached
      // on this path.
      fail(messages.readText(
          "SYS_MSG_VBS_PARSEERROR_04", "Method identifier expected."));
      hold = null;
    }

    hold.setToken(context);
    return hold;
  }

  /**
   * The push-back branch returns early, so it skips the line change and the error-token check.
   */
  public final void advance()
  {
    if (lexer.hasPushedBack())
    {
      lexer.nextToken();
      return;
    }

    // At the end of a line, move on to the next non-blank line within the limit.
    if ((token.getType() == 7)
        && (reader.getCurrentIndex() < lineLimit))
    {
      do
      {
        reader.setCurrentIndex(reader.getCurrentIndex() + 1);
      }
      while ((reader.currentLine().trim().length() == 0)
          && (reader.getCurrentIndex() < lineLimit));

      onLine(reader.currentLine());
      lexer.setSource(reader.currentLine());
      token = lexer.nextToken();
    }
    else if ((token.getType() == 7)
        && (reader.getCurrentIndex() >= lineLimit))
    {
      // The current token object is retyped in place instead of being read, which marks the end of
      // input for every loop that tests for type 6.
      token.setType(6);
    }
    else
      token = lexer.nextToken();

    // A type-69 token from the lexer always ends the parse through fail.
    if (token.getType() == 69)
      fail("ERROR");
  }

  public int precedenceOf(int id)
  {
    // The int argument is autoboxed, so it matches the Integer keys added by initPrecedence. A
    // type with no rank gets 255, higher than any listed rank.
    if (!precedence.containsKey(id))
      return 255;

    return ((Integer) precedence.get(id)).intValue();
  }

  /**
   * Swaps the innermost object of an expression for a call node whose object is holder. flag
   * chooses FunctionCallNode, and flag2 is stored with setFlag (attachToStatement passes true for
   * assignments). MethodCallNode is tested first so that a chain is rebuilt at its root and not
   * replaced.
   */
  public final Expression attachArgument(Expression expr, Expression holder,
      boolean flag, boolean flag2)
  {
    if (expr instanceof MethodCallNode)
    {
      MethodCallNode obj = (MethodCallNode) expr;
      obj.setObject(attachArgument(obj.getObject(), holder, flag, flag2));
      return expr;
    }

    if (expr instanceof SymbolReference)
    {
      SymbolReference ref = (SymbolReference) expr;
      MethodCallNode temp = null;

      if (flag)
      {
        temp = new FunctionCallNode(ref, holder);
        temp.setLabel(reader.getLine(temp.getIndex()));
      }
      else
      {
        temp = new MethodCallNode(ref, holder);
        temp.setLabel(reader.getLine(temp.getIndex()));
      }

      temp.setFlag(flag2);
      return temp;
    }

    if (expr instanceof IdentifierExpr)
    {
      IdentifierExpr ref = (IdentifierExpr) expr;
      MethodCallNode temp = null;

      if (flag)
      {
        temp = new FunctionCallNode(ref.getName(), 0, holder,
            reader.getCurrentIndex());
        temp.setLabel(reader.getLine(temp.getIndex()));
      }
      else
      {
        temp = new MethodCallNode(ref.getName(), 0, holder,
            reader.getCurrentIndex());
        temp.setLabel(reader.getLine(temp.getIndex()));
      }

      temp.setFlag(flag2);
      return temp;
    }

    if (expr instanceof ExpressionEvaluator)
    {
      ExpressionEvaluator eval = (ExpressionEvaluator) expr;

      if (!attachToPrecedingOperator(eval, holder, flag))
        attachToFirstOperand(eval, holder, flag);

      // After the rewrite, holder becomes the first operand of the evaluator.
      eval.getOperands().insertElementAt(holder, 0);
    }

    return expr;
  }

  /**
   * attach must be a ReferenceNode or an AssignmentStatement; the unchecked cast below throws
   * ClassCastException for anything else.
   */
  public final void attachToStatement(ValueHolder attach, Expression holder,
      boolean attachToOp)
  {
    if (attach instanceof ReferenceNode)
    {
      ReferenceNode ref = (ReferenceNode) attach;
      ref.setTarget(attachArgument(ref.getTarget(), holder, attachToOp, false));
      return;
    }

    AssignmentStatement assign = (AssignmentStatement) attach;
    assign.setTarget(attachArgument(assign.getTarget(), holder, attachToOp,
        true));
  }

  public ScriptBlock parseProgram(String id, int start, int limit)
  {
    return parseBlock(id, start, limit, null);
  }

  /**
   * A start at or past the last line gives an empty ScriptProgram when the source has no lines,
   * and null otherwise. poolId chooses the block kind: empty gives a program, the fixed evaluate
   * marker gives DebugEvaluate, and any other value names a SimpleScriptBlock.
   */
  public ScriptBlock parseBlock(String id, int start, int limit, String poolId)
  {
    ScriptBlock block = null;

    if (reader.getLineCount() <= start)
    {
      if (reader.getLineCount() == 0)
        return new ScriptProgram(id, reader.getCurrentIndex());

      return null;
    }

    if (StringUtils.isEmpty(poolId))
      block = new ScriptProgram(id, reader.getCurrentIndex());
    else if (poolId.equals("###evaluate###"))
      block = new DebugEvaluate(reader.getCurrentIndex());
    else
      block = new SimpleScriptBlock(poolId, reader.getCurrentIndex());

    currentBlock = block;
    lineLimit = limit;
    reader.setCurrentIndex(start);
    lexer.setSource(reader.currentLine());
    onLine(reader.currentLine());
    // The first token is read from the start line (past it only when the line is blank).
    // Statements are then parsed until advance reaches lineLimit.
    token = lexer.nextToken();
    if (token.getType() == 7)
      advance();

    while (token.getType() != 6)
      block.addStatement(parseStatement());

    // Function and sub definitions met anywhere in the range are added as children after the
    // statements.
    block.addChildren(subroutines);
    return block;
  }

  /**
   * Parses a parenthesised argument list straight onto outer's operand stack and returns a
   * FunctionCall for the caller to push after the arguments, in postfix order. Only arguments that
   * push an operand are counted: "f(a, , b)" gives a count of 2 and "f()" gives 0.
   */
  public final SymbolReference parseArguments(String name,
      ExpressionEvaluator outer)
  {
    if ((token.getType() == 71)
        && token.textEquals("("))
      advance();
    else
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_02", "'(' expected"));

    int counter = 0;

    do
    {
      int size = outer.getOperands().size();
      parseOperands(0, outer, false);
      if (outer.getOperands().size() > size)
        counter++;

      if ((token.getType() == 71)
          && token.textEquals(","))
      {
        advance();
      }
      else if ((token.getType() == 71)
               && token.textEquals(")"))
        break;
      else
        fail(messages.readText(
            "SYS_MSG_VBS_PARSEERROR_01", "',' or ')' expected"));
    }
    // A line that ends after a comma leaves the loop here, and the ")" check below then fails.
    while ((token.getType() != 7)
        && (token.getType() != 6));

    FunctionCall call = new FunctionCall(name, counter,
        reader.getCurrentIndex());
    call.setLabel(reader.getLine(call.getIndex()));

    if ((token.getType() == 71)
        && token.textEquals(")"))
    {
      advance();
      return call;
    }

    fail(messages.readText(
        "SYS_MSG_VBS_PARSEERROR_02", "'(' expected."));
    return call;
  }

  /**
   * Parses a body up to the type-30 token and then the condition that follows it. The body goes
   * into a BlockStatement inside a WhileLoop.
   */
  public final ValueHolder parseDoLoop()
  {
    BlockStatement body = new BlockStatement(reader.getCurrentIndex());
    body.setLabel(reader.getLine(body.getIndex()));

    WhileLoop loop = new WhileLoop(reader.getCurrentIndex());
    loop.setLabel(reader.getLine(loop.getIndex()));

    advance();

    while ((token.getType() != 30)
        && (token.getType() != 6))
      body.addStatement(parseStatement());

    if (token.getType() == 6)
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_23", "Expected 'Loop'"));

    // un is true when the text of the token that ends the body is "until", in any letter case.
    boolean un = token.getText().compareToIgnoreCase("until") == 0;
    advance();

    body.setToken(context);
    loop.addBody(body);
    loop.setCondition(parseExpression());

    if (un)
    {
      // "Until" loops run while the condition is false.
      ExpressionEvaluator eval = toEvaluator(loop.getCondition());
      // The condition is turned into postfix form with "not" appended, so a condition x becomes
      // [x, not].
      eval.push(new FunctionCall("not", 1, reader.getCurrentIndex()));
      loop.setLabel(reader.getLine(loop.getIndex()));
      loop.setCondition(eval);
    }

    loop.setToken(context);
    return loop;
  }

  /**
   * Parses a condition written right after the opening token, then a body up to type 27. As in
   * parseDoLoop, an "until" text adds a trailing "not".
   */
  public final ValueHolder parseDoUntil()
  {
    boolean un = token.getText().compareToIgnoreCase("until") == 0;
    DoLoop loop = new DoLoop(reader.getCurrentIndex());
    loop.setLabel(reader.getLine(loop.getIndex()));
    advance();

    loop.setCondition(parseExpression());

    if (un)
    {
      ExpressionEvaluator eval = toEvaluator(loop.getCondition());
      FunctionCall call = new FunctionCall("not", 1, reader.getCurrentIndex());
      eval.push(call);
      call.setLabel(reader.getLine(call.getIndex()));
      loop.setCondition(eval);
    }

    while ((token.getType() != 27)
        && (token.getType() != 6))
      loop.addBody(parseStatement());

    if (token.getType() == 6)
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_23", "Expected 'Loop'"));

    advance();
    loop.setToken(context);
    return loop;
  }

  /**
   * Returns an existing evaluator unchanged so that an operator can be appended to its postfix
   * list; any other expression is wrapped as the only operand.
   */
  private ExpressionEvaluator toEvaluator(Expression expr)
  {
    if (expr instanceof ExpressionEvaluator)
      return (ExpressionEvaluator) expr;

    ExpressionEvaluator eval = new ExpressionEvaluator(reader.getCurrentIndex());
    eval.setLabel(reader.getLine(eval.getIndex()));
    eval.push(expr);
    return eval;
  }

  /**
   * Always throws SourceParseException, so it never returns. The message gets the reader's current
   * index as line number, up to five lines from index-2 to index+2 (a line is skipped when getLine
   * gives null or empty text), and the lexer's current text.
   */
  public final void fail(String error)
  {
    int index = reader.getCurrentIndex();
    StringBuilder builder = new StringBuilder();

    if (!TextUtils.isEmpty(error))
      builder.append(error);
    else
      builder.append("Unknown parse error.");

    int lineNumber = reader.getCurrentIndex();
    builder.append("\nIn line number: ");
    builder.append(lineNumber);

    String head = messages.readText("SYS_MSG_VBS_ERRINLINE", "In line: ");
    String line = reader.getLine(index - 2);

    if (!TextUtils.isEmpty(line))
    {
      builder.append('\n');
      builder.append(head);
      builder.append(line);
    }

    line = reader.getLine(index - 1);

    if (!TextUtils.isEmpty(line))
    {
      builder.append('\n');
      builder.append(head);
      builder.append(line);
    }

    line = reader.getLine(index);

    if (!TextUtils.isEmpty(line))
    {
      builder.append('\n');
      builder.append(head);
      builder.append(line);
    }

    line = reader.getLine(index + 1);

    if (!TextUtils.isEmpty(line))
    {
      builder.append('\n');
      builder.append(head);
      builder.append(line);
    }

    line = reader.getLine(index + 2);

    if (!TextUtils.isEmpty(line))
    {
      builder.append('\n');
      builder.append(head);
      builder.append(line);
    }

    line = lexer.getText();

    if (!TextUtils.isEmpty(line))
    {
      builder.append('\n');
      builder.append(
          messages.readText("SYS_MSG_VBS_ERRTOKEN", "Current token: "));
      builder.append(line);
    }

    throw new SourceParseException(builder, -1, lineNumber);
  }

  /**
   * Parses the On Error forms: type 46 must follow the keyword, then either type 47 followed by
   * type 32, which gives ExitFunctionStatement, or type 48 followed by the integer "0", which
   * gives ExitLoopStatement.
   */
  public final ValueHolder parseOnError()
  {
    ValueHolder result = null;
    advance();

    if (token.getType() != 46)
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_24", "Expected 'error'"));

    advance();

    if (token.getType() == 47)
    {
      advance();

      if (token.getType() == 32)
        result = new ExitFunctionStatement(reader.getCurrentIndex());
      else
      {
        fail(
            messages.readText("SYS_MSG_VBS_PARSEERROR_22", "Expected 'next'"));
        result = null;
      }
    }
    else if (token.getType() == 48)
    {
      advance();

      if ((token.getType() == 4)
          && token.getText().equals("0"))
        result = new ExitLoopStatement(reader.getCurrentIndex());
      else
      {
        fail(messages.readText("SYS_MSG_VBS_PARSEERROR_25", "Expected '0'"));
        result = null;
      }
    }
    else
    {
      fail(messages.readText(
          "SYS_MSG_VBS_PARSEERROR_26", "Expected 'goto' or 'resume' "));
      result = null;
    }

    // Steps past the last token of the form.
    advance();
    result.setToken(context);
    return result;
  }

  /**
   * Returns null at the end of a line or when nothing was parsed. A single operand is returned on
   * its own and several are returned as the evaluator. Example: "1 + 2" gives the operands [1, 2,
   * +].
   */
  public final Expression parseExpression()
  {
    if (token.getType() == 7)
      return null;

    ExpressionEvaluator eval = new ExpressionEvaluator(reader.getCurrentIndex());
    eval.setLabel(reader.getLine(eval.getIndex()));
    parseOperands(0, eval, false);
    int size = eval.getOperands().size();

    if (size == 0)
      return null;

    if (size == 1)
      return eval.getOperands().pop();

    return eval;
  }

  public final Expression parseOperands(int prec, ExpressionEvaluator eval,
      boolean result)
  {
    // A column of -1 means no limit on operands, so checkOperator never ends the loop.
    return parseOperandsWithPrecedence(prec, eval, result, -1);
  }

  public final Expression parseOperandsWithPrecedence(int prec,
      ExpressionEvaluator eval, boolean result, int column)
  {
    ExpressionEvaluator temp = eval;
    // Count before parsing, so the end can tell whether anything was pushed.
    int size = eval.getOperands().size();
    ParseState state = new ParseState();
    boolean expectOperand;

    // prec -1 means an operand has already been read, so an operator must come first. Every other
    // value, -2 included, starts by expecting an operand.
    if (prec == -1)
    {
      prec = 0;
      expectOperand = false;
    }
    else
      expectOperand = true;

    // Operand counts when the last "(" group opened and when it closed; they decide inCallArgs.
    int openIndex = -1;
    int closeIndex = -1;
    boolean done = false;

    while (!done)
    {
      int type = token.getType();

      // Token types that can begin an operand.
      if ((type == 1) || (type == 2) || (type == 4) || (type == 5)
          || (type == 8) || (type == 9) || (type == 11) || (type == 12)
          || (type == 13))
      {
        if (!expectOperand)
          fail(messages.readText(
              "SYS_MSG_VBS_PARSEERROR_07", "Operator expected."));
        else
        {
          int kind = token.getType();

          if (kind == 9)
          {
            String id = token.getText();
            advance();
            SymbolReference ref = parseArguments(id, eval);
            eval.push(ref);

            if (((token.getType() == 71)
                    && token.textEquals("."))
                || ((token.getType() == 71)
                    && token.textEquals("(")))
            {
              if ((token.getType() == 71)
                  && token.textEquals("."))
                advance();

              parseMemberChain(ref, eval);
            }

            // inString is false because parseArguments already stepped past ")", so checkOperator
            // must not advance again.
            state.column = column;
            state.inString = false;
            state.line = prec;
            done = checkOperator(state);
            column = state.column;
            expectOperand = false;
            continue;
          }

          // Type 1 pushes a ValueResult that has no value. Types 4, 5, 8, 12 and 13 push integer,
          // double, text, true and false values.
          if (kind == 1)
            eval.push(new ValueResult(reader.getCurrentIndex()));
          else if (kind == 2)
          {
            String id = token.getText();
            // The token after the name is read and then pushed back, so it can be tested for "("
            // or "." without being lost.
            advance();
            lexer.pushBack();

            if ((token.getType() == 71)
                && token.textEquals("("))
            {
              advance();
              SymbolReference ref = parseArguments(id, eval);
              eval.push(ref);

              if ((token.getType() == 71)
                  && token.textEquals("."))
              {
                advance();
                parseMemberChain(ref, eval);
              }

              expectOperand = false;
              continue;
            }

            IdentifierExpr ref = new IdentifierExpr(id,
                reader.getCurrentIndex());

            ref.setLabel(reader.getLine(ref.getIndex()));
            eval.push(ref);

            if ((token.getType() == 71)
                && token.textEquals("."))
            {
              advance();
              advance();
              parseMemberChain(ref, eval);
              // Pushed back because the checkOperator call below advances once more for plain
              // operands.
              lexer.pushBack();
            }
          }
          else if (kind == 4)
            eval.push(new ValueResult(ValueConverter.toIntegerBoxed(
                    token.getText()), reader.getCurrentIndex()));
          else if (kind == 5)
            eval.push(new ValueResult(ValueConverter.toDoubleBoxed(
                    token.getText()), reader.getCurrentIndex()));
          else if (kind == 8)
            eval.push(new ValueResult(token.getText(),
                reader.getCurrentIndex()));
          else if (kind == 12)
            eval.push(new ValueResult(new Boolean(true),
                reader.getCurrentIndex()));
          else if (kind == 13)
            eval.push(new ValueResult(new Boolean(false),
                reader.getCurrentIndex()));
          else
            fail("Error de sintaxis.");

          state.column = column;
          state.inString = true;
          state.line = prec;
          done = checkOperator(state);
          column = state.column;
          expectOperand = false;
        }
      }
      else if (type == 71)
      {
        // A bracketed group is parsed into the same evaluator with no precedence limit. A missing
        // ")" retypes the token to 69 so that parseCall can see it.
        if ((token.getType() == 71) && token.textEquals("("))
        {
          openIndex = eval.getOperands().size();
          advance();

          parseOperands(0, eval, false);

          if ((token.getType() == 71)
              && token.textEquals(")"))
          {
            closeIndex = eval.getOperands().size();
            advance();

            // A group followed at once by another "(" ends this operand loop.
            if ((token.getType() == 71)
                && token.textEquals("("))
              done = true;
          }
          else
          {
            token.setType(69);
            done = true;
          }

          // checkOperator runs here with inString false, because the group's ")" has already been
          // consumed.
          if (!done && expectOperand
              && !token.textEquals(")"))
          {
            state.column = column;
            state.inString = false;
            state.line = prec;
            done = checkOperator(state);
            column = state.column;
          }

          expectOperand = false;
          continue;
        }

        // Any other punctuation, such as "," ")" or ".", ends the expression and is left for the
        // caller.
        done = true;
      }
      else if (((type >= 49) && (type <= 53))
          || ((type >= 56) && (type <= 68)))
      {
        if (expectOperand)
        {
          // Only "-" and "Not" may stand as unary operators.
          int opPrec = precedenceOf(token.getType());
          int opType = token.getType();

          if (opType == 50)
          {
            advance();
            // Negation takes one operand and binds tighter than "*" and looser than "^".
            parseOperandsWithPrecedence(precedenceOf(57) - 1, eval, false, 1);
            FunctionCall call = new FunctionCall("-+", 1,
                reader.getCurrentIndex());
            eval.push(call);
            call.setLabel(reader.getLine(call.getIndex()));
            expectOperand = false;
            continue;
          }

          if (opType == 67)
          {
            advance();
            // "not" has rank 3, so its operand takes in every operator ranked 3 or higher and
            // stops at ranks 1 and 2.
            parseOperands(opPrec, eval, false);
            FunctionCall call = new FunctionCall("not", 1,
                reader.getCurrentIndex());
            eval.push(call);
            call.setLabel(reader.getLine(call.getIndex()));
            expectOperand = false;
            continue;
          }

          fail(messages.readText("SYS_MSG_VBS_PARSEERROR_08",
              "Function expected."));
          expectOperand = false;
          continue;
        }

        // A binary operator is taken only while the caller's prec is no higher than the operator's
        // own (lower, for the right operand of another operator, so that equal ones associate to
        // the left); unknown types rank 255. With prec -2 (from parseArgument) "=" is never taken,
        // so "x(1) = 5" stops before the "=" and parseCall can build an assignment.
        if (((column > 0) ? (prec < precedenceOf(token.getType())) : (prec <= precedenceOf(token.getType())))
            && ((prec != -2) || (token.getType() != 68)))
        {
          FunctionCall call = new FunctionCall(token.getText(), 2,
              reader.getCurrentIndex());
          call.setLabel(reader.getLine(call.getIndex()));
          int opType = token.getType();
          advance();
          parseOperandsWithPrecedence(precedenceOf(opType), eval, false, 1);
          eval.push(call);
          expectOperand = false;
          continue;
        }

        done = true;
      }
      else
        done = true;

      // The end-of-line token is not passed; the next iteration sees it as a non-operand and
      // stops.
      if (!done && (token.getType() != 7))
        advance();
    }

    // True only when the evaluator was empty as the last group opened and nothing was pushed after
    // it closed: "(1 + 2)" gives true, "(1) + 2" gives false. Nested calls finish first, so the
    // outermost call sets the final value.
    if ((openIndex == 0) && (closeIndex == eval.getOperands().size()))
      inCallArgs = true;
    else
      inCallArgs = false;

    // Shown callers ignore the return value and read the operand count of eval instead.
    if (size == eval.getOperands().size())
      return eval;

    if (!result)
      return null;

    temp = new ExpressionEvaluator(reader.getCurrentIndex());
    temp.setLabel(reader.getLine(temp.getIndex()));
    return temp;
  }

  /**
   * Parses the variable, "=", the start value, the type-31 token, the end value and an optional
   * type-38 step, all on one line, and then a body up to type 32.
   */
  public final ValueHolder parseFor()
  {
    ForLoop loop = new ForLoop(reader.getCurrentIndex());
    loop.setLabel(reader.getLine(loop.getIndex()));
    advance();

    if (token.getType() != 2)
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_18",
          "Reserved word 'For' must be followed by a variable name."));

    IdentifierExpr idf = new IdentifierExpr(token.getText(),
        reader.getCurrentIndex());

    loop.setVariable(idf);
    idf.setLabel(reader.getLine(idf.getIndex()));
    advance();

    if (token.getType() != 68)
      fail(
          messages.readText("SYS_MSG_VBS_PARSEERROR_19", "'=' expected."));

    advance();
    loop.setFrom(parseExpression());

    if (token.getType() != 31)
      fail(
          messages.readText("SYS_MSG_VBS_PARSEERROR_20", "Expected 'to'"));

    advance();
    loop.setTo(parseExpression());

    if (token.getType() == 38)
    {
      advance();
      loop.setStep(parseExpression());
    }

    if (token.getType() != 7)
      fail(
          messages.readText(
              "SYS_MSG_VBS_PARSEERROR_21", "End of line expected."));

    while ((token.getType() != 32)
        && (token.getType() != 6))
      loop.addBody(parseStatement());

    // Only the bare type-32 token is accepted; anything after it on the line fails, and the
    // end-of-line token is left for the next statement.
    if (token.getType() == 32)
    {
      advance();

      if (token.getType() != 7)
        fail(
            messages.readText(
                "SYS_MSG_VBS_PARSEERROR_21", "End of line expected."));
    }
    else
    {
      fail(
          messages.readText("SYS_MSG_VBS_PARSEERROR_22", "Expected 'next'"));
    }

    loop.setToken(context);
    return loop;
  }

  /**
   * Works like parseSub, but the parentheses are optional, the body ends at type 23, and no label
   * is set on the block.
   */
  public final void parseFunction()
  {
    SimpleScriptBlock block = new SimpleScriptBlock(context.getSourceName(),
        reader.getCurrentIndex());

    advance();

    if ((token.getType() != 9)
        && (token.getType() != 2))
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_14",
          "Function identifier expected."));

    String id = token.getText();
    block.setName(id);
    block.setStatements(currentBlock.getSubNodes());
    advance();

    // A function without parameters may omit the parenthesis.
    boolean hasParams = true;

    if (StringUtils.isEmpty(token.getText())
        || !token.getText().equals("("))
    {
      // The parentheses may be left out only when the line ends right after the name, as in
      // "Function f".
      if (token.getType() == 7)
        hasParams = false;
      else
        fail(messages.readText("SYS_MSG_VBS_PARSEERROR_02", "'(' expected."));
    }

    if (hasParams)
    {
      advance();

      while (StringUtils.isEmpty(token.getText())
          || !token.getText().equals(")"))
      {
        if (token.getType() != 2)
          fail(messages.readText("SYS_MSG_VBS_PARSEERROR_15",
              "Function parameter name expected."));

        block.addParam(token.getText(), reader.getCurrentIndex());
        advance();

        if ((token.getType() == 71)
            && token.getText().equals(","))
          advance();
      }

      // Steps past ")" and then past the token that follows it.
      advance();
      advance();
    }

    while ((token.getType() != 23)
        && (token.getType() != 6))
    {
      block.addStatement(parseStatement());

      if (token.getType() == 22)
        fail(messages.readText("SYS_MSG_VBS_PARSEERROR_16",
            "Nested functions are not allowed."));
    }

    if (token.getType() == 6)
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_17",
          "'End Function' expected"));

    advance();
    block.setToken(context);
    subroutines.put(id, block);
  }

  /**
   * Parses a statement that starts with a name or with "(" (given a fixed placeholder name). It
   * gathers comma-separated arguments until "=", the end of the line or ".". It then builds a
   * call, an assignment, or a member continuation through parseCallOrAssignment. Example: "x(1) =
   * 5" gives an AssignmentStatement whose target is the evaluator [1, x(...)] and whose value is
   * 5.
   */
  public ValueHolder parseCall()
  {
    Vector arguments = new Vector();
    String name = null;

    if ((token.getType() == 71)
        && token.textEquals("("))
      name = "##xoneMethodDefault##";
    else
    {
      name = token.getText();
      advance();
    }

    int level = 0;
    int index = 0;
    boolean term = false;
    boolean isParenthesized = false;

    while ((token.getType() != 68)
        && (token.getType() != 7)
        && ((token.getType() != 71)
            || !token.textEquals(".")))
    {
      if ((token.getType() == 71)
          && token.textEquals("("))
        level++;

      // parseArgument uses prec -2, so an "=" after the argument stays the current token for the
      // loop test.
      Expression expr = parseArgument();

      // The first argument counts as parenthesised when its parse set inCallArgs.
      if ((arguments.size() == 0) && inCallArgs)
        isParenthesized = true;

      // A type-69 token comes from an unclosed group in parseOperandsWithPrecedence. If its text
      // is "," term is set; any other text fails.
      if (token.getType() != 69)
      {
        if (inCallArgs)
          level--;
      }
      else if (token.textEquals(","))
        term = true;
      else
        fail(messages.readText(
            "SYS_MSG_VBS_PARSEERROR_01", "',' or ')' expected"));

      if (((token.getType() == 71)
              && token.textEquals(")"))
          && (level > 0))
      {
        level--;
        advance();
      }

      if (expr != null)
      {
        arguments.addElement(expr);
      }
      else
      {
        // Every case calls fail, which throws, so the missing breaks never let one case run into
        // the next.
        switch (token.getType())
        {
          case 21:
            fail("Incorrect use of reserved word then.");

          case 14:
            fail("Incorrect use of reserved word if.");

          case 29:
            fail("Incorrect use of reserved word for.");

          case 28:
            fail("Incorrect use of reserved word do.");

          case 24:
            fail("Incorrect use of reserved word while.");
        }

        if (token.textEquals(";"))
          fail("Syntax error, semicolon not allowed.");
        else if (token.textEquals(")"))
          fail("Syntax error, end parenthesis not expected here.");
        else if (token.textEquals("{"))
          fail("Syntax error, start bracket not expected here.");
      }

      if (((token.getType() == 71)
              || (token.getType() == 69))
          && token.textEquals(","))
      {
        // index counts the commas between arguments.
        index++;
        advance();
        continue;
      }

      if (((token.getType() == 71)
              || (token.getType() == 69))
          && token.textEquals("("))
        break;
    }

    Expression target = null;
    CallTemplate call = null;

    // With arguments, a CallTemplate and the call expression built from it are used. Without
    // arguments the target is a plain identifier, and a CallTemplate exists only when the line
    // ends here.
    if (arguments.size() > 0)
    {
      call = new CallTemplate(name, arguments.size(), reader.getCurrentIndex());
      call.setLabel(reader.getLine(call.getIndex()));
      target = call.createCall();
      target.setLabel(reader.getLine(target.getIndex()));
    }
    else
    {
      if (token.getType() == 7)
      {
        call = new CallTemplate(name, 0, reader.getCurrentIndex());
        call.setLabel(reader.getLine(call.getIndex()));
      }

      IdentifierExpr expr = new IdentifierExpr(name, reader.getCurrentIndex());
      expr.setLabel(reader.getLine(expr.getIndex()));
      target = expr;
    }

    // True when a type-69 comma was seen, when the only argument was wholly parenthesised, when a
    // parenthesised first argument had no comma after it, or when there are no arguments.
    boolean misplacedParens = term
        || ((arguments.size() == 1) && isParenthesized)
        || (isParenthesized && (index == 0))
        || (target instanceof IdentifierExpr);

    ValueHolder hold;

    // Taken for every type-71 token, because no text equals both "." and "(".
    if (((token.getType() == 71) && !token.textEquals("."))
        || ((token.getType() == 71) && !token.textEquals("(")))
    {
      if (!misplacedParens)
      {
        fail(messages.readText(
            "SYS_MSG_VBS_PARSEERROR_02", "'(' expected."));
        hold = call;
      }
      else
      {
        if ((token.getType() == 71)
            && token.textEquals("."))
          advance();

        hold = parseCallOrAssignment(target);

        if (arguments.size() > 0)
        {
          if (hold instanceof CallStatement)
          {
            if (target instanceof FunctionCall)
              ((FunctionCall) target).setArguments(arguments);
          }
          else if (hold instanceof AssignmentStatement)
          {
            AssignmentStatement assign = (AssignmentStatement) hold;

            if (assign.getTarget() instanceof ExpressionEvaluator)
            {
              ExpressionEvaluator eval = (ExpressionEvaluator) assign.getTarget();

              // Each argument is inserted at position 0, so [a, b] lands in the order b, a ahead
              // of the existing operands.
              for (int idx = 0; idx < arguments.size(); idx++)
              {
                Expression arg = (Expression) arguments.elementAt(idx);
                eval.getOperands().insertElementAt(arg, 0);
              }
            }
            else if ((assign.getTarget() instanceof MethodCallNode)
                && (target instanceof SymbolReference))
            {
              SymbolReference ref = (SymbolReference) target;

              for (int idx = 0; idx < arguments.size(); idx++)
                ref.addSubscript((Expression) arguments.elementAt(idx));
            }
          }
        }

        misplacedParens = false;
      }
    }
    else if (token.getType() != 68)
    {
      if ((arguments.size() > 0) && Objects.nonNull(call))
        call.setArguments(arguments);

      hold = call;
      // From here the final check fails only when a comma came from an unclosed group without
      // parentheses and with commas present.
      misplacedParens = misplacedParens && !isParenthesized && (index != 0);
    }
    else if (!misplacedParens)
    {
      fail(messages.readText(
          "SYS_MSG_VBS_PARSEERROR_02", "'(' expected"));
      hold = call;
    }
    else
    {
      AssignmentStatement stm = new AssignmentStatement(reader.getCurrentIndex());
      hold = stm;
      stm.setLabel(reader.getLine(stm.getIndex()));

      if (arguments.size() == 0)
        stm.setTarget(target);
      else
      {
        // The arguments are pushed first and the target last, in postfix order.
        ExpressionEvaluator eval = new ExpressionEvaluator(stm.getIndex());

        for (int i = 0; i < arguments.size(); i++)
          eval.push((Expression) arguments.elementAt(i));

        eval.push(target);
        stm.setTarget(eval);
      }

      advance();
      stm.setValue(parseExpression());
      misplacedParens = false;
    }

    if (misplacedParens)
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_03",
            "Cannot use parenthesis to separate sentence parameters."));

    hold.setToken(context);
    return hold;
  }

  /**
   * Parses the condition, the type-21 token, and then either one statement on the same line or a
   * block ended by type 19, with an optional else block after type 20.
   */
  public final ValueHolder parseIf()
  {
    IfStatement st = new IfStatement(reader.getCurrentIndex());
    st.setLabel(reader.getLine(st.getIndex()));
    advance();

    Expression expr = parseExpression();

    if (expr == null)
      fail(messages.readText(
        "SYS_MSG_VBS_PARSEERROR_28", "Expresion expected."));

    st.setCondition(expr);

    if (token.getType() != 21)
      fail(messages.readText("SYS_MSG_VBS_PARSEERROR_29", "Expected 'then'"));
    else
    {
      advance();

      if (token.getType() != 7)
      {
        st.addThen(parseStatement());

        // In the one-line form the then-part gets the reader's line index as it stands after that
        // statement.
        if (st.getThen() != null)
          st.getThen().setIndex(reader.getCurrentIndex());
      }
      else
      {
        advance();
        int index = reader.getCurrentIndex();

        while ((token.getType() != 19)
            && (token.getType() != 20)
            && (token.getType() != 6))
        {
          st.addThen(parseStatement());
        }

        if (st.getThen() != null)
          st.getThen().setIndex(index);

        if (token.getType() == 20)
        {
          // Steps past the type-20 token and then past the token after it, before the else
          // statements.
          advance();
          advance();
          index = reader.getCurrentIndex();

          // A second type-20 token also ends the else block, and then the type-19 check below
          // fails.
          while ((token.getType() != 19)
              && (token.getType() != 20)
              && (token.getType() != 6))
          {
            st.addElse(parseStatement());
          }

          if (st.getElse() != null)
            st.getElse().setIndex(index);

          if (token.getType() == 19)
            advance();
          else
          {
            fail(messages.readText("SYS_MSG_VBS_PARSEERROR_30",
                "Expected 'end if'"));
          }
        }
        else if (token.getType() == 19)
        {
          advance();
        }
        else
        {
          fail(messages.readText("SYS_MSG_VBS_PARSEERROR_30",
              "Expected 'end if'"));
        }
      }
    }

    st.setToken(context);
    return st;
  }

  /**
   * Definitions (types 22 and 43) return null after registering in subroutines. Types 33, 35 and
   * 37 give ExitStatement, 36 gives ExitSubStatement, and 34 and 42 both go to parseExit.
   */
  public final ValueHolder parseKeyword()
  {
    switch (token.getType())
    {
      case 14:
        return parseIf();

      case 16:
        return parseSelect();

      case 22:
        parseFunction();
        break;

      case 24:
        return parseWhile();

      case 26:
        return parseDoUntil();

      case 28:
        return parseDoLoop();

      case 29:
        return parseFor();

      case 33:
        {
          advance();

          ExitStatement exit = new ExitStatement(reader.getCurrentIndex());
          exit.setLabel(reader.getLine(exit.getIndex()));
          return exit;
        }

      case 34:
        return parseExit();

      case 35:
        {
          advance();

          ExitStatement exit = new ExitStatement(reader.getCurrentIndex());
          exit.setLabel(reader.getLine(exit.getIndex()));
          return exit;
        }

      case 36:
        {
          advance();

          ExitSubStatement exit = new ExitSubStatement(reader.getCurrentIndex());
          exit.setLabel(reader.getLine(exit.getIndex()));
          return exit;
        }

      case 37:
        {
          advance();

          ExitStatement exit = new ExitStatement(reader.getCurrentIndex());
          exit.setLabel(reader.getLine(exit.getIndex()));
          return exit;
        }

      case 40:
        return parseDim();

      case 41:
        return parseAssignment();

      case 42:
        return parseExit();

      case 43:
        parseSub();
        break;

      case 45:
        return parseOnError();

      default:
        fail(messages.readText(
            "SYS_MSG_VBS_PARSEERROR_09", "Incorrect use of reserved word."));
        break;
    }

    return null;
  }

  /**
   * Like parseExpression, but prec -2 keeps "=" out of the expression, so parseCall can treat it
   * as an assignment.
   */
  public final Expression parseArgument()
  {
    if (token.getType() == 7)
      return null;

    ExpressionEvaluator eval = new ExpressionEvaluator(reader.getCurrentIndex());
    eval.setLabel(reader.getLine(eval.getIndex()));
    parseOperands(-2, eval, false);
    int size = eval.getOperands().size();

    if (size != 0)
    {
      if (size == 1)
        return eval.getOperands().pop();

      return eval;
    }

    return null;
  }

  /**
   * Builds a ClearErrorStatement: with no expression when type 34 follows the keyword, and
   * otherwise with parseExpression's result, which is null at the end of the line.
   */
  public final ValueHolder parseExit()
  {
    advance();
    ClearErrorStatement err = null;

    if (token.getType() == 34)
      err = new ClearErrorStatement(null, reader.getCurrentIndex());
    else
      err = new ClearErrorStatement(parseExpression(), reader.getCurrentIndex());

    err.setLabel(reader.getLine(err.getIndex()));
    return err;
  }

  /**
   * Parses the selector and then Case clauses until type 18. Each listed value maps to the
   * clause's shared block, and a type 17 token followed by type 20 sets the default body and ends
   * the clause loop.
   */
  public final ValueHolder parseSelect()
  {
    SelectCaseStatement st = new SelectCaseStatement(reader.getCurrentIndex());
    st.setLabel(reader.getLine(st.getIndex()));

    advance();
    st.setSelector(parseExpression());

    // Steps past the token after the selector, before the first clause.
    advance();

    // seenValues lasts for the whole statement, so a value repeated in a later clause fails too.
    // Repeats are found with Vector.contains.
    Vector seenValues = new Vector();
    Vector caseValues = new Vector();

    while ((token.getType() != 18)
        && (token.getType() != 6))
    {
      caseValues.removeAllElements();
      BlockStatement block = new BlockStatement(reader.getCurrentIndex());
      block.setLabel(reader.getLine(block.getIndex()));

      if (token.getType() == 17)
      {
        advance();

        if (token.getType() == 20)
        {
          advance();

          while ((token.getType() != 18)
              && (token.getType() != 6))
            block.addStatement(parseStatement());

          block.setToken(context);
          st.setBody(block);
          break;
        }

        // Pushed back so that the do loop's first advance comes back to the token after the clause
        // keyword.
        lexer.pushBack();

        do
        {
          advance();

          Expression expr = parseExpression();

          if (!seenValues.contains(expr))
          {
            caseValues.addElement(expr);
            seenValues.addElement(expr);
          }
          else
            fail(
                messages.readText(
                    "SYS_MSG_VBS_PARSEERROR_12", "Case multiply defined."));
        }
        while ((token.getType() == 71)
            && token.textEquals(","));
      }

      while ((token.getType() != 18)
          && (token.getType() != 6)
          && (token.getType() != 17))
        block.addStatement(parseStatement());

      block.setToken(context);

      for (int i = 0; i < caseValues.size(); i++)
        st.addCase((Expression) caseValues.elementAt(i), block);
    }

    if (token.getType() != 18)
      fail(
          messages.readText(
              "SYS_MSG_VBS_PARSEERROR_13", "'End Select' expected."));

    // Steps past the type-18 token and then past the token after it.
    advance();
    advance();
    st.setToken(context);
    return st;
  }
}
