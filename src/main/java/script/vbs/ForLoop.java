/*
 * Runs a counted loop: the step and start values are evaluated once, the end value before every
 * pass, and the loop variable is created if missing. Each pass compares the variable with the end
 * value, binds the body, then stores the pre-body value plus step. The loop registers itself as
 * the stack's caller location and clears it on every exit, including errors.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.Defaults;
import app.core.IndexedValue;
import app.core.ScriptEnvironment;
import app.core.Selectable;
import app.core.SourceParseException;
import app.core.ValueHolder;
import app.util.ValueConverter;

public final class ForLoop extends ValueHolder
{
  public IdentifierExpr variable;
  public Expression from;
  public Expression to;
  public Expression step;
  public final BlockStatement body;

  public ForLoop(int line)
  {
    super(line);
    body = new BlockStatement(line);
  }

  @Override
  public void bind(ScriptEnvironment env)
  {
    // This local shadows the step field, which holds the step expression.
    double step;

    if (this.step != null)
    {
      Object stepVal = this.step.evaluate(env, 0);

      // A null step skips the loop entirely without touching the variable.
      if (stepVal == null)
        return;
      else if (stepVal instanceof IRuntimeObject)
      {
        String message = env.expandTemplate("SYS_MSG_VBS_INITVARNOTOBJECT",
          "VBS Runtime Error. Loop init expression cannot be evaluated to an object.");
        throw new SourceParseException(message, -1, getIndex());
      }

      step = ValueConverter.toDouble(stepVal);
    }
    else
      step = 1.0;

    // Create or retrieve the object
    IRuntimeObject rof = env.findObject(variable.getName(), Defaults.defaultIndex);
    // When the variable is missing, env.setBreakpoints is called with null dimensions as
    // DimStatement does for scalars, and the lookup is repeated; a second miss is an error.
    if (rof == null)
    {
      env.setBreakpoints(variable.getName(), null);
      rof = env.findObject(variable.getName(), Defaults.defaultIndex);
      if (rof == null)
      {
        String message = env.expandTemplate("SYS_MSG_VBS_CANNOTCREATECTLVAR",
          "VBS Runtime Error. Cannot create loop control variable '{0}'.");
        throw new SourceParseException(message.replace("{0}", variable.getName())
          , -1, getIndex());
      }
    }

    Selectable iv = (Selectable) rof;

    IndexedValue ind = (IndexedValue) rof;

    Object fromValue = from.evaluate(env, 0);

    // A null start value becomes 0.0.
    iv.setValue((fromValue == null) ? 0.0 : fromValue);
    env.getStack().setCallerLocation(this);

    try
    {
      Object suml;
      do
      {
        //process 'to'
        suml = to.evaluate(env, 0);
        if (suml instanceof IRuntimeObject)
        {
          env.getStack().setCallerLocation(null);
          throw new SourceParseException("Error de ejecución. La expresión final no puede ser un objeto.", -1, getIndex());
        }

        double sumlValue = ValueConverter.toDouble(suml);
        Object current = ind.getValue();
        if (current instanceof IRuntimeObject)
        {
          env.getStack().setCallerLocation(null);
          throw new SourceParseException("Error de ejecución. El valor de la expresión final no puede ser un objeto.", -1, getIndex());
        }
        // Example: from 1 to 3 step 1 runs the body with 1, 2 and 3, then ends at 4; with step 0
        // the value never changes, so only the body or a falling end value can stop it.
        double tcl = ValueConverter.toDouble(current);

        // A negative step counts down to the final value
        if (step < 0 ? tcl < sumlValue : tcl > sumlValue)
        {
          env.getStack().setCallerLocation(null);
          return;
        }

        body.bind(env);

        if (env.getStack().isPaused())
        {
          env.getStack().setCallerLocation(null);
          return;
        }

        // Unlike DoLoop and WhileLoop, the caller location is cleared here even when another loop
        // is registered.
        if (env.getStack().isFinished())
        {
          if (env.getStack().getCallerLocation() == null
            || env.getStack().getCallerLocation().equals(this))
            env.getStack().pushFrame();

          env.getStack().setCallerLocation(null);
          return;
        }

        // The increment uses the value read before the body, so assignments to the loop variable
        // inside the body are overwritten.
        iv.setValue(tcl + step);
      }
      while (true);
    }
    catch (Exception e)
    {
      env.getStack().setCallerLocation(null);
      throw e;
    }
  }

  public void addBody(ValueHolder expr)
  {
    body.addStatement(expr);
  }

  public void setTo(Expression expr)
  {
    to = expr;
  }

  public void setFrom(Expression expr)
  {
    from = expr;
  }

  public void setStep(Expression expr)
  {
    step = expr;
  }

  public void setVariable(IdentifierExpr var)
  {
    variable = var;
  }
}
