/*
 * Evaluates an expression held as a flat operand sequence using a working stack: values are pushed
 * as they come, and each call pops its arguments (and, for method calls, its target object) and
 * pushes its result. A well-formed sequence leaves exactly one entry, which is unwrapped and
 * returned. A non-zero mode is passed on only to the last operand, and method results in that
 * position must be writable. applyFunction and applyProcedure bind arguments either to a copy or
 * to the node itself, clearing the node's arguments afterwards.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import java.util.Stack;
import java.util.Vector;

import app.core.ScriptDispatcher;
import app.core.ScriptEnvironment;
import app.core.Selectable;
import app.core.SourceParseException;
import app.util.StringUtils;

public final class ExpressionEvaluator extends Expression
{
  /**
   * Operands in evaluation order, read by evaluate through copyTo; getTail pops from this stack
   * itself.
   */
  public final ExpressionStack operands;

  public ExpressionEvaluator(int line)
  {
    super(line);
    operands = new ExpressionStack();
  }

  @Override
  public Object evaluate(ScriptEnvironment env, int mode)
  {
    Vector list = new Vector();
    operands.copyTo(list);

    int oCount = list.size();
    Stack pool = new Stack();
    Object result = null;

    for (int opIndex = 0; opIndex < oCount; opIndex++)
    {
      Expression atom = (Expression) list.elementAt(opIndex);

      if (atom instanceof ValueResult)
        pool.push(atom);
      else if (atom instanceof FunctionCall)
      {
        FunctionCall call = (FunctionCall) atom;

        // Only the last operand inherits a non-zero mode: with mode 1 and three operands, indices
        // 0 and 1 get 0 and index 2 gets 1.
        int cmode = (mode == 0) ? 0
                : (opIndex == oCount - 1) ? 1 : 0;

        result = applyFunction(env, cmode, call, pool);

        // Plain results are wrapped in ValueResult with the call's line, so the pool only ever
        // holds Expression objects.
        if (!(result instanceof Expression))
          result = new ValueResult(result, atom.getIndex());

        pool.push((Expression) result);
      }
      else if (atom instanceof MethodCallNode)
      {
        MethodCallNode call = (MethodCallNode) atom;

        int cmode = (mode == 0) ? 0
                    : (opIndex == oCount - 1) ? 1 : 0;
        try
        {
          result = applyProcedure(env, cmode, call, pool);
        }
        catch (SourceParseException e)
        {
          // For this line value, the next FunctionCallNode whose object is this call takes over
          // the call's name, and this call's slot receives whatever result holds from earlier
          // operands; with no such node the error is reported as an incorrect function or
          // property.
          if (e.getLine() == -179001)
          {
            FunctionCallNode matching = null;

            for (int ocnt1 = opIndex + 1; ocnt1 < list.size(); ocnt1++)
            {
              Expression etmp = (Expression) list.elementAt(ocnt1);
              if (etmp instanceof FunctionCallNode)
              {
                FunctionCallNode fcn = (FunctionCallNode) etmp;
                if (fcn.getObject().equals(call))
                {
                  matching = fcn;
                  break;
                }
              }
            }

            if (matching != null)
            {
              matching.setName(call.getName());

              if (!(result instanceof Expression))
                result = new ValueResult(result, atom.getIndex());

              pool.push((Expression) result);

              continue;
            }

            String message = env.expandTemplate("SYS_MSG_VBS_INCORRECTFUNCPROP",
              "VBS Runtime Error. Incorrect Function/Property '{0}'");
            throw new SourceParseException(
              message.replace("{0}", call.getName()), -1, getIndex());
          }

          throw e;
        }

        // Write mode applies for any non-zero mode except 1, and for mode 1 only at the last
        // operand; the result must then be a Selectable runtime object. Outside write mode a
        // ScriptDispatcher result is replaced by its value.
        if (mode != 0 && (mode != 1 || opIndex >= oCount - 1))
          if (result instanceof IRuntimeObject)
          {
            if (!(result instanceof Selectable))
            {
              String message = env.expandTemplate("SYS_MSG_VBS_CANNOTWRITEFUNC",
                "VBS Runtime Error. Result for function '{0}' cannot be written to.");
              throw new SourceParseException(
                message.replace("{0}", call.getName()), -1, getIndex());
            }
          }
          else
          {
            String message = env.expandTemplate("SYS_MSG_VBS_CANNOTWRITEFUNC",
              "VBS Runtime Error. Result for function '{0}' cannot be written to.");
            throw new SourceParseException(
              message.replace("{0}", call.getName()), -1, getIndex());
          }
        else if (result instanceof IRuntimeObject && result instanceof ScriptDispatcher)
          result = ((ScriptDispatcher) result).getValue();

        if (!(result instanceof Expression))
          result = new ValueResult(result, atom.getIndex());

        pool.push((Expression) result);
      }
      else
      {
        int cmode = (mode == 0) ? 0
          : (opIndex == oCount - 1) ? 1 : 0;
        result = atom.evaluate(env, cmode);
        if (!(result instanceof Expression))
          result = new ValueResult(result, atom.getIndex());
        pool.push((Expression) result);
      }
    }

    // Any other count, such as two values with nothing combining them or an empty sequence, cannot
    // be evaluated.
    if (pool.size() == 1)
    {
      Object objTemp = pool.pop();

      if (objTemp instanceof ValueResult)
        return ((ValueResult) objTemp).getValue();
      else
        return objTemp;
    }
    else
    {
      String message = env.expandTemplate("SYS_MSG_VBS_CANNOTEVALUATEEXPR",
        "VBS Runtime Error. Expression cannot be evaluated.");
      throw new SourceParseException(
        message, -1, getIndex());
    }
  }

  /**
   * Needs at least subscriptCount entries on the pool; for example, with pool [x, y] and a
   * two-argument call, y is popped first, then x.
   */
  public final Object applyFunction(ScriptEnvironment env, int cmode, FunctionCall call, Stack pool)
  {
    if (call.getSubscriptCount() > pool.size())
    {
      String message = env.expandTemplate("SYS_MSG_VBS_MISSINGPARAMS",
        "VBS Runtime Error. Missing parameters for Function \'{0}\'. Expected: {1} Available: {2}.");
      message = message.replace("{0}", call.getName());
      message = message.replace("{1}", StringUtils.asString(call.getSubscriptCount()));
      message = message.replace("{2}", StringUtils.asString(pool.size()));
      throw new SourceParseException(message, -1, getIndex());
    }

    Object result;

    if (call.getSubscriptCount() > 0)
    {
      boolean isEvaluation = call.isEvaluating();

      SymbolAccess evl = null;

      // An evaluating call receives its arguments on a copy, leaving this node's own argument list
      // untouched.
      if (isEvaluation)
        evl = call.copy();

      // Move arguments over
      for (int ccnt = 0; ccnt < call.getSubscriptCount(); ccnt++)
      {
        if (isEvaluation)
          evl.insertArg(pool.pop());
        else
          call.insertArgument(pool.pop());
      }

      if (isEvaluation)
        result = evl.evaluate(env, cmode);
      else
      {
        try
        {
          result = call.evaluate(env, cmode);
        }
        catch (Exception e)
        {
          // Arguments inserted into the node itself are cleared on failure as well as on success,
          // so the next evaluation starts with none.
          call.getArguments().removeAllElements();
          throw e;
        }
      }

      if (!isEvaluation)
        call.getArguments().removeAllElements();
    }
    else
      result = call.evaluate(env, cmode);

    return result;
  }

  /**
   * Like applyFunction, but after the arguments it pops the target object: with pool [obj, a, b]
   * and two arguments, b and a become arguments and obj the object.
   */
  public final Object applyProcedure(ScriptEnvironment env, int cmode, MethodCallNode call, Stack pool)
  {
    if (call.getSubscriptCount() > pool.size())
    {
      String message = env.expandTemplate("SYS_MSG_VBS_MISSINGPARAMS",
        "VBS Runtime Error. Missing parameters for Function \'{0}\'. Expected: {1} Available: {2}.");
      message = message.replace("{0}", call.getName());
      message = message.replace("{1}", StringUtils.asString(call.getSubscriptCount()));
      message = message.replace("{2}", StringUtils.asString(pool.size()));
      throw new SourceParseException(message, -1, getIndex());
    }

    if (call.getSubscriptCount() > 0)
    {
      boolean isEvaluation = call.isEvaluating();

      Expression objSwap = null;
      SymbolAccess evl = null;

      if (isEvaluation)
        evl = call.copy();

      // Move arguments over
      for (int ccnt = 0; ccnt < call.getSubscriptCount(); ccnt++)
      {
        if (isEvaluation)
          evl.insertArg(pool.pop());
        else
          call.insertArgument(pool.pop());
      }

      if (isEvaluation)
        evl.addOperand((Expression) pool.pop());
      else
      {
        // The node's previous object is saved and put back after evaluation, including when
        // evaluation fails.
        objSwap = call.getObject();
        call.setObject((Expression) pool.pop());
      }

      Object result;

      if (isEvaluation)
        result = evl.evaluate(env, cmode);
      else
      {
        try
        {
          result = call.evaluate(env, cmode);
        }
        catch (Exception e)
        {
          call.getArguments().removeAllElements();
          call.setObject(objSwap);
          throw e;
        }
      }

      if (!isEvaluation)
      {
        call.getArguments().removeAllElements();
        call.setObject(objSwap);
      }

      return result;
    }
    else
    {
      // With no arguments, only the target object is popped from the pool.
      call.setObject((Expression) pool.pop());
      Object result;
      try
      {
        result = call.evaluate(env, cmode);
      }
      catch (Exception e)
      {
        call.getArguments().removeAllElements();
        throw e;
      }
      call.getArguments().removeAllElements();
      return result;
    }
  }

  public ExpressionStack getOperands()
  {
    return operands;
  }

  public Expression getHead()
  {
    return operands.peek();
  }

  public Expression getTail()
  {
    // Removes and returns the top operand, changing what later evaluations of this expression see.
    return operands.pop();
  }

  public void push(Expression expr)
  {
    operands.push(expr);
  }
}
