/*
 * Runs a loop whose body executes first and whose condition is tested after each pass, so the body
 * always runs at least once.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.util.ValueConverter;

public final class WhileLoop extends ConditionalLoop
{
  public WhileLoop(int line)
  {
    super(line);
  }

  @Override
  public void bind(ScriptEnvironment env)
  {
    env.getStack().setCallerLocation(this);

    while (true)
    {
      body.bind(env);

      if (env.getStack().isPaused())
        return;

      // A finished stack is consumed here only when no loop or this loop is the caller location;
      // otherwise that state passes outward with the registration left in place.
      if (env.getStack().isFinished())
      {
        if (env.getStack().getCallerLocation() == null
          || env.getStack().getCallerLocation().equals(this))
        {
          env.getStack().pushFrame();
          env.getStack().setCallerLocation(null);
        }
        return;
      }

      Object condValue = getCondition().evaluate(env, 0);

      // A null condition ends the loop just like false does; an object value is an error.
      if (condValue == null)
      {
        env.getStack().setCallerLocation(null);
        return;
      }

      if (condValue instanceof IRuntimeObject)
      {
        env.getStack().setCallerLocation(null);
        throw new SourceParseException("Error de ejecución. La expresión de control del lazo no puede ser un objeto.", -1, getIndex());
      }

      boolean result = ValueConverter.toBoolean(condValue);

      if (!result)
      {
        env.getStack().setCallerLocation(null);
        return;
      }
    }
  }
}
