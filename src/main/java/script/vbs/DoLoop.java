/*
 * Runs a loop that tests its condition before each pass of the body, registering itself as the
 * stack's caller location while it runs.
 */
package script.vbs;

import com.pelvera.interfaces.IRuntimeObject;

import app.core.ScriptEnvironment;
import app.core.SourceParseException;
import app.util.ValueConverter;

public final class DoLoop extends ConditionalLoop
{
  public DoLoop(int line)
  {
    super(line);
  }

  @Override
  public void bind(ScriptEnvironment env)
  {
    env.getStack().setCallerLocation(this);

    while (true)
    {
      // A null condition ends the loop just like false does; an object-valued condition is an
      // error.
      Object condValue = getCondition().evaluate(env, 0);

      if (condValue == null)
      {
        env.getStack().setCallerLocation(null);
        return;
      }
      else if (condValue instanceof IRuntimeObject)
      {
        env.getStack().setCallerLocation(null);
        String message = env.expandTemplate("SYS_MSG_VBS_LOOPVARNOTOBJECT",
          "VBS Runtime Error. Loop control expression cannot be an object.");
        throw new SourceParseException(message, -1, getIndex());
      }

      // Non-object values go through ValueConverter.toBoolean; true runs the body, false clears
      // the caller location and ends.
      boolean result = ValueConverter.toBoolean(condValue);

      if (result)
      {
        body.bind(env);

        // On a pause the loop returns without clearing the caller location, so it stays
        // registered.
        if (env.getStack().isPaused())
          return;

        if (env.getStack().isFinished())
        {
          // The loop-exit flag is consumed by the loop registered as current, or by this loop
          // when none is registered. Otherwise it propagates outward.
          if (env.getStack().getCallerLocation() == null
            || env.getStack().getCallerLocation().equals(this))
          {
            env.getStack().pushFrame();
            env.getStack().setCallerLocation(null);
          }
          return;
        }
      }
      else
      {
        env.getStack().setCallerLocation(null);
        return;
      }
    }
  }
}
